/*
 * Builds a baseline SKU list for each branch or pincode. It starts from the main-level ranked
 * predictions, then adds SKUs from each coarser level in turn (city, state and zone by default),
 * ranking the new SKUs after the ones already held. setArguments, load, doTransformations and save
 * share the object's mutable fields, so they must run in that order. Each merge step is passed
 * through saveNLoadDF, and the final list is cut to each branch's medicine cap.
 */
package ai.couture.obelisk.pharma.predict.baseline

import ai.couture.obelisk.Utils.saveNLoadDF
import ai.couture.obelisk.commons.io.{ParquetToDF, _}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES._
import org.apache.spark.sql.{DataFrame, functions}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, lit, row_number, substring, when}

object MergeAllLevelsForBaseline extends ArgumentsSetterUtils with BaseBlocks {
  var levels: Array[String] = _
  var baseDir: String = _
  var predictionLevel: String = _

  var mainLevelFile: String = _
  var top100Stores: DataFrame = _
  var baseLevel: DataFrame = _
  var res: DataFrame = _
  var finalRes: DataFrame = _
  var maxMedsBranchLevel: DataFrame = _
  var branchPincodeMap: DataFrame = _
  var brThreshold: Int = _
  var maxQty: Int = _

  override def setArguments(): Unit = {
    levels = setArgument("levels", Array(CITY,STATE,ZONE), args = taskConfigs)
    baseDir = setArgument("base_dir", "/data/retail/pharma/processed/model/BaselineAssortment/IndividualPredictions", args = taskConfigs)
    brThreshold = setArgument("br_threshold", 6000, args = taskConfigs)
    maxQty = setArgument("max_qty", 40, args = taskConfigs)
    predictionLevel = setArgument("prediction_level", BR_CODE, args = taskConfigs)
    mainLevelFile = setArgument("main_level_file", "branch_level", args = taskConfigs)
  }

  override def load(): Unit = {

    //Load Stores Mapping Lookups
    //ZONE	STATE	CITY	PINCODE	BR_CODE	rank

    top100Stores = ParquetToDF.getDF(setInputPath("stores_path", taskConfigs))
      .select(ZONE, STATE, CITY, PINCODE, BR_CODE, RANK)

    // Lowercases every lookup column except PINCODE, BR_CODE and RANK, so joins on location names
    // compare lowercase values; RANK is dropped afterwards.
    top100Stores = top100Stores.drop(PINCODE, BR_CODE, RANK).columns.foldLeft(top100Stores) {
      case (memoDF, atts) => memoDF.withColumn(atts, functions.lower(col(atts)))}
      .drop(RANK)

    branchPincodeMap = top100Stores
      .select(BR_CODE,PINCODE)

    // Pincode prefixes of 3 to 6 digits
    val pincodeLengthArray = Array("3","4","5","6")
    // Adds the columns 3digitPin to 6digitPin, holding pincode prefixes; for example, 560034 gives
    // 560, 5600, 56003 and 560034.
    branchPincodeMap = pincodeLengthArray.foldLeft(branchPincodeMap) {
      case (memoDF, atts) => memoDF.withColumn(atts + "digitPin", substring(col("pincode"), 1, atts.toInt))
    }

    // Floors each branch's cap at brThreshold, so with a threshold of 6000, a branch with 4500
    // meds gets 6000 and one with 7200 keeps 7200. The inner join drops branches that are not in
    // the store list.
    maxMedsBranchLevel = ParquetToDF.getDF(setInputPath("store_wise_sap_distribution", taskConfigs)).withColumnRenamed("num_meds", "max_avail_meds")
      .join(branchPincodeMap.select(BR_CODE, PINCODE), Seq(BR_CODE), "inner")
      .withColumn("max_avail_meds", when(col("max_avail_meds") >= brThreshold, col("max_avail_meds"))
        .otherwise(lit(brThreshold)))
    baseLevel = ParquetToDF.getDF(baseDir + "/" + mainLevelFile)
  }


  override def doTransformations(): Unit = {


    var dataset = baseLevel
      .select(predictionLevel,SAP_ID,RANK)
      .withColumn("level", lit(predictionLevel))
    res = dataset.transform(saveNLoadDF(baseDir + "/tmp/" + predictionLevel))

    for (level <- levels){
      var levelData = ParquetToDF.getDF(baseDir + "/" + level + "_level")

      val cols = levelData.drop(SAP_ID,RANK).columns
      // The level's key columns are everything except SAP_ID and RANK. Branches match on the store
      // lookup; pincodes match on the pincode map with its prefix columns.
      if (predictionLevel == BR_CODE)
        levelData = levelData.join(top100Stores, cols, "inner")
      else
        levelData = levelData.join(branchPincodeMap, cols, "inner")

      // The distinct SKU count per key becomes the rank offset for new SKUs. For example, a branch
      // holding 50 SKUs that gains new ones ranked 3, 8 and 20 gives them reRank 1, 2 and 3, so
      // their final ranks are 51, 52 and 53.
      val currentQty = res.groupBy(predictionLevel).agg(functions.countDistinct(SAP_ID).as("totalMeds"))

      // New SKUs are ranked after the ones already present for the same key
      val notCommon = levelData
        .select(predictionLevel, SAP_ID,RANK)
        .join(res, Seq(predictionLevel, SAP_ID), "left_anti")
        .join(currentQty, Seq(predictionLevel), "inner")
        .withColumn("reRank",row_number().over(Window.partitionBy(predictionLevel).orderBy(RANK)))
        .drop(RANK)
        .withColumn(RANK, functions.col("reRank") + functions.col("totalMeds"))
        .select(predictionLevel, SAP_ID, RANK)
        .withColumn("level", lit(level))

      //Append the new SKU for each merge
      dataset = res.union(notCommon).dropDuplicates()
      res = dataset.transform(saveNLoadDF(baseDir + "/tmp/" + level))

    }

    //Cap Highest possible meds
    if (predictionLevel == BR_CODE) {
      res = res.join(maxMedsBranchLevel, Seq(BR_CODE), "inner")
    }
    else {
      // For pincode-level predictions, the key is renamed to PINCODE so it can join the
      // distribution table, which supplies the BR_CODE used in the final select.
      res = res.withColumnRenamed(predictionLevel, PINCODE)
      res = res.join(maxMedsBranchLevel, Seq(PINCODE), "inner")

    }
    // Keeps only SKUs ranked within the branch's cap. Each kept row gets min_qty 1 and the
    // configured max_qty (40 by default).
    finalRes = res.filter(col(RANK) <= col("max_avail_meds"))
      .withColumn("Algorithm", lit("Baseline"))
      .withColumn("min_qty", lit(1))
      .withColumn("max_qty", lit(maxQty))
      .select("Algorithm", BR_CODE, SAP_ID, "min_qty", "max_qty")

  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("baseline_predictions", "final_predictions", taskConfigs), finalRes)
  }
}
