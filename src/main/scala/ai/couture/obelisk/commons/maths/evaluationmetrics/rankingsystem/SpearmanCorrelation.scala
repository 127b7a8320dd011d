package ai.couture.obelisk.commons.maths.evaluationmetrics.rankingsystem

import org.apache.spark.sql.expressions.Aggregator
import org.apache.spark.sql.{Encoder, Encoders, Row}

object SpearmanCorrelation {

  /**
   * Spearman's rank correlation of two numeric columns over the rows of a group: the Pearson
   * correlation of their ranks, tied values sharing their mean rank. Rows where either value is
   * null are left out; NaN when fewer than two rows remain or a column is constant.
   */
  case class SpearmanCorr(column1: String, column2: String) extends Aggregator[Row, Seq[(Double, Double)], Double] {

    def zero: Seq[(Double, Double)] = Seq.empty

    def reduce(buffer: Seq[(Double, Double)], row: Row): Seq[(Double, Double)] = {
      val a = row.getAs[Any](column1)
      val b = row.getAs[Any](column2)
      if (a == null || b == null) buffer
      else buffer :+ ((a.toString.toDouble, b.toString.toDouble))
    }

    def merge(b1: Seq[(Double, Double)], b2: Seq[(Double, Double)]): Seq[(Double, Double)] = b1 ++ b2

    def finish(pairs: Seq[(Double, Double)]): Double = {
      val x = ranks(pairs.map(_._1))
      val y = ranks(pairs.map(_._2))
      val n = x.length
      if (n < 2) return Double.NaN
      val mx = x.sum / n
      val my = y.sum / n
      val cov = x.indices.map(i => (x(i) - mx) * (y(i) - my)).sum
      val sx = math.sqrt(x.map(v => (v - mx) * (v - mx)).sum)
      val sy = math.sqrt(y.map(v => (v - my) * (v - my)).sum)
      cov / (sx * sy)
    }

    /** Ranks from 1, ties taking the mean of the ranks they span. */
    private def ranks(values: Seq[Double]): Seq[Double] = {
      val sorted = values.zipWithIndex.sortBy(_._1)
      val result = new Array[Double](values.length)
      var i = 0
      while (i < sorted.length) {
        var j = i
        while (j + 1 < sorted.length && sorted(j + 1)._1 == sorted(i)._1) j += 1
        (i to j).foreach(k => result(sorted(k)._2) = (i + j) / 2.0 + 1)
        i = j + 1
      }
      result.toSeq
    }

    def bufferEncoder: Encoder[Seq[(Double, Double)]] = Encoders.kryo[Seq[(Double, Double)]]

    def outputEncoder: Encoder[Double] = Encoders.scalaDouble
  }
}
