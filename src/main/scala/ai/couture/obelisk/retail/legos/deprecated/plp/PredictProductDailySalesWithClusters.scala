/*
 * Trains one generalized linear regression per brick cluster to predict a product's buys on a day
 * from a sliding window of earlier daily metrics, then turns the predictions into a ranked
 * relevance score per product. execute runs load, doTransformations and save in that order; load
 * fills the shared DataFrame vars that doTransformations reads and reassigns. For each entry in
 * plpVariations, doTransformations writes training windows and a current fit window to Parquet and
 * reads them back. It then splits clusters into trainable ones, which get a fitted model, and the
 * rest, which get average buys. The combined predictions become a relevance table, so save has
 * nothing left to do.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.{DAILY_COMBINED_METRICS_PATH, PRODUCTS_PATH, STANDARD_COL_NAMES}
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.DateTimeUtil.{getCurrentDate, getFutureDateFromHere, getOldDate}
import ai.couture.obelisk.retail.legos.{BaseBlocks, HyperParams}
import org.apache.spark.ml.feature.StandardScaler
import org.apache.spark.ml.linalg.Vectors
import org.apache.spark.ml.regression.GeneralizedLinearRegression
import org.apache.spark.sql.expressions.{UserDefinedFunction, Window}
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.{DataFrame, functions => F}

import scala.collection.mutable.ListBuffer

/**
  * Purpose - Learning the relationship between number of buys and cluster of
  * bricks using Generalized Linear Regressions
  */
object PredictProductDailySalesWithClusters extends ArgumentsSetterUtils with BaseBlocks {

  // Declaration of class variables
  var dailyMetrics: DataFrame = _
  var productAttributes: DataFrame = _
  var predictedSale: DataFrame = _
  var productPrice: DataFrame = _
  var predictedSaleForNonTrainableBricks: DataFrame = _
  var predictedSaleForTrainableBricks: DataFrame = _
  var productClusterMapping: DataFrame = _

  /**
   * args(0) is the output root under which every result folder is written; load must run first
   * because doTransformations reads the vars it sets.
   */
  def execute(args: Array[String]): Unit = {
    this.outputPath = args(0)
    load()
    doTransformations()
    save()
  }

  // Initialise variables
  case class PlpAnalysis(algoName: String,
                         features: Array[String],
                         noOfTrainingDays: Int,
                         dataPointBatchSize: Int,
                         applyScaling: Boolean)

  // Build different models
  val plpVariations: Array[PlpAnalysis] = Array(
    PlpAnalysis(
      algoName = "GLR_28_7_BCLUS_STK_ADJ",
      features = Array("pdp", "cart", "plp", "buy", "pdp2plp", "cart2pdp", "buy2cart",
        "fractionalpricechange", "weightedDiscountPercent",
        "mrp", "productTrendiness", "attributeTrendinessArr", "substituteDiscount", "dayOfWeek",
        "netadjustment","stock"),
      noOfTrainingDays = 28,
      dataPointBatchSize = 7,
      applyScaling = false
    )
  )
  /**
   * Threshold on a feature's per-cluster standard deviation (about 0.0316); features below it are
   * dropped from that cluster's vectors in getValidFeatureColumns.
   */
  val stdDevThresholdForValidFeatures: Double = math.sqrt(0.001)

  /**
   * Features taken for each history day of a window, suffixed 0 to dataPointBatchSize - 1; with a
   * batch of 7 this gives "pdp0" to "pdp6".
   */
  var featTrainWithoutCurrDay: Array[String] = Array("pdp", "cart", "plp", "buy", "pdp2plp", "cart2pdp", "buy2cart",
    "fractionalpricechange")
  /**
   * Features taken only on the label day, suffixed with the batch size itself, e.g. "mrp7"; "buy"
   * is absent here, so the label day's buys never become a feature.
   */
  var featTrainWithCurrDay: Array[String] = Array("weightedDiscountPercent",
    "mrp", "productTrendiness", "attributeTrendinessArr", "substituteDiscount", "dayOfWeek",
    "netadjustment","stock")

