/*
 * Merges the main pipeline's similars with the variant pipeline's similars for one run date, so
 * that variant rows replace main rows for the same item and store. setArguments reads the run date
 * from an HDFS object. load reads the variant parquet files for that date only if the date folder
 * exists; otherwise variantSimilarsOutput stays null. doTransformations and save both branch on
 * that null check. When variants exist, save writes the merged set, a day-wise variant map and a
 * dated history copy; otherwise it writes only the merged set.
 */
package ai.couture.obelisk.retail.legos.similaritems.variant

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.retail.legos.HyperParams
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lit}

/**
  * This job combines the final similars which is result of main pipeline code and variants pipeline code.
  */
object CombineVariantsOutputWithFinalSimilarsOutput extends ArgumentsSetterUtils with BaseBlocks{
  var mainPipelineSimilarsOutput: DataFrame = _
  var variantSimilarsOutput : DataFrame = _
  /**
   * Main rows whose (item id, store) pair does not appear in the variant output.
   */
  var mainSimilarsLeftAntiVariantSimilars: DataFrame = _
  var finalSimilarsOutput : DataFrame = _
  var currDagRunDate: String = _
  var variantsListOfPaths : Array[String] = Array()
  var orderOfColumnsInSimilarsOutput : Array[String] = Array()
  var variantsdataFrames : Seq[DataFrame] = _

  override def setArguments(): Unit = {
    var currdate = HdfsUtils.getObject(HyperParams.B2CSimilars.SimilarsINIT).toString
    currDagRunDate = setArgument("currdate", currdate)(implicitly, taskConfigs)
  }

  override def load(): Unit = {

    // If the date folder is missing, variantSimilarsOutput stays null, and later steps treat that
    // as no variants.
    if (HdfsUtils.existPath(setInputPath("varaint_similars_output", taskConfigs) + s"/date=$currDagRunDate")){
      variantsListOfPaths = HdfsUtils.getListOfFiles(setInputPath("varaint_similars_output", taskConfigs) + s"/date=$currDagRunDate").map(_.toString)
      variantsdataFrames = variantsListOfPaths.map(ParquetToDF.getDF(_))
      variantSimilarsOutput = variantsdataFrames.reduce(_ union _)
      }

    mainPipelineSimilarsOutput = ParquetToDF.getDF(setInputPath("main_pipeline_similars_output", taskConfigs))
    // The main column order is reused to align the variant columns, because union matches columns
    // by position, not by name.
    orderOfColumnsInSimilarsOutput = mainPipelineSimilarsOutput.columns
  }

  override def doTransformations(): Unit = {
    if (variantSimilarsOutput == null)
      finalSimilarsOutput = mainPipelineSimilarsOutput
    else {
      mainSimilarsLeftAntiVariantSimilars = mainPipelineSimilarsOutput.join(variantSimilarsOutput.select(STANDARD_COL_NAMES.ITEM_ID,STANDARD_COL_NAMES.STORE).distinct,Seq(STANDARD_COL_NAMES.ITEM_ID,STANDARD_COL_NAMES.STORE),"left_anti")
      // For example, if main has items A and B in store 1 and the variants cover A in store 1, the
      // result is B from main plus A's variant rows.
      finalSimilarsOutput = mainSimilarsLeftAntiVariantSimilars.select(orderOfColumnsInSimilarsOutput.map(col):_*).union(variantSimilarsOutput.select(orderOfColumnsInSimilarsOutput.map(col):_*))
    }
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("final_similars_output", "similarsOutputInclusionOfVariants",taskConfigs),finalSimilarsOutput)
    // Read the saved output back so later writes start from the stored data
    finalSimilarsOutput = ParquetToDF.getDF(setOutputPath("final_similars_output", "similarsOutputInclusionOfVariants",taskConfigs))
    if(variantSimilarsOutput != null) {
      // Hyphens are removed, so a date written as yyyy-mm-dd names the part folder as yyyymmdd.
      val noHyphenDagRunDate = currDagRunDate.replaceAll("-","")
      DFToParquet.putDF(setOutputPath("final_product_variant_map", "finalProductVariantMapDayWise", taskConfigs) + s"/part=$noHyphenDagRunDate", variantSimilarsOutput.select(STANDARD_COL_NAMES.STORE,STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,STANDARD_COL_NAMES.L1NAME,STANDARD_COL_NAMES.BRICKNAME,STANDARD_COL_NAMES.ITEM_ID,"variantId","variantDescription","itemBrandName").withColumn("date", lit(currDagRunDate)).distinct())
      // History receives the merged output as re-read from storage.
      DFToParquet.putDF(setOutputPath("similars_history_path", "similarsHistoryInclusionOfVariants", taskConfigs)+ s"/date=$currDagRunDate",finalSimilarsOutput)
      }
    }

}
