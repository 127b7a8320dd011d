package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{BRICKID, DATE, PRODUCTID}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.deprecated.plp.PLPParams._
import ai.couture.obelisk.retail.legos.{BaseBlocksRevised, HyperParams}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.{DataFrame, Dataset, Row}
import org.apache.spark.storage.StorageLevel

import java.time.LocalDate

import scala.collection.mutable.WrappedArray
import scala.collection.parallel.ForkJoinTaskSupport

/**
 * Generates the Training data and Testing data
 *
 * `load` method loads all the data frames needed:<br>
 * 1. dailyMetrics data frame (combinedMetrics input)<br>
 * 2. itemEntryExit data frame (itemEntryExit input)<br>
 *
 * `setArguments` method sets the arguments configured in configs or provided by the user:<br>
 * - splitArrayTypeColumns: Array[String] &#8594; Columns to be split into columns with array elements<br>
 * - combineMetricsForDays: Int &#8594; Number of days for which metrics are combined<br>
 * - algoName: String &#8594; Name of the algo variant, to indicate the runs of the different algo variants<br>
 * - noOfTrainingDays: Int &#8594; Number of days of data including the labelled days data and batches of transformation feature data, should be greater than the [[dataPointBatchSize]]<br>
 * - dataPointBatchSize: Int &#8594; Number of batch days for the transformation feature data, that is, number of days that feature should include<br>
 * - currentDayFeatures: Array[String] &#8594; Features for which the current incomplete day data is used in the feature generation<br>
 * - withoutCurrentDayFeatures: Array[String] &#8594; Features for which incomplete current day's data is not used<br>
 * - logTransformLabel: Boolean &#8594; Whether to log transform the label
 *
 * `doTransformations` method creates the training data (one sample per batch day, labelled with the buy of the following day)
 * and the testing data (features of the latest batch days) and writes them out
 *
 * `save` method does nothing, outputs are written in `doTransformations`
 */

object GenerateTrainingAndTestData extends ArgumentsSetterUtils with BaseBlocksRevised {

  var dailyMetrics: DataFrame = _
  var itemEntryExit: DataFrame = _
  var daysBetWeen: Long = _
  var algoName: String = _
  var trainDataSamplePath: String = _
  var noOfTrainingDays: Int = _
  var dataPointBatchSize: Int = _
  var allCurrentDayFeatures: Array[String] = _
  var allWithoutCurrentDayFeatures: Array[String] = _
  var logTransformation: Boolean = _
  var splitArrayTypeColumns: Array[String] = _

  //latest date present in the daily metrics; currDate is set to it when they differ
  var actualCurrentDate: String = ""

  /**
   * load the required dataframes
   *
   */
  override def load(): Unit = {
    /** load daily metrics */
    dailyMetrics = ParquetToDF.getDF(setInputPath("combinedMetrics", taskConfigs))
      .withColumnRenamed("PDPCountPerDay", "pdp")
      .withColumnRenamed("TotalAddToCartPerDay", "atc")
      .withColumnRenamed("PLPViewsPerDay", "plp")
      .withColumnRenamed("TotalPurchasesPerDay", "buy")
      .drop("attributeNameOrder", "biasedPLPViewsPerDay")

    itemEntryExit = ParquetToDF.getDF(setInputPath("itemEntryExit", taskConfigs))
      .select(
        col(PRODUCTID), col(BRICKID),
        col("firstAppearance").cast(StringType), col("lastAppearance").cast(StringType)
      )

    //fetch the actual current date. Useful when running pipeline for past dates
    actualCurrentDate = dailyMetrics.agg(max(col(DATE))).first.get(0).toString

    // All windows are anchored to the latest date actually present in the metrics.
    if (currDate != actualCurrentDate) {
      currDate = actualCurrentDate
    }
  }

