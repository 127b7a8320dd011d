package ai.couture.obelisk.commons.ml.customtemplates

import java.util.concurrent.ForkJoinPool

import ai.couture.obelisk.commons.io.{DFToParquet, HdfsUtils, ParquetToDF}
import org.apache.spark.ml.param.{ParamMap, Params}
import org.apache.spark.ml.{Estimator, Model}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col

import scala.collection.parallel.ForkJoinTaskSupport

/**
 * Trains one copy of the estimator per value of the group column and predicts every group with
 * its own model, up to parallelism groups at a time. The feature, label and prediction column
 * names are set on the estimator and its models where they have such parameters.
 */
class TrainModelPerGroup(model: Estimator[_ <: Model[_]]) {
  private var groupCol: String = _
  private var featureCol: String = "features"
  private var labelCol: String = "label"
  private var predictionCol: String = "prediction"
  private var parallelism: Int = 1

  def setGroupCol(groupCol: String): this.type = { this.groupCol = groupCol; this }

  def setFeatureCol(featureCol: String): this.type = { this.featureCol = featureCol; this }

  def setLabelCol(labelCol: String): this.type = { this.labelCol = labelCol; this }

  def setParallelism(parallelism: Int): this.type = { this.parallelism = parallelism; this }

  def setPredictionCo(predictionCol: String): this.type = { this.predictionCol = predictionCol; this }

  /** The model of every group, keyed by the group value as a string. */
  def fit(data: DataFrame): Map[String, Model[_]] = {
    val groups = data.select(groupCol).distinct().collect().map(_.get(0).toString).par
    groups.tasksupport = new ForkJoinTaskSupport(new ForkJoinPool(math.max(parallelism, 1)))
    groups.map { group =>
      val fitted: Model[_] = model.fit(data.filter(col(groupCol) === group), columnParams(model))
      group -> fitted
    }.seq.toMap
  }

  /**
   * Predicts the rows of every group that has a model (the rest are left out), writes each
   * group's predictions under path/group and returns all of them.
   */
  def predict(data: DataFrame, groupModels: Map[String, Model[_]], path: String): DataFrame = {
    HdfsUtils.delete(path)
    val groups = groupModels.toSeq.par
    groups.tasksupport = new ForkJoinTaskSupport(new ForkJoinPool(math.max(parallelism, 1)))
    groups.foreach { case (group, groupModel) =>
      DFToParquet.putDF(s"$path/$group", groupModel.transform(data.filter(col(groupCol) === group), columnParams(groupModel)))
    }
    ParquetToDF.getDF(s"$path/*")
  }

  private def columnParams(params: Params): ParamMap = {
    val paramMap = ParamMap.empty
    Seq("featuresCol" -> featureCol, "labelCol" -> labelCol, "predictionCol" -> predictionCol)
      .filter { case (name, _) => params.hasParam(name) }
      .foreach { case (name, value) => paramMap.put(params.getParam(name).asInstanceOf[org.apache.spark.ml.param.Param[String]], value) }
    paramMap
  }
}
