package ai.couture.obelisk.commons.maths.kernelfunctions

/** The Gaussian smoothing kernel: the standard normal density of x / bandwidth, over bandwidth. */
object Gaussian {
  def apply(x: Double, bandwidth: Double): Double =
    math.exp(-0.5 * math.pow(x / bandwidth, 2)) / (bandwidth * math.sqrt(2 * math.Pi))
}
