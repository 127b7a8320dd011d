/*
 * Finds directed paths in a correlation table. trees collects each node's neighbour names and
 * weights from the first three DataFrame columns. treeTrace walks depth-first from a start node
 * along weight-1.0 edges without revisiting nodes, and adds each path that cannot be extended to
 * allPath. getFlow returns those paths as a one-column DataFrame.
 */
package ai.couture.obelisk.commons.maths.supportfunctions

import org.apache.spark.sql.SparkSession

import scala.collection.mutable.WrappedArray

class treeTrace {

  /**
   * Never cleared, so each branches call on the same instance also returns paths from earlier
   * calls.
   */
  var allPath = Array[Array[String]]()
  // depth-first walk along edges of weight 1, recording each path that cannot be extended further
  def tracePath(currentPath: Array[String], nodeMatrix: Array[(String, Array[String])], weightMatrix: Array[(String, Array[Double])]) {

    val currentNode = currentPath.last
    var currPath = currentPath
    var nextNodes = IndexedSeq[String]()
    // Rows are paired with weightMatrix by index; if several rows share the current node's name,
    // the last one's neighbours win.
    for(i <- nodeMatrix.indices){
    if (nodeMatrix(i)._1 == currentNode){
      nextNodes = for (j <-nodeMatrix(i)._2.indices if weightMatrix(i)._2(j) == 1.0 &
        !currentPath.contains(nodeMatrix(i)._2(j))) yield {nodeMatrix(i)._2(j)}}
  }
    if (nextNodes.isEmpty) {
      allPath = allPath ++ Array(currPath)
    }
    else{
      for (n <- nextNodes) {
        currPath = currPath ++ Array(n)
        tracePath(currPath, nodeMatrix,weightMatrix)
        // Removes the node just appended, so from [A] with next nodes B and C the walk tries [A,B]
        // then [A,C].
        currPath = currPath.slice(0, currPath.length - 1)

      }
    }
  }
  def branches(currentPath: Array[String], nodeMatrix: Array[(String, Array[String])], weightMatrix: Array[(String, Array[Double])]):Array[Array[String]] = {
      tracePath(currentPath, nodeMatrix, weightMatrix)
      allPath

    }
  }

class getDirectedFlow{

  val spark = SparkSession.builder.getOrCreate()
  import spark.implicits._

  def getFlow(data: org.apache.spark.sql.DataFrame): org.apache.spark.sql.DataFrame = {

    val (nodeMat, weighMat) = trees(data)
    val obj = new treeTrace()
    var forest = Array[Array[String]]()
    for (i <- nodeMat.indices) {
      // obj is reused across start nodes, so the last call returns the paths from every start
      // node.
      forest = obj.branches(Array(nodeMat(i)._1), nodeMat, weighMat)
    }
    forest.toSeq.toDF("flow")

  }
  // function to convert the directed correlation matrix to array objects of node names and weights
  def trees(directedCorrDf: org.apache.spark.sql.DataFrame):
  (Array[(String, Array[String])], Array[(String, Array[Double])]) = {
    val nodeMatrix = directedCorrDf.rdd.map(row => (row(0).toString, row(1).asInstanceOf[WrappedArray[String]]))
      .map{case (x,y) => (x, y.toArray)}.collect()
    val weightMatrix = directedCorrDf.rdd.map(row => (row(0).toString, row(2).asInstanceOf[WrappedArray[String]]))
      .map{case (x,y) => (x, y.toArray.map(_.toDouble))}.collect()

    (nodeMatrix, weightMatrix)
  }
}
