/*
 * Pins the outputs of several commons ML helpers on tiny hand-made inputs whose expected values
 * can be worked out by hand. Each test builds its data with the implicits of the shared
 * TestSupport session and runs one helper or a short chain of helpers. It then compares the result
 * with fixed numbers. The inputs are chosen so that each expected value follows from a single
 * rule, such as a repeat-purchase count, a summed score or a constant column.
 */
package ai.couture.obelisk.commons

import ai.couture.obelisk.TestSupport.spark
import ai.couture.obelisk.commons.ml.algorithms.clustering.highlevel.KMeansCouture
import ai.couture.obelisk.commons.ml.algorithms.clustering.lowlevel.DensityBasedRegionSegmentationVersion2
import ai.couture.obelisk.commons.ml.algorithms.regression.lowlevel.LightGBMRegression
import ai.couture.obelisk.commons.ml.algorithms.textprocessing.highlevel.RemoveStopWords
import ai.couture.obelisk.commons.ml.customtemplates.{FilterInteractions, RulesBasedRecommendations}
import ai.couture.obelisk.commons.ml.featurengineering.{DiscardRedundantFeatures, GetUserOrdersRFM}
import ai.couture.obelisk.commons.ml.preprocessing.Smote
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.sql.functions.col
import org.junit.Assert._
import org.junit.Test

class CommonsMlRulesTest {

  import spark.implicits._

  @Test def smoteSynthesisesBetweenNeighbours(): Unit = {
    implicit val session = spark
    // Every row has y = 2x, so any point synthesised on a segment between two rows also keeps y =
    // 2x.
    val data = (1 to 8).map(i => (i.toDouble, 2.0 * i, if (i % 2 == 0) "even" else "odd")).toDF("x", "y", "kind")
    val out = new Smote(data, Seq("kind"), Seq[String](), Array("x", "y"), 3).syntheticSample()
      .as[(Double, Double, String)].collect()
    // 8 input rows with 3 made per row give 24.
    assertEquals(24, out.length)
    out.foreach { case (x, y, kind) =>
      // Interpolated points stay on the line y = 2x and between the extremes of x, so these checks
      // hold whatever the random draws.
      assertEquals(2 * x, y, 1e-9)
      assertTrue(x >= 1 && x <= 8)
      assertTrue(Set("even", "odd").contains(kind))
    }
    // From 2.5 the distances are 0.6 to 3.1, 1.5 to 1.0, 2.5 to 0.0 and 3.0 to 5.5, so the three
    // nearest, closest first, are indexes 4, 1, 0.
    assertEquals(Seq(4, 1, 0), Smote.nearestNeighbours(Array(Array(0.0), Array(1.0), Array(5.5), Array(2.5), Array(3.1)), 3, 3).toSeq)
  }

  @Test def rfmScoresCalibrationAndHoldout(): Unit = {
    val orders = Seq(("u1", "2020-01-01", 10.0, 1), ("u1", "2020-01-01", 5.0, 2), ("u1", "2020-01-11", 30.0, 1),
      ("u1", "2020-01-21", 10.0, 1), ("u1", "2020-02-05", 7.0, 2), ("u2", "2020-01-25", 4.0, 1),
      ("u3", "2020-02-03", 9.0, 1)).toDF("userid", "day", "price", "qty")
    val rfm = new GetUserOrdersRFM().setDateFormat("yyyy-MM-dd").setObservationStartDate("2020-01-01")
      .setHoldOutEndDate("2020-01-31").setObservationEndDate("2020-02-29").setOrderDataColumn("day")
      .setQuantityColumn("qty").setUnitPriceColumn("price").setUserIDColumn("userid").setUserOrderData(orders)
      .getRFM().collect().map(r => r.getString(0) -> r).toMap
    // u3's only order falls after the holdout end, so it gets no row.
    assertEquals(Set("u1", "u2"), rfm.keySet)
    val u1 = rfm("u1")
    // orders: 01-01 worth 20 (3 items), 01-11 worth 30, 01-21 worth 10; holdout 02-05 worth 14
    assertEquals(20, u1.getAs[Int]("recency"))
    // Two order days follow the first one; their values 30 and 10 average to the monetary 20, and
    // 20 days over 2 repeats give a time_between of 10.
    assertEquals(2L, u1.getAs[Long]("frequency_dnn"))
    assertEquals(30, u1.getAs[Int]("T"))
    assertEquals(20.0, u1.getAs[Double]("monetary_dnn"), 1e-9)
    assertEquals(20.0, u1.getAs[Double]("avg_basket_value"), 1e-9)
    assertEquals(10.0, u1.getAs[Double]("time_between"), 1e-9)
    // The one order after the holdout end, 7.0 × 2, gives 14.
    assertEquals(14.0, u1.getAs[Double]("target_monetary"), 1e-9)
    assertEquals(0.0, rfm("u2").getAs[Double]("monetary_dnn"), 1e-9)
    assertEquals(0.0, rfm("u2").getAs[Double]("target_monetary"), 1e-9)
  }

