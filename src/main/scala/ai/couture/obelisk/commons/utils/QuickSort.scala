package ai.couture.obelisk.commons.utils

import scala.collection.mutable

/**
 * Sorts items by pairwise preferences: "a_b" in precedence means a goes before b. Items with no
 * preference between them keep their relative order.
 */
class QuickSort(precedence: mutable.HashSet[String]) extends Serializable {

  var toSort: Array[String] = Array.empty

  private def before(a: String, b: String): Boolean = precedence.contains(a + "_" + b)

  private def quickSort(items: List[String]): List[String] = items match {
    case Nil => Nil
    case pivot :: rest =>
      val (first, last) = rest.partition(before(_, pivot))
      quickSort(first) ++ (pivot :: quickSort(last))
  }

  def sort(): Array[String] = quickSort(toSort.toList).toArray
}
