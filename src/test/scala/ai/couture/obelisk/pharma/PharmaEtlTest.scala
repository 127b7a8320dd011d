/*
 * Drives each ETL route of MainClass on tiny hand-made inputs, then reads back the Parquet the
 * route wrote and checks counts and chosen values. Inputs are CSV strings or DataFrames written
 * into a fresh temporary input folder. The run helper packs the method name, the folders and the
 * key-to-file maps into the single argument that main receives. A few routes read from fixed
 * Constants paths rather than from their inputs map. Those paths are shared across tests, so the
 * tests copy an earlier output there before calling such a route.
 */
package ai.couture.obelisk.pharma

import java.nio.file.Path

import ai.couture.obelisk.TestSupport._
import org.junit.Assert._
import org.junit.Test

/** The ETL routes of pharma.MainClass on small made data, each asserting on what it wrote. */
class PharmaEtlTest {

  /**
   * The inputs and outputs maps name files under in and out, while args carries route settings.
   * All of them go into the one string that becomes main's only element.
   */
  private def run(method: String, in: Path, out: Path, inputs: Map[String, String],
                  outputs: Map[String, String] = Map.empty, args: Map[String, String] = Map.empty): Unit =
    MainClass.main(Array(argument(method, in, out, inputs, outputs, args)))

  /**
   * Item master reused by three routes. It links eg codes E1/E2 to SAP ids 101/102 and nm codes
   * N1/N2, and gives each item its L0 to L3 categories.
   */
  private val items = "c_item_code,c_item_name,SAP Article Code2,c_nmcode,L0,L1,L2,L3,Status\n" +
    "E1,Crocin,101,N1,pharma,otc,pain,fever,active\nE2,Dolo,102,N2,pharma,rx,pain,fever,active\n"

