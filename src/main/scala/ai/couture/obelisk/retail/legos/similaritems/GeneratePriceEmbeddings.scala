package ai.couture.obelisk.retail.legos.similaritems

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.ml.linalg.Vectors
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.{col, max, min, udf}

/**
 * The purpose of this class is to:
 * Generate price point vectors on a scale of min_price to max_price which means -
 * "one specific price range" of a "specific brick" of a "specific store".
 */
object GeneratePriceEmbeddings extends ArgumentsSetterUtils with BaseBlocks {

  val spark: SparkSession = SparkConfig.getSparkSession()

  import spark.implicits._

  var prodAttributes, minMaxPriceAcrossEachBrickDF, catalogIDStoreDF: org.apache.spark.sql.DataFrame = _

  var considerOnlyLive: Boolean = false
  var _skipPriceEmbeddingTask: Boolean = false
  var excludeStoreProducts: Array[String] = _

  // here we are going to read all the arguments from CLI | JSON | HOCON and this will be common for all tasks ----
  override def setArguments(): Unit = {
    considerOnlyLive = setArgument("consider_only_live_products", default = false, taskConfigs)
    excludeStoreProducts = setArgument("exclude_store_products_list", Array("ajioStreet"), taskConfigs)
    _skipPriceEmbeddingTask = setArgument("skip_price_embeddings_task", default = true, taskConfigs)
    // The skip flag defaults to true, so this task runs only when config sets it to false.
    if (_skipPriceEmbeddingTask) _skipTask = true
  }

  // here which ever we are loading from parquet will be reading data
  override def load(): Unit = {
    prodAttributes = ParquetToDF.getDF(setInputPath(s"item_attributes_path", taskConfigs))
      .filter(
        col(STANDARD_COL_NAMES.ITEM_ID).isNotNull
          && col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).isNotNull
          && col(STANDARD_COL_NAMES.PRICE).isNotNull)
      .select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
        STANDARD_COL_NAMES.PRICE, STANDARD_COL_NAMES.LIVE_STATUS, STANDARD_COL_NAMES.CATALOGID)

    catalogIDStoreDF = ParquetToDF.getDF(setInputPath(s"catalogid_mapped_store_path", taskConfigs))

    prodAttributes = prodAttributes
      .join(catalogIDStoreDF.select(STANDARD_COL_NAMES.CATALOGID, "mapped_store"),
        Seq(STANDARD_COL_NAMES.CATALOGID), "left")
    if (excludeStoreProducts.length > 0) {
      // Rows with no store match have a null mapped_store; isin then gives null and filter drops
      // them as well.
      prodAttributes = prodAttributes.filter(!col("mapped_store").isin(excludeStoreProducts: _*))
    }

    // The range uses live items only, and is computed before the optional live filter, so non-live
    // items still get a live-based range.
    minMaxPriceAcrossEachBrickDF = prodAttributes
      .filter(col(STANDARD_COL_NAMES.LIVE_STATUS) === 1)
      .groupBy(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "mapped_store")
      .agg(min(STANDARD_COL_NAMES.PRICE).alias("min_price_in_brick"),
        max(STANDARD_COL_NAMES.PRICE).alias("max_price_in_brick"))

    //optional
    if (considerOnlyLive) prodAttributes = prodAttributes.filter(col(STANDARD_COL_NAMES.LIVE_STATUS) === 1)
  }

  // In this method we are going to write all the transformation, like join two dataframe or adding new column to the dataframe
  override def doTransformations(): Unit = {
    // Left join keeps items whose group and store have no live item; their min and max are null.
    prodAttributes = prodAttributes.join(minMaxPriceAcrossEachBrickDF,
      Seq(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "mapped_store"), "left")

    prodAttributes = prodAttributes
    //finding norm by converting array into vector
      .withColumn("price_embedding_vector", priceEmbeddingUDF(col(STANDARD_COL_NAMES.PRICE),
        col("max_price_in_brick"), col("min_price_in_brick")))
      .withColumn("norm_price_vector", calculateNormForVectorUDF(col("price_embedding_vector")))
  }

  // the main intension of this method is to write dataframes to parquet

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("price_emb_full_info_path", "priceEmbeddingVectorsFullInfo", taskConfigs), prodAttributes)
    DFToParquet.putDF(setOutputPath("price_emb_path", "priceEmbeddingVectors", taskConfigs),
      prodAttributes.select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL
        , STANDARD_COL_NAMES.LIVE_STATUS, "price_embedding_vector"))
  }

  //price point vector between min and max
  val priceEmbeddingUDF = udf((price_col: Float, max_price: Float, min_price: Float) => {

    // Price is clamped into the group's range, then mapped to an angle (price - min) * PI / (2 *
    // max), which stays below PI/2. Example: min 100, max 500, price 300 gives 0.2 PI, so the
    // vector is about (0.809, 0.588).
    val price = if (price_col > max_price) max_price else if (price_col < min_price) min_price else price_col
    val p1_x = math.cos((price - min_price) * Math.PI / (max_price * 2))
    val p1_y = math.sin((price - min_price) * Math.PI / (max_price * 2))
    Seq(p1_x.toFloat, p1_y.toFloat)
  })

  //norm - square root of sum of squares
  val calculateNormForVectorUDF = udf((arrayCol: Seq[Float]) => {
    // The vector is (cos, sin) of one angle, so this norm is 1 up to float rounding.
    val l2Norm = Vectors.norm(Vectors.dense(arrayCol.toArray.map(_.toDouble)), 2).toFloat
    l2Norm
  })
}
