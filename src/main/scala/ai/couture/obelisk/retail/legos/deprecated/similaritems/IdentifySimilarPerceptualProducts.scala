/*
 * Scores how alike products are, one attribute at a time, and keeps each product's 15
 * highest-scoring partners within its item hierarchy (brick). load reads the product attribute
 * rows, the value-pair similarity scores and the attribute importances. If a snapshot of earlier
 * product IDs exists, it sets flag to 1 and works out which products are new. doTransformations
 * then does either a full pass over every brick or an incremental pass that compares only new
 * products against all products. save writes the current product IDs as the next run's snapshot,
 * so the calls must run as load, doTransformations, save, since they share the object's vars.
 */
package ai.couture.obelisk.retail.legos.deprecated.similaritems

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.{DataFrame, Row, SaveMode}

import scala.collection.parallel.mutable.ParArray

/**
  * For every product find similar products by comparing each perceptual attributes for each product with each other.
  * To find similarity score for each product combination, scores per attribute is summed up to get final similarity score.
  **/
object IdentifySimilarPerceptualProducts extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Mode switch set only by load: 0 means recompute everything, 1 means score only new products
   * and merge the results with the earlier ones.
   */
  var flag = 0
  /**
   * Column names for the product's value and the candidate's value on the two sides of the
   * attribute self-join.
   */
  val ATTRIBUTE_VALUE1 = "attrvalue1"
  val ATTRIBUTE_VALUE2 = "attrvalue2"


  private val combineAttributes =
    udf((x: String, y: String) => if (y == null) x.split(";") else x.split(";").union(y.split(";")).distinct)

  var attrValueSimilarityScore: DataFrame = _
  var pivotedProdAttributes: DataFrame = _
  var attrImportance: DataFrame = _
  var perceptualSimilarity: DataFrame = _

  var previousProducts: DataFrame = _
  var deltaProductIDs: DataFrame = _

  var pcrossp: DataFrame = _
  /**
   * Attribute rows of new products only, assigned only when flag is 1.
   */
  var newpivotedProdAttributes: DataFrame = _

  def load(): Unit = {

    attrValueSimilarityScore = ParquetToDF
      .getDF("/data/ecomm/acmeshop/processed/FinalAttributeValueInteractionCorrespondence")

    // Keeps hierarchy, item, attribute name and value, and renames the value to attrvalue1 so the
    // self-join can rename the other side to attrvalue2. It is persisted because it is filtered
    // again for every brick and attribute pair.
    pivotedProdAttributes = ParquetToDF.getDF(Constants.PIVOTED_PROD_TABLE_PATH)
      .select(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, Constants.STANDARD_COL_NAMES.ITEM_ID,
        Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME, Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE)
      .withColumnRenamed(Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE, ATTRIBUTE_VALUE1)
      .filter(col(Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME) =!= "primarycolor")
      .persist()

    // Importance per hierarchy and attribute, with primarycolor removed so it matches the
    // attribute rows above.
    attrImportance = ParquetToDF.getDF(inputPath+"/AttributeImportance").filter(col(Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME) =!= "primarycolor").persist()

    // The presence of the earlier snapshot is the only thing that turns on incremental mode.
    if (HdfsUtils.existPath("/data/ecomm/acmeshop/processed/previousPerceptualProducts/")) {
      previousProducts = ParquetToDF
        .getDF("/data/ecomm/acmeshop/processed/previousPerceptualProducts/")
        .select(col(Constants.STANDARD_COL_NAMES.ITEM_ID).as("prevproductid"))
      // The left join followed by the null filter keeps IDs with no earlier match. For example,
      // current {A,B,C} and previous {A,B} give {C}.
      deltaProductIDs = pivotedProdAttributes
        .select(Constants.STANDARD_COL_NAMES.ITEM_ID)
        .dropDuplicates()
        .join(previousProducts, col(Constants.STANDARD_COL_NAMES.ITEM_ID) === col("prevproductid"), "left")
        .filter(col("prevproductid").isNull)
        .select(Constants.STANDARD_COL_NAMES.ITEM_ID)
      flag = 1
    }
    println((flag, "flag"))
  }

  def doTransformations(): Unit = {

    // Maps each hierarchy to its distinct attribute names. In incremental mode it is built from
    // the new products' rows only, so bricks without new products are skipped.
    var brickAttributesMap: Map[String, Array[String]] = Map.empty
    if (flag == 0) {
      brickAttributesMap = pivotedProdAttributes
        .groupBy(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY)
        .agg(collect_set(Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME).as("attributes"))
        .collect()
        .map((x: Row) => x.getString(0) -> x.getAs[scala.collection.mutable.WrappedArray[String]](1).toArray)
        .toMap
    } else {
      //join with products which are new
      newpivotedProdAttributes = pivotedProdAttributes.join(deltaProductIDs, Seq(Constants.STANDARD_COL_NAMES.ITEM_ID), "inner")
      brickAttributesMap = newpivotedProdAttributes
        .groupBy(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY)
        .agg(collect_set(Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME).as("attributes"))
        .collect()
        .map((x: Row) => x.getString(0) -> x.getAs[scala.collection.mutable.WrappedArray[String]](1).toArray)
        .toMap
    }

    println(brickAttributesMap.headOption)

    brickAttributesMap.foreach(attrMap => {

      val brick = attrMap._1
      // The .par collection runs a brick's attributes concurrently, and each attribute issues its
      // own Spark joins and writes.
      val attributes: ParArray[String] = attrMap._2.par
      println(("pcros", brick,flag,attributes.toList))
      val t1 = System.nanoTime()
      // Any Throwable from any attribute is caught and printed with the brick. The aggregation
      // below still runs on whatever files were written.
      try {

        attributes.foreach(attrID => {

          // Local to each parallel task, so concurrent attributes do not share a DataFrame.
          var pcrossp: DataFrame = null

          val prods = pivotedProdAttributes
            .filter(col(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY) === brick &&
              col(Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME) === attrID)

          /** find cross product of products which has same bricks and  attributes **/

          if (flag == 1) {
            val newprods = newpivotedProdAttributes.filter(col(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY) === brick &&
              col(Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME) === attrID)

                // Left-joins new products to every product with the same brick and attribute,
                // excluding self-pairs. A new product with no partner keeps a null similar item.
                // Hierarchy and attribute columns exist on both sides, so they are dropped and
                // re-added as literals.
                pcrossp = newprods.join(
                  prods
                    .withColumnRenamed(ATTRIBUTE_VALUE1, ATTRIBUTE_VALUE2)
                    .withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID)
                  , prods(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY) === newprods(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY) &&
                    prods(Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME) === newprods(Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME) &&
                    //same brick same attribute
                    col(Constants.STANDARD_COL_NAMES.ITEM_ID) =!= col(Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID), "left")
                  .drop(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME)
                  .withColumn(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, lit(brick))
                  .withColumn(Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME, lit(attrID))

          } else {
            // Full mode joins all products to all products. The second side's hierarchy and
            // attribute columns are reached through alias prods2 as brickid and attrid, then
            // dropped.
            pcrossp = prods.join(
              prods
                .withColumnRenamed(ATTRIBUTE_VALUE1, ATTRIBUTE_VALUE2)
                .withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID)
                .alias("prods2")
              , prods(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY) === col("prods2.brickid") &&
                prods(Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME) === col("prods2.attrid") &&
                //same brick same attribute
                col(Constants.STANDARD_COL_NAMES.ITEM_ID) =!= col(Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID), "left")
              .drop(col("prods2.brickid"))
              .drop(col("prods2.attrid"))
          }


          //join with attribute value similarity matrix and retrive similarity score.
          val attrSimPCrossP = pcrossp
            .join(attrValueSimilarityScore.filter(col(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY) === brick &&
              col(Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME) === attrID),
              Seq(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME, ATTRIBUTE_VALUE1, ATTRIBUTE_VALUE2), "left")
            .join(attrImportance.filter(col(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY) === brick &&
              col(Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME) === attrID)
              , Seq(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME), "left")

            .withColumn("simscore", coalesce(col("simscore") * col("importance"),
              when(col(ATTRIBUTE_VALUE1) === col(ATTRIBUTE_VALUE2),
                lit(1) * col("importance").cast(StringType)).otherwise(lit(-1) * col("importance")))) // for nulls
            .drop("importance").drop("pmi")

          // In attrSimPCrossP, simscore is the looked-up value-pair score times importance. With
          // no looked-up score, equal values give +importance and unequal values give -importance.
          // For example, with importance 0.4 and pair score 0.5 the result is 0.2; with no score
          // it is 0.4 if the values are equal, otherwise -0.4.
          if (flag == 0) {
            DFToParquet
              .putDF(outputPath + "/CompPerceptualSimilarityBrickWise/" + brick + "_" +
                attrID, attrSimPCrossP)
          }

          // Pairs whose similar item is an earlier product are mirrored, so earlier products also
          // gain the new product as a candidate.
          if (flag == 1) {

            //For interchanging the similar product column values inorder to fetch the data
            //which has previous product ids as new similar product ids.
            val altattrSimPCrossP = attrSimPCrossP
              .join(previousProducts, attrSimPCrossP(Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID) === previousProducts("prevproductid"),
                "inner")
              .select(col(Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID).as(Constants.STANDARD_COL_NAMES.ITEM_ID),
                col(Constants.STANDARD_COL_NAMES.ITEM_ID).as(Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID), col("simscore").cast("Double"),
                col(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY), col(Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME),
                col(ATTRIBUTE_VALUE1), col(ATTRIBUTE_VALUE2))

            println((attrSimPCrossP.printSchema(),
              "1st",attrID))

            println((altattrSimPCrossP.printSchema(),
              "2nd",attrID))

            // union matches columns by position, so the first side is reordered to the mirrored
            // side's column order and simscore is cast to Double on both.
            val newPerSimResult = attrSimPCrossP.select(altattrSimPCrossP.columns.map(col): _*).union(altattrSimPCrossP).withColumn("simscore",col("simscore").cast("Double"))
            println((newPerSimResult.printSchema(),
              "3rd"))

            // Append adds the new pairs to the files already in this brick and attribute's path.
            DFToParquet
              .putDF(outputPath + "/CompPerceptualSimilarityBrickWise/" + brick + "_" +
                attrID, newPerSimResult, SaveMode.Append)

          }

        })

      } catch {
        case _: Throwable => println(("Exception", brick))
      }
      println((flag,"flag"))
      if (flag == 0) {
        // The glob brick* picks up every per-attribute output of this brick written above.
        perceptualSimilarity = ParquetToDF
          .getDF(outputPath + "/CompPerceptualSimilarityBrickWise/" + brick + "*")
        println(outputPath + "/CompPerceptualSimilarityBrickWise/" + brick + "*")

        val productWindow = Window
          .partitionBy(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, Constants.STANDARD_COL_NAMES.ITEM_ID)
          .orderBy(desc("scoreperceptual"))

        // Sums simscore over attributes per product pair, for example 0.4 + -0.2 + 0.3 = 0.5. It
        // then numbers each product's partners by descending total and keeps the first 15.
        val similarityScore = perceptualSimilarity
          .groupBy(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID)
          .agg(sum(col("simscore")).as("scoreperceptual"))
          .withColumn("rank", row_number().over(productWindow))
          .filter(col("rank") <= 15)

        DFToParquet.putDF(s"${outputPath}/FinalPerceptualSimilarProducts/PerceptualSimilarProducts_$brick", similarityScore)
      }

      if (flag == 1) {
        val productWindow = Window
          .partitionBy(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, Constants.STANDARD_COL_NAMES.ITEM_ID)
          .orderBy(desc("scoreperceptual"))

        // A placeholder rank of "1" gives these totals the same five columns, in order, as the
        // stored ranked rows, so the positional union below lines up.
        perceptualSimilarity = ParquetToDF
          .getDF(s"${outputPath}/FinalPerceptualSimilarityBrickWise/$brick*")
          .groupBy(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID)
          .agg(sum(col("simscore")).as("scoreperceptual"))
          .withColumn("rank",lit("1"))

        val oldSimilarityScores = ParquetToDF.getDF(outputPath + "/FinalPerceptualSimilarProducts/PerceptualSimilarProducts_" + brick)

        // Old ranked rows and new totals are re-ranked together and cut back to 15 per product. A
        // pair present in both appears twice, once from each side.
        val newScores = oldSimilarityScores.union(perceptualSimilarity)
          .withColumn("rank", row_number().over(productWindow))
          .filter(col("rank") <= 15)

        // newScores reads the path it overwrites, so it is materialised before the write.
        DFToParquet.putDF(outputPath + "/FinalPerceptualSimilarProducts/PerceptualSimilarProducts_" +
          brick, newScores.localCheckpoint())

      }
      // Elapsed seconds for this brick, converted from nanoseconds.
      val duration = (System.nanoTime() - t1) / 1e9d
      println(brick, duration)
    })

  }

  def save(): Unit = {

    // Writes the distinct current product IDs. The next load compares against these to find new
    // products and to switch to incremental mode.
    DFToParquet.putDF("/data/ecomm/acmeshop/processed/previousPerceptualProducts/", pivotedProdAttributes
      .select(Constants.STANDARD_COL_NAMES.ITEM_ID)
      .dropDuplicates())

      }
}
