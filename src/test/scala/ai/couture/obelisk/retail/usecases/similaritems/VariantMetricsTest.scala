/*
 * Runs the variant metrics chain through MainClass. InitiateDAGVariantMetrics runs first, and
 * every call shares the init path it writes. Fixture variants, processed GA sessions and raw GA
 * hits are written under partition folders. Two load routes copy them into their own stores, and
 * the CTR and funnel steps read those stores. Those steps write parquet results and push the same
 * values over JDBC to a local database. The probability step then reads the CTR output and pushes
 * its own table. A second pass of the load routes checks that nothing new is written once no new
 * variant folder exists.
 */
package ai.couture.obelisk.retail.usecases.similaritems

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.retail.usecases.MainClass
import org.junit.Assert.assertEquals
import org.junit.Test

/** The variant metrics DAG through MainClass: load, funnel columns, CTR, funnel and probability, pushed to the local MariaDB. */
class VariantMetricsTest {
  import spark.implicits._

  @Test def variantMetricsChain(): Unit = {
    val dir = tempDir("uc-variants")
    // Every run gets this path as init_variant_metrics_path, so all steps share the state that
    // InitiateDAGVariantMetrics creates.
    val init = dir.resolve("init").toString
    val mysql = "jdbc:mysql://localhost:3306/dashboard?user=obelisk&password=obelisk&useSSL=false"
    def run(methodID: String, inputs: Map[String, String], args: Map[String, String]): Unit =
      // Only a suffixes_read entry is also passed as an output, so that one location is both read
      // and written by the method; every other input stays read-only.
      MainClass.main(Array(argument(methodID, dir, dir, inputs = inputs,
        outputs = inputs.filterKeys(_ == "suffixes_read"), methodArgs = args + ("init_variant_metrics_path" -> init))))

    // Its run_date, 2024-03-05, is the date folder that the final assertion looks for in both
    // stores.
    run("InitiateDAGVariantMetrics", Map(), Map("run_date" -> "2024-03-05"))
    Seq(("p1", "default", "base"), ("p2", "v1", "new algo")).toDF("itemid", "variantId", "variantDescription")
      .selectExpr("'b1' as similargrouplevel", "*", "'2024-03-01' as date", "'men' as l1name", "'shoes' as brickname",
        "'nike' as itemBrandName").write.parquet(dir.resolve("variants/part=20240301").toString)
    Seq(("p1", 10, 2, "f1-1", true, false, "f1"), ("p2", 10, 5, "f2-1", true, true, "f2")).toDF("productId", "views", "clicks",
      "sessionId", "isClickedToATC", "isClickedToPurchase", "fullVisitorId").write.parquet(dir.resolve("ga/date=2024-03-02").toString)
    // One raw session per product: visitor f1 or f2 has a single PDP Screen APPVIEW hit whose
    // custom dimension 13 carries p1 or p2.
    spark.sql("""select '20240302' as date, concat('f', p) as fullVisitorId, '1' as visitId, array(named_struct('hitNumber', 1,
      'type', 'APPVIEW', 'appInfo', named_struct('screenName', 'PDP Screen'), 'customDimensions',
      array(named_struct('index', 13L, 'value', concat('p', p))))) as hits from values (1), (2) as t(p)""")
      .write.parquet(dir.resolve("raw/part=20240303").toString)

    // Both routes start from 20240101 and write to separate stores, which the metric steps read
    // back under the keys in stores.
    def loadRoutes(): Unit = {
      run("LoadVariantsAndRespectiveInteractionsData", Map("variants_brick_item_path" -> "variants", "processed_ga_data_path" -> "ga",
        "suffixes_read" -> "loadSuffixes"), Map("start_date" -> "20240101", "store_path" -> dir.resolve("loadStore").toString))
      run("GetFunnelRelevantColumnsFromRawGaData", Map("variants_brick_item_path" -> "variants", "raw_ga_data_path" -> "raw",
        "suffixes_read" -> "rawSuffixes"), Map("start_date" -> "20240101", "store_path" -> dir.resolve("rawStore").toString))
    }
    loadRoutes()
    val metricsArgs = Map("mysql_connection_uri" -> mysql, "raw_ga_variant_item_date_map_folder_name" -> "rawGaVariantItemDateMapDF")
    val stores = Map("processed_ga_variant_item_path" -> "loadStore", "raw_ga_variant_item_path" -> "rawStore")
    run("ComputeCTRMetricsForVariants", stores, metricsArgs)
    // CTR is clicks over views: p1 gives 2 / 10 = 0.2 for default and p2 gives 5 / 10 = 0.5 for
    // v1. pdp_sv is 1 each, from the single raw PDP hit per product.
    assertEquals(Map("default" -> (0.2, 1L), "v1" -> (0.5, 1L)), parquet(dir.resolve("ctrAtVariantLevelDF"))
      .select("variantId", "CTR", "pdp_sv").as[(String, Double, Long)].collect().map(r => r._1 -> (r._2, r._3)).toMap)
    run("ComputeFunnelMetricsForVariants", stores, metricsArgs)
    // ty follows isClickedToPurchase, which is false for the default variant's session and true
    // for v1's.
    assertEquals(Map("default" -> 0L, "v1" -> 1L), parquet(dir.resolve("funnelAtVariantLevelDF"))
      .select("variantId", "ty").as[(String, Long)].collect().toMap)
    // both routes' pushes are in the AJIOB2C tables
    def table(name: String, metric: String) = spark.read.format("jdbc").option("url", mysql).option("dbtable", s"AJIOB2C.$name").load()
      .selectExpr("variantId", s"cast($metric as double)").as[(String, Double)].collect().toMap
    // The pushed tables must agree with the parquet results above.
    assertEquals(Map("default" -> 0.2, "v1" -> 0.5), table("aggCTRMetricsTillDateByVariantLevel", "CTR"))
    assertEquals(Map("default" -> 0.0, "v1" -> 1.0), table("aggFunnelMetricsTillDateByVariantLevel", "ty"))

    run("VariantProbabilityCalculator", Map("ctr_path" -> "ctrAtVariantLevelDF"), Map("mysql_connection_uri" -> mysql,
      "from_date_list" -> "2024-03-01", "to_date_list" -> "2024-03-01", "num_samples" -> "100", "mysql_table_name" -> "variantProbability"))
    // Only v1 is pushed, with the description written in the variants fixture.
    val pushed = spark.read.format("jdbc").option("url", mysql).option("dbtable", "variantProbability").load()
    assertEquals(Seq(("v1", "new algo")), pushed.select("correspondingVariant", "correspondingDescription").as[(String, String)].collect().toSeq)

    // a second run with no new variant folder skips both routes: nothing is written to the cleared store
    loadRoutes()
    // Both store folders are checked for the run_date partition; neither may exist after the
    // second pass.
    assertEquals(Seq(false, false), Seq("loadStore", "rawStore").map(s => dir.resolve(s"$s/date=2024-03-05").toFile.exists))
  }
}
