/*
 * Computes session- and user-based funnel counts and conversion ratios for each variant date, at
 * four levels: variant alone, brick (similargrouplevel with l1name and brickname), L1 and item
 * brand. setArguments resolves the dated input folders and marks the task skipped when either is
 * absent, and load reads the processed and raw GA parquet. doTransformations groups each input by
 * a level's keys, outer-joins the two sides and adds ratio columns. save replaces each level's
 * date partitions in parquet, then rereads the whole history per level, keeps the latest N dates,
 * writes one sorted CSV and pushes that CSV to a MySQL table. The object's vars carry state
 * between these phases, so they must run in that order.
 */
package ai.couture.obelisk.retail.usecases.similaritems

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToCSV, DFToParquet, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.retail.usecases.HyperParams.SimilarItems._
import ai.couture.obelisk.retail.usecases.similaritems.Utils.changeDefaultVariantDescription
import org.apache.spark.sql.{DataFrame, SaveMode}
import org.apache.spark.sql.functions.{col, countDistinct, desc, when,split}

import java.sql.Date

/**
 * This script is used for computing funnel related Metrics ( pdp_similar_click, atc, ty )
 * at Brick_ID, L1, Brand_Name, and Overall at Variant Level for a given date
 *
 * Inputs :
 *
 *     1. variant Based Data with session Details for given date processed from GA :
 *             fullVisitorId
 *             sessionId
 *             variantId
 *             similargrouplevel ( Brick_Id )
 *             isClickedToATC
 *             isClickedToPurchase
 *             clicks
 *     2. Raw GA Data with Session Details for given date(For computing sessions metrics) :
 *             sessionId
 *
 */
object ComputeFunnelMetricsForVariants extends ArgumentsSetterUtils with BaseBlocks {

  // IO Paths
  var start_date : String = _
  /**
   * Location whose HDFS object supplies the value appended as "/date=..." to both input roots.
   */
  var initVariantMetricsPath : String = _
  var storePath : String = _
  /**
   * Dated folder of processed GA data; together with rawGaVariantItemPath it decides whether the
   * task is skipped.
   */
  var variantMetricsIntermediateDir : String = _
  var gaVariantItemDateMapFolderName : String = _

  //Raw GA Paths
  var rawGaVariantItemPath : String= _
  var rawGaVariantItemDateMapFolderName:String = _

  var processedGaVariantItemPath : String= _
  /**
   * Processed GA rows carrying fullVisitorId, sessionId, clicks and the ATC and purchase flags
   * that the funnel counts read.
   */
  var gaVariantItemDateMapDF : DataFrame = _

  /**
   * Per-level results of doTransformations; save writes each one as date-partitioned parquet.
   */
  var funnelAtBrickIDLevelDF : DataFrame = _
  var funnelAtVariantLevelDF : DataFrame = _
  var funnelAtL1LevelDF: DataFrame = _
  /**
   * Per-level history reread from the parquet outputs in save, then narrowed to the latest dates
   * before the CSV and MySQL export.
   */
  var aggFunnelAtBrickIDLevel : DataFrame = _
  var aggFunnelAtVariantLevel : DataFrame = _
  var aggFunnelAtL1Level : DataFrame = _

  var funnelAtItemBrandNameLevelDF: DataFrame = _
  var aggFunnelAtItemBrandNameLevel: DataFrame = _

  /**
   * Raw GA rows, used only to count PDP sessions and their visitors.
   */
  var rawGaVariantItemDateMapDF : DataFrame = _

  /**
   * Columns selected for each level's CSV export; each list holds both processedGaDateFolder and
   * gaDateColumn, since the outer join keeps both.
   */
  var brickIdLevelAggColumns : Seq[String] = Seq.empty
  var variantIdLevelAggColumns : Seq[String] = Seq.empty
  var l1LevelAggColumns : Seq[String] = Seq.empty

  var brandLevelAggColumns: Seq[String] = Seq.empty

  /**
   * Base counts and derived ratios, appended to every level's export list so each CSV carries the
   * same metric columns in the same order.
   */
  var funnelRelatedColumns :Seq[String] = Seq.empty

  /**
   * Keys shared by every level and by both sides of each join.
   */
  var baseGroupByColumns : Seq[String] = Seq.empty

  /**
   * How many distinct variantDate values, newest first, the exports keep.
   */
  var latestUniqueDatesDuration : Int = _

