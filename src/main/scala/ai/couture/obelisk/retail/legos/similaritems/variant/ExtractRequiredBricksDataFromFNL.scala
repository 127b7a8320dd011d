/*
 * Builds a down-sampled product attributes set and copies brick-variant data, keeping state in the
 * object's vars across the setArguments, load, doTransformations and save phases. Load reads
 * attributes and drops rows without an item id or group level, and may replace the brick list from
 * a file. Transformations attach each product's mapped store by catalog id, then optionally keep
 * only live products and drop products in excluded stores. Save keeps only rows whose group level
 * is in the brick list, and writes the brick-variant CSV under a date partition.
 */
package ai.couture.obelisk.retail.legos.similaritems.variant

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.HdfsUtils.getObject
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.retail.legos.HyperParams.B2CSimilars.SimilarsINIT
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

/**
 * This task down samples the Product attributes data coming from FNL
 * This data has only the bricks , which are mentioned as input with key `bricks_list`
 * or read from the file at `brickids_path`
 **/
object ExtractRequiredBricksDataFromFNL extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Set in load and doTransformations and read in save, so load must run before the others;
   * prodAttributes is reassigned at each filtering step.
   */
  var brickDF, prodAttributes, catalogIDMappedStoreDF , brickVariantDF : DataFrame = _

  var bricksList : Array[String] = _
  var excludeStoreProducts: Array[String] = _
  var considerBrickidFile: Boolean = false
  var isLiveProducts: Boolean = false
  var currDagRunDate : String = _

  override def setArguments(): Unit = {

    bricksList =  setArgument(
      name = "bricks_list",
      default = Array ("830216013" , "830303011"))

    considerBrickidFile = setArgument (

      name = "consider_brickid_file",
      default = false)

    isLiveProducts = setArgument (

      name = "consider_only_live_products",
      default = false)

    // The date only names the output partition in save, for example date=<value>.
    currDagRunDate = setArgument(
        name ="currdate",
        default = getObject(SimilarsINIT).toString
      )

    excludeStoreProducts = setArgument(

      name = "exclude_store_products_list",
      default = Array("ajioStreet")
    )
  }

  override def load(): Unit = {

    // When true, the bricks_list argument is discarded in favour of the distinct values read from
    // brickids_path.
    if(considerBrickidFile){

      // try parquet first, fall back to CSV
      brickDF = try {

        ParquetToDF.getDF(setInputPath("brickids_path")).select(col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)).distinct
      }
      catch {
        case e: Exception =>
          try
            CSVToDF.getDF(setInputPath("brickids_path")).select(col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)).distinct
          catch {
            // This e is the CSV error, so the message carries the CSV failure and the earlier
            // parquet error is dropped.
            case e: Exception => throw new Exception(s"Failed to read the bricks_path: ${e.getMessage}")
          }

      }

      // Values are read with getString, so the column must hold strings, like the argument's
      // default ids.
      bricksList = brickDF.select(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).distinct.collect.map(_.getString(0))
    }

    prodAttributes = ParquetToDF.getDF(setInputPath("item_attributes_path")).filter(
      col(Constants.STANDARD_COL_NAMES.ITEM_ID).isNotNull
        && col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).isNotNull)

    brickVariantDF = CSVToDF.getDF(setInputPath("brick_variant_path"))
  }

  override def doTransformations(): Unit = {

    catalogIDMappedStoreDF = ParquetToDF.getDF(setInputPath("catalogid_mapped_store_path"))
    catalogIDMappedStoreDF.persist

    // The left join keeps products with no catalog match, giving them a null mapped_store that the
    // exclusion filter below keeps.
    prodAttributes = prodAttributes.join(
      catalogIDMappedStoreDF.select(Constants.STANDARD_COL_NAMES.CATALOGID,"mapped_store"),
      Seq(Constants.STANDARD_COL_NAMES.CATALOGID),
      "left")

    if(isLiveProducts){
       prodAttributes = prodAttributes.filter(col("livestatus") === 1)
    }

    // An empty exclude list skips the filter.
    if (excludeStoreProducts.length > 0){
      // Spark's isin gives null on a null mapped_store, so products with no store mapping are
      // kept explicitly: they are in no excluded store.
      prodAttributes = prodAttributes.filter(col("mapped_store").isNull || !col("mapped_store").isin(excludeStoreProducts:_*))
    }
  }

  override def save(): Unit = {

    // The brick filter is applied here, after load has settled bricksList; mapped_store was only
    // needed for filtering and is not written.
    DFToParquet.putDF(
      setOutputPath("subset_fnl_path","productAttributesLegosFNL"),
      prodAttributes.drop("mapped_store")
        .filter(col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).isin(bricksList:_*))
    )

    DFToCSV.putDF(
      setOutputPath("brickvariant_description_info","brickVariantAndDescriptionInfo") + s"/date=$currDagRunDate",
      brickVariantDF )
  }

}
