/*
 * Builds extra sales rows for each target month in augmentationConfig and writes them together
 * with the original sales. The phases share state through the object's fields, so they must run in
 * order: setArguments, then load, then doTransformations, then save. Sales of operational stores
 * are padded with zero rows, trimmed to months after each article's first sale, and tagged with
 * REGION. Each configured algorithm, either a gaussian sample over past months or a weighted
 * average over the same calendar month, then estimates the augment columns at its level. The
 * estimates are combined by normalised algorithm weight per primary key and appended to the input
 * rows.
 */
package ai.couture.obelisk.fmcg.predict.quantity

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil, DateTimeUtil}
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.fmcg.utils.Commons
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{Column, DataFrame}

/**
 * This job augments sales data for the configured target dates,
 * using gaussian sampling and weighted averages over past sales.
 */
object AugmentSales extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Every intermediate result is persisted under this directory, and save deletes it after the
   * output is written.
   */
  private val tempDir: String = Commons.setTempDir(this.getClass)
  /**
   * Both columns are added to each algorithm's output; applyWeights reads ALGO_WEIGHT to blend the
   * algorithms.
   */
  private val ALGO_NAME: String = "algo_name"
  private val ALGO_WEIGHT: String = "algo_weight"

  private var sales: DataFrame = _
  private var stores: DataFrame = _
  /**
   * Set to the raw input in load, then replaced by the union of new and original rows in
   * doTransformations.
   */
  private var augmentedSales: DataFrame = _

  private var augmentColumns: Array[String] = _
  private var primaryKeySales: Array[String] = _
  private var writeColumns: Array[String] = _
  private var requiredColumns: Array[String] = _
  private var optionalColumns: Array[String] = _
  private var optionalColumnsKey: Array[String] = _
  private var augmentationConfig: Map[String, Array[Map[String, Any]]] = _

  override def setArguments(): Unit = {
    primaryKeySales =
      setArgument("primary_keys_sales", Array(MONTH, STORE_ID, ARTICLE_ID), args = taskConfigs)

    augmentColumns =
      setArgument("augment_columns", Array[String](), args = taskConfigs)

    optionalColumnsKey =
      setArgument("optional_columns_key", Array[String](), args = taskConfigs)

    // The configuration is fixed here, not read from taskConfigs. Keys are target dates in
    // yyyy-MM-dd form, and augmentData casts each value, so types must match exactly: an
    // algo_weight written as 1 instead of 1.0 fails that cast. With four entries of weight 1.0,
    // each counts for 0.25 wherever all four produce a row.
    augmentationConfig =
      Map(
        "2024-01-01" -> Array(
          Map(
            "algo_name" -> "gaussian_sample",
            "algo_weight" -> 1.0,
            "level" -> Array(STORE_ID, ARTICLE_ID),
            "k" -> 10
          ),
          Map(
            "algo_name" -> "gaussian_sample",
            "algo_weight" -> 1.0,
            "level" -> Array(REGION, ARTICLE_ID),
            "k" -> 10
          ),
          Map(
            "algo_name" -> "weighted_avg",
            "algo_weight" -> 1.0,
            "level" -> Array(STORE_ID, ARTICLE_ID),
            "future" -> true
          ),
          Map(
            "algo_name" -> "weighted_avg",
            "algo_weight" -> 1.0,
            "level" -> Array(REGION, ARTICLE_ID),
            "future" -> true
          )
        )
      )
  }

  override def load(): Unit = {
    // The status match is case-insensitive, so only operational stores are kept for filtering and
    // region lookup.
    stores = ParquetToDF.getDF(setInputPath("store_master", args = taskConfigs))
      .filter(lower(col(STORE_STATUS)) === "operational")

    sales = ParquetToDF.getDF(setInputPath("sales_master", args = taskConfigs))

    // Taken before sales is narrowed, so the output keeps the full input schema and column order.
    writeColumns = sales.columns
    requiredColumns = primaryKeySales ++ augmentColumns
    // Every other input column is carried over to augmented rows through the optionalColumnsKey
    // join, or left null when no key is configured.
    optionalColumns = writeColumns.diff(requiredColumns)
    // This copy of the untouched input is later unioned with the new rows and is the source for
    // optional column values and types.
    augmentedSales = sales
  }

  override def doTransformations(): Unit = {
    // If either is empty, augmentedSales stays the input and save writes it unchanged.
    if (augmentColumns.nonEmpty && augmentationConfig.nonEmpty) {
      // Persisted because this narrowed sales frame is read again as the first-sale reference
      // below.
      sales = sales
        .filter(Commons.nonZeroSalesFilter)
        .join(broadcast(stores.select(STORE_ID)), Seq(STORE_ID))
        .select(requiredColumns.head, requiredColumns.tail: _*)
        .transform(DataFrameUtil.persistToHDFS(tempDir + "sales")(_))

      // The arguments ask for missing (MONTH, STORE_ID) and ARTICLE_ID combinations to be added
      // with 0.0 in each augment column, so months without sales can enter the averages.
      val zeroFSales = sales
        .transform(Utils.fillMissingTuples(
          leftTuples = Array(MONTH, STORE_ID),
          rightTuples = Array(ARTICLE_ID),
          tempDir = Option(tempDir),
          newColumnExprs = Option(augmentColumns.map(x => (x, lit(0.0))).toMap)
        ))
        .transform(DataFrameUtil.persistToHDFS(tempDir + "zeroFSales")(_))

      // REGION is joined because region-level configurations group by it.
      val zeroFSalesFiltered = zeroFSales
        //Filter sales before the first sale of an article.
        .transform(Utils.filterLevelOnlyAfterFirstSale(
          salesDF = sales,
          level = Array[String](),
          filterColumn = MONTH,
          groupColumn = ARTICLE_ID,
          dateColumn = MONTH
        ))
        .join(stores.select(STORE_ID, REGION), Seq(STORE_ID), "left")
        .transform(DataFrameUtil.persistToHDFS(tempDir + "zeroFSalesFiltered")(_))

      // The algorithm outputs are merged into one row per primary key. MONTH comes back as the
      // target date string, so it is cast to the input type for the union.
      val weightedAggAugmentedSales = zeroFSalesFiltered
        .transform(augmentData(augmentationConfig))
        .transform(DataFrameUtil.persistToHDFS(tempDir + "AugmentedSales")(_))
        .transform(applyWeights(primaryKeySales, ALGO_WEIGHT, augmentColumns))
        .withColumn(MONTH, col(MONTH)
          .cast(sales.schema(MONTH).dataType)
        ).transform(DataFrameUtil.persistToHDFS(tempDir + "weightedAggAugmentedSales")(_))

      var augmentedSalesDF = weightedAggAugmentedSales

      // With no join key, optional columns become nulls typed from the original schema.
      if (optionalColumns.nonEmpty && optionalColumnsKey.isEmpty) {
        augmentedSalesDF = optionalColumns.foldLeft(augmentedSalesDF)((df, c) =>
          df.withColumn(c, lit(null).cast(augmentedSales.schema(c).dataType)))
      } else if (optionalColumns.nonEmpty) {
        // Left join to the distinct original values; a key matching several distinct value sets
        // would multiply rows.
        val selectCols = optionalColumnsKey ++ optionalColumns
        augmentedSalesDF = augmentedSalesDF
          .join(
            augmentedSales.select(selectCols.head, selectCols.tail: _*).distinct(),
            optionalColumnsKey,
            "left"
          )
          .transform(DataFrameUtil.persistToHDFS(tempDir + "augmentedSalesDF")(_))
      }
      // Fails the job if the optional-column join changed the row count.
      assert(augmentedSalesDF.count() == weightedAggAugmentedSales.count())

      // Union matches columns by position, so both sides are selected in writeColumns order.
      augmentedSales = augmentedSalesDF
        .select(writeColumns.head, writeColumns.tail: _*)
        .union(augmentedSales.select(writeColumns.head, writeColumns.tail: _*))
    }
  }

  override def save(): Unit = {

    DFToParquet
      .putDF(setOutputPath(
        key = "augmented_sales_master",
        "AugmentedSalesMaster",
        args = taskConfigs
      ))(augmentedSales)
    HdfsUtils.delete(tempDir)
  }

  /** Apply weights to the columns mentioned in the column Array applyCols */
  private def applyWeights(primaryCols: Array[String],
                           weightCol: String,
                           applyCols: Array[String])(data: DataFrame
                          ): DataFrame = {
    // The helper column name must be free, otherwise it would overwrite an input column.
    assert(!data.columns.contains("weight_sum"))
    val weightWindow = Window.partitionBy(primaryCols.head, primaryCols.tail: _*)

    // Each algorithm weight is divided by the total weight of its primary key. For example, two
    // rows with weight 1.0 and quantities 10 and 20 get 0.5 each, which gives 15. A key produced
    // by one algorithm takes its value in full.
    val transformed = data
      .withColumn("weight_sum", sum(weightCol).over(weightWindow))
      .withColumn(weightCol, col(weightCol) / col("weight_sum"))

    // Grouping by primaryCols drops REGION and the algorithm columns, leaving keys and summed
    // values.
    val aggExprs = applyCols.map(x => sum(x) as x)
    applyCols.foldLeft(transformed)(
      (df, column) =>
        df.withColumn(column, col(column) * col(weightCol))
    ).groupBy(primaryCols.head, primaryCols.tail: _*)
      .agg(aggExprs.head, aggExprs.tail: _*)
  }

  /**
   * Augment the Sales Data
   */
  private def augmentData(augmentationConfig: Map[String, Array[Map[String, Any]]])(data: DataFrame): DataFrame = {

    // Each target date yields the union of its algorithm outputs, and then all dates are unioned.
    // reduce needs a non-empty collection; the caller only calls this with a non-empty config.
    augmentationConfig.map {
      case (targetDate, configArray) => {
        configArray.zipWithIndex.map { case (config, index) => {
          // asInstanceOf throws a ClassCastException at runtime when a config value has the wrong
          // type.
          val algoName = config("algo_name").asInstanceOf[String]
          val algoWeight = config("algo_weight").asInstanceOf[Double]
          val level = config("level").asInstanceOf[Array[String]]
          val augmentedDF = algoName match {
            case "gaussian_sample" => {
              val k = config("k").asInstanceOf[Int]
              data.transform(gaussianSampleOverK(
                targetDate = targetDate,
                k = k,
                fillCols = augmentColumns,
                level = level,
                saveDir = tempDir
              ))
            }
            case "weighted_avg" => {
              val future = config("future").asInstanceOf[Boolean]
              // getWAvgOverSamePeriod reads a "weight" column right after this function, so it
              // must add one, presumably from the "days" and "totalDays" columns created there.
              val wAvgFunc: DataFrame => DataFrame = Utils.calculateWeights("exponential", 2.7182)(_)
              data.transform(wAvgOverSamePeriod(
                targetDate = targetDate,
                future = future,
                fillCols = augmentColumns,
                wAvgFunc = wAvgFunc,
                level = level,
                saveDir = tempDir
              ))
            }
            // Unknown algorithm names stop the job with an empty message.
            case _ => throw new IllegalArgumentException("")
          }

          // The join uses whichever of REGION and STORE_ID the output has. Store-level rows only
          // gain REGION, but a region-level row is repeated for every operational store in that
          // region. The index in the persist path keeps each algorithm's output separate.
          augmentedDF
            .withColumn(MONTH, lit(targetDate))
            .join(
              broadcast(stores.select(REGION, STORE_ID)),
              Array(REGION, STORE_ID)
                .intersect(augmentedDF.columns)
            )
            .select(REGION, requiredColumns: _*)
            .withColumn(ALGO_NAME, lit(algoName))
            .withColumn(ALGO_WEIGHT, lit(algoWeight))
            .transform(DataFrameUtil.persistToHDFS(
              tempDir + s"augmentedDF/targetDate=$targetDate/$index"
            )(_))
        }
        }.reduce(_ union _)
      }
    }.reduce(_ union _)
  }

  /**
   * Converts the values of the mentioned columns to zero, which are less than Zero.
   */
  private def convertLtZeroToZero(columns: Array[String])(data: DataFrame): DataFrame = {
    // A null value makes the condition null, so it falls to otherwise and stays null.
    columns.foldLeft(data)((df, e) =>
      df.withColumn(e, when(col(e) < 0, lit(0.0)).otherwise(col(e))))
  }

  /**
   * Creates a sample distribution for the fillCols on the basis of the month.
   **/
  private def gaussianSampleOverK(targetDate: String,
                                  k: Int,
                                  fillCols: Array[String],
                                  level: Array[String],
                                  saveDir: String,
                                  convertNegToZeroColumns: Array[String] = Array(NET_AMOUNT, TOTAL_QUANTITY)
                                 )(data: DataFrame): DataFrame = {
    // Rows with a null in any fill column are dropped. Only NET_AMOUNT and TOTAL_QUANTITY, when
    // they are among the fill columns, are clipped at zero.
    data.transform(getGaussianSampleOverK(targetDate, k, fillCols, level))
      .filter(fillCols.map(e => col(e).isNotNull).reduce(_ && _))
      .transform(convertLtZeroToZero(fillCols.intersect(convertNegToZeroColumns)))
      .transform(DataFrameUtil.persistToHDFS(
        saveDir + s"getGaussianSampleOverK/targetDate=$targetDate"
      )(_))
  }

  /**Calculates the weights and other attributes for applyig weighted average on fillCols ,
   * based on the targetDate and the weights provided by the wAvgFunc.
   * */
  private def wAvgOverSamePeriod(targetDate: String,
                                 future: Boolean,
                                 wAvgFunc: DataFrame => DataFrame,
                                 fillCols: Array[String],
                                 level: Array[String],
                                 saveDir: String
                                )(data: DataFrame): DataFrame = {
    // Same null filter as the gaussian path, but values are not clipped.
    data.transform(getWAvgOverSamePeriod(targetDate, future, wAvgFunc, fillCols, level, saveDir))
      .filter(fillCols.map(e => col(e).isNotNull).reduce(_ && _))
      .transform(DataFrameUtil.persistToHDFS(
        saveDir + s"getWAvgOverSamePeriod/targetDate=$targetDate"
      )(_))
  }

  /**Filters k months from a specific month, aggregates them to month level, calculates the mean, std of resulting dataFrame,
   * and creates a sample distribution for the fillCols on the basis of the month.
   * @return Sales data after picking values up from calculated distribution.
   * */
  private def getGaussianSampleOverK(targetDate: String,
                                     k: Int,
                                     fillCols: Array[String],
                                     level: Array[String]
                                    )(data: DataFrame): DataFrame = {
    // Zero is rejected. The bounds use offsets k.signum and k and are then sorted, so between
    // works for either sign; with k = 10 the offsets are 1 and 10.
    require(k != 0)
    val filterDates = Array(
      DateTimeUtil.getOldMonthDateFromHere(k.signum, targetDate, "yyyy-MM-dd", "yyyy-MM-dd"),
      DateTimeUtil.getOldMonthDateFromHere(k, targetDate, "yyyy-MM-dd", "yyyy-MM-dd")
    ).sorted

    // Two stages follow: sums per month and level, then the mean and sample stddev of those
    // monthly sums per level. Only months present in data count.
    val groupAggExprs = fillCols.map(e => sum(e) as e)
    val sampleMaps = fillCols.map(e => e -> Map(
      "mean" -> mean(e).as(s"${e}_mean"),
      "stddev" -> stddev(e).as(s"${e}_stddev")
    ))
    val aggExprs = sampleMaps.map { case (_, map) => map.values.toArray }.flatten
    val aggData = data.filter(col(MONTH).between(filterDates(0), filterDates(1)))
      .groupBy(MONTH, level: _*)
      .agg(groupAggExprs.head, groupAggExprs.tail: _*)
      .groupBy(level.head, level.tail: _*)
      .agg(aggExprs.head, aggExprs.tail: _*)

    // Each fill column becomes a sample built from its mean and stddev. The helper columns are
    // dropped, leaving the level and fill columns.
    sampleMaps.foldLeft(aggData) {
      case (data, (e, map)) => data.withColumn(
        e, Utils.getGaussianSample(
          col(s"${e}_mean"), col(s"${e}_stddev")
        ))
        .drop(s"${e}_mean", s"${e}_stddev")
    }
  }

  /**
   * Filters the data of the same calendar month as targetDate,
   * provides the weights to those values using wAvgFunc and then
   * calculates the weighted value on the basis of future.
   * @return
   * Sales columns with weighted values.
   * */
  private def getWAvgOverSamePeriod(targetDate: String,
                                    future: Boolean,
                                    wAvgFunc: DataFrame => DataFrame,
                                    fillCols: Array[String],
                                    level: Array[String],
                                    saveDir: String
                                   )(data: DataFrame): DataFrame = {
    // With future true the latest month gets days 1; otherwise the earliest does.
    val order: String => Column = if (future) desc else asc
    val weightWindow = Window
      .partitionBy(level.head, level.tail: _*)

    val groupAggExprs = fillCols.map(e => sum(e) as e)
    // Only the two-digit month is compared, so a target of 2024-01-01 keeps every January in every
    // year.
    val filtered = data
      .filter(date_format(col(MONTH), "MM") === date_format(lit(targetDate), "MM"))
      .groupBy(MONTH, level: _*)
      .agg(groupAggExprs.head, groupAggExprs.tail: _*)
      .withColumn("days", row_number() over weightWindow.orderBy(order(MONTH)))
      .withColumn("totalDays", count("*") over weightWindow)
      .transform(wAvgFunc)
      .withColumn("sum_weight", sum("weight") over weightWindow)
      .withColumn("weight", col("weight") / col("sum_weight"))
      .drop("sum_weight")
      .transform(DataFrameUtil.persistToHDFS(
        saveDir + s"wAvgOverSamePeriod/filteredDF"
      )(_))

    // Multiplying by the normalised weights and summing gives a weighted average. For example,
    // weights 0.7 and 0.3 on quantities 100 and 50 give 85.
    fillCols.foldLeft(filtered)((df, transformCol) => df
      .withColumn(transformCol, col(transformCol) * col("weight")))
      .groupBy(level.head, level.tail: _*)
      .agg(groupAggExprs.head, groupAggExprs.tail: _*)
  }

}
