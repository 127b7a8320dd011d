/*
 * Integrates a curve of (x, y) points by the trapezoid rule, adding width times mean height for
 * each consecutive pair, so points should come in ascending x.
 */
package ai.couture.obelisk.pharma.evaluation.utils

object AreaUnderCurve {

  private def trapezoid(points: Seq[(Double, Double)]): Double = {
    require(points.length == 2)
    val x = points.head
    val y = points.last
    (y._1 - x._1) * (y._2 + x._2) / 2.0
  }

  def compute(curve: Iterable[(Double, Double)]): Double = {
    // withPartial(false) drops a lone short window, so an empty or one-point curve gives 0.0.
    curve.toIterator.sliding(2).withPartial(false).aggregate(0.0)(seqop = (auc: Double, points: Seq[(Double, Double)]) => auc + trapezoid(points), combop = _ + _)
  }
}
