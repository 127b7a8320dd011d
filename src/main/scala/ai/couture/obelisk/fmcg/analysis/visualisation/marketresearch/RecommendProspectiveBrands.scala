package ai.couture.obelisk.fmcg.analysis.visualisation.marketresearch

import ai.couture.obelisk.Utils.{calculateJSDivergence, createEmptyColumns, generateCumulativeArrays}
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.DataFrameUtil.persistToHDFS
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES.{REVENUE, _}
import ai.couture.obelisk.fmcg.etl.TableCatalogs.ANALYSIS_FRACTION_SCHEMA
import ai.couture.obelisk.fmcg.utils.Commons
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{Column, DataFrame}

object RecommendProspectiveBrands extends ArgumentsSetterUtils with BaseBlocks {
  
  private val tempDir: String = Commons.setTempDir(this.getClass)

  /**
    * This method sets the arguments received from the task configuration into variables.
    */
  override def setArguments(): Unit = {
    startDate = setArgument("start_date", "none").toLowerCase
    endDate = setArgument("end_date", "none").toLowerCase
    brandLevelMaxSimilarity = setArgument("brand_level_max_similarity", 0.95)
    categoryLevels = setArgument("category_levels", INT_CATEGORY_COLUMNS)
    // The default has one 0.95 per level, so categoryLevels must be set on the line above first.
    categoryLevelMaxSimilarity = setArgument("category_levels_max_similarity", Array.fill(categoryLevels.length)(0.95))

    // Dates compare as strings, so ordering is lexicographic and both bounds must share one
    // fixed-width format; "none" leaves that side open.
    require(startDate == "none" || endDate == "none" || startDate <= endDate)
    // Thresholds pair with levels by position, so the two arrays must have equal length.
    require(categoryLevels.isEmpty || categoryLevels.length == categoryLevelMaxSimilarity.length)
  }

  private val spark = SparkConfig.getSparkSession()
  private val sc = spark.sparkContext
  private var aggIntSales: DataFrame = _
  private var aggExtSales: DataFrame = _
  private var combinedSales: DataFrame = _
  private var prospectiveBrands: DataFrame = _
  private var prospectiveBrandFractions: DataFrame = _
  private var allLevelsProspectiveBrandCatsDF: DataFrame = _
  private var brandLevelMaxSimilarity: Double = _
  private var startDate: String = _
  private var endDate: String = _
  private var categoryLevels: Array[String] = _
  private var categoryLevelMaxSimilarity: Array[Double] = _

  /**
    * This is the method where all Input DataFrames are loaded and restricted to the requested date range and to the
    * regions present in the internal sales.
    */
  def load(): Unit = {
    import spark.implicits._
    aggIntSales = ParquetToDF.getDF(setInputPath("agg_internal_sales"))
      .transform(applyDateRangeFilter(startDate, endDate))

    // Regions are collected to the driver; if there are no internal sales the list is empty and
    // both later filters drop every row.
    val filterRegions = aggIntSales.select(REGION).distinct.as[String].collect
    aggExtSales = ParquetToDF.getDF(setInputPath("agg_external_sales"))
      .transform(applyDateRangeFilter(startDate, endDate))
      .filter(col(REGION).isin(filterRegions: _*))

    combinedSales = ParquetToDF.getDF(setInputPath("combined_sales"))
      .transform(applyDateRangeFilter(startDate, endDate))
      .filter(col(REGION).isin(filterRegions: _*))
  }

