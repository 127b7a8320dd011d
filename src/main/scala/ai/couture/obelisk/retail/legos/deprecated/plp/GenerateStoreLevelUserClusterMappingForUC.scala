/*
 * Reads user-to-cluster rows, drops those with a null uuid, and pairs each remaining row with
 * every distinct store from a fixed catalog path, writing the result as parquet. load must run
 * before doTransformations, and that before save, because each step reads vars the previous one
 * sets.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{broadcast, col}

/** Maps every user cluster to every store in the store catalog
  */
object GenerateStoreLevelUserClusterMappingForUC extends ArgumentsSetterUtils with BaseBlocksRevised {

  var userClustersWithUseridChange: DataFrame = _
  var userClustersWithoutUseridChange: DataFrame = _
  var storeCatalog: DataFrame = _
  var validUserClusters: DataFrame = _
  var commaAdded: String = _
  var clusteringAlgoName: String = _
  var finalFile: DataFrame = _

  override def setArguments(): Unit = {

  }

  override def load(): Unit = {
    validUserClusters=ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/UserClusterMapping")
      .where(col("uuid").isNotNull)
    // This path is fixed rather than taken from taskConfigs.
    storeCatalog = ParquetToDF.getDF("/data/ecomm/examplestore/processed/storeCatalog").select("store", STANDARD_COL_NAMES.CATALOGID).persist()
  }

  override def doTransformations(): Unit = {
    // Distinct keeps one row per store, so 3 cluster rows and 4 stores give 12 output rows.
    val stores = storeCatalog.select("store").distinct()
    userClustersWithoutUseridChange= validUserClusters.select(col("userid"),col("clusterid"),col("Algorithm"))
    // Broadcasting the small store list avoids a shuffle of the cluster rows.
    userClustersWithoutUseridChange= userClustersWithoutUseridChange.crossJoin(broadcast(stores)).select("store","clusterid","userid","Algorithm")

  }

  override def save(): Unit = {

    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/StoreClusterUserMapping" ,userClustersWithoutUseridChange)

  }

}
