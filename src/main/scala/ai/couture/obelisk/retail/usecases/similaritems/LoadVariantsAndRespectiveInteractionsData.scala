/*
 * Builds a day-wise intermediate dataset that joins variant-to-item mappings with processed GA
 * interaction rows for a similar-items metrics job. The methods share state through the object's
 * vars and must run in order: setArguments loads the inputs, load enriches and checkpoints them,
 * doTransformations joins them, and save writes the result. When an input is empty under the
 * default DAG name, setArguments sets _skipTask instead of failing.
 */
package ai.couture.obelisk.retail.usecases.similaritems

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.retail.usecases.HyperParams
import ai.couture.obelisk.retail.usecases.similaritems.Utils.loadVariantsAndRespectiveGaData
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions.{broadcast, col, concat, lit, substring}

object LoadVariantsAndRespectiveInteractionsData extends ArgumentsSetterUtils with BaseBlocks {

  var start_date, tempDir, datePrefix, dagName: String = _
  var variantMetricsIntermediateDir, initVariantMetricsPath, storePath: String = _
  private var deltaMode: Boolean = _
  private var allSuffixes: Array[String] = _
  var processedGADataDF, variantsBrickItemIdMapDF, variantDateGaDateMapDF, correspondingBrickIdVariantMapDF, variantItemDateMapDF, gaVariantItemDateMapDF: DataFrame = _
  private val spark: SparkSession = SparkConfig.getSparkSession

  override def setArguments(): Unit = {

    deltaMode = setArgument("delta_mode", default = true, taskConfigs)
    start_date = setArgument("start_date", default = "20230901", taskConfigs)
    datePrefix = setArgument("date_prefix_name", default = "part=", taskConfigs)
    dagName = setArgument("dag_name", default = "similars_ga_metrics_dag", taskConfigs)

    initVariantMetricsPath = setArgument("init_variant_metrics_path", HyperParams.SimilarItems.SimilarsVariantsMetricsINIT, taskConfigs)
    storePath = setArgument("store_path", "/data/ecomm/acmeshop/processed/b2cSimilars/variantsMetrics/dayWiseIntermediateDF", taskConfigs)
    // The directory name is built from whatever HdfsUtils.getObject returns for
    // initVariantMetricsPath, so every step of a run shares one date=... directory.
    variantMetricsIntermediateDir = s"${storePath.stripSuffix("/")}/date=${HdfsUtils.getObject(initVariantMetricsPath).toString}"
    // Clears output left by an earlier run for the same directory so that the writes below start
    // from nothing.
    HdfsUtils.delete(s"${variantMetricsIntermediateDir}")

    val (variantsBrickItemIdMap, processedGaData, variantDateGaDateMap, suffixes) = loadVariantsAndRespectiveGaData(setInputPath("variants_brick_item_path", taskConfigs), setInputPath("processed_ga_data_path", taskConfigs), setInputPath("suffixes_read", taskConfigs), deltaMode, startDate = start_date, datePrefix = datePrefix, numberOfDaysToConsiderInaRun = 7, isRawGaData = false)
    variantsBrickItemIdMapDF = variantsBrickItemIdMap
    processedGADataDF = processedGaData
    variantDateGaDateMapDF = variantDateGaDateMap
    allSuffixes = suffixes

    // Under the default DAG name an empty input only marks the task as skipped; under any other
    // DAG name it fails the run.
    if (processedGADataDF.rdd.isEmpty() || variantsBrickItemIdMapDF.rdd.isEmpty()) {
      if(dagName != "similars_ga_metrics_dag")
        throw new RuntimeException("Input DataFrame is empty. No Delta received")
      _skipTask = true
    }

  }

  def load(): Unit = {

    // Gives one row per group, date and non-default variant, which the left join below adds to
    // every row of the same group and date.
    correspondingBrickIdVariantMapDF =
      variantsBrickItemIdMapDF
        .filter(col("variantId") =!= "default")
        .select(col("similargrouplevel"), col("variantId").as("correspondingVariant"), col("date"))
        .distinct()

    correspondingBrickIdVariantMapDF.persist()

    // A row gains one copy for each matching non-default variant, and gets a null
    // correspondingVariant when its group and date have none.
    variantsBrickItemIdMapDF =
      variantsBrickItemIdMapDF
        .join(correspondingBrickIdVariantMapDF, Seq("similargrouplevel", "date"), "left")

    DFToParquet.putDF(s"${variantMetricsIntermediateDir}/variantsBrickItemIdMapDF", variantsBrickItemIdMapDF)
    DFToParquet.putDF(s"${variantMetricsIntermediateDir}/processedGADataDF", processedGADataDF)
    // Builds a yyyy-MM-dd variantDate from the 1-based characters 6–9, 10–11 and 12–13 of
    // suffixRead.
    DFToParquet.putDF(s"${variantMetricsIntermediateDir}/variantDateGaDateMapDF", variantDateGaDateMapDF.withColumn("variantDate", concat(substring(col("suffixRead"),6,4), lit("-"), substring(col("suffixRead"),10,2), lit("-"), substring(col("suffixRead"),12,2))))

    // Reading back the Parquet just written means later joins start from stored files rather than
    // recomputing the joins above.
    variantsBrickItemIdMapDF = ParquetToDF.getDF(s"${variantMetricsIntermediateDir}/variantsBrickItemIdMapDF")
    processedGADataDF = ParquetToDF.getDF(s"${variantMetricsIntermediateDir}/processedGADataDF")
    variantDateGaDateMapDF = ParquetToDF.getDF(s"${variantMetricsIntermediateDir}/variantDateGaDateMapDF")

  }

  def doTransformations(): Unit = {

    // This is an inner join, so variant rows with no matching variantDate are dropped; a variant
    // date that matches several suffix rows yields several rows.
    variantItemDateMapDF =
      variantsBrickItemIdMapDF
        .join(broadcast(variantDateGaDateMapDF),
          variantsBrickItemIdMapDF("date") === variantDateGaDateMapDF("variantDate")
        ).drop("date")

    // Matches GA rows to variant rows on both the GA date folder and the item id; drop removes the
    // GA date column.
    gaVariantItemDateMapDF =
      processedGADataDF.join(variantItemDateMapDF,
        processedGADataDF("date") === variantItemDateMapDF("processedGaDateFolder")
          && variantItemDateMapDF("itemid") === processedGADataDF("productId")
      ).drop("date")

  }

  def save(): Unit = {

    DFToParquet.putDF(s"${variantMetricsIntermediateDir}/gaVariantItemDateMapDF", gaVariantItemDateMapDF)

    import spark.implicits._
    // coalesce(1) writes the suffixes read as a single CSV file with one column.
    DFToCSV.putDF(setOutputPath("suffixes_read", "variantMetrics", taskConfigs), allSuffixes.toSeq.toDF.coalesce(1))

    // keep only the seven most recent day-wise intermediate directories
    if(HdfsUtils.existPath(s"${storePath}"))
    {
      val listOfPaths: Array[String] = HdfsUtils.getListOfFiles(s"${storePath}").map(_.toString).filter(x => x != "_SUCCESS").sorted.reverse
      // Listing is sorted descending by full path string, so the first seven kept are the
      // lexicographically greatest.
      val deletePathsList: Array[String] = listOfPaths.drop(7)
      deletePathsList.map(HdfsUtils.delete)
    }

  }
}
