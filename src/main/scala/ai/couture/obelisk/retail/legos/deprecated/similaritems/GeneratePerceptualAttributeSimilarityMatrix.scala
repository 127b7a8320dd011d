/*
 * Builds similarity scores between attribute values within each brick, based on which values users
 * looked at together in the same session. load fills the shared DataFrame fields: product
 * attributes other than primarycolor, session interactions inside a date window, and brick
 * attribute lists. doTransformations reads those fields and keeps only Checkout, AddToBag and
 * AddToCloset events. It collects the set of values each session saw for every attribute, runs
 * FPGrowth per brick and attribute, and turns the association rules into PMI and normalized PMI.
 * It appends the resulting value pairs under one directory per brick and reads them back for save,
 * so the three methods must run in that order.
 */
package ai.couture.obelisk.retail.legos.deprecated.similaritems

import ai.couture.obelisk.commons.Constants.{ BRICK_VALID_ATTRIBUTES_PATH, PIVOTED_PROD_TABLE_PATH, STANDARD_COL_NAMES }
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.DateTimeUtil.getOldMonthDate
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.ml.fpm.FPGrowth
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.SaveMode.Append
import org.apache.spark.sql.functions._

import scala.collection.mutable.WrappedArray

object GeneratePerceptualAttributeSimilarityMatrix extends ArgumentsSetterUtils with BaseBlocks {

  private val combineAttributes = udf((x: String, y: String) => {

    if (y == null) x.split(";")
    else x.split(";").union(y.split(";")).distinct
  })

  /**
   * Shared state between the stages: load assigns these, doTransformations reads the first two and
   * sets attrValueSimilarity, and save writes it out.
   */
  var pivotedProdAttributes: DataFrame = _
  var userProductInteractions: DataFrame = _
  var validBrickAttributes: DataFrame = _
  var attrValueSimilarity: DataFrame = _

  def load(): Unit = {

    // Window bounds come from getOldMonthDate with offsets 3 and 2 as yyyy-MM-dd strings; between
    // below includes both end dates.
    val beginDate = getOldMonthDate(3, "yyyy-MM-dd")
    val endDate = getOldMonthDate(2, "yyyy-MM-dd")

    pivotedProdAttributes = ParquetToDF
      .getDF(PIVOTED_PROD_TABLE_PATH)
      .filter(col(STANDARD_COL_NAMES.ATTRIBUTE_NAME) =!= "primarycolor")
      .persist()
    userProductInteractions = ParquetToDF.getDF(s"$inputPath/MergedUPIRelatedSessions_*")
      .filter(col(STANDARD_COL_NAMES.DATE) between(beginDate, endDate))
    validBrickAttributes = CSVToDF
      .getDF(BRICK_VALID_ATTRIBUTES_PATH)
      .select(STANDARD_COL_NAMES.ITEM_HIERARCHY, STANDARD_COL_NAMES.CATEGORICAL, STANDARD_COL_NAMES.ORDINAL)
      .dropDuplicates

  }

