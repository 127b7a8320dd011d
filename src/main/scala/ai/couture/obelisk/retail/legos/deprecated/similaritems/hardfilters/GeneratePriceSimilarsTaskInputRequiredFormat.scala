/*
 * Turns a search space of candidate similar items and per-item embeddings into indexed inputs for
 * a similarity search, split by group size. Each item gets a zero-based index inside its
 * SIMILAR_GROUP_LEVEL group, and each item's candidates become a list of those indices. load must
 * run before doTransformations, which fills the DataFrames that save writes. save then deletes the
 * temporary directory.
 */
package ai.couture.obelisk.retail.legos.deprecated.similaritems.hardfilters

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._

import scala.util.Random

/**
 * Input required format converter for price similars task
 */
object GeneratePriceSimilarsTaskInputRequiredFormat extends ArgumentsSetterUtils with BaseBlocks {
  var itemBrickIdEmbedDF, joinDF, searchSpaceDF, brickIdDF, smallerBrickDF, largerBrickDF, metricsDF: DataFrame = _
  var sameBrandsearchSpaceDF, differentBrandsearchSpaceDF, tempDF: DataFrame = _
  var embeddingColumnName: String = _
  var tempDir: String = _
  var smallerBricks: Array[String] = Array.empty[String]
  var largerBricks: Array[String] = Array.empty[String]
  var metrics_list = Seq.empty[Tuple2[String, Int]]
  // A random ten-character suffix gives each run its own temporary directory.
  tempDir = "/tmp/b2cSimilars/searchSpace" + Random.alphanumeric.take(10).mkString

  override def setArguments(): Unit = {
    embeddingColumnName = setArgument("embedding_column_name", "paragraph_embedding")
  }

  override def load(): Unit = {
    searchSpaceDF = ParquetToDF.getDF(setInputPath("searchspace_path")).withColumnRenamed(Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID, "similar_item")
    val windowSpec = Window.partitionBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).orderBy("itemid")
    // The ordering by itemid makes the indices repeatable. Subtracting one makes them zero-based:
    // items a, b, c in one group get 0, 1, 2.
    itemBrickIdEmbedDF = ParquetToDF.getDF(setInputPath("item_brickid_embeddings_path")).withColumn("item_index", row_number().over(windowSpec))
      .withColumn("item_index", col("item_index") - 1)
    brickIdDF = itemBrickIdEmbedDF.groupBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).count()
    brickIdDF.persist()
    // Groups with 2 to 10000 items count as small. Single-item groups fall in neither list, so the
    // filters in doTransformations drop them.
    smallerBricks = brickIdDF.filter(col("count") <= 10000 && col("count") > 1).select(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).collect().map(_.getString(0))
    // Because small groups are excluded, this keeps only groups with more than 10000 items.
    largerBricks = brickIdDF.filter(col("count") > 1 && !col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).isin(smallerBricks: _*)).select(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).collect().map(_.getString(0))
    brickIdDF.unpersist()
    // The left join followed by the null filter keeps only candidates that exist as items in the
    // same group.
    searchSpaceDF = searchSpaceDF.join(itemBrickIdEmbedDF.select(col(Constants.STANDARD_COL_NAMES.ITEM_ID).as("similar_item"), col("item_index").as("similar_item_index"), col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)), Seq("similar_item", Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), "left").filter(col("similar_item_index").isNotNull).drop("similar_item")
  }

  override def doTransformations(): Unit = {
    searchSpaceDF = searchSpaceDF.groupBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, Constants.STANDARD_COL_NAMES.ITEM_ID).agg(collect_list("similar_item_index").as("sim_index_list"))
    // Writing to the temporary directory and reading back lets later steps read the stored lists
    // rather than recompute the grouping.
    DFToParquet.putDF(tempDir, searchSpaceDF)
    searchSpaceDF = ParquetToDF.getDF(tempDir)
    itemBrickIdEmbedDF = itemBrickIdEmbedDF.join(searchSpaceDF, Seq(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, Constants.STANDARD_COL_NAMES.ITEM_ID), "left")
      .withColumn("sim_index_list", when(col("sim_index_list").isNotNull, col("sim_index_list")).otherwise(lit(Array.empty[Int])))
    itemBrickIdEmbedDF.schema.apply(embeddingColumnName).dataType match {
      // Double arrays are cast to float arrays, and other types are left unchanged.
      case ArrayType(DoubleType, true) => itemBrickIdEmbedDF = itemBrickIdEmbedDF.withColumn(embeddingColumnName, col(embeddingColumnName).cast(ArrayType(FloatType)))
      case _ =>
    }
    smallerBrickDF = itemBrickIdEmbedDF.filter(col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).isin(smallerBricks: _*))
    largerBrickDF = itemBrickIdEmbedDF.filter(col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).isin(largerBricks: _*))
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("smaller_bricks_path", "smallerBricksHardFilterSearchSpace"), smallerBrickDF)
    // Large groups are overwritten in 200 partitions and laid out by group.
    largerBrickDF.repartition(200).write.mode("overwrite").partitionBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).parquet(setOutputPath("larger_bricks_path", "largerBricksHardFilterSearchSpace"))
    // The temporary data is removed only after both outputs are written.
    HdfsUtils.delete(s"$tempDir")
  }
}
