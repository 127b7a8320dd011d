/*
 * Computes the area under the ROC curve as a Spark aggregator. reduce appends each row's label and
 * probability to the buffer arrays and counts negatives (label 0) and positives (any other label).
 * merge concatenates partial buffers. finish sorts by descending probability, turns cumulative
 * counts into (FPR, TPR) points and integrates them with AreaUnderCurve.compute.
 */
package ai.couture.obelisk.pharma.evaluation.utils

import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema
import org.apache.spark.sql.expressions.Aggregator
import org.apache.spark.sql.{Encoder, Encoders}

object AreaUnderROC {

  case class ROCBuffer(var actual: Array[Double],
                       var prob: Array[Double],
                       var negatives: Double,
                       var positives: Double)

  case class AUCUnderROC(label: String, probability: String) extends Aggregator[GenericRowWithSchema, ROCBuffer, Double] {

    def zero: ROCBuffer = ROCBuffer(Array.empty[Double], Array.empty[Double], 0.0, 0.0)

    def reduce(buffer: ROCBuffer, data: GenericRowWithSchema): ROCBuffer = {
      var (actual, prob) = (getRowVal(data, label).toString.toDouble, getRowVal(data, probability).toString.toDouble)
      buffer.actual = buffer.actual :+ actual
      buffer.prob = buffer.prob :+ prob
      if (actual == 0) {
        buffer.negatives = buffer.negatives + 1
      }
      else {
        buffer.positives = buffer.positives + 1
      }
      buffer
    }

    private def getRowVal(data: GenericRowWithSchema, column: String): Any = data.get(data.fieldIndex(column))

    def merge(b1: ROCBuffer, b2: ROCBuffer): ROCBuffer = {
      // Builds a new buffer from the concatenated arrays and summed counts, leaving both inputs
      // unchanged.
      ROCBuffer(b1.actual ++ b2.actual, b1.prob ++ b2.prob, b1.negatives + b2.negatives, b1.positives + b2.positives)
    }

    def finish(reduction: ROCBuffer): Double = {
      // Sort by descending probability and accumulate ROC curve points starting at the origin; rows
      // sharing a probability give one point, so a tied group is one diagonal step
      var data = reduction.actual.zip(reduction.prob).sortBy(- _._2)
      var (fpr, tpr) = (0.0, 0.0)
      // Example: labels 1, 0, 1 with probabilities 0.9, 0.5, 0.5 give the points (0,0), (0,0.5),
      // (1,1) and an area of 0.75.
      AreaUnderCurve.compute(Array((0.0, 0.0)) ++ (for (x <- data) yield {
        var (actual, _) = x
        if (actual == 0) {
          fpr = fpr + 1.0
        }
        else {
          tpr = tpr + 1.0
        }
        (fpr / reduction.negatives, tpr / reduction.positives)
      }).zipWithIndex.collect { case (point, i) if i == data.length - 1 || data(i + 1)._2 != data(i)._2 => point })
    }

    def bufferEncoder: Encoder[ROCBuffer] = Encoders.product[ROCBuffer]

    def outputEncoder: Encoder[Double] = Encoders.scalaDouble
  }
}
