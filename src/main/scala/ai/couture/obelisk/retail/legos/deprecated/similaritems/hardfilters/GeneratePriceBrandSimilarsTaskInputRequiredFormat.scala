/*
 * Builds the hard-filter search-space input for similar-item matching. Each item gets a zero-based
 * index within its group. Each search-space candidate is mapped to that index and sorted into
 * same-brand or different-brand lists. The results are written as two outputs, split by group
 * size. The object's mutable fields carry state between steps, so load must run before
 * doTransformations, and doTransformations before save.
 */
package ai.couture.obelisk.retail.legos.deprecated.similaritems.hardfilters

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.types.{ArrayType, DoubleType, FloatType}
import org.apache.spark.sql.{DataFrame, functions}
import scala.util.Random
object GeneratePriceBrandSimilarsTaskInputRequiredFormat extends ArgumentsSetterUtils with BaseBlocks{
  var itemBrickIdEmbedDF: DataFrame = _
  var joinDF : DataFrame = _
  var searchSpaceDF: DataFrame = _
  var brickIdDF: DataFrame = _
  var smallerBrickDF: DataFrame = _
  var largerBrickDF: DataFrame = _
  var metricsDF: DataFrame = _
  var sameBrandsearchSpaceDF : DataFrame = _
  var differentBrandsearchSpaceDF : DataFrame = _
  var tempDF : DataFrame = _
  var embeddingColumnName: String = _
  /**
   * The random ten-character suffix gives each run its own staging directory, which save deletes
   * at the end.
   */
  var tempDir: String = "/tmp/b2cSimilars/searchSpace" + Random.alphanumeric.take(10).mkString
  var smallerBricks: Array[String] = Array()
  var largerBricks: Array[String] = Array()
  var metrics_list : Seq[(String,Int)] = Seq()
  override def setArguments(): Unit = {
    embeddingColumnName = setArgument("embedding_column_name",
      "paragraph_embedding")
  }
  def load(): Unit = {
    searchSpaceDF = ParquetToDF.getDF(setInputPath("searchspace_path"))
      .withColumnRenamed(Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID, "similar_item")
    // Numbering within each group follows itemid order. For example, items a, b, c in one group
    // get 0, 1, 2 after the minus-one step below, so indices are unique only inside a group.
    val windowSpec = Window.partitionBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).orderBy("itemid")

    itemBrickIdEmbedDF = ParquetToDF.getDF(setInputPath("item_brickid_embeddings_path"))
      .withColumn("item_index", functions.row_number().over(windowSpec))
      .withColumn("item_index", functions.col("item_index") -1) // item_index starts with 0
    /*
      Split bricks into smaller ones (at most 10000 items) and larger ones; single-item bricks are left out.
     */
    brickIdDF = itemBrickIdEmbedDF.groupBy(SIMILAR_GROUP_LEVEL).count()
    brickIdDF.persist()
    // Group names are collected to the driver. A group with 2 to 10000 items counts as smaller.
    smallerBricks = brickIdDF.filter(functions.col("count")<=10000 && functions.col("count")>1).select(SIMILAR_GROUP_LEVEL).collect().map(_.getString(0))
    // Because of the count>1 test and the exclusion of smaller groups, this keeps groups with more
    // than 10000 items. Items in single-item groups fall into neither list and are absent from
    // both outputs.
    largerBricks = brickIdDF.filter(functions.col("count")>1 && (!functions.col(SIMILAR_GROUP_LEVEL).isin(smallerBricks:_*))).select(SIMILAR_GROUP_LEVEL).collect().map(_.getString(0))
    brickIdDF.unpersist()

    // The left join followed by the not-null filter acts as an inner join. It drops candidates
    // with no matching item in the same group.
    searchSpaceDF = searchSpaceDF.join(itemBrickIdEmbedDF.select(functions.col(Constants.STANDARD_COL_NAMES.ITEM_ID).as("similar_item"), functions.col("item_index").as("similar_item_index"),
      functions.col(SIMILAR_GROUP_LEVEL)),
      Seq("similar_item", SIMILAR_GROUP_LEVEL), joinType = "left"
    ).filter(functions.col("similar_item_index").isNotNull)
      .drop("similar_item")
  }
  def doTransformations() : Unit = {
    // Rows where either brand column is null satisfy neither this filter nor the one below, so
    // those candidates are lost.
    sameBrandsearchSpaceDF = searchSpaceDF.filter(functions.col("brandname")===functions.col("sp_brandname"))
      .groupBy(SIMILAR_GROUP_LEVEL, Constants.STANDARD_COL_NAMES.ITEM_ID).
      agg(functions.collect_list("similar_item_index").as("same_brand_index_list"))

    differentBrandsearchSpaceDF = searchSpaceDF.filter(functions.col("brandname")=!=functions.col("sp_brandname"))
      .groupBy(SIMILAR_GROUP_LEVEL, Constants.STANDARD_COL_NAMES.ITEM_ID).
      agg(functions.collect_list("similar_item_index").as("different_brand_index_list"))

    // The outer join keeps items that have only one kind of candidate. The missing list comes
    // through as null.
    tempDF = sameBrandsearchSpaceDF.join(differentBrandsearchSpaceDF, Seq(SIMILAR_GROUP_LEVEL,Constants.STANDARD_COL_NAMES.ITEM_ID), joinType = "outer")
    // Writing to parquet and reading back materialises the grouped result before it is joined
    // again.
    DFToParquet.putDF(tempDir, tempDF)
    searchSpaceDF = ParquetToDF.getDF(tempDir)

    // The left join keeps every indexed item. Items with no candidates, or with only one kind, get
    // empty arrays in place of null lists.
    itemBrickIdEmbedDF = itemBrickIdEmbedDF.join(searchSpaceDF,Seq(SIMILAR_GROUP_LEVEL, Constants.STANDARD_COL_NAMES.ITEM_ID), joinType="left")
      .withColumn("same_brand_index_list", functions.when(functions.col("same_brand_index_list").isNotNull, functions.col("same_brand_index_list")).otherwise(functions.lit(Array.empty[Int])))
      .withColumn("different_brand_index_list", functions.when(functions.col("different_brand_index_list").isNotNull, functions.col("different_brand_index_list")).otherwise(functions.lit(Array.empty[Int])))

    // Cast double embeddings to float
    itemBrickIdEmbedDF.schema(embeddingColumnName).dataType match {
      // This matches only double arrays with nullable elements. Any other type is left unchanged.
      case ArrayType(DoubleType, true) => itemBrickIdEmbedDF = itemBrickIdEmbedDF.withColumn(embeddingColumnName, functions.col(embeddingColumnName).cast(ArrayType(FloatType)))
      case _ =>
    }
    smallerBrickDF = itemBrickIdEmbedDF.filter(functions.col(SIMILAR_GROUP_LEVEL).isin(smallerBricks: _*))
    largerBrickDF = itemBrickIdEmbedDF.filter(functions.col(SIMILAR_GROUP_LEVEL).isin(largerBricks: _*))
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("smaller_bricks_path","smallerBricksHardFilterSearchSpace"), smallerBrickDF)
    // Rows go into 200 partitions and are written in one directory per group, overwriting earlier
    // output.
    largerBrickDF.repartition(200).write.mode("overwrite").partitionBy(SIMILAR_GROUP_LEVEL).parquet(setOutputPath("larger_bricks_path","largerBricksHardFilterSearchSpace"))
    HdfsUtils.delete(s"${tempDir}")
  }
}