  /**
    * This is where all the data is joined/transformed to create the outputDF that will be written to persistence.
    */
  def doTransformations(): Unit = {
    /*
    Discover prospective brands i.e. brands whose JS similarity score between external sales distribution across
    regions and internal sales distribution across regions is at most the allowed maximum.
     */
    // Get the sales of each brand in each region both from internal and external data over the entire time period
    val trueIntBrandSales = aggIntSales.groupBy(BRAND_NAME, REGION, MONTH).agg(sum(REVENUE).as(REVENUE))
    val trueExtBrandSales = aggExtSales.groupBy(BRAND_NAME, REGION, MONTH).agg(sum(EXT_REVENUE).as(EXT_REVENUE))

    // The outer join keeps brand-region-month rows present in either source.
    val brandRegionalIntSales = trueIntBrandSales.join(trueExtBrandSales, Seq(BRAND_NAME, REGION, MONTH), "outer")
      .na.fill(0.0, Seq(EXT_REVENUE, REVENUE))
      .groupBy(BRAND_NAME, REGION).agg(sum(EXT_REVENUE).as(EXT_REVENUE), sum(REVENUE).as(REVENUE))
      .transform(persistToHDFS(tempDir + "brandRegionalSales", _))

    // Brands with zero total on either side are dropped, since their fractions would all be zero.
    val (brandLevelJSDivergence, brandLevelFractionDF) = calculateJSDivAtLevel(levelGroup = Array(BRAND_NAME), filterOnlyNonZeroSales = true)(brandRegionalIntSales)
    // With log base 2 the divergence lies in [0, 1], so a lower similarity means the regional
    // distributions differ more.
    prospectiveBrands = brandLevelJSDivergence.filter(col(SIMILARITY) <= brandLevelMaxSimilarity).repartition(210)
      .transform(persistToHDFS(tempDir + "prospectiveBrands", _))

    prospectiveBrandFractions = brandLevelFractionDF.join(prospectiveBrands, Seq(BRAND_NAME))

    /* Calculate the brandRegionalSales for each internal category i.e. the sales of each brand in each region
     for each category calculated over the entire time period.
    */
    val brandRegionalSales =
      combinedSales.join(prospectiveBrands.select(BRAND_NAME), Seq(BRAND_NAME))
        .groupBy(BRAND_NAME, REGION +: INT_CATEGORY_COLUMNS: _*)
        .agg(sum(EXT_REVENUE).as(EXT_REVENUE), sum(REVENUE).as(REVENUE))

    /*
      Jensen-Shannon Divergence algorithm,
      1. First for each category group that we want to analyse the brand at,
      2. We calculate the revenue fractions both internal and external at each category level.
      3. Then we calculate the JS Divergence between the revenue fractions and create a similarity score.
      4. Then we keep the brands that have a similarity score at most the max allowed similarity score.
    */
    if (categoryLevels.isEmpty) {
      // An empty frame with the output schema still lets save() write both outputs.
      allLevelsProspectiveBrandCatsDF = spark.createDataFrame(sc.emptyRDD[org.apache.spark.sql.Row], ANALYSIS_FRACTION_SCHEMA)
        .withColumn(LEVEL, lit(""))
        .select(Array(col(LEVEL)) ++ ANALYSIS_FRACTION_SCHEMA.map(c => col(c.name)): _*)
    } else {
      // BRAND_NAME leads every group so each score is computed per brand.
      val levels = generateCumulativeArrays(categoryLevels).map(BRAND_NAME +: _)
      val mergeColumns = ANALYSIS_FRACTION_SCHEMA.map(_.name)
      val mergeSchema = ANALYSIS_FRACTION_SCHEMA.map(column => (column.name, column.dataType)).toMap

      // The potential improvement is the external share over the internal share, e.g. 0.3 / 0.1 =
      // 3.0. A zero internal share gives null, filled with 1e9 so it ranks first. A group survives
      // only if some row's ratio exceeds 1.
      allLevelsProspectiveBrandCatsDF =
        (levels zip categoryLevelMaxSimilarity).map { case (level, maxSimilarity) =>
          val (jsDivergenceDF, fractionDF) = calculateJSDivAtLevel(level)(brandRegionalSales)

          // A null similarity is kept explicitly, since a null comparison alone would drop the
          // row.
          val thresholdJSDivergenceDF = jsDivergenceDF
            .filter(col(SIMILARITY) <= maxSimilarity || col(SIMILARITY).isNull)

          /* TotalRev > 0 & TotalExtRev <= 0 will result in 0 potential improvement, so we remove such entries as we
             would not want to recommend categories with no external sales history as prospective.
           */
          fractionDF
            .filter(!(col(TOTAL_REVENUE) > 0.0 && col(TOTAL_EXT_REVENUE) <= 0.0))
            .join(thresholdJSDivergenceDF, level)
            .withColumn(POT_IMPROV, col(EXT_REVENUE_FRACTION) / col(REVENUE_FRACTION))
            .na.fill(1e9, Seq(POT_IMPROV))
            .transform(createEmptyColumns(_, mergeColumns, mergeSchema))
            .withColumn(LEVEL, lit(level.last))
            .select(Array(col(LEVEL)) ++ mergeColumns.map(col): _*)
            .transform(persistToHDFS(tempDir + s"allLevelsProspectiveBrandCatsDF/${level.last}", _))
        }.reduce(_ union _)
        .withColumn("max_potential_improvement",
          max("potential_improvement").over(Window.partitionBy(LEVEL, BRAND_NAME +: INT_CATEGORY_COLUMNS: _*)))
        .filter(col("max_potential_improvement") > 1).drop("max_potential_improvement")
    }
  }

