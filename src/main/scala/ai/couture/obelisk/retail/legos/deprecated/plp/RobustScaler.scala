package ai.couture.obelisk.retail.legos.deprecated.plp

import org.apache.spark.sql.{DataFrame, functions}

class RobustScaler extends Serializable {

  private val relativeError = 0.01
  private var featureColumn: String = _
  private var quantileRange = (0.25, 0.75)
  private var outputColumn: String = "scaledfeatures"

  /**
   * Sets the column that the scaler should use as feature column
   *
   * @param featureColumn name of the feature column. Type of the column is expected to be ArrayType[FloatType|DoubleType]
   * @return self type
   */
  def setFeatureColumn(featureColumn: String): this.type = {
    this.featureColumn = featureColumn
    this
  }

  /**
   * Sets the quantile range
   *
   * @param quantileRange tuple of lower and upper quantile value
   * @return self type
   */
  def setQuantileRange(quantileRange: (Double, Double)): this.type = {
    this.quantileRange = quantileRange
    this
  }

  /**
   * Sets the output column name
   *
   * @param outputFeatureColumn name of the output column
   * @return self type
   */
  def setOutputFeatureColumn(outputFeatureColumn: String): this.type = {
    this.outputColumn = outputFeatureColumn
    this
  }

  /**
   * Computes the quartile range for each feature in the feature vector column and returns a data frame with
   * transformed features based on the quartile ranges
   *
   * @param data input dataframe which contains the feature vector column
   * @return dataframe with scaled features
   */
  def fit(data: DataFrame): DataFrame = {

    require(featureColumn != null, "feature column is not set")

    val dataType = data.schema(featureColumn).dataType.typeName
    require(dataType == "array", s"$featureColumn has to be array type")

    //checking for null or empty feature vectors
    val featureLength = data
      .select(featureColumn)
      .withColumn("size", functions.size(functions.col(featureColumn)))
      .select("size")
      .distinct()
      .collect()
      .map(_.getInt(0))

    // Exactly one distinct vector length is allowed, so an empty dataframe, which yields no
    // lengths, is rejected here too.
    if (featureLength.length != 1)
      throw new Exception(s"feature vector has to be of same length but found ${featureLength.length} values: ${featureLength.mkString(",")}")

    val featureSize = featureLength(0)

    if (featureSize == 0)
      throw new Exception("feature length can't be 0 ")

    // The temporary columns f0, f1, ... are dropped at the end, so the input must not have columns
    // with these names.
    val features = (0 until featureSize).map(i => "f" + i).toArray

    //unrolling the feature column into multiple feature columns for computational ease
    var unrolledData = data.select(
      functions.col("*") +: (0 until featureSize).map(i => functions.col(featureColumn).getItem(i).as(s"f$i")): _*)
      .na.fill(0.0, features)

    // Both configured quantiles come from one approxQuantile pass within 1% rank error, as (q1, q3, q3 - q1).
    // For q1 = 2 and q3 = 6, a value of 8 becomes (8 - 2) / 4 = 1.5.
    val quantileValues = unrolledData.stat.approxQuantile(features, Array(quantileRange._1, quantileRange._2), relativeError)
      .map(quantile => (quantile(0), quantile(1), quantile(1) - quantile(0)))

    //computing robust scales for each feature columns
    unrolledData = features.indices.foldLeft(unrolledData)((memoDF, index) => {
      val featureName = features(index)
      //in case the range is 0, the division yields null and only the lower quartile is subtracted from the feature value
      memoDF.withColumn(featureName,
        functions.coalesce(
          (functions.col(featureName) - functions.lit(quantileValues(index)._1)) / functions.lit(quantileValues(index)._3),
          functions.col(featureName) - functions.lit(quantileValues(index)._1)))
    })

    //recombining the features back into a single vector column
    unrolledData.withColumn(outputColumn, functions.array(features.head, features.tail: _*))
      .drop(features: _*)
  }

}
