/*
 * Scores each assortment algorithm's recommended per-store, per-product quantities against actual
 * sales and stock-out (bounce) records inside a date window, and writes one metrics table as CSV.
 * The stages share state through the private vars: setArguments fixes the window and levels, load
 * reads and trims the inputs, doTransformations builds a per-row evaluation frame and then
 * aggregates it once per metric level, and save writes the result. The private compute helpers are
 * curried so that each can be passed to DataFrame.transform with a level's group keys.
 * Intermediate frames are persisted under tempDir, which save deletes at the end.
 */
package ai.couture.obelisk.pharma.evaluation

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.pharma.Constants.STANDARD_VARIABLES
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._

object EvaluateAssortment extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Scratch location for persisted intermediate frames; save deletes it, so nothing here outlives
   * the run.
   */
  private val tempDir: String = Utils.setTempDir(getClass)

  private var assortment: DataFrame = _
  private var sales: DataFrame = _
  private var bounce: DataFrame = _
  private var cogs: DataFrame = _
  private var storeDetails: DataFrame = _
  private var productDetails: DataFrame = _

  private var assortmentMetrics: DataFrame = _
  private var evaluationDF: DataFrame = _

  /**
   * Compared as strings with between, so both bounds are inclusive and only work if the dates are
   * stored in the same sortable format.
   */
  private var evaluationStartDate: String = _
  private var evaluationEndDate: String = _
  /**
   * Each entry must be a key of STANDARD_VARIABLES.levelToGroupByKeyMap; it picks the group-by
   * columns for one block of the metrics output.
   */
  private var metricLevels: Array[String] = _

  override def setArguments(): Unit = {
    evaluationStartDate = setArgument("evaluation_start_date", "2023-07-01")
    evaluationEndDate = setArgument("evaluation_end_date", "2023-07-07")
    metricLevels = setArgument("metric_levels", Array("Algorithm", "zone", "state", "city", "store", "L0", "L1", "L2", "L3", "sap_id"))

    // A repeated level makes the set smaller than the array, so duplicates fail this check as well
    // as unknown levels.
    require(metricLevels.toSet.intersect(STANDARD_VARIABLES.levelToGroupByKeyMap.keySet).size == metricLevels.size,
      "Input metric levels must be defined in levelsToGroupKeysMap")
  }

  /**
   * Must run after setArguments, because the sales and bounce filters read the evaluation dates.
   */
  override def load(): Unit = {
    assortment = ParquetToDF.getDF(setInputPath("assortment"))
      .select("Algorithm", "br_code", "sap_id", "min_qty", "max_qty")

    // Keeps only sale transactions, matched case-insensitively, inside the window and with
    // positive quantity, amount and cost; returns and zero rows never reach the metrics.
    sales = ParquetToDF.getDF(setInputPath("sales"))
      .filter(lower(col("tran_type")).equalTo("sales")
        && col("tran_date").between(evaluationStartDate, evaluationEndDate) &&
        col("tot_qty").gt(0) && col("net_amount").gt(0) && col("det_cogs_amt").gt(0))
      .select("sap_id", "br_code", "tot_qty", "net_amount", "det_cogs_amt")

    bounce = ParquetToDF.getDF(setInputPath("bounce"))
      .filter(col("date").between(evaluationStartDate, evaluationEndDate))
      .select("br_code", "sap_id", "time")

    // Location names are lower-cased so the zone, state and city groupings do not split on letter
    // case.
    storeDetails = ParquetToDF.getDF(setInputPath("store_details"))
      .select(col("br_code"), lower(col("zone")).as("zone"),
        lower(col("state")).as("state"), lower(col("city")).as("city"))

    productDetails = ParquetToDF.getDF(setInputPath("product_details"))
      .select("sap_id", "L0", "L1", "L2", "L3")

    cogs = ParquetToDF.getDF(setInputPath("cogs"))
      .select("sap_id", "br_code", "det_cogs_amt")

  }

  override def doTransformations(): Unit = {

    // Totals each product-store pair, derives margin as net amount minus cost, then repeats each
    // row once per distinct Algorithm. With two algorithms, one sold pair becomes two rows, so
    // every algorithm's assortment is scored against the same sales.
    sales = sales
      .groupBy("sap_id", "br_code")
      .agg(
        sum("tot_qty").cast(DoubleType).as("tot_qty"),
        sum("net_amount").cast(DoubleType).as("net_amount"),
        sum("det_cogs_amt").cast(DoubleType).as("det_cogs_amt")
      )
      .withColumn("margin", col("net_amount").minus(col("det_cogs_amt")))
      .withColumn("revenue", col("net_amount"))
      .withColumn("quantity", col("tot_qty"))
      .drop("tot_qty", "net_amount", "det_cogs_amt")
      .crossJoin(broadcast(assortment.select("Algorithm").distinct()))
      .transform(DataFrameUtil.persistToHDFS(tempDir + "sales"))

    // Counts distinct bounce times per product-store pair, so repeated records at the same time
    // count once.
    bounce = bounce
      .groupBy("sap_id", "br_code")
      .agg(countDistinct("time").as("bounce_count"))
      // add a row for each algorithm
      .crossJoin(broadcast(assortment.select("Algorithm").distinct()))
      .transform(DataFrameUtil.persistToHDFS(tempDir + "bounce"))

    // The outer joins keep pairs that were sold or bounced but not recommended, and pairs
    // recommended but never sold or bounced; their missing values become 0. A max_qty of 0 then
    // means "not recommended". The two inner joins drop pairs that have no product or store
    // details.
    evaluationDF = sales
      .join(assortment, Seq("Algorithm", "sap_id", "br_code"), "outer")
      .join(bounce, Seq("Algorithm", "sap_id", "br_code"), "outer")
      .join(cogs, Seq("sap_id", "br_code"), "left")
      .na.fill(0, Seq("min_qty", "max_qty", "quantity", "revenue", "margin", "bounce_count", "det_cogs_amt"))
      .join(productDetails, Seq("sap_id"))
      .join(storeDetails, Seq("br_code"))
      .transform(DataFrameUtil.persistToHDFS(setOutputPath("dashboard_df", "Evaluation/dashboard")))
      .transform(extractAssortmentVariables)
      .select("sap_id",
              "br_code",
              "max_qty",
              "quantity",
              "revenue",
              "margin",
              "assortment_quantity",
              "max_achievable_quantity",
              "assortment_revenue",
              "max_achievable_revenue",
              "assortment_margin",
              "max_achievable_margin",
              "trigger_stock_replenishment",
              "available_quantity",
              "Algorithm",
              "bounce_count",
              "cogs_cost_actual",
              "cogs_cost_assortment",
              "cogs_cost_returns",
              "zone",
              "state",
              "city",
              "L0",
              "L1",
              "L2",
              "L3"
                )
      .transform(DataFrameUtil.persistToHDFS(setOutputPath("evaluation_df", "Evaluation/data")))

    // Aggregates the evaluation frame once per level, tags each block with its level name and
    // stacks the blocks with Utils.unionWithMissingColumns using "-". Revenue and margin figures
    // are then rounded to two decimals.
    assortmentMetrics = metricLevels.map(level => {
      val groupByKeys = STANDARD_VARIABLES.levelToGroupByKeyMap(level)
      evaluationDF
        .transform(computeAssortmentMetrics(groupByKeys))
        .withColumn("level", lit(level))
        .transform(DataFrameUtil.persistToHDFS(tempDir + s"metrics/$level"))
    }).reduce(Utils.unionWithMissingColumns("-")(_, _))
      .withColumn("revenue", round(col("revenue"), 2))
      .withColumn("assortment_revenue", round(col("assortment_revenue"), 2))
      .withColumn("max_achievable_revenue", round(col("max_achievable_revenue"), 2))
      .withColumn("margin", round(col("margin"), 2))
      .withColumn("assortment_margin", round(col("assortment_margin"), 2))
      .withColumn("max_achievable_margin", round(col("max_achievable_margin"), 2))

    val metrics: Array[String] = Array(
      "distinct_recommended_products",
      "quantity",
      "assortment_quantity",
      "fraction_assortment_quantity",
      "max_achievable_quantity",
      "fraction_max_achievable_quantity",
      "revenue",
      "assortment_revenue",
      "fraction_assortment_revenue",
      "max_achievable_revenue",
      "fraction_max_achievable_revenue",
      "margin",
      "assortment_margin",
      "fraction_assortment_margin",
      "max_achievable_margin",
      "fraction_max_achievable_margin",
      "covered_sap_id_count",
      "total_sap_id_count",
      "assortment_coverage",
      "available_quantity",
      "max_qty",
      "assortment_efficiency",
      "stock_replenishment_actions_triggered",
      "fraction_bounced_in_assortment",
      "total_demand",
      "demand_currently_explained",
      "demand_explained_by_recommendation",
      "fraction_demand_currently_explained",
      "fraction_demand_explained_by_recommendation",
      "improvement_factor",
      "cogs_cost_actual",
      "cogs_cost_assortment",
      "cogs_cost_returns",
      "revenue_returns",
      "assortment_efficiency_cogs",
      "assortment_efficiency_revenue"
    )

    // Every group-by column used by any level, kept once each, so the final select can place all
    // identifier columns between level and the metrics.
    val identifiers = metricLevels
      .map(level => STANDARD_VARIABLES.levelToGroupByKeyMap(level))
      .reduce(_.union(_)).distinct

    assortmentMetrics = assortmentMetrics
      .select((Array("level") ++ identifiers ++ metrics).map(col): _*)
  }

  override def save(): Unit = {
    // coalesce(1) writes the table as a single CSV part file.
    DFToCSV.putDF(setOutputPath("metrics", "Evaluation/metrics"), assortmentMetrics.coalesce(1))

    // Runs after the write, because the metrics frame is built from data persisted under tempDir.
    HdfsUtils.delete(tempDir)
  }

  /**
   * Adds per-row variables. Example: max_qty 5, quantity 8, revenue 800 gives 100 per unit,
   * assortment_quantity 5 and assortment_revenue 500. Because max_qty > 0, max_achievable_quantity
   * is 8 and max_achievable_revenue is 800. With min_qty 2, the sale of 8 is at least 5 − 2, so
   * trigger_stock_replenishment is 1. available_quantity is max(0, 5 − 8) = 0. It is null only for
   * non-recommended rows, which keeps them out of the efficiency sums. The det_cogs_amt from the
   * cogs input is treated as a cost per unit.
   */
  private def extractAssortmentVariables(df: DataFrame): DataFrame = {
    df
      .withColumn("revenue_per_quantity", when(col("quantity").gt(0), col("revenue") / col("quantity")).otherwise(lit(0)))
      .withColumn("margin_per_quantity", when(col("quantity").gt(0), col("margin") / col("quantity")).otherwise(lit(0)))
      .withColumn("cogs_per_quantity", col("det_cogs_amt"))
      .withColumn("assortment_quantity", least(col("max_qty"), col("quantity")))
      .withColumn("max_achievable_quantity", when(col("max_qty").gt(0), col("quantity")).otherwise(lit(0)))
      .withColumn("assortment_revenue", col("assortment_quantity") * col("revenue_per_quantity"))
      .withColumn("max_achievable_revenue", col("max_achievable_quantity") * col("revenue_per_quantity"))
      .withColumn("assortment_margin", col("assortment_quantity") * col("margin_per_quantity"))
      .withColumn("max_achievable_margin", col("max_achievable_quantity") * col("margin_per_quantity"))
      .withColumn("trigger_stock_replenishment", when(
        col("max_qty").gt(0) && col("quantity").gt(0) && col("quantity").geq(col("max_qty") - col("min_qty")), lit(1))
        .otherwise(lit(0)))
      .withColumn("available_quantity", when(col("max_qty").gt(0),
        greatest(lit(0), col("max_qty") minus col("quantity"))).otherwise(lit(null)))
      .withColumn("cogs_cost_actual", col("quantity") * col("cogs_per_quantity"))
      .withColumn("cogs_cost_assortment", col("max_qty") * col("cogs_per_quantity"))
      .withColumn("cogs_cost_returns", col("assortment_quantity") * col("cogs_per_quantity"))

  }

  /**
   * Sums the per-row variables for each group and divides assortment figures by actual totals.
   * Under Spark's default non-ANSI division a zero divisor gives null, which na.fill(0) later
   * turns into 0. The helper frames are left-joined onto these groups, except the bounce fraction,
   * which is outer-joined so groups that only bounced still appear. The persists in between store
   * the partial result before more joins are added.
   */
  private def computeAssortmentMetrics(groupKeys: Array[String])(df: DataFrame) = {
    df
      .groupBy(groupKeys.map(col): _*)
      .agg(
        sum(col("quantity")).as("quantity"),
        sum(col("assortment_quantity")).as("assortment_quantity"),
        sum(col("max_achievable_quantity")).as("max_achievable_quantity"),
        sum(col("assortment_revenue")).as("assortment_revenue"),
        sum(col("revenue")).as("revenue"),
        sum(col("max_achievable_revenue")).as("max_achievable_revenue"),
        sum(col("assortment_margin")).as("assortment_margin"),
        sum(col("margin")).as("margin"),
        sum(col("max_achievable_margin")).as("max_achievable_margin"),
        sum(col("available_quantity")).as("available_quantity"),
        sum(col("max_qty")).as("max_qty"),
        sum("trigger_stock_replenishment").as("stock_replenishment_actions_triggered"),
        sum("cogs_cost_actual").as("cogs_cost_actual")
      )
      .withColumn("fraction_assortment_quantity", col("assortment_quantity") / col("quantity"))
      .withColumn("fraction_max_achievable_quantity", col("max_achievable_quantity") / col("quantity"))
      .withColumn("fraction_assortment_revenue", col("assortment_revenue") / col("revenue"))
      .withColumn("fraction_max_achievable_revenue", col("max_achievable_revenue") / col("revenue"))
      .withColumn("fraction_assortment_margin", col("assortment_margin") / col("margin"))
      .withColumn("fraction_max_achievable_margin", col("max_achievable_margin") / col("margin"))
      .join(df.transform(computeAssortmentCoverage(groupKeys)), groupKeys, "left")
      .join(df.transform(computeAssortmentEfficiency(groupKeys)), groupKeys, "left")
      .transform(DataFrameUtil.persistToHDFS(tempDir + s"metrics/computeAssortmentMetrics/${groupKeys.mkString(",")}/1"))
      .join(df.transform(computeRecommendedProductCount(groupKeys)), groupKeys, "left")
      .join(df.transform(computeFractionBouncedInAssortment(groupKeys)), groupKeys, "outer")
      .na.fill(0)
      .transform(DataFrameUtil.persistToHDFS(tempDir + s"metrics/computeAssortmentMetrics/${groupKeys.mkString(",")}/2"))
      .join(df.transform(computeImprovementFactor(groupKeys)), groupKeys, "left")
      .na.fill(0)
  }

  /**
   * Share of sold products that were recommended. If 3 of 4 distinct products sold in a group had
   * max_qty > 0, coverage is 0.75. The right join keeps groups with sales but no recommended
   * sales, with a covered count of 0.
   */
  private def computeAssortmentCoverage(groupKeys: Array[String])(df: DataFrame): DataFrame = {
    df
      .filter(col("max_qty").gt(0) && col("quantity").gt(0))
      .groupBy(groupKeys.map(col): _*)
      .agg(countDistinct("sap_id").as("covered_sap_id_count"))
      .join(
        df.filter(col("quantity").gt(0))
          .groupBy(groupKeys.map(col): _*)
          .agg(countDistinct("sap_id").as("total_sap_id_count")),
        groupKeys, "right")
      .na.fill(0, Seq("covered_sap_id_count"))
      .withColumn("assortment_coverage", col("covered_sap_id_count") / col("total_sap_id_count"))
  }

  /**
   * Uses recommended rows only. With max_qty 10 and available_quantity 4, efficiency is 1 − 4/10 =
   * 0.6. The cogs and revenue ratios divide by the cost of the full recommended quantity, and
   * become 0 when that cost is 0. available_quantity and max_qty are dropped because the main
   * aggregation already has columns with those names.
   */
  private def computeAssortmentEfficiency(groupKeys: Array[String])(df: DataFrame): DataFrame = {
    df
      .filter(col("available_quantity").isNotNull)
      .groupBy(groupKeys.map(col): _*)
      .agg(
        sum("available_quantity").as("available_quantity"),
        sum("max_qty").as("max_qty"),
        sum("cogs_cost_assortment").as("cogs_cost_assortment"),
        sum("cogs_cost_returns").as("cogs_cost_returns"),
        sum("assortment_revenue").as("revenue_returns")
      )
      .withColumn("assortment_efficiency", lit(1) minus col("available_quantity") / col("max_qty"))
      .withColumn("assortment_efficiency_cogs", col("cogs_cost_returns") / col("cogs_cost_assortment"))
      .withColumn("assortment_efficiency_revenue", col("revenue_returns") / col("cogs_cost_assortment"))
      .na.fill(0, Seq("assortment_efficiency_cogs", "assortment_efficiency_revenue"))
      .drop("available_quantity", "max_qty")
  }

  /**
   * Distinct products with max_qty > 0 per group; groups with none get 0 after the caller's fill.
   */
  private def computeRecommendedProductCount(groupKeys: Array[String])(df: DataFrame): DataFrame = {
    df.filter(col("max_qty").gt(0))
      .groupBy(groupKeys.map(col): _*)
      .agg(
        countDistinct("sap_id").as("distinct_recommended_products")
      )
  }

  /**
   * Among products that bounced in a group, the share that was recommended. For example, 2 of 5
   * gives 0.4. The right join keeps groups whose bounced products were all unrecommended, with a
   * share of 0.
   */
  private def computeFractionBouncedInAssortment(groupKeys: Array[String])(df: DataFrame): DataFrame = {
    df
      .filter(col("max_qty").gt(0) && col("bounce_count").gt(0))
      .groupBy(groupKeys.map(col): _*)
      .agg(countDistinct("sap_id").as("predicted_and_bounced_products"))
      .join(
        df
          .filter(col("bounce_count").gt(0))
          .groupBy(groupKeys.map(col): _*)
          .agg(countDistinct("sap_id").as("total_bounced_products")),
        groupKeys, "right"
      )
      .na.fill(0)
      .withColumn("fraction_bounced_in_assortment",
        col("predicted_and_bounced_products") / col("total_bounced_products").cast(DoubleType))
      .drop("predicted_and_bounced_products", "total_bounced_products")
  }

  /**
   * Demand is the number of distinct products that sold or bounced. Example: 10 demanded, 6 sold
   * and 8 recommended gives fractions of 0.6 and 0.8 and an improvement factor of about 1.33. If
   * nothing sold, the factor is null, which the caller fills with 0.
   */
  private def computeImprovementFactor(groupKeys: Array[String])(df: DataFrame): DataFrame = {
    val totalDemand = df
      .filter(col("quantity").gt(0) || col("bounce_count").gt(0))
      .groupBy(groupKeys.map(col): _*)
      .agg(countDistinct("sap_id").cast(DoubleType).as("total_demand"))

    val demand_currently_explained = df
      .filter(col("quantity").gt(0))
      .groupBy(groupKeys.map(col): _*)
      .agg(countDistinct("sap_id").cast(DoubleType).as("demand_currently_explained"))

    val demand_explained_by_recommendation = df
      .filter(col("max_qty").gt(0) && (col("quantity").gt(0) || col("bounce_count").gt(0)))
      .groupBy(groupKeys.map(col): _*)
      .agg(countDistinct("sap_id").cast(DoubleType).as("demand_explained_by_recommendation"))

    totalDemand
      .join(demand_currently_explained, groupKeys, "left")
      .join(demand_explained_by_recommendation, groupKeys, "left")
      .na.fill(0)
      .withColumn("fraction_demand_currently_explained",
        col("demand_currently_explained") / col("total_demand"))
      .withColumn("fraction_demand_explained_by_recommendation",
        col("demand_explained_by_recommendation") / col("total_demand"))
      .withColumn("improvement_factor",
        col("fraction_demand_explained_by_recommendation") / col("fraction_demand_currently_explained"))
  }

}
