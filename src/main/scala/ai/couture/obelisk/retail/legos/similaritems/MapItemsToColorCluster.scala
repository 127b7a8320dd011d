/*
 * Builds per-store product embedding tables tagged with a cluster id and splits them by the size
 * of each similar group. setArguments and load fill the shared mutable fields, doTransformations
 * rewrites them, and save reads the result, so the calls must run in that order. Items get a
 * cluster id and are then joined to their embeddings and to a mapped store. save ranks groups by
 * product count and writes small and large groups to separate Parquet outputs, each row carrying
 * that day's available quantity.
 */
package ai.couture.obelisk.retail.legos.similaritems

import ai.couture.obelisk.commons.Constants.{LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH, NUM_PARTITIONS, PRODUCTS_LEGOS_PATH}
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{CATALOGID, BRANDNAME, CLUSTERID, DATE, ITEM_ID, PRIMARY_COLOR, SIMILAR_GROUP_LEVEL}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.retail.legos.HyperParams.B2CSimilars.SimilarsINIT
import org.apache.spark.sql.{DataFrame, functions}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{broadcast, col, lit, regexp_replace, sum, when}
import org.apache.spark.sql.types.{ArrayType, FloatType, IntegerType}
import scala.util.Random

/**
 * This block maps each product to a color cluster using the primary color. Products without a mapped color get the
 * default cluster.
 */
object MapItemsToColorCluster extends ArgumentsSetterUtils with BaseBlocks {

  var unmappedColorProds: DataFrame = _
  var mappedColorProds: DataFrame = _
  var colorClusterMap: DataFrame = _
  var prodColorCluster: DataFrame = _
  var premiumBrands: DataFrame = _
  var productBrandMapping: DataFrame = _
  var prodEmbeddings: DataFrame = _
  var prodAttributes: DataFrame = _
  var brickIdDF: DataFrame = _
  var smallerBrickDF: DataFrame = _
  var largerBrickDF: DataFrame = _
  var inventoryHistory: DataFrame = _
  var catalogIDMappedStoreDF: DataFrame = _

  var embeddingVectorColumnName: String = _
  var currDagRunDate: String = _

  var consider_cluster: Int = _

  var smallerBricks: Array[String] = Array[String]()
  var largerBricks: Array[String] = Array[String]()

  var smallerBricksCountThreshold: Long = 0L

  /**
   * The random ten-character suffix gives each run its own scratch directory, which save deletes
   * at the end.
   */
  var tempDir: String = "/tmp/b2cSimilars/MapItemsToColorCluster/" + Random.alphanumeric.take(10).mkString

  override def setArguments(): Unit = {
    embeddingVectorColumnName = setArgument("input_embedding_vector_colname", "embedding_vector")
    // Cumulative product count up to which groups, taken smallest first, are treated as smaller
    // bricks.
    smallerBricksCountThreshold = setArgument[Int]("smaller_bricks_count_threshold", 1000000)
    consider_cluster = setArgument("consider_cluster", 1)
    currDagRunDate = setArgument("currdate", HdfsUtils.getObject(SimilarsINIT).toString)
  }

  def load(): Unit = {
    unmappedColorProds = ParquetToDF.getDF(setInputPath("unmapped_color_prods", taskConfigs))

    mappedColorProds = ParquetToDF.getDF(setInputPath("mapped_color_prods", taskConfigs))

    colorClusterMap = ParquetToDF.getDF(setInputPath("colorcielab_cluster_map", taskConfigs))

    prodEmbeddings = ParquetToDF.getDF(setInputPath("prod_embeddings", taskConfigs))
      .withColumnRenamed(embeddingVectorColumnName, "embedding_vector")

    // Brand names are normalised the same way here and in productBrandMapping so the join on
    // BRANDNAME matches; every listed brand gets isPremiumBrand 1.
    premiumBrands = CSVToDF.getDF("/data/ecomm/examplestore/metadata/premiumbrands.csv")
      .transform(reformatBrandName)
      .distinct.withColumn("isPremiumBrand", lit(1))

    // Keeps one row per item; brands missing from the premium list get isPremiumBrand 0 through
    // na.fill on numeric columns.
    productBrandMapping = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH)
      .selectExpr(s"$ITEM_ID", s"$BRANDNAME").na.drop
      .transform(reformatBrandName)
      .dropDuplicates(ITEM_ID)
      .join(broadcast(premiumBrands), Seq(BRANDNAME), "left")
      .na.fill(0L)
      .select(ITEM_ID, "isPremiumBrand")