  val spark = SparkConfig.getSparkSession()
  // Lets the parquet rereads in save combine files whose column sets differ, as partitions
  // appended over several runs may.
  spark.conf.set("spark.sql.parquet.mergeSchema", "true")

  /** JDBC uri of the MySQL database that the dashboard tables are pushed to */
  var mySQLURI: String = _

  override def setArguments(): Unit = {
    // JDBC URL used by every MySQL push in save.
    mySQLURI = setArgument("mysql_connection_uri", mySQLConnectionURI)
    initVariantMetricsPath = setArgument("init_variant_metrics_path", SimilarsVariantsMetricsINIT)

    // Both folder names default to the same value but are read under different dated roots.
    gaVariantItemDateMapFolderName = setArgument("ga_variant_item_date_map_folder_name", "gaVariantItemDateMapDF")
    rawGaVariantItemDateMapFolderName = setArgument("raw_ga_variant_item_date_map_folder_name", "gaVariantItemDateMapDF")

    // Defaults to 14 dates.
    latestUniqueDatesDuration = setArgument("latest_unique_dates_duration",14)

    // Both inputs take the same date value, so a stored value X gives ".../date=X" under each
    // root; stripSuffix avoids a doubled slash when the configured root ends in "/".
    variantMetricsIntermediateDir = setInputPath("processed_ga_variant_item_path",taskConfigs).stripSuffix("/") + "/date="+HdfsUtils.getObject(initVariantMetricsPath).toString

    //Raw GA Data Paths
    rawGaVariantItemPath = setInputPath("raw_ga_variant_item_path",taskConfigs).stripSuffix("/") + "/date="+HdfsUtils.getObject(initVariantMetricsPath).toString

    // If either dated folder is missing the task is flagged to skip, since load would otherwise
    // read a path that is not there.
    if(!HdfsUtils.existPath(variantMetricsIntermediateDir) || !HdfsUtils.existPath(rawGaVariantItemPath) ) _skipTask = true

  }

  override def load(): Unit = {
    // Each input is read from a named subfolder of its dated directory.
    gaVariantItemDateMapDF = ParquetToDF.getDF(variantMetricsIntermediateDir+"/"+gaVariantItemDateMapFolderName)

    //RawGA
    rawGaVariantItemDateMapDF = ParquetToDF.getDF(rawGaVariantItemPath+"/"+rawGaVariantItemDateMapFolderName)

  }

