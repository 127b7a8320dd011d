package ai.couture.obelisk.commons.ml.algorithms.clustering.highlevel

import ai.couture.obelisk.commons.io.{DFToParquet, SparkConfig}
import org.apache.spark.ml.clustering.{KMeans, KMeansModel}
import org.apache.spark.ml.evaluation.ClusteringEvaluator
import org.apache.spark.sql.DataFrame

/**
 * Fits k-means for every cluster count tried (the given cluster sizes, else minClusterCount to
 * maxClusterCount in steps of kSkip) and picks the optimal count. For every count the model is
 * saved under modelSavePath/k and the rows with their cluster under checkPointPath/k; the metric
 * per count goes to summaryPath. "wsse" picks the elbow of the within-cluster squared error curve,
 * "silhouette" the highest silhouette.
 */
class KMeansCouture {
  private var minClusterCount: Int = 2
  private var maxClusterCount: Int = 2
  private var kSkip: Int = 1
  private var clusterSizes: Array[Int] = _
  private var idFeaturesDF: DataFrame = _
  private var featureColumnName: String = "features"
  private var clusterPredictColumnName: String = "prediction"
  private var clusterInit: String = "k-means||"
  private var initSteps: Int = 2
  private var maxIterations: Int = 20
  private var seed: Long = 1L
  private var convergenceTolerance: Double = 1e-4
  private var modelSavePath: String = _
  private var checkPointPath: String = _
  private var summaryPath: String = _
  private var evaluationMetric: String = "wsse"

  def setMinClusterCount(minClusterCount: Int): this.type = { this.minClusterCount = minClusterCount; this }

  def setMaxClusterCount(maxClusterCount: Int): this.type = { this.maxClusterCount = maxClusterCount; this }

  def setKSkip(kSkip: Int): this.type = { this.kSkip = kSkip; this }

  def setClusterSizes(clusterSizes: Array[Int]): this.type = { this.clusterSizes = clusterSizes; this }

  def setIDFeaturesDF(idFeaturesDF: DataFrame): this.type = { this.idFeaturesDF = idFeaturesDF; this }

  def setFeatureColumnName(featureColumnName: String): this.type = { this.featureColumnName = featureColumnName; this }

  def setClusterPredictColumnName(name: String): this.type = { this.clusterPredictColumnName = name; this }

  /** "k-means||" or "random", as mllib's KMeans.K_MEANS_PARALLEL and KMeans.RANDOM. */
  def setClusterInit(clusterInit: String): this.type = { this.clusterInit = clusterInit; this }

  def setInitSteps(initSteps: Int): this.type = { this.initSteps = initSteps; this }

  def setMaxIterations(maxIterations: Int): this.type = { this.maxIterations = maxIterations; this }

  def setSeed(seed: Long): this.type = { this.seed = seed; this }

  def setConvergenceTolarence(convergenceTolerance: Double): this.type = { this.convergenceTolerance = convergenceTolerance; this }

  def setModelSavePath(modelSavePath: String): this.type = { this.modelSavePath = modelSavePath; this }

  def setCheckPointPath(checkPointPath: String): this.type = { this.checkPointPath = checkPointPath; this }

  def setSummaryPath(summaryPath: String): this.type = { this.summaryPath = summaryPath; this }

  def setEvaluationMetric(evaluationMetric: String): this.type = { this.evaluationMetric = evaluationMetric; this }

  /** Returns the optimal cluster count and its model. */
  def getOptimalCluster(): (Int, KMeansModel) = {
    val counts = (if (clusterSizes != null) clusterSizes.toSeq
                  else minClusterCount to maxClusterCount by math.max(kSkip, 1)).distinct.sorted
    val data = idFeaturesDF.persist()
    val fitted = counts.map { k =>
      val model = new KMeans()
        .setK(k)
        .setInitMode(clusterInit)
        .setInitSteps(initSteps)
        .setMaxIter(maxIterations)
        .setTol(convergenceTolerance)
        .setSeed(seed)
        .setFeaturesCol(featureColumnName)
        .setPredictionCol(clusterPredictColumnName)
        .fit(data)
      val predictions = model.transform(data)
      val score = evaluationMetric.toLowerCase match {
        case "silhouette" => new ClusteringEvaluator().setFeaturesCol(featureColumnName)
          .setPredictionCol(clusterPredictColumnName).evaluate(predictions)
        case _ => model.summary.trainingCost
      }
      if (modelSavePath != null) model.write.overwrite().save(s"$modelSavePath/$k")
      if (checkPointPath != null) DFToParquet.putDF(s"$checkPointPath/$k", predictions)
      (k, score, model)
    }
    val spark = SparkConfig.getSparkSession()
    import spark.implicits._
    if (summaryPath != null) DFToParquet.putDF(summaryPath, fitted.map(f => (f._1, f._2)).toDF("k", evaluationMetric))
    data.unpersist()

    val best = if (evaluationMetric.equalsIgnoreCase("silhouette")) fitted.maxBy(_._2)
               else fitted(KMeansCouture.elbowIndex(fitted.map(f => (f._1.toDouble, f._2))))
    (best._1, best._3)
  }
}

object KMeansCouture {
  /**
   * The elbow of a decreasing cost curve: the point farthest from the straight line joining the
   * first and the last point, both axes scaled to [0, 1]. With fewer than three points, the first.
   */
  def elbowIndex(points: Seq[(Double, Double)]): Int = {
    if (points.size < 3) return 0
    val (xs, ys) = points.unzip
    def scale(v: Seq[Double]) = { val (lo, hi) = (v.min, v.max); v.map(x => if (hi == lo) 0.0 else (x - lo) / (hi - lo)) }
    val p = scale(xs).zip(scale(ys))
    val ((x1, y1), (x2, y2)) = (p.head, p.last)
    val norm = math.hypot(x2 - x1, y2 - y1)
    p.map { case (x, y) => math.abs((y2 - y1) * x - (x2 - x1) * y + x2 * y1 - y2 * x1) / norm }.zipWithIndex.maxBy(_._1)._2
  }
}
