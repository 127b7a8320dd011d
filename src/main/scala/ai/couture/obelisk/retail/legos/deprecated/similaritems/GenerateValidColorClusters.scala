/*
 * Builds, for each primary color, the set of color cluster ids that lie nearest to it in L, a, b
 * color space, and can add fixed multicolor labels under one extra cluster id. load must fill
 * colorcluster before doTransformations, because both clustertopcolors and domulticolor read it.
 * The two results are unioned into output, which save writes as color_sets.
 */
package ai.couture.obelisk.retail.legos.deprecated.similaritems

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF, SparkConfig}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql
import org.apache.spark.sql.expressions.Window

object GenerateValidColorClusters extends ArgumentsSetterUtils with BaseBlocks {

  var colorcluster :sql.DataFrame = _
  var cielab :sql.DataFrame = _
  var output :sql.DataFrame = _
  val spark = SparkConfig.getSparkSession()
  import spark.implicits._
  var k : Integer = 5
  var domulti : String = _
  import org.apache.spark.sql.functions._
  override def setArguments(): Unit = {
    k = setArgument("knn_value", 5)
    domulti = setArgument("domulti", "true")
  }

  override def load(): Unit = {
    colorcluster = ParquetToDF.getDF(setInputPath("color_cluster"))
  }

  override def doTransformations(): Unit = {
    output = clustertopcolors()
    // Only the exact string "true" adds the multicolor rows; any other value skips them.
    if(domulti == "true") {
      output = output.union(domulticolor())
    }
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("color_sets","color_sets"),output)
  }

  def clustertopcolors() : sql.DataFrame = {
    //cross join with color distances for k approximation
    //output primary color, cluster id, cluster set
    val colordata = colorcluster.select("primarycolor","lvalue","avalue","bvalue", "clusterid").distinct()
    val cross = colordata.crossJoin(colordata.toDF("similarcolor","lsimilar","asimilar","bsimilar", "simcluster"))
    // Euclidean distance between each color pair's L, a and b values.
    val distance = cross.withColumn("dist", sqrt(pow(col("lvalue")-col("lsimilar"),2)+pow(col("avalue")-col("asimilar"),2)+pow(col("bvalue")-col("bsimilar"),2)))
    // A color's distance to itself is zero, so with k = 5 ranks 1 to 6 keep it plus five
    // neighbours. rank skips numbers after ties but keeps every tied row, so more than k+1 rows
    // can pass.
    val closest = distance.withColumn("rank", rank().over(Window.partitionBy("primarycolor").orderBy("dist"))).filter(col("rank") <= k+1)
    val data = closest.groupBy("primarycolor","clusterid").agg(collect_set("simcluster").as("clusterset"))
    data.select("primarycolor","clusterid","clusterset")
  }

  def domulticolor() : sql.DataFrame = {
    //add multicolor
    val num = colorcluster.select("clusterid").distinct().count()+1
    val dataseq = Seq(("multi",num,num),("assorted",num,num),("multicolor",num,num),("multicolored",num,num),("multicolour",num,num))
    val df = dataseq.toDF("primarycolor","clusterid","clusterset")
    // Each label is its own group, so clusterset becomes a one-element array, matching the columns
    // of clustertopcolors for the union.
    val data = df.groupBy("primarycolor","clusterid").agg(collect_set("clusterset").as("clusterset"))
    data.select("primarycolor","clusterid","clusterset")
  }

}