  @Test def salesBounceItemsInventoryAndReports(): Unit = {
    val in = tempDir("pharma-etl-in"); val out = tempDir("pharma-etl-out")
    write(in.resolve("items.csv"), items)
    // The two T1 lines for E1 (quantities 2 and 3) collapse into one 101 row of 5. Of the
    // remaining lines, one has a blank eg code and one an unparseable date, and only one output
    // row comes from them, for a total of 2.
    write(in.resolve("sales.csv"), "tran_type,br_code,tran_no,tran_date,nm_item_code,eg_item_code,mfac_name,brand_name,pack_qty,net_amount,det_cogs_amt\n" +
      "Sales,B1,T1,05/07/23,N1,E1,GSK,Crocin,2,20,10\nSales,B1,T1,05/07/23,N1,E1,GSK,Crocin,3,30,15\n" +
      "Sales,B2,T2,06/07/23,N2,,Micro,Dolo,1,12,6\nSales,B2,T3,bad,N2,E2,Micro,Dolo,1,12,6\n")
    run("TransformSales", in, out, Map("store_sales_data" -> "sales.csv", "items_master" -> "items.csv"))
    val sales = parquet(out.resolve("offline_sales_data"))
    assertEquals(2, sales.count())
    assertEquals(5.0, sales.filter("sap_id = '101'").head.getAs[Double]("tot_qty"), 1e-9)

    // Item code X on the B2 line is not in the master, yet 102 still appears in the output. So the
    // nm code N2 is what resolves it.
    write(in.resolve("bounce.csv"), "brcode,ldate,itemcode,c_nm_code,t_ltime\nB1,05/07/23,E1,N1,10:00\nB2,06/07/23,X,N2,11:00\n")
    run("TransformBounceData", in, out, Map("bounce_data" -> "bounce.csv", "items_master" -> "items.csv"))
    assertEquals(Set("101", "102"), parquet(out.resolve("BounceData")).collect().map(_.getAs[String]("sap_id")).toSet)

    // The add file has no status column. Its item 103 gets NA, and together with the master's two
    // items the output has 3 rows.
    write(in.resolve("items_add.csv"), "sap_id,Item Name,L0,L1,L2,L3\n103,Vicks,pharma,otc,cold,cough\n")
    run("TransformItemMaster", in, out, Map("items_master" -> "items.csv", "items_master_add_file" -> "items_add.csv"))
    val products = parquet(out.resolve("ProductDetails"))
    assertEquals(3, products.count())
    assertEquals("NA", products.filter("sap_id = '103'").head.getAs[String]("status"))

    import spark.implicits._
    // The two 101 rows share a moving average price of 9, and one of them has zero stock. The
    // output keeps one row per article (2 in all), and 101's det_cogs_amt is that price, 9.
    Seq(("2023-07-01", "B1", "101", 4.0, 40.0, 9.0), ("2023-07-01", "B1", "101", 0.0, 0.0, 9.0), ("2023-07-01", "B1", "102", 2.0, 20.0, 5.0))
      .toDF("PART_STOCKDATE_DT", "SITE", "ARTICLE", "TOTAL_STK_QTY", "TOTAL_STK_VALUE", "MOVING_AVG_PRICE")
      .write.parquet(in.resolve("inventory").toString)
    run("TransformInventory", in, out, Map("inventory_master" -> "inventory"))
    val inventory = parquet(out.resolve("InventoryMasterNZQ"))
    assertEquals(2, inventory.count())
    assertEquals(9.0, inventory.filter("sap_id = '101'").head.getAs[Double]("det_cogs_amt"), 1e-9)

    // The April line has zero quantity, sales and cost, and gives no row. The March 2023 line is
    // dated to the first of its month.
    write(in.resolve("reports.csv"), "Year of Billing Date,Month of Billing Date,Article,Site,Article Description,Billing Quantity,Net Sales WOT,Cost\n" +
      "2023,March,101,B1,Crocin,4,40,20\n2023,April,102,B2,Dolo,0,0,0\n")
    run("TransformSalesReports", in, out, Map("raw_sales_reports" -> "reports.csv"))
    val reports = parquet(out.resolve("MonthlySalesReports")).collect()
    assertEquals(1, reports.length)
    assertEquals("2023-03-01", reports.head.getAs[String]("tran_date"))
  }

