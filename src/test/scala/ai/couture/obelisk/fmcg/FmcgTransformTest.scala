/*
 * Drives each fmcg transform job through MainClass.main on a small hand-written raw file and
 * checks the cleaned Parquet by value. Each test writes CSV under in and runs one job by method ID
 * with input names, and sometimes output names or method arguments. It then reads the out folder,
 * using the job's default folder name, such as SalesMaster or InventoryMaster, where no output
 * name was passed. The fixtures mix semicolon and comma separators, quoted numbers with thousands
 * commas, several date layouts, and rows meant to be dropped.
 */
package ai.couture.obelisk.fmcg

import ai.couture.obelisk.TestSupport._
import org.junit.Assert._
import org.junit.Test

/** The ETL transform jobs: each reads a made raw file and writes the cleaned Parquet. */
class FmcgTransformTest {

  /**
   * JUnit 4 builds a new instance for every test method, so each test gets its own temporary
   * directory and cannot see another test's files.
   */
  private val dir = tempDir("fmcg-transform")
  private val (in, out) = (dir.resolve("in"), dir.resolve("out"))

  /**
   * Fixes in and out for every call; the empty-map defaults leave the job's own output names and
   * arguments in force.
   */
  private def run(methodID: String, inputs: Map[String, String], outputs: Map[String, String] = Map.empty,
                  methodArgs: Map[String, String] = Map.empty): Unit =
    MainClass.main(Array(argument(methodID, in, out, inputs, outputs, methodArgs)))

  @Test
  def itemMastersAreCleaned(): Unit = {
    // Items1 is semicolon-separated, and its Article field carries a prefix. Items2 is
    // comma-separated, orders its columns differently and has an unprefixed article.
    write(in.resolve("items1.csv"),
      """Article;Title;SBU;Segment;Family;Class;Brick;Brand;Qty;Net;Margin
        |451/000123;" Surf  Excel 1kg ";HOME;Care;Laundry;Powder;Det;Surf (Excel);1;2;3
        |451/0077;Maggi Noodles;FOOD;Snacks;Noodles;Instant;Noodle;MAGGI;1;2;3
        |""".stripMargin)
    write(in.resolve("items2.csv"),
      """SBU,Segment,Family,Class,Brick,Brand,Article,Title,Qty,Net,Margin
        |FOOD,Snacks,Noodles,Instant,Noodle,Yippee,000991,Yippee Noodles,1,2,3
        |""".stripMargin)
    run("TransformItems1", Map("item_master" -> "items1.csv"), Map("processed_item_master" -> "Items1"))
    val items1 = parquet(out.resolve("Items1")).orderBy("article_id").collect()
    // Prefix and leading zeros are stripped, and as strings "123" sorts before "77".
    assertEquals(Seq("123", "77"), items1.map(_.getAs[String]("article_id")).toSeq)
    // " Surf  Excel 1kg " is trimmed, squeezed and lower-cased, and the brand "Surf (Excel)" loses
    // its brackets to become "surf excel".
    assertEquals("surf excel 1kg", items1(0).getAs[String]("article_name"))
    assertEquals("surf excel", items1(0).getAs[String]("brand_name"))

    run("TransformItems2", Map("item_master" -> "items2.csv"), Map("processed_item_master" -> "Items2"))
    val items2 = parquet(out.resolve("Items2")).collect()
    // This layout keeps the article code as written, leading zeros included, while brick is
    // lower-cased.
    assertEquals("000991", items2.head.getAs[String]("article_id"))
    assertEquals("noodle", items2.head.getAs[String]("brick"))
  }

  @Test
  def salesMastersAreCleaned(): Unit = {
    // The second row's Month is "total"; the job drops that row, which leaves one row.
    write(in.resolve("sales.csv"),
      """Month;Store;StoreName;Article;Title;Qty;Net;Margin
        |01.2023;s1;BIG BAZAAR;451/00012;Surf Excel;"1,200";2500.5;10
        |total;s1;BIG BAZAAR;451/00012;Surf Excel;1;1;1
        |""".stripMargin)
    run("TransformSales", Map("sales_master" -> "sales.csv"))
    val sales = parquet(out.resolve("SalesMaster")).collect()
    assertEquals(1, sales.length)
    // "451/00012" becomes "12", the month-dot-year "01.2023" becomes 2023-01-01, and "1,200"
    // becomes 1200.0.
    assertEquals("12", sales.head.getAs[String]("article_id"))
    assertEquals("S1", sales.head.getAs[String]("store_id"))
    assertEquals(1200.0, sales.head.getAs[Double]("total_quantity"), 0.0)
    assertEquals("2023-01-01", sales.head.getAs[java.sql.Date]("month").toString)

    // The YTD layout has no month or year column, yet its row comes out with year "2023" and the
    // brand lower-cased.
    write(in.resolve("ytd.csv"),
      """Article Hierarchy SBU,Article Hierarchy Segment,Article Hierarchy Family,Article Hierarchy Class,Article Hierarchy Brick,Brand ID,Article Code,Article Description,Store Code,Store Name,Qty,NSV,RGM
        |FOOD,Snacks,Noodles,Instant,Noodle,Maggi,77,Maggi Noodles,s1,Big Bazaar,"1,000",20,2
        |""".stripMargin)
    run("TransformYTDSales", Map("sales_master" -> "ytd.csv"), Map("processed_sales_master" -> "Ytd1"))
    val ytd = parquet(out.resolve("Ytd1")).collect()
    assertEquals(1000.0, ytd.head.getAs[Double]("total_quantity"), 0.0)
    assertEquals("maggi", ytd.head.getAs[String]("brand_name"))
    assertEquals("2023", ytd.head.getAs[String]("year"))

    // Here the article is padded to "00077", and a second row has the article "none". That row is
    // dropped, and the padded code becomes "77".
    write(in.resolve("ytd2.csv"),
      """sbu;segment;family;class;brick;brand;article;name;store;store_name;qty;nsv;rgm
        |FOOD;Snacks;Noodles;Instant;Noodle;Maggi;00077;Maggi Noodles;s1;Big Bazaar;"1,000";20;2
        |x;x;x;x;x;x;none;x;s1;x;1;1;1
        |""".stripMargin)
    run("TransformYTDSales2", Map("sales_master" -> "ytd2.csv"), Map("processed_sales_master" -> "Ytd2"))
    val ytd2 = parquet(out.resolve("Ytd2")).collect()
    assertEquals(1, ytd2.length)
    assertEquals("77", ytd2.head.getAs[String]("article_id"))
    assertEquals("S1", ytd2.head.getAs[String]("store_id"))
  }

