package ai.couture.obelisk.commons.graphutils

import scala.collection.mutable.ListBuffer

/**
 * One node of a directed graph kept as a map from node name to node: the node's name and the
 * names of the nodes its edges point to. Assigning nodeNext adds an edge, e.g. node.nodeNext = "B"
 * adds node -> B.
 */
class Graph(val nodeName: String) extends Serializable {
  private val next = ListBuffer[String]()

  /** The nodes this node points to, in the order the edges were added. */
  def nodeNext: Seq[String] = next.toList

  def nodeNext_=(node: String): Unit = if (!next.contains(node)) next += node
}