  override def doTransformations(): Unit = {
    // These four keys join the two sides at every level; each level adds its own keys to both
    // groupings and to the join.
    baseGroupByColumns = Seq("variantDate", "variantId", "correspondingVariant","variantDescription")
    //Computing Funnel Realted Columns Using Processed GA Data
    funnelRelatedColumns = Seq("pdp_similar_click","atc","ty",
      "Total_Users_pdp_similar_click","Total_Users_atc","Total_Users_ty",
      "pdp_sessions_actual","Total_Users_pdp_session",
      "PDP_SIMILAR_CLICK_PER_PDP_SESSION_ACTUAL","ATC_PER_SIMILAR_CLICK","TY_PER_ATC","TY_PER_PDP_SESSION_ACTUAL","TY_PER_PDP_SIMILAR_CLICK","ATC_PER_PDP_SESSION_ACTUAL",
      "USER_Click_to_ATC","User_ATC_to_TY")

    // Processed counts are grouped with processedGaDateFolder and raw session counts with
    // gaDateColumn; neither date column is a join key, so both survive. The outer join keeps
    // groups seen on one side only, leaving the other side's counts null, and any ratio built from
    // a null count is then null.
    funnelAtVariantLevelDF = computeFunnelUsingProcessedGaData(gaVariantItemDateMapDF,baseGroupByColumns ++ Seq("processedGaDateFolder")).join(computePDPSessionsActualFromRawGaData(rawGaVariantItemDateMapDF,baseGroupByColumns ++ Seq("gaDateColumn")),baseGroupByColumns,"outer" )
    funnelAtVariantLevelDF = computeFunnelRelatedDerivedColumns(funnelAtVariantLevelDF)

    // Brick level adds similargrouplevel, l1name and brickname to both sides and to the join.
    funnelAtBrickIDLevelDF = computeFunnelUsingProcessedGaData(gaVariantItemDateMapDF,baseGroupByColumns ++ Seq("processedGaDateFolder","similargrouplevel","l1name","brickname")).join(computePDPSessionsActualFromRawGaData(rawGaVariantItemDateMapDF,baseGroupByColumns ++ Seq("gaDateColumn","similargrouplevel","l1name","brickname")),baseGroupByColumns ++ Seq("similargrouplevel","l1name","brickname"),"outer" )
    funnelAtBrickIDLevelDF = computeFunnelRelatedDerivedColumns(funnelAtBrickIDLevelDF)

    // L1 level adds only l1name, so counts for all bricks under one L1 are combined.
    funnelAtL1LevelDF = computeFunnelUsingProcessedGaData(gaVariantItemDateMapDF,baseGroupByColumns ++ Seq("processedGaDateFolder","l1name")).join(computePDPSessionsActualFromRawGaData(rawGaVariantItemDateMapDF,baseGroupByColumns ++ Seq("gaDateColumn","l1name")),baseGroupByColumns ++ Seq("l1name"),"outer" )
    funnelAtL1LevelDF = computeFunnelRelatedDerivedColumns(funnelAtL1LevelDF)

    // Brand level groups both sides by itemBrandName as well.
    funnelAtItemBrandNameLevelDF = computeFunnelUsingProcessedGaData(gaVariantItemDateMapDF,baseGroupByColumns ++ Seq("processedGaDateFolder","itemBrandName")).join(computePDPSessionsActualFromRawGaData(rawGaVariantItemDateMapDF,baseGroupByColumns ++ Seq("gaDateColumn","itemBrandName")),baseGroupByColumns ++ Seq("itemBrandName"),"outer" )
    funnelAtItemBrandNameLevelDF = computeFunnelRelatedDerivedColumns(funnelAtItemBrandNameLevelDF)

    // These export lists are filled here but read only in save, so save depends on
    // doTransformations having run first.
    brickIdLevelAggColumns = baseGroupByColumns ++ Seq("processedGaDateFolder","gaDateColumn","similargrouplevel","l1name","brickname")
    variantIdLevelAggColumns = baseGroupByColumns ++ Seq("processedGaDateFolder","gaDateColumn")
    l1LevelAggColumns = baseGroupByColumns ++ Seq("processedGaDateFolder","gaDateColumn","l1name")

    brandLevelAggColumns = baseGroupByColumns ++ Seq("processedGaDateFolder","gaDateColumn","itemBrandName")
  }
  /**
   * Writes the four levels, then builds and pushes the latest-date exports per level in the order
   * brick, L1, variant, brand.
   */
  override def save(): Unit = {
    //Writes Funnel related Data corresponding to Each Brick Id of Variants for a particular date to HDFS
    val listOfDatesInfunnelAtBrickIDLevelDF = funnelAtBrickIDLevelDF.select(col("variantDate").cast("String")).distinct().collect().map(_.getString(0)).toSeq
    // The four output roots, gathered so each date partition can be cleared under all of them.
    var listOfOutputPaths =Array(setOutputPath("funnel_at_brickid_level","funnelAtBrickIDLevelDF",taskConfigs),setOutputPath("funnel_at_variant_level","funnelAtVariantLevelDF",taskConfigs),setOutputPath("funnel_at_l1_level","funnelAtL1LevelDF",taskConfigs),setOutputPath("funnel_at_brandname_level","funnelAtItemBrandNameLevelDF",taskConfigs))

    //Deleting Partitions if Already Exist
    listOfDatesInfunnelAtBrickIDLevelDF.foreach(date =>{
      // Dates come from the brick-level result only and are cleared under every output root;
      // deleting first lets the Append writes below replace a rerun date instead of duplicating
      // its rows.
      listOfOutputPaths.foreach(path =>{
        var datePath = path+"/variantDate="+date
        if(HdfsUtils.existPath(datePath))
          HdfsUtils.delete(datePath)
      })
    })

    // Brick output is partitioned by date, then similargrouplevel; the other levels use
    // correspondingVariant, l1name or itemBrandName as their second partition column.
    DFToParquet.putDF(setOutputPath("funnel_at_brickid_level","funnelAtBrickIDLevelDF",taskConfigs),funnelAtBrickIDLevelDF,SaveMode.Append,partitionColumns = Array("variantDate","similargrouplevel"))

    DFToParquet.putDF(setOutputPath("funnel_at_variant_level","funnelAtVariantLevelDF",taskConfigs),funnelAtVariantLevelDF,SaveMode.Append,partitionColumns = Array("variantDate","correspondingVariant"))

    DFToParquet.putDF(setOutputPath("funnel_at_l1_level","funnelAtL1LevelDF",taskConfigs),funnelAtL1LevelDF,SaveMode.Append,partitionColumns = Array("variantDate","l1name"))

    DFToParquet.putDF(setOutputPath("funnel_at_brandname_level","funnelAtItemBrandNameLevelDF",taskConfigs),funnelAtItemBrandNameLevelDF,SaveMode.Append,partitionColumns = Array("variantDate","itemBrandName"))

    //Aggregation at Each level over Latest X Dates

    //Defining Different Group By Columns at Different Levels for Use Later
    val baseColumns = Seq("variantDate","correspondingVariant","variantDescription")

    val groupByColumnsAtVariantLevel = Seq()
    // Join columns are baseColumns without variantDescription plus the level's group-by keys; all
    // three lists are passed to changeDefaultVariantDescription.
    val joinColumnsAtVariantLevel = baseColumns.filter(_ != "variantDescription")

    val groupByColumnsAtBrickIDLevel = Seq("similargrouplevel","l1name","brickname")
    val joinColumnsAtBrickIDLevel = baseColumns.filter(_ != "variantDescription") ++ groupByColumnsAtBrickIDLevel

    val groupByColumnsAtL1Level = Seq("l1name")
    val joinColumnsAtL1Level = baseColumns.filter(_ != "variantDescription") ++ groupByColumnsAtL1Level

    val groupByColumnsAtBrandLevel = Seq("itemBrandName")
    val joinColumnsAtBrandLevel = baseColumns.filter(_ != "variantDescription") ++ groupByColumnsAtBrandLevel

    //AtBrickIDLevel

    aggFunnelAtBrickIDLevel = ParquetToDF.getDF(setOutputPath("funnel_at_brickid_level","funnelAtBrickIDLevelDF",taskConfigs))

    // The reread covers every date ever written under this root, not only this run's.
    aggFunnelAtBrickIDLevel = changeDefaultVariantDescription(aggFunnelAtBrickIDLevel,baseColumns,groupByColumnsAtBrickIDLevel,joinColumnsAtBrickIDLevel)

    // Takes the newest dates from the brick-level history; with 20 stored dates and the default
    // 14, the 14 most recent are kept. The same list filters all four levels, so they export one
    // common window.
    val latestNDates = aggFunnelAtBrickIDLevel.select("variantDate").distinct().orderBy(desc("variantDate")).limit(latestUniqueDatesDuration).collect().map(_.getAs[Date]("variantDate")).toSeq

    // coalesce(1) yields a single CSV file, sorted by date, variant, then brick.
    DFToCSV.putDF(setOutputPath("agg_funnel_metrics_brick_path","aggFunnelMetricsTillDateByBrickIdLevel",taskConfigs),
      aggFunnelAtBrickIDLevel
        .filter(col("variantDate").isin(latestNDates:_*))
        .select((brickIdLevelAggColumns ++ funnelRelatedColumns).map(c => col(c)): _*)
        .sort(col("variantDate"),col("correspondingVariant"),col("similargrouplevel")).coalesce(1))

    //Writing to MYSQL

    try{
      // The push reads back the CSV just written, so the table receives the exported columns and
      // the latest-date filter.
      aggFunnelAtBrickIDLevel = CSVToDF.getDF(setOutputPath("agg_funnel_metrics_brick_path","aggFunnelMetricsTillDateByBrickIdLevel",taskConfigs))

      // With overwrite mode and truncate true, Spark empties the existing table and reinserts
      // instead of dropping it; numPartitions caps parallel JDBC connections at 10, and
      // rewriteBatchedStatements asks the MySQL driver to send inserts in batches.
      aggFunnelAtBrickIDLevel.write
        .option("truncate", "true")
        .format("jdbc")
        .option("url", mySQLURI)
        .option("dbtable", "AJIOB2C.aggFunnelMetricsTillDateByBrickIdLevel")
        .option("driver", "com.mysql.jdbc.Driver")
        .option("numPartitions", 10)
        .option("rewriteBatchedStatements", true)
        .mode("overwrite")
        .save()
    }catch {
      // A failed push is printed and swallowed, so the remaining levels still export.
      case e: Exception =>  println("Exception during  push of aggFunnelMetricsTillDateByBrickIdLevel to MySQL Table")
                            println(e)
    }

    //L1Level
    aggFunnelAtL1Level = ParquetToDF.getDF(setOutputPath("funnel_at_l1_level","funnelAtL1LevelDF",taskConfigs))

    // L1 level repeats the brick steps with l1name as its only group-by key.
    aggFunnelAtL1Level = changeDefaultVariantDescription(aggFunnelAtL1Level,baseColumns,groupByColumnsAtL1Level,joinColumnsAtL1Level)

    // L1 rows are sorted by date, variant, then l1name.
    DFToCSV.putDF(setOutputPath("agg_funnel_metrics_l1_path","aggFunnelMetricsTillDateByL1Level",taskConfigs),
      aggFunnelAtL1Level
        .filter(col("variantDate").isin(latestNDates:_*))
        .select((l1LevelAggColumns ++ funnelRelatedColumns).map(c => col(c)): _*)
        .sort(col("variantDate"),col("correspondingVariant"),col("l1name")).coalesce(1))

    try{
      aggFunnelAtL1Level = CSVToDF.getDF(setOutputPath("agg_funnel_metrics_l1_path","aggFunnelMetricsTillDateByL1Level",taskConfigs))

      aggFunnelAtL1Level.write
        .option("truncate", "true")
        .format("jdbc")
        .option("url", mySQLURI)
        .option("dbtable", "AJIOB2C.aggFunnelMetricsTillDateByL1Level")
        .option("driver", "com.mysql.jdbc.Driver")
        .option("numPartitions", 10)
        .option("rewriteBatchedStatements", true)
        .mode("overwrite")
        .save()
    }catch {
      case e: Exception =>  println("Exception during  push of aggFunnelMetricsTillDateByL1Level to MySQL Table")
        println(e)
    }

    //ATVariantLevel
    aggFunnelAtVariantLevel = ParquetToDF.getDF(setOutputPath("funnel_at_variant_level","funnelAtVariantLevelDF",taskConfigs))

    // Variant level passes an empty group-by list, so its join columns are only variantDate and
    // correspondingVariant.
    aggFunnelAtVariantLevel = changeDefaultVariantDescription(aggFunnelAtVariantLevel,baseColumns,groupByColumnsAtVariantLevel,joinColumnsAtVariantLevel)

    // Variant rows are sorted by date, then variant.
    DFToCSV.putDF(setOutputPath("agg_funnel_metrics_variant_path","aggFunnelMetricsTillDateByVariantLevel",taskConfigs),
      aggFunnelAtVariantLevel
        .filter(col("variantDate").isin(latestNDates:_*))
        .select((variantIdLevelAggColumns ++ funnelRelatedColumns).map(c => col(c)): _*)
        .sort(col("variantDate"),col("correspondingVariant")).coalesce(1))

    try{

      aggFunnelAtVariantLevel = CSVToDF.getDF(setOutputPath("agg_funnel_metrics_variant_path","aggFunnelMetricsTillDateByVariantLevel",taskConfigs))

      aggFunnelAtVariantLevel.write
        .option("truncate", "true")
        .format("jdbc")
        .option("url", mySQLURI)
        .option("dbtable", "AJIOB2C.aggFunnelMetricsTillDateByVariantLevel")
        .option("driver", "com.mysql.jdbc.Driver")
        .option("numPartitions", 10)
        .option("rewriteBatchedStatements", true)
        .mode("overwrite")
        .save()
    }catch {
      case e: Exception =>  println("Exception during  push of aggFunnelMetricsTillDateByVariantLevel to MySQL Table")
        println(e)
    }

    //AtBrandLevel

    aggFunnelAtItemBrandNameLevel = ParquetToDF.getDF(setOutputPath("funnel_at_brandname_level","funnelAtItemBrandNameLevelDF",taskConfigs))

    // Brand level repeats the same steps with itemBrandName as its key.
    aggFunnelAtItemBrandNameLevel = changeDefaultVariantDescription(aggFunnelAtItemBrandNameLevel,baseColumns,groupByColumnsAtBrandLevel,joinColumnsAtBrandLevel)

    DFToCSV.putDF(setOutputPath("agg_funnel_metrics_brandname_path","aggFunnelMetricsTillDateByBrandNameLevel",taskConfigs),
      aggFunnelAtItemBrandNameLevel.filter(col("variantDate").isin(latestNDates: _*))
        .select((brandLevelAggColumns ++ funnelRelatedColumns).map(c => col(c)): _*)
        .sort(col("variantDate"), col("correspondingVariant"), col("itemBrandName")).coalesce(1))

    try{

      aggFunnelAtItemBrandNameLevel = CSVToDF.getDF(setOutputPath("agg_funnel_metrics_brandname_path","aggFunnelMetricsTillDateByBrandNameLevel",taskConfigs))

      aggFunnelAtItemBrandNameLevel.write
        .option("truncate", "true")
        .format("jdbc")
        .option("url", mySQLURI)
        .option("dbtable", "AJIOB2C.aggFunnelMetricsTillDateByBrandNameLevel")
        .option("driver", "com.mysql.jdbc.Driver")
        .option("numPartitions", 10)
        .option("rewriteBatchedStatements", true)
        .mode("overwrite")
        .save()
    }catch {
      case e: Exception =>  println("Exception during  push of aggFunnelMetricsTillDateByBrandNameLevel to MySQL Table")
        println(e)
    }
  }

