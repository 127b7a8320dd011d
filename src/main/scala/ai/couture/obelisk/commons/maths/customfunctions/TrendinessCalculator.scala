package ai.couture.obelisk.commons.maths.customfunctions

/**
 * Trendiness of a series of observations (e.g. daily sales): the observations are exponentially
 * smoothed (alpha 0.2, the value before the first taken as 0), and trendiness is a running sum of
 * each observation's excess over the previous smoothed value, decayed by 0.9 a step. With
 * observations 10 then 20: smoothed 8 then 17.6, trendiness 9 then 0.9 * (9 + 20 - 8) = 18.9.
 */
class TrendinessCalculator extends Serializable {
  private val alpha = 0.2
  private val decay = 0.9

  /** The trendiness at each position of observations. */
  def calculate(observations: Array[Double]): Array[Double] = {
    val smoothed = observations.scanLeft(0.0)((previous, x) => alpha * previous + (1 - alpha) * x).tail
    val trendiness = new Array[Double](observations.length)
    for (i <- observations.indices)
      trendiness(i) = decay * (if (i == 0) observations(0) else trendiness(i - 1) + observations(i) - smoothed(i - 1))
    trendiness
  }
}
