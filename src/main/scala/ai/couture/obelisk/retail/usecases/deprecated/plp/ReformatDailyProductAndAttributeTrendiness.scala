/*
 * Turns per-attribute and per-product sales trendiness arrays into one row per key and day, then
 * writes both as semicolon-delimited CSVs for a dashboard. load fills the shared DataFrame vars,
 * doTransformations runs commonTransformations on each input and keeps dates from visualFromDate
 * to currDate, and save writes the two results. So load must run before doTransformations, and
 * doTransformations before save.
 */
package ai.couture.obelisk.retail.usecases.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{DFToCSV, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.usecases.BaseUseCases
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, explode, lag, lit, udf}

object ReformatDailyProductAndAttributeTrendiness extends BaseUseCases {

  /**
   * These stay null until load or doTransformations assigns them.
   */
  var attributeSalesTrendiness, productSalesTrendiness, attributeSalesTrendinessFormatted,
  productSalesTrendinessFormatted, prodAttributes, brickDetails: DataFrame = _
  /**
   * Lower bound of the date filter applied to both outputs in doTransformations.
   */
  val visualFromDate = DateTimeUtil.getOldDate(15)

  def load(): Unit = {
    attributeSalesTrendiness = ParquetToDF.getDF(s"$inputPath/attributeSalesTrendinessForAnalysis").persist()
    productSalesTrendiness = ParquetToDF.getDF(s"$inputPath/productSalesTrendinessForAnalysis").persist()
    // distinct keeps one row per product and brick pair, so the join below does not multiply
    // trendiness rows.
    prodAttributes = ParquetToDF.getDF(Constants.PRODUCTS_PATH)
      .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID).distinct()
    brickDetails = ParquetToDF.getDF(Constants.BRICK_DETAILS_PATH)
      .select(STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.BRICKNAME)
  }

  override def doTransformations(): Unit = {
    attributeSalesTrendinessFormatted = attributeSalesTrendiness.transform(
      commonTransformations(Seq(STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.ATTRIBUTE_NAME, STANDARD_COL_NAMES.ATTRIBUTE_VALUE)))
      .filter(col(STANDARD_COL_NAMES.DATE) <= currDate && col(STANDARD_COL_NAMES.DATE) >= visualFromDate)

    // The inner join drops trendiness rows whose product is missing from the products table.
    productSalesTrendinessFormatted = productSalesTrendiness.join(prodAttributes, Seq(STANDARD_COL_NAMES.PRODUCTID), "inner")
      .transform(commonTransformations(Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID)))
      .filter(col(STANDARD_COL_NAMES.DATE) <= currDate && col(STANDARD_COL_NAMES.DATE) >= visualFromDate)
  }

  /**
   * Curried so it can be passed to DataFrame.transform; cols are the key columns that partition
   * the lag window and order the output.
   */
  def commonTransformations(cols: Seq[String])(salesTrendiness: DataFrame): DataFrame = {

    // Adds one row per key stamped with currDate, so lag below carries the latest trendiness
    // forward as that day's predictedTrendiness.
    val dfCurrDay = salesTrendiness.select(cols.head, cols.tail: _*)
      .withColumn(STANDARD_COL_NAMES.DATE, lit(currDate))

    var salesTrendinessExploded = salesTrendiness.withColumn("flattenedArr",
      Zip()(col("daysList"), col("salesDayWise"),
        col("loesssmoothenedSales"), col("smoothenedSales"),
        col("trendinessArray")))
      .withColumn("temp", explode(col("flattenedArr")))
      .withColumn(STANDARD_COL_NAMES.DATE, col("temp._1"))
      .withColumn("sale", col("temp._2"))
      .withColumn("loessSmoothenedSale", col("temp._3"))
      .withColumn("smoothenedSale", col("temp._4"))
      .withColumn("trendiness", col("temp._5"))
      .drop("temp", "flattenedArr")

    // The left join keeps rows whose brick is absent from brickDetails, leaving brick name and
    // l1name null.
    salesTrendinessExploded = UnionFunctions.unifyDifferentColumnTables(salesTrendinessExploded, dfCurrDay)
      .join(brickDetails, Seq(STANDARD_COL_NAMES.BRICKID), "left")
    val w = org.apache.spark.sql.expressions.Window.partitionBy(cols.head, cols.tail: _*).orderBy(STANDARD_COL_NAMES.DATE)

    // Example: trendiness 0.3 then 0.5 on two days gives predictedTrendiness 0.0 (null lag
    // filled), 0.3, and 0.5 on the currDate row, whose sale columns are also filled to 0.0.
    salesTrendinessExploded = salesTrendinessExploded
      .withColumn("predictedTrendiness", lag(col("trendiness"), 1).over(w))
      .na.fill(0.0, Seq("predictedTrendiness", "sale", "loessSmoothenedSale", "smoothenedSale"))
      .drop("trendiness")

    // coalesce(1) puts all rows in a single partition.
    salesTrendinessExploded = salesTrendinessExploded.sort((cols ++ Seq(STANDARD_COL_NAMES.DATE)).head, (cols ++ Seq(STANDARD_COL_NAMES.DATE)).tail: _*)
      .coalesce(1)

    val requiredCols = cols ++ Seq(STANDARD_COL_NAMES.DATE, "sale", "loessSmoothenedSale", "smoothenedSale",
      "predictedTrendiness", STANDARD_COL_NAMES.BRICKNAME, "l1name")
    salesTrendinessExploded.select(requiredCols.head, requiredCols.tail: _*)
  }

  /**
   * Scala zip stops at the shortest array, so extra elements in longer arrays are dropped; each
   * tuple becomes a struct read as temp._1 to temp._5.
   */
  def Zip() = udf((days: Seq[String], sales: Seq[Double], loesssmoothenedSales: Seq[Double],
                   smoothenedSales: Seq[Double], trendinessArr: Seq[Double]) => {
    val zippedArr: Seq[(((((String, Double), Double), Double), Double))] = days zip sales zip loesssmoothenedSales zip smoothenedSales zip trendinessArr
    zippedArr.map(x => (x._1._1._1._1, x._1._1._1._2, x._1._1._2, x._1._2, x._2))
  })

  override def save() = {

    // Both outputs go under outputPath with a ';' delimiter.
    val attributePath = outputPath + "/AttributeDailyTrendinessForDashboard"
    DFToCSV.putDF(attributePath, attributeSalesTrendinessFormatted, delimiter = ";")

    val productPath = outputPath + "/ProductDailyTrendinessForDashboard"
    DFToCSV.putDF(productPath, productSalesTrendinessFormatted, delimiter = ";")
  }

}
