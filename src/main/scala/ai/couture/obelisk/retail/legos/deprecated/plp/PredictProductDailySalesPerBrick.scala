/*
 * Forecasts next-day purchases for each live product and turns them into a relevance score within
 * its product group, writing every step to Parquet under outputPath. For each PLP variation it
 * builds sliding windows of daily metrics: each window pivots a run of days into one wide row per
 * item, and the day after the window gives the "buy" label. It also builds a scoring table from
 * the most recent days. Groups with enough rows get their own GLR and/or GBT model, fitted on
 * features whose spread meets a threshold. Other groups fall back to each item's average
 * purchases. All results are then ranked into one score.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io.{DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions.unifyDifferentColumnTables
import ai.couture.obelisk.commons.utils.DateTimeUtil._
import ai.couture.obelisk.retail.legos.HyperParams.SalesPredictionParams._
import org.apache.spark.ml.feature.StandardScaler
import org.apache.spark.ml.linalg.Vectors
import org.apache.spark.ml.regression.{GBTRegressor, GeneralizedLinearRegression}
import org.apache.spark.sql.Column
import org.apache.spark.sql.expressions.{UserDefinedFunction, Window}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType

import scala.collection.mutable.ListBuffer
import scala.collection.parallel.mutable.ParArray

/**
 * Holds the PLP variations to run, the two feature-name lists that decide which core features are
 * taken from the window's past days or from its final day, and the root output path.
 */
