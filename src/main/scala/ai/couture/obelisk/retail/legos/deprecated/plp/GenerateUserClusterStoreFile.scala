/*
 * Builds a per-user, per-store premium/nonpremium cluster mapping from a segmentation output and
 * publishes it as JSON, either as a full load or as a delta of newly premium users checked against
 * a saved parquet full-load snapshot. setArguments picks the mode: if the snapshot path exists,
 * the run is a delta. load can rebuild that snapshot from earlier JSON outputs, then reads
 * clusters, stores and user info. doTransformations can withhold experiment groups of cluster1
 * users, maps clusters to labels, pins listed users to premium and crosses users with stores. save
 * writes the JSON and folds the delta into the snapshot; the methods share the mutable fields
 * below, so they must run in that order.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions.union
import ai.couture.obelisk.commons.utils.DateTimeUtil._
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants.defaultClusteringAlgo
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

/**
 * Builds the user cluster to store mapping file, either as a full load or as a delta
 * against the previously saved full load.
 */
object GenerateUserClusterStoreFile extends ArgumentsSetterUtils with BaseBlocksRevised {
  val spark=SparkConfig.getSparkSession()
  import spark.implicits._

  /**
   * Frames handed from load to doTransformations to save; each stays null until the method that
   * assigns it has run.
   */
  var userClustersStoreMapping:DataFrame=_
  var fullUserClustersStoreMapping:DataFrame=_
  var deltaUserClustersStoreMapping:DataFrame=_
  var stores:DataFrame=_
  var validUserClusters:DataFrame=_
  var userInfo :DataFrame=_

  var clusteringAlgoName:String=_
  var fullLoadSavePath:String=_
  var userClusterStoreMappingSavePath:String=_
  var isDeltaLoad=false
  var doFullLoad=false
  var remodifyFullLoad=false
  var withDeltaLoad=false
  var doSanityCheck=false
  var discardForExp=false
  /**
   * setArguments defaults this to true, so unless the argument is false nothing is deleted,
   * rebuilt or saved, though the reads and transformations still run.
   */
  var skiptask= false

  // Parquet snapshot of the full mapping; its existence alone switches later runs into delta mode.
  fullLoadSavePath="/data/ecomm/retailer/processed/output/plp/ProspectclusteroutputFirstLoad"
  // Output directory written as text; save copies one file from it to a fixed .json name.
  userClusterStoreMappingSavePath="/data/ecomm/retailer/processed/output/plp/Prospectclusteroutput"

  /**
   * Should be a list of code which reads the arguments (from a map)
   * And sets the variables which are used later
   */
  override def setArguments(): Unit = {

    val defaultAlgo = defaultClusteringAlgo
    clusteringAlgoName = setArgument("clusteringAlgoName", defaultAlgo)
    doFullLoad = setArgument("doFullLoad", false)

    skiptask =  setArgument("skiptask", true)

    // Deleting first makes the existence check below fail, so a forced full load that is saved
    // never runs in delta mode.
    if(doFullLoad && ! skiptask) {
      HdfsUtils.delete(fullLoadSavePath)
    }
    // Decided before remodifyFullLoad is read, so the rebuild in load runs only when a snapshot
    // already existed.
    if(HdfsUtils.existPath(fullLoadSavePath))
      isDeltaLoad=true

    remodifyFullLoad = setArgument("remodifyFullLoad", true)
    withDeltaLoad = setArgument("withDeltaLoad", false)
    discardForExp = setArgument("discardForExp", false)
    doSanityCheck = setArgument("doSanityCheck", false)
  }

  /**
   * Should contain ETL code to read data from sources which will be used
   */
  override def load(): Unit = {

    //REMODIFY FULLLOAD
    if(remodifyFullLoad && isDeltaLoad && ! skiptask) {
      // With withDeltaLoad, the last full JSON and last delta JSON are merged, keeping one row per
      // userId and store by descending clusterId; "premium" sorts after "nonpremium", so a user
      // listed as nonpremium in the full file and premium in the delta keeps premium.
      val remodifyFullLoadDF = withDeltaLoad match {
        case true => union(JsonToDF.getDF("/data/ecomm/retailer/processed/output/plp/ProspectClustersOutputfull.json").select("clusterId", "store", "userId").na.drop(),
          JsonToDF.getDF("/data/ecomm/retailer/processed/output/plp/ProspectClustersOutput.json"))
          .select("clusterId", "store", "userId")
          .withColumn("rn", row_number().over(Window
            .partitionBy("userId", "store")
            .orderBy(desc("clusterId"))))
          .filter(col("rn") === 1)
          .drop("rn")
        case _=> JsonToDF.getDF("/data/ecomm/retailer/processed/output/plp/ProspectClustersOutputfull.json")
          .select("clusterId", "store", "userId")
          .na.drop()
      }

      // Overwrites the snapshot that doTransformations later compares against.
      DFToParquet.putDF(fullLoadSavePath,remodifyFullLoadDF)
    }

      // Rows without uuid are dropped because uuid becomes the output userId.
      validUserClusters = ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/$clusteringAlgoName/${Constants.UserClusterMapping}")
        .where(col("uuid").isNotNull)

      // Restricted to a single literal store value and persisted, as it is broadcast into the
      // cross join.
      stores = ParquetToDF.getDF("/data/ecomm/retailer/processed/storeCatalog")
        .select("store")
        .distinct().filter(col("store") === "rilfnl").persist()

    userInfo=ParquetToDF.getDF("/data/ecomm/retailer/processed/prospectInfo")

  }

