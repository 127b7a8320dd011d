/*
 * Runs four LightGBM experiment programs whose main methods take no arguments and use fixed or
 * user.dir-relative parquet paths. products and metrics build 61 rows a brick, in one partition.
 * Each test deletes its paths before writing fixtures and again in finally. Tests check which
 * products the written prediction files hold and that pred is never null or NaN. The
 * multiple-bricks program writes nothing, so its test captures a query through a
 * QueryExecutionListener instead.
 */
package ai.couture.obelisk.retail.usecases.archive.lightgbmexp

import java.util.concurrent.ConcurrentLinkedQueue

import ai.couture.obelisk.TestSupport._
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.util.QueryExecutionListener
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

class LightGBMExperimentTest {
  import spark.implicits._

  /**
   * The fixed folder that the two cluster-based programs read from and write to.
   */
  private val home = "/home/ubuntu/Scala"

  /** Products p1..p60 (labels 0..5); p61's shorter feature array is dropped. One partition: one LightGBM task a fit. */
  private def products(brickid: String) =
    ((1 to 60).map(i => (brickid, s"$brickid-p$i", Seq(i.toDouble, (i % 5).toDouble, (i * 7 % 11).toDouble), (i % 6).toDouble)) :+
      ((brickid, s"$brickid-p61", Seq(1.0, 2.0), 1.0))).toDF("brickid", "productid", "allfeatures", "label").coalesce(1)

  /**
   * TotalPurchasesPerDay is i % 6 + 1, one more than product i's label: p7 has label 1 and
   * purchases 2.
   */
  private def metrics(brickid: String) = (1 to 61).map(i => (s"$brickid-p$i", (i % 6 + 1).toDouble))
    .toDF("productid", "TotalPurchasesPerDay").coalesce(1)

  /**
   * Deletes recursively on the local file system; a path that does not exist is simply skipped.
   */
  private def delete(paths: String*): Unit = {
    val fs = FileSystem.getLocal(spark.sparkContext.hadoopConfiguration)
    paths.foreach(p => fs.delete(new Path(p), true))
  }

  /** LightGBMPrediction reads its three files from fixed paths: made there, it trains, cross-validates and scores. */
  @Test def lightGBMPredictionRunsOnMadeData(): Unit = {
    // The fixed folder LightGBMPrediction reads; fixtures are overwritten there.
    val base = "/Users/sampleuser/Downloads/lightGBMInputFiles"
    val rows = (1 to 60).map(i => (s"p$i", Seq(i.toDouble, (i % 5).toDouble, (i * 7 % 11).toDouble), (i % 6).toDouble))
    rows.toDF("productid", "allfeatures", "label").select("allfeatures", "label").coalesce(1)
      .write.mode("overwrite").parquet(s"$base/WomenDressesTrainingData.snappy.parquet")
    rows.toDF("productid", "allfeatures", "label").select("productid", "allfeatures").coalesce(1)
      .write.mode("overwrite").parquet(s"$base/WomenDressesTestingData.snappy.parquet")
    rows.map(r => (r._1, r._3 + 1)).toDF("productid", "TotalPurchasesPerDay").coalesce(1)
      .write.mode("overwrite").parquet(s"$base/InteractionMetrics20190714.snappy.parquet")
    // The test asserts nothing and passes if main returns without throwing.
    LightGBMPrediction.main(Array())
  }

  /** One cluster holds p1..p50: its model scores its test products into Predictions/file7; unclustered products get none. */
  @Test def lightGBMwithClustersWritesPredictionsPerCluster(): Unit = {
    // The first four paths are inputs; the last is the prediction file the program writes for
    // cluster 7.
    val files = Seq("WomenDressesTrainingData.snappy.parquet", "WomenDressesTestingData.snappy.parquet",
      "InteractionMetrics20190714.snappy.parquet", "prodClusterTS.csv", "Predictions/file7.snappy.parquet").map(f => s"$home/$f")
    try {
      delete(files: _*)
      val made = products("b")
      made.select("productid", "allfeatures", "label").write.parquet(files(0))
      made.select("productid", "allfeatures").write.parquet(files(1))
      metrics("b").write.parquet(files(2))
      (1 to 50).map(i => (s"b-p$i", 7)).toDF("productid", "cluster").coalesce(1).write.option("header", "true").csv(files(3))
      LightGBMwithClusters.main(Array())
      val written = spark.read.parquet(files(4))
      assertEquals((1 to 50).map(i => s"b-p$i").toSet, written.select("productid").as[String].collect().toSet)
      assertEquals(Seq(7), written.select("cluster").distinct().as[Int].collect().toSeq)
      assertEquals(0L, written.filter($"pred".isNull || $"pred".isNaN).count())
    } finally delete(files: _*)
  }

