package ai.couture.obelisk.commons.maths.supportfunctions

import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder
import org.apache.spark.sql.expressions.Aggregator
import org.apache.spark.sql.{Encoder, Encoders}

import scala.reflect.runtime.universe.TypeTag

/**
 * The top N aggregator that will be applied to the dataset
 * @param num number of entries to keep
 * @param ord ordering of the kept entries
 * @tparam K1 grouping key type
 * @tparam K2 entry key type
 * @tparam V entry value type
 */
class TopNAggregator[K1: TypeTag, K2: TypeTag, V: TypeTag](num: Int, ord: Ordering[(K2, V)])
  extends Aggregator[(K1, K2, V), BoundedPQ[(K2, V)], Array[(K2, V)]] {

  /**
   * Each group starts with an empty queue capped at num entries.
   */
  override def zero: BoundedPQ[(K2, V)] =
    new BoundedPQ[(K2, V)](num)(ord)

  override def reduce(q: BoundedPQ[(K2, V)], a: (K1, K2, V)): BoundedPQ[(K2, V)] =
    q += ((a._2, a._3))

  /**
   * This updates q1 in place and returns it rather than building a new queue.
   */
  override def merge(q1: BoundedPQ[(K2, V)], q2: BoundedPQ[(K2, V)]): BoundedPQ[(K2, V)] =
    q1 ++= q2

  override def finish(r: BoundedPQ[(K2, V)]): Array[(K2, V)] =
    // The reversed ordering lists entries from greatest to least under ord.
    r.toArray.sorted(ord.reverse)

  /**
   * Kryo stores the queue as opaque binary.
   */
  override def bufferEncoder: Encoder[BoundedPQ[(K2, V)]] =
    Encoders.kryo[BoundedPQ[(K2, V)]]

  override def outputEncoder: Encoder[Array[(K2, V)]] =
    ExpressionEncoder[Array[(K2, V)]]()
}
