package ai.couture.obelisk.commons.ml.algorithms.regression.lowlevel

import breeze.linalg.{DenseMatrix, DenseVector, diag, pinv}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.udf

/**
  * This class contains the methods to run a multiple linear regression in a distributed batching way,
  * based on Ordinary Least Square and Weighted Least Square methods
  *
  * @param fitIntercept flag to add an intercept to the equation
  */
class MultipleLinearRegression(fitIntercept: Boolean) extends Serializable {

  /**
    * Perform a fit of a dataset to find the coefficients of the regression
    *
    * @return The UDF that returns an array of coefficients
    */
  def fit: UserDefinedFunction = udf((X: Seq[Seq[Double]], Y: Seq[Double]) => {
    val x = addIntercept(DenseMatrix(X: _*))
    val y = DenseVector[Double](Y: _*)
    // The pseudo-inverse gives the least-squares coefficients even when columns are collinear or
    // rows are fewer than columns. With the intercept on, beta(0) is the intercept, so 3 features
    // give 4 coefficients.
    val beta = pinv(x) * y
    beta.toArray
  })

  /**
    * Perform a weighted fit of a dataset to find the coefficients of the regression
    *
    * @param weights an array with a weight for every row
    * @return The UDF that returns an array of coefficients
    */
  def fit(weights: Array[Double]): UserDefinedFunction = udf((X: Seq[Seq[Double]], Y: Seq[Double]) => {
    // The weights are fixed when the UDF is built, so every X passed to it must have exactly that
    // many rows.
    require(X.size == weights.length, "The size of weight array must be the same as the number of rows in X")
    val x = addIntercept(DenseMatrix(X: _*))
    // This builds a dense n×n matrix, so memory grows with the square of the row count.
    val w = diag(DenseVector[Double](weights: _*))
    val y = DenseVector[Double](Y: _*)
    // These are the weighted normal equations solved through the pseudo-inverse, which also covers
    // a singular XᵀWX.
    val beta = pinv(x.t * w * x) * x.t * w * y
    beta.toArray
  })

  /**
    * Make a prediction based on a list of coefficients
    *
    * @return The UDF that returns a prediction
    */
  def predict: UserDefinedFunction = udf((x: Seq[Double], coefficients: Seq[Double]) => {
    addIntercept(DenseVector[Double](x: _*)).dot(DenseVector[Double](coefficients: _*))
  })

  /**
    * Make a prediction for every row based on a list of coefficients
    *
    * @return The UDF that returns an array of predictions
    */
  def predictMany: UserDefinedFunction = udf((x: Seq[Seq[Double]], coefficients: Seq[Double]) => {
    (addIntercept(DenseMatrix(x: _*)) * DenseVector[Double](coefficients: _*)).toArray
  })

  /**
    * Add the intercept if necessary
    *
    * @return The x matrix with an extra column full of ones if necessary
    */
  private def addIntercept(x: DenseMatrix[Double]): DenseMatrix[Double] = {
    if (fitIntercept) {
      // The ones column goes first so that it pairs with beta(0). Predictions must use the same
      // fitIntercept as the fit.
      DenseMatrix.horzcat(DenseVector.ones[Double](x.rows).toDenseMatrix.t, x)
    } else {
      x
    }
  }

  /**
    * Add the intercept if necessary
    *
    * @return The x vector with a leading one if necessary
    */
  private def addIntercept(x: DenseVector[Double]) = {
    if (fitIntercept) {
      // The leading 1.0 matches the first column that the matrix version adds.
      DenseVector.vertcat(DenseVector(1.0), x)
    } else {
      x
    }
  }
}
