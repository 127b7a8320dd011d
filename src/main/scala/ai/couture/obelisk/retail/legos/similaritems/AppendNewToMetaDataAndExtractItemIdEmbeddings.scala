package ai.couture.obelisk.retail.legos.similaritems

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{ITEM_ID, SIMILAR_GROUP_LEVEL}
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions.customUnion
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col

/**
  * Appends only the new data to the metadata parquet found at metadata_paragraph_path if it exists - this is done so that
  * only what has not been encoded yet needs encoding
  * then extracts the itemId level embeddings
  */
object AppendNewToMetaDataAndExtractItemIdEmbeddings extends ArgumentsSetterUtils with BaseBlocks {

    var liveDataDF: DataFrame = _ // Complete list of PIDs
    var encodedParagraphs: DataFrame = _  //Past MetaData - to append to
    var newlyEncodedParagraphs: DataFrame = _ // Rows consisting of new encodings - MetaData
    var finalEncodedParagraphs: DataFrame = _
    var finalItemIdEmbeddings: DataFrame = _

    var newEncodingsCount: Long = 0

    var sentenceFormationRequiredCols: Array[String] = _
    var colonFormationRequiredCols: Array[String] = _
    var finalFeatures: Array[String] = _
    var liveDataPath: String = _
    var newEncodingsPath: String = _
    var metaDataPath: String = _
    var itemIdEmbeddingsPath: String = _

    var folderName: String = _
    var newFolderName: String = _
    var basePath: String  = _

    override def setArguments(): Unit = {
        liveDataPath = setInputPath("live_data_path", taskConfigs)
        newEncodingsPath = setInputPath("new_encodings_path", taskConfigs)
        metaDataPath = setInputPath("metadata_paragraph_path", taskConfigs)
        itemIdEmbeddingsPath = setOutputPath("itemid_embeddings_path", "itemIdEmbeddings", taskConfigs)
    }

    override def load(): Unit = {
        liveDataDF = ParquetToDF.getDF(liveDataPath)
    }

    override def doTransformations(): Unit = {

        if (HdfsUtils.existPath(newEncodingsPath)) {
            newlyEncodedParagraphs = ParquetToDF.getDF(newEncodingsPath)
            newEncodingsCount = newlyEncodedParagraphs.count()
            
            if (newEncodingsCount > 0) {
                val metaDataExists = HdfsUtils.existPath(metaDataPath)
                if (metaDataExists) encodedParagraphs = ParquetToDF.getDF(metaDataPath)
                // Strip a trailing slash so split("/").last yields the folder name. For example,
                // "/a/b/meta/" gives folderName "meta", basePath "/a/b/" and a staging folder
                // "/a/b/metaNew".
                if (metaDataPath.endsWith("/")) metaDataPath = metaDataPath.dropRight(1)
                folderName = metaDataPath.split("/").last
                newFolderName = folderName + "New"
                basePath = metaDataPath.split("/").dropRight(1).mkString("/") + "/"

                // The union is lazily read from metaDataPath, so it is written to the sibling
                // folder first. Writing in place would delete its own input mid-write.
                finalEncodedParagraphs = if (metaDataExists) customUnion(encodedParagraphs, newlyEncodedParagraphs, Seq(SIMILAR_GROUP_LEVEL, "paragraph"), "paragraph_embedding") else newlyEncodedParagraphs

                // Save the concatenated vectors to <path>/<folderName>New
                DFToParquet.putDF(basePath + newFolderName, finalEncodedParagraphs, partitionColumn = SIMILAR_GROUP_LEVEL)

                // Delete old files if exists and rename the new ones to the old folder's name
                if (HdfsUtils.existPath(metaDataPath))
                    // Between this delete and the rename, no metadata folder exists at
                    // metaDataPath.
                    HdfsUtils.delete(metaDataPath)
                HdfsUtils.rename(basePath+newFolderName, metaDataPath)
            }
        }

        // Re-read after the rename, because the earlier plan points at deleted files. With no new
        // encodings, this read needs existing metadata at metaDataPath. Below, paragraphs are
        // deduplicated so each live row matches at most one embedding. The null filter drops the
        // unmatched rows of the left join.
        finalEncodedParagraphs = ParquetToDF.getDF(metaDataPath)

        // Join to create itemId embeddings
        finalItemIdEmbeddings = liveDataDF.join(finalEncodedParagraphs.select(col("paragraph"),
            col("paragraph_embedding")).dropDuplicates("paragraph"), Seq("paragraph"), "left")
            .filter(col("paragraph_embedding").isNotNull).drop("paragraph")
            .select(col(SIMILAR_GROUP_LEVEL), col(ITEM_ID), col("paragraph_embedding"), col("livestatus"))
            .dropDuplicates(ITEM_ID, SIMILAR_GROUP_LEVEL)
    }

    override def save(): Unit = {
        DFToParquet.putDF(itemIdEmbeddingsPath, finalItemIdEmbeddings
            .select(col(SIMILAR_GROUP_LEVEL), col(ITEM_ID), col("paragraph_embedding"), col("livestatus")))
    }
}
