package ai.couture.obelisk.retail.usecases.demandforecast.extract

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.retail.usecases.demandforecast.Utils
import ai.couture.obelisk.commons.Constants
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{avg, col, substring, sum}
import org.apache.spark.sql.types.DoubleType

/*
  This script extracts daily sales and monthly sales share at various product hierarchy levels.
  Sales share is further generated for various categorical attributes such as colorFamily, sleeve, styleType, pattern and fabricType
 */
object GenerateCategoricalSalesShare extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir: String = Utils.setTempDir(this.getClass)
  var dailySales, interactionsDB, productAttributes = null.asInstanceOf[DataFrame]
  var productLevel, outputBaseDir: String = _

  /**
    * Function to list the expected arguments by the script
    */
  override def setArguments(): Unit = {
    // The chosen level column must exist in all three inputs.
    productLevel = setArgument("level", Constants.STANDARD_COL_NAMES.PRODUCTID)
    outputBaseDir = taskConfigs.outputBaseDirPath.stripSuffix("/")
  }

  /**
    * Function to load the datasets
    */
  override def load(): Unit = {

    dailySales = ParquetToDF.getDF(setInputPath("daily_sales", taskConfigs))

    interactionsDB = ParquetToDF.getDF(setInputPath("interactions_db", taskConfigs))

    productAttributes = ParquetToDF.getDF(setInputPath("product_attributes", taskConfigs))
      .select(productLevel, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, BRANDNAME, "colorfamily", "sleeve", "styletype", "pattern", "fabrictype")
  }

  /**
    * Transform the datasets to the desired format
    */
  override def doTransformations(): Unit = {

    // Products without attributes are dropped by the inner join. The month is the first seven
    // characters of DATE.
    interactionsDB = interactionsDB.filter(col(EVENT) === "Checkout")
      .filter(col(USERID).isNotNull && col(productLevel).isNotNull && col("booked_rev") > 0 && col(QUANTITY) > 0)
      .select(productLevel, QUANTITY, PRICE, DATE)
      .withColumn("month", substring(col(DATE), 1, 7))
      .join(productAttributes, Seq(productLevel))
      .transform(Utils.derivePriceBuckets)
      .transform(DataFrameUtil.persistToHDFS(tempDir + "interactions"))

    // This inner join needs both the product and its similar group to match, so rows with a
    // differing group are dropped.
    dailySales = dailySales.join(productAttributes, Seq(productLevel, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL))
      .transform(DataFrameUtil.persistToHDFS(tempDir + "dailySalesWithAttributes"))

    //Segregate sales qty and share at monthly level
    val totalSalesMonthly = dailySales.groupBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "month").agg(sum("sales").as("totalSales"))

    // Shares are taken within each similar group and month. For example, sales 5 against a
    // group-month total of 20 gives 0.25.
    dailySales = dailySales.join(totalSalesMonthly, Seq(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "month"))
      .withColumn("salesShare", col("sales") / col("totalSales").cast(DoubleType))
      .transform(DataFrameUtil.persistToHDFS(s"${outputBaseDir}/MonthlySalesShare"))

    //calculate share for each attribute
    for (attr <- Array(BRANDNAME, "colorfamily", "sleeve", "styletype", "pattern", "fabrictype")) {
      // Summing product shares per attribute value makes the values of one attribute add up to 1
      // within a group and month. Each attribute gets its own folder.
      DFToParquet.putDF(s"$outputBaseDir/shares/$attr",
        dailySales.groupBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "month", attr)
          .agg(sum("salesShare").as("salesShare")))
    }

    //share of price buckets
    extractPriceBucketShare()
  }

  /**
    * Extracts sales shares for price buckets at product and month level
    */
  private def extractPriceBucketShare(): Unit = {

    /*
     sales qty per price bucket and total qty per similar group and month
    */
    val monthlyBucketedSales = interactionsDB.groupBy(productLevel, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "month", "pricebucket")
      .agg(sum(QUANTITY).as("sales"))

    val monthlyTotalSales = interactionsDB.groupBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "month").agg(sum(QUANTITY).as("totalSales"))

    // Each product's bucket quantity is divided by the group-month total, then summed over
    // products. Bucket quantities 3 and 1 give shares 0.75 and 0.25.
    DFToParquet.putDF(s"$outputBaseDir/shares/pricebucket",
      monthlyBucketedSales.join(monthlyTotalSales, Seq(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "month"))
        .withColumn("salesShare", col("sales") / col("totalSales").cast(DoubleType))
        .groupBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "month", "pricebucket")
        .agg(sum("salesShare").as("salesShare")))

  }

  /**
    * Brings the dataset into desired format for writing
    * and Writes the datasets to the provided parquet path
    */
  override def save(): Unit = {

    // Buckets here come from each product's average monthly price, not from single interaction
    // prices.
    DFToParquet.putDF(s"$outputBaseDir/MonthlyPriceBuckets", interactionsDB.groupBy(productLevel, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "month")
      .agg(avg(PRICE).as("price")).transform(Utils.derivePriceBuckets))

    // Runs last because interactionsDB, used just above, is persisted under tempDir.
    HdfsUtils.delete(tempDir)
  }
}