  @Test def storesTop100AndDerivedMasters(): Unit = {
    val in = tempDir("pharma-etl-in"); val out = tempDir("pharma-etl-out")
    // Revised ranks 1 and 150 set up the top-100 check further down. The zone is stored
    // lower-cased, so North is read back as north.
    write(in.resolve("stores.csv"), "Zone,State,City,Pin Code,Latitude,Longitude,Store Code,Revised Rank\n" +
      "North,Delhi,Delhi,110001,28.6,77.2,B1,1\nSouth,Kerala,Kochi,682001,9.9,76.2,B2,150\n")
    // B3 comes only from the additional file. It brings the store master to 3 rows, although it
    // has no rank.
    write(in.resolve("add_stores.csv"), "BR_CODE,City,State,Zone\nB3,Pune,MH,West\n")
    // The closed list marks B2, and that status is read back from the master below.
    write(in.resolve("closed.csv"), "Store Code,Status\nB2,Closed\n")
    // write returns the path it wrote. That path is kept so its existence can be checked after the
    // run.
    val kept = write(java.nio.file.Paths.get("/data/jdoe/tmp/11Oct2023/addData/kept.txt"), "kept")
    run("TransformStoresData", in, out, Map("raw_stores_data" -> "stores.csv", "additional_stores_data" -> "add_stores.csv",
      "closed_stores" -> "closed.csv"))
    // the job's scratch copy goes to a folder of its own, not over files already there
    assertTrue(java.nio.file.Files.exists(kept))
    val stores = parquet(out.resolve("StoreMasterData"))
    assertEquals(3, stores.count())
    assertEquals("Closed", stores.filter("br_code = 'B2'").head.getAs[String]("status"))
    assertEquals("north", stores.filter("br_code = 'B1'").head.getAs[String]("zone"))

    // GenerateTop100Stores takes no inputs and reads the store master from
    // Constants.STORE_DATA_PATH, so the master just built is copied there first. B2's rank of 150
    // and B3's missing rank leave only B1.
    stores.write.mode("overwrite").parquet(Constants.STORE_DATA_PATH)
    run("GenerateTop100Stores", in, out, Map.empty)
    assertEquals(Set("B1"), spark.read.parquet(Constants.TOP100_STORE_DATA_PATH_PARQUET).collect().map(_.getAs[String]("br_code")).toSet)

    import spark.implicits._
    // B1 holds 101 and 102, which gives num_meds 2. Their L3 values differ (d and e), so B1 also
    // gets two rows in the L3-wise output.
    Seq(("B1", "101"), ("B1", "102"), ("B2", "101")).toDF("br_code", "sap_id").write.parquet(in.resolve("inv").toString)
    Seq(("101", "a", "b", "c", "d"), ("102", "a", "b", "c", "e")).toDF("sap_id", "L0", "L1", "L2", "L3").write.parquet(in.resolve("pd").toString)
    run("GenerateStoreWiseSapDistribution", in, out, Map("inventory_data" -> "inv", "product_details" -> "pd"))
    assertEquals(2L, parquet(out.resolve("storeWiseSapIdDistribution")).filter("br_code = 'B1'").head.getAs[Long]("num_meds"))
    assertEquals(2, parquet(out.resolve("storeL3WiseSapIdDistribution")).filter("br_code = 'B1'").count())

    // 101 at B1 sold at unit costs of 10 / 2 = 5 and 6 / 1 = 6, whose mean is the 5.5 asserted.
    // 102 at B2 gets 3.0, the moving average price from raw inventory, not the 4.0 its lower-case
    // sales row would give.
    Seq(("101", "B1", 2.0, 10.0, 30.0, "Sales", "2023-07-01"), ("101", "B1", 1.0, 6.0, 20.0, "Sales", "2023-07-02"),
      ("102", "B2", 1.0, 4.0, 8.0, "sales", "2023-07-02"))
      .toDF("sap_id", "br_code", "tot_qty", "det_cogs_amt", "net_amount", "tran_type", "tran_date").write.parquet(in.resolve("ps").toString)
    Seq(("B2", "102", 3.0, "2023-07-01")).toDF("SITE", "ARTICLE", "MOVING_AVG_PRICE", "part_stockdate_dt").write.parquet(in.resolve("ri").toString)
    // The date windows cover all of 2023, so neither source is cut by date here.
    run("GenerateDetCogsMaster", in, out, Map("processed_sales" -> "ps", "raw_inventory" -> "ri"),
      args = Map("inventory_load_start_date" -> "2023-01-01", "inventory_load_end_date" -> "2023-12-31",
        "sales_load_start_date" -> "2023-01-01", "sales_load_end_date" -> "2023-12-31"))
    val cogs = parquet(out.resolve("DetCogsMaster"))
    assertEquals(5.5, cogs.filter("sap_id = '101' and br_code = 'B1'").head.getAs[Double]("det_cogs_amt"), 1e-9)
    assertEquals(3.0, cogs.filter("sap_id = '102' and br_code = 'B2'").head.getAs[Double]("det_cogs_amt"), 1e-9)
    // no cost for 102 at B1: the global median fills it
    assertEquals(3.0, cogs.filter("sap_id = '102' and br_code = 'B1'").head.getAs[Double]("det_cogs_amt"), 1e-9)

    // The store list is taken from the inv folder, which holds B1 and B2. The B9 row is dropped,
    // and one row remains.
    write(in.resolve("preds.csv"), "br_code,sap_id,max_qty\nB1,101,3\nB9,101,4\n")
    run("FilterForRelevantStores", in, out, Map("input_file" -> "preds.csv", "store_list" -> "inv"))
    assertEquals(1, parquet(out.resolve("filteredOutput")).count())
  }

