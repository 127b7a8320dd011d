package ai.couture.obelisk.retail.usecases.demandforecast.metrics
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{BRICKID, ITEM_ID, PRODUCTID, SIMILAR_GROUP_LEVEL}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.functions.{col, lit, pow, sum}
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.DataFrame

/**
  * Script to generate RMSE score of the predicted data
  *   Reads predicted data and actual y_test data from parquet file and outputs RMSE score
  */
object GetPredictionAnalysis extends ArgumentsSetterUtils with BaseBlocks{

  var yPred,yActual,productAttributes,productDetailsPredictionDf,resDf,yTrainActual,yTrainPred:DataFrame = _
  var groupByFlag,calculateTrainRMSE:String = _
  var rmse,rmseTrain:Double=_

  /**
    * Set the user arguments[parameters]
    * to variables for later use
    */
  override def setArguments(): Unit = {
    groupByFlag=setArgument("group_By_Flag","brick_title")(implicitly, taskConfigs)
    calculateTrainRMSE=setArgument("calculate_Train_RMSE","YES")(implicitly, taskConfigs)
  }

  /**
    * Load the predicted data and y_test data in to dataframe
    */
  def load(): Unit = {
    yPred = ParquetToDF.getDF(setInputPath("prediction_path",taskConfigs))
      .withColumn("predictionyQuantity",col("predictionyQuantity").cast(DoubleType))
    yActual = ParquetToDF.getDF(setInputPath("y_test_path",taskConfigs))
      .withColumn("yQuantity",col("yQuantity").cast(DoubleType))
    // The comparison is case-sensitive. For any other value the train frames stay null, so every
    // later train step repeats this check.
    if( calculateTrainRMSE=="YES"){
       yTrainActual = ParquetToDF.getDF(setInputPath("y_train_path", taskConfigs))
        .withColumn("yQuantity", col("yQuantity").cast(DoubleType))
       yTrainPred = ParquetToDF.getDF(setInputPath("y_train_prediction_path", taskConfigs))
        .withColumn("predictionyQuantity", col("predictionyQuantity").cast(DoubleType))
    }
    productAttributes = ParquetToDF.getDF(setInputPath("product_attributes_path",taskConfigs))
      .selectExpr(s"$ITEM_ID as $PRODUCTID",s"$SIMILAR_GROUP_LEVEL as $BRICKID","title")
  }

  /**
    *
    * @param predData: Dataframe with columns productid and predictionyQuantity
    * @param actualData: Dataframe with columns productid and yQuantity
    * @param productAtts: Dataframe with columns productId,brickId and title
    * @param flag: Flag to determine label of products for RMSE
    * @return RMSE over the aggregated predicted and actual quantities
    */
  def getRMSEError(predData:DataFrame,actualData:DataFrame,productAtts:DataFrame,flag:String):Double={
    // Inner joins keep only products present in the predictions, the actuals and the attributes,
    // so unmatched products are left out of the score.
    productDetailsPredictionDf=predData.join(actualData,Seq(PRODUCTID)).join(productAtts,Seq(PRODUCTID))
    if(flag=="brick_title")
      // Quantities are summed per brick and title before squaring, so errors inside a group can
      // cancel: product errors +3 and -3 give a group error of 0.
      resDf=productDetailsPredictionDf.groupBy(BRICKID,"title").agg(sum("predictionyQuantity").as("predictionyQuantity")
      ,sum("yQuantity").as("yQuantity"))
    else
      // Any flag value other than "brick_title" scores each product on its own.
      resDf=productDetailsPredictionDf.groupBy(PRODUCTID).agg(sum("predictionyQuantity").as("predictionyQuantity")
        ,sum("yQuantity").as("yQuantity"))

    val summation=resDf.withColumn("sq diff",pow(col("predictionyQuantity")-col("yQuantity"),lit(2))).agg(sum("sq diff")
      .as("summation")).head().getDouble(0)
    val N=resDf.count();
    // N is the number of grouped rows. For example, group errors 2 and 4 give sqrt((4 + 16) / 2) ≈
    // 3.16.
    math.sqrt(summation/N)
  }
  /**
    * Calculates RMSE score for the test predictions and,
    * if enabled, for the train predictions
    */
  def doTransformations(): Unit = {
    rmse=getRMSEError(yPred,yActual,productAttributes,groupByFlag)
    if(calculateTrainRMSE=="YES")
      // This overwrites resDf and productDetailsPredictionDf, so afterwards they hold train data
      // rather than test data.
      rmseTrain=getRMSEError(yTrainPred,yTrainActual,productAttributes,groupByFlag)
  }

  /**
    * Saves the output to the given path from config
    */
  def save(): Unit = {
    HdfsUtils.writeObject(rmse.toString,setOutputPath("rmse_score_path",
      "rmse_score_path",taskConfigs),overwrite = true)
    if(calculateTrainRMSE=="YES")
      HdfsUtils.writeObject(rmseTrain.toString,setOutputPath("rmse_train_score_path",
        "rmse_train_score_path",taskConfigs),overwrite = true)
  }
}
