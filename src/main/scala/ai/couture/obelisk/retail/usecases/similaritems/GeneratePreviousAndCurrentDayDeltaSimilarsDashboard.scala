/*
 * Compares the previous day's and the current day's similar-item pipeline outputs and builds
 * dashboards of the products whose similars changed. load reads both CSV outputs, the product
 * interactions and the live item-to-brick map into the object's shared vars. doTransformations
 * must run next: it ranks bricks by checkout revenue, counts each product's new similar pairs,
 * stacks the three algorithm views and keeps only the chosen bricks. save then writes three CSV
 * dashboards, pushes two of them to MySQL, deletes the temp dir and prunes old dated outputs.
 * Intermediate frames are written to Parquet under a random temp dir and read back, so later steps
 * read stored files instead of recomputing the upstream plan.
 */
package ai.couture.obelisk.retail.usecases.similaritems

import ai.couture.obelisk.commons.Constants.DB_PRODUCT_INTERACTIONS_PATH
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToCSV, DFToParquet, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.sql.UnionFunctions.union
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil}
import ai.couture.obelisk.retail.usecases.HyperParams
import org.apache.spark.sql
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions.{broadcast, col, countDistinct, desc, lit, lower, rank, regexp_replace, row_number, sum, trim}
import org.apache.spark.sql.expressions.Window

import scala.util.Random

object GeneratePreviousAndCurrentDayDeltaSimilarsDashboard extends ArgumentsSetterUtils with BaseBlocks {
  val spark: SparkSession = SparkConfig.getSparkSession()

  import spark.implicits._

  /**
   * Starts as raw interactions; doTransformations replaces it with per-brick checkout revenue and
   * a revenue rank rn.
   */
  var interactionsDB: DataFrame = _
  var prodBrickMap: DataFrame = _
  var dashboardInput: sql.DataFrame = _
  var dashSimilarItems: DataFrame = _
  var previousDayPipelineOutput: DataFrame = _
  var currentDayPipelineOutput: DataFrame = _
  /**
   * Current-day rows whose (PRODUCTID, SIMILARPRODUCTID) pair does not appear anywhere in the
   * previous day's output.
   */
  var currentDayleftAntiPreviousDayOnProductIDSimilarProductIDDF: DataFrame = _
  /**
   * One row per (BRICKID, PRODUCTID) that has new pairs, with delta_change_count as the number of
   * distinct new similar products.
   */
  var distinctProductIDDeltaChangeCountDF: DataFrame = _
  var finalUnionDF: DataFrame = _
  var topNBricksAndAdditionalBricksDashSimilarItems: DataFrame = _
  var smallerDeltaTopNItemIdsAcrossConsideredBricksDF: DataFrame = _
  var largerDeltaTopNItemIdsAcrossConsideredBricksDF: DataFrame = _
  var smallerDeltaDashboardCSVDF: DataFrame = _
  var largerDeltaDashboardCSVDF: DataFrame = _
  var topNProductsBrick: Int = _
  var topNBrick: Int = _
  var numberOfProductsAcrossEachBrick: Int = _
  var smallerDeltaMySQLTableName: String = _
  var largerDeltaMySQLTableName: String = _
  var prevDate: String = _
  /**
   * Bricks added to the revenue-ranked ones when topNBrick > 0, whatever their revenue.
   */
  var additionalBrickIdList: Seq[String] = Seq.empty
  /**
   * Position gives the dashboard label: previousDay becomes Algo1, currentDay Algo2 and the
   * left-anti view Algo3.
   */
  var algoOrder: Array[String] = Array("previousDay", "currentDay", "currentDayLeftAntiJoinPreviousDayOutput")
  /**
   * Column order of every dashboard CSV; the select calls use head/tail, so the list must not be
   * empty and every name must exist in the unioned data.
   */
  var dashboardRequiredColumnsInOrder: Seq[String] = Seq(
    ALGORITHM,
    STORE,
    L1CODE,
    L1NAME,
    L2CODE,
    L2NAME,
    BRICKID,
    BRICKNAME,
    PRODUCTID,
    SIMILARPRODUCTID,
    "netscore",
    RANK,
    "productimgloc",
    "similarproductimgloc",
    "p_price",
    "p_brandname",
    "sp_price",
    "sp_brandname",
    "p_name",
    "sp_name"
  )
  /**
   * The random 10-character suffix keeps separate runs from sharing temp paths; save deletes the
   * directory at the end.
   */
  var tempDir: String = "/tmp/b2cSimilars/GenerateSimilarItemsDeltaDashboard/" + Random.alphanumeric.take(10).mkString
  /**
   * GMT date that names the date= partition of every output written by save.
   */
  var taskCurrentDate: String = DateTimeUtil.getCurrentTimeInTimeZone("GMT", "yyyy-MM-dd")

