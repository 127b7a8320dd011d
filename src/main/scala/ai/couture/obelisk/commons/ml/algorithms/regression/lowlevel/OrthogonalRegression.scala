package ai.couture.obelisk.commons.ml.algorithms.regression.lowlevel

/**
 *  An orthogonal regression approach is a variant of polynomial regression.
 *  The orthogonal regression model is represented in the form of orthogonal
 *  polynomials where in the problem of the accuracy of the final result from the rounding
 *  problem of the raw coefficient is well solved. Each orthogonal basis function is spanned
 *  by a set of independent variables. Specifically, the vectors of the orthogonal basis
 *  ( spanned by discrete independence variables) are orthogonal through the Gram-Schmidt process.
 */

import breeze.linalg.DenseVector
import org.apache.log4j.{ Level, Logger }

class OrthogonalRegression(private var responseVar: Array[Double], private var independentVar: Array[Double]) {

  // Changes the "org" logger level for the whole process every time an instance is created.
  Logger.getLogger("org").setLevel(Level.ERROR)

  def this() {
    this(Array(1.0, 2.0, 3.0, 4.0, 5.0), Array(1.0, 2.0, 3.0, 4.0, 5.0))
  }

  def setResponseVar(responseVar: Array[Double]): this.type = {
    this.responseVar = responseVar
    this
  }

  def getResponseVar: Array[Double] = {
    this.responseVar
  }

  def setIndependentVar(independentVar: Array[Double]): this.type = {
    this.independentVar = independentVar
    this
  }

  def getIndependentVar: Array[Double] = {
    this.independentVar
  }

  /**
   * Uses its own arguments, not the fields. Returns deg + 1 coefficients of series on Gram-Schmidt
   * orthogonalised powers of independentVar. The coefficients are not on raw powers. Both arrays
   * must be the same length for dot to work.
   */
  def orthogonalRegression(series: Array[Double], independentVar: Array[Double], deg: Int = 3): Array[Double] = {
    val w: DenseVector[Double] = DenseVector(independentVar.map(math.pow(_, 0)))
    var orthogonalS: Seq[DenseVector[Double]] = Seq(w)

    (1 to deg).foreach { i ⇒
      val t = DenseVector(independentVar.map(math.pow(_, i)))
      var projectVectorSum = DenseVector.zeros[Double](independentVar.length)
      (0 until i).foreach { j ⇒
        val vec = orthogonalS(j)
        // Subtracts the projection onto each earlier basis vector, so every new vector is
        // orthogonal to all previous ones.
        val projection = (t dot vec) / (vec dot vec)
        projectVectorSum = projectVectorSum + vec.map(_ * projection)
      }

      val w = t - projectVectorSum
      orthogonalS = orthogonalS ++ Seq(w)
    }

    val params = (0 to deg).map(i ⇒ (DenseVector(series) dot orthogonalS(i)) / (orthogonalS(i) dot orthogonalS(i)))
    params.toArray
  }
}
