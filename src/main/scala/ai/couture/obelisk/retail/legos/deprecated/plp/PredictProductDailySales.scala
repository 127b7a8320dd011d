/*
 * Predicts a daily sale for each live product from per-brick feature vectors and a window of daily
 * purchase counts. Features with too little spread inside a brick are dropped. Bricks with enough
 * training rows get their own model, optionally on robust-scaled features. Smaller bricks fall
 * back to each product's average daily purchases. Both prediction sets are unioned, attached to
 * live products with gaps filled by zero, and written out. The methods must run as setArguments,
 * load, doTransformations, then save, because each reads fields the earlier one sets.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{BRICKID, DATE, PRODUCTID}
import ai.couture.obelisk.commons.Constants.PRODUCTS_LEGOS_PATH
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.ml.customtemplates.TrainModelPerGroup
import ai.couture.obelisk.commons.ml.featurengineering.DiscardRedundantFeatures
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.{BaseBlocksRevised, HyperParams}
import org.apache.spark.ml.linalg.Vectors
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{avg, broadcast, col, exp, lit, max, size, udf, when}
import org.apache.spark.sql.types.{DoubleType, StringType}

/*
* This lego trains a model per group to predict the daily sale of every product
* */

object PredictProductDailySales extends ArgumentsSetterUtils with BaseBlocksRevised {

  //setting shuffle partitions to 1.5 times of default
  val defaultPartition = SparkConfig.getSparkSession().conf.get("spark.sql.shuffle.partitions").toInt
  /**
   * The result is truncated to an Int, so a default of 200 becomes 300 and 5 becomes 7.
   */
  val newPartition = (defaultPartition * 1.5).toInt

  /**
   * Filled by load with the latest date in the combined metrics, which then replaces currDate.
   */
  var actualCurrentDate:String = ""
  /**
   * The gt(0.0) check in setArguments rejects zero or negative windows.
   */
  var noOfTrainingDays:Int = 0
  // This runs once when the object is first initialised and changes the setting for the whole
  // shared session, so every later shuffle in that session uses the raised value.
  SparkConfig.getSparkSession().conf.set("spark.sql.shuffle.partitions", newPartition)

  /**
   * These frames are reassigned step by step through load and doTransformations and are not fixed
   * inputs.
   */
  private var trainingData:DataFrame=_
  private var testData:DataFrame=_
  private var dailyCombinedMetrics:DataFrame=_
  private var predictedSale:DataFrame=_
  private var productAttributes:DataFrame=_

  private var trainDataStart:String = _

  private var algoName:String = _
  private var algoIntermediateOutputPath:String = _
  private var plpRelevanceDir:String = _

  private var model: String = _
  private var scaling: Boolean = _
  private var logTransformation: Boolean = _

  override def setArguments(): Unit = {

    noOfTrainingDays = setArgument("noOfTrainingDays", PLPParams.algoVariant.noOfTrainingDays, gt(0.0), taskConfigs)

    // Slash, space, tab and newline are rejected because the name is appended as a path segment to
    // every input and output directory below.
    algoName = setArgument("algoName", PLPParams.algoVariant.algoName, checkInvalidCharacters('/', ' ', '\t', '\n'), taskConfigs)
    scaling = setArgument("scaling", PLPParams.algoVariant.scaling, args = taskConfigs)
    // Only "glr" and "lightgbm" pass, and this string is later handed to PLPParams.getModel.
    model = setArgument("model", PLPParams.algoVariant.model, inArray(Array("glr", "lightgbm")), taskConfigs)
    logTransformation = setArgument("logTransformLabel", PLPParams.algoVariant.logTransformation, args = taskConfigs)

    // Suffixing with algoName keeps the outputs of different variants in separate directories.
    algoIntermediateOutputPath = setOutputPath("predictionTempDirectory", "predictionTempDirectory", taskConfigs) + "/" + algoName
    plpRelevanceDir = setOutputPath("plpRelevanceDirectory", "plpRelevanceDirectory", taskConfigs) + "/" + algoName
  }