  def doTransformations(): Unit = {
    import org.apache.spark.sql.functions.size

    // Results are appended once per brick and attribute, so the directory is cleared first;
    // otherwise rows from a previous run would be read back into attrValueSimilarity.
    HdfsUtils.delete("/data/ecomm/storefront/processed/FinalAttributeValueInteractionCorrespondencePerBrick")
    val validEvents = Seq("Checkout", "AddToBag", "AddToCloset")

    userProductInteractions = userProductInteractions.filter(col(STANDARD_COL_NAMES.INTERACTIONTYPE) isin (validEvents: _*))

    // A session group counts only if it has at least two distinct items, so there is something to
    // compare.
    val prodsConsidered = userProductInteractions.groupBy(STANDARD_COL_NAMES.ITEM_HIERARCHY, STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.MERGEDSESSIONID)
      .agg(countDistinct(STANDARD_COL_NAMES.ITEM_ID) as "numconsideredproducts")
      .filter(col("numconsideredproducts") >= 2)

    // The left join followed by the non-null filter drops interactions whose items have no
    // attribute rows.
    val validUPI = userProductInteractions
      .join(prodsConsidered, Seq(STANDARD_COL_NAMES.ITEM_HIERARCHY, STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.MERGEDSESSIONID), "inner")
      .join(pivotedProdAttributes, Seq(STANDARD_COL_NAMES.ITEM_HIERARCHY, STANDARD_COL_NAMES.ITEM_ID), "left")
      .filter(col(STANDARD_COL_NAMES.ATTRIBUTE_VALUE).isNotNull)

    // at this point we have validUPI containing only combos with non-null attributes and combos considered together atleast once

    var attrConsiderations = validUPI
      .groupBy(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.MERGEDSESSIONID, STANDARD_COL_NAMES.ITEM_HIERARCHY, STANDARD_COL_NAMES.ATTRIBUTE_NAME)
      .agg(collect_set(STANDARD_COL_NAMES.ATTRIBUTE_VALUE).as("values"))

    // Each row of attrConsiderations is one session group's value set for an attribute, so
    // totalfreq is the number of FPGrowth transactions for that brick and attribute.
    DFToParquet.putDF(outputPath + "/CompDataPointsPerBrickAttribute", attrConsiderations
      .groupBy(STANDARD_COL_NAMES.ITEM_HIERARCHY,  STANDARD_COL_NAMES.ATTRIBUTE_NAME)
      .agg(count(STANDARD_COL_NAMES.ATTRIBUTE_NAME)  as "totalfreq")
      .filter(col("totalfreq") > 0))

    val dataPoints = ParquetToDF.getDF(outputPath + "/CompDataPointsPerBrickAttribute")
    // Driver-side lookup from (brick, attribute) to that count, used as the probability
    // denominator inside the loop.
    val dataPointsMap = dataPoints.collect().map(x => ((x.getString(0), x.getString(1)), x.getLong(2))).toMap

    attrConsiderations = attrConsiderations.join(dataPoints.select(STANDARD_COL_NAMES.ITEM_HIERARCHY, STANDARD_COL_NAMES.ATTRIBUTE_NAME), Seq(STANDARD_COL_NAMES.ITEM_HIERARCHY, STANDARD_COL_NAMES.ATTRIBUTE_NAME), "inner").persist()
    // The .par map runs bricks concurrently on driver threads, each submitting its own Spark jobs,
    // so printed lines from different bricks can interleave.
    val brickAttributesMap =
      attrConsiderations.groupBy(STANDARD_COL_NAMES.ITEM_HIERARCHY).agg(collect_set(STANDARD_COL_NAMES.ATTRIBUTE_NAME) as "attributes")
        .collect().map(x => x.getString(0) -> x.getAs[WrappedArray[String]](1).toArray).toMap.par

    brickAttributesMap.foreach(attrMap => {
      val brick = attrMap._1
      val attributes = attrMap._2
      println("===== brick is : " + brick + " =====")

      // for each cat generate interaction dataset, we need triplets containing sessionid, attribute, and item-attribute map

      val brickAttrConsiderations = attrConsiderations.filter(col(STANDARD_COL_NAMES.ITEM_HIERARCHY) === brick)
        .drop(STANDARD_COL_NAMES.ITEM_HIERARCHY).persist()

      // The partition count grows with the brick's row count, for example 150000 rows gives 150000
      // / 71614 = 2, plus 1, so 3 partitions.
      val fpg = new FPGrowth().setItemsCol("values").setMinSupport(0.001).setMinConfidence(0.0001).setNumPartitions((brickAttrConsiderations.count() / 71614).toInt + 1)

      attributes.foreach(attrID => {

        println("attribute is : " + attrID)

        val data = brickAttrConsiderations.filter(col(STANDARD_COL_NAMES.ATTRIBUTE_NAME) === attrID)
        val partsize = data.rdd.getNumPartitions
        println("partition size is : " + partsize)

        val dataSize = dataPointsMap(brick, attrID)

        //run FPGrowth algorithm on data at category-attribute level to get frequent attr combinations
        val model = fpg.fit(data)

        // Items are sorted and comma-joined so that itemsets match the antecedent and consequent
        // strings built the same way below.
        val freqAttrs = model.freqItemsets.withColumn("items", concat_ws(",", sort_array(col("items"))))
        var assocRules = model.associationRules

        assocRules = assocRules.withColumn("antesize", size(col("antecedent")))
          .withColumn("antecedent", concat_ws(",", sort_array(col("antecedent"))))
          .withColumn("consequent", concat_ws(",", sort_array(col("consequent"))))

        // For example, with totalfreq 1000, antefreq 100, consefreq 50 and confidence 0.2:
        // assocfreq is 20, assocprob is 0.02, and pmi is log10(0.02 / (0.1 × 0.05)) = 0.60206.
        // npmi is −0.60206 / log10(0.02), which rounds to 0.354.
        assocRules = assocRules.join(freqAttrs, assocRules("antecedent") === freqAttrs("items"), "left").drop("items")
          .withColumnRenamed("freq", "antefreq")
          .join(freqAttrs, assocRules("consequent") === freqAttrs("items"), "left").drop("items")
          .withColumnRenamed("freq", "consefreq")
          .withColumn("totalfreq", lit(dataSize))
          .withColumn("anteprob", col("antefreq") / col("totalfreq"))
          .withColumn("conseprob", col("consefreq") / col("totalfreq"))
          .withColumn("assocfreq", col("confidence") * col("antefreq"))
          .withColumn("assocprob", col("assocfreq") / col("totalfreq"))
          .withColumn("pmi", round(log10(col("assocprob") / (col("anteprob") * col("conseprob"))), 5))
          .withColumn("npmi", round((col("pmi") * -1) / log10(col("assocprob")), 3))

        // Only single-value antecedents are kept. Sorting the pair makes A→B and B→A identical,
        // and PMI is symmetric, so dropDuplicates collapses them into one row.
        val attrValuesSimScore = assocRules
          .filter(col("antesize") === 1)
          .withColumn("attrs", sort_array(array(col("antecedent"), col("consequent"))))
          .select(col("attrs"), col("pmi"), col("npmi").as("simscore"))
          .dropDuplicates()
          .persist()

        // same pairs in reversed order, so both directions are present
        val attrValuesSimScoreAlt = attrValuesSimScore.withColumn("attrs", sort_array(col("attrs"), false))
          .select("attrs", "pmi", "simscore")

        // attrvalue1 and attrvalue2 come from the first and second array positions, so every pair
        // appears once in each order.
        val brickAttrValueSimilarity = attrValuesSimScore.union(attrValuesSimScoreAlt)
          .withColumn("attrvalue1", col("attrs").getItem(0))
          .withColumn("attrvalue2", col("attrs").getItem(1))
          .withColumn(STANDARD_COL_NAMES.ITEM_HIERARCHY, lit(brick))
          .withColumn(STANDARD_COL_NAMES.ATTRIBUTE_NAME, lit(attrID))
          .select(STANDARD_COL_NAMES.ITEM_HIERARCHY, STANDARD_COL_NAMES.ATTRIBUTE_NAME, "attrvalue1", "attrvalue2", "pmi", "simscore")

        // Each attribute adds one file, because of coalesce(1), to its brick's directory.
        DFToParquet.putDF("/data/ecomm/storefront/processed/FinalAttributeValueInteractionCorrespondencePerBrick/" + brick, brickAttrValueSimilarity.coalesce(1), Append)
        attrValuesSimScore.unpersist()
      })
      brickAttrConsiderations.unpersist()
    })

    // The wildcard reads every brick directory written above as one DataFrame.
    attrValueSimilarity = ParquetToDF.getDF("/data/ecomm/storefront/processed/FinalAttributeValueInteractionCorrespondencePerBrick/*")

  }

  def save(): Unit = {
    DFToParquet.putDF("/data/ecomm/storefront/processed/FinalAttributeValueInteractionCorrespondence", attrValueSimilarity)
  }

}
