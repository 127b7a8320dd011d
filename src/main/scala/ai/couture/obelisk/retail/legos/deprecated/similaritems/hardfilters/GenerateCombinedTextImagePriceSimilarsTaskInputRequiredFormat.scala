/*
 * Combines each item's text and image embedding into one vector and numbers items from zero within
 * each similar group. It also turns a search space of candidate pairs into a list of candidate
 * indexes for each item. load reads and aligns the inputs, doTransformations groups the candidates
 * and attaches them to the items, and save writes groups of 2 to 10000 items apart from larger
 * groups. The steps share state through the object's vars, so they must run in that order.
 */
package ai.couture.obelisk.retail.legos.deprecated.similaritems.hardfilters

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.{UserDefinedFunction, Window}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{ArrayType, DoubleType, FloatType}

import scala.util.Random

object GenerateCombinedTextImagePriceSimilarsTaskInputRequiredFormat extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Puts the second array after the first: a text vector of length 3 and an image vector of length
   * 2 give a length-5 vector with the text values first.
   */
  val concatFloatArrays: UserDefinedFunction = udf((seq1: Seq[Float], seq2: Seq[Float]) => seq1 ++ seq2, ArrayType(FloatType))

  var itemBrickIdEmbedDF: DataFrame = _
  var joinDF: DataFrame = _
  var searchSpaceDF: DataFrame = _
  var brickIdDF: DataFrame = _
  var smallerBrickDF: DataFrame = _
  var largerBrickDF: DataFrame = _
  var metricsDF: DataFrame = _
  var sameBrandsearchSpaceDF: DataFrame = _
  var differentBrandsearchSpaceDF: DataFrame = _
  var tempDF: DataFrame = _
  var textItemBrickIdEmbedDF: DataFrame = _
  var imageItemBrickIdEmbedDF: DataFrame = _

  var textEmbeddingColumnName: String = _
  var imageEmbeddingColumnName: String = _

  /**
   * The random ten-character suffix gives each run its own temporary directory, which save deletes
   * at the end.
   */
  var tempDir = "/tmp/b2cSimilars/searchSpace" + Random.alphanumeric.take(10).mkString
  var smallerBricks: Array[String] = Array()
  var largerBricks: Array[String] = Array()
  var metrics_list: Seq[(String, Int)] = Seq()

  override def setArguments(): Unit = {
    textEmbeddingColumnName = setArgument("text_embedding_column_name", "paragraph_embedding", args = taskConfigs)
    imageEmbeddingColumnName = setArgument("image_embedding_column_name", "inferred_vector", args = taskConfigs)
  }

  override def load(): Unit = {
    val spark = SparkConfig.getSparkSession()
    import spark.implicits._
    searchSpaceDF = ParquetToDF.getDF(setInputPath("searchspace_path", args = taskConfigs))
      .withColumnRenamed(Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID, "similar_item")
    // Ordering by itemid makes the index numbers repeatable within each group.
    val windowSpec = Window.partitionBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).orderBy("itemid")
    textItemBrickIdEmbedDF = ParquetToDF.getDF(setInputPath("text_embeddings_path", args = taskConfigs))
    imageItemBrickIdEmbedDF = ParquetToDF.getDF(setInputPath("image_embeddings_path", args = taskConfigs))

    // The concat UDF takes Float arrays, so Double arrays are cast, whether or not their
    // elements are nullable.
    textItemBrickIdEmbedDF.schema.apply(textEmbeddingColumnName).dataType match {
      case ArrayType(DoubleType, _) => textItemBrickIdEmbedDF = textItemBrickIdEmbedDF.withColumn(textEmbeddingColumnName, col(textEmbeddingColumnName).cast(ArrayType(FloatType)))
      case _ =>
    }

    imageItemBrickIdEmbedDF.schema.apply(imageEmbeddingColumnName).dataType match {
      case ArrayType(DoubleType, _) => imageItemBrickIdEmbedDF = imageItemBrickIdEmbedDF.withColumn(imageEmbeddingColumnName, col(imageEmbeddingColumnName).cast(ArrayType(FloatType)))
      case _ =>
    }

    // The length is read from a single row, so all rows are taken to share it. An empty input
    // makes apply(0) throw.
    val text_embedding_size: Int = textItemBrickIdEmbedDF.limit(1).select(size(col(textEmbeddingColumnName)).as("sz")).map(_.getInt(0)).collect.apply(0)
    val image_embedding_size: Int = imageItemBrickIdEmbedDF.limit(1).select(size(col(imageEmbeddingColumnName)).as("sz")).map(_.getInt(0)).collect.apply(0)

    // The outer join keeps items found in only one input. The missing side is filled with zeros of
    // that input's length, so every concatenated vector has the same length and layout.
    joinDF = textItemBrickIdEmbedDF.join(imageItemBrickIdEmbedDF, Seq(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, Constants.STANDARD_COL_NAMES.ITEM_ID), "outer")
      .withColumn(textEmbeddingColumnName, when(col(textEmbeddingColumnName).isNotNull, col(textEmbeddingColumnName))
        .otherwise(Array.fill(text_embedding_size)(0.0f)))
      .withColumn(imageEmbeddingColumnName, when(col(imageEmbeddingColumnName).isNotNull, col(imageEmbeddingColumnName))
        .otherwise(Array.fill(image_embedding_size)(0.0f)))
      .withColumn("concatenated_vector", concatFloatArrays(col(textEmbeddingColumnName), col(imageEmbeddingColumnName)))
      .drop(imageEmbeddingColumnName, textEmbeddingColumnName)

    // row_number starts at 1, so subtracting 1 gives the first itemid in each group index 0.
    itemBrickIdEmbedDF = joinDF
      .withColumn("item_index", row_number().over(windowSpec))
      .withColumn("item_index", col("item_index") - 1)

    brickIdDF = itemBrickIdEmbedDF.groupBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).count()
    brickIdDF.persist
    // Groups holding a single item fall into neither list and are left out of both outputs.
    // largerBricks therefore ends up holding only groups of more than 10000 items.
    smallerBricks = brickIdDF.filter(col("count") <= 10000 && col("count") > 1).select(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
      .collect.map(_.getString(0))
    largerBricks = brickIdDF.filter(col("count") > 1 && (!col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
      .isin(smallerBricks: _*))).select(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
      .collect.map(_.getString(0))
    brickIdDF.unpersist()

    // Turns each candidate into its index within the same group. Candidates with no embedding row
    // get a null index and are filtered out.
    searchSpaceDF = searchSpaceDF.join(itemBrickIdEmbedDF.select(col(Constants.STANDARD_COL_NAMES.ITEM_ID).as("similar_item"),
      col("item_index").as("similar_item_index"), col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)),
      Seq("similar_item", Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), "left")
      .filter(col("similar_item_index").isNotNull).drop("similar_item")

  }

  override def doTransformations(): Unit = {
    searchSpaceDF = searchSpaceDF
      .groupBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, Constants.STANDARD_COL_NAMES.ITEM_ID)
      .agg(collect_list("similar_item_index").as("sim_index_list"))

    // write the grouped search space to a temporary location and read it back
    DFToParquet.putDF(tempDir, searchSpaceDF)
    // Reading the files back means later steps start from the written data instead of re-running
    // the joins above.
    searchSpaceDF = ParquetToDF.getDF(tempDir)

    // Items with no candidates get an empty list instead of null.
    itemBrickIdEmbedDF = itemBrickIdEmbedDF
      .join(searchSpaceDF, Seq(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, Constants.STANDARD_COL_NAMES.ITEM_ID), "left")
      .withColumn("sim_index_list", when(col("sim_index_list").isNotNull, col("sim_index_list")).otherwise(lit(Array[Int]())))

    smallerBrickDF = itemBrickIdEmbedDF.filter(col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).isin(smallerBricks: _*))
    largerBrickDF = itemBrickIdEmbedDF.filter(col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).isin(largerBricks: _*))
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("smaller_bricks_path", "smallerBricksHardFilterSearchSpace", args = taskConfigs), smallerBrickDF)

    // Writes one subdirectory per group value, over 200 partitions.
    largerBrickDF.repartition(200).write.mode("overwrite").partitionBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
      .parquet(setOutputPath("larger_bricks_path", "largerBricksHardFilterSearchSpace", args = taskConfigs))

    // Spark writes lazily, so the outputs above read from tempDir while they are being written.
    // The delete therefore has to come after both writes.
    HdfsUtils.delete(s"${tempDir}")
  }

}
