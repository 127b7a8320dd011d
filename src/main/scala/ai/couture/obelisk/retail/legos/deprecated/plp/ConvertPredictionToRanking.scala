/*
 * Turns pairwise product scores into one ranked product list. Each pair is kept only in the
 * direction with the higher y_test. Pairs are then walked from the highest score down, and each
 * one links A to B in a map of Graph nodes unless CyclicityCheck reports a cycle. A topological
 * order over all distinct products then gives ranks and descending predictions. setArguments must
 * run before load, and doTransformations before save.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.graphutils.{CyclicityCheck, Graph, TopologicalOrdering}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lit}

import scala.collection.mutable

object ConvertPredictionToRanking extends ArgumentsSetterUtils with BaseBlocksRevised{

  val spark = SparkConfig.getSparkSession()
  import spark.implicits._
  var testData: DataFrame = _
  var plpRanking: DataFrame = _
  var clusterDF: DataFrame = _
  //args(0): <testData> test data input directory
  //args(1): <outputPath> output dir path
  var testDataPath: String = _
  var outputPath: String = _

  override def load(): Unit = {
    testData = ParquetToDF.getDF(testDataPath)
  }

  override def setArguments(): Unit = {
    testDataPath = setInputPath("testData")
    outputPath = setOutputPath("plpOutput", "test2/Type1Train/topological")
  }

  override def doTransformations(): Unit = {
    val clusterData = Seq(("GLRGlobalPLP", "cluster0"),
                          ("DumpAlgo", "cluster1"))

    clusterDF = clusterData.toDF("Algorithm", "clusterid")

    val prods = testData.select("productid_i").distinct.map(x => x.getAs[String]("productid_i")).collect

    // Each (i, j) row is joined to its reverse (j, i), and a row stays only if its score beats the
    // reverse. For example, (A, B, 0.8) and (B, A, 0.3) keep only A→B, while ties and pairs with
    // no reverse drop out.
    testData = testData.join(
                  testData.selectExpr("productid_i as productid_j1", "productid_j as productid_i1", "y_test as y_test1"),
                  col("productid_i") === col("productid_i1") && col("productid_j") === col("productid_j1"))
      .filter(col("y_test") > col("y_test1")).select("productid_i", "productid_j", "y_test")

    DFToParquet.putDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/temp/testDataSave", testData)

    // Descending order means stronger pairs claim their edge first, so a later, weaker pair that
    // would close a cycle is skipped.
    testData = ParquetToDF.getDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/temp/testDataSave").orderBy(org.apache.spark.sql.functions.desc("y_test"))
    /*
               Loop through testset starting with prod pair with highest weight
                   For each prod pair:
                   A -> B and we traverse graph and see B->A (cycle) then do nothing
                   Else add A->B to the graph
*/

    var productsGraph = mutable.Map[String, Graph]()

    for(row <- testData.collect){
      // Columns come in select order: productid_i, then productid_j.
      val prod_a = row.toSeq(0).toString
      val prod_b = row.toSeq(1).toString

      print((prod_a, prod_b, "\n"))

      if(productsGraph.contains(prod_a)){

        val node_a = productsGraph(prod_a)

        if(productsGraph.contains(prod_b)){

          val existsCycle = CyclicityCheck.execute(productsGraph, prod_a, prod_b)
          if(!existsCycle){

            val node_a1 = productsGraph(prod_a)
            node_a1.nodeNext = prod_b
            productsGraph(prod_a) = node_a1
          }

        } else {

          node_a.nodeNext = prod_b
          productsGraph(prod_a) = node_a
          val node_b = new Graph(prod_b)
          productsGraph(prod_b) = node_b
        }

      } else{
          val node_a = new Graph(prod_a)
          node_a.nodeNext = prod_b
          productsGraph(prod_a) = node_a

          if(!productsGraph.contains(prod_b)){
            val node_b = new Graph(prod_b)
            productsGraph(prod_b) = node_b
          }
        }

    }

    // prods was taken before the filter, so products whose pairs were all dropped still appear in
    // the order.
    val sortedSeq = TopologicalOrdering.topologicalOrderedSeq(prods, productsGraph)
    val ranks = Seq.range(1, sortedSeq.length + 1)
    // With three products, ranks are 1,2,3 and predictions 3,2,1, so the first product gets the
    // highest prediction.
    val predictions = Seq.range(sortedSeq.length, 0, -1)

    plpRanking = sortedSeq.zip(ranks).zip(predictions).map{case ((prod,rank),pred) => (prod,rank,pred)}
      .toDF("productid", "productrank", "prediction")
      .withColumn(STANDARD_COL_NAMES.BRICKID, lit("830216010")).crossJoin(clusterDF)

    }

  override def save(): Unit = {
    DFToParquet.putDF(outputPath, plpRanking)
  }
}
