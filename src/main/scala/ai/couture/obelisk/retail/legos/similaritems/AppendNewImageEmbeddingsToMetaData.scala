package ai.couture.obelisk.retail.legos.similaritems

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame

object AppendNewImageEmbeddingsToMetaData extends ArgumentsSetterUtils with BaseBlocks {

  var liveDataDF: DataFrame = _
  var finalDF: DataFrame = _
  var encodedImages: DataFrame = _
  var newlyEncodedImages: DataFrame = _
  var finalEncodedImages: DataFrame = _
  var finalItemIdEmbeddings: DataFrame = _
  var isLiveProductsAttr: DataFrame = _
  var catalogIDStoreDF: DataFrame = _
  var newEncodingsCount: Long = 0L
  var isLiveProducts: Boolean = false
  var extractEmbeddings: Boolean = false
  var newEncodingsPath: String = _
  var metaDataPath: String = _
  var itemIdEmbeddingsPath: String = _
  var folderName: String = _
  var newFolderName: String = _
  var basePath: String = _
  var excludeStoreProducts: Array[String] = _

  /**
   * the function should implement the input-read and output-write supplier as per the logic
   */
  override def setArguments()
  : Unit = {
    // Paths and arguments
    newEncodingsPath = setInputPath("new_encodings_path")
    metaDataPath = setInputPath("metadata_path")
    itemIdEmbeddingsPath = setOutputPath("itemid_embeddings_path", "itemIdEmbeddings")
    isLiveProducts = setArgument("for_live_products", false)
    val defaultExcludedStores = Array("ajioStreet")
    excludeStoreProducts = setArgument("exclude_store_products_list", defaultExcludedStores)
    extractEmbeddings = setArgument("extract_embeddings", true)
  }

  /**
   * Load the datasets as Spark DataFrame and perform necessary filters
   * and keep the datasets ready for the transformations
   */
  override def load()
  : Unit = {
    isLiveProductsAttr = ParquetToDF.getDF(setInputPath("prodAttr"))
      .select(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "livestatus", Constants.STANDARD_COL_NAMES.CATALOGID).distinct()
    // Without for_live_products, items with any livestatus are kept.
    if (isLiveProducts) {
      isLiveProductsAttr = isLiveProductsAttr.filter(col("livestatus") === 1)
    }
    catalogIDStoreDF = ParquetToDF.getDF(setInputPath("catalogid_mapped_store_path"))
  }

  /**
   * Perform the transformations over the loaded input(s) as per the logic
   */
  override def doTransformations()
  : Unit = {
    if (HdfsUtils.existPath(newEncodingsPath)) {
      newlyEncodedImages = ParquetToDF.getDF(newEncodingsPath)
      newEncodingsCount = newlyEncodedImages.count()
      if (newEncodingsCount > 0) {
        if (HdfsUtils.existPath(metaDataPath)) {
          encodedImages = ParquetToDF.getDF(metaDataPath)
        } else {
          encodedImages = newlyEncodedImages
        }

        // Trimmed so the name and parent come out right. For example, "/data/meta/" gives
        // folderName "meta", basePath "/data/" and temp folder "/data/metaNew".
        if (metaDataPath.endsWith("/")) {
          metaDataPath = metaDataPath.dropRight(1)
        }
        folderName = metaDataPath.split("/").last
        newFolderName = folderName + "New"
        basePath = metaDataPath.split("/").dropRight(1).mkString("/") + "/"
        finalEncodedImages = UnionFunctions.customUnion(encodedImages, newlyEncodedImages, Seq(Constants.STANDARD_COL_NAMES.ITEM_ID), "inferred_vector")
          .dropDuplicates(Constants.STANDARD_COL_NAMES.ITEM_ID)

        // Write the merged metadata to a sibling folder, then replace the old metadata with it
        DFToParquet.putDF(basePath + newFolderName, finalEncodedImages)
        // The merge was written to a sibling folder first because encodedImages reads lazily from
        // metaDataPath, and that path is deleted here.
        if (HdfsUtils.existPath(metaDataPath)) {
          HdfsUtils.delete(metaDataPath)
        }
        HdfsUtils.rename(basePath + newFolderName, metaDataPath)
      }
    }
    // This runs every time, so metaDataPath must exist even when there are no new encodings.
    finalEncodedImages = ParquetToDF.getDF(metaDataPath)
    // Drop products of the excluded stores
    if (excludeStoreProducts.length > 0) {
      isLiveProductsAttr = isLiveProductsAttr.join(catalogIDStoreDF.select(Constants.STANDARD_COL_NAMES.CATALOGID, "mapped_store"), Seq(Constants.STANDARD_COL_NAMES.CATALOGID),
        "left")
      // Rows whose catalog id has no store mapping carry a null mapped_store; they are in no
      // excluded store, so they are kept.
      isLiveProductsAttr = isLiveProductsAttr
        .filter(col("mapped_store").isNull || !col("mapped_store").isin(excludeStoreProducts: _*))
    }
    // The inner join keeps only items found in both inputs, and an item can keep one row per
    // similar-group level.
    finalItemIdEmbeddings = finalEncodedImages
      .join(broadcast(isLiveProductsAttr), Seq(Constants.STANDARD_COL_NAMES.ITEM_ID))
      .dropDuplicates(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
  }

  /**
   * Write the transformed data into the target storage.
   */
  override def save()
  : Unit = {
    if (extractEmbeddings) {
      DFToParquet.putDF(itemIdEmbeddingsPath, finalItemIdEmbeddings.select(col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL),
        col(Constants.STANDARD_COL_NAMES.ITEM_ID), col("inferred_vector"), col("livestatus")))
    }
  }
}