class PredictProductDailySalesPerBrick(private var plpVariations: Array[PlpAnalysis],
                                       private var featTrainWithoutCurrDay: Array[String],
                                       private var featTrainWithCurrDay: Array[String],
                                       private var outputPath: String) extends Serializable {

  /**
   * Runs the whole pipeline once per PLP variation and returns nothing; results exist only as
   * Parquet under outputPath.
   */
  def predictSalesPerBrick(): Unit = {
    // The short names are what feature lists and later steps refer to; "buy" becomes the training
    // label and the fallback average.
    var dailyMetrics = ParquetToDF.getDF(DAILY_COMBINED_METRICS_PATH)
      .withColumnRenamed("PDPCountPerDay", "pdp")
      .withColumnRenamed("TotalAddToCartPerDay", "cart")
      .withColumnRenamed("PLPViewsPerDay", "plp")
      .withColumnRenamed("TotalPurchasesPerDay", "buy")

    // Persisted because it is read three times: for the brick list, the live-product count and the
    // final join.
    var productAttributes = ParquetToDF.getDF(PRODUCTS_PATH).persist()

    // create the array of bricks
    val bricks = productAttributes
      .select(STANDARD_COL_NAMES.ITEM_HIERARCHY)
      .filter(col("livestatus") === 1)
      .dropDuplicates()
      .collect()
      .map(_.getString(0))
    // Bricks are grouped into chunks of parallelization + 1; chunks run one after another and
    // bricks inside a chunk run concurrently.
    var parBricks = ListBuffer[ParArray[String]]()
    // Example: 10 bricks with parallelization 3 give start indices 0, 4, 8, so the chunks hold 4,
    // 4 and 2 bricks.
    for (i <- bricks.indices by parallelization + 1) {
      parBricks += bricks.slice(i, i + parallelization + 1).par
    }

    // Denominator of productRelevanceScoreAtBrick, counting live products across all bricks.
    val numberOfProducts = productAttributes.filter(col("livestatus") === 1).count().toDouble
    // Keeps the unfiltered table, because dailyMetrics is reassigned with a date filter for each
    // variation.
    val baseDailyMetrics = dailyMetrics

    plpVariations.foreach { algo =>
      HdfsUtils.delete(outputPath + "/TrainingData/" + algo.algoName)
      HdfsUtils.delete(outputPath + "/Predictions/" + algo.algoName)
      HdfsUtils.delete(outputPath + "/TestingData/" + algo.algoName)
      HdfsUtils.delete(outputPath + "/TrainingDataWithColumnNames/" + algo.algoName)
      HdfsUtils.delete(outputPath + "/Weightages/" + algo.algoName)

      //Setting up dates
      val currentDate = getCurrentDate()
      val fitDataStartDate = getOldDate(algo.dataPointBatchSize)
      val fitDataEndDate = getOldDate(1)
      val trainDataStart = getOldDate(algo.noOfTrainingDays)
      // The training window covers dataPointBatchSize days from trainDataStart, and the label is
      // the next day; e.g. batch 7 gives window days 0..6 and label day 7.
      val trainDataEnd = getFutureDateFromHere(algo.dataPointBatchSize - 1, trainDataStart, "yyyy-MM-dd")
      val trainDataLabel = getFutureDateFromHere(1, trainDataEnd, "yyyy-MM-dd")

      // A feature's position in this array is what posexplode returns, so pos2FeatureUDF maps it
      // back to the name.
      val coreFeatureArray = algo.features

      //UDF's
      val pos2FeatureUDF = udf((pos: Int) => coreFeatureArray(pos))

      // feature column names: core feature name suffixed with the day index
      val featArrayWithoutCurrDay = for {cf <- coreFeatureArray
                                         day <- 0 until algo.dataPointBatchSize
                                         if featTrainWithoutCurrDay contains cf} yield cf + day.toString
      val featArrayWithCurrDay = for {cf <- coreFeatureArray if featTrainWithCurrDay contains cf} yield cf + algo.dataPointBatchSize.toString
      // Defines both the pivot columns and the order of values in every feature vector. Example:
      // features [buy, pdp], batch 3, with both in featTrainWithoutCurrDay and only pdp in
      // featTrainWithCurrDay, gives buy0, buy1, buy2, pdp0, pdp1, pdp2, pdp3.
      val featureArray = featArrayWithoutCurrDay ++ featArrayWithCurrDay

      //repartitioning & persisting combined data
      dailyMetrics = baseDailyMetrics
        .filter(col(STANDARD_COL_NAMES.DATE) between(trainDataStart, currentDate))
        .repartition(col(STANDARD_COL_NAMES.ITEM_HIERARCHY), col(STANDARD_COL_NAMES.DATE))
        .withColumn("length", max(size(col("attributeTrendinessArr"))).over(Window.partitionBy(col(STANDARD_COL_NAMES.ITEM_HIERARCHY))))
        .filter(col("length") =!= -1)
        .withColumn("attributeTrendinessArr", convertNaNtoZero()(col("length"), col("attributeTrendinessArr")))
        .drop("length")
        .persist()

      //Adding all training data together
      (0 until (algo.noOfTrainingDays - algo.dataPointBatchSize)).par.foreach { day =>

        // Each offset shifts the window and label one day later and writes to its own subfolder.
        // Example: 30 training days and batch 7 give 23 windows running concurrently, labels
        // start+7 through start+29.
        val trainDataStartDate = getFutureDateFromHere(day, trainDataStart, "yyyy-MM-dd")
        val trainDataEndDate = getFutureDateFromHere(day, trainDataEnd, "yyyy-MM-dd")
        val trainDataLabelDate = getFutureDateFromHere(day, trainDataLabel, "yyyy-MM-dd")

        //Calculating Features
        var dailyMetricsTrainingDataFeatures = dailyMetrics
          .filter(col(STANDARD_COL_NAMES.DATE) between(trainDataStartDate, trainDataLabelDate))
          .withColumn("dayfrom", datediff(col(STANDARD_COL_NAMES.DATE), lit(trainDataStartDate)))

        //processing Core Features to concatenate all daily features in one array
        dailyMetricsTrainingDataFeatures = coreFeatureArray.filterNot(_.contains("attributeTrendinessArr"))
          .foldLeft(dailyMetricsTrainingDataFeatures)((memoDF, colName) => {
            // Scalar features are wrapped in one-element arrays so they share a type with
            // attributeTrendinessArr and can sit in one array column.
            memoDF.withColumn(colName, array(col(colName)))
          })
        // Each (feature, day) becomes a column such as "pdp2" (pos 1, dayfrom 2). The pivot keeps
        // only names in featureArray, so days outside it are dropped. Items without a row on some
        // day get null in that column.
        dailyMetricsTrainingDataFeatures = dailyMetricsTrainingDataFeatures
          .withColumn("features", array(coreFeatureArray.head, coreFeatureArray.tail: _*))
          .select(col(STANDARD_COL_NAMES.ITEM_ID), col(STANDARD_COL_NAMES.ITEM_HIERARCHY), col("dayfrom"), posexplode(col("features")) as Seq("pos", "features"))
          .withColumn("pos", concat(pos2FeatureUDF(col("pos")), col("dayfrom")))
          .groupBy(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.ITEM_HIERARCHY)
          .pivot("pos", featureArray)
          .agg(first("features", ignoreNulls = true).cast("array<double>"))
          .persist()

        // The features table is persisted because it is both written here and joined below.
        DFToParquet.putDF(outputPath + "/TrainingDataWithColumnNames/" + algo.algoName + "/" + day, dailyMetricsTrainingDataFeatures)

        //Calculating Labels
        val dailyMetricsTrainingDataLabels = dailyMetrics
          .filter(col(STANDARD_COL_NAMES.DATE) === trainDataLabelDate)
          .withColumn("buy", coalesce(col("buy"), lit(0f)))
          .select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.ITEM_HIERARCHY, "buy")

        //Constructing Training data
        val dailyMetricsTrainingData = dailyMetricsTrainingDataLabels
          .join(dailyMetricsTrainingDataFeatures, Seq(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.ITEM_HIERARCHY))
          .withColumnRenamed("buy", "label")
          .withColumn("allfeaturestemp", array(featureArray.head, featureArray.tail: _*))
          .withColumn("allfeatures", flattenCol()(col("allfeaturestemp")))
          .drop("allfeaturestemp")

        // coalesce(1) writes one file per window.
        DFToParquet.putDF(outputPath + "/TrainingData/" + algo.algoName + "/" + day, dailyMetricsTrainingData.coalesce(1))
        // Released once its write and join are done.
        dailyMetricsTrainingDataFeatures.unpersist()
      }

      //Preparing Full Data to Fit on using the coreFeatureArray
      //Calculating Features
      var dailyMetricsFullFitDataBuild = dailyMetrics
        .filter(col(STANDARD_COL_NAMES.DATE) between(fitDataStartDate, currentDate))
        .withColumn("dayfrom", datediff(col(STANDARD_COL_NAMES.DATE), lit(fitDataStartDate)))

      //processing Core Features to concatenate all daily features in one array
      dailyMetricsFullFitDataBuild = coreFeatureArray.filterNot(_.contains("attributeTrendinessArr"))
        .foldLeft(dailyMetricsFullFitDataBuild)((memoDF, colName) => {
          memoDF.withColumn(colName, array(col(colName)))
        })
      // Same pivot as the training windows, but over the recent range and with no label.
      dailyMetricsFullFitDataBuild = dailyMetricsFullFitDataBuild
        .withColumn("features", array(coreFeatureArray.head, coreFeatureArray.tail: _*))
        .select(col(STANDARD_COL_NAMES.ITEM_ID), col(STANDARD_COL_NAMES.ITEM_HIERARCHY), col("dayfrom"), posexplode(col("features")) as Seq("pos", "features"))
        .withColumn("pos", concat(pos2FeatureUDF(col("pos")), col("dayfrom")))
        .groupBy(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.ITEM_HIERARCHY)
        .pivot("pos", featureArray)
        .agg(first("features", ignoreNulls = true).cast("array<double>"))

      // Concatenates the pivoted arrays in featureArray order into one flat "allfeatures" column.
      dailyMetricsFullFitDataBuild = dailyMetricsFullFitDataBuild
        .withColumn("allfeaturestemp", array(featureArray.head, featureArray.tail: _*))
        .withColumn("allfeatures", flattenCol()(col("allfeaturestemp")))
        .drop("allfeaturestemp")

      DFToParquet.putDF(outputPath + "/TestingData/" + algo.algoName, dailyMetricsFullFitDataBuild)

      // The wildcard gathers every window's folder into one training table.
      var dailyMetricsFullTrainingData = ParquetToDF.getDF(outputPath + "/TrainingData/" + algo.algoName + "/*")
        .repartition(col(STANDARD_COL_NAMES.ITEM_HIERARCHY))
      var dailyMetricsFullFitData = ParquetToDF.getDF(outputPath + "/TestingData/" + algo.algoName)
        .repartition(col(STANDARD_COL_NAMES.ITEM_HIERARCHY))

      // Counts rows per brick summed over all windows, so one item counts once per window it
      // appears in.
      val productsPerBrick = dailyMetricsFullTrainingData.groupBy(STANDARD_COL_NAMES.ITEM_HIERARCHY)
        .count().persist()
      val trainableBricks = productsPerBrick
        .filter(col("count") >= minNumObservationsForTraining)
        .select(STANDARD_COL_NAMES.ITEM_HIERARCHY)
      val nonTrainableBricks = productsPerBrick
        .filter(col("count") < minNumObservationsForTraining)
        .select(STANDARD_COL_NAMES.ITEM_HIERARCHY)
      // Fallback prediction: each item's mean "buy" over the filtered date range. avg ignores
      // nulls, and an item with no buy values gets null, later filled with 0.
      val predictedSaleForNonTrainableBricks = dailyMetrics
        .join(broadcast(nonTrainableBricks), Seq(STANDARD_COL_NAMES.ITEM_HIERARCHY), "inner")
        .groupBy(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.ITEM_HIERARCHY)
        .agg(avg("buy").as("prediction"))
        .persist()

      dailyMetricsFullTrainingData = dailyMetricsFullTrainingData
        .join(broadcast(trainableBricks), Seq(STANDARD_COL_NAMES.ITEM_HIERARCHY), "inner")
      dailyMetricsFullFitData = dailyMetricsFullFitData
        .join(broadcast(trainableBricks), Seq(STANDARD_COL_NAMES.ITEM_HIERARCHY), "inner")

      val featuresWithoutAttr = featureArray.filterNot(_.contains("attributeTrendinessArr"))

      // Spark names each result column "stddev(<feature>)", which stdDevColNames reproduces in the
      // same order so the UDF can zip values to names.
      val stddevFeatures = featuresWithoutAttr.map(_ -> "stddev").toMap
      val stdDevColNames = featuresWithoutAttr.map("stddev(" + _ + ")")

      //1. Extracting first element of the array columns
      //2. Grouping by prod-brick and calculating std deviation for all features
      //3. Collecting std deviation into one array
      //4. Taking features with stddev at or above the threshold
      //5. Generating indices
      val brickWithValidFeatures = featuresWithoutAttr
        .foldLeft(dailyMetricsFullTrainingData)((memoDF, colName) => {
          // Unwraps the one-element arrays so stddev runs on scalars per brick, across items and
          // windows.
          memoDF.withColumn(colName, col(colName).getItem(0))
        })
        .groupBy(STANDARD_COL_NAMES.ITEM_HIERARCHY)
        .agg(stddevFeatures)
        .withColumn("temp", array(stdDevColNames.head, stdDevColNames.tail: _*))
        .select(STANDARD_COL_NAMES.ITEM_HIERARCHY, "temp")
        .withColumn("validColsInd", getValidFeatureColumns(featuresWithoutAttr, featureArray)(col("temp")))
        .select(STANDARD_COL_NAMES.ITEM_HIERARCHY, "validColsInd")
        .persist()

      // Each row keeps only the feature columns its brick marked valid, flattened into an ML
      // vector.
      dailyMetricsFullTrainingData = dailyMetricsFullTrainingData
        .join(broadcast(brickWithValidFeatures), Seq(STANDARD_COL_NAMES.ITEM_HIERARCHY), "inner")
        .withColumn("features", generateFeatureVector()(array(featureArray.head, featureArray.tail: _*), col("validColsInd")))
        .select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.ITEM_HIERARCHY, "features", "label")
      dailyMetricsFullFitData = dailyMetricsFullFitData
        .join(broadcast(brickWithValidFeatures), Seq(STANDARD_COL_NAMES.ITEM_HIERARCHY), "inner")
        .withColumn("features", generateFeatureVector()(array(featureArray.head, featureArray.tail: _*), col("validColsInd")))
        .select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.ITEM_HIERARCHY, "features")

      // The scaler is fitted on training and scoring vectors together; only withStd is set, so
      // values are divided by their deviation, not centred.
      if (algo.applyScaling) {
        val scaler = new StandardScaler()
          .setInputCol("features")
          .setOutputCol("scaledFeatures")
          .setWithStd(true)

        val dailyMetricsFullData = dailyMetricsFullTrainingData.select("features")
          .union(dailyMetricsFullFitData.select("features"))
        val scalerModel = scaler.fit(dailyMetricsFullData)

        dailyMetricsFullTrainingData = scalerModel.transform(dailyMetricsFullTrainingData)
          .drop("features")
          .withColumnRenamed("scaledFeatures", "features")
        dailyMetricsFullFitData = scalerModel.transform(dailyMetricsFullFitData)
          .drop("features")
          .withColumnRenamed("scaledFeatures", "features")
      }

      // cleaning up un-used dataframes
      dailyMetrics.unpersist()
      // Both tables are persisted because each brick below filters them again.
      dailyMetricsFullFitData.persist()
      dailyMetricsFullTrainingData.persist()

      // below sets are used to decide on existence of brick in training/ fitting data
      val trainingDataBricksSet = dailyMetricsFullTrainingData
        .select(STANDARD_COL_NAMES.ITEM_HIERARCHY)
        .distinct()
        .collect()
        .map(_.getString(0))
        .toSet
      // A brick can have training rows but no scoring rows, or the other way round; the check on
      // both sets avoids fitting or scoring on an empty frame.
      val fitDataBricksSet = dailyMetricsFullFitData
        .select(STANDARD_COL_NAMES.ITEM_HIERARCHY)
        .distinct()
        .collect()
        .map(_.getString(0))
        .toSet

      // Chunks are processed one at a time; the bricks of each chunk run concurrently.
      parBricks.foreach { brickArray =>
        brickArray.foreach { b =>
          val dailyMetricsBrickTrainingData = dailyMetricsFullTrainingData
            .filter(col(STANDARD_COL_NAMES.ITEM_HIERARCHY) === b)
          val dailyMetricsBrickFitData = dailyMetricsFullFitData
            .filter(col(STANDARD_COL_NAMES.ITEM_HIERARCHY) === b)

          // 1. if brick not in both training and fitting set then skip it.
          // 2. dont predict non-trainable bricks.
          if (trainingDataBricksSet.contains(b) && fitDataBricksSet.contains(b)) {
            // The algorithm name picks the model; a name containing both "GLR" and "GBT" runs
            // both.
            if (algo.algoName contains "GLR") { //if algo requires GLR predictions
              val glr = new GeneralizedLinearRegression()
                .setFamily(family)
                .setLink(linkFunction)
                .setLabelCol("label")
                .setFeaturesCol("features")
                .setMaxIter(glrMaxIterations)
                .setRegParam(regularizationParam)

              val glrModel = glr.fit(dailyMetricsBrickTrainingData)
              // GLR coefficients are saved per brick, in the order of that brick's kept feature
              // indices.
              val d = glrModel.coefficients.toArray
              HdfsUtils.writeObject(d, outputPath + "/Weightages/" + algo.algoName + "/" + b)
              val brickPredictedSale = glrModel.transform(dailyMetricsBrickFitData)
                .select(STANDARD_COL_NAMES.ITEM_ID, "prediction")
                .withColumn(STANDARD_COL_NAMES.ITEM_HIERARCHY, lit(b))

              // Written per brick so the wildcard read below can combine them.
              DFToParquet.putDF(outputPath + "/Predictions/" + algo.algoName + "/" + b, brickPredictedSale.coalesce(1))
            }
            if (algo.algoName contains "GBT") { //if algo requires GBT predictions
              val gbt = new GBTRegressor()
                .setLabelCol("label")
                .setFeaturesCol("features")
                .setMaxIter(gbtMaxIterations)

              val gbtModel = gbt.fit(dailyMetricsBrickTrainingData)

              val brickPredictedSale = gbtModel.transform(dailyMetricsBrickFitData)
                .select(STANDARD_COL_NAMES.ITEM_ID, "prediction")
                .withColumn(STANDARD_COL_NAMES.ITEM_HIERARCHY, lit(b))
              DFToParquet.putDF(outputPath + "/Predictions/" + algo.algoName + "/" + b, brickPredictedSale.coalesce(1))
            }
          }
        }
      }

      // Bricks skipped above have no folder and so contribute no rows.
      val predictedSaleForTrainableBricks = ParquetToDF.getDF(outputPath + "/Predictions/" + algo.algoName + "/*")

      // Combines the fallback and model predictions and tags each row with its source in "type".
      var predictedSale = unifyDifferentColumnTables(predictedSaleForNonTrainableBricks.withColumn("type", lit("average")),
        predictedSaleForTrainableBricks.withColumn("type", lit("training")))

      // Starting from live products with a left join keeps every live product; those without a
      // prediction get 0.
      predictedSale = productAttributes
        .filter(col("livestatus") === 1)
        .select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.ITEM_HIERARCHY)
        .join(predictedSale, Seq(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.ITEM_HIERARCHY), "left")
        .filter(col(STANDARD_COL_NAMES.ITEM_HIERARCHY).isNotNull)
        .select(col(STANDARD_COL_NAMES.ITEM_ID),
          col(STANDARD_COL_NAMES.ITEM_HIERARCHY),
          col("prediction").as("predictedProductSales"),
          col("type"))
        .na.fill(0.0, Seq("predictedProductSales"))
        .withColumn("Rank", row_number().over(Window.orderBy(col("predictedProductSales").desc)).cast(DoubleType))
        .withColumn("productRelevanceScoreAtBrick", (lit(numberOfProducts) - col("Rank")) / lit(numberOfProducts))
        .select(STANDARD_COL_NAMES.ITEM_ID,
          STANDARD_COL_NAMES.ITEM_HIERARCHY,
          "productRelevanceScoreAtBrick",
          "predictedProductSales",
          "type")
        .repartition(col(STANDARD_COL_NAMES.ITEM_HIERARCHY))

      // Final per-variation output, partitioned by brick.
      DFToParquet.putDF(outputPath + "/PLPRelevance/" + algo.algoName, predictedSale)
    }
  }

  /**
   * Builds a UDF that lists the indices into featureArray of features kept for a brick.
   */
  private def getValidFeatureColumns(featuresWithoutAttr: Array[String], featureArray: Array[String]): UserDefinedFunction = {
    // NaN (stddev of a single row) becomes 0. Features below stdDevThresholdForValidFeatures are
    // dropped. attributeTrendinessArr columns never get a stddev, so they are always kept.
    // Example: featureArray [buy0, pdp0, attr0], stddev [0.0, 2.5], threshold 0.01 gives [1, 2].
    udf((stddev: Seq[Double]) => {
      val stddevValidValues = stddev.map(x => if (!x.isNaN) x else 0.0)
      val nonZeroStdDevInd = stddevValidValues.
        zip(featuresWithoutAttr)
        .filter(_._1 < stdDevThresholdForValidFeatures)
        .map(_._2)

      // Generate indexes for columns which are kept
      featureArray
        .map(nonZeroStdDevInd.contains(_))
        .zipWithIndex.filter(_._1 == false)
        .map(_._2)
    })
  }

  /**
   * Bricks can keep different indices, so vector size can vary between bricks but is fixed within
   * one.
   */
  private def generateFeatureVector(): UserDefinedFunction = {
    udf((featureValues: Seq[Seq[Double]], ind: Seq[Int]) => {
      // A Seq used as a partial function skips indices past its end instead of throwing. For
      // example, values [a,b,c] with ind [0,2,5] give [a,c].
      // Each kept feature contributes all of its values; a null array or [null] becomes [0.0].
      Vectors.dense((ind collect featureValues)
        .flatMap(x => if (x != null && (x.length != 1 || !x.contains(null))) x else Seq(0.0)).toArray)
    })
  }

  /**
   * Builds a UDF that flattens per-column arrays into one sequence. A null column or a single
   * [null] becomes [0.0]; e.g. [[1.0], [null], [2.0, 3.0]] gives [1.0, 0.0, 2.0, 3.0].
   */
  private def flattenCol(): UserDefinedFunction = {
    udf((features: Seq[Seq[Double]]) => {
      val z = features.map(x => if (x != null && (x.length != 1 || !x.contains(null))) x else Seq(0.0))
      z.flatten
    })
  }

  /**
   * Builds a UDF that replaces a missing trendiness array with l zeros, l being the brick's
   * longest array, and turns NaN entries into 0. It runs after rows with length -1 are filtered
   * out, so a null array normally has a length to pad to.
   */
  private def convertNaNtoZero(): UserDefinedFunction = {
    udf((l: Int, arr: Seq[Double]) => {
      if (arr == null && l != -1) {
        Array.ofDim[Double](l).toSeq
      } else {
        arr.map(x => if (!x.isNaN) x else 0.0)
      }
    })
  }

  /**
   * Replaces the variations to run and returns this for chaining.
   */
  private def setPlpVariants(plpVariations: Array[PlpAnalysis]): this.type = {
    this.plpVariations = plpVariations
    this
  }

  /**
   * Replaces the names of features taken from past days and returns this.
   */
  private def setFeatTrainWithoutCurrDay(featTrainWithoutCurrDay: Array[String]): this.type = {
    this.featTrainWithoutCurrDay = featTrainWithoutCurrDay
    this
  }

  /**
   * Replaces the names of features taken from the window's final day and returns this.
   */
  private def setFeatTrainWithCurrDay(featTrainWithCurrDay: Array[String]): this.type = {
    this.featTrainWithCurrDay = featTrainWithCurrDay
    this
  }

  /**
   * Replaces the output root and returns this.
   */
  private def setOutputPat(outputPath: String): this.type = {
    this.outputPath = outputPath
    this
  }

  /**
   * True when the column is null, NaN or exactly zero.
   */
  private def invalidValues(c: Column): Column = c.isNull || c.isNaN || c === 0
}
