package ai.couture.obelisk.retail.legos.deprecated.similaritems.hardfilters

import ai.couture.obelisk.commons.Constants.DB_PRODUCT_INTERACTIONS_PATH
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.IntegerType

import scala.util.Random

/**
 * Use this code to generate attributes to determine the baseline numbers for any of the hard filter percentage threshold numbers.
 * We have assumed the numbers for
 * 1. minimum number of products to be displayed on a page, say n = 16
 * 2. minimum number of products required with same brand that passes the price percentage filter, say x = 5
 * 3. minimum number of products required with different brand that passes the price percentage filter, say y = 11
 * 4. number of splits for popularity, say q = 4  (Quartiles)
 *
 * Inputs - item attributes and product interactions
 *
 * Outputs -
 * 1. Attributes for each product and for each brick with percentage values as columns :
 *   a. percentage of products passing the price filter, relative to n
 *   b. percentage of products passing the price filter with the same brand, relative to x
 *   c. percentage of products passing the price filter with a different brand, relative to y
 * 2. Equal splits divided on popularity percentile along with brickRanks as a single csv with each rank
 *
 */
object GeneratePriceBrandHardFilterBaselineMetrics extends ArgumentsSetterUtils with BaseBlocks {
  var interactionsDB: DataFrame = _
  var prodAttributes: DataFrame = _
  var brickItemIDDF: DataFrame = _
  var priceBrandDF: DataFrame = _
  var simPriceBrandDF: DataFrame = _
  var joinDF: DataFrame = _ //intermediate DF
  var finalDF: DataFrame = _ //final DF
  var brickRankCountDF: DataFrame = _ //intermediate DF
  var isLiveProducts: Int = _
  var pricePercentageThreshold: Int = _
  var sameBrandAtleastCount: Int = _
  var differentBrandAtleastCount: Int = _
  var numSplits: Int = _
  var embeddingColumnName :String =_
  /**
   * A random suffix keeps concurrent runs from sharing a temp directory. It is deleted in save.
   */
  var tempDir: String = s"/tmp/b2cSimilars/baselineMetrics" + Random.alphanumeric.take(10).mkString
  var sameBrandColumnName : String =_
  var diffBrandColumnName: String =_

  /**
   * Arguments are loaded into the memory
   */
  override def setArguments() = {
    // Only the value 1 restricts to livestatus 1. Any other value keeps all products.
    isLiveProducts = setArgument("for_live_products", 1)
    pricePercentageThreshold = setArgument("price_percentage_threshold", 30)
    sameBrandAtleastCount = setArgument("same_brand_atleast_count", 5)
    differentBrandAtleastCount = setArgument("different_brand_atleast_count", 11)
    numSplits = setArgument("num_splits", 4)
  }

  /**
   * Glue code to load all data sources and set it to variables
   */
  override def load(): Unit = {

    // Rows lacking item id, group level or price are dropped here. Brand may still be null.
    prodAttributes = ParquetToDF.getDF(setInputPath("item_attributes_path", taskConfigs))
      .filter(col(ITEM_ID).isNotNull && col(SIMILAR_GROUP_LEVEL).isNotNull && col(PRICE).isNotNull)

    if (isLiveProducts == 1) {
      prodAttributes = prodAttributes.filter(col("livestatus") === 1)
    }

    //Get brickRanks for cold start handling
    interactionsDB = ParquetToDF.getDF(DB_PRODUCT_INTERACTIONS_PATH)
      .filter(col(EVENT) === "Checkout" && col("purchase") === "New")
      .groupBy(PRODUCTID)
      .agg(sum("booked_rev").as("revenueEarned"))
      .join(prodAttributes.selectExpr(s"$ITEM_ID as $PRODUCTID", s"$SIMILAR_GROUP_LEVEL as $BRICKID").na.drop(), Seq(PRODUCTID))
    // Rank 1 is the brick with the highest summed revenue. Ties get an arbitrary order, and the
    // unpartitioned window runs on a single partition.
    interactionsDB = interactionsDB.groupBy(BRICKID).agg(sum("revenueEarned").as("revenueEarned"))
      .withColumn("brickRank", row_number().over(Window.orderBy(desc(s"revenueEarned"))))
      .select(BRICKID, "brickRank")

    //always persist loaded data source. Do not persist in save function.
    interactionsDB.persist()

  }

