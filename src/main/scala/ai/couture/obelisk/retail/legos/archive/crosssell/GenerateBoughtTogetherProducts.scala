/*
 * Reranks product-level bought-together pairs using cluster-level recommendations and writes up to
 * a fixed number per product. load fills the shared fields, doTransformations reads them to build
 * outputDF, and save writes outputDF, so the steps must run in that order. A product pair is kept
 * only when its two clusters form a recommended cluster pair for the same brick fields.
 */
package ai.couture.obelisk.retail.legos.archive.crosssell

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, lit, row_number}

/**
 * Generate Bought together recommended products with cluster criteria and reranking
 */

object GenerateBoughtTogetherProducts extends ArgumentsSetterUtils with BaseBlocks {

  var productClusters: DataFrame = _
  var clusterRecoms: DataFrame = _
  var productRecoms: DataFrame = _
  var outputDF: DataFrame = _
  /**
   * Cap on rows kept per brickid, sp_brickid, brickrank and productid; defaults to 30.
   */
  var numrecom: Int = _

  override def setArguments(): Unit = {

    /**
     * Set additional arguments here
     */
    numrecom = setArgument("number_of_products_to_recommend", 30)
  }

  override def load(): Unit = {

    productClusters = ParquetToDF
      .getDF(setInputPath("product_clusters"))
      .select("productid", "clusterid")

    // Renamed so that cluster pairs share column names with the cluster columns attached to
    // product pairs below.
    clusterRecoms = ParquetToDF
      .getDF(setInputPath("clusters_level_recommendation"))
      .withColumnRenamed("productid", "clusterid")
      .withColumnRenamed("sp_productid", "sp_clusterid")

    productRecoms = ParquetToDF
      .getDF(setInputPath("product_level_recommendation"))
  }

  override def doTransformations(): Unit = {

    val wclrank = Window.partitionBy("brickid", "sp_brickid", "brickrank", "clusterid").orderBy(col("netscore").desc)
    val wtr = Window.partitionBy("brickid", "sp_brickid", "brickrank", "productid", "clusterid", "sp_clusterid")
      .orderBy(col("netscore").desc)
    // Orders by the pair's rank inside its cluster pair first, then by that cluster pair's rank.
    val wfinal = Window.partitionBy("brickid", "sp_brickid", "brickrank", "productid").orderBy("trrank", "clrank")

    val topcl = clusterRecoms
      .withColumn("clrank", row_number().over(wclrank))
      .select("brickid", "sp_brickid", "brickrank", "clusterid", "sp_clusterid", "clrank")
      .distinct()

    // Attaches the cluster of each product and of each recommended product; pairs whose product
    // has no cluster row drop out in the inner joins.
    val trwithcl = productRecoms
      .join(productClusters, "productid")
      .join(productClusters.withColumnRenamed("productid", "sp_productid").withColumnRenamed("clusterid", "sp_clusterid"), "sp_productid")
      .withColumn("trrank", row_number().over(wtr))

    // finalrank 1 gives netscore 1.0, and finalrank 4 gives 0.25, replacing the input netscore.
    outputDF = trwithcl.join(topcl, Seq("brickid", "sp_brickid", "brickrank", "clusterid", "sp_clusterid"))
      .drop("clusterid", "sp_clusterid")
      .withColumn("finalrank", row_number().over(wfinal))
      .filter(col("finalrank") <= numrecom)
      .withColumn("netscore", lit(1.0) / col("finalrank"))
      .select("brickid", "sp_brickid", "brickrank", "productid", "sp_productid", "netscore", "finalrank")
  }

  /**
   * Writes under the Final_RecommendationList output argument.
   */
  override def save(): Unit =
    DFToParquet
      .putDF(setOutputPath("Final_RecommendationList", "Final_Recomm_list"), outputDF)
}
