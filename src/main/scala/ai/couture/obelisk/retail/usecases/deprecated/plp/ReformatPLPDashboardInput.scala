/*
 * Builds a semicolon-separated CSV of ranked product-listing predictions for a dashboard. load
 * reads product images, the earliest inventory snapshot for the current date (keeping only
 * in-stock SKUs) and brick names into the shared vars. doTransformations unions every variant
 * file, joins those tables on, and ranks products by prediction. save writes the result. The three
 * methods must run in that order, because each reads the vars the previous one set.
 */
package ai.couture.obelisk.retail.usecases.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.retail.usecases.Params
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object ReformatPLPDashboardInput extends ArgumentsSetterUtils with BaseBlocks {

  override def setArguments(): Unit = {
    // The threshold must be at least 0; the later comparison is strict, so a SKU holding exactly
    // this quantity counts as unavailable.
    Params.PLP.minStockToMarkAvailable = setArgument("minStockToMarkAvailable", Params.PLP.minStockToMarkAvailable, gtEq(0))
  }

  /* Load All Data */

  var plpScores: DataFrame = _
  var prodImages: DataFrame = _
  var predictedProdPop: DataFrame = _
  var inventorySKUs: DataFrame = _
  var brickDetails: DataFrame = _

  var prodPivotedTable: DataFrame = _
  var resultPLP: DataFrame = _

  def load(): Unit = {

    prodImages = ParquetToDF.getDF(setInputPath("productImageURL", taskConfigs))
      .withColumnRenamed("imgcode", "productimgloc")
      .dropDuplicates("pcode")

    // earliest inventory snapshot of the current date
    val firstInventoryOfDayPath = HdfsUtils.getListOfFiles(setInputPath("inventoryHistory", taskConfigs)).filter(_.toString.contains(currDate)).map(path => (path.getName, path.toString)).minBy(_._1)._2

    // The path is the lexicographically smallest file name among files whose path contains
    // currDate; minBy throws if no file matches. With a threshold of 0, a SKU with quantity 1 is
    // kept and one with 0 is dropped.
    inventorySKUs = ParquetToDF.getDF(firstInventoryOfDayPath)
      .dropDuplicates(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.PRODUCTSKUID, Constants.STANDARD_COL_NAMES.SIZE)
      .withColumn("availabilityflag", when(col("availablequantity") > Params.PLP.minStockToMarkAvailable, 1).otherwise(0))
      .filter(col("availabilityflag") === 1)

    brickDetails = ParquetToDF.getDF(Constants.BRICK_DETAILS_PATH)
      .select(col("L1_NAME").as(Constants.STANDARD_COL_NAMES.L1NAME), col("P_CODE").as(Constants.STANDARD_COL_NAMES.BRICKID), col("P_NAME").as(Constants.STANDARD_COL_NAMES.BRICKNAME))
      .persist()
  }

  def doTransformations(): Unit = {

    // Getting Variants Data
    val plpVariants = HdfsUtils.getListOfFiles(setInputPath("plpvariants", taskConfigs)).map(_.toString)
    // The first file seeds resultPLP, and each later file is merged through
    // unifyDifferentColumnTables. With no files the loop never assigns resultPLP.
    for (i <- plpVariants.indices) {
      if (i == 0)
        resultPLP = ParquetToDF.getDF(plpVariants(i))
      else
        resultPLP = UnionFunctions.unifyDifferentColumnTables(resultPLP, ParquetToDF.getDF(plpVariants(i)))
    }
    resultPLP = resultPLP.select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID, "Algo", "prediction")

    // Joining Variants with Data
    resultPLP = resultPLP
      .join(prodImages, col(Constants.STANDARD_COL_NAMES.PRODUCTID) === prodImages("pcode"), "left").drop("pcode")
      .join(brickDetails, Seq(Constants.STANDARD_COL_NAMES.BRICKID), "left")
      .join(inventorySKUs.groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID).agg(collect_list("productskuid").as("skuids"), collect_list("size").as("sizes")), Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "left")
      .withColumn("skuids", concat_ws("|", col("skuids")))
      .withColumn("sizes", concat_ws("|", col("sizes")))
      .withColumn("globalrank", row_number().over(Window.partitionBy("Algo").orderBy(col("prediction").desc)))
      .withColumn("rankwithinbrick", row_number().over(Window.partitionBy("Algo", Constants.STANDARD_COL_NAMES.BRICKID).orderBy(col("prediction").desc)))
      .persist()
  }

  def save(): Unit = {

    val outputPath = setOutputPath("plpResults", Params.PLP.plpResultsFileName)
    DFToCSV.putDF(outputPath, resultPLP.coalesce(1), sep = ";")
    // The trailing slash is stripped so the copy lands beside the main output, for example
    // "out/plp/" becomes "out/plpCopy". This copy skips coalesce(1), so it may be split across
    // several files.
    DFToCSV.putDF(outputPath.stripSuffix("/") + "Copy", resultPLP, sep = ";")
  }
}
