/*
 * Builds, for each item in a group (SIMILAR_GROUP_LEVEL), lists of the within-group row indices of
 * its search-space neighbours, split by whether each neighbour shares the item's cluster id. load
 * numbers the items in each group, keeps either the small groups (2 to 30000 items) or the large
 * ones, and tags each pair with both cluster ids. doTransformations turns the pairs into same- and
 * different-cluster index lists and attaches them and the embedding to each item. save writes the
 * result and deletes the scratch data. The steps share the mutable fields and must run in that
 * order.
 */
package ai.couture.obelisk.retail.legos.deprecated.similaritems.hardfilters

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{ITEM_ID, SIMILAR_GROUP_LEVEL, SIMILAR_ITEM_ID}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, collect_list, lit, row_number, when}
import org.apache.spark.sql.types.{ArrayType, DoubleType, FloatType}

import scala.util.Random

/*
get same cluster and different cluster images in the search space through the clusterd ID provided from images
 */
object GenerateClusterIdSameDifferentSearchSpaceForImage extends ArgumentsSetterUtils with BaseBlocks {

  var itemBrickIdEmbedDF, joinDF, searchSpaceDF,
  brickIdDF, smallerBrickDF, largerBrickDF, metricsDF, sameClusterSearchSpaceDF, differentClusterSearchSpaceDF,
  tempDF, sameClusterIDDF, zeroClusterSearchSpaceDF, notZeroClusterSearchSpaceDF, clusterIDDF, differentDF,
  itemBrickIdEmbedDF2: org.apache.spark.sql.DataFrame = _

  var embeddingColumnName, tempDir : String = _
  var smallerBricksBool: Int = 0
  var smallerBricks, largerBricks: Array[String] = Array[String]()
  var metrics_list: Seq[(String, Int)] = Seq.empty[(String, Int)]
  // A random ten-character suffix gives each run its own scratch directory for the intermediate
  // Parquet writes.
  tempDir = "/tmp/b2cSimilars/searchSpace" + Random.alphanumeric.take(10).mkString

  override def setArguments(): Unit = {
    embeddingColumnName = setArgument("embedding_column_name", "paragraph_embedding")
    // A value of 1 selects groups of 2 to 30000 items. Any other value selects groups above 30000.
    smallerBricksBool = setArgument("small_bricks_bool", 1)
  }

