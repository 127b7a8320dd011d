package ai.couture.obelisk.retail.legos

import java.nio.file.{Files, Paths}

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.retail.legos.HyperParams.B2CHandPicked.HandPickedINIT
import org.junit.Assert._
import org.junit.{Before, Test}

/** User and platform widget routes and the SOLR ETL start of the legos MainClass on made data. */
class LegosWidgetsTest {

  // tasks cache frames read from the fixed /data paths that the tests rewrite
  @Before
  def freshCache(): Unit = spark.catalog.clearCache()

  private def csv(path: String) = spark.read.option("header", true).csv(path)

  @Test
  def handPickedUsersChain(): Unit = {
    import spark.implicits._
    Seq(("p1", "2024-01-13"), ("p1", "2024-01-14")).toDF("itemid", "date")
      .write.mode("overwrite").partitionBy("date").parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    // u1 buys every 7 days and is due a day after the run date; u2's cycle is too long; u3 is not
    // premium; u4 bought once; u1's purchase after the run date is not counted
    Seq(("u1", "2024-01-01", 1), ("u1", "2024-01-08", 2), ("u1", "2024-01-20", 1), ("u2", "2023-11-01", 1),
      ("u2", "2023-11-30", 1), ("u3", "2024-01-01", 1), ("u3", "2024-01-08", 1), ("u4", "2024-01-10", 3), ("u4", "2024-01-12", 0))
      .toDF("userid", "date", "CheckoutsPerDay").write.mode("overwrite").parquet(Constants.GA_USER_CLICK_DATA)
    Seq(("PremiumClustering", "u1", "cluster1"), ("PremiumClustering", "u2", "cluster1"), ("PremiumClustering", "u3", "cluster0"),
      ("PremiumClustering", "u4", "cluster1")).toDF("Algorithm", "userid", "clusterid")
      .write.mode("overwrite").parquet("/data/ecomm/retailer/processed/segmentationFiles/PremiumClustering/UserClusterMapping")
    val in = tempDir("hpin")
    val out = tempDir("hpout")

    // an explicitly passed date is kept
    MainClass.main(Array(argument("InitiateDAGHandPicked", in, out, methodArgs = Map("currdate" -> "2024-01-13"))))
    assertEquals("2024-01-13", HdfsUtils.getObject[String](HandPickedINIT))
    // the date falls back to the latest inventory date
    MainClass.main(Array(argument("InitiateDAGHandPicked", in, out)))
    assertEquals("2024-01-14", HdfsUtils.getObject[String](HandPickedINIT))
    MainClass.main(Array(argument("FindTopTenUser", in, out)))
    assertEquals(Seq("u1"), csv(s"$out/topuserlist").collect().map(_.getString(0)).toSeq)

    Seq("u7", "u8").toDF("userid").write.parquet(s"$in/users")
    MainClass.main(Array(argument("HandPickedPToC", in, out, inputs = Map("input_file" -> "users"), outputs = Map("topuserlist" -> "csvusers"))))
    assertEquals(Set("u7", "u8"), csv(s"$out/csvusers").collect().map(_.getString(0)).toSet)
  }

  @Test
  def platformWidgetsAndSolrEtl(): Unit = {
    import spark.implicits._
    val in = tempDir("plwin")
    val out = tempDir("plwout")

    MainClass.main(Array(argument("WriteCurrDate", in, out, methodArgs = Map("date" -> "2024-01-14"))))
    assertEquals("2024-01-15", csv(s"$out/dateDF").head().getString(0))

    // each product lists the widgets it is in
    Seq(("p1", "1", "0"), ("p2", "1", "1")).toDF("productid", "popular", "viewed").write.option("header", true).csv(s"$in/merged")
    MainClass.main(Array(argument("GeneratePLWMergedJson", in, out, inputs = Map("merged_op_path" -> "merged"))))
    val json = spark.read.json(s"$out/save_path").collect()
      .map(r => (r.getAs[String]("optionCode"), r.getAs[Seq[String]]("widgetIDs"))).toMap
    assertEquals(Map("p1" -> Seq("popular"), "p2" -> Seq("popular", "viewed")), json)

    // the latest SOLR load and the full load are both purged, every widget flag set to 0
    Seq(("p9", "1")).toDF("productid", "popular").write.option("header", true).csv(s"$in/solr/date=2024-01-13")
    Seq(("p1", "1")).toDF("productid", "popular").write.option("header", true).csv(s"$in/solr/date=2024-01-14")
    Seq(("p2", "1", "1")).toDF("productid", "popular", "viewed").write.option("header", true).csv(s"$in/full")
    MainClass.main(Array(argument("GenerateRequiredPurgeData", in, out, inputs = Map("solr_path" -> "solr", "full_load_path" -> "full"))))
    val purge = csv(s"$out/allRequestedProducts").collect().map(r => (r.getString(0), r.getString(1), r.getString(2))).toSet
    assertEquals(Set(("p1", "0", "0"), ("p2", "0", "0")), purge)

    MainClass.main(Array(argument("InitiateDAGSolrETL", in, out, methodArgs = Map("currdate" -> "2024-01-14"))))
    assertEquals("2024-01-14", new String(Files.readAllBytes(Paths.get(HyperParams.SolrETL.solrETLINIT)), "UTF-8"))
  }

