/*
 * Builds one similar-items output per variant by combining that variant's similars with the
 * default similars, restricted to the variant's bricks. load fills the object's mutable fields
 * with the default output, the product-variant map, the brick-variant map and a brand-per-item
 * table, so setArguments and load must run before doTransformations. doTransformations handles
 * every input key starting with "__variant__" and writes each variant's rows plus brand columns
 * under the run date. save removes the temporary folder.
 */
package ai.couture.obelisk.retail.legos.similaritems.variant

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.retail.legos.HyperParams
import ai.couture.obelisk.retail.legos.similaritems.Utils.setTempDir
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, first, lit, when}

/**
 * 1. load default output, product variant map and brick variant map.
 * 2. find the similars products for each variant
 * 3. Join them with default output
 * 4. Repeat for each variant
 * */
object CombineVariants extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir: String = setTempDir(this.getClass)
  val spark = SparkConfig.getSparkSession()

  private val VariantId = "variantId"
  private val VariantDescription = "variantDescription"

  private var defaultSimilarsOutput : DataFrame = _
  private var productAttributes : DataFrame = _
  private var productVariantMap: DataFrame = _
  private var brickVariantMap: DataFrame = _

  private var currDagRunDate : String = _

  /**
   * Set class level arguments here
   * */
  override def setArguments(): Unit = {
    // The run date defaults to the object stored under the similars init hyperparameter and picks
    // both the brick map partition and the output date folder.
    currDagRunDate = setArgument("dag_run_date", HdfsUtils.getObject[String](HyperParams.B2CSimilars.SimilarsINIT).toString)
  }

  /**
   * load all the data frame required for the block here.
   * */
  def load(): Unit = {
    defaultSimilarsOutput = ParquetToDF.getDF(setInputPath("default_similars_output"))
    productVariantMap = ParquetToDF.getDF(setInputPath("product_varint_map"))
    brickVariantMap = CSVToDF.getDF(setInputPath("brick_variant_map")+s"/date=$currDagRunDate")
    // One row per item with its first non-null brand, persisted so both later brand joins reuse
    // it.
    productAttributes = ParquetToDF.getDF(setInputPath("product_attributes"))
      .groupBy(ITEM_ID)
      .agg(first(BRANDNAME, ignoreNulls=true).as(BRANDNAME))
      .transform(df => DataFrameUtil.persistToHDFS(tempDir+"ItemBrandMap", df))
  }

  /**
   * Perform all the transformations here.
   * */
  def doTransformations(): Unit = {
    // Clears the whole date folder first, so a rerun for the same date leaves no stale variant
    // folders behind.
    HdfsUtils.delete(setOutputPath("combined_variants_output_path", "variantSimilarsOutput") + s"/date=${currDagRunDate}")

    for(inputPath<-taskConfigs.inputFileNamesDict.filterKeys(key => key.toLowerCase.startsWith("__variant__"))){
      // The split ignores case, so the key "__VARIANT__abc" gives variantId "abc".
      val variantId = inputPath._1.split("(?i)__variant__").last
      // Variant inputs whose path does not exist are skipped without output.
      if(HdfsUtils.existPath(inputPath._2) ){
        val variantOutput = ParquetToDF.getDF(inputPath._2)
        val variantBricks = brickVariantMap.filter(col(VariantId) === variantId).select(SIMILAR_GROUP_LEVEL).distinct()
        // Drops products with a null productRank and keeps only products in bricks mapped to this
        // variant. Rows whose variantId is "default" get the description "default algo".
        val variantProducts = productVariantMap.na.drop(Seq("productRank")).drop("productRank")
          .join(variantBricks, Seq(SIMILAR_GROUP_LEVEL))
          .join(brickVariantMap.select(VariantId, VariantDescription).distinct(), Seq(VariantId), "left")
          .withColumn(VariantDescription, when(col(VariantId) === "default", lit("default algo")).otherwise(col(VariantDescription)))
          .select(SIMILAR_GROUP_LEVEL, ITEM_ID, VariantId, VariantDescription).distinct()
          .transform(df => DataFrameUtil.persistToHDFS(tempDir+s"$variantId/variantProducts", df))

        // Keeps only the variant's similars for products assigned to this variant.
        val filteredVariantOutPut = variantOutput.join(variantProducts.filter(col(VariantId) === variantId), Seq(SIMILAR_GROUP_LEVEL, ITEM_ID))
          .transform(df => DataFrameUtil.persistToHDFS(tempDir+s"$variantId/filteredVariantOutPut", df))

        // Products in the same bricks that are mapped to "default" take their rows from the
        // default output instead.
        val filteredDefaultOutput = defaultSimilarsOutput.join(variantProducts.filter(col(VariantId) === "default"), Seq(SIMILAR_GROUP_LEVEL, ITEM_ID))
          .transform(df => DataFrameUtil.persistToHDFS(tempDir+s"$variantId/filteredDefaultOutput", df))

        // toDF renames the brand table's columns per join, so item and similar item get separate
        // brand columns, and the left joins keep rows with no brand.
        val filteredCombinedOutput = filteredVariantOutPut.transform(df => UnionFunctions.union(df, filteredDefaultOutput))
          .join(productAttributes.toDF(ITEM_ID, "itemBrandName"), Seq(ITEM_ID), "left")
          .join(productAttributes.toDF(SIMILAR_ITEM_ID, "similarItemBrandName"), Seq(SIMILAR_ITEM_ID), "left")
          .select(SIMILAR_GROUP_LEVEL, ITEM_ID, SIMILAR_ITEM_ID, "netscore", "rank", "l1name", "l1code",
            "l2name", "l2code", "brickname", "store", "variantId", "variantDescription", "itemBrandName", "similarItemBrandName")
          DFToParquet.putDF(setOutputPath("combined_variants_output_path", "variantSimilarsOutput") + s"/date=${currDagRunDate}" + s"/${variantId}", filteredCombinedOutput)
      }
    }

  }

  /**
   * Delete the temporary directory.
   * */
  def save(): Unit = {
    HdfsUtils.delete(tempDir)
  }
}
