/*
 * Builds a table of product-detail-page screen views from raw GA hits and matches them to variant
 * items by date and item id. It also keeps a rolling set of day-wise output folders. setArguments
 * reads settings, clears this run's output folder, loads the variant, raw GA and date-map inputs
 * into shared DataFrame fields, and flags a skip when the configured dag receives no new data.
 * load turns raw hits into per-session view counts, attaches sibling variants and round-trips each
 * input through Parquet. doTransformations joins the inputs by date and item, and save writes the
 * result and prunes older folders. The fields stay null until setArguments runs, so the methods
 * must run in that order.
 */
package ai.couture.obelisk.retail.usecases.similaritems

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.retail.usecases.HyperParams
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.{Column, DataFrame, SparkSession}
import org.apache.spark.sql.functions._

object GetFunnelRelevantColumnsFromRawGaData extends ArgumentsSetterUtils with BaseBlocks {
  private val spark: SparkSession = SparkConfig.getSparkSession()

  import spark.implicits._

  var start_date: String = _
  var tempDir: String = _
  var datePrefix: String = _
  var dagName: String = _
  /**
   * Resolved from the object stored at initVariantMetricsPath, so each run writes under
   * storePath/date=<that value>.
   */
  var funnelRelevantRawIntermediateDir: String = _
  var initVariantMetricsPath: String = _
  var storePath: String = _
  private var deltaMode: Boolean = _
  private var allSuffixes: Array[String] = _

  /**
   * Shared state handed from one step to the next; each step reassigns these fields.
   */
  var rawGADataDF, variantsBrickItemIdMapDF, variantDateGaDateMapDF, correspondingBrickIdVariantMapDF, variantItemDateMapDF, rawGaVariantItemDateMapDF: DataFrame = _

  val appViewFilter: Column = col("hitType") === "APPVIEW"
  /**
   * Matches on any case, because load lowercases screenName before this filter is applied.
   */
  val pdpScreenFilter: Column = col("screenName").like("%pdp screen%")
  val getNextDateStrUDF: UserDefinedFunction = udf(Utils.getNextDateStr _)

  override def setArguments(): Unit = {
    deltaMode = setArgument("delta_mode", default = true)
    start_date = setArgument("start_date", default = "20230901")
    datePrefix = setArgument("date_prefix_name", default = "part=")
    dagName = setArgument("dag_name", default = "similars_ga_metrics_dag")
    initVariantMetricsPath = setArgument("init_variant_metrics_path", default=HyperParams.SimilarItems.SimilarsVariantsMetricsINIT)
    storePath = setArgument("store_path", default="/data/ecomm/retailco/processed/b2cSimilars/funnelRelevantColumnsFromRawGaData/dayWiseIntermediateDF")
    // Deleting the folder before writing means a rerun for the same date starts empty.
    funnelRelevantRawIntermediateDir = storePath.stripSuffix("/") + "/date=" + HdfsUtils.getObject(initVariantMetricsPath).toString
    HdfsUtils.delete(s"$funnelRelevantRawIntermediateDir") //Deletes the file if already exists

    val (brickDF, rawDF, dateMapDF, suffixes) = Utils.loadVariantsAndRespectiveGaData(
      setInputPath("variants_brick_item_path", taskConfigs),
      setInputPath("raw_ga_data_path",taskConfigs),
      setInputPath("suffixes_read", taskConfigs),
      deltaMode, start_date, datePrefix, numberOfDaysToConsiderInaRun = 7, isRawGaData = true
    )
    variantsBrickItemIdMapDF = brickDF
    rawGADataDF = rawDF
    variantDateGaDateMapDF = dateMapDF
    allSuffixes = suffixes
    // skipping when no new data is available from upstream
    if ((rawGADataDF.rdd.isEmpty() || variantsBrickItemIdMapDF.rdd.isEmpty())) {
      if (dagName != "similars_ga_metrics_dag") {
        throw new RuntimeException("Input DataFrame is empty. No Delta received")
      } else {
        _skipTask = true
      }
    }
  }

