/*
 * Builds a per-product relevancy JSON from experiment score files on HDFS, then a CSV that counts
 * products per store and experiment. load reads the product option mapper. doTransformations walks
 * each store directory and its experiment subdirectories, nests the scores per product by
 * experiment and then by store, and joins them onto option codes. save writes the JSON and the
 * counts. The methods share the object's vars, so they must run in the order load,
 * doTransformations, save.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.ranking

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame

object GenerateDesiredJsonOutputajio extends ArgumentsSetterUtils with BaseBlocksRevised{
  def setArguments(): Unit = {

  }
  val experimentsDirectory = "/data/ecomm/ajio/processed/ajioplp/experiments"

  val concateBy = "_"
  var productOptionMapper: DataFrame = _
  var allExperimentsScore: DataFrame = _
   var allExperimentsScoreFormatted: DataFrame = _

  var finalFileIn: DataFrame = _
  var finalFileOut: DataFrame = _
  var commaAdded: String = _
  var finalFile: DataFrame = _
  def load(): Unit = {

    // The first select renames the columns to intermediate names and the second to the output
    // names; rows without a base id are dropped.
    productOptionMapper = ParquetToDF.getDF(Constants.PRODUCT_OPTION_MAPPER_LEGOS_PATH)
      .select(col(BASE_ITEM_ID).as("baseproductid"),col(ITEM_ID).as(PRODUCTID),col(ITEM_SKU_ID).as("productskucode"))
      .select(col("baseproductid").as("baseVariantID"),col(PRODUCTID).as("optionCode"),col("productskucode").as("sizeVariantID"))
      .filter(col("baseVariantID").isNotNull)

  }

  def doTransformations(): Unit = {
    // Keeps one row per option and size pair, so the join below yields at most one row for each
    // size variant.
    productOptionMapper=productOptionMapper.dropDuplicates(Seq("optionCode", "sizeVariantID"))
    // each store directory holds one sub-directory per experiment (cluster)
    val storeFiles= HdfsUtils.getListOfFiles(experimentsDirectory).map{storePath =>
      val storeName =storePath.getName
      val clusterNameAndPath= HdfsUtils.getListOfFiles(storePath.toString).map{
        clusterPath=>
          val clusterName = clusterPath.getName
          ( clusterName,clusterPath.toString)
      }
      (storeName,clusterNameAndPath)

    }

    var i=0
    storeFiles.foreach{ case (storeName,clusterNamesAndPaths) =>
      // j restarts at 0 for each store, so that store's first cluster replaces finalFileIn and
      // earlier stores' rows are not carried into its grouping.
      var j=0
      clusterNamesAndPaths.foreach{ case (clusterName,path) =>
        val productScore=ParquetToDF.getDF(path)
          .select(PRODUCTID,"score")
        val productStruct = productScore
          .withColumn("experimentName",lit(clusterName))
          .select(PRODUCTID,"experimentName","score")
        if(j==0) {
          finalFileIn = productStruct
        }
        else {
          finalFileIn = finalFileIn.union(productStruct)
        }
        j=j+1
        }
      // For example, product P scored 0.4 in cluster A and 0.7 in cluster B becomes one row with
      // storeScores [(A,0.4),(B,0.7)].
      val tp1 = finalFileIn
        .groupBy(PRODUCTID)
        .agg(collect_list(struct(col("experimentName"),col("score"))).as("storeScores"))

        .withColumn("storeName",lit(storeName))
        .select(PRODUCTID,"storeName","storeScores")
      if(i==0) {
        finalFileOut = tp1
      }
      else {
        finalFileOut = finalFileOut.union(tp1)
      }
      i=i+1
    }
    finalFileOut=finalFileOut
      .groupBy(PRODUCTID)
      .agg(collect_list(struct(col("storeName"),col("storeScores"))).as("relevancyScores"))
      .select(PRODUCTID,"relevancyScores")



    // Inner join: products with no mapper entry are dropped.
    allExperimentsScore=productOptionMapper
      .join(finalFileOut,col(PRODUCTID) === col("optionCode"))
      .select("baseVariantID","optionCode","relevancyScores","sizeVariantID")

  }

  def removeLastComma(): UserDefinedFunction = udf((str: String) => str.stripSuffix(","))

  def save(): Unit = {
    // One partition gives a single JSON part file to copy.
    DFToJSON.putDF("/data/ecomm/ajio/processed/output/ajioplp/segmentoutput", allExperimentsScore.repartition(1))
    val allFiles = HdfsUtils.getListOfFiles("/data/ecomm/ajio/processed/output/ajioplp/segmentoutput")
    // Takes the second listed entry of the output directory as the file copied to the fixed name.
    val json_path = allFiles(1).toString
    HdfsUtils.copy(json_path, "/data/ecomm/ajio/processed/output/ajioplp/RelevancyOutput.json")

    // Both explodes give one row per option, store and experiment, and countDistinct counts
    // options for each store and experiment pair.
    val relevancyJson=JsonToDF.getDF("/data/ecomm/ajio/processed/output/ajioplp/RelevancyOutput.json")
        .withColumn("relevancyScore",explode(col("relevancyScores")))
      .withColumn("storeScore",explode(col("relevancyScore.storeScores")))
        .select(col("optionCode"),col("relevancyScore.storeName").alias("storeName"),col("storeScore.experimentName").alias("experimentName"))
        .groupBy("storeName","experimentName")
      .agg(countDistinct("optionCode").as("numberOfProducts"))

    DFToCSV.putDF(s"/data/ecomm/ajio/processed/output/ajioplp/finalRankingProductsAnalysis", relevancyJson.coalesce(1))

  }
}