    // Only the snapshot for the run date is kept, so availablequantity reflects that day.
    inventoryHistory = ParquetToDF.getDF(LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
      .where(col(DATE) === lit(currDagRunDate))

    catalogIDMappedStoreDF = ParquetToDF.getDF(setInputPath("catalogid_mapped_store_path", taskConfigs))
    catalogIDMappedStoreDF.persist()

    prodAttributes = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH)
  }

  def doTransformations(): Unit = {
    // Items with no mapped colour take cluster 0.
    unmappedColorProds = unmappedColorProds
      .withColumn(CLUSTERID, lit(0))

    // With consider_cluster 1 the mapped cluster id is kept as an integer; any other value sets it
    // to 0. In both branches the inner join drops items whose primary colour is absent from the
    // map.
    if (consider_cluster == 1) {
      mappedColorProds = mappedColorProds
        .join(broadcast(colorClusterMap), Seq(PRIMARY_COLOR))
        .withColumn(CLUSTERID, col(CLUSTERID).cast(IntegerType))
        .select(ITEM_ID, SIMILAR_GROUP_LEVEL, CLUSTERID)
    } else {
      mappedColorProds = mappedColorProds
        .join(broadcast(colorClusterMap), Seq(PRIMARY_COLOR))
        .withColumn(CLUSTERID, lit(0))
        .select(ITEM_ID, SIMILAR_GROUP_LEVEL, CLUSTERID)
    }

    // The cluster id chosen above is replaced here: 2 for premium-brand items and 0 for the rest,
    // including items with no brand row, since a null flag fails the equality test.
    prodColorCluster = UnionFunctions.union(unmappedColorProds, mappedColorProds)
      .join(productBrandMapping, Seq(ITEM_ID), "left")
      .withColumn(CLUSTERID, when(col("isPremiumBrand") === 1, lit(2)).otherwise(lit(0)))
      .select(ITEM_ID, SIMILAR_GROUP_LEVEL, CLUSTERID)

    // Writing and rereading materialises the table and cuts the plan's lineage before it is
    // broadcast.
    DFToParquet.putDF(s"${tempDir}/temp_color", prodColorCluster)
    prodColorCluster = ParquetToDF.getDF(s"${tempDir}/temp_color")

    // Inner join: embeddings without a cluster row for the same item and group level are dropped.
    prodEmbeddings = prodEmbeddings
      .join(broadcast(prodColorCluster), Seq(ITEM_ID, SIMILAR_GROUP_LEVEL))

    prodEmbeddings = prodEmbeddings.withColumn("embedding_vector", col("embedding_vector").cast(ArrayType(FloatType)))

    // Items whose catalog id has no mapped store are dropped by the inner join; each surviving row
    // carries mapped_store for output partitioning.
    prodEmbeddings = prodEmbeddings
      .join(prodAttributes.select(ITEM_ID, CATALOGID), Seq(ITEM_ID), "left")
      .join(catalogIDMappedStoreDF.select(CATALOGID, "mapped_store"), Seq(CATALOGID), "inner")
      .drop(CATALOGID)
  }

  def save(): Unit = {
    DFToParquet.putDF(s"${tempDir}/prodEmbeddings", prodEmbeddings.repartition(NUM_PARTITIONS))
    prodEmbeddings = ParquetToDF.getDF(s"${tempDir}/prodEmbeddings")

    //To split into smaller & larger bricks
    brickIdDF = prodEmbeddings
      .groupBy(SIMILAR_GROUP_LEVEL).count
      .withColumn("total_count", sum(col("count")).over(Window.partitionBy(col(SIMILAR_GROUP_LEVEL))))
    // A window with no partition moves all rows to one partition, which holds one row per group
    // here; among equal counts the order is not fixed.
    val cumulativeWindow = Window.partitionBy().orderBy(col("total_count")).rowsBetween(Window.unboundedPreceding, Window.currentRow)
    // Groups with a single product drop out of both lists and are never written.
    brickIdDF = brickIdDF
      .filter(col("total_count") > 1) // We only want those bricks which have more than 1 products
      .withColumn("cumulative_sum", sum(col("total_count")).over(cumulativeWindow))

    //Bricks up to the cumulative product count threshold are smaller bricks, the rest are larger bricks
    smallerBricks = brickIdDF
      .filter(col("cumulative_sum") <= smallerBricksCountThreshold)
      .select(SIMILAR_GROUP_LEVEL).collect().map(_.getString(0))

    // Example: counts 2, 5 and 10 with threshold 7 give cumulative sums 2, 7 and 17, so the first
    // two groups are smaller bricks and the last is a larger brick.
    largerBricks = brickIdDF
      .filter(col("cumulative_sum") > smallerBricksCountThreshold)
      .select(SIMILAR_GROUP_LEVEL).collect().map(_.getString(0))

    // Items missing from the day's inventory get availablequantity 0.
    smallerBrickDF = prodEmbeddings.filter(col(SIMILAR_GROUP_LEVEL).isin(smallerBricks: _*))
      .join(inventoryHistory.select(ITEM_ID, "availablequantity"), Seq(ITEM_ID), "left").na.fill(0L, Seq("availablequantity"))

    largerBrickDF = prodEmbeddings.filter(col(SIMILAR_GROUP_LEVEL).isin(largerBricks: _*))
      .join(inventoryHistory.select(ITEM_ID, "availablequantity"), Seq(ITEM_ID), "left").na.fill(0L, Seq("availablequantity"))

    // Smaller bricks are split only by store, while larger bricks are also split by group level,
    // giving one directory per store and group.
    smallerBrickDF.coalesce(60).write.mode("overwrite")
      .partitionBy("mapped_store")
      .parquet(setOutputPath("prod_embeddings_withcolorcluster", "prodEmbeddingsWithColorCluster", taskConfigs) + "/smallerBricks")

    largerBrickDF.coalesce(60).write.mode("overwrite")
      .partitionBy("mapped_store", SIMILAR_GROUP_LEVEL)
      .parquet(setOutputPath("prod_embeddings_withcolorcluster", "prodEmbeddingsWithColorCluster", taskConfigs) + "/largerBricks")

    // Removes both temporary tables written earlier in this run.
    HdfsUtils.delete(tempDir)
  }

  /**
   * Lowercases the brand and collapses each run of &, _, ., @, space or hyphen into one hyphen;
   * for example, Tommy & Co. becomes tommy-co-.
   */
  def reformatBrandName(data: DataFrame): DataFrame = {
    data.withColumn(BRANDNAME, functions.lower(col(BRANDNAME)))
      .withColumn(BRANDNAME, regexp_replace(col(BRANDNAME), "[&_.@ -]+", "-"))
  }
}