  /**
   * The AIOCD, IQVIA global and IQVIA regional routes run on hand-made CSVs whose headers carry
   * the spaces and odd spellings the routes expect.
   */
  @Test def externalAndNewMasters(): Unit = {
    val in = tempDir("pharma-etl-in"); val out = tempDir("pharma-etl-out")
    // The first line has #N/A as its SAP code, so it takes its id, 201, from the alternate column.
    // The second line has SAP code 0 and no alternate, and is dropped.
    write(in.resolve("aiocd.csv"), "SAP Code,Alternare SAP Code,Item Full Name,MAT Value Jan 21 (INR Cr),MAT Value Jan 22 (INR Cr)," +
      "MAT Value Jan 23 (INR Cr),Rank of Molecule,Rank of SKU by Sale,SKU Overall Rank\n" +
      "#N/A,201,Crocin,1.5,2,2.5,1,2,3\n0,,Nothing,1,1,1,1,1,1\n")
    run("TransformAIOCDGlobal", in, out, Map("raw_aiocd" -> "aiocd.csv"))
    val aiocd = parquet(out.resolve("ProcessedAIOCD")).collect()
    assertEquals(Seq("201"), aiocd.map(_.getAs[String]("sap_id")).toSeq)
    // sales2022 comes from the MAT Jan 23 column, stated in INR crore: 2.5 × 10,000,000 = 2.5e7.
    assertEquals(2.5e7, aiocd.head.getAs[Double]("sales2022"), 1e-3)

    // The No SAP Code line is dropped, which leaves 3 rows. The double space in Crocin  10s is
    // read back as a single space.
    write(in.resolve("iqvia.csv"), "SAP Code,Pack Desc,Total Cumulative Sale,Company,Subgroup,Group,Supergroup,NFC Desc,Assortment Exclusion\n" +
      "101,Crocin  10s,100,GSK,a,b,c,d,Include\n102,Dolo,50,Micro,a,b,c,d,Exclude\nNo SAP Code,X,1,Y,a,b,c,d,Include\n" +
      "103,Vicks,30,PG,a,b,c,d,\n")
    run("TransformIQVIAGlobal", in, out, Map("raw_iqvia_global" -> "iqvia.csv"))
    assertEquals(3, parquet(out.resolve("ProcessedIQVIA")).count())
    // a blank exclusion cell is not an exclusion
    assertEquals(Set("Crocin 10s", "Vicks"), parquet(out.resolve("ProcessedIQVIANonExcluded")).collect().map(_.getAs[String]("pack_description")).toSet)

    import spark.implicits._
    Seq(("B1", "north", "delhi", "new delhi"), ("B2", "south", "kerala", "kochi")).toDF("br_code", "zone", "state", "city")
      .write.parquet(in.resolve("sm").toString)
    // Region is matched to either a state or a city of the store master: Kerala matches a state,
    // Kochi a city. The revenue sums the six month columns, so the Kochi line gives 6 × 2 = 12.
    write(in.resolve("iqvia_reg.csv"), "Region,Pack Desc,Company,Subgroup,Group,Supergroup,NFC Desc,PR Jan,PR Feb,PR Mar,PR Apr,PR May,PR Jun\n" +
      "Kerala,Crocin 10s,GSK,a,b,c,d,1,1,,1,1,1\nKochi,Crocin 10s,GSK,a,b,c,d,2,2,2,2,2,2\n")
    // The pack map is written in upper case, yet it still links Crocin 10s to 101, so the match
    // ignores case.
    write(in.resolve("pack.csv"), "SAP Code,Pack Desc\n101,CROCIN 10S\n")
    run("TransformIQVIARegional", in, out, Map("raw_iqvia_regional" -> "iqvia_reg.csv", "pack_to_sap_id_map" -> "pack.csv",
      "processed_store_master" -> "sm"))
    val regional = parquet(out.resolve("processedIQVIAEast"))
    assertEquals(Set("state", "city"), regional.collect().map(_.getAs[String]("level")).toSet)
    assertEquals(12.0, regional.filter("level = 'city'").head.getAs[Double]("iqvia_revenue"), 1e-9)
    // the blank March cell adds nothing: the other five months still sum
    assertEquals(5.0, regional.filter("level = 'state'").head.getAs[Double]("iqvia_revenue"), 1e-9)
  }

