/*
 * Mines frequent product sets and association rules from order history with FPGrowth, then
 * rewrites each item set and each rule antecedent in terms of product clusters (brick ids). load
 * reads the orders and product attributes, doTransformations groups orders into per-sale product
 * sets, fits the miner and swaps products for clusters, and save writes both results under
 * outputPath. The four DataFrame vars carry state between these steps, so save needs
 * doTransformations to have set them first.
 */
package ai.couture.obelisk.retail.legos.archive.cartpagerecommendations

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.ml.algorithms.frequentpatternmining.highlevel.FrequentPatternMining
import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.retail.legos.HyperParams.CartPageRecommendationParams._
import org.apache.spark.sql.{DataFrame, functions}
import org.apache.spark.sql.functions.{col, split, udf}
import org.apache.spark.sql.types.StringType

object GenerateProductClusterRules extends ArgumentsSetterUtils with BaseBlocks {

  var ordersData, products : DataFrame = _
  var clusterFreqItemSets, clusterToProductRules : DataFrame = _

  override def load(): Unit = {

    ordersData = ParquetToDF.getDF("/Archive/user01/jioMartUPI")
    products = ParquetToDF.getDF("/data/newcomm/jiokart/processed/productAttributes")
  }

  override def doTransformations(): Unit = {

    val orderId = "saleid"
    val itemsColumn = "products"
    val productColumn = "productskuid"
    val clusterColumn = "brickid"
    val delimiter = ":"

    //Converting all columns to StringType
    ordersData = ordersData.columns.foldLeft(ordersData)((memoDF, colName) => {
      // Casting to string keeps ids comparable with the split item-set strings and lets getString
      // read them when building the cluster map.
      memoDF.withColumn(colName, col(colName).cast(StringType))
    })

    products = products.columns.foldLeft(products)((memoDF, colName) => {
      memoDF.withColumn(colName, col(colName).cast(StringType))
    })

    //Creating List of product ids for each order
    ordersData = ordersData.groupBy(orderId).agg(functions.collect_set(col(productColumn)).as(itemsColumn))

    //Fitting FPGrowth algorithm on Product Orders
    val FPMProductToCluster = new FrequentPatternMining().FPGrowth
      .setConfidence(PRODUCT_TO_CLUSTER_CONFIDENCE)
      .setItemsCol(itemsColumn)
      .setItemDelimiter(delimiter)
      .setSupport(PRODUCT_TO_CLUSTER_SUPPORT)
      .setItemOrders(ordersData)

    // fit must run before the frequent item sets and rules are read below.
    FPMProductToCluster
      .fit()

    val freqItemSets = FPMProductToCluster.getFrequentItemSets
    val fpmRules = FPMProductToCluster.getAssociationRules()

    //Creating (product -> cluster) map
    val productToClusterMap = products.select(productColumn, clusterColumn)
      .collect()
      .map(row => (row.getString(0), row.getString(1)))
      .toMap

    //UDF to replace products by their clusters, "0" for unknown products
    val getProductClusters = udf((products: Seq[String]) => {
      // For example, with a and b in brick X and c not in the products table, items "a:b:c" become
      // ["X", "0"]; distinct merges products that share a brick.
      products.toArray.map(
        product => if (productToClusterMap.keys.toList.contains(product)) productToClusterMap(product) else "0"
      ).distinct
    })

    //Updating Frequent Patterns and Association Rules to substitute clusters
    clusterFreqItemSets = freqItemSets
      .withColumnRenamed("items", itemsColumn)
      .withColumn(itemsColumn, getProductClusters(split(col(itemsColumn), delimiter)))
      .dropDuplicates

    // Only antecedents are mapped, so consequents keep product ids and the rules read cluster to
    // product.
    clusterToProductRules = fpmRules
      .withColumn("antecedent", getProductClusters(split(col("antecedent"), delimiter)))
      .dropDuplicates
  }

  override def save(): Unit = {

    DFToParquet.putDF(outputPath + "/clusterFreqItemSets",
      clusterFreqItemSets)
    // Sorting before joining with DELIMITER gives one string for a cluster set whatever the order
    // of its elements.
    DFToParquet.putDF(outputPath + "/clusterToProductRules",
      clusterToProductRules.withColumn("antecedent",
        functions.concat_ws(DELIMITER,functions.sort_array(col("antecedent")) )))
  }

}