  override def load(): Unit = {

    // After the subtraction below, indices start at 0. For a group with items a, b and c sorted by
    // itemid, they are 0, 1 and 2. The index lists refer to these positions.
    val windowSpec = Window.partitionBy(SIMILAR_GROUP_LEVEL).orderBy("itemid")
    itemBrickIdEmbedDF = ParquetToDF.getDF(setInputPath("item_brickid_embeddings_path"))
      .withColumn("item_index", row_number().over(windowSpec))
      .withColumn("item_index", col("item_index") - 1)

    // Writing and re-reading fixes the row_number result on disk and cuts the query plan. The
    // embedding is dropped here and joined back at the end from itemBrickIdEmbedDF2.
    DFToParquet.putDF(tempDir + s"/temp_itemBrickIdDF", itemBrickIdEmbedDF.drop(embeddingColumnName))
    itemBrickIdEmbedDF = ParquetToDF.getDF(tempDir + s"/temp_itemBrickIdDF")

    DFToParquet.putDF(tempDir + s"/temp_brickIdDF", itemBrickIdEmbedDF.groupBy(SIMILAR_GROUP_LEVEL).count())
    brickIdDF = ParquetToDF.getDF(tempDir + s"/temp_brickIdDF")


    // Groups with a single item fall in neither list, so their items and pairs drop out entirely.
    smallerBricks = brickIdDF.filter(col("count") <= 30000 && col("count") > 1).select(SIMILAR_GROUP_LEVEL).collect().map(_.getString(0))
    largerBricks = brickIdDF.filter(col("count") > 1 && (!col(SIMILAR_GROUP_LEVEL).isin(smallerBricks: _*))).select(SIMILAR_GROUP_LEVEL).collect().map(_.getString(0))

    searchSpaceDF = ParquetToDF.getDF(setInputPath("searchspace_path")).withColumnRenamed(SIMILAR_ITEM_ID, "similar_item")

    if (smallerBricksBool == 1) {
      searchSpaceDF = searchSpaceDF.filter(col(SIMILAR_GROUP_LEVEL).isin(smallerBricks: _*))
      itemBrickIdEmbedDF = itemBrickIdEmbedDF.filter(col(SIMILAR_GROUP_LEVEL).isin(smallerBricks: _*))
      itemBrickIdEmbedDF2 = ParquetToDF.getDF(setInputPath("item_brickid_embeddings_path")).filter(col(SIMILAR_GROUP_LEVEL).isin(smallerBricks: _*))
    }
    else {
      searchSpaceDF = searchSpaceDF.filter(col(SIMILAR_GROUP_LEVEL).isin(largerBricks: _*))
      itemBrickIdEmbedDF = itemBrickIdEmbedDF.filter(col(SIMILAR_GROUP_LEVEL).isin(largerBricks: _*))
      itemBrickIdEmbedDF2 = ParquetToDF.getDF(setInputPath("item_brickid_embeddings_path")).filter(col(SIMILAR_GROUP_LEVEL).isin(largerBricks: _*))
    }

    DFToParquet.putDF(tempDir + s"/temp_clusterIdDF",
      itemBrickIdEmbedDF.select("itemid", "clusterid")
    )
    clusterIDDF = ParquetToDF.getDF(tempDir + s"/temp_clusterIdDF")

    //getting the cluster id for the seller item and the similar item
    searchSpaceDF = searchSpaceDF.join(clusterIDDF.select(col("itemid"), col("clusterid").as("p_clusterid")), Seq("itemid"), "left")
    searchSpaceDF = searchSpaceDF.join(clusterIDDF.select(col("itemid").as("similar_item"), col("clusterid").as("sp_clusterid")), Seq("similar_item"), "left")
    // Pairs where either side lacks a cluster id are removed, for example when a neighbour lies
    // outside the selected groups.
    searchSpaceDF = searchSpaceDF.filter(col("p_clusterid").isNotNull && col("sp_clusterid").isNotNull)
  }

