/*
 * Builds one comparison row per (sap_id, br_code) pair, setting a model's assortment output
 * against a baseline output, evaluation-window sales, training-window sales, recent sales history
 * and bounce records, then adds product, store, probability and two external rank columns.
 * setArguments fills the dates and thresholds, and load reads and pre-filters every input into the
 * object's mutable fields. doTransformations flags and aggregates those fields and joins them into
 * comparisonDF, and save writes the result. The calls must run in that order because each step
 * reads fields the previous one assigns. Intermediate frames are persisted under tempDir, which
 * save deletes.
 */
package ai.couture.obelisk.pharma.visualisation

import ai.couture.obelisk.Utils.setTempDir
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil, DateTimeUtil}
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES.{OVERALL_RANK, SAP_ID}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{ceil, col, desc, lit, lower, row_number, sum, avg}
import org.apache.spark.sql.types.IntegerType

object AssortmentComparison extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Shared scratch location for every persistToHDFS call below; save removes it.
   */
  private val tempDir = setTempDir(this.getClass)

  private var evaluationStartDate: String = _
  private var evaluationEndDate: String = _
  private var trainStartDate: String = _
  private var trainEndDate: String = _

  /**
   * Assigned in load, and several are reassigned with flags or aggregates in doTransformations.
   */
  private var modelOutput: DataFrame = _
  private var sales: DataFrame = _
  private var salesTrain: DataFrame = _
  private var baselineOutput: DataFrame = _
  private var storeDetails: DataFrame = _
  private var productDetails: DataFrame = _
  private var comparisonDF: DataFrame = _
  private var existingProductsDF: DataFrame = _
  private var bounceDF: DataFrame = _
  private var probabilityDF:DataFrame = _
  private var iqviaRankDF: DataFrame = _
  private var aiocdRankDF: DataFrame = _

  /**
   * nStores limits stores by their rank column, and notSoldMonthsThreshold sets how many months
   * before evaluationStartDate count as recent sales history.
   */
  private var nStores: Int = _
  private var notSoldMonthsThreshold: Int = _

  /**
   * This method sets the arguments.
   */
  override def setArguments(): Unit = {
    evaluationStartDate = setArgument("eval_start_date", "2023-07-01")
    evaluationEndDate = setArgument("eval_end_date", "2023-07-07")
    nStores = setArgument("n_stores", 10)
    // The training window defaults to the six months before the default evaluation week.
    trainStartDate = setArgument("test_start_date", "2023-01-01")
    trainEndDate = setArgument("test_end_date", "2023-06-30")
    notSoldMonthsThreshold = setArgument("not_sold_months_threshold", 3)
  }

  /**
   * This method loads the input data.
   */
  override def load(): Unit = {

    modelOutput = ParquetToDF.getDF(setInputPath("model_output"))
      .select("sap_id", "br_code", "min_qty", "max_qty")
      .distinct()

    baselineOutput = ParquetToDF.getDF(setInputPath("baseline_output"))
      .select("sap_id", "br_code")
      .distinct()

    // Keeps only rows whose lower-cased tran_type is "sales" and whose amount, cost and quantity
    // are all positive; the three date filters below all start from this frame.
    val storeSalesData = ParquetToDF.getDF(setInputPath("sales"))
      .filter(lower(col("tran_type")) === "sales" &&
        col("net_amount") > 0 &&
        col("det_cogs_amt") > 0 &&
        col("tot_qty") > 0)

    // between is inclusive at both ends, so sales on trainEndDate itself are counted.
    salesTrain = storeSalesData
      .filter(col("tran_date").between(trainStartDate, trainEndDate))

    sales = storeSalesData
      .filter(col("tran_date").between(evaluationStartDate, evaluationEndDate))

    // Products sold within the last notSoldMonthsThreshold months before the evaluation window
    existingProductsDF = storeSalesData
      .filter(col("tran_date") < evaluationStartDate && col("tran_date") >= DateTimeUtil.getOldMonthDateFromHere(notSoldMonthsThreshold, evaluationStartDate, "yyyy-MM-dd"))
      .select("sap_id", "br_code")
      .distinct()
      .withColumn("is_new_product", lit(0))
      .transform(df => DataFrameUtil.persistToHDFS(tempDir + "existingProductsDF", df))

    bounceDF = ParquetToDF.getDF(setInputPath("bounce"))
      .filter(col("date").between(evaluationStartDate, evaluationEndDate))
      .select("sap_id", "br_code")
      .distinct()
      .withColumn("exist_in_bounce_data", lit(1))
      .transform(df => DataFrameUtil.persistToHDFS(tempDir + "bounceDF", df))

    // Only stores ranked at or below nStores survive, and because storeDetails is inner-joined
    // later, the final output holds only these stores.
    storeDetails = ParquetToDF.getDF(setInputPath("store_details"))
      .filter(col("rank") <= nStores)
      .select(col("br_code"), lower(col("zone")).as("zone"), lower(col("state")).as("state"), lower(col("city")).as("city"))

    productDetails = ParquetToDF.getDF(setInputPath("product_details"))
      .select("sap_id", "L0", "L1", "L2", "L3", "item_name", "brand_name", "mfac_name")

    probabilityDF = ParquetToDF.getDF(setInputPath("probability"))
      .select("sap_id","br_code","probability")

    // Drops rows marked "No SAP Code", sums cumulative sales per SAP id and ranks them in
    // descending order; row_number gives tied totals distinct consecutive ranks, with 1 for the
    // highest total.
    iqviaRankDF = CSVToDF.getDF(setInputPath("iqvia_data_path"))
      .select("SAP Code", "Total Cumulative Sale")
      .withColumnRenamed("SAP Code", SAP_ID)
      .withColumnRenamed("Total Cumulative Sale", "cumulative_sales")
      .filter(col(SAP_ID) =!= "No SAP Code")
      .withColumn("cumulative_sales", col("cumulative_sales").cast(IntegerType))
      .groupBy(SAP_ID)
      .agg(sum("cumulative_sales").as("cumulative_sales"))
      .withColumn("IQVIA_Rank", row_number().over(Window.orderBy(desc("cumulative_sales"))))
      .drop("cumulative_sales")

    // Averages each product's overall rank and rounds up, e.g. ranks 3 and 4 give 3.5, stored as
    // AIOCD_Rank 4.
    aiocdRankDF = ParquetToDF.getDF(setInputPath("aiocd_data_path"))
      .groupBy(SAP_ID)
      .agg(ceil(avg(OVERALL_RANK)).as(OVERALL_RANK))
      .select(SAP_ID, OVERALL_RANK)
      .withColumnRenamed(OVERALL_RANK, "AIOCD_Rank")

  }

  /**
   * This method performs the required transformations.
   */
  override def doTransformations(): Unit = {

    // Marker columns are set to 1 here so that, after the outer joins, pairs missing from a source
    // get null and are then filled with 0.
    modelOutput = modelOutput.withColumn("exist_in_model_output", lit(1))
    baselineOutput = baselineOutput.withColumn("exist_in_baseline_output", lit(1))

    // Margin is net amount minus cost, e.g. amount 120 and cost 90 give total_margin 30; is_sold
    // marks every pair with evaluation-window sales.
    sales = sales
      .groupBy("sap_id", "br_code")
      .agg(sum("tot_qty").as("num_qty_sold"), sum("det_cogs_amt").as("total_cost"), sum("net_amount").as("total_amount"))
      .withColumn("total_margin", col("total_amount") - col("total_cost"))
      .drop("total_cost")
      .withColumn("is_sold",lit(1))

    salesTrain = salesTrain
      .groupBy("sap_id", "br_code")
      .agg(sum("tot_qty").as("num_qty_sold_train"), sum("det_cogs_amt").as("total_cost_train"), sum("net_amount").as("total_amount_train"))
      .withColumn("total_margin_train", col("total_amount_train") - col("total_cost_train"))
      .drop("total_cost_train")

    // The outer joins keep pairs found in any source and zero-fill their flags and measures, while
    // min_qty and max_qty stay null for pairs absent from the model output. Pairs without recent
    // sales history receive is_new_product 1. The bounce outer join can add further pairs, so the
    // flags are filled a second time. The inner joins then drop pairs that have no product details
    // or that fall outside the selected stores. probability stays null where no score exists.
    val combinedOutput = baselineOutput
      .join(modelOutput, Seq("sap_id", "br_code"), "outer")
      .join(sales, Seq("sap_id", "br_code"), "outer")
      .join(salesTrain, Seq("sap_id", "br_code"), "outer")
      .na.fill(0, Seq("exist_in_model_output", "exist_in_baseline_output", "is_sold", "num_qty_sold", "num_qty_sold_train", "total_amount_train", "total_margin_train", "total_amount", "total_margin"))
      .transform(df => DataFrameUtil.persistToHDFS(tempDir + "CombinedOutput", df))
      .join(existingProductsDF, Seq("sap_id", "br_code"), "left")
      .join(bounceDF, Seq("sap_id", "br_code"), "outer")
      // Pairs not sold before the evaluation window count as new products
      .na.fill(1, Seq("is_new_product"))
      .na.fill(0, Seq("exist_in_model_output", "exist_in_baseline_output", "exist_in_bounce_data", "is_sold", "num_qty_sold", "num_qty_sold_train", "total_amount_train", "total_margin_train", "total_amount", "total_margin"))
      .transform(df => DataFrameUtil.persistToHDFS(tempDir + "CombinedOutput2", df))
      .join(productDetails, Seq("sap_id"))
      .join(storeDetails, Seq("br_code"))
      .transform(df => DataFrameUtil.persistToHDFS(tempDir + "CombinedOutput3", df))
      .join(probabilityDF,Seq("sap_id","br_code"),"left")

    // The select fixes the output column order, and the left rank joins give null IQVIA_Rank or
    // AIOCD_Rank to products absent from those sources.
    comparisonDF = combinedOutput
      .select("sap_id", "br_code", "min_qty", "max_qty", "exist_in_model_output", "exist_in_baseline_output", "is_sold", "is_new_product", "exist_in_bounce_data", "num_qty_sold", "zone", "state", "city", "L0", "L1", "L2", "L3", "item_name", "brand_name", "mfac_name", "total_amount", "total_margin", "num_qty_sold_train", "total_amount_train", "total_margin_train","probability")
      .join(iqviaRankDF,Seq(SAP_ID),"left")
      .join(aiocdRankDF,Seq(SAP_ID),"left")
      .transform(df => DataFrameUtil.persistToHDFS(tempDir + "FinalOutput", df))
  }

  /**
   * This method saves the obtained results to the specified output-path.
   */
  override def save(): Unit = {
    // The temporary directory is deleted only after the final table has been written.
    DFToParquet.putDF(setOutputPath("analysis", "AssortmentComparison"), comparisonDF)
    HdfsUtils.delete(tempDir)
  }
}