  /** JDBC uri of the MySQL database that the dashboard tables are pushed to */
  var mySQLURI: String = _

  /**
   * topNBrick defaults to 0, which turns off revenue-based brick selection;
   * numberOfProductsAcrossEachBrick is the rank cutoff used per brick in save.
   */
  override def setArguments(): Unit = {
    mySQLURI = setArgument[String]("mysql_connection_uri", HyperParams.SimilarItems.mySQLConnectionURI)(implicitly, taskConfigs)
    topNBrick = setArgument[Int]("topnfilterBrick", 0)(implicitly, taskConfigs)
    numberOfProductsAcrossEachBrick = setArgument[Int]("number_of_products_across_each_brick", 100)(implicitly, taskConfigs)
    additionalBrickIdList = setArgument[Array[String]]("additional_brickid_list", Array("830503006", "830508007", "830502001"))(implicitly, taskConfigs)
    smallerDeltaMySQLTableName = setArgument[String]("smaller_delta_mysql_table_name", "StoreB2C.PRODSimilarsSmallerDeltaChangeDashboard")(implicitly, taskConfigs)
    largerDeltaMySQLTableName = setArgument[String]("larger_delta_mysql_table_name", "StoreB2C.PRODSimilarsLargerDeltaChangeDashboard")(implicitly, taskConfigs)
  }

  def load(): Unit = {
    // The Algorithm tags must match the algoOrder entries, because the join in doTransformations
    // drops rows whose tag is not listed there.
    previousDayPipelineOutput = CSVToDF.getDF(setInputPath("previous_day_pipeline_output", taskConfigs)).withColumn("Algorithm", lit("previousDay"))
    currentDayPipelineOutput = CSVToDF.getDF(setInputPath("current_day_pipeline_output", taskConfigs)).withColumn("Algorithm", lit("currentDay"))
    interactionsDB = ParquetToDF.getDF(DB_PRODUCT_INTERACTIONS_PATH)
    // Only live items are kept; na.drop removes rows with a null product or brick, so the later
    // join keys are never null.
    prodBrickMap = ParquetToDF.getDF(setInputPath("item_attributes_path", taskConfigs))
      .filter(col("livestatus") === 1)
      .selectExpr(s"${ITEM_ID} as ${PRODUCTID}", s"${SIMILAR_GROUP_LEVEL} as ${BRICKID}")
      .na.drop()
  }