  /**
   * Its relative paths resolve against user.dir (Surefire: the project directory). It writes nothing and prints from
   * parallel-collection threads, so the (label, pred) rows it collects for brick b1's Kendall's tau are checked.
   */
  @Test def lightGBMonMultipleBricksScoresEachBrick(): Unit = {
    val files = Seq("TrainAll.snappy.parquet", "TestAll.snappy.parquet", "InteractionMetrics20190714.snappy.parquet")
      .map(f => s"${System.getProperty("user.dir")}/$f")
    try {
      delete(files: _*)
      products("b1").write.parquet(files(0))
      products("b1").drop("label").write.parquet(files(1))
      metrics("b1").write.parquet(files(2))
      // A concurrent queue, because the listener's callbacks run on another thread.
      val collected = new ConcurrentLinkedQueue[QueryExecution]()
      val listener = new QueryExecutionListener {
        def onSuccess(funcName: String, qe: QueryExecution, durationNs: Long): Unit =
          // Keeps only queries whose output columns are exactly label and pred.
          if (qe.analyzed.output.map(_.name) == Seq("label", "pred")) collected.add(qe)
        def onFailure(funcName: String, qe: QueryExecution, exception: Exception): Unit = ()
      }
      spark.listenerManager.register(listener)
      LightGBMonMultipleBricks.main(Array())
      // Polls for up to 100 × 100 ms, or 10 seconds.
      Iterator.range(0, 100).takeWhile(_ => collected.isEmpty).foreach(_ => Thread.sleep(100)) // listeners hear asynchronously
      spark.listenerManager.unregister(listener)
      // Executes the first captured plan again to get its rows.
      val rows = collected.peek().executedPlan.executeCollectPublic()
      // The label column holds purchases 1 to 6 for p1 to p60; p61's row is absent.
      assertEquals((1 to 60).map(i => (i % 6 + 1).toDouble).sorted, rows.map(_.getDouble(0)).toSeq.sorted)
      assertTrue(rows.forall(r => !r.getDouble(1).isNaN))
    } finally delete(files: _*)
  }

  /** Brick b1's cluster 3 (p1..p50) is scored into Predictions/b1/file3. */
  @Test def lightGBMonMultipleBrickswithClustersWritesPredictionsPerBrickAndCluster(): Unit = {
    val files = Seq("TrainAll.snappy.parquet", "TestAll.snappy.parquet", "InteractionMetrics20190714.snappy.parquet",
      "ClustersAll.snappy.parquet", "Predictions/b1").map(f => s"$home/$f")
    try {
      delete(files: _*)
      val made = products("b1")
      made.write.parquet(files(0))
      made.drop("label").write.parquet(files(1))
      metrics("b1").write.parquet(files(2))
      (1 to 50).map(i => ("b1", s"b1-p$i", 3)).toDF("brickid", "productid", "cluster").coalesce(1).write.parquet(files(3))
      LightGBMonMultipleBrickswithClusters.main(Array())
      // The program writes one file per cluster under the brick's folder.
      val written = spark.read.parquet(s"${files(4)}/file3.snappy.parquet")
      assertEquals((1 to 50).map(i => s"b1-p$i").toSet, written.select("productid").as[String].collect().toSet)
      assertEquals(0L, written.filter($"pred".isNull || $"pred".isNaN).count())
    } finally delete(files: _*)
  }
}
