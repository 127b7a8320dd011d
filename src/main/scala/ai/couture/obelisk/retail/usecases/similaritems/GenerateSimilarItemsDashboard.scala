package ai.couture.obelisk.retail.usecases.similaritems

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.retail.usecases.HyperParams.SimilarItems.mySQLConnectionURI
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

import scala.util.Random

/**
  * This use-case does transformations for creating similars dashboard.
  */
object GenerateSimilarItemsDashboard extends ArgumentsSetterUtils with BaseBlocks {

  val spark: SparkSession = SparkConfig.getSparkSession()
  var interactionsDB: DataFrame = _
  var prodBrickMap: DataFrame = _
  var dashboardInput: DataFrame = _
  var dashSimilarItems: DataFrame = _
  var topNProductsBrick: Int = _
  var topNBrick: Int = _
  var isUpdateMySQLTable: Int = _
  var algoOrder: Array[String] = Array()

  /**
   * The random suffix keeps concurrent runs from sharing temp paths.
   */
  var tempDir = "/tmp/b2cSimilars/GenerateSimilarItemsDashboard/" + Random.alphanumeric.take(10).mkString

  var mySQLTableName: String = _

  /**
    * load all the data frames needed for doTranformations
    *
    */
  def load(): Unit = {
    dashboardInput = CSVToDF.getDF(setInputPath("similar_items_dashboard", taskConfigs))
    interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
    // Only live items are kept, and rows with a null id or group are dropped.
    prodBrickMap = ParquetToDF.getDF(setInputPath("item_attributes_path", taskConfigs))
      .filter(col("livestatus") === 1)
      .selectExpr(s"${
        STANDARD_COL_NAMES.ITEM_ID
      } as ${
        STANDARD_COL_NAMES.PRODUCTID
      }", s"${
        STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL
      } as ${
        STANDARD_COL_NAMES.BRICKID
      }").na.drop()
  }

  /** JDBC uri of the MySQL database that the dashboard tables are pushed to */
  var mySQLURI: String = _

  override def setArguments(): Unit = {
    mySQLURI = setArgument("mysql_connection_uri", mySQLConnectionURI, taskConfigs)
    //top P products to be picked for every brick on the basis of revenue earned
    topNProductsBrick = setArgument("topnfilterPerBrick", default = 0, taskConfigs)
    //topN bricks which have more revenue earned
    topNBrick = setArgument("topnfilterBrick", default = 0, taskConfigs)
    //order of the algorithms, labelled Algo1, Algo2, ... in the dashboard
    algoOrder = setArgument("algoOrder", default = Array("latent", "lexicon", "title", "categorical", "ordinal", "merged"), taskConfigs)

    isUpdateMySQLTable = setArgument("is_update_mysql_table", default = 0, taskConfigs)

    if (isUpdateMySQLTable == 1)
      mySQLTableName = setArgument("mysql_table_name", "SHOPB2C.SimilarsProdTopNBricksTopPProducts", taskConfigs)

  }

