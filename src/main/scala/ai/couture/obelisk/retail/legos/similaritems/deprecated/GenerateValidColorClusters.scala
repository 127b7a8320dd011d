/*
 * Reads colour cluster records and, for each primary colour, finds the colours nearest to it in
 * L*a*b* space and saves the set of their cluster ids beside its own cluster id. The load,
 * doTransformations and save steps pass data through shared DataFrame fields, so they must run in
 * that order. When domulti is "true", fixed multi-colour labels are added with a cluster id one
 * past the number of distinct clusters.
 */
package ai.couture.obelisk.retail.legos.similaritems.deprecated

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF, SparkConfig}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, collect_set, pow, rank, sqrt}
import org.apache.spark.sql.DataFrame

object GenerateValidColorClusters extends ArgumentsSetterUtils with BaseBlocks {
  val spark = SparkConfig.getSparkSession()
  import spark.implicits._
  var colorcluster: DataFrame = _
  var cielab: DataFrame = _
  var output: DataFrame = _

  var k: Integer = 5
  var domulti: String = _
  override def setArguments(): Unit = {
    k = setArgument[Int]("knn_value", 5)
    domulti = setArgument("domulti", "true")
  }

  override def load(): Unit = {
    colorcluster = ParquetToDF.getDF(setInputPath("color_cluster",taskConfigs))
  }

  override def doTransformations(): Unit = {
    output = clustertopcolors()
    // union matches columns by position, so both methods select the same three columns in the same
    // order.
    if (domulti == "true") output = output.union(domulticolor())
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("color_sets","color_sets",taskConfigs),output)
  }

  def clustertopcolors(): DataFrame = {
    val colordata = colorcluster.select("primarycolor","lvalue","avalue","bvalue","clusterid").distinct()
    val cross = colordata.crossJoin(colordata.toDF("similarcolor","lsimilar","asimilar","bsimilar","simcluster"))
    // Euclidean distance between the two colours in L*a*b* space
    val distance = cross.withColumn("dist", sqrt(pow(col("lvalue") - col("lsimilar"), 2) + pow(col("avalue") - col("asimilar"),2) + pow(col("bvalue") - col("bsimilar"),2)))
    // Using k+1 leaves room for the colour's own row, which has distance 0 and rank 1. Because
    // rank gives tied rows the same rank, ties can keep more than k+1 rows.
    val closest= distance.withColumn("rank", rank.over(Window.partitionBy("primarycolor").orderBy("dist"))).filter(col("rank") <= k+1)
    // With k=5, the six nearest rows collapse into their distinct cluster ids.
    val data = closest.groupBy("primarycolor","clusterid").agg(collect_set("simcluster").as("clusterset"))
    data.select("primarycolor","clusterid","clusterset")
  }

  def domulticolor(): DataFrame = {
    // With 4 distinct clusters this gives 5. collect_set wraps the value in a one-element array,
    // matching the clusterset shape used by clustertopcolors.
    val num = colorcluster.select("clusterid").distinct().count()+1
    val dataseq = Seq(
      ("multi", num, num),
      ("assorted", num, num),
      ("multicolor", num, num),
      ("multicolored", num, num),
      ("multicolour", num, num))
    val df = dataseq.toDF("primarycolor","clusterid","clusterset")
    val data = df.groupBy("primarycolor","clusterid").agg(collect_set("clusterset").as("clusterset"))
    data.select("primarycolor","clusterid","clusterset")
  }
}
