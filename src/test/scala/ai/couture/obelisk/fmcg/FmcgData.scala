/*
 * Holds small hand-made fmcg masters (stores, items, monthly sales, inventory, market research,
 * brand map and base items) as lazy DataFrames on the shared Spark session. writeMasters saves
 * them under a given folder on every call. It saves them to the fixed standard paths only on its
 * first call in the JVM, which the written flag tracks.
 */
package ai.couture.obelisk.fmcg

import java.nio.file.Path
import java.sql.Date

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.fmcg.Constants.STANDARD_PATHS._

/**
 * Made processed masters for the fmcg jobs: several tasks read them from the fixed
 * Constants.STANDARD_PATHS, so they are written there as well as under a test folder.
 */
object FmcgData {
  private val session = spark
  import session.implicits._

  /** 2022-01 to 2023-02: fourteen months, so that the jobs find a month one year before the last ones. */
  val months: Seq[String] = (0 until 14).map(m => f"${2022 + m / 12}-${m % 12 + 1}%02d-01")

  /**
   * S1 and S2 are in Tamil Nadu and S3 in Kerala.
   */
  lazy val stores = Seq(
    ("S1", "Big Bazaar", "Tamil Nadu", "TN", "Chennai", "Operational", "Urban", "A", 10, "Metro", "FY 22-23"),
    ("S2", "Corner Shop", "Tamil Nadu", "TN", "Madurai", "Operational", "Rural", "B", 4, "Non Metro", "Old"),
    ("S3", "New Mart", "Kerala", "KL", "Kochi", "Operational", "Urban", "A", 6, "Metro", "Old")
  ).toDF("store_id", "store_name", "region", "region_code", "city", "store_status", "area_class", "store_class", "total_bays",
    "metro_tag", "finance_store_class")

  /**
   * Articles 1 to 3 share one food hierarchy and 4 to 5 one care hierarchy, so there are two
   * bricks in all.
   */
  lazy val items = Seq(
    ("1", "maggi noodles 70g", "food grocery", "snacks", "noodles", "instant", "noodle", "maggi"),
    ("2", "maggi noodles 140g", "food grocery", "snacks", "noodles", "instant", "noodle", "maggi"),
    ("3", "yippee noodles 70g", "food grocery", "snacks", "noodles", "instant", "noodle", "yippee"),
    ("4", "surf excel 1kg", "home & personal care", "care", "laundry", "powder", "detergent", "surf excel"),
    ("5", "ariel 1kg", "home & personal care", "care", "laundry", "powder", "detergent", "ariel")
  ).toDF("article_id", "article_name", "sbu", "segment", "family", "class", "brick", "brand_name")

  /** Every store sells every article in every month, with quantities varying by store and article. */
  lazy val sales = (for {
    // si is the store index (S1 = 0). For article a, quantity is si + a, net is 10(si + a)a and
    // margin is 2(si + a), so the unit net price is always 10a. S3 skips article 5, which leaves
    // 14 months × 14 pairs.
    m <- months; (s, si) <- Seq("S1", "S2", "S3").zipWithIndex; a <- 1 to 5 if !(s == "S3" && a == 5)
  } yield (Date.valueOf(m), s, a.toString, (si + a).toDouble, 10.0 * (si + a) * a, 2.0 * (si + a)))
    .toDF("month", "store_id", "article_id", "total_quantity", "net_amount", "margin")

  /**
   * Unlike sales, inventory covers all 15 store-article pairs, including S3 with article 5, on the
   * single date 2023-02-01.
   */
  lazy val inventory = (for {
    (s, si) <- Seq("S1", "S2", "S3").zipWithIndex; a <- 1 to 5
  } yield (s, a.toString, (si + a).toDouble, 5.0 * (si + a), Date.valueOf("2023-02-01")))
    .toDF("store_id", "article_id", "total_stock_qty", "total_stock_value", "date")

  lazy val marketResearch = (for {
    // Three external brands each month, all in Tamil Nadu. Tide falls under detergent/laundry/home
    // and the others under noodles/instant/food. Top ramen and tide have no internal article.
    m <- months; (b, c) <- Seq(("maggi", "nestle"), ("top ramen", "nissin"), ("tide", "p&g"))
  } yield ("value rs.crs", "tamilnadu", "MT", b, b, c, if (b == "tide") "detergent" else "noodles",
    if (b == "tide") "laundry" else "instant", if (b == "tide") "home" else "food", "x", Date.valueOf(m), 1000.0, "Tamil Nadu"))
    .toDF("facts", "market", "channel", "brands", "brand_name", "company", "subcategory", "category", "dept", "sbu",
      "month", "net_amount", "region")

  /**
   * Maggi maps to two external names, and "surf" is shared by two internal brands.
   */
  lazy val brandMap = Seq(("surf excel", "surf"), ("surf excel matic", "surf"), ("maggi", "maggi noodles"), ("maggi", "maggi pasta"))
    .toDF("int_brand_name", "ext_brand_name")

  /**
   * Articles 1 and 2 are variants of the base article b#1, and the rest are their own bases.
   */
  lazy val baseItems = Seq(("1", "b#1", 2), ("2", "b#1", 2), ("3", "b#3", 1), ("4", "b#4", 1), ("5", "b#5", 1))
    .toDF("article_id", "base_article_id", "total_variants")

  /**
   * Lives in the object, so it holds for the whole JVM across test classes.
   */
  private var written = false

  /** Writes the masters to the standard paths and under dir (once a run for the standard paths). */
  def writeMasters(dir: Path): Unit = {
    val all = Seq("StoreMaster" -> stores, "ItemMaster" -> items, "SalesMaster" -> sales,
      "InventoryMaster" -> inventory, "MarketResearchMaster" -> marketResearch, "BaseItemMaster" -> baseItems,
      "BrandMap" -> brandMap)
    // Overwrite mode lets a repeated call on the same folder succeed.
    all.foreach { case (name, df) => df.write.mode("overwrite").parquet(dir.resolve(name).toString) }
    if (!written) {
      Seq(STORE_MASTER -> stores, ITEM_MASTER -> items, SALES_MASTER -> sales, INVENTORY_MASTER -> inventory,
        MARKET_RS_MASTER -> marketResearch, BASE_ITEM_MASTER -> baseItems, MANUAL_BRAND_MAP -> brandMap)
        .foreach { case (path, df) => df.write.mode("overwrite").parquet(path) }
      written = true
    }
  }
}