  def doTransformations(): Unit = {
    // Checkout revenue is summed per product, products without a live brick drop out in the inner
    // join, and the sums are added up per brick. row_number gives rn 1 to the highest-revenue
    // brick and unique ranks even on ties. The window has no partition, so all rows are ranked in
    // a single partition.
    interactionsDB = interactionsDB.filter(col(EVENT) === "Checkout")
      .groupBy(PRODUCTID).agg(sum("booked_rev").as("revenueEarned"))
      .join(prodBrickMap, Seq(PRODUCTID))
      .groupBy(BRICKID).agg(sum("revenueEarned").as("revenueEarned"))
      .withColumn("rn", row_number().over(Window.orderBy(desc("revenueEarned"))))

    // Example: previous day P1→{S1,S2} and current day P1→{S2,S3} leave only P1→S3. Using distinct
    // pairs avoids duplicating nothing, since a left anti join only tests for existence.
    currentDayleftAntiPreviousDayOnProductIDSimilarProductIDDF = currentDayPipelineOutput
      .join(previousDayPipelineOutput.select(PRODUCTID, SIMILARPRODUCTID).distinct(), Seq(PRODUCTID, SIMILARPRODUCTID), "left_anti")
      .withColumn("Algorithm", lit("currentDayLeftAntiJoinPreviousDayOutput"))

    DFToParquet.putDF(tempDir + "/temp1", currentDayleftAntiPreviousDayOnProductIDSimilarProductIDDF)
    currentDayleftAntiPreviousDayOnProductIDSimilarProductIDDF = ParquetToDF.getDF(tempDir + "/temp1")

    // Example: if P1 gains S3 and S4, its delta_change_count is 2. Products with no new pairs get
    // no row.
    distinctProductIDDeltaChangeCountDF = currentDayleftAntiPreviousDayOnProductIDSimilarProductIDDF.groupBy(BRICKID, PRODUCTID)
      .agg(countDistinct(SIMILARPRODUCTID).as("delta_change_count"))

    /*
        If a Certain PRODUCTID has larger delta change in currentDayleftAntiPreviousDayOnProductIDSimilarProductIDDF, then that PRODUCTID should also be present in previousDayPipelineOutput and currentDayPipelineOutput,
        therefore, we inner join both previousDayPipelineOutput and currentDayPipelineOutput with currentDayleftAntiPreviousDayOnProductIDSimilarProductIDDF.
    */

    previousDayPipelineOutput = previousDayPipelineOutput.join(distinctProductIDDeltaChangeCountDF.select(PRODUCTID, BRICKID), Seq(PRODUCTID, BRICKID), "inner")
    // Both day outputs are limited to products with at least one new pair in the same brick, so
    // each view of a product can be compared side by side.
    currentDayPipelineOutput = currentDayPipelineOutput.join(distinctProductIDDeltaChangeCountDF.select(PRODUCTID, BRICKID), Seq(PRODUCTID, BRICKID), "inner")

    // The three views are stacked into one frame and told apart only by their Algorithm value.
    finalUnionDF = union(union(previousDayPipelineOutput, currentDayPipelineOutput), currentDayleftAntiPreviousDayOnProductIDSimilarProductIDDF)
    DFToParquet.putDF(tempDir + "/temp2", finalUnionDF)
    finalUnionDF = ParquetToDF.getDF(tempDir + "/temp2")

    // Builds rows such as ("currentDay", "Algo2") from each name and its 1-based position.
    val replaceAlgoWithOrderArg: sql.DataFrame = algoOrder.zipWithIndex.map(x => (x._1, "Algo" + (x._2 + 1))).toSeq.toDF("AlgoName", "Algorithm")

    // Renaming to AlgoName and joining puts the Algo1..Algo3 label into the Algorithm column; the
    // inner join drops any tag missing from algoOrder.
    dashSimilarItems = finalUnionDF.withColumnRenamed("Algorithm", "AlgoName")
      .join(broadcast(replaceAlgoWithOrderArg), Seq("AlgoName"))
      .select(dashboardRequiredColumnsInOrder.head, dashboardRequiredColumnsInOrder.tail: _*)

    // With topNBrick > 0, rows are kept for the topNBrick highest-revenue bricks plus the
    // additional list; for example, 2 plus the three default ids gives at most 5 bricks. Otherwise
    // rows are kept only where the (product, brick) pair is live in prodBrickMap.
    topNBricksAndAdditionalBricksDashSimilarItems = if (topNBrick > 0) {
      val topNBrickPurchased = interactionsDB.filter(col("rn") <= topNBrick).select(BRICKID)
      topNBrickPurchased.persist()
      // distinct removes bricks that are both top-ranked and in the additional list.
      val finalConsideredBricksDF = topNBrickPurchased.union(additionalBrickIdList.toDF("BRICKID")).distinct()
      dashSimilarItems.join(broadcast(finalConsideredBricksDF), Seq(BRICKID), "inner")
    }
    else {
      dashSimilarItems.join(broadcast(prodBrickMap), Seq(PRODUCTID, BRICKID), "inner")
    }

    // Normalizes the three name columns so that spelling and punctuation variants look the same on
    // the dashboard.
    topNBricksAndAdditionalBricksDashSimilarItems = Seq(L1NAME, L2NAME, BRICKNAME)
      .foldLeft(topNBricksAndAdditionalBricksDashSimilarItems)((dResults, column) => standardizeColVals(dResults, column))
    DFToParquet.putDF(tempDir + "/temp3", topNBricksAndAdditionalBricksDashSimilarItems)
    topNBricksAndAdditionalBricksDashSimilarItems = ParquetToDF.getDF(tempDir + "/temp3")
  }

