package ai.couture.obelisk.retail.legos.similaritems

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.retail.legos.HyperParams.B2CSimilars
import org.apache.spark.ml.feature.{Normalizer, VectorAssembler}
import org.apache.spark.ml.linalg.{Vector, Vectors}
import org.apache.spark.sql.expressions.{UserDefinedFunction, Window}
import org.apache.spark.sql.functions.{col, _}
import org.apache.spark.sql.DataFrame
/**
 * This object calculates the size embedding vectors for
 * the size respective quantity(number of size). The number
 * size with respect to each product  mapped to a brick store
 * is taken as dimensions for it's "size embedding vector".
 * */
object GenerateSizeEmbeddingsConsideringQuantity extends ArgumentsSetterUtils with BaseBlocks {

  var prodAttributes, catalogIDStoreDF, inventoryHistory, articleHierarchyLiveInventorySizeCounts,
  sizeEmbeddingVectorsDF, pivoteSizeRankdDF, finalSizeEmbeddingVectorsDF: DataFrame = _

  var considerOnlyLive, _skipSizeEmbeddingTask: Boolean = false

  var excludeStoreProducts: Array[String] = _

  var currDagRunDate: String = _

  var numberOfTopSizesToConsiderAsDimensions, numberOfMaxDimensionsAvailable,
  numberOfZerosToAppend: Int = _

  var scaleVectorByRequiredFactor: Double = _
  /**
   * This method sets the local + global variables for the job.
   * */
  override def setArguments(): Unit = {
    considerOnlyLive = setArgument(
      "consider_only_live_products",
      default = false,
      args = taskConfigs
    )
    // By default products mapped to "ajioStreet" are excluded.
    excludeStoreProducts = setArgument(
      "exclude_store_products_list",
      default = Array("ajioStreet"),
      args = taskConfigs
    )

    // The default run date is read through HdfsUtils from the B2CSimilars init object.
    currDagRunDate = setArgument(
      "currdate",
      default = HdfsUtils.getObject(B2CSimilars.SimilarsINIT).toString,
      args = taskConfigs
    )

    numberOfTopSizesToConsiderAsDimensions = setArgument(
      "num_top_sizes_as_dimensions",
      default = 10,
      args = taskConfigs
    )

    scaleVectorByRequiredFactor = setArgument(
      "scale_vector_by_required_factor",
      default = 0.1,
      args = taskConfigs
    )

    _skipSizeEmbeddingTask = setArgument(
      "skip_size_embeddings_task",
      default = false,
      args = taskConfigs
    )
    // Setting the skip flag marks the whole task as skipped.
    if (_skipSizeEmbeddingTask) {
      _skipTask = true
    }

  }

  /**
   * This method loads the required data  into dataframes which are used for the whole job i.e prodattributes
   * has the product to brick, price and live status mapping , catalogIDStoreDF is the mapping of
   * the product catalogid -> store, inventoryHistory is the inventory of the current run date
   */
  override def load(): Unit = {
    // Rows lacking an item id or a similar group level are dropped before any join.
    prodAttributes = ParquetToDF.getDF(setInputPath("item_attributes_path", taskConfigs))
      .filter(
        col(Constants.STANDARD_COL_NAMES.ITEM_ID).isNotNull && col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).isNotNull
      )
      .select(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
        Constants.STANDARD_COL_NAMES.PRICE, Constants.STANDARD_COL_NAMES.LIVE_STATUS,
        Constants.STANDARD_COL_NAMES.CATALOGID)

    catalogIDStoreDF = ParquetToDF.getDF(
      setInputPath("catalogid_mapped_store_path", taskConfigs)
    )

    // With an empty exclusion list, the store filter is not run at all.
    prodAttributes = prodAttributes.join(catalogIDStoreDF
      .select(Constants.STANDARD_COL_NAMES.CATALOGID, "mapped_store"),
      Seq(Constants.STANDARD_COL_NAMES.CATALOGID), "left"
    )
    if (excludeStoreProducts.length > 0) {
      // The left join leaves mapped_store null for catalog ids with no store row, and a negated
      // isin on null is null, so the filter also drops those products.
      prodAttributes = prodAttributes.filter(!col("mapped_store").isin(excludeStoreProducts: _*))
    }