  @Test def newMastersAndOnlineSales(): Unit = {
    val in = tempDir("pharma-etl-in"); val out = tempDir("pharma-etl-out")
    import spark.implicits._
    // Item 109 exists only in the old processed master and is carried over. With the updated 101
    // that gives the 2 rows asserted below.
    Seq(("101", "Crocin", "Active", "north"), ("109", "Old", "Active", null)).toDF("sap_id", "item_name", "status", "zone")
      .write.parquet(in.resolve("old_items").toString)
    // Commas inside numbers such as 1,000 are stripped before the values become doubles. The runs
    // of spaces in the description are collapsed and the text is lower-cased.
    write(in.resolve("item_master.csv"), "Article,Net Weight,Valid From,Valid To,Old Article No.,Length,Width,Height,Unit of Dimension," +
      "RSHLI,SLIFE,Brand,Manufacturer of Article.,Article Description\n101,\"1,200\",01.02.2023,31.12.2099,X1,1,2,3,CM,\"1,000\",30,BRX,MFX,CROCIN   500\n")
    run("TransformItemMasterNew", in, out, Map("processed_item_master_old" -> "old_items", "item_master" -> "item_master.csv"))
    val items = parquet(out.resolve("ProductDetailsNew"))
    val crocin = items.filter("sap_id = '101'").head
    assertEquals("crocin 500", crocin.getAs[String]("item_name"))
    assertEquals(1000.0, crocin.getAs[Double]("r_sh_li"), 1e-9)
    assertEquals("BRX", crocin.getAs[String]("brand_code"))
    assertEquals(2, items.count())

    Seq(("B1", "north", "delhi", "new delhi", "110001", "28.6", "77.2", "1", "Open"), ("B2", "south", "kerala", "kochi", "682001", "NA", "NA", "2", "Open"))
      .toDF("br_code", "zone", "state", "city", "pincode", "latitude", "longitude", "rank", "status").write.parquet(in.resolve("old_stores").toString)
    // The new master updates B2 only. Its latitude is 9 degrees, 30 minutes and 0 seconds, so 9 +
    // 30/60 + 0/3600 = 9.5. The name joins Name 1 and Name 2 with a space. The state stays kerala,
    // as in the old row, and B1 is carried over unchanged.
    write(in.resolve("store_master.csv"), "Site,PostalCode,Reg,City Code,Latitude,Minutes,Seconds,Lon,Mi,Secon,Name 1,Name 2\n" +
      "B2,682002,KER,KOCHI,9,30,0,76,15,0,Apollo,Kochi\n")
    run("TransformStoresDataNew", in, out, Map("processed_store_master_old" -> "old_stores", "store_master" -> "store_master.csv"))
    val stores = parquet(out.resolve("StoreMasterDataNew"))
    val b2 = stores.filter("br_code = 'B2'").head
    assertEquals(9.5, b2.getAs[Double]("latitude"), 1e-9)
    assertEquals("kerala", b2.getAs[String]("state"))
    assertEquals("Apollo Kochi", b2.getAs[String]("name"))
    assertEquals(2, stores.count())

    // The one old sale plus the two new lines make the 3 rows asserted.
    Seq(("2023-07-01", "2023-07-01", "101", "B1", "Sales", "T1", "GSK", "Crocin", "crocin", 1.0, 10.0, 5.0))
      .toDF("date", "tran_date", "sap_id", "br_code", "tran_type", "tran_no", "mfac_name", "brand_name", "item_name", "tot_qty", "net_amount", "det_cogs_amt")
      .write.parquet(in.resolve("old_sales").toString)
    // The manufacturer map gives 101 the name GSK Ltd, which the new rows use in place of the GSK
    // of the old sale.
    write(in.resolve("mfac.csv"), "Artice code,Manufacturer name\n101,GSK Ltd\n102,#N/A\n")
    Seq(("2023-08-02", "B1", "101", 4.0)).toDF("date", "br_code", "sap_id", "det_cogs_amt").write.parquet(in.resolve("inv").toString)
    // The REFUND line becomes a Return. Its cost is its quantity, -1, times the inventory cost of
    // 4 for B1/101 on that date, which gives -4.
    write(in.resolve("sales_master.csv"), "Date,Tran_Type,BR_Code,Tran_No,Tran_Date,Eg_Item_Code,Item_Name,Brand_Name,Tot_Qty,Net_Amt\n" +
      "2023-08-02,SALE,B1,T9,2-Aug-23,101,crocin   tab,x,2,30\n2023-08-02,REFUND,B1,T10,2-Aug-23,101,crocin,x,-1,-15\n")
    run("TransformSalesNew", in, out, Map("processed_sales_old" -> "old_sales", "item_master" -> "mfac.csv",
      "processed_inventory_master" -> "inv", "sales_master" -> "sales_master.csv"))
    val sales = parquet(out.resolve("StoreSalesData"))
    assertEquals(3, sales.count())
    val refund = sales.filter("tran_no = 'T10'").head
    assertEquals("Return", refund.getAs[String]("tran_type"))
    assertEquals(-4.0, refund.getAs[Double]("det_cogs_amt"), 1e-9)
    assertEquals("GSK Ltd", refund.getAs[String]("mfac_name"))
    assertEquals("crocin tab", sales.filter("tran_no = 'T9'").head.getAs[String]("item_name"))

    // Three vendor layouts are read. v1 and v2 are folders of monthly files, while v3 is one file
    // with an Order Month column. Every asserted row maps to 101 through N1, so the v1 line with
    // code 0 leaves no row with another id.
    write(in.resolve("v1/online-Jan23.csv"), "Pincode,NMS Code,Product Description,Total Quantity,Total Amount\n110001,N1,Crocin,2,20\n110001,0,Bad,1,1\n")
    write(in.resolve("v2/sales-Feb.csv"), "Pincode,NM Code,Product Name,Quantity,Revenue\n110001,N1,Crocin,3,30\n")
    // March has two N1 lines of 1 unit each, one with a padded name. Their sum of 2 is asserted
    // below.
    write(in.resolve("v3.csv"), "Order Month,Pincode,Drug ID,Drug Name,Qty Sold,Amount\nMar-23,110001,N1, Crocin ,1,10\nMar-23,110001,N1,Crocin,1,10\n")
    write(in.resolve("map.csv"), "SAP Article Code2,c_nmcode\n101,N1\n")
    run("TransformOnlineSales", in, out, Map("raw_online_sales_v1" -> "v1", "raw_online_sales_v2" -> "v2", "raw_online_sales_v3" -> "v3.csv",
      "sap_to_nm_code_map" -> "map.csv"))
    val online = parquet(out.resolve("OnlineSalesMaster")).collect()
    assertEquals(Set("2023-01-01", "2023-02-01", "2023-03-01"), online.map(_.getAs[java.sql.Date]("month").toString).toSet)
    assertEquals(2.0, online.filter(_.getAs[java.sql.Date]("month").toString == "2023-03-01").head.getAs[Double]("tot_qty"), 1e-9)
    assertTrue(online.forall(_.getAs[String]("sap_id") == "101"))
  }
}
