package ai.couture.obelisk.commons.graphutils

import scala.collection.mutable

object TopologicalOrdering {

  /**
   * The nodes ordered so that every edge A -> B puts A before B (Kahn's algorithm). Among nodes
   * that are free at the same time, the one listed first in nodes goes first; nodes of the graph
   * missing from nodes follow them in name order. Nodes on a cycle, which have no such order, are
   * left out.
   */
  def topologicalOrderedSeq(nodes: Seq[String], graph: mutable.Map[String, Graph]): Seq[String] = {
    val all = (nodes ++ (graph.keys ++ graph.values.flatMap(_.nodeNext)).toSeq.sorted).distinct
    val position = all.zipWithIndex.toMap
    val inDegree = mutable.Map(all.map(_ -> 0): _*)
    for (node <- all; next <- graph.get(node).map(_.nodeNext).getOrElse(Nil)) inDegree(next) += 1
    val free = mutable.SortedSet[(Int, String)]()(Ordering.by[(Int, String), Int](_._1))
    all.filter(inDegree(_) == 0).foreach(n => free += position(n) -> n)
    val ordered = mutable.ListBuffer[String]()
    while (free.nonEmpty) {
      val first = free.head
      free -= first
      ordered += first._2
      for (next <- graph.get(first._2).map(_.nodeNext).getOrElse(Nil)) {
        inDegree(next) -= 1
        if (inDegree(next) == 0) free += position(next) -> next
      }
    }
    ordered.toList
  }
}
