/*
 * Reads a product-option mapping and per-store, per-experiment product score Parquet data, nests
 * the scores under each product and writes them as a single JSON file. load fills
 * productOptionMapper. doTransformations lists each store directory and each experiment entry
 * inside it, unions their scores, and groups them first per store and then per product. It then
 * joins the result onto the mapper by option code. save writes the joined frame and copies one
 * listed output file to a fixed JSON path. The results pass between steps through shared vars, so
 * load must run before doTransformations, and doTransformations before save.
 */
package ai.couture.obelisk.retail.legos.archive.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.io.HdfsUtils.copy
import ai.couture.obelisk.commons.io.{DFToJSON, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._

// Collects the scores of every experiment of every store into the desired JSON output format.

object GenerateDesiredJSONOutput extends ArgumentsSetterUtils with BaseBlocksRevised {
  override def setArguments(): Unit = {
  }

  var productOptionMapper: DataFrame = _
  var allExperimentsScore: DataFrame = _
  var allExperimentsScoreFormatted: DataFrame = _
  var finalFileIn: DataFrame = _
  var finalFileOut: DataFrame = _
  val experimentsDirectory = "/data/ecomm/examplestore/processed/experiments"
  var commaAdded:String = _
  val concateBy: String = "_"
  var finalFile: DataFrame = _

  override def load(): Unit = {

    productOptionMapper = ParquetToDF.getDF(Constants.PRODUCT_OPTION_MAPPER_LEGOS_PATH)
      .selectExpr(Constants.STANDARD_COL_NAMES.BASE_ITEM_ID + " as baseproductid",
        Constants.STANDARD_COL_NAMES.ITEM_ID + " as " + Constants.STANDARD_COL_NAMES.PRODUCTID,
        Constants.STANDARD_COL_NAMES.ITEM_SKU_ID + " as productskucode")
      .select(col("baseproductid") as ("baseVariantID"),
        col(Constants.STANDARD_COL_NAMES.PRODUCTID) as ("optionCode"),
        col("productskucode") as ("sizeVariantID"))
  }

  override def doTransformations(): Unit = {

    // Keeping one row per optionCode and sizeVariantID pair stops the later join from emitting
    // repeated rows for the same size variant.
    productOptionMapper = productOptionMapper.dropDuplicates(Seq("optionCode", "sizeVariantID"))

    // store directories of the experiments directory, each with its cluster (experiment) outputs
    val storeFiles: Array[(String, Array[(String, String)])] = HdfsUtils.getListOfFiles(experimentsDirectory).map {
      storePath: Path =>
        val storeName = storePath.getName
        val clusterNameAndPath: Array[(String, String)] =
          HdfsUtils.getListOfFiles(storePath.toString).map { clusterPath: Path =>
            (clusterPath.getName, clusterPath.toString)
          }
        (storeName, clusterNameAndPath)
    }

    var i = 0
    storeFiles.foreach { case (storeName, clusterNamesAndPaths) =>

      // j restarts at zero for each store, so the first experiment of every store replaces
      // finalFileIn rather than adding to the previous store's rows.
      var j = 0
      clusterNamesAndPaths.foreach { case (clusterName, path) =>
        val productScore =
          ParquetToDF.getDF(path).
            select(Constants.STANDARD_COL_NAMES.PRODUCTID, "score")
        val productStruct =
          productScore.withColumn("experimentName", lit(clusterName))
            .select(Constants.STANDARD_COL_NAMES.PRODUCTID, "experimentName", "score")
        // The first experiment seeds the frame; later ones are unioned by position, which works
        // because every frame selects the same three columns in the same order.
        if (j == 0) {
          finalFileIn = productStruct
        } else {
          finalFileIn = finalFileIn.union(productStruct)
        }
        j += 1
      }

      // For example, product p scored by experiments a and b in store s becomes one row: p, s,
      // [(a, score a), (b, score b)].
      val tp1 = finalFileIn.groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID)
        .agg(collect_list(struct(col("experimentName"), col("score"))).as("storeScores"))
        .withColumn("storeName", lit(storeName))
        .select(Constants.STANDARD_COL_NAMES.PRODUCTID, "storeName", "storeScores")

      if (i == 0) {
        finalFileOut = tp1
      } else {
        finalFileOut = finalFileOut.union(tp1)
      }
      i += 1
    }

    // This second grouping gathers each product's per-store rows into one relevancyScores list of
    // (storeName, storeScores) structs.
    finalFileOut = finalFileOut.groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID)
      .agg(collect_list(struct(col("storeName"), col("storeScores"))).as("relevancyScores"))
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID, "relevancyScores")

    // This is an inner join, so products without a mapper entry are dropped, and each size variant
    // of an option gets its own row.
    allExperimentsScore = productOptionMapper
      .join(finalFileOut, col(Constants.STANDARD_COL_NAMES.PRODUCTID) === col("optionCode"))
      .select("baseVariantID", "optionCode", "relevancyScores", "sizeVariantID")

  }

  /**
   * Strips one trailing comma, so "a,b," becomes "a,b".
   */
  def removeLastComma(): UserDefinedFunction = udf((str:String)=>str.stripSuffix(","))

  override def save(): Unit = {
    // Using a single partition makes the JSON writer produce one data file.
    DFToJSON.putDF("/data/ecomm/shopco/processed/output/plp/segmentoutput",
                    allExperimentsScore.repartition(1))

    val allFiles = HdfsUtils.getListOfFiles("/data/ecomm/shopco/processed/output/plp/segmentoutput")
    // The second entry of the output directory listing is taken as the file to copy.
    val json_path: String = allFiles(1).toString
    copy(json_path, "/data/ecomm/shopco/processed/output/plp/RelevancyOutput.json")
  }
}