  /**
   * Set arguments configured in Configs or provided by user
   *
   */
  override def setArguments(): Unit = {
    //splitArrayTypeColumns: Array[String] Columns to be split into columns with array elements
    splitArrayTypeColumns = HdfsUtils.getObject[Array[String]](setInputPath("splitArrayColumns", taskConfigs))
    //combineMetricsForDays: Int Number of days for which metrics are combined
    HyperParams.CombinedDailyInteractionMetricsParams.combineMetricsForDays = setArgument(
      "combineMetricsForDays",
      default = HyperParams.CombinedDailyInteractionMetricsParams.combineMetricsForDays,
      gt(0), taskConfigs
    )
    // The +1 counts both endpoints of the combined-metrics range.
    daysBetWeen = DateTimeUtil.getNumberOfDaysBetweenTwoDates(
      DateTimeUtil.getOldDateFromHere(HyperParams.CombinedDailyInteractionMetricsParams.combineMetricsForDays, currDate, "yyyy-MM-dd"), currDate
    ) + 1

    //algoName String Name of the algo Variant To indicate the runs of the different algo variants
    algoName = setArgument("algoName", default = algoVariant.algoName, checkInvalidCharacters('/', ' ', '\t', '\n'), taskConfigs)
    //noOfTrainingDays: Int Number of days of data including the labelled Days data and batches of transformation feature data, should be greater than the dataPointBatchSize
    noOfTrainingDays = setArgument("noOfTrainingDays", default = math.min(algoVariant.noOfTrainingDays, daysBetWeen.toInt), gt(0), taskConfigs)
    require(daysBetWeen >= noOfTrainingDays, "Combined metrics data has to be more than the number of training days")
    //dataPointBatchSize: Int Number of batch days for the transformation feature data, that is, number of days that feature should include
    dataPointBatchSize = setArgument("dataPointBatchSize", default = math.min(algoVariant.dataPointBatchSize, noOfTrainingDays - 1), gt(0), taskConfigs)
    // The default of noOfTrainingDays - 1 leaves at least one training batch.
    require(noOfTrainingDays > dataPointBatchSize, "dataPointBatchSize has to be less than noOfTrainingDays")
    //currentDayFeatures: Array[String] Features for which the current incomplete day data to be used in the feature generation
    allCurrentDayFeatures = setArgument("currentDayFeatures", default = algoVariant.allCurrentDayFeatures, args = taskConfigs).distinct
    //withoutCurrentDayFeatures: Array[String] Features on which transformation will be done but for which incomplete current day's data should not be used
    allWithoutCurrentDayFeatures = setArgument("withoutCurrentDayFeatures", default = algoVariant.allWithoutCurrentDayFeatures, args = taskConfigs).distinct

    //whether to use log transform label i.e buy
    logTransformation = setArgument("logTransformLabel", default = algoVariant.logTransformation, args = taskConfigs)

    trainDataSamplePath = s"${setOutputPath("trainingDataSample", "trainingDataSample", taskConfigs)}/$algoName"
  }