  @Test def textRulesAndFeatureFilters(): Unit = {
    val words = new RemoveStopWords().setInputColumn("w").setOutputColumn("f")
      .removeStopWords(Seq(Seq("The", "red", "shirt", "for", "men")).toDF("w"))
    // "The" is dropped despite its capital, and "for" is dropped as well.
    assertEquals(Seq("red", "shirt", "men"), words.select("f").as[Seq[String]].head())

    val rules = Seq(("a", "c", 0.5), ("b", "c:d", 0.25), ("a:b", "e", 0.75), ("a", "b", 0.9), ("x", "y", 1.0))
      .toDF("antecedent", "consequent", "confidence")
    val recs = RulesBasedRecommendations.generateRecommendations(Seq((1, Seq("b", "a"))).toDF("id", "products"),
      "products", rules, 2, ":", 2).select("sumconsequent", "sumscore", "recommendedpos").as[(String, Double, Int)].collect()
    // c scores 0.5 from a plus 0.25 from b's c:d, and e scores 0.75 from a:b. b, at 0.9, is
    // already in the basket, and d, at 0.25, falls outside the top 2.
    assertEquals(Seq(("c", 0.75, 1), ("e", 0.75, 2)), recs.toSeq.sortBy(_._3))

    val train = Seq(("g1", Seq(1.0, 5.0, 2.0)), ("g1", Seq(1.0, 7.0, 2.5)), ("g2", Seq(3.0, 3.0, 3.0)), ("g2", Seq(4.0, 3.0, 3.0)))
      .toDF("g", "features")
    val (t1, t2) = new DiscardRedundantFeatures(0.1, "validcols", "g")
      .getValidFeatureVectorPerGroup(train, Seq(("g1", Seq(9.0, 8.0, 7.0)), ("g3", Seq(1.0, 1.0, 1.0))).toDF("g", "features"), "features")
    // Columns constant within a group are dropped: g1's first column and g2's last two.
    assertEquals(Set(Seq(5.0, 2.0), Seq(7.0, 2.5), Seq(3.0), Seq(4.0)), t1.select("features").as[Seq[Double]].collect().toSet)
    // The test row for g1 keeps g1's columns, and g3, unseen in training, is dropped.
    assertEquals(Seq(Seq(8.0, 7.0)), t2.select("features").as[Seq[Double]].collect().toSeq)

    val clicks = (Seq.fill(3)("p1") ++ Seq.fill(2)("p2") ++ Seq("p3", "q1")).map(p => (p.take(1), p)).toDF("brick", "item")
    val kept = clicks.transform(FilterInteractions.FilterFairProductsPerBrick(0.5, "brick", "item"))
    // p3, with 1 click against its brick's top of 3, is dropped, while q1, the only item of its
    // brick, stays.
    assertEquals(Map("p1" -> 3L, "p2" -> 2L, "q1" -> 1L), kept.groupBy("item").count().as[(String, Long)].collect().toMap)
  }

  @Test def clusterCountRules(): Unit = {
    // The fall of 70 from the first to the second point flattens to 5 and less after it, so the
    // elbow is at index 1.
    assertEquals(1, KMeansCouture.elbowIndex(Seq((1.0, 100.0), (2.0, 30.0), (3.0, 25.0), (4.0, 22.0), (5.0, 20.0))))
    // two separate dense blocks, one sparse cell below the mean count
    val cells = Array((Array(0, 0), 5L), (Array(1, 1), 4L), (Array(5, 5), 6L), (Array(9, 0), 1L))
    // The mean count is 4; (0,0) and (1,1) touch diagonally and make one region, (5,5) makes
    // another, and (9,0) with a count of 1 is left out.
    assertEquals(2L, DensityBasedRegionSegmentationVersion2.countRegions(cells))
  }

  @Test def lightGBMRegressionCopiesWithParamMap(): Unit = {
    val regression = new LightGBMRegression().setNumLeaves(7)
    val copy = regression.copy(ParamMap(regression.learningRate -> 0.2))
    // The copy keeps the uid, the numLeaves set before copying, and the learningRate given in the
    // map.
    assertEquals(regression.uid, copy.uid)
    assertEquals(0.2, copy.getLearningRate, 1e-9)
    assertEquals(7, copy.getNumLeaves)
  }
}