  @Test
  def trendingNearYouChain(): Unit = {
    import spark.implicits._
    val in = tempDir("tnyin")
    val out = tempDir("tnyout")
    // u1 last bought at pincode B, most often at A; the view and the returned purchase do not count
    Seq(("u1", "p1", "2024-01-01", "checkout", "new", 1, "t1", "A"), ("u1", "p1", "2024-01-02", "checkout", "new", 1, "t2", "A"),
      ("u1", "p2", "2024-01-03", "checkout", "new", 1, "t3", "B"), ("u1", "p2", "2024-01-04", "view", "new", 1, "t4", "D"),
      ("u2", "p3", "2024-01-02", "Checkout", "New", 2, "t1", "C"), ("u2", "p3", "2024-01-04", "checkout", "return", 1, "t9", "D"))
      .toDF("userid", "productid", "date", "event", "purchase", "quantity", "DateTime", "pincode").write.parquet(s"$in/idb")
    MainClass.main(Array(argument("GenerateUserPinRecoms", in, out, inputs = Map("inputdatapath" -> "idb"))))
    val pins = parquet(out.resolve("op")).collect().map(r => (r.getString(0), r.getString(1), r.getInt(2))).toSet
    assertEquals(Set(("u1", "B", 1), ("u1", "A", 2), ("u2", "C", 1)), pins)

    // each user gets the products of the city of its first pincode
    Seq(("A", "Mumbai"), ("B", "Delhi"), ("C", "Pune")).toDF("pincode", "City").write.option("header", true).csv(s"$in/cities")
    Seq(("Delhi", "b1", "p7", 1, 1), ("Mumbai", "b1", "p8", 1, 1)).toDF("City", "brickid", "productid", "rank_AbsScore", "brickRank")
      .write.parquet(s"$in/cityproducts")
    MainClass.main(Array(argument("GenerateUserToProductMapping", tempDir("x"), out,
      inputs = Map("ProspectPinCodeMapPath" -> s"$out/op", "CityPinCodeMapPath" -> s"$in/cities", "CityProductMapPath" -> s"$in/cityproducts"),
      methodArgs = Map("baseDir" -> s"$out/base"))))
    val mapped = parquet(out.resolve("outputPath")).collect().map(r => (r.getAs[String]("userid"), r.getAs[String]("productid"))).toSet
    assertEquals(Set(("u1", "p7")), mapped)
  }

  @Test
  def topDealsJson(): Unit = {
    import spark.implicits._
    val out = tempDir("tdout")
    Seq(("u1", "b1", 2, "p1"), ("u1", "b2", 1, "p2"), ("u2", "b1", 1, "p3")).toDF("userid", "brickid", "brickidRank", "itemid")
      .write.parquet(s"$out/ProductRecomm")
    MainClass.main(Array(argument("GenerateJsonForTopDeals", out, out,
      methodArgs = Map("baseDir" -> out.toString, "prodrecommPath" -> s"$out/ProductRecomm"))))
    // products are ranked per user by the rank of their brick
    val json = spark.read.json(s"$out/ProdRecommendationsJSON").collect()
      .map(r => (r.getAs[String]("userid"), r.getAs[Seq[org.apache.spark.sql.Row]]("productrankings").map(x => (x.getString(0), x.getLong(1))).sortBy(_._2))).toMap
    assertEquals(Map("u1" -> Seq(("p2", 1L), ("p1", 2L)), "u2" -> Seq(("p3", 1L))), json)
  }
}
