/*
 * Prepares demand-forecast training data. It reads processed temporal features, optionally keeps
 * only the listed bricks and zero-fills nulls in columns with the given prefixes. It then applies
 * the configured log or power transforms to lagged and non-lagged columns, adds a log-scaled sales
 * column, optionally buckets the target and subsamples zero-sales rows. Finally it splits the rows
 * by date into train, validation and test parquet outputs. setArguments fills the private vars
 * that load and doTransformations read, and save writes the splits that doTransformations assigns.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.extract

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.retail.usecases.demandforecast.Utils.{bucketizeFeature, getColumnsWithPrefix, sampleZeroSales, setTempDir, transformLags}
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions.{col, lit, log, pow}

object NormalizeAndSplitTimeSeries extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * The sampled data is persisted under this directory, and save deletes it once all three splits
   * are written.
   */
  private val tempDir = setTempDir(this.getClass)

  private var processedTemporalFeatures: DataFrame = _

  private var unsampledTrain: DataFrame = _
  private var trainDs: DataFrame = _
  private var valDs: DataFrame = _
  private var testDs: DataFrame = _

  private var valDateRange: Array[String] = _
  private var testDateRange: Array[String] = _


  private var filterBricks: Array[String] = _
  private var replaceNullsPrefixColumns: Array[String] = _
  private var bucketizeTargetSales: Boolean = _
  private var separateZeroBucket: Boolean = _
  private var targetSalesBuckets: Array[Double] = _
  private var productLevel: String = _
  private var bucketizeBy: String = _
  private var targetBucketsColumn: String = _
  private var sampleSizeZeroSales: Double = _
  /**
   * Each tuple is (transform name, base, columns), built by getNormParameterDict, so a key "log_2"
   * becomes ("log", 2.0, columns).
   */
  private var normalizationParameters: Iterable[(String, Double, Array[String])] = _
  private var normalizationParametersNonLagged: Iterable[(String, Double, Array[String])] = _

  val spark: SparkSession = SparkConfig.getSparkSession()

  override def setArguments(): Unit = {
    productLevel = setArgument("product_level", Constants.STANDARD_COL_NAMES.PRODUCTSKU,
      inArray(Array(Constants.STANDARD_COL_NAMES.PRODUCTSKU, Constants.STANDARD_COL_NAMES.ITEM_ID)))
    filterBricks = setArgument[Array[String]]("filter_bricks", Array.empty[String])
    valDateRange = setArgument("val_date_range", Array("2023-05-01", "2023-06-01"))
    testDateRange = setArgument("test_date_range", Array("2023-07-01", "2023-07-01"))
    bucketizeTargetSales = setArgument("bucketize_target_sales", true)
    bucketizeBy = setArgument("bucketize_by", "sales")
    separateZeroBucket = setArgument("separate_zero_bucket", true)
    targetSalesBuckets = setArgument("target_sale_buckets", Array(20.0, 68.0, 123.0, 201.0))
    targetBucketsColumn = setArgument("target_buckets_column", "targetBucket")
    replaceNullsPrefixColumns = setArgument[Array[String]]("replace_nulls_prefix_columns", Array.empty[String])
    normalizationParameters = getNormParameterDict()
    normalizationParametersNonLagged = getNormParameterDict(keyString = "apply_func_keys_non_lagged",
      valueString="apply_func_values_non_lagged")
    // Fraction between 0 and 1 passed to sampleZeroSales.
    sampleSizeZeroSales = setArgument[Double]("sample_size_zero_sales", 0.05 , inRange(0, 1))
    // Runs last because it reads both parameter dictionaries and both date ranges set above.
    checkParameters()
  }

  override def load(): Unit = {
    processedTemporalFeatures = ParquetToDF.getDF(setInputPath("processed_temporal_features", taskConfigs))
  }

  override def doTransformations(): Unit = {
    import spark.implicits._
    // The inner join keeps only rows whose SIMILAR_GROUP_LEVEL appears in filterBricks, and a
    // brick listed twice duplicates its rows.
    if (filterBricks.nonEmpty)
      processedTemporalFeatures = processedTemporalFeatures
        .join(filterBricks.toSeq.toDF(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL),
          Seq(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL))
        .repartition(210)

    // Nulls become 0.0 before the transforms, so a log transform maps them to log(1 + 0) = 0.
    processedTemporalFeatures = processedTemporalFeatures.na.fill(0.0,
      getColumnsWithPrefix(processedTemporalFeatures, replaceNullsPrefixColumns: _*))

    processedTemporalFeatures = normalizationParameters.foldLeft(processedTemporalFeatures) {
      (accDF, t) =>
        val (transformation, transformationParam, toApplyColumns) = t
        val f = transformation match {
          // With "log_2", a value of 3 becomes log2(1 + 3) = 2.
          case "log" => (e: String) => log(transformationParam, lit(1.0) + col(e))
          // Every name other than "log" is treated as power, so "power_10" turns 2 into 10^2 - 1 =
          // 99, and checkParameters rejects other names up front.
          case _ => (e: String) => pow(transformationParam, e) - lit(1.0)
        }
        accDF.transform(transformLags(f, toApplyColumns: _*))
    }

    // Applies the same two formulas directly to the named columns, overwriting each column in
    // place, instead of going through transformLags.
    processedTemporalFeatures = normalizationParametersNonLagged.foldLeft(processedTemporalFeatures) {
      (accDF, t) =>
        val (transformation, transformationParam, toApplyColumns) = t
        transformation match {
          case "log" => toApplyColumns.foldLeft(accDF)((nestAccDF, toApplyColumn) =>
            nestAccDF.withColumn(toApplyColumn, log(transformationParam, lit(1.0) + col(toApplyColumn))))
          case _ => toApplyColumns.foldLeft(accDF)((nestAccDF, toApplyColumn) =>
            nestAccDF.withColumn(toApplyColumn, pow(transformationParam, toApplyColumn) - lit(1.0)))
        }
    }

    // Always added whatever the configuration says, so sales of 7 give log2(8) = 3.
    processedTemporalFeatures = processedTemporalFeatures.withColumn("salesLogNorm", log(2, lit(1) + col("sales")))

    // Writes bucket indices of the bucketizeBy column into targetBucketsColumn, using the
    // boundaries built by transformSplits.
    if (bucketizeTargetSales) {
      processedTemporalFeatures = processedTemporalFeatures
        .transform(bucketizeFeature(bucketizeBy,
          transformSplits(targetSalesBuckets, separateZeroBucket), outFeature = targetBucketsColumn))
    }

    //    no need to persist before sampling, sample then persist
    val sampledInput = processedTemporalFeatures.transform(sampleZeroSales(sampleSizeZeroSales))
    // Persisting once lets the three date filters below reuse the same sample rather than
    // recompute it.
    val sampledDs = sampledInput.transform(DataFrameUtil.persistToHDFS(s"${tempDir}intermediate1"))

    // Train takes every date before the validation start, while validation and test are inclusive
    // ranges, so dates between the two ranges land in no split.
    val trainFilter = col(Constants.STANDARD_COL_NAMES.DATE) < valDateRange(0)

    val valFilter = col(Constants.STANDARD_COL_NAMES.DATE) >= valDateRange(0) &&
      col(Constants.STANDARD_COL_NAMES.DATE) <= valDateRange(1)

    val testFilter = col(Constants.STANDARD_COL_NAMES.DATE) >= testDateRange(0) &&
      col(Constants.STANDARD_COL_NAMES.DATE) <= testDateRange(1)

    // Built from the data before zero-sales sampling, unlike the three saved splits.
    unsampledTrain = processedTemporalFeatures.filter(trainFilter)
    trainDs = sampledDs.filter(trainFilter)
    valDs = sampledDs.filter(valFilter)
    testDs = sampledDs.filter(testFilter)
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("train_ds", "Train", taskConfigs), trainDs)
    DFToParquet.putDF(setOutputPath("val_ds", "Val", taskConfigs), valDs)
    DFToParquet.putDF(setOutputPath("test_ds", "Test", taskConfigs), testDs)
    // Runs after the writes because each split is read from the persisted data under tempDir.
    HdfsUtils.delete(tempDir)
  }

  // split boundaries as strings, starting at 0.0 and ending with an open upper bound
  private def transformSplits(splits: Array[Double], separateZeroBucket: Boolean): Seq[String] = {
    // Zeros are dropped because 0.0 is always prepended as the first boundary.
    val orderedSplits = splits.sorted.filterNot(_ == 0.0)
    // With the defaults this gives 0.0, 1e-30, 20.0, 68.0, 123.0, 201.0 and infinity, and the tiny
    // second boundary puts exact zero sales in a bucket of their own.
    if (separateZeroBucket) Seq("0.0", "1e-30") ++ orderedSplits.map(_.toString) :+ "Float('Infinity')"
    else "0.0" +: orderedSplits.map(_.toString) :+ "Float('Infinity')"
  }

  private def getNormParameterDict(keyString: String = "apply_func_keys",
                           valueString: String = "apply_func_values"): Iterable[(String, Double, Array[String])] = {
    val extractFunctionInfo = (key: String) => {
      val parts = key.split("_")
      (parts(0), parts(1).toDouble)
    }
    val keys = setArgument[Array[String]](keyString, Array.empty[String])
    // Keys and values are paired by position, and pairs past the shorter array are dropped.
    // Grouping means keys ["log_2", "log_2", "power_10"] with values ["a", "b", "c"] yield ("log",
    // 2.0, [a, b]) and ("power", 10.0, [c]).
    val groupedValues = keys.zip(setArgument[Array[String]](valueString, Array.empty[String]))
      .groupBy(_._1)
      .mapValues(_.map(_._2))
      .toArray

    groupedValues.map {
      case (key, value) =>
        // A key with no "_" or a non-numeric part after it throws here while the arguments are
        // being set.
        val (funcName, funcValue) = extractFunctionInfo(key)
        (funcName, funcValue, value)
    }
  }


  /**
   * The date check compares strings, which matches calendar order only for zero-padded yyyy-MM-dd
   * values like the defaults.
   */
  private def checkParameters(): Unit = {
    require(normalizationParameters.isEmpty
      || (normalizationParameters.map{case (tranformationType, _, _) => Seq("power", "log").contains(tranformationType)}.reduce(_ && _)),
      s"transformationType can only take 'power' or 'log', found $normalizationParameters")
    require(normalizationParametersNonLagged.isEmpty
      || (normalizationParametersNonLagged.map{case (tranformationType, _, _) => Seq("power", "log").contains(tranformationType)}.reduce(_ && _)),
      s"normalizationParametersNonLagged can only take 'power' or 'log', found $normalizationParametersNonLagged")
    require(valDateRange.length == 2 && testDateRange.length == 2,
      s"Both valDateRange and testDateRange must be of length 2 length, found(${valDateRange.length}, ${testDateRange.length})")
    require(valDateRange(1) < testDateRange(0), s"valDateRange and testDateRange must be non-overlapping, found val-${valDateRange(1)}, test-${testDateRange(0)}")
  }
}
