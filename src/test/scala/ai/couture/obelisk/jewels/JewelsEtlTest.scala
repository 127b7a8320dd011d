/*
 * Runs the jewels ETL jobs through MainClass.main against CSVs built from the column maps in
 * TableColumnMaps, then checks the Parquet in the out folder. Sales for three years are
 * transformed one by one, and MergeSales then reads all three outputs, so it must come after them.
 * The stock jobs are run again with a snapshot_date to show that the date column follows that
 * argument. An unknown method ID surfaces as a MatchError.
 */
package ai.couture.obelisk.jewels

import java.nio.file.Path

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.jewels.etl.TableColumnMaps._
import org.junit.Assert._
import org.junit.Test

class JewelsEtlTest {

  /**
   * Reads from dir and writes to dir/out; no output names are passed, so each job uses its default
   * folder name.
   */
  private def run(methodID: String, dir: Path, inputs: Map[String, String], methodArgs: Map[String, String] = Map.empty): Unit =
    MainClass.main(Array(argument(methodID, dir, dir.resolve("out"), inputs, Map.empty, methodArgs)))

  /** A header of the map's raw names and one row: "v_<name>" unless given. */
  private def csv(map: Map[String, String], values: Map[String, String], sep: String = ","): String = {
    // One key sequence feeds both the header and the row, so header column i lines up with value
    // i.
    val keys = map.keys.toSeq
    // Keys not in values get "v_" plus the key, so every column of the map has a non-empty value.
    keys.mkString(sep) + "\n" + keys.map(k => values.getOrElse(k, "v_" + k)).mkString(sep) + "\n"
  }

  @Test def transformStores(): Unit = {
    val dir = tempDir("stores")
    // " s02 " is padded, "Non  Mall" has a double space and its latitude is "bad". s01's longitude
    // ends in a letter.
    write(dir.resolve("stores.csv"),
      "Site Code,Site Status,Channel,Mall/Non Mall,Latitude,Longitude,Region,Cluster,StoreName,State,City,Address,Pincode\n" +
        "s01,open,retail,mall,12.5,4005.57184N,south,c1,main_street,karnataka,bengaluru,mg road,560001\n" +
        " s02 ,open,retail,Non  Mall,bad,77.6,north,c2,second,delhi,delhi,cp,110001\n")
    run("TransformStores", dir, Map("store_master" -> "stores.csv"))
    // Rows are keyed by store_id, which the job trims and upper-cases, so " s02 " is looked up as
    // "S02".
    val rows = parquet(dir.resolve("out/ProcessedStores")).collect().map(r => r.getAs[String]("store_id") -> r).toMap
    // "main_street" has its underscore turned to a space and is then title-cased.
    assertEquals("Main Street", rows("S01").getAs[String]("store_name"))
    assertEquals(true, rows("S01").getAs[Boolean]("in_mall"))
    assertEquals(12.5, rows("S01").getAs[Double]("latitude"), 1e-9)
    // The trailing letter of "4005.57184N" is dropped, and the number is kept as written.
    assertEquals(4005.57184, rows("S01").getAs[Double]("longitude"), 1e-9)
    assertEquals(false, rows("S02").getAs[Boolean]("in_mall"))
    // The unparseable latitude becomes null; the job does not fail.
    assertNull(rows("S02").getAs[Any]("latitude"))
  }

  @Test def transformItemsAndStock(): Unit = {
    val dir = tempDir("items")
    // The item file uses a double quote as its field separator. " rings " is trimmed and
    // upper-cased, "#N/A" becomes null and "3" is read as an integer.
    write(dir.resolve("items.csv"), csv(ITEM_MASTER, Map("category" -> " rings ", "metalpurity" -> "#N/A", "diamondpcs" -> "3"), "\""))
    write(dir.resolve("aku.csv"), csv(AKU_STOCK_MASTER, Map("store_name" -> "main_store", "avg_wt" -> "2.5", "channel" -> "ecom")))
    write(dir.resolve("sku.csv"), csv(SKU_STOCK_MASTER, Map("qty" -> "2", "stockindate" -> "05-03-2024", "product_cluster" -> "RINGS", "mrp" -> "-")))
    run("TransformItems", dir, Map("item_master" -> "items.csv"))
    run("TransformAKUStock", dir, Map("aku_stock_master" -> "aku.csv"))
    run("TransformSKUStock", dir, Map("sku_stock_master" -> "sku.csv"))

    val item = parquet(dir.resolve("out/ProcessedItems")).head()
    assertEquals("RINGS", item.getAs[String]("category"))
    assertNull(item.getAs[String]("metal_purity"))
    assertEquals(3, item.getAs[Int]("diamond_pcs"))
    val aku = parquet(dir.resolve("out/ProcessedAKUStock")).head()
    assertEquals("Main Store", aku.getAs[String]("store_name"))
    assertEquals("ECOM", aku.getAs[String]("channel"))
    assertEquals(2.5f, aku.getAs[Float]("average_weight"), 1e-6f)
    // With no snapshot_date, the AKU date comes out as 2024-05-13; no date column in the file sets
    // it.
    assertEquals("2024-05-13", aku.getAs[java.sql.Date]("date").toString)
    // a later snapshot is dated by its argument
    run("TransformAKUStock", dir, Map("aku_stock_master" -> "aku.csv"), Map("snapshot_date" -> "2024-06-10"))
    assertEquals("2024-06-10", parquet(dir.resolve("out/ProcessedAKUStock")).head().getAs[java.sql.Date]("date").toString)
    val sku = parquet(dir.resolve("out/ProcessedSKUStock")).head()
    assertEquals(2.0f, sku.getAs[Float]("quantity"), 1e-6f)
    // "05-03-2024" is read day first as 2024-03-05, "RINGS" is lower-cased and an "-" price
    // becomes null.
    assertEquals("2024-03-05", sku.getAs[java.sql.Date]("stock_in_date").toString)
    assertEquals("rings", sku.getAs[String]("product_cluster"))
    assertNull(sku.getAs[Any]("mrp"))
    run("TransformSKUStock", dir, Map("sku_stock_master" -> "sku.csv"), Map("snapshot_date" -> "2024-06-10"))
    assertEquals("2024-06-10", parquet(dir.resolve("out/ProcessedSKUStock")).head().getAs[java.sql.Date]("date").toString)
  }