  /**
   * This function is used for computing those funnel metrics which are resolved
   * using processed GA Data like pdp_similar_click,atc,ty and the distinct users at each step
   * @param df : Processed GA Data with variant level keys extracted and no grouping. (gaVariantItemDateMapDF:DataFrame)
   * @param groupByColumns : Seq of Columns which we have to apply while grouping and then aggregating
   * @return
   */
  def computeFunnelUsingProcessedGaData(df: DataFrame, groupByColumns: Seq[String]): DataFrame = {


    // when without otherwise gives null where the condition fails, and countDistinct skips nulls,
    // so each count covers only matching rows. Example: rows s1 with clicks 2, s1 with clicks 0
    // and s2 with clicks 0 give pdp_similar_click 1.
    df.groupBy(groupByColumns.map(col(_)): _*).agg(
      countDistinct(when(col("clicks") > 0, col("sessionId"))).as("pdp_similar_click"),
      countDistinct(when(col("isClickedToATC"), col("sessionId"))).as("atc"),
      countDistinct(when(col("isClickedToPurchase"), col("sessionId"))).as("ty"),

      // Distinct Users at each level
      countDistinct(when(col("clicks") > 0,col("fullVisitorId"))).as("Total_Users_pdp_similar_click"),
      countDistinct(when(col("isClickedToATC"),col("fullVisitorId"))).as("Total_Users_atc"),
      countDistinct(when(col("isClickedToPurchase"),col("fullVisitorId"))).as("Total_Users_ty")
    )
  }

