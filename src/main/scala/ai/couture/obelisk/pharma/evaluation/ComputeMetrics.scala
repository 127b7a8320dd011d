/*
 * Scores forecast quantities from an assortment model against actual sales over a date window and
 * writes rmse, mape, mae and rSquare per grouping level to a single CSV. setArguments must run
 * before load, because the sales filter reads startDate and endDate, and load must fill the shared
 * DataFrame fields before doTransformations reads them. doTransformations takes one of two paths.
 * With branchLevelFlag it scores each Algorithm and branch, then adds a per-Algorithm average.
 * Otherwise it scores every requested level and unions the results. save writes metricsDF.
 */
package ai.couture.obelisk.pharma.evaluation

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.functions.{avg, broadcast, col, lit, lower, max, sum}
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.DataFrame
import ai.couture.obelisk.pharma.Constants
import ai.couture.obelisk.pharma.Constants.STANDARD_VARIABLES.{levelToGroupByKeyMap => ltgk}

object ComputeMetrics extends ArgumentsSetterUtils with BaseBlocks {

  var startDate: String= _
  var endDate: String = _
  var baseDir: String = _
  var branchLevelFlag: Boolean = _
  var metricLevels: Array[String] = _


  /**
   * Filled by load. doTransformations replaces sales with its aggregated form, so calling
   * doTransformations twice would aggregate it again.
   */
  var assortment: DataFrame = _
  var sales: DataFrame = _
  var storeDetails: DataFrame = _
  var productDetails: DataFrame = _

  var evaluationDF: DataFrame = _
  var metricsDF: DataFrame = _

  override def setArguments(): Unit = {
    /**
     * start date for calculating the metric
     */
    startDate = setArgument("start_date", "2023-07-25")
    /**
     * end date for calculating the metric
     */
    endDate = setArgument("end_date", "2023-07-31")
    /**
     * base directory for the metric outputs
     */
    baseDir = setArgument("base_dir", default = "/data/retail/pharma/processed/model/MLModels/Metrics")
    /**
     * metric level on which metric needs to be calculated.
     */
    val defaultLevels = Array("Algorithm", "zone", "state", "city", "store", "L0", "L1", "L2", "L3", "sap_id")
    metricLevels = setArgument("metrics_level", default = defaultLevels)
    /**
     * flag for calculating the metric at branch level
     */
    branchLevelFlag = setArgument("branch_level_flag", default = false)

    // Comparing set size to array length also rejects duplicates: Array("store", "store") gives a
    // set of size 1 against length 2, so the require fails. An empty array passes here.
    require(metricLevels.toSet.intersect(ltgk.keySet).size == metricLevels.length, "Input metric levels must be defined in levelsToGroupKeysMap")
  }

  override def load(): Unit = {
    // The prediction becomes max_qty, the quantity scored as "predicted" later. min_qty is carried
    // along but only zero-filled.
    assortment = ParquetToDF.getDF(setInputPath("assortment")).withColumn("max_qty",col("prediction_final"))

    // keep only the latest training run
    if (assortment.columns.contains("trainLastDate")) {
      val maxTrainLastDate = assortment.agg(max("trainLastDate").as("max")).select("max").head().getString(0)
      // Keeps every row tied to the largest trainLastDate, so older runs are not scored twice.
      assortment = assortment.filter(col("trainLastDate") === maxTrainLastDate)
    }
    assortment = assortment.select("Algorithm", Constants.STANDARD_COL_NAMES.BR_CODE, Constants.STANDARD_COL_NAMES.SAP_ID, "min_qty", "max_qty")

    // Keeps only positive sales rows, matched case-insensitively on transaction type. `between`
    // includes both startDate and endDate.
    sales = ParquetToDF.getDF(Constants.SALES_DATA_PATH)
      .filter(lower(col(Constants.STANDARD_COL_NAMES.TRAN_TYPE)) === "sales" &&
        col(Constants.STANDARD_COL_NAMES.TRAN_DATE).between(startDate,endDate) &&
        col(Constants.STANDARD_COL_NAMES.TOT_QTY) > 0 && col(Constants.STANDARD_COL_NAMES.NET_AMOUNT) > 0 &&
        col(Constants.STANDARD_COL_NAMES.DET_COGS_AMOUNT) > 0)
      .select(Constants.STANDARD_COL_NAMES.SAP_ID, Constants.STANDARD_COL_NAMES.BR_CODE, Constants.STANDARD_COL_NAMES.TOT_QTY,
        Constants.STANDARD_COL_NAMES.NET_AMOUNT, Constants.STANDARD_COL_NAMES.DET_COGS_AMOUNT)

    storeDetails = ParquetToDF.getDF(setInputPath("store_details")).select(Constants.STANDARD_COL_NAMES.BR_CODE,
      Constants.STANDARD_COL_NAMES.ZONE, Constants.STANDARD_COL_NAMES.STATE, Constants.STANDARD_COL_NAMES.CITY)

    productDetails = ParquetToDF.getDF(Constants.PRODUCT_DETAILS).select(Constants.STANDARD_COL_NAMES.SAP_ID,
      Constants.STANDARD_COL_NAMES.L0, Constants.STANDARD_COL_NAMES.L1, Constants.STANDARD_COL_NAMES.L2, Constants.STANDARD_COL_NAMES.L3)
  }