  override def load(): Unit = {
    // The glob reads every subdirectory under the variant's folder, and features are cast to
    // array<double> so the later size filter and dense conversion work.
    trainingData = ParquetToDF.getDF(setInputPath("trainingData", taskConfigs) + s"/${algoName}/*")
      .withColumn(PLPParams.featureColumn, col(PLPParams.featureColumn).cast("array<double>"))
      .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID, PLPParams.featureColumn, PLPParams.labelColumn)
    // Test rows carry no label column; only the training frame keeps it.
    testData = ParquetToDF.getDF(setInputPath("testingData", taskConfigs) + s"/${algoName}/*")
      .withColumn(PLPParams.featureColumn, col(PLPParams.featureColumn).cast("array<double>"))
      .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID, PLPParams.featureColumn)

    dailyCombinedMetrics = ParquetToDF.getDF(setInputPath("combinedMetrics", taskConfigs))
    // The run date comes from the data itself: the maximum DATE value, turned into a string.
    actualCurrentDate = dailyCombinedMetrics.agg(max(col(DATE))).first.get(0).toString
    // Any configured currDate is overridden whenever it differs from the latest date present in
    // the metrics.
    if(currDate != actualCurrentDate){
      currDate = actualCurrentDate
    }
    trainDataStart = DateTimeUtil.getOldDateFromHere(noOfTrainingDays, currDate, PLPParams.dateFormat, PLPParams.dateFormat)
    // The between filter is inclusive at both ends, so rows dated exactly trainDataStart or
    // currDate are kept. TotalPurchasesPerDay is renamed to the label column so the averaging
    // fallback can read it.
    dailyCombinedMetrics = dailyCombinedMetrics.filter(col(DATE).between(trainDataStart, currDate))
      .select(col(PRODUCTID), col(BRICKID), col("TotalPurchasesPerDay").as(PLPParams.labelColumn))

    // The renames let the later join on the standard product and brick columns line up with this
    // catalogue.
    productAttributes = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH)
      .withColumnRenamed("itemid", "productid")
      .withColumnRenamed("similargrouplevel", "brickid")
  }

  override def doTransformations(): Unit = {
    /**
     * filter out valid feature columns from both train and test data.
     * discard any attributes whose stdDev is below the threshold, per group
     */
    val dataTup = new DiscardRedundantFeatures(HyperParams.SalesPredictionParams.stdDevThresholdForValidFeatures, "validcols", BRICKID)
      .getValidFeatureVectorPerGroup(trainingData, testData, PLPParams.featureColumn)
    // Removing redundant features can leave a row with an empty vector; such rows are dropped
    // because a model cannot use them.
    trainingData = dataTup.	_1
      .filter(size(col(PLPParams.featureColumn)) =!= 0 )
    testData = dataTup._2
      .filter(size(col(PLPParams.featureColumn)) =!= 0 )

    // This is persisted because it feeds both the trainable and non-trainable splits.
    val productsPerGroup = trainingData.groupBy(BRICKID).count.persist()

    /*
     *     1.  Separate out training and non-training Groups
     *     2.  Join the following with only non-training groups to compute the average sale
     *     3.  Join the following with only training
     */
    val trainableGroups = productsPerGroup
      .filter(col(IntermediateColumn.groupCountColumn) >= HyperParams.SalesPredictionParams.minNumObservationsForTraining)
      .select(BRICKID).persist

    // With a minimum of 10, a brick with 9 training rows lands here and gets averages instead of a
    // model. A brick absent from trainingData is in neither set.
    val nonTrainableGroups = productsPerGroup
      .filter(col(IntermediateColumn.groupCountColumn) < HyperParams.SalesPredictionParams.minNumObservationsForTraining)
      .select(BRICKID)

    // This averages only the days that have a metrics row, so days without a row do not pull the
    // mean toward zero.
    val predictedSaleForNonTrainableGroups = dailyCombinedMetrics.join(broadcast(nonTrainableGroups), Seq(BRICKID), "inner")
      .groupBy(PRODUCTID, BRICKID)
      .agg(avg(col(PLPParams.labelColumn).cast(DoubleType)).as(PLPParams.predictionColumn))
      .persist()

    // The inner joins keep only trainable bricks in both frames.
    trainingData = trainingData.join(broadcast(trainableGroups), Seq(BRICKID), "inner")
    testData = testData.join(broadcast(trainableGroups), Seq(BRICKID), "inner")

    // After this cast the group column is a string in both frames, which the string comparison in
    // the scaling filter relies on.
    trainingData = Seq(BRICKID).foldLeft(trainingData) { (memoDf, colName) =>
      memoDf.withColumn(colName, col(colName).cast(StringType))
    }
    testData = Seq(BRICKID).foldLeft(testData) { (memoDf, colName) =>
      memoDf.withColumn(colName, col(colName).cast(StringType))
    }

    trainingData.persist
    testData.persist

    // Each trainable brick is scaled on its own, written to its own subdirectory, then everything
    // is read back as one frame.
    if(scaling) {
      val scaledTrainingDataPath = setOutputPath("scaledTrainingDataDirectory", "scaledTrainingDataDirectory", taskConfigs)+ s"/$algoName"
      val scaledTestDataPath = setOutputPath("scaledTestDataDirectory", "scaledTestDataDirectory", taskConfigs)+ s"/$algoName"
      val scaler = new RobustScaler()
        .setFeatureColumn(PLPParams.featureColumn)
        .setOutputFeatureColumn(PLPParams.featureColumn)

      // Bricks are processed concurrently through a parallel collection. The scaler's fit here
      // returns the transformed DataFrame, and the test data is fitted separately from the
      // training data.
      trainableGroups.collect().map(_.getString(0)).par.foreach(group => {
        DFToParquet.putDF(scaledTrainingDataPath + s"/$group", scaler.fit(trainingData.filter(col(BRICKID) === group)))
        DFToParquet.putDF(scaledTestDataPath + s"/$group", scaler.fit(testData.filter(col(BRICKID) === group)))
      })
      // The unscaled caches are released before the references are replaced by the re-read scaled
      // data.
      trainingData.unpersist()
      testData.unpersist()

      trainingData = ParquetToDF.getDF(scaledTrainingDataPath + "/*")
      testData = ParquetToDF.getDF(scaledTestDataPath + "/*")

      trainingData.persist
      testData.persist
    }

    // Arrays become dense ML vectors, the feature type the per-group model reads.
    trainingData = trainingData.withColumn(PLPParams.featureColumn, convertToDense()(col(PLPParams.featureColumn)))
    testData = testData.withColumn(PLPParams.featureColumn, convertToDense()(col(PLPParams.featureColumn)))

    val md = new TrainModelPerGroup(PLPParams.getModel(model))
      .setGroupCol(BRICKID)
      .setFeatureCol(PLPParams.featureColumn)
      .setLabelCol(PLPParams.labelColumn)
      .setParallelism(HyperParams.SalesPredictionParams.parallelization)
      .setPredictionCo(PLPParams.predictionColumn)

    /**
     * training a model for every group on train data
     */
    val groupModel = md.fit(trainingData)

    /**
     * getting predictions per group with a trained model
     */
    var predictedSaleForTrainableGroups = md.predict(testData, groupModel, algoIntermediateOutputPath)

    // This applies exp(p) - 1, the inverse of log(1 + x), so a prediction of 0.693 maps back to
    // about 1.0.
    if(logTransformation)
      predictedSaleForTrainableGroups = predictedSaleForTrainableGroups.withColumn(PLPParams.predictionColumn, exp(col(PLPParams.predictionColumn)) - lit(1.0))

    // Each row is tagged "average" or "training" with its source before the union, and any
    // leftover label column is dropped.
    predictedSale = UnionFunctions.unifyDifferentColumnTables(predictedSaleForNonTrainableGroups
      .withColumn(IntermediateColumn.predictionTypeColumn, lit("average")), predictedSaleForTrainableGroups.withColumn(IntermediateColumn.predictionTypeColumn, lit("training")))
      .drop(PLPParams.labelColumn)

    /**
     * live products without a prediction get a predicted sale of zero
     */

    predictedSale = productAttributes
      .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID, "livestatus")
      .filter(col("livestatus")===1)
      .drop("livestatus")
      .join(
        predictedSale,
        Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID),
        "left"
      )
      .withColumn("prediction", when(col("prediction").isNull, 0).otherwise(col("prediction")))
  }

  /**
   * Wraps a Seq[Double] into a dense vector. A new UDF object is built on each call.
   */
  private def convertToDense(): UserDefinedFunction = udf((featureVec: Seq[Double]) => {
    Vectors.dense(featureVec.toArray)
  })

  override def save(): Unit = {
    DFToParquet.putDF(plpRelevanceDir, predictedSale)
    // A second copy is written to a fixed directory keyed by the run date.
    DFToParquet.putDF(s"/data/ecomm/retailer/processed/PLPOutputDate/"+ currDate, predictedSale)
  }

  private object IntermediateColumn {
    /**
     * "count" matches the column name that groupBy(...).count produces above.
     */
    val groupCountColumn = "count"
    val predictionTypeColumn = "type"
  }

}
