/*
 * Reads ranked similar-product output, keeps rows within a rank cutoff for the default algorithm
 * and for one requested variant, and writes both together as Parquet. setArguments fills the
 * settings, load reads four inputs into shared fields, doTransformations derives
 * topnsimilarsoutput from them, and save writes it, so they must run in that order. Products are
 * chosen through the run date's brick/variant mapping, and each row gains both items' brand names.
 */
package ai.couture.obelisk.retail.legos.similaritems.variant

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.retail.legos.HyperParams.B2CSimilars.SimilarsINIT
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object FilterDefaultOutputToCustomNumberOfSimilarProducts extends ArgumentsSetterUtils with BaseBlocks {

  var varianttopN, defaulttopN: Int = _
  var variantId, currDagRunDate: String = _
  var similarsoutput, topnsimilarsoutput, brickIdVariantDF, productRankDF, defaultSimilarsOutput, variantSimilarsOutput, prodAttributesDF: DataFrame = _

  override def setArguments(): Unit = {
    // Rank cutoffs: with the defaults, variant rows keep ranks 1 to 20 and default rows keep ranks
    // 1 to 32.
    varianttopN = setArgument("variantTopN", 20)
    defaulttopN = setArgument("defaultTopN", 32)
    variantId = setArgument("variant_string", "variantA")
    // The run date picks both the mapping partition read in load and the output partition written
    // in save.
    currDagRunDate = setArgument("currdate", HdfsUtils.getObject(SimilarsINIT).toString)
  }

  def load(): Unit = {
    similarsoutput = ParquetToDF.getDF(setInputPath("similarsoutput"))

    // brick/variant mapping of the current run date, restricted to the requested variant
    brickIdVariantDF = CSVToDF.getDF(setInputPath("brick_variant_path") + "/date=" + currDagRunDate)
      .filter(col("variantId") === variantId)

    // doTransformations overwrites this field with its joined form, so it needs a fresh load
    // before each run.
    productRankDF = ParquetToDF.getDF(setInputPath("product_variant_map_path"))

    prodAttributesDF = ParquetToDF.getDF(setInputPath("prod_attributes_path"))
      .select(col(ITEM_ID), col(BRANDNAME)) // keeping only required columns
      .distinct()
  }

  def doTransformations(): Unit = {

    // fetching variantIds and productRanks from inputs
    productRankDF = productRankDF.join(brickIdVariantDF.select(SIMILAR_GROUP_LEVEL).distinct(), Seq(SIMILAR_GROUP_LEVEL))
      .filter(col("productRank").isNotNull)
      .join(brickIdVariantDF.select("variantId", "variantDescription").distinct, Seq("variantId"), "left") // adding variantDescription for final output
      .withColumn("variantDescription",
        when(col("variantId") === "default", lit("default algo"))
          .otherwise(col("variantDescription"))) // default variantDescription contains Null value. To replace with some value.

    // Only products mapped to variantId "default" pass this join, each keeping ranks up to
    // defaulttopN.
    defaultSimilarsOutput = similarsoutput.filter(col("rank") <= defaulttopN)
      .join(productRankDF.filter(col("variantId") === "default"), Seq(SIMILAR_GROUP_LEVEL, ITEM_ID))
    // Spark's union matches columns by position and keeps duplicates, so both sides are joined the
    // same way to line up.
    variantSimilarsOutput = similarsoutput.filter(col("rank") <= varianttopN)
      .join(productRankDF.filter(col("variantId") === variantId), Seq(SIMILAR_GROUP_LEVEL, ITEM_ID))

    // merging default+variant algo outputs
    topnsimilarsoutput = defaultSimilarsOutput.union(variantSimilarsOutput)
      .select(SIMILAR_GROUP_LEVEL, ITEM_ID, SIMILAR_ITEM_ID, "netscore", "rank", "l1name", "l1code", "l2name", "l2code", "brickname", "store", "variantId", "variantDescription")
      // adding itemBrandName and similarItemBrandName
      .join(prodAttributesDF.select(col(ITEM_ID), col(BRANDNAME).as("itemBrandName")), Seq(ITEM_ID), "left")
      .join(prodAttributesDF.select(col(ITEM_ID).as(SIMILAR_ITEM_ID), col(BRANDNAME).as("similarItemBrandName")), Seq(SIMILAR_ITEM_ID), "left")
  }

  def save(): Unit = {
    // The path ends in the date partition, then the variant id, for example date=<run
    // date>/variantA.
    DFToParquet.putDF(setOutputPath("variant_output_path", "variantSimilarsOutput") + "/date=" + currDagRunDate + "/" + variantId, topnsimilarsoutput)
  }

}