  override def doTransformations(): Unit = {
  /**
   * cluster1 users numbered in a random order seeded with 42, so that the first N rows form a
   * sample.
   */
  val premiumcluster_idb = validUserClusters.filter(col(Constants.STANDARD_COL_NAMES.CLUSTERID) === "cluster1")
    .select(Constants.STANDARD_COL_NAMES.USERID,"uuid")
    .withColumn("rn", row_number().over(Window.orderBy(rand(42))))

    val premiumcluster= discardForExp match {
      case true =>
        // First holdout: reused from CSV if present, otherwise the first 250000 shuffled users,
        // and written only when absent so later runs withhold the same users.
        val discardedForExpDF=HdfsUtils.existPath(s"/data/ecomm/retailer/processed/experimentation/discardedForExp") match {
          case true=>
            CSVToDF.getDF(s"/data/ecomm/retailer/processed/experimentation/discardedForExp")
          case false =>
            premiumcluster_idb.filter(col("rn")<=250000).select(Constants.STANDARD_COL_NAMES.USERID)
        }

        if(!HdfsUtils.existPath(s"/data/ecomm/retailer/processed/experimentation/discardedForExp"))
          DFToCSV.putDF(s"/data/ecomm/retailer/processed/experimentation/discardedForExp", discardedForExpDF)

        ///delta2

        val premiumcluster_idb2=premiumcluster_idb
          .select(Constants.STANDARD_COL_NAMES.USERID,"uuid")
          .join(discardedForExpDF,Seq(Constants.STANDARD_COL_NAMES.USERID),"left_anti")
          .withColumn("rn", row_number().over(Window.orderBy(rand(42))))

        // Second holdout of 250000, drawn from users not in the first.
        val discardedForExp2DF=HdfsUtils.existPath(s"/data/ecomm/retailer/processed/experimentation/discardedForExpDelta") match {
          case true=>
            CSVToDF.getDF(s"/data/ecomm/retailer/processed/experimentation/discardedForExpDelta")
          case false=>
            premiumcluster_idb2.filter(col("rn")<=250000).select(Constants.STANDARD_COL_NAMES.USERID)
        }

        if(!HdfsUtils.existPath(s"/data/ecomm/retailer/processed/experimentation/discardedForExpDelta"))
          DFToCSV.putDF(s"/data/ecomm/retailer/processed/experimentation/discardedForExpDelta", discardedForExp2DF)

        val premiumcluster_idb3=premiumcluster_idb2
          .select(Constants.STANDARD_COL_NAMES.USERID,"uuid")
          .join(discardedForExp2DF,Seq(Constants.STANDARD_COL_NAMES.USERID),"left_anti")
          .withColumn("rn", row_number().over(Window.orderBy(rand(42))))

        // Third holdout of 175000, drawn after removing both earlier groups. Example: 1000000
        // cluster1 users lose 250000, 250000 and 175000, leaving 325000 premium.
        val discardedForExp3DF=HdfsUtils.existPath(s"/data/ecomm/retailer/processed/experimentation/discardedForExpDelta2") match {
          case true=>
            CSVToDF.getDF(s"/data/ecomm/retailer/processed/experimentation/discardedForExpDelta2")
          case false=>
            premiumcluster_idb3.filter(col("rn")<=175000).select(Constants.STANDARD_COL_NAMES.USERID)
        }

        if(!HdfsUtils.existPath(s"/data/ecomm/retailer/processed/experimentation/discardedForExpDelta2"))
          DFToCSV.putDF(s"/data/ecomm/retailer/processed/experimentation/discardedForExpDelta2", discardedForExp3DF)

        // The cluster1 users outside all three holdouts.
        premiumcluster_idb3
          .select(Constants.STANDARD_COL_NAMES.USERID,"uuid")
          .join(discardedForExp3DF,Seq(Constants.STANDARD_COL_NAMES.USERID),"left_anti")

      case false =>premiumcluster_idb.select(Constants.STANDARD_COL_NAMES.USERID,"uuid")
    }

    if(discardForExp){
      DFToCSV.putDF(s"/data/ecomm/retailer/processed/experimentation/premiumcluster/${getCurrentDate("yyyy-MM-dd")}",premiumcluster.select(Constants.STANDARD_COL_NAMES.USERID).coalesce(1))
      // Today's list is written and the list dated ten days earlier is deleted, keeping a rolling
      // window of dated files.
      val deleteDate=getOldDateFromHere(10,getCurrentDate("yyyy-MM-dd"),"yyyy-MM-dd","yyyy-MM-dd")
      HdfsUtils.delete(s"/data/ecomm/retailer/processed/experimentation/premiumcluster/${deleteDate}")

      // Rebuilt from userInfo: users still in premiumcluster get cluster1, everyone else, holdouts
      // included, is filled with cluster0.
      validUserClusters= userInfo.select(Constants.STANDARD_COL_NAMES.USERID,"uuid")
          .join(premiumcluster.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster1")),Seq(Constants.STANDARD_COL_NAMES.USERID,"uuid"),"left")
          .na.fill("cluster0",Seq(Constants.STANDARD_COL_NAMES.CLUSTERID))
    }

    if(doSanityCheck){
      if(discardForExp) {
        val premiumUsersTaken = CSVToDF.getDF(s"/data/ecomm/retailer/processed/experimentation/premiumcluster/${getCurrentDate("yyyy-MM-dd")}")
          .withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("premium")).withColumn("wasDiscarded",lit("false"))

        // All three holdout lists are tagged wasDiscarded true; users taken today are tagged
        // false.
        val premiumUsersDiscarded=union(union(CSVToDF.getDF(s"/data/ecomm/retailer/processed/experimentation/discardedForExpDelta2"),CSVToDF.getDF(s"/data/ecomm/retailer/processed/experimentation/discardedForExpDelta")),CSVToDF.getDF(s"/data/ecomm/retailer/processed/experimentation/discardedForExp"))
          .withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("nonpremium")).withColumn("wasDiscarded",lit("true"))
        val sanityDF=userInfo
          .join(broadcast(union(premiumUsersTaken,premiumUsersDiscarded)),Seq(Constants.STANDARD_COL_NAMES.USERID),"left")
          .na.fill("nonpremium",Seq(Constants.STANDARD_COL_NAMES.CLUSTERID))

        // The premium file gets every user found in either list, taken or withheld; the nonpremium
        // file gets users in neither.
        DFToCSV.putDF(s"/data/ecomm/retailer/processed/experimentation/sanityCheckFilePremium",sanityDF.filter(!col("wasDiscarded").isNull).coalesce(1))
        DFToCSV.putDF(s"/data/ecomm/retailer/processed/experimentation/sanityCheckFileNonPremium",sanityDF.filter(col("wasDiscarded").isNull).coalesce(1))

      }
      else{
        // Reads a separate validUserClusters parquet path, not the frame built in load.
        val premiumUsersTaken=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/validUserClusters").filter(col(Constants.STANDARD_COL_NAMES.CLUSTERID)==="cluster1")
          .withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("premium"))
        val sanityDF=userInfo.join(broadcast(premiumUsersTaken),Seq(Constants.STANDARD_COL_NAMES.USERID),"left")
          .na.fill("nonpremium",Seq(Constants.STANDARD_COL_NAMES.CLUSTERID))

        DFToCSV.putDF(s"/data/ecomm/retailer/processed/experimentation/sanityCheckFilePremium",sanityDF.filter(col(Constants.STANDARD_COL_NAMES.CLUSTERID)==="premium").coalesce(1))
        DFToCSV.putDF(s"/data/ecomm/retailer/processed/experimentation/sanityCheckFileNonPremium",sanityDF.filter(col(Constants.STANDARD_COL_NAMES.CLUSTERID)==="nonpremium").coalesce(1))

      }
    }

    // Only cluster1 maps to premium; any other or null cluster becomes nonpremium.
    userClustersStoreMapping = validUserClusters
      .withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,when(col(Constants.STANDARD_COL_NAMES.CLUSTERID)==="cluster1","premium").otherwise("nonpremium"))
      .select(col("uuid").as("userId"), col("clusterid").as("clusterId"))

    // Users that are always mapped to the premium cluster
    val specialUsers = Seq("00000000-0000-4000-8000-000000000001", "00000000-0000-4000-8000-000000000002", "00000000-0000-4000-8000-000000000003")
    val specialUsersDF = specialUsers.toDF("userId").withColumn("clusterId", lit("premium"))

    // Listed users are removed first, then re-added as premium, so each appears once whatever
    // their computed cluster.
    userClustersStoreMapping = union(userClustersStoreMapping.filter(!col("userId").isin(specialUsers.toArray:_*)), specialUsersDF)

    // Yields one row per user per store; with the single store kept in load, one row per user.
    userClustersStoreMapping = userClustersStoreMapping.crossJoin(broadcast(stores))
      .select("clusterId", "store", "userId")

    // Writing and re-reading fixes the random-ordered result, so the delta join and save see the
    // same rows.
    DFToParquet.putDF("/data/ecomm/retailer/processed/temp/ProspectClustersStoreMapping",userClustersStoreMapping)
    userClustersStoreMapping = ParquetToDF.getDF("/data/ecomm/retailer/processed/temp/ProspectClustersStoreMapping")

    if(isDeltaLoad){
        //LOAD Full load
        //GET clusters that got changed
        //Add it to Full Load and write it to ProspectClustersOutput.json
        fullUserClustersStoreMapping =ParquetToDF.getDF(fullLoadSavePath)
          .selectExpr("clusterId as fullLoadclusterId", "store as fullLoadstore", "userId as fullLoaduserId").na.drop()

        // Keeps pairs that are new to the snapshot or whose cluster changed, but only when now
        // premium. Example: a user premium in the snapshot and nonpremium now produces no delta
        // row.
        deltaUserClustersStoreMapping = userClustersStoreMapping
          .join(fullUserClustersStoreMapping, col("store") === col("fullLoadstore") &&
            col("userId") === col("fullLoaduserId") , "left")
          .filter((col("fullLoadclusterId").isNull || col("clusterId") =!= col("fullLoadclusterId")) && col("clusterId")==="premium")
          .select("clusterId", "store", "userId")
    }
    else{
      fullUserClustersStoreMapping=userClustersStoreMapping.select("clusterId", "store", "userId")
    }
  }

  /**
   * Should contain code to save the processed data
   */
  override def save(): Unit = {

    if(! skiptask) {

      if (isDeltaLoad) {
        // The delta is written as line-delimited JSON through DFToJSON into one file.
        DFToJSON.putDF(userClusterStoreMappingSavePath, deltaUserClustersStoreMapping.coalesce(1)) //write to ProspectClustersOutput.json

        // Merges the snapshot with the delta just written, keeping premium per userId and store as
        // in load.
        val modifiedFullLoad = union(ParquetToDF.getDF(fullLoadSavePath)
          , JsonToDF.getDF(userClusterStoreMappingSavePath))
          .select("clusterId", "store", "userId")
          .withColumn("rn", row_number().over(Window
            .partitionBy("userId", "store")
            .orderBy(desc("clusterId"))))
          .filter(col("rn") === 1)
          .drop("rn")

        // The merge reads fullLoadSavePath lazily, so it is written to a temporary path and
        // swapped in rather than written over its own input.
        DFToParquet.putDF(fullLoadSavePath + "_temp",modifiedFullLoad)

        HdfsUtils.delete(fullLoadSavePath)
        HdfsUtils.rename(fullLoadSavePath + "_temp", fullLoadSavePath)
      }
      else{
        // In full mode the old output directory is removed before saveAsTextFile writes into it.
        HdfsUtils.delete(userClusterStoreMappingSavePath)
        DFToParquet.putDF(fullLoadSavePath,fullUserClustersStoreMapping)
        val ds = ParquetToDF.getDF(fullLoadSavePath)
          .select("clusterId", "store", "userId").toJSON

        val count = ds.count()

        // Builds a JSON array by hand from one partition so indexes run over all rows. Example
        // with three rows: "[\n"+r0+",", r1+",", r2+"\n]".
        ds.coalesce(1).rdd.zipWithIndex().map {
          case (json, idx) =>
            if (idx == 0) {
              "[\n" + json + ","
            }
            else if (idx == count - 1) {
              json + "\n]"
            }
            else {
              json + ","
            }
        }.saveAsTextFile(userClusterStoreMappingSavePath)
      }

      val allFiles = HdfsUtils.getListOfFiles(userClusterStoreMappingSavePath)
      // Takes the listing entry at index 1 as the JSON data file.
      val json_path = allFiles(1).toString
      // Delta and full outputs go to the two fixed .json files that load reads when rebuilding the
      // snapshot.
      if(isDeltaLoad) HdfsUtils.copy(json_path, "/data/ecomm/retailer/processed/output/plp/ProspectClustersOutput.json")
      else HdfsUtils.copy(json_path, "/data/ecomm/retailer/processed/output/plp/ProspectClustersOutputfull.json")
    }
  }
}
