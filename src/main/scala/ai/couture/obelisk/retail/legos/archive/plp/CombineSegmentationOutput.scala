/*
 * Builds one per-cluster product ranking table by tagging each algorithm's perclusterProductRank
 * output with its algorithm name and stacking the results. setArguments must run first, because
 * every input path, output path and date comes from the fields it sets. The singleton algorithm is
 * read in load, while the other listed algorithms are read and unioned during doTransformations
 * into one persisted frame. save writes that frame three times, then unpersists it and removes the
 * history folder ten days older than the one just written.
 */
package ai.couture.obelisk.retail.legos.archive.plp

import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions
import org.apache.spark.sql.functions.col
import org.apache.spark.storage.StorageLevel

/**
 * CombineSegmentationOutput Spark job.
 * Combine segmentation output of different algorithms
 */

object CombineSegmentationOutput extends ArgumentsSetterUtils with BaseBlocksRevised {

  var perclusterProductRank:DataFrame = _
  var userClusterDescription:DataFrame = _

  var clusteringAlgoPerclusterProductRank:DataFrame = _
  var singletonClusteringAlgoperclusterProductRank:DataFrame = _
  var clusteringAlgoNames:Array[String] = Array()
  var singletonClusteringAlgoName: String = ""
  var oneDayBeforePLPRankingIsShownDate:String =""

  /**
   * Sets required arguments
   */
  override def setArguments(): Unit = {
    // The value "None" turns off the singleton input in both load and doTransformations.
    singletonClusteringAlgoName = setArgument("singletonClusteringAlgoName","GLRGlobalPLP",args = taskConfigs)
    clusteringAlgoNames = setArgument("clusteringAlgoNames",Array[String](),args = taskConfigs)
    val initDate = HdfsUtils.getObject(LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString
    // testDate, if given, replaces the init date read from HDFS; it is treated as the day before
    // the ranking is shown, in yyyy-MM-dd format.
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate",initDate,args = taskConfigs)
  }

  /**
   * Load input datasets given args and store to variables
   * This is where any DataSource related code should be.
   */
  override def load(): Unit = {
    if(!singletonClusteringAlgoName.equals("None"))
      singletonClusteringAlgoperclusterProductRank = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/$singletonClusteringAlgoName/perclusterProductRank")
  }

  /**
   * Any transformations, aggregations etc should go here.
   */
  override def doTransformations(): Unit = {

    if(!singletonClusteringAlgoName.equals("None")) {
      singletonClusteringAlgoperclusterProductRank = singletonClusteringAlgoperclusterProductRank.withColumn("Algorithm", functions.lit(singletonClusteringAlgoName))
      // Columns are picked in the same order as for the other algorithms, since union matches
      // columns by position, not name.
      perclusterProductRank= singletonClusteringAlgoperclusterProductRank.select(col("productid"),col("brickid"),col("prediction"),col("productrank"),col("clusterid"),col("Algorithm"))
    } else perclusterProductRank = null

    clusteringAlgoNames.foreach(clusteringAlgoName => {
      clusteringAlgoPerclusterProductRank = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/${clusteringAlgoName}/perclusterProductRank")
        .withColumn("Algorithm", functions.lit(clusteringAlgoName))
        .select(col("productid"),col("brickid"),col("prediction"),col("productrank"),col("clusterid"),col("Algorithm"))
      // A null frame means nothing has been combined yet, so the first algorithm's frame becomes
      // the base and later ones are unioned onto it.
      perclusterProductRank = if(perclusterProductRank == null) clusteringAlgoPerclusterProductRank else perclusterProductRank.union(clusteringAlgoPerclusterProductRank)
    })

    // Persisted because save writes this frame three times, and it is released only after the last
    // write.
    perclusterProductRank.persist(StorageLevel.MEMORY_AND_DISK)

  }

  /**
   * Save transformed data to target location.
   * This is where any Sink related code should be.
   */
  override def save(): Unit = {

    DFToParquet.putDF("/data/ecomm/acme/processed/perclusterProductRank", perclusterProductRank)
    // coalesce(1) collapses the data into one partition, so this copy is written as a single file.
    DFToParquet.putDF("/data/ecomm/acme/processed/perclusterProductRankAnalysis",perclusterProductRank.coalesce(1))

    val dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")

    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/PLPHistory/$dateWhenPLPRankingIsShown/PLPRanking", perclusterProductRank)

    perclusterProductRank.unpersist()
    // Moving back ten days from the shown date D targets the folder for D minus 10, which keeps
    // the PLPHistory folders to a rolling window.
    val deleteDate = DateTimeUtil.getOldDateFromHere(10, dateWhenPLPRankingIsShown, "yyyy-MM-dd", "yyyy-MM-dd")

    HdfsUtils.delete(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/PLPHistory/$deleteDate/PLPRanking")

  }

}
