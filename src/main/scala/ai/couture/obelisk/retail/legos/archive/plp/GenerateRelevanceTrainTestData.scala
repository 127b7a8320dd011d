package ai.couture.obelisk.retail.legos.archive.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.{BaseBlocksRevised, HyperParams}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col

/**
 * Input dir structure
 * |- train
 * |- test
 * |- current
 *    |- test
 *
 * If want train and test data:
 * - set getTrainAndTest to true
 * - train data is read from the train folder and test data from the test folder
 * If want data for most recent date:
 * - set getTrainAndTest to false
 * - data is read from current/test
 */
object GenerateRelevanceTrainTestData extends ArgumentsSetterUtils with BaseBlocksRevised {
  var trainData, testData: DataFrame = _
  var relevanceTrainData, relevanceTestData: DataFrame = _

  var relevanceColumn: String = _
  var getTrainAndTest: Boolean = _ // set true if want train and test data; set false if want current data

  override def setArguments(): Unit = {
    relevanceColumn = setArgument("relevanceColumn", HyperParams.PLPRecommendationConstants.RELEVANCECOL)
    getTrainAndTest = setArgument("getTrainAndTest", true)
  }

  override def load(): Unit = {
    // Train is read in both modes because doTransformations always selects from it, so the train
    // folder must exist even when only current/test is wanted.
    trainData = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/train")
    if(getTrainAndTest){
      testData = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/test")
    } else {
      testData = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/current/test")
    }

  }

  override def doTransformations(): Unit = {
    // Columns ending with relevanceColumn include TARGET+relevanceColumn, which is copied into
    // TARGET and then dropped. A column matching more than one suffix filter is selected more than
    // once. The id columns and netadjustment must exist, or select fails.
    relevanceTrainData = trainData
      .select( (Array(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID)
        ++ trainData.columns.filter(x => x.endsWith(s"${relevanceColumn}"))
        ++ trainData.columns.filter(x => x.endsWith("PDPCountPerDay"))
        ++ trainData.columns.filter(x => x.endsWith("TotalAddToCartPerDay"))
        ++ Array("netadjustment"))
        .map(col): _*)
      .withColumn(HyperParams.PLPRecommendationConstants.TARGET, col(s"${HyperParams.PLPRecommendationConstants.TARGET}${relevanceColumn}"))
      .drop(s"${HyperParams.PLPRecommendationConstants.TARGET}${relevanceColumn}")

    // Same selection as for train but without the rename, so test output keeps the target under
    // its suffixed name.
    relevanceTestData = testData
      .select( (Array(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID)
        ++ testData.columns.filter(x => x.endsWith(s"${relevanceColumn}"))
        ++ testData.columns.filter(x => x.endsWith("PDPCountPerDay"))
        ++ testData.columns.filter(x => x.endsWith("TotalAddToCartPerDay"))
        ++ Array("netadjustment"))
        .map(col): _*)
  }

  /**
   * Output paths mirror the input layout; only current/test is written when getTrainAndTest is
   * false.
   */
  override def save(): Unit = {
    if (getTrainAndTest) {
      DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/train", relevanceTrainData)
      DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/test", relevanceTestData)
    } else {
      DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/current/test", relevanceTestData)
    }
  }
}