  @Test
  def inventorySupplyAndBaysAreCleaned(): Unit = {
    // The quoted "1,000" becomes 1000.0, and the ISO date is kept as a date.
    write(in.resolve("inv.csv"),
      """Article Code,Store Code,Total Stock Quantity,Total Stock Value,Date
        |77,s1,"1,000",250.5,2023-01-31
        |""".stripMargin)
    run("TransformInventory", Map("inventory_master" -> "inv.csv"))
    val inv = parquet(out.resolve("InventoryMaster")).collect()
    assertEquals(1000.0, inv.head.getAs[Double]("total_stock_qty"), 0.0)
    assertEquals("2023-01-31", inv.head.getAs[java.sql.Date]("date").toString)

    // The header spellings are copied as the raw file has them. Region "tn" is upper-cased,
    // "05-02-2023" is read day first as 2023-02-05, lot size is read as a double, and the Black
    // Dot column is not written.
    write(in.resolve("supply.csv"),
      """RR State,Product SBU,Article,FNR ABC Indicator,ABC Indicator,Calander ID,Report Date,Flowthrough Effective Date,Vendor Name,DC Name,On Flowthrough,Auto Approve Status,Lot Size,Lead Time,Black Dot
        |tn,food,77,a,b,1,05-02-2023,01-Mar-23,acme,dc one,yes,no,12,3,x
        |""".stripMargin)
    run("TransformSupplySchedule", Map("supply_schedule_master" -> "supply.csv"))
    val supply = parquet(out.resolve("SupplyScheduleMaster")).collect().head
    assertEquals("TN", supply.getAs[String]("region_code"))
    assertEquals("2023-02-05", supply.getAs[java.sql.Date]("report_date").toString)
    assertEquals(12.0, supply.getAs[Double]("lot_size"), 0.0)
    assertFalse(supply.schema.fieldNames.contains("black_dot"))

    // BayAllocationMaster takes total_bays 5 from TOTAL1 and food_and_grocery 3 from Food &
    // Grocery1. The second output, BayAllocationMasterPerCat, has exactly the columns total_bays
    // and home, in that order.
    write(in.resolve("bays.csv"),
      """Store,Food & Grocery1,TOTAL1,Gap,TOTAL2,Home2
        |101,3,5,9,7,2
        |""".stripMargin)
    run("TransformBayAllocation", Map("bay_allocation_master" -> "bays.csv"))
    val bays = parquet(out.resolve("BayAllocationMaster")).collect().head
    assertEquals(5.0, bays.getAs[Double]("total_bays"), 0.0)
    assertEquals(3.0, bays.getAs[Double]("food_and_grocery"), 0.0)
    val perCat = parquet(out.resolve("BayAllocationMasterPerCat")).collect().head
    assertEquals(Seq("total_bays", "home"), perCat.schema.fieldNames.toSeq)
  }

  @Test
  def marketResearchIsUnpivotedAndMappedToRegions(): Unit = {
    val session = spark
    import session.implicits._
    // The store master is written as Parquet first, because the job takes it as an input alongside
    // the market research file.
    Seq(("S1", "Tamil Nadu"), ("S2", "Kerala")).toDF("store_id", "region").write.parquet(in.resolve("stores").toString)
    // Each market line has two month columns, JAN21 and FEB21. Values are given in crores.
    write(in.resolve("mr.csv"),
      """Facts,Market,Channel,Brands,MBrand,Company,Subcategory,Category,Dept,SBU,JAN21,FEB21
        |Value Rs.Crs,TamilNadu,mt,Maggi,Maggi,Nestle,Noodles,Instant,Food,Food,0.5,1
        |Value Rs.Crs,All India,mt,Maggi,Maggi,Nestle,Noodles,Instant,Food,Food,3,4
        |""".stripMargin)
    run("TransformMarketResearch", Map("market_research_master" -> "mr.csv", "store_master" -> "stores"))
    val mr = parquet(out.resolve("MarketResearchMaster")).orderBy("month").collect()
    // Unpivoting gives two rows per market line. Only the TamilNadu line survives, mapped to the
    // store region "Tamil Nadu", and the All India line is dropped.
    assertEquals(2, mr.length)
    assertTrue(mr.forall(_.getAs[String]("region") == "Tamil Nadu"))
    // JAN21's 0.5 crore is 0.5 × 10,000,000 = 5e6 rupees.
    assertEquals(5e6, mr(0).getAs[Double]("net_amount"), 1e-6)
    // "FEB21" becomes the first day of that month, 2021-02-01.
    assertEquals("2021-02-01", mr(1).getAs[java.sql.Date]("month").toString)
  }
}
