package ai.couture.obelisk.commons.graphutils

import scala.collection.mutable

object CyclicityCheck {

  /**
   * Whether adding the edge from -> to would close a cycle, i.e. whether from can already be
   * reached from to (or from == to). Nodes missing from the graph have no edges.
   */
  def execute(graph: mutable.Map[String, Graph], from: String, to: String): Boolean = {
    val seen = mutable.Set[String]()
    val stack = mutable.Stack[String](to)
    var found = false
    while (!found && stack.nonEmpty) {
      val node = stack.pop()
      if (node == from) found = true
      else if (seen.add(node)) graph.get(node).foreach(_.nodeNext.foreach(stack.push))
    }
    found
  }
}