  override def doTransformations(): Unit = {
    // Each branch and SAP total is repeated once per distinct Algorithm, so every algorithm is
    // scored against the same actuals. For example, 3 algorithms and 100 pairs give 300 rows.
    sales = sales.groupBy(Constants.STANDARD_COL_NAMES.BR_CODE, Constants.STANDARD_COL_NAMES.SAP_ID)
           .agg(sum(Constants.STANDARD_COL_NAMES.TOT_QTY).cast(DoubleType).as("actual_quantity_sold"))
           .crossJoin(broadcast(assortment.select("Algorithm").distinct()))
           .transform(Utils.saveNLoadDF(s"$baseDir/temp/sales"))

    if (branchLevelFlag){
      // The left join from sales scores only items that sold. An item that sold without a
      // prediction gets predicted 0, and predictions with no sale are dropped.
      evaluationDF = sales
        .join(assortment, Seq("Algorithm", Constants.STANDARD_COL_NAMES.BR_CODE, Constants.STANDARD_COL_NAMES.SAP_ID), "left")
        .na.fill(0, Seq("min_qty", "max_qty"))
        .withColumnRenamed("actual_quantity_sold","actual")
        .withColumnRenamed("max_qty","predicted")
        .transform(Utils.saveNLoadDF(s"$baseDir/temp/evaluationDF_branchLevel"))

      val metricsKeys = Array("Algorithm", Constants.STANDARD_COL_NAMES.BR_CODE)

      val metrics = Utils.rmse(evaluationDF, metricsKeys)
        .join(Utils.mape(evaluationDF, metricsKeys), metricsKeys, "outer")
        .join(Utils.mae(evaluationDF, metricsKeys), metricsKeys, "outer")
        .join(Utils.rSquare(evaluationDF, metricsKeys), metricsKeys, "outer")
        .na.fill(0)
        .withColumn("level",lit("store"))
        .transform(Utils.saveNLoadDF(s"$baseDir/temp/metrics_store"))

      // This is a plain mean over branches, not weighted by volume. The "-" branch code lets these
      // rows share the store rows' schema.
      val overallMetrics = metrics.groupBy("Algorithm")
           .agg(avg("rmse").as("rmse"), avg("mape").as("mape"), avg("mae").as("mae"), avg("rSquare").as("rSquare"))
           .withColumn("level", lit("Algorithm"))
           .withColumn(Constants.STANDARD_COL_NAMES.BR_CODE, lit("-"))
           .transform(Utils.saveNLoadDF(s"$baseDir/temp/metrics_algorithm"))

      val cols = metrics.columns
      // union matches columns by position, so overallMetrics is reordered to metrics' column order
      // first.
      metricsDF = metrics.union(overallMetrics.select(cols.head, cols.tail: _*))
    }
    else {
      // The outer join keeps unsold predictions and unpredicted sales. The inner joins then drop
      // branches or SAP ids missing from the detail tables.
      evaluationDF = assortment
        .join(sales, Seq("Algorithm", Constants.STANDARD_COL_NAMES.BR_CODE, Constants.STANDARD_COL_NAMES.SAP_ID), "outer")
        .join(storeDetails, Seq(Constants.STANDARD_COL_NAMES.BR_CODE), "inner")
        .join(productDetails, Seq(Constants.STANDARD_COL_NAMES.SAP_ID), "inner")
        .na.fill(0, Seq("min_qty", "max_qty", "actual_quantity_sold"))
        .transform(Utils.saveNLoadDF(s"$baseDir/temp/evaluationDF"))

      metricsDF = metricLevels.map( level => {

        // Going through a Set removes a SAP key already present in the level keys, but it does not
        // keep column order.
        val groupByKeys = (ltgk(level) ++ Array(Constants.STANDARD_COL_NAMES.SAP_ID)).toSet.toArray
        val metricsKeys = ltgk(level)

        // Drops rows with zero actuals, which removes the unsold predictions kept by the outer
        // join. Repeating this filter on each level changes nothing after the first.
        evaluationDF = evaluationDF.filter(col("actual_quantity_sold")=!=0)
        // Totals are taken per SAP within each level group, so metrics compare item-level sums
        // inside that group.
        val aggDF = evaluationDF.groupBy(groupByKeys.map(col): _*).agg(
          sum("max_qty").as("predicted"),
          sum("actual_quantity_sold").as("actual"))

        val metrics = Utils.rmse(aggDF, metricsKeys)
          .join(Utils.mape(aggDF, metricsKeys), metricsKeys, "outer")
          .join(Utils.mae(aggDF, metricsKeys), metricsKeys, "outer")
          .join(Utils.rSquare(aggDF, metricsKeys), metricsKeys, "outer")
          .na.fill(0)
          .withColumn("level",lit(level))
          .transform(Utils.saveNLoadDF(s"$baseDir/temp/metrics_$level"))
        metrics

      }).reduce((df1, df2) => Utils.unionWithMissingColumns("-")(df1, df2))
    }
  }

  override def save(): Unit = {
    // A single partition yields one CSV part file.
    DFToCSV.putDF(setOutputPath("metrics_path", "Metrics"), metricsDF.coalesce(1))
  }
}
