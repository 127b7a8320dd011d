/*
 * Merges two per-item embedding tables into one vector per item, with the primary embedding placed
 * before the secondary one. The steps share state through the object's vars, so they must run in
 * order: setArguments picks the two column names, load reads both Parquet tables,
 * doTransformations builds joinDF, and save writes it. Items present in only one table still get a
 * full-length vector, because the missing side is filled with zeros.
 */
package ai.couture.obelisk.retail.legos.deprecated.similaritems.hardfilters

/*
  This object is used to join two sets of embeddings (primary and secondary) and concatenate them.
  *** Make sure what order you need the embeddings in the concatenated array.
 */

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{ITEM_ID, SIMILAR_GROUP_LEVEL}
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import org.apache.spark.sql.DataFrame

object GenerateConcatenatedEmbeddingsPrimarySecondaryOrder extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * This UDF takes 2 arrays and returns the concatenated one
   *
   * **/
  val concatFloatArrays = udf((seq1: Seq[Float], seq2: Seq[Float]) => seq1 ++ seq2, ArrayType(FloatType))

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
  var primaryBrickIdEmbedDF: DataFrame = _
  var secondaryBrickIdEmbedDF: DataFrame = _
  var textEmbeddingColumnName: String = _

  var imageEmbeddingColumnName: String = _
  var primaryEmbeddingColumnName: String = _
  var secondaryEmbeddingColumnName: String = _

  override def setArguments(): Unit = {
    // These names must match the embedding columns in the loaded tables, since doTransformations
    // looks them up in each table's schema.
    primaryEmbeddingColumnName = setArgument("primary_embedding_column_name", "paragraph_embedding")
    secondaryEmbeddingColumnName = setArgument("secondary_embedding_column_name", "inferred_vector")
  }

  override def load(): Unit = {
    //Define Window Spec
    val w = org.apache.spark.sql.expressions.Window.partitionBy(SIMILAR_GROUP_LEVEL).orderBy("itemid")
    // Load data
    primaryBrickIdEmbedDF = ParquetToDF.getDF(setInputPath("primary_embeddings_path"))
    secondaryBrickIdEmbedDF = ParquetToDF.getDF(setInputPath("secondary_embeddings_path"))
  }

  /**
   * Full outer join on group level and item id keeps items found in only one table; a null side is
   * replaced by zeros of that table's size, e.g. primary [a,b] with secondary size 3 gives
   * [a,b,0,0,0].
   */
  override def doTransformations(): Unit = {
    val spark = SparkConfig.getSparkSession

    // changing embedding column type to array<float> if not already of that type
    import spark.implicits._

    // Double arrays are cast to float so the column type matches the Seq[Float] the concatenation
    // UDF expects; any other type is left unchanged.
    primaryBrickIdEmbedDF.schema(primaryEmbeddingColumnName).dataType match {
      case ArrayType(DoubleType, _) => primaryBrickIdEmbedDF = primaryBrickIdEmbedDF.withColumn(primaryEmbeddingColumnName, col(primaryEmbeddingColumnName).cast(ArrayType(FloatType)))
      case _ =>
    }
    secondaryBrickIdEmbedDF.schema(secondaryEmbeddingColumnName).dataType match {
      case ArrayType(DoubleType, _) => secondaryBrickIdEmbedDF = secondaryBrickIdEmbedDF.withColumn(secondaryEmbeddingColumnName, col(secondaryEmbeddingColumnName).cast(ArrayType(FloatType)))
      case _ =>
    }

    //Getting size of each embedding array in both tables
    val primary_embedding_size = primaryBrickIdEmbedDF.limit(1).select(size(col(primaryEmbeddingColumnName)).as("sz")).map(r=>r.getInt(0)).collect()(0)
    val secondary_embedding_size = secondaryBrickIdEmbedDF.limit(1).select(size(col(secondaryEmbeddingColumnName)).as("sz")).map(r=>r.getInt(0)).collect()(0)

    // Outer Join two tables and replace nulls in each array with lit(0.0)*embedding_size
    joinDF = primaryBrickIdEmbedDF
      .join(secondaryBrickIdEmbedDF, Seq(SIMILAR_GROUP_LEVEL, ITEM_ID), "outer")
      .withColumn(primaryEmbeddingColumnName,when(col(primaryEmbeddingColumnName).isNotNull, col(primaryEmbeddingColumnName)).otherwise(Array.fill(primary_embedding_size)(0.0f)))
      .withColumn(secondaryEmbeddingColumnName,when(col(secondaryEmbeddingColumnName).isNotNull, col(secondaryEmbeddingColumnName)).otherwise(Array.fill(secondary_embedding_size)(0.0f)))
      .withColumn("concatenated_vector",concatFloatArrays(col(primaryEmbeddingColumnName),col(secondaryEmbeddingColumnName)))
      .drop(secondaryEmbeddingColumnName,primaryEmbeddingColumnName)
  }

  override def save(): Unit ={
    // joinDF is only set by doTransformations, so save must run after it.
    DFToParquet.putDF(setOutputPath("concatenated_path","concatenatedEmbeddings"), joinDF)
  }
}