  override def load(): Unit = {

    // Short names are what the feature lists and later selects refer to.
    dailyMetrics = ParquetToDF.getDF(DAILY_COMBINED_METRICS_PATH)
      .withColumnRenamed("PDPCountPerDay", "pdp")
      .withColumnRenamed("TotalAddToCartPerDay", "cart")
      .withColumnRenamed("PLPViewsPerDay", "plp")
      .withColumnRenamed("TotalPurchasesPerDay", "buy")

    // Persisted because it feeds the cluster list, the product count and the final join.
    productAttributes = ParquetToDF.getDF(PRODUCTS_PATH).transform(filterLiveProducts).persist

    // brickclusterid joins hierarchy and cluster with "_", e.g. hierarchy "B1" and cluster 3 give
    // "B1_3"; the final output splits it back on "_".
    productClusterMapping = ParquetToDF.getDF("/data/ecomm/examplestore/processed/ProductSalesProfileClusters")
      .select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.ITEM_HIERARCHY, STANDARD_COL_NAMES.CLUSTERID)
      .withColumn("brickclusterid", F.concat_ws("_", F.col(STANDARD_COL_NAMES.ITEM_HIERARCHY), F.col(STANDARD_COL_NAMES.CLUSTERID)))
      .persist
  }

  override def doTransformations(): Unit = {

    // Only applied when a variation sets applyScaling; withStd rescales each vector slot to unit
    // standard deviation.
    val scaler = new StandardScaler()
      .setInputCol("features")
      .setOutputCol("scaledFeatures")
      .setWithStd(true)

    // Cluster Brick mapping
    dailyMetrics = dailyMetrics.join(F.broadcast(productClusterMapping),
      Seq(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.ITEM_HIERARCHY),
      "left")
      .withColumn("brickclusterid", F.coalesce(F.col("brickclusterid"),
        F.concat_ws("_", F.col(STANDARD_COL_NAMES.ITEM_HIERARCHY), F.lit("101"))))

    // Lists every cluster id of live-product hierarchies, giving hierarchies with no clusters the
    // same "_101" fallback that dailyMetrics gets, and collects them to the driver.
    val brickClustersList = productAttributes
      .select(STANDARD_COL_NAMES.ITEM_HIERARCHY).distinct()
      .join(productClusterMapping.select(STANDARD_COL_NAMES.ITEM_HIERARCHY, "brickclusterid").distinct(),
        Seq(STANDARD_COL_NAMES.ITEM_HIERARCHY), "left")
      .withColumn("brickclusterid", F.coalesce(F.col("brickclusterid"),
        F.concat_ws("_", F.col(STANDARD_COL_NAMES.ITEM_HIERARCHY), F.lit("101"))))
      .select("brickclusterid")
      .collect
      .map(_.getString(0))

    // Chunks the ids into groups of parallelization + 1; with parallelization 3 and 10 ids the
    // chunks hold 4, 4 and 2. Chunks run one after another, ids within a chunk concurrently.
    val parBricks = new ListBuffer[scala.collection.parallel.mutable.ParArray[String]]
    for (i <- brickClustersList.indices by HyperParams.SalesPredictionParams.parallelization + 1) {
      parBricks += brickClustersList.slice(i, i + HyperParams.SalesPredictionParams.parallelization + 1).par
    }

    // Denominator of productRelevanceScoreAtBrick.
    val numberOfProducts = productAttributes.count().toDouble

    // For each PLP variations
    for (algo <- plpVariations) {

      // Clearing is needed because TrainingData and Predictions are later read back with a
      // wildcard, which would also pick up leftover folders.
      HdfsUtils.delete(outputPath + "/TrainingData/" + algo.algoName)

      HdfsUtils.delete(outputPath + "/Predictions/" + algo.algoName)

      HdfsUtils.delete(outputPath + "/TestingData/" + algo.algoName)

      HdfsUtils.delete(outputPath + "/TrainingDataWithColumnNames/" + algo.algoName)

      HdfsUtils.delete(outputPath + "/Weightages/" + algo.algoName)

      val currentDate = getCurrentDate()
      val fitDataStartDate = getOldDate(algo.dataPointBatchSize)
      val trainDataStart = getOldDate(algo.noOfTrainingDays)
      // trainDataEnd is dataPointBatchSize - 1 days after trainDataStart and the label date one
      // day later, so the first window has batch feature days followed by its label day.
      val trainDataEnd = getFutureDateFromHere(algo.dataPointBatchSize - 1, trainDataStart, "yyyy-MM-dd")
      val trainDataLabel = getFutureDateFromHere(1, trainDataEnd, "yyyy-MM-dd")

      // Generate column names
      val coreFeatureArray = algo.features
      // Maps a posexplode position back to its feature name; positions follow coreFeatureArray
      // order, which is the order the features array is built in.
      val pos2FeatureUDF = F.udf((pos: Int) => coreFeatureArray(pos))
      val featureArrayWithoutCurrDay = for (cf <- coreFeatureArray; day <- 0 until algo.dataPointBatchSize if featTrainWithoutCurrDay.contains(cf)) yield cf + day.toString
      val featureArrayWithCurrDay = for (cf <- coreFeatureArray if featTrainWithCurrDay.contains(cf)) yield cf + algo.dataPointBatchSize.toString
      // featureArray fixes both the pivot columns and the order of allfeatures; the indexes in
      // validColsInd refer to positions in it.
      val featureArray = featureArrayWithoutCurrDay ++ featureArrayWithCurrDay

      // Besides the date filter, pads attributeTrendinessArr: length is the largest array size per
      // hierarchy. Hierarchies whose arrays are all null get -1 under Spark's default size of null
      // and are dropped. Elsewhere, null arrays become zero arrays of that length.
      dailyMetrics = dailyMetrics
        .filter(F.col(STANDARD_COL_NAMES.DATE).between(trainDataStart, currentDate))
        .repartition(F.col(STANDARD_COL_NAMES.ITEM_HIERARCHY), F.col(STANDARD_COL_NAMES.DATE))
        .withColumn("length", F.max(F.size(F.col("attributeTrendinessArr")))
          .over(Window.partitionBy(F.col(STANDARD_COL_NAMES.ITEM_HIERARCHY))))
        .filter(F.col("length") =!= -1)
        .withColumn("attributeTrendinessArr", convertNaNtoZero()(F.col("length"), F.col("attributeTrendinessArr")))
        .drop("length")
        .persist

      // For each training days, processed in parallel
      for (day <- (0 until algo.noOfTrainingDays - algo.dataPointBatchSize).par) {

        // Each parallel iteration shifts the whole window by day; with 28 training days and a
        // batch of 7 it runs day 0 to 20.
        val trainDataStartDate = getFutureDateFromHere(day, trainDataStart, "yyyy-MM-dd")
        val trainDataLabelDate = getFutureDateFromHere(day, trainDataLabel, "yyyy-MM-dd")

        // dayfrom runs 0 to dataPointBatchSize, the last value being the label day, which matches
        // the suffixes in featureArray.
        var dailyMetricsTrainingDataFeatures = dailyMetrics
          .filter(F.col(STANDARD_COL_NAMES.DATE).between(trainDataStartDate, trainDataLabelDate))
          .withColumn("dayfrom", F.datediff(F.col(STANDARD_COL_NAMES.DATE), F.lit(trainDataStartDate)))

        // Wraps each scalar feature in a one-element array so every feature shares the array type
        // needed by F.array and posexplode; attributeTrendinessArr is already an array.
        dailyMetricsTrainingDataFeatures = coreFeatureArray
          .filterNot(_.contains("attributeTrendinessArr"))
          .foldLeft(dailyMetricsTrainingDataFeatures) (
            (memoDF: DataFrame, colName: String) =>
              memoDF.withColumn(colName, F.array(F.col(colName))))

        // Turns each feature into a name-plus-day column, e.g. position of "buy" on dayfrom 3
        // becomes "buy3". Pivoting over featureArray keeps only listed names, so unlisted pairs
        // such as "buy7" vanish. first with ignoreNulls takes one value per item, cluster and
        // column.
        dailyMetricsTrainingDataFeatures = dailyMetricsTrainingDataFeatures
          .withColumn("features", F.array(coreFeatureArray.head, coreFeatureArray.tail: _*))
          .select(
            F.col(STANDARD_COL_NAMES.ITEM_ID),
            F.col(STANDARD_COL_NAMES.ITEM_HIERARCHY),
            F.col("brickclusterid"),
            F.col("dayfrom"),
            F.posexplode(F.col("features")).as(Seq("pos", "features")))
          .withColumn("pos", F.concat(pos2FeatureUDF(F.col("pos")), F.col("dayfrom")))
          .groupBy(STANDARD_COL_NAMES.ITEM_ID, "brickclusterid")
          .pivot("pos", featureArray)
          .agg(F.first("features", ignoreNulls = true).cast("array<double>"))
          .persist

        DFToParquet.putDF(outputPath + "/TrainingDataWithColumnNames/" + algo.algoName + "/" + day, dailyMetricsTrainingDataFeatures)

        // Label is the buy count on the window's label date, with null buys counted as 0.
        val dailyMetricsTrainingDataLabels = dailyMetrics
          .filter(F.col(STANDARD_COL_NAMES.DATE) === trainDataLabelDate)
          .withColumn("buy", F.coalesce(F.col("buy"), F.lit(0.0F)))
          .select(STANDARD_COL_NAMES.ITEM_ID, "brickclusterid", "buy")

        // brickclusterid is dropped from the labels so the join does not duplicate it. The inner
        // join keeps only items that have both a label row and features. flattenCol then
        // concatenates every feature array into one flat list.
        val dailyMetricsTrainingData = dailyMetricsTrainingDataLabels
          .drop("brickclusterid")
          .join(dailyMetricsTrainingDataFeatures, Seq(STANDARD_COL_NAMES.ITEM_ID), "inner")
          .withColumnRenamed("buy", "label")
          .withColumn("allfeaturestemp", F.array(featureArray.head, featureArray.tail: _*))
          .withColumn("allfeatures", flattenCol()(F.col("allfeaturestemp")))
          .drop("allfeaturestemp")

        // One file per window, in its own day folder, so the wildcard read below gathers all
        // windows.
        DFToParquet.putDF(outputPath + "/TrainingData/" + algo.algoName + "/" + day, dailyMetricsTrainingData.coalesce(1))
      }

      // Fit data uses the most recent window ending today, built the same way as a training window
      // but with no label.
      var dailyMetricsFullFitDataBuild = dailyMetrics
        .filter(F.col(STANDARD_COL_NAMES.DATE).between(fitDataStartDate, currentDate))
        .withColumn("dayfrom", F.datediff(F.col(STANDARD_COL_NAMES.DATE), F.lit(fitDataStartDate)))

      dailyMetricsFullFitDataBuild = coreFeatureArray
        .filterNot(_.contains("attributeTrendinessArr"))
        .foldLeft(dailyMetricsFullFitDataBuild) (
          (memoDF: DataFrame, colName: String) =>
            memoDF.withColumn(colName, F.array(F.col(colName))))

      dailyMetricsFullFitDataBuild = dailyMetricsFullFitDataBuild
        .withColumn("features", F.array(coreFeatureArray.head, coreFeatureArray.tail: _*))
        .select(
          F.col(STANDARD_COL_NAMES.ITEM_ID),
          F.col("brickclusterid"),
          F.col("dayfrom"),
          F.posexplode(F.col("features")).as(Seq("pos", "features")))
        .withColumn("pos", F.concat(pos2FeatureUDF(F.col("pos")), F.col("dayfrom")))
        .groupBy(STANDARD_COL_NAMES.ITEM_ID, "brickclusterid")
        .pivot("pos", featureArray)
        .agg(F.first("features", ignoreNulls = true).cast("array<double>"))

      dailyMetricsFullFitDataBuild = dailyMetricsFullFitDataBuild
        .withColumn("allfeaturestemp", F.array(featureArray.head, featureArray.tail: _*))
        .withColumn("allfeatures", flattenCol()(F.col("allfeaturestemp")))
        .drop("allfeaturestemp")

      // Written and read straight back so later steps start from materialized data.
      DFToParquet.putDF(outputPath + "/TestingData/" + algo.algoName, dailyMetricsFullFitDataBuild)

      // Partitioned by cluster because each model later filters a single cluster.
      var dailyMetricsFullTrainingData = ParquetToDF.getDF(outputPath + "/TrainingData/" + algo.algoName + "/*")
        .repartition(F.col("brickclusterid"))

      var dailyMetricsFullFitData = ParquetToDF.getDF(outputPath + "/TestingData/" + algo.algoName)
        .repartition(F.col("brickclusterid"))

      // Counts rows per cluster and the percentage with zero label, e.g. 200 rows with 192 zeros
      // give 96.
      val productsPerBrickCluster = dailyMetricsFullTrainingData
        .groupBy("brickclusterid")
        .agg(F.count("brickclusterid").as("count"), F.sum(F.when(F.col("label") === 0, 1).otherwise(0)).as("brickZeroBuysCount"))
        .withColumn("brickZeroBuyRatio", F.col("brickZeroBuysCount") * 100.0 / F.col("count"))
        .persist

      // Trainable needs enough rows and under 95 percent zero labels; the next filter is its exact
      // complement, so each cluster lands in one set.
      val trainableBricks = productsPerBrickCluster
        .filter(F.col("count") >= HyperParams.SalesPredictionParams.minNumObservationsForTraining && F.col("brickZeroBuyRatio") < 95.0)
        .select("brickclusterid")

      val nonTrainableBricks = productsPerBrickCluster
        .filter(F.col("count") < HyperParams.SalesPredictionParams.minNumObservationsForTraining || F.col("brickZeroBuyRatio") >= 95.0)
        .select("brickclusterid")

      // Non-trainable clusters predict each item's average buys over the filtered daily metrics;
      // avg skips null buys.
      predictedSaleForNonTrainableBricks = dailyMetrics.join(F.broadcast(nonTrainableBricks), Seq("brickclusterid"), "inner")
        .groupBy("brickclusterid", STANDARD_COL_NAMES.ITEM_ID)
        .agg(F.avg("buy").as("prediction"))
        .persist

      dailyMetricsFullTrainingData = dailyMetricsFullTrainingData
        .join(F.broadcast(trainableBricks),
          Seq("brickclusterid"), "inner")

      dailyMetricsFullFitData = dailyMetricsFullFitData
        .join(F.broadcast(trainableBricks),
          Seq("brickclusterid"), "inner")

      val featuresWithoutAttr = featureArray.filterNot(_.contains("attributeTrendinessArr"))
      // Position of the trendiness column in featureArray, or -1 when the variation has none.
      val attrPos = featureArray.indexWhere(_.contains("attributeTrendinessArr"))
      // Spark names each aggregate "stddev(col)", which stdDevColNames reproduces to gather the
      // results in featuresWithoutAttr order.
      val stddevFeatures = featuresWithoutAttr.map(_ -> "stddev").toMap
      val stdDevColNames = featuresWithoutAttr.map("stddev(" + _ + ")")

      // getItem(0) unwraps each one-element array to a scalar before the per-cluster stddev.
      val brickWithValidFeatures = featuresWithoutAttr
        .foldLeft(dailyMetricsFullTrainingData) (
          (memoDF: DataFrame, colName: String) =>
            memoDF.withColumn(colName, F.col(colName).getItem(0)))
        .groupBy("brickclusterid")
        .agg(stddevFeatures)
        .withColumn("temp", F.array(stdDevColNames.head, stdDevColNames.tail: _*))
        .select("brickclusterid", "temp")
        .withColumn("validColsInd", getValidFeatureColumns(featuresWithoutAttr, featureArray)(F.col("temp")))
        .select("brickclusterid", "validColsInd")
        .persist

      /* Generates feature vectors by removing constant values,
       including values which have low standard deviation as they do not have enough prediction power */
      dailyMetricsFullTrainingData = dailyMetricsFullTrainingData
        .join(F.broadcast(brickWithValidFeatures),
          Seq("brickclusterid"), "inner")
        .withColumn("features", generateFeatureVector()(F.col("allfeatures"),
          expandValidColsInd(attrPos, featureArray.length)(F.size(F.col("allfeatures")), F.col("validColsInd"))))
        .select(STANDARD_COL_NAMES.ITEM_ID, "brickclusterid", "features", "label")

      // Applies the same per-cluster slot selection to the fit rows, so their vectors line up with
      // the trained coefficients; clusters absent from brickWithValidFeatures drop out.
      dailyMetricsFullFitData = dailyMetricsFullFitData
        .join(F.broadcast(brickWithValidFeatures),
          Seq("brickclusterid"), "inner")
        .withColumn("features", generateFeatureVector()(F.col("allfeatures"),
          expandValidColsInd(attrPos, featureArray.length)(F.size(F.col("allfeatures")), F.col("validColsInd"))))
        .select(STANDARD_COL_NAMES.ITEM_ID, "brickclusterid", "features")

      // The scaler is fitted on training and fit vectors together, so both are scaled alike.
      if (algo.applyScaling) {
        val dailyMetricsFullData = dailyMetricsFullTrainingData
          .select("features")
          .union(dailyMetricsFullFitData
            .select("features"))

        val scalerModel = scaler.fit(dailyMetricsFullData)

        dailyMetricsFullTrainingData = scalerModel.transform(dailyMetricsFullTrainingData)
          .drop("features")
          .withColumnRenamed("scaledFeatures", "features")

        dailyMetricsFullFitData = scalerModel.transform(dailyMetricsFullFitData)
          .drop("features")
          .withColumnRenamed("scaledFeatures", "features")

      }

      dailyMetrics.unpersist()
      // Persisted because every cluster below filters these frames again.
      dailyMetricsFullFitData.persist
      dailyMetricsFullTrainingData.persist

      // Collected so the driver can skip clusters missing either training or fit rows.
      val trainingDataBricksList = dailyMetricsFullTrainingData.select("brickclusterid").distinct.collect.map(_.getString(0))
      val fitDataBricksList = dailyMetricsFullFitData.select("brickclusterid").distinct.collect.map(_.getString(0))

      // Models are fitted only for variation names containing "GLR".
      if (algo.algoName.contains("GLR")) {
        val glr = new GeneralizedLinearRegression()
          .setFamily(HyperParams.SalesPredictionParams.family)
          .setLink(HyperParams.SalesPredictionParams.linkFunction)
          .setLabelCol("label")
          .setFeaturesCol("features")
          .setMaxIter(HyperParams.SalesPredictionParams.glrMaxIterations)
          .setRegParam(HyperParams.SalesPredictionParams.regularizationParam)

        for (brickArray <- parBricks) {
          brickArray.foreach { b =>
            if (trainingDataBricksList.contains(b) && fitDataBricksList.contains(b)) {
              val dailyMetricsBrickTrainingData = dailyMetricsFullTrainingData.filter(F.col("brickclusterid") === b)
              val dailyMetricsBrickFitData = dailyMetricsFullFitData.filter(F.col("brickclusterid") === b)

              // One model per cluster, all sharing the same glr settings.
              val glrModel = glr.fit(dailyMetricsBrickTrainingData)

              val weights = glrModel.coefficients.toArray
              // Coefficients follow that cluster's selected slots, so their number can differ
              // between clusters.
              HdfsUtils.writeObject(weights, outputPath + "/Weightages/" + algo.algoName + "/" + b)

              val brickPredictedSale = glrModel.transform(dailyMetricsBrickFitData)
                .select("brickclusterid", STANDARD_COL_NAMES.ITEM_ID, "prediction")

              DFToParquet.putDF(outputPath + "/Predictions/" + algo.algoName + "/" + b,
                brickPredictedSale.coalesce(1))

            }
          }
        }


      }

      // Gathers every per-cluster prediction folder written above.
      predictedSaleForTrainableBricks = ParquetToDF.getDF(outputPath + "/Predictions/" + algo.algoName + "/*")

      // union matches columns by position; both sides are brickclusterid, item id, prediction,
      // then type. Splitting "B1_3" gives hierarchy "B1" and cluster "3".
      predictedSale = predictedSaleForNonTrainableBricks
        .withColumn("type", F.lit("average"))
        .union(predictedSaleForTrainableBricks.withColumn("type", F.lit("training")))
        .withColumn("tempArr", F.split(F.col("brickclusterid"), "_"))
        .withColumn(STANDARD_COL_NAMES.ITEM_HIERARCHY, F.col("tempArr").getItem(0))
        .withColumn(STANDARD_COL_NAMES.CLUSTERID, F.col("tempArr").getItem(1))

      // Left join from live products means products without a prediction get 0. Rank is over all
      // rows at once, ties broken arbitrarily. Score is (N - Rank) / N, e.g. 1000 products and
      // rank 1 give 0.999.
      predictedSale = productAttributes
        .select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.ITEM_HIERARCHY)
        .join(F.broadcast(predictedSale), Seq(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.ITEM_HIERARCHY), "left")
        .filter(F.col(STANDARD_COL_NAMES.ITEM_HIERARCHY).isNotNull)
        .select(
          F.col(STANDARD_COL_NAMES.ITEM_ID),
          F.col(STANDARD_COL_NAMES.ITEM_HIERARCHY),
          F.col(STANDARD_COL_NAMES.CLUSTERID),
          F.col("prediction").as("predictedProductSales"),
          F.col("type")
        ).na.fill(0.0, Seq("predictedProductSales"))
        .withColumn("Rank", F.row_number()
          .over(Window.orderBy(F.col("predictedProductSales").desc))
          .cast(DoubleType))
        .withColumn("productRelevanceScoreAtBrick",
          (F.lit(numberOfProducts) - F.col("Rank")) / F.lit(numberOfProducts))
        .select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.ITEM_HIERARCHY, STANDARD_COL_NAMES.CLUSTERID,
          "productRelevanceScoreAtBrick", "predictedProductSales", "type")
        .repartition(F.col(STANDARD_COL_NAMES.ITEM_HIERARCHY))

      DFToParquet.putDF(outputPath + "/PLPRelevance/" + algo.algoName, predictedSale)

    }
  }

  /**
   * NaN stddevs, as from a single-row cluster, count as 0 and so fall below the threshold. Returns
   * the featureArray indexes not flagged; the trendiness column is never flagged. E.g. [pdp0,
   * mrp7, attr] with stddevs [0.5, 0.0] gives [0, 2].
   */
  def getValidFeatureColumns(featuresWithoutAttr: Array[String], featureArray: Array[String]): UserDefinedFunction =
    F.udf((stddev: Seq[Double]) => {
      val stddevValidValues = stddev.map(x => if (!x.isNaN && x != null) x else 0.0)
      val nonZeroStdDevInd = stddevValidValues.zip(featuresWithoutAttr).filter(_._1 < stdDevThresholdForValidFeatures).map(_._2)
      featureArray
        .map(x => nonZeroStdDevInd.contains(x))
        .zipWithIndex
        .filter(!_._1)
        .map(x => x._2)
    })

  /**
   * Maps column positions in featureArray to positions in the flattened feature array, where the
   * attributeTrendinessArr column at attrPos spans (total - numCols + 1) slots.
   */
  private def expandValidColsInd(attrPos: Int, numCols: Int): UserDefinedFunction =
    // Example: numCols 3, attrPos 1 and total 6 give extra 3, so ind [1, 2] becomes [1, 2, 3, 4,
    // 5].
    F.udf((total: Int, ind: Seq[Int]) => {
      val extra = total - numCols
      ind.flatMap(i =>
        if (attrPos < 0 || i < attrPos) Seq(i)
        else if (i == attrPos) (attrPos to attrPos + extra).toSeq
        else Seq(i + extra))
    })

  /**
   * Picks the flattened values at the given indexes; collect uses the Seq as a partial function,
   * so an index past its end is skipped.
   */
  def generateFeatureVector(): UserDefinedFunction = F.udf((featureValues: Seq[Double], ind: Seq[Int]) =>
    Vectors.dense(
      ind.collect(featureValues).toArray
    )
  )

  /**
   * Every result is already written during doTransformations.
   */
  override def save(): Unit = {
    // No need to be implemented as already taken care of!
  }

  /**
   * A null array with a known length becomes zeros of that length; otherwise NaN entries become
   * 0.0. Rows with length -1 are filtered out before this runs.
   */
  def convertNaNtoZero(): UserDefinedFunction = F.udf((l: Int, arr: Seq[Double]) =>
    if (arr == null && l != -1){
      Array.ofDim[Double](l).toSeq
    } else{
      arr.map(x => if (!x.isNaN && x!=null) x else 0.0)
    }
  )

  /**
   * Each entry is a one-element array for a scalar feature or the trendiness array; a null entry
   * or [null] becomes [0.0], so every feature keeps at least one slot before flattening.
   */
  def flattenCol(): UserDefinedFunction = F.udf((features : Seq[Seq[Double]]) => {
    val z = features.map(
      x => if(x!=null && (x.length != 1 || !x.contains(null)))
        x
      else
        Seq(0.0))
    z.flatten
  })
}