  override def doTransformations(): Unit = {

    // The neighbour's index is looked up within the same group. A neighbour from another group
    // finds no match, and its pair is dropped.
    searchSpaceDF = searchSpaceDF.join(itemBrickIdEmbedDF.select(col(ITEM_ID).as("similar_item"),
      col("item_index").as("similar_item_index"), col(SIMILAR_GROUP_LEVEL)), Seq("similar_item", SIMILAR_GROUP_LEVEL), "left")
      .filter(col("similar_item_index").isNotNull)
      .drop("similar_item")

    // An item with cluster id 0 gets all its neighbours in the different list, even neighbours
    // also in cluster 0. It gets no same list.
    zeroClusterSearchSpaceDF = searchSpaceDF.filter(col("p_clusterid") === 0 )
      .groupBy(SIMILAR_GROUP_LEVEL, ITEM_ID)
      .agg((collect_list("similar_item_index")).as("different_cluster_index_list"))

    notZeroClusterSearchSpaceDF = searchSpaceDF.filter(col("p_clusterid") =!= 0)

    // Example: an item in cluster 3 has neighbours at index 5 (cluster 3) and index 2 (cluster 7).
    // It gets a same list of [5] and a different list of [2].
    sameClusterSearchSpaceDF = notZeroClusterSearchSpaceDF.filter(col("p_clusterid") === col("sp_clusterid"))
      .groupBy(SIMILAR_GROUP_LEVEL, ITEM_ID)
      .agg((collect_list("similar_item_index")).as("same_cluster_index_list"))

    DFToParquet.putDF(tempDir + s"/temp2", sameClusterSearchSpaceDF)
    sameClusterSearchSpaceDF = ParquetToDF.getDF(tempDir + s"/temp2")

    differentClusterSearchSpaceDF = notZeroClusterSearchSpaceDF.filter(col("p_clusterid") =!= col("sp_clusterid"))
      .groupBy(SIMILAR_GROUP_LEVEL, ITEM_ID)
      .agg((collect_list("similar_item_index")).as("different_cluster_index_list"))

    // union matches columns by position. Both sides have group, item id and
    // different_cluster_index_list in that order.
    differentDF = zeroClusterSearchSpaceDF.union(differentClusterSearchSpaceDF)
    DFToParquet.putDF(tempDir + s"/temp1", differentDF)
    differentDF = ParquetToDF.getDF(tempDir + s"/temp1")

    // The outer join keeps items that have only one of the two lists and leaves the other list
    // null.
    tempDF = sameClusterSearchSpaceDF.join(differentDF, Seq(SIMILAR_GROUP_LEVEL, ITEM_ID), "outer")
    DFToParquet.putDF(tempDir + s"/temp3", tempDF)
    searchSpaceDF = ParquetToDF.getDF(tempDir + s"/temp3")

    // The left join keeps every selected item, including items with no neighbours left. Null lists
    // become empty arrays.
    itemBrickIdEmbedDF = itemBrickIdEmbedDF.join(searchSpaceDF, Seq(SIMILAR_GROUP_LEVEL, ITEM_ID), "left")
      .withColumn("same_cluster_index_list", when(col("same_cluster_index_list").isNotNull, col("same_cluster_index_list"))
        .otherwise(lit(Array.empty[Int])))
      .withColumn("different_cluster_index_list", when(col("different_cluster_index_list").isNotNull, col("different_cluster_index_list"))
        .otherwise(lit(Array.empty[Int])))

    DFToParquet.putDF(tempDir + s"/temp4", itemBrickIdEmbedDF)
    itemBrickIdEmbedDF = ParquetToDF.getDF(tempDir + s"/temp4")

    itemBrickIdEmbedDF = itemBrickIdEmbedDF.join(itemBrickIdEmbedDF2
      .select(SIMILAR_GROUP_LEVEL, ITEM_ID, embeddingColumnName), Seq(SIMILAR_GROUP_LEVEL, ITEM_ID), "left")

    // Double arrays are narrowed to float arrays. Any other type passes through unchanged.
    itemBrickIdEmbedDF.schema(embeddingColumnName).dataType match {
      case ArrayType(DoubleType, true) => itemBrickIdEmbedDF = itemBrickIdEmbedDF.withColumn(embeddingColumnName,
        col(embeddingColumnName).cast(ArrayType(FloatType)))
      case _ =>
    }

    // Only the frame that matches the small_bricks_bool choice has rows, and save writes only that
    // one.
    smallerBrickDF = itemBrickIdEmbedDF.filter(col(SIMILAR_GROUP_LEVEL).isin(smallerBricks: _*))
    largerBrickDF = itemBrickIdEmbedDF.filter(col(SIMILAR_GROUP_LEVEL).isin(largerBricks: _*))
  }

  override def save(): Unit = {
    if (smallerBricksBool == 1) {
      DFToParquet.putDF(setOutputPath("smaller_bricks_path", "smallerBricksHardFilterSearchSpace"), smallerBrickDF)
    }
    else {
      // Large groups are written partitioned by group, overwriting the target.
      largerBrickDF.write.mode("overwrite").partitionBy(SIMILAR_GROUP_LEVEL)
        .parquet(setOutputPath("larger_bricks_path", "largerBricksHardFilterSearchSpace"))
    }
    // This removes every intermediate written under tempDir, after the output is saved.
    HdfsUtils.delete(tempDir +"")
  }
}
