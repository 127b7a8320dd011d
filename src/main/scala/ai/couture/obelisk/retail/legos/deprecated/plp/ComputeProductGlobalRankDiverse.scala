/*
 * Assigns each product a page and a global rank across the product listing, then turns that rank
 * into a relevance score and writes it to parquet. load reads the adjusted per-brick relevance
 * scores, the page-wise brick contribution and the brick affinities. doTransformations must run
 * after load, and save after both, because all three share the object's mutable DataFrame fields.
 * Each brick's affinity is rescaled by scaledBrickAffinity and multiplied into its products'
 * scores, so within a page, products from higher-affinity bricks rank earlier.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{ITEM_HIERARCHY, ITEM_ID}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, lag, lit, row_number, when}
import org.apache.spark.sql.types.{BooleanType, DoubleType, IntegerType, LongType, StringType, StructField, StructType}

object ComputeProductGlobalRankDiverse extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Schema of the page-wise brick selection data
   */
  val Schema: StructType = StructType(Seq(
    StructField(ITEM_HIERARCHY, StringType, nullable = true),
    StructField("availableProducts", DoubleType, nullable = true),
    StructField("affinityScore", DoubleType, nullable = true),
    StructField("cumulativeSelectedProducts", DoubleType, nullable = true),
    StructField("usedProducts", DoubleType, nullable = true),
    StructField("selectedBrickProducts", DoubleType, nullable = true),
    StructField("deficient", BooleanType, nullable = true),
    StructField("pageNumber", IntegerType, nullable = true),
    StructField("numOfSortedProducts", LongType, nullable = true),
    StructField("numOfSortedProductsBeforeLoop", LongType, nullable = true)
  ))
  /**
   * These fields stay null until load and doTransformations assign them, so calling save first
   * fails on productWithGlobalScore.
   */
  var productAdjRelevanceScore:DataFrame=_
  var pageWiseBrickContribution:DataFrame=_
  var prodWithPageNumbers :DataFrame=_
  var prodAttributes:DataFrame=_
  var productWithGlobalRank:DataFrame=_
  var productWithGlobalScore:DataFrame=_
  var brickAffinity: DataFrame = _
  /**
   * Loading Data Frames and expensive operations like Caches, etc
   */
  override def load(): Unit = {
    // Rows with a null hierarchy are dropped because the equality join on hierarchy below could
    // never match them.
    productAdjRelevanceScore = ParquetToDF.getDF("/data/ecomm/storefront/processed/productBrickPLPAdjustedRelevanceScore")
          .filter(col(ITEM_HIERARCHY).isNotNull)
          .cache()
    pageWiseBrickContribution = ParquetToDF.getDF("/data/ecomm/storefront/processed/PageWiseBrickContribution")
    brickAffinity=ParquetToDF.getDF("/data/ecomm/storefront/processed/brickAffinity")
  }
  /**
   * All the Dataframe Transformations/Operations/Computations should go here
   */
  override def doTransformations(): Unit = {
    brickAffinity = brickAffinity.transform(scaledBrickAffinity)
    // A running total of productsToBeSelectedPerPage per brick in page order gives the last
    // within-brick rank that fits on each page.
    val w = Window.partitionBy(ITEM_HIERARCHY).orderBy("pageNumber")
    pageWiseBrickContribution = pageWiseBrickContribution.withColumn("cumProducts",
      org.apache.spark.sql.functions.sum("productsToBeSelectedPerPage").over(w))
    // lag with default 0 makes prodRankMin the previous page's total plus one, so each page owns a
    // closed rank range; 5 then 3 products on pages 1 and 2 give ranges 1–5 and 6–8. The hierarchy
    // column is renamed so the join below has no ambiguous column.
    pageWiseBrickContribution = pageWiseBrickContribution.withColumn("prodRankMin", lag("cumProducts", 1, 0).over(w))
      .withColumn("prodRankMin", col("prodRankMin") + 1).withColumnRenamed("cumProducts", "prodRankMax").withColumnRenamed(ITEM_HIERARCHY, s"${ITEM_HIERARCHY}_1")

    // A product lands on the page whose range holds its AdjustedRankWithinBrick. The left join
    // keeps products past the last range, with null page columns. The affinity join is also left,
    // so a brick without affinity gets a null scaled score.
    prodWithPageNumbers = productAdjRelevanceScore.join(pageWiseBrickContribution, (productAdjRelevanceScore(ITEM_HIERARCHY) === pageWiseBrickContribution(s"${ITEM_HIERARCHY}_1") &&
      (productAdjRelevanceScore("AdjustedRankWithinBrick").between(pageWiseBrickContribution("prodRankMin"), pageWiseBrickContribution("prodRankMax")))), "left").drop(s"${ITEM_HIERARCHY}_1")
      .join(brickAffinity, Seq(ITEM_HIERARCHY), "left")
      .withColumn("scaledRelevanceScoreAtBrick", col("AdjustedRelevanceScoreAtBrick")*col("scaledBrickAffinity"))

    // Unmatched products all fall into the single null-page partition.
    val window = Window.partitionBy("pageNumber").orderBy(col("scaledRelevanceScoreAtBrick").desc)
    // Adding numOfSortedProductsBeforePage turns per-page ranks into one sequence across pages;
    // the result is null wherever that column is null.
    productWithGlobalRank = prodWithPageNumbers.withColumn("RankOfProductPerPage", row_number().over(window))
      .withColumn("GlobalRankOfProduct", col("numOfSortedProductsBeforePage") + col("RankOfProductPerPage")).withColumn("GlobalRankOfProduct", col("GlobalRankOfProduct").cast(DoubleType))
      .cache()
    // The cache above matters because count runs the whole plan and the frame is reused for the
    // score.
    val noOfProducts = productWithGlobalRank.count().toDouble
    // Score is (N − rank) / N, with N the row count: for N = 200, rank 1 gives 0.995 and rank 200
    // gives 0. Rows without a global rank get the fixed 0.012.
    productWithGlobalScore = productWithGlobalRank.withColumn("productGlobalRelevanceScore", when(col("GlobalRankOfProduct").isNotNull, (lit(noOfProducts) - col("GlobalRankOfProduct")) / lit(noOfProducts)).otherwise(0.012))
      .cache()
  }

  /**
   * Scales each brick's affinity as a / (a + c), where c is the mean of the affinities
   * up to the median of those lying beyond the point closest to the origin
   */
  def scaledBrickAffinity(brickAffinity: DataFrame): DataFrame = {
    // Returns the lower-median index: length 4 gives 1 and length 5 gives 2.
    def getMedian(arr: Array[(Double, Int)]) = {
      if (arr.length % 2 == 0) {
        (arr.length / 2) - 1
      }
      else {
        arr.length / 2
      }
    }

    val affArr = brickAffinity.select("brickAffinity").collect().map(_.getDouble(0)).sorted(Ordering[Double].reverse)
    val affArrWithIndex = affArr.zipWithIndex
    val noOfBricks = affArrWithIndex.length
    // Dividing positions by the brick count puts them in [0, 1), comparable to affinities when
    // measuring distance.
    val affArrWithIndex1 = affArrWithIndex.map(el => (el._1, el._2.toDouble / noOfBricks.toDouble))
    val distance = affArrWithIndex1.map(el => math.sqrt((math.pow(el._1, 2) + math.pow(el._2, 2))))
      .zipWithIndex
    // Tuples compare by distance first, so this is the nearest point's position, with ties going
    // to the lower index; an empty table makes min throw. For affinities 0.9, 0.5, 0.2, 0.1 the
    // distances are about 0.90, 0.56, 0.54, 0.76, giving index 2.
    val indexOfMinDistance = distance.min._2
    // Only affinities strictly after that point are kept, sorted ascending; in the example just
    // 0.1 remains.
    val x = affArrWithIndex.filter(el => el._2 > indexOfMinDistance).map(el => el._1).sorted.zipWithIndex
    val medvalue = getMedian(x)
    val affinityBeforeMedian = x.filter(el => el._2 <= medvalue)
      .map(el => el._1)
    // With nothing after the nearest point the array is empty and c becomes NaN, since 0.0 / 0 is
    // NaN.
    val c = affinityBeforeMedian.sum / affinityBeforeMedian.length
    // The ratio equals 0.5 when an affinity equals c and nears 1 as it exceeds c; in the example
    // 0.9 stays 0.9.
    brickAffinity.withColumn("scaledBrickAffinity", col("brickAffinity") / (col("brickAffinity") + lit(c)))

  }

  /**
   * Saves the products with their global relevance score to parquet
   */
  override def save(): Unit = {
     productWithGlobalScore.select(col(ITEM_ID),col(ITEM_HIERARCHY),col("RankWithinBrick"),col("netadjustment"),col("sizeAdjustedRankWithinBrick"),col("newAdjustment"),col("AdjustedRankWithinBrick"),col("GlobalRankOfProduct")).withColumn("Algo",lit("baseAlgo"))

     // Writes the cached scored frame to the output path.
     DFToParquet.putDF("/data/ecomm/storefront/processed/ProdWithGlobalPLPScore",productWithGlobalScore)
  }
}