  /**
   * Creates and writes the training and testing data
   *
   */
  override def doTransformations(): Unit = {
    // Digits used to zero-pad day offsets in feature names so they sort in day order; for
    // dataPointBatchSize 14 this is 2, giving "03" rather than "3".
    val numDigitsInBatchSize = dataPointBatchSize.toString.length

    val trainDataStart = DateTimeUtil.getOldDateFromHere(noOfTrainingDays, currDate, dateFormat, dateFormat)
    // The test window starts dataPointBatchSize days back, so currDate has day offset
    // dataPointBatchSize, the same offset a training label date has.
    val fitDataStartDate = DateTimeUtil.getOldDateFromHere(dataPointBatchSize, currDate, dateFormat, dateFormat)
    // With noOfTrainingDays 30 and dataPointBatchSize 7, the first window runs from currDate-30 to
    // currDate-24 and its label is on currDate-23.
    val trainDataEnd = DateTimeUtil.getFutureDateFromHere(dataPointBatchSize - 1, trainDataStart, dateFormat, dateFormat)

    //keep only the dates needed for training and testing
    dailyMetrics = dailyMetrics
      .filter(col(DATE).between(trainDataStart, currDate))
      .repartition(col(PRODUCTID), col(BRICKID))
      .persist(StorageLevel.MEMORY_AND_DISK)

    val trainDataLabel = DateTimeUtil.getFutureDateFromHere(1, trainDataEnd, dateFormat, dateFormat)

    //collect all feature columns
    val joiningColumns = Seq(PRODUCTID, BRICKID, DATE).toArray
    // Taken before the join, so firstAppearance and lastAppearance never become features.
    val coreFeatureArray = dailyMetrics.columns.diff(joiningColumns)
    // Inner join: products with no entry/exit row are dropped.
    dailyMetrics = dailyMetrics
      .join(broadcast(itemEntryExit), Seq(PRODUCTID, BRICKID))

    //conversion between feature names used at different steps(represented as xWithNumber)
    val featArrayWithCurrDay = allCurrentDayFeatures.map(el => el + dataPointBatchSize.toString)
    // Features that skip the latest day get one name per offset 0 to dataPointBatchSize-1, e.g.
    // "pdp0".."pdp6" for a batch size of 7.
    val featArrayWithoutCurrDay = allWithoutCurrentDayFeatures.flatMap(el => {
      (0 until dataPointBatchSize)
        .map(a => "0" * (numDigitsInBatchSize - a.toString.length) + a.toString)
        .map(day => el + day)
    })
    var featureArray = featArrayWithoutCurrDay ++ featArrayWithCurrDay

    PLPParams.deletePreviousRunOutput(trainDataSamplePath)
    // Worked example: noOfTrainingDays 30 and dataPointBatchSize 7 give 23 batches (0 to 22); the
    // last label date is currDate-23+22 = currDate-1, so the latest day is never a label.
    val trainBatches = (0 until noOfTrainingDays - dataPointBatchSize).par
    // Batches run in parallel on a pool of size parallelism; each one writes only its own day
    // folder.
    trainBatches.tasksupport = new ForkJoinTaskSupport(new scala.concurrent.forkjoin.ForkJoinPool(parallelism))

    var coreFeatureArrayTrain = coreFeatureArray.filter(!_.contains("discountpercent_agg"))
    var index = coreFeatureArrayTrain.indexOf("buy")
    // buy is the label, so it is dropped from the training core features.
    coreFeatureArrayTrain = coreFeatureArrayTrain.zipWithIndex.filter(_._2 != index).map(_._1)
    index=coreFeatureArrayTrain.indexOf("discountpercent")
    val coreFeatureArrayTest =coreFeatureArrayTrain.clone()
    // Test vectors use discountpercent_agg in the slot where training uses discountpercent; this
    // throws if discountpercent is not a core column.
    coreFeatureArrayTest(index)="discountpercent_agg"

    // In training, features suffixed with dataPointBatchSize come from the label date itself, so
    // buy with that suffix is taken out.
    featureArray = featureArray.filter(!_.contains("buy" + dataPointBatchSize.toString))
    val featureArrayTrain = featureArray.filter(!_.contains("discountpercent_agg" + dataPointBatchSize.toString))
    val featureArrayTest = featureArray.filter(!_.contains("discountpercent" + dataPointBatchSize.toString))

    var dailyMetrics2=dailyMetrics

    trainBatches.foreach(day => {
      val trainDataStartDate = DateTimeUtil.getFutureDateFromHere(day, trainDataStart, dateFormat, dateFormat)
      val trainDataLabelDate = DateTimeUtil.getFutureDateFromHere(day, trainDataLabel, dateFormat, dateFormat)

      val dailyMetricsTrainingDataFeatures = commonTran(trainDataStartDate, trainDataLabelDate, coreFeatureArrayTrain, featureArrayTrain, numDigitsInBatchSize)(dailyMetrics2)
        .withColumn("labelDate", lit(trainDataLabelDate))

      // Only products with a row on the label date get a label; a missing buy counts as 0.
      var dailyMetricsTrainingDataLabels = dailyMetrics2
        .filter(col(DATE) === trainDataLabelDate)
        .withColumn(labelColumn, coalesce(col("buy"), lit(0.0)))
        .select(PRODUCTID, BRICKID, labelColumn)

      if (logTransformation)
        // log(1 + buy) keeps zero sales at 0.
        dailyMetricsTrainingDataLabels = dailyMetricsTrainingDataLabels.withColumn(labelColumn, log(col(labelColumn) + lit(1.0)))

      // Inner join: products without features in the window or without a label row are left out.
      val dailyMetricsTrainingData = dailyMetricsTrainingDataLabels
        .join(dailyMetricsTrainingDataFeatures, Seq(PRODUCTID, BRICKID))

      DFToParquet.putDF(s"$trainDataSamplePath/$day", dailyMetricsTrainingData)
      dailyMetricsTrainingDataFeatures.unpersist()
    })

    val featureSetTrain=featureArrayTrain.toSet
    val featureSetTest=featureArrayTest.toSet

    // lastAppearance is moved one day later for test, so a product last seen one day before the
    // latest date in its window still passes the presence check.
    val dailyMetricsFullFitDataBuild = commonTran(fitDataStartDate, currDate, coreFeatureArrayTest, featureArrayTest, numDigitsInBatchSize)(dailyMetrics2)
      .withColumn(featureColumn, getFeatureNew(coreFeatureArrayTest,featureSetTest)(col("lp"),col("firstAppearance"),date_add(to_date(col("lastAppearance")),1).cast(StringType)))
      .transform(removeInvalidFeatureVector(featureColumn))
      .persist(StorageLevel.MEMORY_AND_DISK)

    var trainingData = ParquetToDF.getDF(s"$trainDataSamplePath/*")

    trainingData = trainingData
      .withColumn(featureColumn, getFeatureNew(coreFeatureArrayTrain,featureSetTrain)(col("lp"),col("firstAppearance"),col("lastAppearance")))
      .transform(removeInvalidFeatureVector(featureColumn))

    checkFeatureVectorWithNullValue(dailyMetricsFullFitDataBuild)(featureColumn)
    checkFeatureVectorWithNullValue(trainingData)(featureColumn)

    DFToParquet.putDF(s"${setOutputPath("trainingData", "trainingData", taskConfigs)}/$algoName", trainingData)
    DFToParquet.putDF(s"${setOutputPath("testingData", "testingData", taskConfigs)}/$algoName", dailyMetricsFullFitDataBuild)
  }

