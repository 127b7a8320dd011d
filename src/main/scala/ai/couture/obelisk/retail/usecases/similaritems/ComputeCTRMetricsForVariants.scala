/*
 * Builds click-through and product-page metrics for item variants at four levels (variant, brick,
 * L1 and brand), stores every run's results as date-partitioned Parquet, and publishes the latest
 * dates to CSV and MySQL tables. setArguments resolves a dated input folder and flags the run for
 * skipping if either input is missing. load reads the two inputs. doTransformations aggregates
 * each level from both inputs and outer-joins them. save must run after that: it replaces this
 * run's date partitions, re-reads the full history, and publishes the newest dates level by level.
 */
package ai.couture.obelisk.retail.usecases.similaritems

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.retail.usecases.HyperParams.SimilarItems
import ai.couture.obelisk.retail.usecases.similaritems.Utils.changeDefaultVariantDescription
import org.apache.spark.sql.functions.{col, countDistinct, desc, sum}
import org.apache.spark.sql.{DataFrame, Row, SaveMode}

/**
  * This module generates CTR metrics aggregated Till Date at
  * 1. Variant Level
  * 2. BrickId Level
  * 3. L1 Level
  * 4. Brand Level
  */
object ComputeCTRMetricsForVariants extends ArgumentsSetterUtils with BaseBlocks {
  // Initialise Variables
  var start_date: String = _
  /**
   * Path of a stored object whose string form becomes the "date=" folder of both input paths.
   */
  var initVariantMetricsPath: String = _
  var storePath: String = _
  /**
   * Processed input root with "/date=<value>" appended; the folder is read for views and clicks.
   */
  var variantMetricsIntermediateDir:String = _
  var gaVariantItemDateMapFolderName : String = _
  /**
   * Raw input root with the same "/date=<value>" suffix; read for sessions and product-page
   * screenviews.
   */
  var rawGaVariantItemPath: String = _
  var rawGaVariantItemDateMapFolderName : String = _

  /**
   * Processed rows carrying views and clicks, grouped in computeCTRUsingProcessedGaData.
   */
  var gaVariantItemDateMapDF: DataFrame = _
  var ctrAtBrickIDLevelDF: DataFrame = _
  var ctrAtVariantLevelDF: DataFrame = _
  var ctrAtL1LevelDF: DataFrame = _
  var aggCTRAtBrickIDLevel: DataFrame = _
  var aggCTRAtVariantLevel: DataFrame = _
  var aggCTRAtL1Level: DataFrame = _
  var ctrAtItemBrandNameLevelDF: DataFrame = _
  var aggCTRAtItemBrandNameLevel: DataFrame = _
  /**
   * Raw rows carrying sessionId and pdp_screenview, grouped in
   * computePDPScreenViewsAndSessionsFromRawGaData.
   */
  var rawGaVariantItemDateMapDF: DataFrame = _
  /**
   * How many of the most recent distinct variantDate values reach the CSV and MySQL outputs;
   * defaults to 14.
   */
  var latestUniqueDatesDuration : Int = _

  /**
   * Column lists that pick what each level exposes in its CSV; filled at the end of
   * doTransformations, so save depends on that method running first.
   */
  var brickIdLevelAggColumns: Seq[String] = Seq.empty[String]
  var variantIdLevelAggColumns: Seq[String] = Seq.empty[String]
  var l1LevelAggColumns: Seq[String] = Seq.empty[String]
  var brandLevelAggColumns: Seq[String] = Seq.empty[String]
  var baseGroupByColumns:Seq[String] = Seq.empty[String]
  var CTRRelatedColumns:Seq[String] = Seq.empty[String]

  /** JDBC uri of the MySQL database that the dashboard tables are pushed to */
  var mySQLURI: String = _