  /**
    * perform all the transformations/operations needed to be done on the data frames loaded in load function.
    * The data frame which is final result should be stored in class variables.
    */
  def doTransformations(): Unit = {

    import spark.implicits._

    // Keeps only Checkout revenue and drops products missing from the live product-to-brick map,
    // then ranks products within each brick by revenue, so rn 1 is the top earner of that brick.
    interactionsDB = interactionsDB.filter(col(STANDARD_COL_NAMES.EVENT) === "Checkout")
      .groupBy(STANDARD_COL_NAMES.PRODUCTID)
      .agg(sum("booked_rev").as("revenueEarned"))
      .join(prodBrickMap, Seq(STANDARD_COL_NAMES.PRODUCTID))
      .withColumn("rn", row_number().over(Window.orderBy(desc("revenueEarned"))
        .partitionBy(STANDARD_COL_NAMES.BRICKID)))

    // With the default of 0 no revenue filtering happens, and only products found in the live map
    // are kept.
    dashSimilarItems = if (topNProductsBrick > 0) {
      val topNprodPurchased = interactionsDB.filter(col("rn") <= topNProductsBrick)
        .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID)
      val topNBrickPurchased = if (topNBrick > 0) {
        interactionsDB.groupBy(STANDARD_COL_NAMES.BRICKID)
          .agg(sum("revenueEarned").as("revenueEarned"))
          .withColumn("rn", row_number().over(Window.orderBy(desc("revenueEarned"))))
          .filter(col("rn") <= topNBrick)
          .select(STANDARD_COL_NAMES.BRICKID)
      } else {
        // When topNBrick is 0 or less every brick is kept, so the later join does not filter.
        prodBrickMap.select(STANDARD_COL_NAMES.BRICKID).distinct
      }

      //picking topN products of every brick
      dashboardInput.join(broadcast(topNprodPurchased), Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID))
        //picking similars of only topN bricks
        .join(broadcast(topNBrickPurchased), Seq(Constants.STANDARD_COL_NAMES.BRICKID))
    } else {
      dashboardInput.join(broadcast(prodBrickMap), Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID))
    }

    // write and re-read to materialize the intermediate result
    DFToParquet.putDF(tempDir + "/temp1", dashSimilarItems)
    dashSimilarItems = ParquetToDF.getDF(tempDir + "/temp1")

    // With the default order this maps latent to Algo1, lexicon to Algo2 and so on up to merged as
    // Algo6. The inner join below drops rows whose algorithm is not listed in algoOrder.
    val replaceAlgoWithOrderArg = algoOrder.zipWithIndex.map(x => (x._1, "Algo" + (x._2 + 1).toString)).toSeq.toDF("AlgoName", "Algorithm")

    // The incoming Algorithm column is renamed so that the Algorithm label from the mapping takes
    // its place.
    dashSimilarItems = dashSimilarItems.withColumnRenamed("Algorithm", "AlgoName")
      .join(broadcast(replaceAlgoWithOrderArg), Seq("AlgoName"))
      .select(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.STORE,
        STANDARD_COL_NAMES.L1CODE, STANDARD_COL_NAMES.L1NAME,
        STANDARD_COL_NAMES.L2CODE, STANDARD_COL_NAMES.L2NAME,
        STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.BRICKNAME,
        STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.SIMILARPRODUCTID,
        "netscore", STANDARD_COL_NAMES.RANK, "productimgloc", "similarproductimgloc",
        "p_price", "p_brandname", "sp_price", "sp_brandname", "p_name", "sp_name")

    dashSimilarItems = Seq(STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.L2NAME, STANDARD_COL_NAMES.BRICKNAME).foldLeft(dashSimilarItems) {
      case (memoDF, colname) =>
        standardizeColVals(memoDF, colname)
    }

    DFToParquet.putDF(tempDir + "/temp2", dashSimilarItems)
    dashSimilarItems = ParquetToDF.getDF(tempDir + "/temp2")

  }

  /**
    * save output to the configured output path.
    *
    */
  def save(): Unit = {
    // coalesce(1) writes the dashboard as a single CSV file.
    DFToCSV.putDF(setOutputPath("similars_dashboard", "similarsDashboard", taskConfigs), dashSimilarItems.coalesce(1))

    if (isUpdateMySQLTable == 1) {
      val tempDF=CSVToDF.getDF(setOutputPath("similars_dashboard", "similarsDashboard", taskConfigs))
      try {
        // With overwrite mode, truncate empties the existing table instead of dropping it, so its
        // schema is kept.
        tempDF.write
          .option("truncate", "true")
          .format("jdbc")
          .option("url", mySQLURI)
          .option("dbtable",mySQLTableName)
          .option("driver", "com.mysql.jdbc.Driver")
          .option("numPartitions", 10)
          .option("rewriteBatchedStatements",true)
          .mode("overwrite")
          .save()
      }
      catch {
        // A failed push is printed, the temp files are removed and the exception is rethrown.
        case e: Exception =>
          println("Exception during dataframe push to MySQL table")
          println(e)
          HdfsUtils.delete(tempDir + "")
          throw e
      }
    }


    // This must run after the CSV write, because dashSimilarItems is read lazily from temp2.
    HdfsUtils.delete(tempDir + "")

  }

  /**
   * Example: "Men's Tops & T-shirts" becomes "men s tops t shirts". Digits and punctuation turn
   * into spaces, runs of spaces collapse and the ends are trimmed.
   */
  def standardizeColVals(df: DataFrame, colname: String): DataFrame = {
    df.withColumn(colname, regexp_replace(lower(col(colname)), "[^a-zA-Z]", " "))
      .withColumn(colname, trim(regexp_replace(trim(col(colname)), "[ ]+", " ")))
  }

}