  /**
   * The window includes trainDataLabelDate; coreFeatureArray must be non-empty for array(head,
   * tail).
   */
  def commonTran(trainDataStartDate: String, trainDataLabelDate: String, coreFeatureArray: Array[String], featureArray: Array[String], numDigitsInBatchSize: Int)(data: DataFrame): DataFrame = data
    .filter(col(DATE).between(trainDataStartDate, trainDataLabelDate))
    .withColumn(IntermediateColumn.dayFromColumn, datediff(to_date(col(DATE), dateFormat), to_date(lit(trainDataStartDate), dateFormat)))
    .withColumn(IntermediateColumn.dayFromColumn, lpad(col(IntermediateColumn.dayFromColumn), numDigitsInBatchSize, "0"))
    .withColumn(featureColumn, array(coreFeatureArray.head, coreFeatureArray.tail: _*).cast("array<double>"))//featurise basis config
    .groupBy(PRODUCTID, BRICKID)
    .agg(
      collect_list(struct(col(featureColumn), col(IntermediateColumn.dayFromColumn), col(DATE))).as("lp"),
      first("firstAppearance").as("firstAppearance")
      ,first("lastAppearance").as("lastAppearance")
    )

  def removeInvalidFeatureVector(featCol: String)(data: DataFrame): Dataset[Row] = data
    .filter(size(col(featCol)) =!= 0) //filtering away records with empty feature vectors

  def getFeatureNew(featuresCols: Array[String], neededFeat: Set[String]): UserDefinedFunction = {
  val batchSize = dataPointBatchSize
  udf((structFeat: Seq[Row],firstAppearance:String,lastAppearance:String) => {

    val triplet = structFeat.map(row => {
      (
        row.getAs[WrappedArray[Double]](0).toArray.toSeq,
        row.getString(1),
        row.getDate(2).toString
      )

    })

    // The window runs from a row's date less its day offset to batchSize days later; dates are
    // yyyy-MM-dd strings, so string comparison follows date order; each group has at least one row.
    val featStart = LocalDate.parse(triplet.head._3).minusDays(triplet.head._2.toLong).toString
    val featEnd = LocalDate.parse(featStart).plusDays(batchSize.toLong).toString

    //features are built only when the product was present for the whole feature window
    if (firstAppearance <= featStart && lastAppearance >= featEnd) {
      val t = triplet
        .map(el => {
          el._1
            .zip(featuresCols)
            .map(el2 => (el2._1, el2._2.concat(el._2)))
        })

      // Names are core feature plus padded day offset; sorting by name fixes the vector order
      // across rows, e.g. atc0, atc1, ..., pdp0.
      val x =t.flatten
      x.filter(l => neededFeat.contains(l._2))
        .sortBy(el => el._2)
        .map(el => el._1)
    }
    else
      // An empty vector marks a product absent for part of its window; removeInvalidFeatureVector
      // drops these rows.
      Seq.empty[Double]
  })
  }

  def checkFeatureVectorWithNullValue(df: DataFrame)(column: String): Unit = {
    // Fails the run if any feature vector holds a null entry.
    if (
      !df
        .select(column)
        .withColumn("hasNullValue", checkNullValue()(col(column)))
        .filter(col("hasNullValue") === 1)
        .rdd
        .isEmpty()
    ) throw new Exception(s"${column} has elements as null values")
  }

  def checkNullValue(): UserDefinedFunction = udf((arr: Seq[String]) => {
    // Catches both a null array and null entries in it.
    arr.eq(null) || arr.contains(null)
  })

  def posToFeature(coreFeatureArray: Array[String]): UserDefinedFunction = udf((pos: Int) => coreFeatureArray(pos))

  /**
   * Outputs are written in doTransformations, so nothing is saved here
   *
   */
  override def save(): Unit = {}

  /**
   * Object contains all the column names which is used for intermediate transformations, values will not persist to next steps
   *
   */
  private object IntermediateColumn {
    val dayFromColumn = "dayfrom"
    val featurePositionColumn = "pos"
  }

}