  /**
   * This method for computing PDP session Actuals i.e Pure PDP sessions from Raw GA session.
   * @param df :  Raw GA Data
   * @param groupByColumns : Seq of Columns to group by before counting sessions and users
   * @return
   */
  def computePDPSessionsActualFromRawGaData(df: DataFrame, groupByColumns: Seq[String]): DataFrame = {
    // Visitor identity here is the part of sessionId before its first "-", so "a-b" counts as
    // visitor "a" and a sessionId without "-" counts whole; the inner alias does not name the
    // output column.
    df.groupBy(groupByColumns.map(col(_)): _*)
      .agg(
        countDistinct(col("sessionId")).as("pdp_sessions_actual"),
        countDistinct(split(col("sessionId"),"-").getItem(0).as("fullVisitorId")).as("Total_Users_pdp_session")
    )
  }

  /**
   * This function is used for computing Derived Funnel columns from Base Funnel Columns
   * @param df : DataFrame with base funnel columns i.e pdp_similar_click,atc,ty,pdp_sessions_actual
   * @return
   */
  def computeFunnelRelatedDerivedColumns(df: DataFrame): DataFrame = {
    // Each ratio divides two counts on the same row; atc 3 over pdp_similar_click 12 gives
    // ATC_PER_SIMILAR_CLICK 0.25. A count left null by the outer join makes every ratio using it
    // null.
    df
      .withColumn("PDP_SIMILAR_CLICK_PER_PDP_SESSION_ACTUAL", col("pdp_similar_click") / col("pdp_sessions_actual"))
      .withColumn("ATC_PER_SIMILAR_CLICK", col("atc") / col("pdp_similar_click"))
      .withColumn("TY_PER_ATC", col("ty") / col("atc"))
      .withColumn("TY_PER_PDP_SESSION_ACTUAL", col("ty") / col("pdp_sessions_actual"))
      .withColumn("TY_PER_PDP_SIMILAR_CLICK", col("ty") / col("pdp_similar_click"))
      .withColumn("ATC_PER_PDP_SESSION_ACTUAL", col("atc") / col("pdp_sessions_actual"))

      // Click to ATC is ATC Users/Click Users
      .withColumn("USER_Click_to_ATC",col("Total_Users_atc")/col("Total_Users_pdp_similar_click"))
      // ATC to TY is TY Users/ATC Users
      .withColumn("User_ATC_to_TY",col("Total_Users_ty")/col("Total_Users_atc"))
  }

}
