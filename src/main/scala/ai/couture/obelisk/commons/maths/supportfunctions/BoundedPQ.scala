/*
 * Keeps the maxSize greatest elements in a Java min-heap ordered by ord, whose head is the least
 * kept element; once full, an added element replaces that head only if strictly greater, so ties
 * are dropped, and iteration follows heap order, not sorted order.
 */
package ai.couture.obelisk.commons.maths.supportfunctions

import java.util.{PriorityQueue => JPriorityQueue}

import scala.collection.JavaConverters._

/** Keeps the maxSize greatest elements under ord that are added to it. */
class BoundedPQ[A](maxSize: Int)(implicit ord: Ordering[A]) extends Iterable[A] with Serializable {

  /**
   * The capacity is at least 1 because PriorityQueue rejects 0; with maxSize 0 nothing is ever
   * kept.
   */
  private val underlying = new JPriorityQueue[A](math.max(maxSize, 1), ord)

  override def iterator: Iterator[A] = underlying.iterator.asScala

  override def size: Int = underlying.size

  def +=(elem: A): this.type = {
    if (size < maxSize) underlying.offer(elem)
    else if (maxSize > 0 && ord.gt(elem, underlying.peek())) { underlying.poll(); underlying.offer(elem) }
    this
  }

  def ++=(xs: TraversableOnce[A]): this.type = { xs.foreach(this += _); this }
}