  def load(): Unit = {
    // Each hit becomes its own row, and custom dimension 13 supplies productId. pdp_screenview
    // counts the matching hits per date, product and session, where a session is fullVisitorId and
    // visitId joined by a dash.
    rawGADataDF = rawGADataDF.withColumn("hits", explode(col("hits")))
      .withColumn("hitNumber", col("hits.hitNumber"))
      .withColumn("hitType", col("hits.type"))
      .withColumn("screenName", lower(col("hits.appInfo.screenName")))
      .transform(Utils.getCustomDimensionValueAtIndex("hits.customDimensions", 13, "productId"))
      .filter(appViewFilter && pdpScreenFilter)
      .select(
        col("date"),
        col("productId"),
        concat_ws("-", col("fullVisitorId"), col("visitId")).as("sessionId"))
      .filter(col("productId").isNotNull)
      .groupBy("date", "productId", "sessionId").count().withColumnRenamed("count", "pdp_screenview")

    // Persisted because it is reused in the join below. Any id other than "default" counts as a
    // real variant here.
    correspondingBrickIdVariantMapDF = variantsBrickItemIdMapDF.filter(col("variantId") =!= "default")
      .select(
        col("similargrouplevel"),
        col("variantId").as("correspondingVariant"),
        col("date")).distinct()
    correspondingBrickIdVariantMapDF.persist()

    // A left join, so every row repeats once per non-default variant in its group and date. Rows
    // with no such variant keep correspondingVariant as null.
    variantsBrickItemIdMapDF = variantsBrickItemIdMapDF.join(correspondingBrickIdVariantMapDF, Seq("similargrouplevel", "date"), "left")

    DFToParquet.putDF(s"$funnelRelevantRawIntermediateDir/variantsBrickItemIdMapDF", variantsBrickItemIdMapDF)
    DFToParquet.putDF(s"$funnelRelevantRawIntermediateDir/rawGADataDF", rawGADataDF)
    // variantDate takes characters 6 to 13 of suffixRead, so a suffix holding 20230901 in those
    // positions yields "2023-09-01". gaDateColumn passes rawGaDateFolder to getNextDateStr with a
    // yyyyMMdd format and an offset of -1.
    DFToParquet.putDF(s"$funnelRelevantRawIntermediateDir/variantDateGaDateMapDF", variantDateGaDateMapDF
      .withColumn("variantDate", concat(
        substring(col("suffixRead"), 6, 4),
        lit("-"),
        substring(col("suffixRead"), 10, 2),
        lit("-"),
        substring(col("suffixRead"), 12, 2)))
      .withColumn("gaDateColumn", getNextDateStrUDF(col("rawGaDateFolder"), lit("yyyyMMdd"), lit("yyyyMMdd"), lit(-1))))

    // Reading back the written Parquet means later joins start from stored files instead of
    // recomputing the chains above.
    variantsBrickItemIdMapDF = ParquetToDF.getDF(s"$funnelRelevantRawIntermediateDir/variantsBrickItemIdMapDF")
    rawGADataDF = ParquetToDF.getDF(s"$funnelRelevantRawIntermediateDir/rawGADataDF")
    variantDateGaDateMapDF = ParquetToDF.getDF(s"$funnelRelevantRawIntermediateDir/variantDateGaDateMapDF")
  }

  def doTransformations(): Unit = {
    //Join to get the mapping of variant to the gaDate
    variantItemDateMapDF = variantsBrickItemIdMapDF
      .join(broadcast(variantDateGaDateMapDF), variantsBrickItemIdMapDF("date") === variantDateGaDateMapDF("variantDate"))
      .drop("date")

    // This is an inner join, so views of items with no variant row on the mapped GA date are
    // dropped.
    rawGaVariantItemDateMapDF = rawGADataDF
      .join(variantItemDateMapDF, rawGADataDF("date") === variantItemDateMapDF("gaDateColumn") && variantItemDateMapDF("itemid") === rawGADataDF("productId"))
      .drop("date")
  }

  def save(): Unit = {
    DFToParquet.putDF(s"$funnelRelevantRawIntermediateDir/rawGaVariantItemDateMapDF", rawGaVariantItemDateMapDF)

    DFToCSV.putDF(setOutputPath("suffixes_read", "variantMetrics", taskConfigs),
      allSuffixes.toSeq.toDF().coalesce(1))

    // Retaining only 1 weeks data
    if (HdfsUtils.existPath(s"$storePath")) {
      // Reverse sorting keeps the seven names that sort highest and deletes every other entry.
      val listOfPaths = HdfsUtils.getListOfFiles(s"$storePath").map(_.toString)
        .filter(_ != "_SUCCESS").sorted.reverse
      val deletePathsList = listOfPaths.drop(7)
      deletePathsList.map(HdfsUtils.delete)
    }
  }

}