  @Test def transformAndMergeSales(): Unit = {
    val dir = tempDir("sales")
    // raw names differ by year (2024 writes "invoice_id" where earlier years write "invoiceid")
    val common = Map("warehouse" -> "s01", "invoicedate" -> "05-03-24", "invoice_date" -> "05-03-24",
      "custname" -> "ram  kumar", "customer_name" -> "ram  kumar", "rrlcode" -> "r1", "rrl_code" -> "r1",
      "discamount" -> "-5", "discount_amount" -> "-5", "region" -> "e. east zone")
    def ids(id: String) = Map("invoiceid" -> id, "invoice_id" -> id)
    // 2022 writes four-digit years, with 30-12-9999 for no date
    write(dir.resolve("s22.csv"), csv(SALES_MASTER_22, common ++ ids("i22") + ("aku_wb" -> "A1") + ("invoicedate" -> "02-01-2024") +
      ("stockindate" -> "30-12-9999"), "\""))
    write(dir.resolve("s23.csv"), csv(SALES_MASTER_23, common ++ ids("i23") + ("aku_wb" -> "A1")))
    // The 2024 row leaves aku_wb empty, so the merge has a gap to fill.
    write(dir.resolve("s24.csv"), csv(SALES_MASTER_24, common ++ ids("i24") + ("aku_wb" -> "")))
    // Each year runs under its own method ID and writes Sales22, Sales23 or Sales24, the names
    // MergeSales is given next.
    Seq("22", "23", "24").foreach { y =>
      MainClass.main(Array(argument("TransformSales" + y, dir, dir.resolve("out"), Map("sales_master" -> s"s$y.csv"),
        Map("processed_sales" -> s"Sales$y"))))
    }
    // The double space in "ram  kumar" is squeezed to one.
    assertEquals("ram kumar", parquet(dir.resolve("out/Sales23")).head().getAs[String]("customer_name"))

    MainClass.main(Array(argument("MergeSales", dir.resolve("out"), dir.resolve("out"),
      Map("sales_master22" -> "Sales22", "sales_master23" -> "Sales23", "sales_master24" -> "Sales24"))))
    val merged = parquet(dir.resolve("out/ProcessedSales")).collect().map(r => r.getAs[String]("invoice_id") -> r).toMap
    assertEquals(Set("i22", "i23", "i24"), merged.keySet)
    val row = merged("i24")
    // customer_id joins the upper-cased name, with underscores for spaces, to the warehouse code
    // as given: "RAM_KUMAR_s01".
    assertEquals("RAM_KUMAR_s01", row.getAs[String]("customer_id"))
    // The two-digit year in "05-03-24" is read as 2024, day first, so month is 3.
    assertEquals("2024-03-05", row.getAs[java.sql.Date]("invoice_date").toString)
    assertEquals(3, row.getAs[Int]("month"))
    // The discount "-5" comes out as a positive 5.0, and "e. east zone" loses its leading "e. "
    // and is upper-cased.
    assertEquals(5.0f, row.getAs[Float]("discount"), 1e-6f)
    assertEquals("EAST ZONE", row.getAs[String]("region"))
    assertEquals("A1", row.getAs[String]("aku")) // filled from the same store and RRL code
    assertEquals("2024-01-02", merged("i22").getAs[java.sql.Date]("invoice_date").toString)
    // 2022's 30-12-9999 is read as no date, so stock_in_date is null.
    assertNull(merged("i22").getAs[java.sql.Date]("stock_in_date"))
  }

  @Test def deriveProcessedDataset(): Unit = {
    val dir = tempDir("derive")
    write(dir.resolve("etl/part.txt"), "rows")
    run("DeriveProcessedDataset", dir, Map("etl_out_dataset" -> "etl"))
    // The file under the folder named by etl_out_dataset reappears byte for byte under
    // out/__ProcessedDataset.
    assertEquals("rows", new String(java.nio.file.Files.readAllBytes(dir.resolve("out/__ProcessedDataset/part.txt"))))
  }

  @Test(expected = classOf[MatchError])
  def unknownMethodId(): Unit = run("NoSuchTask", tempDir("unknown"), Map.empty)
}
