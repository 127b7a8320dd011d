package ai.couture.obelisk.retail.legos.similaritems

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.ml.feature.Normalizer
import org.apache.spark.ml.linalg.{DenseVector, Vectors}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, udf, when}
import org.apache.spark.sql.types.{ArrayType, DoubleType}

object ConcatenateTextAndImage extends ArgumentsSetterUtils with BaseBlocks {

  var text_embeds: DataFrame = _
  var image_embeds: DataFrame = _
  var concatenated_embeds: DataFrame = _
  var text_embed_colname: String = _
  var image_embed_colname: String = _
  var concat_embed_colname: String = _
  var requireTextVectorNormalization: Boolean = false
  var requireImageVectorNormalization: Boolean = false

  private val spark = SparkConfig.getSparkSession

  import spark.implicits._



  /**
   * setArguments must run first, because the column names are read here.
   */
  def load(): Unit = {
    // Cast to array<double> so the WrappedArray[Double] UDFs accept the column.
    image_embeds = ParquetToDF.getDF(setInputPath("image_embed_path", args = taskConfigs))
      .withColumn(image_embed_colname, col(image_embed_colname).cast(ArrayType(DoubleType)))
    text_embeds = ParquetToDF.getDF(setInputPath("textual_embed_path", args = taskConfigs))
      .withColumn(text_embed_colname, col(text_embed_colname).cast(ArrayType(DoubleType)))
  }

  override def setArguments(): Unit = {
    image_embed_colname = setArgument("image_embedding_column", "inferred_vector", args = taskConfigs)
    text_embed_colname = setArgument("text_embedding_column", "paragraph_embedding", args = taskConfigs)
    concat_embed_colname = setArgument("concat_embedding_column_name", "embedding_vector", args = taskConfigs)
    _skipTask = setArgument("skip_concatenation_task",false, args = taskConfigs)
    requireTextVectorNormalization=setArgument("require_text_vector_normalization",true, args = taskConfigs)
    requireImageVectorNormalization=setArgument("require_image_vector_normalization",true, args = taskConfigs)
  }

  def doTransformations(): Unit = {
    /**
     * Applies L2 normalization to the given feature column of the input DataFrame.
     *
     * @param featurecol The name of the feature column to be normalized.
     * @param dataFrame The input DataFrame to be normalized.
     * @return The DataFrame with the normalized column "norm" + featurecol added.
     */
    def normalisationfunc(featurecol:String)(dataFrame: DataFrame): DataFrame = {
      // Instantiate the Normalizer and set the input and output columns
      val normalizer = new Normalizer()
        .setInputCol(featurecol)
        .setOutputCol(s"norm${featurecol}")
        .setP(2.0) // L2 normalization

      // Apply normalization transformation to the input DataFrame
      val l2NormData = normalizer.transform(dataFrame)
      l2NormData
    }

    // Only the first row is read, to learn the image vector length. An empty DataFrame makes
    // img_vec_row(0) throw, and a null first vector fails in the map below.
    val img_vec_row = image_embeds.select(image_embed_colname).head(1).map(_.getAs[scala.collection.mutable.WrappedArray[Double]](0))

    val text_vec_row = text_embeds.select(text_embed_colname).head(1).map(_.getAs[scala.collection.mutable.WrappedArray[Double]](0))

    // Zero vector with the first row's length, e.g. a first row of length 3 gives [0.0, 0.0, 0.0].
    // All rows are assumed to share this length.
    val emptyImgVec = img_vec_row(0).map(_ => 0.0)
    val emptyTextVec = text_vec_row(0).map(_ => 0.0)

    // Zero-argument UDFs so the fixed zero vectors can be used inside when() for unmatched rows.
    val arrayimg_ = udf(() => emptyImgVec)
    val arraytext_ = udf(() => emptyTextVec)

    // Define a UDF to build a feature vector from a WrappedArray[Double]
    val udfBuildFeatureVector = udf((arr: scala.collection.mutable.WrappedArray[Double]) =>
      Vectors.dense(arr.toArray)
    )

    // Define a UDF to build a feature array from a DenseVector
    val buildFeatureArray: Any => scala.collection.mutable.WrappedArray[Double] = _.asInstanceOf[DenseVector].toArray
    // The cast relies on the Normalizer keeping the dense input, built with Vectors.dense, dense.
    val udfBuildFeatureArray = udf(buildFeatureArray)

    // Check if image vector normalization is required
    if (requireImageVectorNormalization) {
      // Build feature vector for image embeddings
      image_embeds = image_embeds.withColumn(image_embed_colname, udfBuildFeatureVector(col(image_embed_colname)))
      // Normalize image embeddings using a normalization function
      image_embeds = image_embeds
        .transform(normalisationfunc(image_embed_colname))
        .withColumn(image_embed_colname, udfBuildFeatureArray(col(s"norm$image_embed_colname")))
        .drop(s"norm$image_embed_colname")
    }

    // Check if text vector normalization is required
    if (requireTextVectorNormalization) {
      // Build feature vector for text embeddings
      text_embeds = text_embeds.withColumn(text_embed_colname, udfBuildFeatureVector(col(text_embed_colname)))
      // Normalize text embeddings using a normalization function
      text_embeds = text_embeds
        .transform(normalisationfunc(text_embed_colname))
        .withColumn(text_embed_colname, udfBuildFeatureArray(col(s"norm$text_embed_colname")))
        .drop(s"norm$text_embed_colname")
    }

    // Runs after normalisation so the zero fillers never pass through the Normalizer. A full outer
    // join keeps items found on only one side, with the missing side zero-filled so every output
    // vector has the same length.
    concatenated_embeds = image_embeds
      .join(text_embeds, Seq("itemid","similargrouplevel","livestatus"), "full_outer")
      .withColumn(image_embed_colname, when(col(image_embed_colname).isNull, arrayimg_()).otherwise(col(image_embed_colname)))
      .withColumn(text_embed_colname, when(col(text_embed_colname).isNull, arraytext_()).otherwise(col(text_embed_colname)))

    val concatenator = udf((arr1: scala.collection.mutable.WrappedArray[Double], arr2: scala.collection.mutable.WrappedArray[Double]) => {
      arr1 ++ arr2
    })

    // Text comes first, then image: a text length of 2 and an image length of 3 give 5 values,
    // text at indices 0 to 1.
    concatenated_embeds = concatenated_embeds
      .withColumn(concat_embed_colname, concatenator(col(text_embed_colname), col(image_embed_colname)))
      .drop(text_embed_colname, image_embed_colname)
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("concatenated_embeds", "concatenatedEmbedsData", args = taskConfigs), concatenated_embeds)
  }
}
