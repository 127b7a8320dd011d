// Stands in for com.microsoft.ml.spark.lightgbm.{LightGBMRegressionModel, LightGBMClassificationModel, LightGBMUtils} (MMLSpark, not served on Maven Central): hands on to SynapseML's.
package com.microsoft.ml.spark

import java.util.concurrent.ExecutorService

import org.apache.spark.ml.PipelineModel
import org.apache.spark.sql.DataFrame

import scala.collection.JavaConverters._

package object lightgbm {

  /** The model that LightGBMRegressor fits. */
  type LightGBMRegressionModel = com.microsoft.azure.synapse.ml.lightgbm.LightGBMRegressionModel

  /** The model that LightGBMClassifier fits. */
  type LightGBMClassificationModel = com.microsoft.azure.synapse.ml.lightgbm.LightGBMClassificationModel

  /**
   * Runs a fit, then shuts down the thread pools whose non-daemon threads it started and left: SynapseML's
   * NetworkManager runs each fit's network exchange on an Executors.newSingleThreadExecutor() that it never shuts
   * down, and that idle thread would keep the JVM up after main returns.
   */
  private[lightgbm] def shuttingDownLeftPools[M](fit: => M): M = {
    val before = Thread.getAllStackTraces.keySet
    try fit finally {
      val target = classOf[Thread].getDeclaredField("target")
      target.setAccessible(true)
      Thread.getAllStackTraces.keySet.asScala.filterNot(t => t.isDaemon || before.contains(t)).map(target.get).foreach {
        case worker: Runnable if worker.getClass.getName == "java.util.concurrent.ThreadPoolExecutor$Worker" =>
          val pool = worker.getClass.getDeclaredField("this$0")
          pool.setAccessible(true)
          pool.get(worker).asInstanceOf[ExecutorService].shutdown()
        case _ =>
      }
    }
  }

  object LightGBMUtils {

    /** A pipeline that assembles every column but the label into the features vector column. */
    def featurizeData(dataset: DataFrame, labelColumn: String, featuresColumn: String): PipelineModel =
      com.microsoft.azure.synapse.ml.lightgbm.LightGBMUtils.getFeaturizer(dataset, labelColumn, featuresColumn)
  }
}
