package ai.couture.obelisk.commons.maths.evaluationmetrics.informationretrieval

/** Association scores of two items from their (joint) probabilities or frequencies. */
object MutualInformationMetrics {

  /** (pmi, npmi): log(p(a,b) / (p(a)·p(b))), and that over -log p(a,b) (1 when a and b always occur together). */
  def PMIMetric(associationProbability: Double, antecedentProbability: Double, consequentProbability: Double): (Double, Double) = {
    val pmi = math.log(associationProbability / (antecedentProbability * consequentProbability))
    (pmi, pmi / -math.log(associationProbability))
  }

  /**
   * Dunning's log-likelihood ratio (G²) of the 2x2 table of orders that hold the antecedent, the
   * consequent, both, or neither, out of noOfOrder orders.
   */
  def likelihoodRatio(antecedentFrequency: Int, consequentFrequency: Int, associationFrequency: Int, noOfOrder: Long): Double = {
    val k11 = associationFrequency.toDouble
    val k12 = antecedentFrequency - k11
    val k21 = consequentFrequency - k11
    val k22 = noOfOrder - antecedentFrequency - consequentFrequency + k11
    def xLogX(x: Double): Double = if (x <= 0) 0.0 else x * math.log(x)
    def entropy(counts: Double*): Double = xLogX(counts.sum) - counts.map(xLogX).sum
    val rowEntropy = entropy(k11 + k12, k21 + k22)
    val columnEntropy = entropy(k11 + k21, k12 + k22)
    val matrixEntropy = entropy(k11, k12, k21, k22)
    math.max(0.0, 2.0 * (rowEntropy + columnEntropy - matrixEntropy))
  }
}