  /**
    * Implementation to set arguments should go in this method.
    */
  override def setArguments(): Unit = {
    // Both folder-name arguments default to the same subfolder name, which is read under two
    // different date roots.
    mySQLURI = setArgument("mysql_connection_uri", default = SimilarItems.mySQLConnectionURI)
    initVariantMetricsPath = setArgument("init_variant_metrics_path", default = SimilarItems.SimilarsVariantsMetricsINIT)
    gaVariantItemDateMapFolderName = setArgument("ga_variant_item_date_map_folder_name", default = "gaVariantItemDateMapDF")
    rawGaVariantItemDateMapFolderName = setArgument("raw_ga_variant_item_date_map_folder_name", default = "gaVariantItemDateMapDF")
    latestUniqueDatesDuration = setArgument("latest_unique_dates_duration", default = 14)

    // Both input directories end in the same "date=" value, so the two inputs always describe the
    // same run.
    variantMetricsIntermediateDir = setInputPath("processed_ga_variant_item_path").stripSuffix("/")+ "/date="+HdfsUtils.getObject(initVariantMetricsPath).toString
    rawGaVariantItemPath = setInputPath("raw_ga_variant_item_path").stripSuffix("/")+ "/date="+HdfsUtils.getObject(initVariantMetricsPath).toString

    // If either dated directory is absent, the skip flag is set and no paths are left half-usable.
    if(!HdfsUtils.existPath(variantMetricsIntermediateDir) || !HdfsUtils.existPath(rawGaVariantItemPath)){
      _skipTask = true
    }
  }

  /**
    * All data-sets should be declared as variables inside this class and
    * loading of data from persistence layer should happen in this method.
    */
  override def load(): Unit = {
    // The two reads stay separate because their metrics come from different columns and are
    // combined only after grouping.
    gaVariantItemDateMapDF = ParquetToDF.getDF(s"$variantMetricsIntermediateDir/$gaVariantItemDateMapFolderName")
    rawGaVariantItemDateMapDF = ParquetToDF.getDF(s"$rawGaVariantItemPath/$rawGaVariantItemDateMapFolderName")
  }

  /**
    * Contains implementations of any data transformations required to match
    * the data-structure to that required for data analysis.
    */
  override def doTransformations(): Unit = {

    // Set Columns for Aggregations
    baseGroupByColumns = Seq[String]("variantDate","variantId", "correspondingVariant", "variantDescription")
    // Metric columns appended after the level's key columns when each CSV is selected.
    CTRRelatedColumns = Seq[String]("pdp_session", "pdp_sv", "impressions", "clicks", "CTR",
      "SW_Clicks_Per_PDP_ScreenView", "SW_Imp_Per_PDP_ScreenView")

    // Compute CTR Till Date at Variant Level
    ctrAtVariantLevelDF = computeCTRUsingProcessedGaData(gaVariantItemDateMapDF, baseGroupByColumns ++ Seq[String]("processedGaDateFolder"))
      .join(computePDPScreenViewsAndSessionsFromRawGaData(rawGaVariantItemDateMapDF,baseGroupByColumns ++ Seq[String]("gaDateColumn")),baseGroupByColumns,"outer")
    // Adds the screenview ratios after the join, because they need clicks and impressions from one
    // side and pdp_sv from the other.
    ctrAtVariantLevelDF = computeCTRDerivedColumns(ctrAtVariantLevelDF)

    // Compute CTR Till Date at BrickId Level
    ctrAtBrickIDLevelDF = computeCTRUsingProcessedGaData(gaVariantItemDateMapDF, baseGroupByColumns ++ Seq[String]("processedGaDateFolder","similargrouplevel","l1name","brickname"))
      .join(computePDPScreenViewsAndSessionsFromRawGaData(rawGaVariantItemDateMapDF,baseGroupByColumns ++ Seq[String]("gaDateColumn","similargrouplevel","l1name","brickname")),baseGroupByColumns++ Seq[String]("similargrouplevel","l1name","brickname")
        ,"outer")
    ctrAtBrickIDLevelDF = computeCTRDerivedColumns(ctrAtBrickIDLevelDF)

    // Compute CTR Till Date at L1 Level
    ctrAtL1LevelDF= computeCTRUsingProcessedGaData(gaVariantItemDateMapDF, baseGroupByColumns ++ Seq[String]("processedGaDateFolder", "l1name"))
      .join(computePDPScreenViewsAndSessionsFromRawGaData(rawGaVariantItemDateMapDF,baseGroupByColumns ++ Seq[String]("gaDateColumn", "l1name")),baseGroupByColumns++ Seq[String]("l1name"),"outer")
    ctrAtL1LevelDF = computeCTRDerivedColumns(ctrAtL1LevelDF)

    // Compute CTR Till Date at BrandName Level
    ctrAtItemBrandNameLevelDF = computeCTRUsingProcessedGaData(gaVariantItemDateMapDF, baseGroupByColumns ++ Seq[String]("processedGaDateFolder", "itemBrandName"))
      .join(computePDPScreenViewsAndSessionsFromRawGaData(rawGaVariantItemDateMapDF,baseGroupByColumns ++ Seq[String]("gaDateColumn", "itemBrandName")),baseGroupByColumns++ Seq[String]("itemBrandName"),"outer")
    ctrAtItemBrandNameLevelDF = computeCTRDerivedColumns(ctrAtItemBrandNameLevelDF)

    // Each list is the level's join keys plus both date columns, matching the columns the outer
    // join leaves.
    brickIdLevelAggColumns = baseGroupByColumns ++ Seq[String]("processedGaDateFolder", "gaDateColumn", "similargrouplevel", "l1name", "brickname")
    variantIdLevelAggColumns = baseGroupByColumns ++ Seq[String]("processedGaDateFolder", "gaDateColumn")
    l1LevelAggColumns = baseGroupByColumns ++ Seq[String]("processedGaDateFolder", "gaDateColumn", "l1name")
    brandLevelAggColumns = baseGroupByColumns ++ Seq[String]("processedGaDateFolder", "gaDateColumn", "itemBrandName")
  }

