/*
 * Builds the shared master DataFrames anew on each call, so each test can use them or write them
 * as it likes. masters() overwrites the fixed Constants paths with those frames and a few extra
 * ones, because the prediction and visualisation routes read them from there, not from their
 * inputs map. A test must call masters() before any route that depends on those paths. run and put
 * give the tests one way to call MainClass and to pass a DataFrame by folder name.
 */
package ai.couture.obelisk.pharma

import java.nio.file.Path
import java.sql.Date

import ai.couture.obelisk.TestSupport._
import org.apache.spark.sql.DataFrame

/**
 * Small processed masters shared by the prediction, classification and visualisation tests: two
 * stores, three products, a few sales in June/July 2023 (and one a year earlier), two bounces.
 * masters() writes them where the jobs read them (Constants' fixed paths) and returns them.
 */
object PharmaFixtures {
  import spark.implicits._

  /**
   * Takes args before outputs, so tests that only set settings can pass them by position.
   */
  def run(method: String, in: Path, out: Path, inputs: Map[String, String],
          args: Map[String, String] = Map.empty, outputs: Map[String, String] = Map.empty): Unit =
    MainClass.main(Array(argument(method, in, out, inputs, outputs, args)))

  def stores: DataFrame = Seq(("B1", "north", "delhi", "new delhi", "110001", 1), ("B2", "south", "kerala", "kochi", "682001", 2))
    .toDF("br_code", "zone", "state", "city", "pincode", "rank")

  def products: DataFrame = Seq(("101", "crocin", "pharma", "otc", "pain", "fever", "a", "Crocin", "GSK"),
    ("102", "dolo", "pharma", "rx", "pain", "fever", "a", "Dolo", "Micro"),
    ("103", "vicks", "pharma", "otc", "cold", "cough", "a", "Vicks", "PG"))
    .toDF("sap_id", "item_name", "L0", "L1", "L2", "L3", "status", "brand_name", "mfac_name")

  /**
   * Dates become java.sql.Date, so tran_date is a real date column. B1/101 sells 2, 3 and 2 units
   * in 2023. The 2022-07-06 sale and the Return of 103 give the windows and transaction-type
   * filters something to exclude.
   */
  def sales: DataFrame = Seq(("101", "B1", "Sales", "2023-06-05", "T1", 2.0, 20.0, 10.0, "crocin"),
    ("101", "B1", "Sales", "2023-06-12", "T2", 3.0, 30.0, 15.0, "crocin"),
    ("102", "B1", "Sales", "2023-06-19", "T3", 1.0, 12.0, 6.0, "dolo"),
    ("101", "B2", "Sales", "2023-06-26", "T4", 4.0, 40.0, 20.0, "crocin"),
    ("102", "B1", "Sales", "2023-07-01", "T9", 1.0, 12.0, 6.0, "dolo"),
    ("101", "B1", "Sales", "2023-07-03", "T5", 2.0, 20.0, 10.0, "crocin"),
    ("103", "B2", "Sales", "2023-07-03", "T6", 1.0, 10.0, 5.0, "vicks"),
    ("101", "B1", "Sales", "2022-07-06", "T7", 5.0, 50.0, 25.0, "crocin"),
    ("103", "B1", "Return", "2023-06-12", "T8", 1.0, 10.0, 5.0, "vicks"))
    .map { case (s, b, t, d, n, q, a, c, i) => (s, b, t, Date.valueOf(d), n, q, a, c, i) }
    .toDF("sap_id", "br_code", "tran_type", "tran_date", "tran_no", "tot_qty", "net_amount", "det_cogs_amt", "item_name")

  /**
   * The B1 bounce on 2023-06-20 falls inside a June window. The B2 bounce on 2023-07-03 falls
   * outside it.
   */
  def bounce: DataFrame = Seq(("B1", "103", "2023-06-20", "10:00"), ("B2", "102", "2023-07-03", "11:00"))
    .toDF("br_code", "sap_id", "date", "time")

  def aiocd: DataFrame = Seq(("101", 1.0, 2, 1, 5.0e6, "Crocin 500"), ("103", 3.0, 1, 2, 1.0e6, "Vicks"))
    .toDF("sap_id", "overall_rank", "rank_molecule", "rank_sku_by_sale", "sales2022", "item_name")

  def iqvia: DataFrame = Seq(("101", "Crocin 10s", 100.0), ("102", "Dolo 650", 300.0), ("No SAP Code", "X", 9.0))
    .toDF("sap_id", "pack_description", "total_cumulative_sales")

  /**
   * Uses overwrite mode, so repeated calls in one run replace the files instead of failing on
   * existing paths. The top-100 store list is written both as Parquet and as a CSV with a header,
   * so routes that read either format find it.
   */
  def masters(): Unit = {
    sales.write.mode("overwrite").parquet(Constants.SALES_DATA_PATH)
    products.write.mode("overwrite").parquet(Constants.PRODUCT_DETAILS)
    bounce.write.mode("overwrite").parquet(Constants.BOUNCE_DATA_PATH)
    aiocd.write.mode("overwrite").parquet(Constants.AIOCD_DATA_PATH)
    iqvia.write.mode("overwrite").parquet(Constants.IQVIA_DATA_PATH)
    stores.write.mode("overwrite").parquet(Constants.TOP100_STORE_DATA_PATH_PARQUET)
    stores.write.mode("overwrite").option("header", "true").csv(Constants.TOP100_STORE_DATA_PATH)
    // Online sales of 3 units of 101 at pincode 110001, which is B1's pincode.
    Seq(("110001", "101", 3.0)).toDF("pincode", "sap_id", "tot_qty").write.mode("overwrite").parquet(Constants.ONLINE_SALES_DATA_PATH)
    Seq(("B1", "101", 5.0), ("B2", "102", 0.0)).toDF("br_code", "sap_id", "total_stk_qty")
      .write.mode("overwrite").parquet(Constants.INVENTORY_DATA_PATH)
  }

  /** Writes df as Parquet under in/name and gives name back, for the inputs map. */
  def put(in: Path, name: String, df: DataFrame): String = { df.write.mode("overwrite").parquet(in.resolve(name).toString); name }
}