  /**
    * This method is responsible for writing all the DataFrames that were created by the doTransformations() method on
    * to persisted storage.
    */
  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("prospective_brands_fractions", "ProspectiveBrandFractions"), prospectiveBrandFractions)

    DFToParquet.putDF(setOutputPath("all_levels_prospective_brand_categories", "AllLevelsProspectiveBrandCatsDF"), allLevelsProspectiveBrandCatsDF.repartition(210))

    // This runs last because the frames being written were persisted under tempDir.
    HdfsUtils.delete(tempDir)
  }

  private def applyDateRangeFilter(startDate: String, endDate: String)(data: DataFrame): DataFrame = {
    // Both bounds are inclusive.
    val lowerValueFilter: Column = if (startDate == "none") lit(true) else col(MONTH) >= startDate
    val upperValueFilter: Column = if (endDate == "none") lit(true) else col(MONTH) <= endDate
    data.filter(lowerValueFilter && upperValueFilter)
  }

  /* fillMissing function adds rows for missing category-region tuples.
     For a level say [brand_name, category_level1, region]
     If a row with some category-region tuple is missing,
     This function would add a row and fill the row's revenue_amount & ext_revenue_amount with zeros.
  */
  private def fillMissing(levelGroup: Array[String],
                          fractionXAxisColumn: String)(data: DataFrame): DataFrame = {
    // Every distinct group is crossed with every x-axis value seen anywhere in the frame, not only
    // within that group. For example, 2 brands and 3 regions give 6 tuples; if 4 exist, 2 zero
    // rows are added.
    val allTuples = data.select(levelGroup.map(col): _*).distinct
      .crossJoin(data.select(fractionXAxisColumn).distinct)

    allTuples
      .join(data, levelGroup :+ fractionXAxisColumn, "left_anti")
      .withColumn(REVENUE, lit(0.0))
      .withColumn(EXT_REVENUE, lit(0.0))
      .select(data.columns.map(col): _*)
      .transform(persistToHDFS(tempDir + s"calculateJSDivAtLevel/fillMissing/temp/${levelGroup.mkString("_")}", _))
      .union(data)
  }

  /**
   * Returns the per-group divergence and the per-row fractions. Fractions are shares of the group
   * total, e.g. revenues 30 and 70 give 0.3 and 0.7. A zero total divides to null, which is filled
   * with 0.0.
   */
  private def calculateJSDivAtLevel(levelGroup: Array[String],
                                    fractionXAxisColumn: String = REGION,
                                    filterOnlyNonZeroSales: Boolean = false)
                                   (data: DataFrame): (DataFrame, DataFrame) = {
    val levelString = levelGroup.mkString("_")
    val groupColumns = levelGroup :+ fractionXAxisColumn
    var fractionDF = data
      .groupBy(groupColumns.map(col): _*)
      .agg(sum(EXT_REVENUE).as(EXT_REVENUE), sum(REVENUE).as(REVENUE))
      .transform(persistToHDFS(tempDir + s"calculateJSDivAtLevel/$levelString", _))

      /* fillMissing function adds rows for missing category-region tuples.
        For a level say [brand_name, category_level1, region]
        If a row with some category-region tuple is missing,
        This function would add a row and fill the row's revenue_amount & ext_revenue_amount with zeros.
      */
      .transform(fillMissing(levelGroup, fractionXAxisColumn))
      .transform(persistToHDFS(tempDir + s"calculateJSDivAtLevel/fillMissing/$levelString", _))

      .withColumn(TOTAL_REVENUE, sum(REVENUE).over(Window.partitionBy(levelGroup.head, levelGroup.tail: _*)))
      .withColumn(TOTAL_EXT_REVENUE, sum(EXT_REVENUE).over(Window.partitionBy(levelGroup.head, levelGroup.tail: _*)))

      .withColumn(REVENUE_FRACTION, col(REVENUE) / col(TOTAL_REVENUE))
      .withColumn(EXT_REVENUE_FRACTION, col(EXT_REVENUE) / col(TOTAL_EXT_REVENUE))
      .na.fill(0.0, Seq(REVENUE_FRACTION, EXT_REVENUE_FRACTION))
      .transform(persistToHDFS(tempDir + s"calculateJSDivAtLevel/revenueFraction/$levelString", _))

    // This is applied after the fractions are computed, so the returned fractionDF also loses
    // those groups.
    if (filterOnlyNonZeroSales)
      fractionDF = fractionDF.filter(col(TOTAL_REVENUE) > 0 && col(TOTAL_EXT_REVENUE) > 0)

    val jsDivergenceDF =
      fractionDF
        .transform(calculateJSDivergence(levelGroup, REVENUE_FRACTION, EXT_REVENUE_FRACTION,
          logBase = 2.0, outColumn = JS_DIVERGENCE))
        .withColumn(SIMILARITY, lit(1.0) - col(JS_DIVERGENCE))
        .transform(persistToHDFS(tempDir + s"calculateJSDivAtLevel/distributionSimilarity/$levelString", _))

    (jsDivergenceDF, fractionDF)
  }
}