  /**
    * All write steps should be implemented in this method.
    */
  override def save(): Unit = {
    // Dates are taken from the brick level only. All four levels group the same inputs with
    // variantDate as a key, so they share this date set. The cast gives the text form used in
    // partition folder names.
    val listOfDatesInCTRAtBrickIDLevelDF : Seq[String] = ctrAtBrickIDLevelDF.select(col("variantDate").cast("String"))
                                                                            .distinct()
                                                                            .collect()
                                                                            .map { row: Row =>  row.getString(0) }

    var listOfOutputPaths = Array(setOutputPath("ctr_at_brickid_level", "ctrAtBrickIDLevelDF"),
      setOutputPath("ctr_at_variant_level", "ctrAtVariantLevelDF"),
      setOutputPath("ctr_at_l1_level", "ctrAtL1LevelDF"),
      setOutputPath("ctr_at_brandname_level", "ctrAtItemBrandNameLevelDF")
    )

    // Delete if output at Path exists to prevent duplicate data load
    listOfDatesInCTRAtBrickIDLevelDF.foreach(date => {
      listOfOutputPaths.foreach(path => {
        // Matches the "column=value" folder layout produced by partitioning on variantDate.
        val datePath = path + s"/variantDate=$date"
        if(HdfsUtils.existPath(datePath)) HdfsUtils.delete(datePath)
      })
    })

    // Write the CTR DataFrames to Specified Paths
    DFToParquet.putDF(setOutputPath("ctr_at_brickid_level", "ctrAtBrickIDLevelDF"), ctrAtBrickIDLevelDF,
      partitionColumns = Array("variantDate", "similargrouplevel"),saveMode = SaveMode.Append)

    DFToParquet.putDF(setOutputPath("ctr_at_variant_level", "ctrAtVariantLevelDF"), ctrAtVariantLevelDF,
      partitionColumns = Array("variantDate","correspondingVariant"),saveMode = SaveMode.Append)

    DFToParquet.putDF(setOutputPath("ctr_at_l1_level", "ctrAtL1LevelDF"), ctrAtL1LevelDF,
      partitionColumns = Array("variantDate", "l1name"),saveMode = SaveMode.Append)

    DFToParquet.putDF(setOutputPath("ctr_at_brandname_level", "ctrAtItemBrandNameLevelDF"), ctrAtItemBrandNameLevelDF,
      partitionColumns = Array("variantDate", "itemBrandName"),saveMode = SaveMode.Append)

    // Get Latest N unique dates and write to MySQL
    val baseColumns = Seq[String]("variantDate","correspondingVariant","variantDescription")

    // The variant level has no extra grouping keys, so it joins only on variantDate and
    // correspondingVariant.
    val groupByColumnsAtVariantLevel = Seq.empty[String]
    // Join keys are the base columns without variantDescription, plus the level's grouping keys.
    val joinColumnsAtVariantLevel = baseColumns.filter(x => !x.equals("variantDescription"))

    val groupByColumnsAtBrickIDLevel = Seq[String]("similargrouplevel","l1name","brickname")
    val joinColumnsAtBrickIDLevel = baseColumns.filter(x => !x.equals("variantDescription")) ++ groupByColumnsAtBrickIDLevel

    val groupByColumnsAtL1Level = Seq[String]("l1name")
    val joinColumnsAtL1Level = baseColumns.filter(x => !x.equals("variantDescription")) ++ groupByColumnsAtL1Level

    val groupByColumnsAtBrandLevel = Seq[String]("itemBrandName")
    val joinColumnsAtBrandLevel = baseColumns.filter(x => !x.equals("variantDescription")) ++ groupByColumnsAtBrandLevel

    // Load & Process Data at BrickId Level
    aggCTRAtBrickIDLevel = ParquetToDF.getDF(setOutputPath("ctr_at_brickid_level", "ctrAtBrickIDLevelDF"))
    aggCTRAtBrickIDLevel = changeDefaultVariantDescription(aggCTRAtBrickIDLevel,baseColumns,groupByColumnsAtBrickIDLevel,joinColumnsAtBrickIDLevel)

    // Get Till Date at BrickId Level
    val latestNDates = aggCTRAtBrickIDLevel.select("variantDate").distinct().orderBy(desc("variantDate")).limit(latestUniqueDatesDuration).collect().map(row => row.getAs[java.sql.Date]("variantDate"))
    // coalesce(1) puts the filtered rows in a single partition before the CSV write.
    DFToCSV.putDF(setOutputPath("agg_ctr_metrics_brick_path", "aggCTRMetricsTillDateByBrickIdLevel"),
      aggCTRAtBrickIDLevel.filter(col("variantDate").isin(latestNDates: _*))
        .select(brickIdLevelAggColumns.++(CTRRelatedColumns).map(colName => col(colName)): _*)
        .sort(col("variantDate"), col("correspondingVariant"), col("similargrouplevel"))
        .coalesce(1)
    )
    try {
      // The table is loaded from the written CSV, so MySQL receives the same rows and columns as
      // the file.
      aggCTRAtBrickIDLevel = CSVToDF.getDF(setOutputPath("agg_ctr_metrics_brick_path", "aggCTRMetricsTillDateByBrickIdLevel"))

      // In overwrite mode, "truncate" makes Spark empty the existing table instead of dropping and
      // recreating it. numPartitions caps the write at 10 concurrent connections.
      // rewriteBatchedStatements is passed to the MySQL driver to batch inserts.
      aggCTRAtBrickIDLevel.write.option("truncate", "true")
        .format("jdbc")
        .option("url", mySQLURI)
        .option("dbtable", "AJIOB2C.aggCTRMetricsTillDateByBrickIdLevel")
        .option("driver", "com.mysql.jdbc.Driver")
        .option("numPartitions", 10)
        .option("rewriteBatchedStatements", true)
        .mode("overwrite")
        .save()
    } catch {
      // A failed push is printed and swallowed, so the remaining levels still publish; the CSV has
      // already been written.
      case e: Exception => {
        println(s"Exception during  push of aggCTRMetricsTillDateByBrickIdLevel to MySQL Table")
        println(e)
      }
    }

    // Load & Process Data at L1 Level
    aggCTRAtL1Level = ParquetToDF.getDF(setOutputPath("ctr_at_l1_level", "ctrAtL1LevelDF"))
    // Same flow as the brick level, keyed additionally on l1name and reusing the brick level's
    // latestNDates.
    aggCTRAtL1Level = changeDefaultVariantDescription(aggCTRAtL1Level,baseColumns,groupByColumnsAtL1Level,joinColumnsAtL1Level)

    // Get Till Date at L1 Level
    DFToCSV.putDF(
      setOutputPath("agg_ctr_metrics_l1_path", "aggCTRMetricsTillDateByL1Level"),
      aggCTRAtL1Level.filter(col("variantDate").isin(latestNDates: _*))
        .select(l1LevelAggColumns.++(CTRRelatedColumns).map(colName => col(colName)): _*)
        .sort(col("variantDate"), col("correspondingVariant"), col("l1name"))
        .coalesce(1)
    )
    try {
      // As for the brick level, the table is fed from the CSV just written.
      aggCTRAtL1Level = CSVToDF.getDF(setOutputPath("agg_ctr_metrics_l1_path", "aggCTRMetricsTillDateByL1Level"))

      aggCTRAtL1Level.write.option("truncate", "true")
        .format("jdbc")
        .option("url", mySQLURI)
        .option("dbtable", "AJIOB2C.aggCTRMetricsTillDateByL1Level")
        .option("driver", "com.mysql.jdbc.Driver")
        .option("numPartitions", 10)
        .option("rewriteBatchedStatements", true)
        .mode("overwrite")
        .save()
    } catch {
      // Failures here are printed only, so the variant and brand levels still run.
      case e: Exception => {
        println(s"Exception during  push aggCTRMetricsTillDateByL1Level to MySQL Table")
        println(e)
      }
    }

    // Load & Process Data at Variant Level
    aggCTRAtVariantLevel = ParquetToDF.getDF(setOutputPath("ctr_at_variant_level", "ctrAtVariantLevelDF"))
    // With no extra grouping keys, the join columns are variantDate and correspondingVariant
    // alone.
    aggCTRAtVariantLevel = changeDefaultVariantDescription(aggCTRAtVariantLevel,baseColumns,groupByColumnsAtVariantLevel,joinColumnsAtVariantLevel)

    // Get Till Date at Variant Level
    DFToCSV.putDF(
      setOutputPath("agg_ctr_metrics_variant_path", "aggCTRMetricsTillDateByVariantLevel"),
      aggCTRAtVariantLevel.filter(col("variantDate").isin(latestNDates: _*))
        .select(variantIdLevelAggColumns.++(CTRRelatedColumns).map(colName => col(colName)): _*)
        .sort(col("variantDate"), col("correspondingVariant"))
        .coalesce(1)
    )
    // Reads the variant-level CSV back for the JDBC push; a failure only prints.
    try {
      aggCTRAtVariantLevel = CSVToDF.getDF(setOutputPath("agg_ctr_metrics_variant_path", "aggCTRMetricsTillDateByVariantLevel"))

      aggCTRAtVariantLevel.write.option("truncate", "true")
        .format("jdbc")
        .option("url", mySQLURI)
        .option("dbtable", "AJIOB2C.aggCTRMetricsTillDateByVariantLevel")
        .option("driver", "com.mysql.jdbc.Driver")
        .option("numPartitions", 10)
        .option("rewriteBatchedStatements", true)
        .mode("overwrite")
        .save()
    } catch {
      case e: Exception => {
        println(s"Exception during  push of aggCTRMetricsTillDateByVariantLevel to MySQL Table")
        println(e)
      }
    }

    // Load & Process Data at Brand Level
    aggCTRAtItemBrandNameLevel = ParquetToDF.getDF(setOutputPath("ctr_at_brandname_level", "ctrAtItemBrandNameLevelDF"))
    // Brand level: keyed additionally on itemBrandName, and it is the last table pushed.
    aggCTRAtItemBrandNameLevel = changeDefaultVariantDescription(aggCTRAtItemBrandNameLevel,baseColumns,groupByColumnsAtBrandLevel,joinColumnsAtBrandLevel)

    // Get Till Date at Brand Level
    DFToCSV.putDF(setOutputPath("agg_ctr_metrics_brandname_path", "aggCTRMetricsTillDateByBrandNameLevel"),
      aggCTRAtItemBrandNameLevel.filter(col("variantDate").isin(latestNDates: _*))
        .select(brandLevelAggColumns.++(CTRRelatedColumns).map(colName => col(colName)): _*)
        .sort(col("variantDate"), col("correspondingVariant"), col("itemBrandName"))
        .coalesce(1)
    )
    // The brand push is also wrapped, so its failure prints and save still returns normally.
    try {
      aggCTRAtItemBrandNameLevel = CSVToDF.getDF(setOutputPath("agg_ctr_metrics_brandname_path", "aggCTRMetricsTillDateByBrandNameLevel"))

      aggCTRAtItemBrandNameLevel.write.option("truncate", "true")
        .format("jdbc")
        .option("url", mySQLURI)
        .option("dbtable", "AJIOB2C.aggCTRMetricsTillDateByBrandNameLevel")
        .option("driver", "com.mysql.jdbc.Driver")
        .option("numPartitions", 10)
        .option("rewriteBatchedStatements", true)
        .mode("overwrite")
        .save()
    } catch {
      case e: Exception => {
        println(s"Exception during  push of aggCTRMetricsTillDateByBrandNameLevel to MySQL Table")
        println(e)
      }
    }

  }