  /**
   * All the Business Logic/ computation goes here
   */
  override def doTransformations() = {

    priceBrandDF = prodAttributes.select(col(SIMILAR_GROUP_LEVEL).as("brickid"), col("brickname"), col(ITEM_ID),
      col(PRICE).as("p_price"), col(BRANDNAME).as("p_brandname"))

    val persistedPriceBrandDF = priceBrandDF.persist()

    // Renamed so the self-join below has no ambiguous column names.
    simPriceBrandDF = priceBrandDF.select(col("brickid").as("similarbrickid"), col("itemid").as("similaritemid"),
      col("p_price").as("sp_price"), col("p_brandname").as("sp_brandname"))

    // Band is inclusive. At p_price 1000 and threshold 30, similar prices from 700 to 1300 pass.
    priceBrandDF = priceBrandDF
      .withColumn("plus_x_price", col("p_price") + ((col("p_price") * pricePercentageThreshold) / 100))
      .withColumn("minus_x_price", col("p_price") - ((col("p_price") * pricePercentageThreshold) / 100))

    // The left join keeps a brick's only item, with null similar columns. The null comparison then
    // yields 0 in is_price_range rather than null.
    joinDF = priceBrandDF.join(simPriceBrandDF, col("brickid") === col("similarbrickid") && col("itemid") =!= col("similaritemid"), "left")

    joinDF = joinDF.withColumn("is_price_range", when(col("sp_price") >= col("minus_x_price") && col("sp_price") <= col("plus_x_price"), lit(1)).otherwise(lit(0)))

    // Both conditions are needed. A null brand on either side fails the equality and gives 0.
    joinDF = joinDF.withColumn("price_pass_same_brand", when(col("is_price_range") === 1 && col("p_brandname") === col("sp_brandname"), lit(1)).otherwise(lit(0)))

    finalDF = joinDF.groupBy("brickid", "brickname", "itemid", "p_price", "p_brandname")
      .agg(count(col("is_price_range")).as("total_products_in_the_brick"), sum(col("is_price_range")).as("price_cond_passed_products_count"), sum(col("price_pass_same_brand")).as("price_pass_samebrand_cond_pass_products_count"))

    //save and load back
    DFToParquet.putDF(tempDir, finalDF)
    // Writing and re-reading cuts the self-join lineage before more columns are added.
    // priceBrandDF is unpersisted only after this, since finalDF reads it until the reload.
    finalDF = ParquetToDF.getDF(tempDir)

    persistedPriceBrandDF.unpersist()
    
    // Names carry the configured counts, so outputs from different settings stay distinguishable.
    sameBrandColumnName = s"price_pass_same_brand_atleast_$sameBrandAtleastCount"
    diffBrandColumnName = s"price_pass_different_brand_atleast_$differentBrandAtleastCount"

    // Passing pairs whose brands are not equal, including pairs where either brand is null, count
    // as a different brand.
    finalDF = finalDF.withColumn("price_pass_different_brand", col("price_cond_passed_products_count") - col("price_pass_samebrand_cond_pass_products_count"))

    //calculate percentage
    finalDF = finalDF
      .withColumn("price_cond_passed_atleast_16", (col("price_cond_passed_products_count") / 16) * 100) //16 is minimum number of products to display on screen
      .withColumn("price_cond_passed_atleast_16", when(col("price_cond_passed_atleast_16") > 100, lit(100)).otherwise(col("price_cond_passed_atleast_16")))
      .withColumn(sameBrandColumnName, (col("price_pass_samebrand_cond_pass_products_count") / sameBrandAtleastCount) * 100)
      .withColumn(sameBrandColumnName, when(col(sameBrandColumnName) > 100, lit(100)).otherwise(col(sameBrandColumnName)))
      .withColumn(diffBrandColumnName, (col("price_pass_different_brand") / differentBrandAtleastCount) * 100)
      .withColumn(diffBrandColumnName, when(col(diffBrandColumnName) > 100, lit(100)).otherwise(col(diffBrandColumnName)))

  }

