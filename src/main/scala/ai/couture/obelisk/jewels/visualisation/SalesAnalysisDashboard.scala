/*
 * Builds three jewellery sales dashboard tables: cleaned sales lines joined to store city and
 * state, labour charges summed per store, article and month, and gross sales summed per customer.
 * The methods share the object's vars, so setArguments, load, doTransformations and save must run
 * in that order, each reading what the previous one set. Each derived table is persisted under
 * tempDir before save writes it to its output path.
 */
package ai.couture.obelisk.jewels.visualisation

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.sql.DataFrameFunctions.unpivot
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil, DateTimeUtil}
import ai.couture.obelisk.jewels.Constants.STANDARD_COL_NAMES._
import org.apache.spark.sql.functions.{abs, col, concat, lit, lower, lpad, regexp_replace, sum, udf, when}
import org.apache.spark.sql.types.{DateType, StringType}
import org.apache.spark.sql.DataFrame

object SalesAnalysisDashboard extends ArgumentsSetterUtils with BaseBlocks{

  var storeMaster: DataFrame = _
  var salesMaster: DataFrame = _
  var jewelsSalesDF:DataFrame = _
  var labourCharges:DataFrame = _
  var customerData:DataFrame = _
  /**
   * Used as a plain string prefix for the persisted table names, so it must end with a path
   * separator.
   */
  var tempDir: String = _

  override def setArguments(): Unit = {
    tempDir = setArgument("temp_dir", "/data/retail/jewels/processed/Dashboard/tmp/")
  }
  override def load(): Unit = {
    // Only the store id, city and state columns are kept, to add location to each sale in the join
    // below.
    storeMaster = ParquetToDF.getDF(setInputPath("store_master")).select(STORE_ID, CITY, STATE)
    salesMaster = ParquetToDF.getDF(setInputPath("sales_master"))
  }
  override def doTransformations(): Unit = {

    // The UDF is always given strings: missing dates are replaced by a placeholder before it is
    // called.
    val numDaysBetween = udf((dt1:String,dt2:String)=>DateTimeUtil.getNumberOfDaysBetweenTwoDates(dt1, dt2))

      // Region is lowercased and then loses a leading letter-dot prefix, so "N.North" becomes
      // "north". year_month pads the month to two digits, so month 4 gives "04" after the year and
      // a hyphen. Missing dates are filled with the placeholder only so the UDF gets strings.
      // Afterwards the day count and both dates are set back to null wherever the placeholder was
      // used, and the dates are cast back to DateType.
      val standardizedSalesDF = salesMaster
      .join(storeMaster,Seq(STORE_ID ))
      .select("month","year","channel","region","state","city","cluster","store_id","article","metal_type","metal_color","config_id","metal_cost","non_metal_cost","category","customer_id","customer_account","buying_complexity","selling_complexity","total_sales_amount","invoice_id","diamond_pcs","stone_pcs","gross_sale","discount","stock_in_date","store_in_date","min_labour_value","setting_value","plating_value","hm_value","dca_value","handling_value","mk_amount","rrl_code","total_cost")
        .na.fill(value =0L,Seq("total_sales_amount","diamond_pcs","stone_pcs","gross_sale","discount")) // missing amounts count as zero
      .withColumn("discount", abs(col("discount")))
      .withColumn("region", lower(col("region")))
      .withColumn("region", regexp_replace(col("region"), "^[a-zA-Z]\\.", ""))
      .withColumn("year_month", concat(col("year"), lit("-"), lpad(col("month"), 2, "0")))
      .withColumn("stock_in_date", col("stock_in_date").cast(StringType))
      .withColumn("store_in_date", col("store_in_date").cast(StringType))
      .na.fill(value = "9999-12-30", cols = Seq("stock_in_date", "store_in_date"))
      .withColumn("days_between_stock_store", numDaysBetween(col("stock_in_date"), col("store_in_date")))
      .withColumn("days_between_stock_store", when(col("stock_in_date") === "9999-12-30" || col("store_in_date") === "9999-12-30", null).otherwise(col("days_between_stock_store")))
      .withColumn("stock_in_date", when(col("stock_in_date") === "9999-12-30" ,null).otherwise(col("stock_in_date")))
      .withColumn("store_in_date",  when(col("store_in_date") === "9999-12-30" ,null).otherwise(col("store_in_date")))
      .withColumn("stock_in_date", col("stock_in_date").cast(DateType))
      .withColumn("store_in_date", col("store_in_date").cast(DateType))
      .transform(df=>DataFrameUtil.persistToHDFS(s"$tempDir"+"sales_analysis_df",df))

    jewelsSalesDF = standardizedSalesDF
    // Grouping keys for the labour summary; the second array lists the labour charge columns to be
    // summed.
    val gp = Array("month","year","channel","region","state","city","cluster","store_id","article")
    val x = Array("min_labour_value","setting_value","plating_value","hm_value","dca_value","handling_value","mk_amount")

    val groupByCols = gp.map(colName => col(colName))
    val aggExpr = x.map(c => sum(col(c)).alias(c))
    // Each labour column is summed per group under its own name. The seven sum columns and the
    // names labour_charge_category and charges are then passed to unpivot.
    labourCharges = standardizedSalesDF.groupBy(groupByCols: _*)
        .agg(aggExpr.head,aggExpr.tail: _*)
        .transform(unpivot("labour_charge_category","charges",x))
      .transform(df=>DataFrameUtil.persistToHDFS(s"$tempDir"+"labour_charges_df",df))

    // Groups more finely than labourCharges by adding year_month and the customer columns; missing
    // gross_sale values were filled with zero above, so they add nothing to the sum.
    customerData = standardizedSalesDF
        .groupBy("month","year","channel","region","state","city","cluster","store_id","article","year_month","customer_id","customer_account")
        .agg(sum("gross_sale").as("total_gross_sales"))
      .transform(df=>DataFrameUtil.persistToHDFS(s"$tempDir"+"customer_data_df",df))

  }
  /**
   * Must run after doTransformations, because all three vars it writes stay unset until then.
   */
  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("sales_analysis","SalesAnalysis"), jewelsSalesDF)
    DFToParquet.putDF(setOutputPath("labour_charges","LabourCharges"), labourCharges)
    DFToParquet.putDF(setOutputPath("customer_data","CustomerData"), customerData)
  }

}
