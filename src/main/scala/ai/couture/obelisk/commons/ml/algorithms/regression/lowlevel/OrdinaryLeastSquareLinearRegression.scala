/*
 * Fits a least-squares line, label = slope * feature + intercept, for one numeric feature, either
 * over all rows or per group. fit gets each group's sums and means from window functions and
 * returns one row per group with parameters = [slope, intercept]. predict reads that array back to
 * score new rows. The label, feature and prediction columns start out null, so their setters must
 * run first, and the grouping settings must match between fit and predict.
 */
package ai.couture.obelisk.commons.ml.algorithms.regression.lowlevel

import org.apache.spark.sql

import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

class OrdinaryLeastSquareLinearRegression() extends Serializable {

  private val groupColName: String = "groupId"
  /**
   * Constant put in the added group column, so ungrouped data forms a single window partition.
   */
  private val defaultValueForNonGroupedData = "1"

  private var labelCol: String = _
  private var featureCol: String = _
  private var groupedData: Boolean = false
  /**
   * Defaults to the column fit adds for ungrouped data; grouped callers set their own key columns.
   */
  private var groupCols = Seq(groupColName)
  private var predictionCol: String = _

  def setLabelCol(labelCol: String): this.type = {
    this.labelCol = labelCol
    this
  }

  def setFeatureCol(featureCol: String): this.type = {
    this.featureCol = featureCol
    this
  }

  def isGroupedData(groupedData: Boolean): this.type = {
    this.groupedData = groupedData
    this
  }

  def setGroupCols(groupCols: Seq[String]): this.type = {
    this.groupCols = groupCols
    this
  }

  def setPredictionCol(predictionCol: String): this.type = {
    this.predictionCol = predictionCol
    this
  }

  /**
   * Example for one group with feature 1,2,3 and label 2,4,6: sum(XY)=28, n*meanX*meanY=3*2*4=24,
   * sum(X^2)=14, n*meanX^2=12, so slope=4/2=2 and intercept=4-2*2=0.
   */
  def fit(data: sql.DataFrame): sql.DataFrame = {

    val trainingData = if (groupedData) {
      data
    } else {
      data.withColumn(groupColName, lit(defaultValueForNonGroupedData))
    }

    val groupColumns = groupCols.map(column => col(column))
    // The window has no ordering, so each aggregate covers the whole group and repeats on each of
    // its rows; the slope denominator is zero when a group's feature values are all equal.
    val groupWindow = Window.partitionBy(groupColumns: _*)

    val slopePerGroup = trainingData
      .withColumn("featureLabelProduct", col(featureCol) * col(labelCol))
      .withColumn("featureProduct", col(featureCol) * col(featureCol))

      .withColumn("featureLabelProductSum", sum("featureLabelProduct").over(groupWindow))
      .withColumn("featureProductSum", sum("featureProduct").over(groupWindow))

      .drop("featureLabelProduct", "featureProduct")

      .withColumn("featureAverage", avg(featureCol).over(groupWindow))
      .withColumn("labelAverage", avg(labelCol).over(groupWindow))
      .withColumn("observationsPerGroup", count(labelCol).over (groupWindow))

      //slope = (sum(X*Y) - n * meanX * meanY) / (sum(X^2) - n * meanX^2)
      .withColumn("slope", (col("featureLabelProductSum") - (col("observationsPerGroup") * col("featureAverage") * col("labelAverage")))
        /
        (col("featureProductSum") - (col("observationsPerGroup") * pow(col("featureAverage"), 2.0))))

      .drop("featureLabelProductSum", "featureProductSum")

    val slopeWithInterceptPerGroup = slopePerGroup
      //intercept = meanY - slope * meanX
      .withColumn("intercept", col("labelAverage") - (col("slope") * col("featureAverage")))
      .drop("observationsPerGroup", "featureAverage", "labelAverage")

    // Every row of a group carries the same slope and intercept, so first picks that group's
    // values.
    val parametersPerGroup = slopeWithInterceptPerGroup
      .groupBy(groupColumns: _*)
      .agg(first("slope").as("slope"),
        first("intercept").as("intercept")
      )
      .withColumn("parameters", array(col("slope"), col("intercept")))
      .drop("slope", "intercept")

    if(groupedData){
      parametersPerGroup
    }else{
      parametersPerGroup.drop(groupCols: _*)
    }
  }

  def predict(data: sql.DataFrame)(model: sql.DataFrame): sql.DataFrame = {
    val _ = if (model.storageLevel.useMemory) model else model.persist()

    if (groupedData) {
      val slopeAndInterceptPerGroup = model
        .withColumn("slope", col("parameters").getItem(0))
        .withColumn("intercept", col("parameters").getItem(1))

      // Inner join on the group columns, so data rows whose group has no fitted parameters are
      // dropped.
      data
        .join(slopeAndInterceptPerGroup, groupCols)
        .withColumn(predictionCol, col(featureCol) * col("slope") + col("intercept"))
        .drop("slope", "intercept", "parameters")
    } else {
      // Ungrouped fit yields a single parameters row, which head takes.
      val slopeAndIntercept = model
          .select("parameters")
          .withColumn("slope", col("parameters").getItem(0))
          .withColumn("intercept", col("parameters").getItem(1))
          .drop("parameters")
          .head()

      // After parameters is dropped, the row holds slope then intercept, hence indices 0 and 1.
      val slope = slopeAndIntercept.getDouble(0)
      val intercept = slopeAndIntercept.getDouble(1)

      data
        .withColumn(predictionCol, col(featureCol) * lit(slope) + lit(intercept))
    }
  }
}