  /**
   * Saves computed data to persistent layer (HDFS/S3/etc.)
   */
  override def save() = {
    val spark = ai.couture.obelisk.commons.io.SparkConfig.getSparkSession()
    import spark.implicits._

    // A left join, so products in bricks with no qualifying checkouts keep a null brickRank.
    brickItemIDDF = finalDF.join(interactionsDB, Seq(BRICKID), "left").sort(col("brickRank").asc)

    /*
    Produce output for wrt each product
     */
    DFToCSV.putDF(setOutputPath("product_path", "wrtEachProduct", taskConfigs), brickItemIDDF.coalesce(1))

    /*
    Produce output for wrt each brick
      Attributes are:
        1. avg % of products satisfying brick_pricepoint atleast 16
        2. std % of products satisfying brick_pricepoint atleast 16
        3. avg % of products satisfying brick_pricepoint same brand atleast sameBrandAtleastCount
        4. std % of products satisfying brick_pricepoint same brand atleast sameBrandAtleastCount
        5. avg % of products satisfying brick_pricepoint different brand atleast differentBrandAtleastCount
        6. std % of products satisfying brick_pricepoint different brand atleast differentBrandAtleastCount
     */
      DFToCSV.putDF(setOutputPath("brick_path", "wrtEachBrick", taskConfigs), brickItemIDDF
          .groupBy(BRICKID, "brickRank")
          .agg(
            collect_set(col(BRICKNAME)).as("brickname_list"),
            avg(col("price_cond_passed_atleast_16")).as("avg_price_cond_passed_atleast_16_percentage"),
            stddev(col("price_cond_passed_atleast_16")).as("price_cond_passed_atleast_16_percentage_standard_deviation"),
            avg(col(sameBrandColumnName)).as(s"avg_pricepass_samebrand_atleast${sameBrandAtleastCount}_cond_percentage"),
            stddev(col(sameBrandColumnName)).as(s"pricepass_samebrand_atleast${sameBrandAtleastCount}_cond_percentage_standard_deviation"),
            avg(col(diffBrandColumnName)).as(s"avg_pricepass_differentbrand_atleast${differentBrandAtleastCount}_cond_percentage"),
            stddev(col(diffBrandColumnName)).as(s"pricepass_differentbrand_atleast${differentBrandAtleastCount}_cond_percentage_standard_deviation")
          )
          .coalesce(1))

    /*
    Produce outputs for equal numSplits
     - eg: numSplits =4 , than csv files created will be of brickRanks from 1 to 25th percentile, 25th to 50th percentile, 50th to 75th percentile, 75th to 100th percentile.
    */
    HdfsUtils.delete(s"$tempDir")
    // Last use of interactionsDB was the join above, so its cache is no longer needed.
    interactionsDB.unpersist()

    //get back data from CSV
    brickItemIDDF = CSVToDF.getDF(setOutputPath("product_path", "wrtEachProduct", taskConfigs)).withColumn("brickRank", col("brickRank").cast(IntegerType))

    val dfSize = brickItemIDDF.count()

    //get summation of item counts at every brickRank  level
    brickRankCountDF = brickItemIDDF.groupBy("brickRank").count().sort(col("brickRank"))
    // Nulls sort first in ascending order, so unranked products count toward the first split,
    // matching the isNull filter on the first output below.
    val w = Window.partitionBy().orderBy(col("brickRank")).rowsBetween(Window.unboundedPreceding, Window.currentRow)
    brickRankCountDF = brickRankCountDF.withColumn("cumulative_sum_count", sum(col("count")).over(w))

    // Integer division, e.g. 1000 rows and 4 splits give 250, so the thresholds are 250, 500 and
    // 750. Leftover rows fall into the last split.
    val baseCount = dfSize / numSplits

    var threshold_arr = Array[Long]()
    // numSplits - 1 boundaries give numSplits files in the loop below, which runs 0 to length
    // inclusive.
    for (i <- 1 until numSplits) {
      threshold_arr = threshold_arr :+ baseCount * i
    }

    var ans_brickranks = scala.collection.mutable.ArrayBuffer[Int]()
    for (x <- threshold_arr) {
      // Largest brickRank whose running product count is still within the threshold, so splits
      // balance products, not bricks. A single large brick can push one split well past its share.
      ans_brickranks += brickRankCountDF.filter(col("cumulative_sum_count") <= x).select(coalesce(max(col("brickRank")), lit(0)).as("value")).map(row => row.getInt(0)).collect()(0)
    }

// TODO: Directly put subset of DF to csv
    for (i <- 0 to ans_brickranks.length) {
      if (i == 0) {
        // The first split covers unranked products plus ranks up to the first boundary.
        DFToCSV.putDF(setOutputPath("equal_splits_path", "wrtProductEqualSplits", taskConfigs) + s"/brickRank_from_null_to_${ans_brickranks(i)}", brickItemIDDF.filter(col("brickRank").isNull || col("brickRank") <= ans_brickranks(i)).coalesce(1))
      }
      else if (i == ans_brickranks.length) {
        val st_rank = ans_brickranks(i - 1) + 1
        // The last split is open-ended, so it takes every rank past the final boundary.
        DFToCSV.putDF(setOutputPath("equal_splits_path", "wrtProductEqualSplits", taskConfigs) + s"/brickRank_from_${st_rank}_to_last_rank", brickItemIDDF.filter(col("brickRank") >= st_rank).coalesce(1))
      }
      else {
        val st_rank = ans_brickranks(i - 1) + 1
        val ed_rank = ans_brickranks(i)
        DFToCSV.putDF(setOutputPath("equal_splits_path", "wrtProductEqualSplits", taskConfigs) + s"/brickRank_from_${st_rank}_to_${ed_rank}", brickItemIDDF.filter(col("brickRank") >= st_rank && col("brickRank") <= ed_rank).coalesce(1))
      }
    }

  }

}
