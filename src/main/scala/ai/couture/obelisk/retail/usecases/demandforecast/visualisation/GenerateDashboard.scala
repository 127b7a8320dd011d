/*
 * Builds a demand-forecast dashboard with one row per id at the configured level, written to
 * parquet and optionally to a Postgres table. setArguments fills the private settings, load reads
 * the parquet inputs, doTransformations reshapes and left-joins them onto the list of ids, and
 * save writes the result. The object-level vars carry data from one phase to the next and are
 * reassigned in place, so the phases must run in that order.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.visualisation

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, DFToPostgres, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.IntegerType

object GenerateDashboard extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Shared between phases; doTransformations overwrites predictions, productSize and dashboard, so
   * they hold derived data after it runs.
   */
  var predictions, monthlyGA, monthlySales, discount, productDetails, dashboard, inventoryData, productSize: DataFrame = _
  var brickIdList: Array[String] = _

  private var numMonthsPrediction, numMonthsHistoricalSales: Int = _
  private var pushToPostgresDB: Boolean = _
  private var dashboardTable: String = _
  private var level: String = _
  private var inventoryDate: String = _
  private var algorithm: String = _
  private var connectionURL: String = _

  override def setArguments(): Unit = {
     numMonthsPrediction = setArgument("numMonthsPrediction", 6)(implicitly, taskConfigs)
     numMonthsHistoricalSales = setArgument("numMonthsHistoricalSales", 15)(implicitly, taskConfigs)
     pushToPostgresDB = setArgument("pushToPostgresDB", true)(implicitly, taskConfigs)
     dashboardTable = setArgument("dashboardTable", "dashboard")(implicitly, taskConfigs)
     level = setArgument("level", PRODUCTID)(implicitly, taskConfigs)
     inventoryDate = setArgument("inventory_date", "2023-04-30")(implicitly, taskConfigs)
     brickIdList = setArgument("brick_id_list", Array(""))(implicitly, taskConfigs)
     algorithm = setArgument("algorithm", "")(implicitly, taskConfigs)

     connectionURL = setArgument("postgres_connection_url", "null")(implicitly, taskConfigs)
     // The text "null" default is turned into a real null reference before being handed to
     // DFToPostgres.
     if (connectionURL == "null") {
       connectionURL = null
     }
   }

  override def load(): Unit = {
    predictions = ParquetToDF.getDF(setInputPath("predictions", taskConfigs))
    // Keeps only product ids present in both product details and the sku map, projected to the
    // level column and deduplicated; this is the left side of every dashboard join.
    productDetails = ParquetToDF.getDF(setInputPath("product_details", taskConfigs))
      .select(PRODUCTID)
      .join(ParquetToDF.getDF(setInputPath("product_sku_map", taskConfigs)), Seq(PRODUCTID))
      .select(level)
      .distinct()
    monthlySales = ParquetToDF.getDF(setInputPath("monthly_sales", taskConfigs))
    monthlyGA = ParquetToDF.getDF(setInputPath("monthly_ga", taskConfigs))
    // Rows that differed only in the similar-group column collapse here, so the later join on
    // level does not repeat rows for them.
    discount = ParquetToDF.getDF(setInputPath("discount", taskConfigs))
      .drop(SIMILAR_GROUP_LEVEL)
      .dropDuplicates()
    inventoryData = ParquetToDF.getDF(setInputPath("inventory", taskConfigs))

    // get Size from product_option_mapper where similar_group_level is in brickIdList
    productSize = ParquetToDF.getDF(setInputPath("product_option_mapper", taskConfigs))
      .filter(col(SIMILAR_GROUP_LEVEL).isin(brickIdList: _*))
      .select(col(ITEM_ID).as(PRODUCTID), col(ITEM_SKU_ID).as(PRODUCTSKU), col(SIZE))
  }

  override def doTransformations(): Unit = {
    // For example, 6 months gives level, m1 … m6. Selecting these after the pivot fails if any mN
    // value is missing from the month column.
    val predictionsColumns = Array(level) ++ (1 to numMonthsPrediction).map(x => "m" + x.toString)
    predictions = predictions
      .filter(col(ALGORITHM) === algorithm)
      .groupBy(level)
      .pivot("month")
      .agg(sum(PREDICTED))
      .select(predictionsColumns.map(colName => col(colName)): _*)
    // The pivot yields columns named "0" to "N-1". na.fill(0) puts zero in months an id had no
    // sales.
    var salesHistogram = monthlySales
      .filter(col("monthsInHis").between(0, numMonthsHistoricalSales - 1))
      .groupBy(level)
      .pivot("monthsInHis")
      .agg(sum("sales"))
      .na.fill(0)
    // Renames "0" to sales_1 and so on, up to "14" to sales_15 for the default of 15.
    salesHistogram = (1 to numMonthsHistoricalSales).foldLeft(salesHistogram)((base, x) => base.withColumnRenamed((x - 1).toString, "sales_" + x.toString))

    val actualDF = monthlySales
      .filter(col("monthsInHis") === -1)
      .groupBy(level)
      .agg(sum("sales") as "actual")

    // Always a fixed twelve-month window (0 to 11), whatever numMonthsHistoricalSales is set to.
    val historicalSales = monthlySales
      .filter(col("monthsInHis").between(0, 11))
      .groupBy(level)
      .agg(sum("sales") as "historical_sales")

    val historicalImpressions = monthlyGA
      .filter(col("monthsInHis").between(0, 11))
      .groupBy(level)
      .agg(sum("PLPViewsPerDay") as "historical_impressions")

    // Only the inventory snapshot whose DATE equals inventoryDate is kept.
    var availableQuantityAndSize = inventoryData
      .select(col(ITEM_ID).as(PRODUCTID), col(ITEM_SKU_ID).as(PRODUCTSKU), col("availablequantity"), col(DATE))
      .filter(col(DATE) === inventoryDate)
        .drop(DATE)

    // The outer join keeps SKUs that have only a quantity or only a size. productSize is then cut
    // to distinct product ids, so its final join neither adds columns nor repeats rows.
    if (level == PRODUCTID) {
      // as we want to aggregate at product level which is product_id
      //pair quantity and size per product_sku_id, then drop product_sku_id; productSize keeps only product_id
      availableQuantityAndSize = availableQuantityAndSize.join(productSize, Seq(PRODUCTID, PRODUCTSKU), "outer").drop(PRODUCTSKU)
      productSize = productSize.select(PRODUCTID).distinct()
    } else {
      // as we want to aggregate at product level which is product_sku_id
      //drop product_id from availableQuantityAndSize and from productSize
      availableQuantityAndSize = availableQuantityAndSize.drop(PRODUCTID)
      productSize = productSize.drop(PRODUCTID)
    }

    //join predictions, salesHistogram, discount, actualDF, historicalSales, historicalImpressions, availableQuantityAndSize, productSize
    dashboard = productDetails
      .join(predictions, Seq(level), "left")
      .join(salesHistogram, Seq(level), "left")
      .join(discount, Seq(level), "left")
      .join(actualDF, Seq(level), "left")
      .join(historicalSales, Seq(level), "left")
      .join(historicalImpressions, Seq(level), "left")
      .join(availableQuantityAndSize, Seq(level), "left")
      .join(productSize, Seq(level), "left")
      .na.fill(0)
      .withColumn("expected_impressions", when(col("historical_sales") === 0 || col("historical_impressions") === 0, lit(null))
        .otherwise(col("m1") * col("historical_impressions") / col("historical_sales")))

    // After the joins, na.fill(0) zeroes missing numbers, and expected_impressions is computed as
    // m1 × historical_impressions / historical_sales. It stays null when either input is zero: m1
    // 10, impressions 300, sales 60 gives 50. This loop then rounds every column except level and
    // SIZE and casts it to int.
    dashboard.columns.filterNot(Set(level, SIZE)).foreach { column =>
      dashboard = dashboard.withColumn(column, round(col(column)).cast(IntegerType))
    }

  }

  override def save(): Unit = {
    // Rows are deduplicated before writing.
    DFToParquet.putDF(setOutputPath("dashboard","dashboard", taskConfigs), dashboard.distinct())
    if (pushToPostgresDB) {
      // Reading the parquet back means Postgres receives the stored rows rather than a re-run of
      // the transformations; "overwrite" replaces the table.
      dashboard = ParquetToDF.getDF(setOutputPath("dashboard","dashboard", taskConfigs))
      DFToPostgres.putDF(dashboardTable, dashboard, "overwrite", connectionURL)
    }
  }

}