  /**
    * Method to Compute impressions, clicks and CTR given a dataFrame with columns views and clicks and
    * groupByColumns to Aggregate Data
    *
    * @return Dataframe with Aggregated impressions, clicks and CTR Columns at given GroupBy Level
    */
  def computeCTRUsingProcessedGaData(df: DataFrame, groupByColumns: Seq[String]): DataFrame ={
    // Sums views into impressions and clicks into clicks per group. CTR is their ratio: 30 clicks
    // over 1200 impressions gives 0.025. In Spark's default non-ANSI mode, zero impressions give a
    // null CTR.
    df.groupBy(groupByColumns.map(colName => col(colName)): _*)
      .agg(sum("views").as("impressions"),sum("clicks").as("clicks"))
      .withColumn("CTR", col("clicks")/col("impressions"))
  }

  /**
   * Aggregates the raw rows per group for the join with the processed side.
   */
  def computePDPScreenViewsAndSessionsFromRawGaData(df: DataFrame, groupByColumns: Seq[String]): DataFrame ={
    // pdp_session counts distinct sessionId values, so repeated events from one session count
    // once; pdp_sv sums pdp_screenview.
    df.groupBy(groupByColumns.map(colName => col(colName)): _*)
      .agg(countDistinct(col("sessionId")).as("pdp_session"), sum(col("pdp_screenview")).as("pdp_sv"))
  }

  /**
   * Needs clicks, impressions and pdp_sv all present, so it runs only on the joined frame.
   */
  def computeCTRDerivedColumns(df:DataFrame): DataFrame = {
    // Both ratios divide by pdp_sv: 30 clicks and 1200 impressions over 600 screenviews give 0.05
    // and 2.0. A null or (in non-ANSI mode) zero pdp_sv makes both ratios null.
    df.withColumn("SW_Clicks_Per_PDP_ScreenView", col("clicks")/col("pdp_sv"))
      .withColumn("SW_Imp_Per_PDP_ScreenView", col("impressions")/col("pdp_sv"))
  }
}