  def save(): Unit = {
    // The full filtered dashboard, coalesced to one partition so that a single CSV part file is
    // written.
    DFToCSV.putDF(setOutputPath("similars_delta_dashboard", "similarsDeltaDashboard", taskConfigs) + s"/date=${taskCurrentDate}/dashboard=topNBricksAndAdditionalBricksDeltaDashboard", topNBricksAndAdditionalBricksDashSimilarItems.select(dashboardRequiredColumnsInOrder.head, dashboardRequiredColumnsInOrder.tail: _*).coalesce(1))
    // Ascending order ranks the products with the fewest new pairs first. rank keeps ties, so
    // counts 1, 1, 3 get ranks 1, 1, 3 and more than the cutoff may pass.
    val smallerDeltaWindowSpec = Window.partitionBy(BRICKID).orderBy("delta_change_count")
    // The join with the dashboard's bricks limits the ranking to bricks that survived the brick
    // filter.
    smallerDeltaTopNItemIdsAcrossConsideredBricksDF = distinctProductIDDeltaChangeCountDF
      .join(topNBricksAndAdditionalBricksDashSimilarItems.select(BRICKID).distinct(), Seq(BRICKID), "inner")
      .withColumn("rank", rank().over(smallerDeltaWindowSpec))
      .filter(col("rank") <= numberOfProductsAcrossEachBrick).select(PRODUCTID).distinct()
    DFToParquet.putDF(tempDir + "/temp4", smallerDeltaTopNItemIdsAcrossConsideredBricksDF)
    smallerDeltaTopNItemIdsAcrossConsideredBricksDF = ParquetToDF.getDF(tempDir + "/temp4")

    DFToCSV.putDF(setOutputPath("similars_delta_dashboard", "similarsDeltaDashboard", taskConfigs) + s"/date=${taskCurrentDate}/dashboard=smallerDeltaCountTop${numberOfProductsAcrossEachBrick}PIDsAcrossTopNAndAdditionalBricksDashboard", topNBricksAndAdditionalBricksDashSimilarItems.join(smallerDeltaTopNItemIdsAcrossConsideredBricksDF, Seq(PRODUCTID), "inner")
      .select(dashboardRequiredColumnsInOrder.head, dashboardRequiredColumnsInOrder.tail: _*)
      .coalesce(1))

    // Descending order picks the products whose similars changed most in each brick.
    val largerDeltaWindowSpec = Window.partitionBy(BRICKID).orderBy(desc("delta_change_count"))
    largerDeltaTopNItemIdsAcrossConsideredBricksDF = distinctProductIDDeltaChangeCountDF
      .join(topNBricksAndAdditionalBricksDashSimilarItems.select(BRICKID).distinct(), Seq(BRICKID), "inner")
      .withColumn("rank", rank().over(largerDeltaWindowSpec))
      .filter(col("rank") <= numberOfProductsAcrossEachBrick).select(PRODUCTID).distinct()
    DFToParquet.putDF(tempDir + "/temp5", largerDeltaTopNItemIdsAcrossConsideredBricksDF)
    largerDeltaTopNItemIdsAcrossConsideredBricksDF = ParquetToDF.getDF(tempDir + "/temp5")

    DFToCSV.putDF(setOutputPath("similars_delta_dashboard", "similarsDeltaDashboard", taskConfigs) + s"/date=${taskCurrentDate}/dashboard=largerDeltaCountTop${numberOfProductsAcrossEachBrick}PIDsAcrossTopNAndAdditionalBricksDashboard", topNBricksAndAdditionalBricksDashSimilarItems.join(largerDeltaTopNItemIdsAcrossConsideredBricksDF, Seq(PRODUCTID), "inner")
      .select(dashboardRequiredColumnsInOrder.head, dashboardRequiredColumnsInOrder.tail: _*)
      .coalesce(1))

    // These paths must match the ones the two CSV writes above use, because the MySQL push reads
    // those files back.
    val baseCSVPath = setOutputPath("similars_delta_dashboard", "similarsDeltaDashboard", taskConfigs) + s"/date=${taskCurrentDate}"
    val smallerDeltaDashboardPath = baseCSVPath + s"/dashboard=smallerDeltaCountTop${numberOfProductsAcrossEachBrick}PIDsAcrossTopNAndAdditionalBricksDashboard"
    val largerDeltaDashboardPath = baseCSVPath + s"/dashboard=largerDeltaCountTop${numberOfProductsAcrossEachBrick}PIDsAcrossTopNAndAdditionalBricksDashboard"

    // With overwrite mode, the truncate option makes Spark's JDBC writer empty the existing table
    // instead of dropping and recreating it.
    smallerDeltaDashboardCSVDF = CSVToDF.getDF(smallerDeltaDashboardPath)
    try {
      smallerDeltaDashboardCSVDF.write.option("truncate", "true").format("jdbc")
        .option("url", mySQLURI)
        .option("dbtable", smallerDeltaMySQLTableName)
        .option("driver", "com.mysql.jdbc.Driver")
        .option("numPartitions", 10)
        .option("rewriteBatchedStatements", true)
        .mode("overwrite")
        .save
    }
    catch {
      // A failed push is only printed; the larger push, the temp cleanup and the pruning still
      // run.
      case e: Exception =>
        println("Exception during smaller delta dataframe push to MySQL Table")
        println(e)
    }

    largerDeltaDashboardCSVDF = CSVToDF.getDF(largerDeltaDashboardPath)
    try {
      largerDeltaDashboardCSVDF.write.option("truncate", "true").format("jdbc")
        .option("url", mySQLURI)
        .option("dbtable", largerDeltaMySQLTableName)
        .option("driver", "com.mysql.jdbc.Driver")
        .option("numPartitions", 10)
        .option("rewriteBatchedStatements", true)
        .mode("overwrite")
        .save
    }
    catch {
      case e: Exception =>
        println("Exception during larger delta dataframe push to MySQL Table")
        println(e)
    }

    // This runs only after every frame read back from the temp files has been written out.
    HdfsUtils.delete(s"${tempDir}")

    // Keep only the latest 7 dated outputs
    if (HdfsUtils.existPath(setOutputPath("similars_delta_dashboard", "similarsDeltaDashboard", taskConfigs))) {
      // Names are sorted in descending string order; with date=yyyy-MM-dd names this puts the
      // newest first, so drop(7) leaves the latest seven for deletion to skip.
      val listOfPaths = HdfsUtils.getListOfFiles(setOutputPath("similars_delta_dashboard", "similarsDeltaDashboard", taskConfigs)).map(_.toString).filter(_ != "_SUCCESS").sorted.reverse
      val deletePathsList = listOfPaths.drop(7)
      deletePathsList.map(file => HdfsUtils.delete(file))
    }

  }

  /**
   * Lowercases the column, turns every non-letter into a space, collapses runs of spaces and
   * trims. For example, "Men's T-Shirts" becomes "men s t shirts".
   */
  def standardizeColVals(df: DataFrame, colname: String): DataFrame = {
    df.withColumn(colname, regexp_replace(lower(col(colname)), "[^a-zA-Z]", " "))
      .withColumn(colname, trim(regexp_replace(trim(col(colname)), "[ ]+", " ")))
  }

}