    // Inventory is limited to rows dated on the current run date.
    inventoryHistory = ParquetToDF.getDF(Constants.INVENTORY_HISTORY_LEGOS_PATH)
      .where(col(Constants.STANDARD_COL_NAMES.DATE) === lit(currDagRunDate))
  }

  /**
   * This method has all the transformations for the job
   */
  override def doTransformations(): Unit = {

    // define window for rank of sizes within each brick + store, ordered by sku count
    val sizeRankWindow = Window.partitionBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "mapped_store")
      .orderBy(
        when(col(Constants.STANDARD_COL_NAMES.SIZE).isNull, Int.MinValue)
          .otherwise(col("item_sku_count")).desc
      )

    // joins inventory history with product attributes table to get the respective brick and store for each product
    inventoryHistory = inventoryHistory.join(
      prodAttributes.select(
        Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
        Constants.STANDARD_COL_NAMES.ITEM_ID,
        Constants.STANDARD_COL_NAMES.LIVE_STATUS,
        "mapped_store"),
      Seq(Constants.STANDARD_COL_NAMES.ITEM_ID),
      "left"
    )
    /*
    * counting distinct skus corresponding to each size within a brick and store,
    * this will be treated as numerical rank of size whithin in a brick
    * where higher count means lower rank(numerical value)
    **/
    articleHierarchyLiveInventorySizeCounts = inventoryHistory
      .filter(col("article_live_flag") === "Y" &&
        col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).isNotNull)
      .groupBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, Constants.STANDARD_COL_NAMES.SIZE, "mapped_store")
      .agg(countDistinct(col("itemsku")).as("item_sku_count"))
      .withColumn("sizeRank", dense_rank().over(sizeRankWindow))

    // Writes the distinct SKU count and dense rank of each size per brick and store.
    DFToParquet.putDF(
      setOutputPath(
        "sizes_sku_count_across_each_brickstore",
        "sizesSKUCountAcrossEachBrickMappedStore",
        taskConfigs
      ), articleHierarchyLiveInventorySizeCounts
    )

    // Reading the written counts back means the joins below start from the stored ranks instead of
    // recomputing the window over the inventory.
    articleHierarchyLiveInventorySizeCounts = ParquetToDF.getDF(
      setOutputPath(
        "sizes_sku_count_across_each_brickstore",
        "sizesSKUCountAcrossEachBrickMappedStore",
        taskConfigs
      )
    )

    // joining above computed rank with inventory history , the resultant dataframe has all products and their ranks
    inventoryHistory = inventoryHistory.join(
      articleHierarchyLiveInventorySizeCounts,
      Seq(
        Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
        Constants.STANDARD_COL_NAMES.SIZE,
        "mapped_store"
      ),
      "left"
    )

    // filteration on the basis of live product and null bricks
    if (considerOnlyLive) {
      // Only rows whose article is live and whose brick is known are kept.
      sizeEmbeddingVectorsDF = inventoryHistory
        .filter(
          col("article_live_flag") === "Y" && col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).isNotNull
        )
    } else {
      // Non-live products, status 0, are kept whatever their article flag, while live products,
      // status 1, also need article_live_flag "Y".
      sizeEmbeddingVectorsDF = inventoryHistory
        .filter(
          col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).isNotNull &&
            ((col(Constants.STANDARD_COL_NAMES.LIVE_STATUS) === 1 && col("article_live_flag") === "Y") ||
              col(Constants.STANDARD_COL_NAMES.LIVE_STATUS) === 0)
        )
    }

    // extracting the maximum size rank available in the data
    val maxRankInSizeDF: Int = sizeEmbeddingVectorsDF.agg(max("sizeRank")).first.getInt(0)
    // treat maximum size rank as the maximum dimension for "size embedding vector" , if the current run maximum size rank
    // is less than the configured number of top sizes
    if (maxRankInSizeDF < numberOfTopSizesToConsiderAsDimensions) numberOfMaxDimensionsAvailable =
      // For example, a max rank of 6 against 10 configured gives 6 dimensions, and ranks above the
      // chosen count, plus null ranks, all fall into the last dimension.
      maxRankInSizeDF else numberOfMaxDimensionsAvailable =
      numberOfTopSizesToConsiderAsDimensions

    /*putting a thresholding factor for rank of size
    * ranks beyond this rank and missing ranks are clubbed together into the last dimension
    **/
    sizeEmbeddingVectorsDF = sizeEmbeddingVectorsDF.withColumn(
      "sizeRank",
      when(
        (col("sizeRank").isNotNull && col("sizeRank") > numberOfMaxDimensionsAvailable) ||
          col("sizeRank").isNull,
        lit(numberOfMaxDimensionsAvailable)
      ).otherwise(col("sizeRank"))
    )

    val sequenceOfColumnsForVectorAssembler = (1 to numberOfMaxDimensionsAvailable).map(i => {
      s"availablequantity_$i"
    })

    /*The column specifying the available quantity for each row(product) in the data is being pivoted such that,
     the product availablequantity at rank 1 is pushed into column with suffix _1
     , similarly ranks 2,3,4,...,n is being pushed into columns with suffics _2,_3,_4,..,_n where n stands
     for the maximum dimension for the vector */
    pivoteSizeRankdDF = sizeEmbeddingVectorsDF
      .groupBy(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "mapped_store")
      .pivot("sizeRank", 1 to numberOfMaxDimensionsAvailable)
      .sum("availablequantity")
      .na.fill(0L)

    val renamedSizeEmbeddingVectorsDF: DataFrame = sequenceOfColumnsForVectorAssembler
      .foldLeft(pivoteSizeRankdDF) { (tempDF, col) => {
        // Pivot names its columns "1" to "n", so splitting "availablequantity_3" on "_" gives "3"
        // and that column is renamed back; this relies on the prefix holding no other underscore.
        tempDF.withColumnRenamed(col.split("_")(1), col)
      }
      }

    // vector assembler to combine all the dimensions into a "Size Embedding Vector"
    val assembler: VectorAssembler = new VectorAssembler()
      .setInputCols(sequenceOfColumnsForVectorAssembler.toArray)
      .setOutputCol("sizeRespectiveQuantityVector")

    // normmalizer to normalize the vector on l2 norm
    val normalizer: Normalizer = new Normalizer()
      .setInputCol("sizeRespectiveQuantityVector")
      .setOutputCol("normalizedSizeVector")
      .setP(2.0)

    // The vector is assembled before zero padding and normalised after it, so a raw quantity
    // vector of [3, 4, 0] with norm 5 becomes [0.6, 0.8, 0].
    finalSizeEmbeddingVectorsDF = assembler.transform(renamedSizeEmbeddingVectorsDF)

    // in case of current run maximum size rank or dimesion is less than the maximum dimesion
    // then append zeros to match the dimesion across all runs
    if (numberOfMaxDimensionsAvailable < numberOfTopSizesToConsiderAsDimensions) {
      // With 10 configured and 6 available, 4 zeros are appended so vector length matches across
      // runs; zeros leave the L2 norm unchanged.
      numberOfZerosToAppend = numberOfTopSizesToConsiderAsDimensions - numberOfMaxDimensionsAvailable
      finalSizeEmbeddingVectorsDF = finalSizeEmbeddingVectorsDF
        .withColumn(
          "sizeRespectiveQuantityVector",
          extendVectorUDF(col("sizeRespectiveQuantityVector"), lit(numberOfZerosToAppend))
        )
    }

    // compute normalized vector
    var normalizedSizeEmbeddingVectorDF = normalizer.transform(finalSizeEmbeddingVectorsDF)

    // convert vector to array and scale it
     normalizedSizeEmbeddingVectorDF = normalizedSizeEmbeddingVectorDF
      .withColumn("normalizedSizeVector", changeVectorToSeqFloat(col("normalizedSizeVector")))
      .withColumn(
        "scaledNormalizedSizeVector",
        scaleSeqFloatVector(col("normalizedSizeVector"), lit(scaleVectorByRequiredFactor))
      )

    DFToParquet.putDF(
      setOutputPath(
        "size_embedding_vectors_inventory_history",
        "sizeEmbeddingVectorsFromInventoryHistory",
        taskConfigs
      ),
      normalizedSizeEmbeddingVectorDF
    )

    // Only the item id and the scaled vector are carried into the final join.
    finalSizeEmbeddingVectorsDF = ParquetToDF.getDF(
      setOutputPath(
        "size_embedding_vectors_inventory_history",
        "sizeEmbeddingVectorsFromInventoryHistory",
        taskConfigs
      )
    ).select(Constants.STANDARD_COL_NAMES.ITEM_ID, "scaledNormalizedSizeVector")

    if (considerOnlyLive) {
      // With considerOnlyLive set, the saved output holds only products with live status 1.
      prodAttributes = prodAttributes
        .filter(col(Constants.STANDARD_COL_NAMES.LIVE_STATUS) === 1)
    }

    // The left join keeps products without inventory rows, whose vector column is then null.
    prodAttributes = prodAttributes
      .join(finalSizeEmbeddingVectorsDF, Seq(Constants.STANDARD_COL_NAMES.ITEM_ID), "left")
  }

  /**
   * This method writes the data into respective directories
   */
  override def save(): Unit = {

    // Saves every product attribute row with its scaled size vector, or null where none was built.
    DFToParquet.putDF(
      setOutputPath(
        "size_embedding_vectors", "sizeEmbeddingVectorsForRequiredStoreProducts",
        taskConfigs
      ),
      prodAttributes
    )
  }

  /**
   * Appends numZeros zeros to the end of the vector.
   */
  val extendVectorUDF: UserDefinedFunction = udf((vector: Vector, numZeros: Int) => {
    Vectors.dense(vector.toArray ++ Array.fill(numZeros)(0.0))
  })

  /**
   * Converts the normalised ML vector to a sequence of floats so it can be scaled and stored as an
   * array.
   */
  val changeVectorToSeqFloat: UserDefinedFunction = udf((arr1: Vector) => arr1.toArray.map(x => x.toFloat).toSeq)

  /**
   * Each element is multiplied by the factor, e.g. 0.6 with 0.1 gives 0.06.
   */
  val scaleSeqFloatVector: UserDefinedFunction = udf((arr: Seq[Float], factor: Float) =>
    arr.toArray.map(x => x * factor))

}
