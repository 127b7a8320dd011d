/*
 * Reads user-product interactions from Parquet, derives product latent features with
 * LatentFeaturesCouture, and writes them back to Parquet. execute fills the shared mutable fields
 * in a fixed order: paths first, then load, transform and save, each step reading the field the
 * step before it set.
 */
package ai.couture.obelisk.retail.legos.similaritems.deprecated

import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.ml.customtemplates.LatentFeaturesCouture
import ai.couture.obelisk.commons.utils.ClusterUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame

object GenerateProductLatentFeatures extends ArgumentsSetterUtils with BaseBlocks {

  // Runs once at object initialisation, before any execute call, sizing shuffle partitions to the
  // maximum executor core count.
  ClusterUtil.setShufflePartitions(ClusterUtil.getMaxNumberOfExecutorCores)
  var userProductInteractions: DataFrame = _
  var productLatentFeatures: DataFrame = _
  var productLatentFeaturesPath: String = _
  var productLatentFeaturesPathPerBrick: String = _

  override def execute(taskConfigs: ApplicationArgs): Unit = {
    this.taskConfigs = taskConfigs
    setArguments()

    productLatentFeaturesPath = setOutputPath("product_latent_features", "ProductLatentFeatures", taskConfigs)
    // Appends a suffix to the main output path, so a path ending "ProductLatentFeatures" becomes
    // "ProductLatentFeaturesPerBrick".
    productLatentFeaturesPathPerBrick = productLatentFeaturesPath + "PerBrick"

    // Calling these out of order leaves the fields they read null.
    load()
    doTransformations()
    save()
  }

  def load(): Unit = {
    userProductInteractions = ParquetToDF.getDF(setInputPath("intent_driven_interactions"))
  }

  def doTransformations(): Unit = {
    // The rating column is a literal name rather than a standard constant, so the input must carry
    // a "rating" column.
    val latentFeaturesGenerator = new LatentFeaturesCouture()
      .setUserColumn(STANDARD_COL_NAMES.USERID)
      .setProductColumn(STANDARD_COL_NAMES.ITEM_ID)
      .setBrickColumn(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
      .setDateColumn(STANDARD_COL_NAMES.DATE)
      .setRatingColumn("rating")
      .setPredictionColumn(STANDARD_COL_NAMES.FEATURES)

    // The generator also gets the per-brick path alongside the interactions.
    productLatentFeatures = latentFeaturesGenerator.getLatentFeatures(userProductInteractions, productLatentFeaturesPathPerBrick)
  }

  def save(): Unit = {
    DFToParquet.putDF(productLatentFeaturesPath, productLatentFeatures)
  }
}
