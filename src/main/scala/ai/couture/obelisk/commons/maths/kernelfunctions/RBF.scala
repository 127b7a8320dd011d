package ai.couture.obelisk.commons.maths.kernelfunctions

/** Radial basis functions of the distance r with shape parameter epsilon; each is 1 at r = 0. */
object RBF {

  def Gaussian(r: Double, epsilon: Double): Double = math.exp(-math.pow(epsilon * r, 2))

  def InverseQuadratic(r: Double, epsilon: Double): Double = 1 / (1 + math.pow(epsilon * r, 2))

  def InverseMultiQuadric(r: Double, epsilon: Double): Double = 1 / math.sqrt(1 + math.pow(epsilon * r, 2))
}
