/*
 * Counts and extracts search-history queries that mention brand names from two scraped CSVs, after
 * keeping only brands listed in a category CSV and absent from the ajioBrands table. load fills
 * object-level vars, and doTransformations splits those brands into ones that have a row in the
 * combined apparel and footwear mappings and ones that do not. It then matches each group against
 * history by exact query, exact token and word-boundary regex, and builds a metrics table that
 * save writes out with the matched rows. All state lives in shared vars, so the methods must run
 * as load, doTransformations, save; an earlier save finds null frames.
 */
package ai.couture.obelisk.search.deprecated.brandsubstitution

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.FloatType

/**
 * What it Does: It identifies the Myntra-Brand-Names (mapped and missed ones that are not ajio brands) in the History-Queries
 * and writes the matching history queries along with count metrics.
 */

object IdentifyMyntraBrandNamesInHistoryQueries extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Every frame and list below starts as null and is assigned only inside load or
   * doTransformations.
   */
  var historyDF: DataFrame = _
  var mapDF: DataFrame = _
  var ansDF: DataFrame = _
  /**
   * The e*df frames hold history rows joined to a brand, one frame per matching strategy; final_df
   * and final_mis_df are their de-duplicated unions.
   */
  var eqdf, etdf, epdf, emqdf, emtdf, empdf, missedBrands, final_df, final_mis_df: DataFrame = _
  var mapBrandNamesInHistory, misBrandNamesInHistory, mapBrandNamesInHistorySingle, mapBrandNamesInHistoryMulti, misBrandNamesInHistorySingle,
  misBrandNamesInHistoryMulti: DataFrame = _
  /**
   * hist_list holds the (label, count) rows that become ansDF; metrics_list is only an alias for
   * it, and dist_list is never assigned here.
   */
  var metrics_list, dist_list, hist_list: Seq[(String, Long)] = _
  var history_path_taken: String = _

  var myntramenDF: DataFrame = _
  var myntrawomenDF: DataFrame = _
  var totalBrandsFromCatgCSV: DataFrame = _
  var ajioBrands: DataFrame = _
  var allMyntraBrands: DataFrame = _
  var allValidMyntraBrands: DataFrame = _
  var allValidMyntraBrandsMapped: DataFrame = _
  var allValidMyntraBrandsMissed: DataFrame = _
  var myntraApparelMappings, myntraFootwearMappings: DataFrame = _
  var allValidMyntraBrandsAfterLcase: DataFrame = _
  var allValidMyntraBrandsThatAreinAjio: DataFrame = _
  var allValidMyntraBrandsThatAreNotinAjio: DataFrame = _
  var finalMappings: DataFrame = _
  var joinDF: DataFrame = _

  /**
   * history_path_taken becomes only the label of the first metrics row; the history data itself is
   * read from the separate history_path input.
   */
  override def setArguments(): Unit = {
    history_path_taken = setArgument("history_path_taken", "/data/searchengine/processedHistory/ajio/HistoryQueriesNormalised")
  }

  def load(): Unit = {
    myntramenDF = CSVToDF.getDF(setInputPath("myntra_men_path"))
    myntrawomenDF = CSVToDF.getDF(setInputPath("myntra_women_path"))
    totalBrandsFromCatgCSV = CSVToDF.getDF(setInputPath("catg_csv_path"))
    // The exact-query joins below compare query_lowercase, which is added here as a copy of the
    // query column.
    historyDF = ParquetToDF.getDF(setInputPath("history_path")).withColumn("query_lowercase", col("query"))
    ajioBrands = ParquetToDF.getDF(setInputPath("ajio_brands_path"))
    myntraApparelMappings = ParquetToDF.getDF(setInputPath("myntra_apparel_final_mappings_path"))
    myntraFootwearMappings = ParquetToDF.getDF(setInputPath("myntra_footwear_final_mappings_path"))
  }

  /**
   * Builds finalMappings, the brand sets and the matched history frames, then computes every count
   * eagerly, so all heavy Spark actions happen here and not in save.
   */
  def doTransformations(): Unit = {
    /*
    After Getting the myntraApparelMappings and myntraFootwearMappings from the BrandSubstitutionModule
    Have to do the same process as we did in IntegrateAjioBSResultsIntoW2R.
     */
    finalMappings = myntraApparelMappings.union(myntraFootwearMappings)
      .withColumn("ajio_l1l3_features", IntegrateAjioBSResultsIntoW2R.convert_array_tilda(col("ajio_l1l3_features")))
      .withColumn("vars", explode(IntegrateAjioBSResultsIntoW2R.zip_cols_array(col("ajio_brands_list"), col("ajio_l1l3_features"))))
      .select(col("myntra_brand"), col("vars._1").alias("ajio_brands_list"), col("vars._2").alias("ajio_l1l3"))
      .withColumn("ajio_brands_list", struct(col("ajio_brands_list").getItem(1).cast(FloatType).alias("attribute_value"), col("ajio_brands_list").getItem(0).alias("attribute_name")))
      .groupBy("myntra_brand")
      .agg(collect_list(col("ajio_brands_list")).as("ajio_brands"), collect_list(col("ajio_l1l3")).as("ajio_l1l3"))
      .withColumn("ajio_brands", to_json(struct(col("ajio_brands"))))
      .withColumn("ajio_l1l3", to_json(struct(col("ajio_l1l3"))))
      .withColumn("pattern", concat(lit("\\b"), col("myntra_brand"), lit("\\b")))

    // Stacks men and women brand columns and counts rows per exact brand spelling, so a brand
    // listed three times in men and once in women gets myntra_brand_count 4.
    allMyntraBrands = myntramenDF.select("brand").union(myntrawomenDF.select("brand")).groupBy("brand").count().withColumnRenamed("count", "myntra_brand_count")
    // A left join followed by a not-null filter acts as an inner join; distinct on catg_brand
    // stops a brand repeated in the category CSV from multiplying rows.
    allValidMyntraBrands = allMyntraBrands.join(totalBrandsFromCatgCSV.select(col("Brand").alias("catg_brand")).distinct(), col("brand") === col("catg_brand"), "left").filter(col("catg_brand").isNotNull).drop("catg_brand")
    // distinct runs over the whole row, so ("ABOF", 3) and ("abof", 1) lower-case to ("abof", 3)
    // and ("abof", 1) and both survive.
    allValidMyntraBrandsAfterLcase = allValidMyntraBrands.withColumn("brand", lower(col("brand"))).distinct()
    // Keeps brands whose lower-cased name equals a brandname; a brandname listed twice in
    // ajioBrands yields two rows for that brand.
    allValidMyntraBrandsThatAreinAjio = allValidMyntraBrandsAfterLcase.join(ajioBrands.select("brandname"), lower(col("brand")) === col("brandname"), "left").filter(col("brandname").isNotNull)
    // The complement of the previous line: rows with no brandname match, with the empty join
    // column dropped.
    allValidMyntraBrandsThatAreNotinAjio = allValidMyntraBrandsAfterLcase.join(ajioBrands.select("brandname"), lower(col("brand")) === col("brandname"), "left").filter(col("brandname").isNull).drop("brandname")

    // The outer join keeps both sides, so the filters below can separate brands with a mapping
    // from brands without one; rows that have only myntra_brand fall out of both filters.
    joinDF = allValidMyntraBrandsThatAreNotinAjio.join(finalMappings, col("brand") === col("myntra_brand"), "outer")
    // Mapped
    allValidMyntraBrandsMapped = joinDF
      .filter(col("brand").isNotNull && col("myntra_brand").isNotNull)
      .withColumn("tokens", split(col("myntra_brand"), " ")).drop("brand")
    // Missed
    allValidMyntraBrandsMissed = joinDF
      .filter(col("brand").isNotNull && col("myntra_brand").isNull)
      .withColumn("tokens", split(col("brand"), " "))
      .withColumn("pattern", concat(lit("\\b"), col("brand"), lit("\\b")))

    // Matching history queries with allValidMyntraBrandsMapped.
    // Exact Query
    eqdf = historyDF.join(allValidMyntraBrandsMapped, col("query_lowercase") === col("myntra_brand"), "left").filter(col("myntra_brand").isNotNull)
    // Exact Token
    etdf = historyDF.join(allValidMyntraBrandsMapped, expr("array_contains(normalized, myntra_brand)")).filter(col("myntra_brand").isNotNull)
    // Mapping Phrase
    epdf = historyDF.join(allValidMyntraBrandsMapped, expr("query rlike pattern")).filter(col("myntra_brand").isNotNull)

    // The three frames are reused by the union, by the metric counts and by save; persisting keeps
    // the regex and array joins from rerunning on each action once the first action has cached
    // them.
    eqdf.persist()
    etdf.persist()
    epdf.persist()

    // union matches columns by position, which works because all three frames are historyDF joined
    // to the same brand frame; dropDuplicates collapses a query found by several strategies for
    // one brand, while a query hitting two brands stays as two rows.
    final_df = eqdf.union(etdf).union(epdf).dropDuplicates()
    final_df.persist()
    // tokens comes from splitting the brand on single spaces, so "levis" has size 1 and goes to
    // the single set while "united colors" has size 2 and goes to the multi set.
    mapBrandNamesInHistory = final_df.select("myntra_brand", "tokens").distinct() // Distinct Myntra-Brand-names
    mapBrandNamesInHistorySingle = mapBrandNamesInHistory.filter(size(col("tokens")) === 1)
    mapBrandNamesInHistoryMulti = mapBrandNamesInHistory.filter(size(col("tokens")) > 1)

    // These counts run before the missed-brand frames are built and feed both the metrics rows and
    // the labels interpolated into them.
    val mapBrandCount = mapBrandNamesInHistory.count()
    val mapBrandCountSingle = mapBrandNamesInHistorySingle.count()
    val mapBrandCountMulti = mapBrandNamesInHistoryMulti.count()

    // Matching history queries with allValidMyntraBrandsMissed.
    // Exact Query
    emqdf = historyDF.join(allValidMyntraBrandsMissed, col("query_lowercase") === col("brand"), "left").filter(col("brand").isNotNull)

    // Exact Token
    emtdf = historyDF.join(allValidMyntraBrandsMissed, expr("array_contains(normalized, brand)")).filter(col("brand").isNotNull)
    // Mapping Phrase
    empdf = historyDF.join(allValidMyntraBrandsMissed, expr("query rlike pattern")).filter(col("brand").isNotNull)
    // Persisted for the same reuse as the mapped-brand frames: the union, the counts below and
    // save all read them.
    emqdf.persist()
    emtdf.persist()
    empdf.persist()
    // Same positional union and de-duplication as final_df, keyed on brand instead of
    // myntra_brand.
    final_mis_df = emqdf.union(emtdf).union(empdf).dropDuplicates()
    final_mis_df.persist()

    misBrandNamesInHistory = final_mis_df.select("brand", "tokens").distinct()
    misBrandNamesInHistorySingle = misBrandNamesInHistory.filter(size(col("tokens")) === 1)
    misBrandNamesInHistoryMulti = misBrandNamesInHistory.filter(size(col("tokens")) > 1)

    val misBrandCount = misBrandNamesInHistory.count()
    val misBrandCountSingle = misBrandNamesInHistorySingle.count()
    val misBrandCountMulti = misBrandNamesInHistoryMulti.count()

    // The session is needed only for its implicits, which give the Seq of tuples the toDF used
    // below.
    val spark = SparkConfig.getSparkSession()
    import spark.implicits._

    // Each count triggers a separate Spark job; the first tuple carries the history path as a
    // label with a placeholder count of 0.
    hist_list = Seq(
      (history_path_taken, 0L),
      ("Total number of History queries: ", historyDF.count()),
      ("Total Number of Brands that are present in the Myntra Men Scraped Csv File", myntramenDF.select("brand").distinct().count()),
      ("Total Number of Brands that are present in the Myntra Women Scraped Csv File", myntrawomenDF.select("brand").distinct().count()),
      ("Total Number of Brands that are present in the Category Csv Files", totalBrandsFromCatgCSV.select("Brand").distinct().count()),
      ("Total valid myntra brands after union of men and women csv files by joining with category_csvfiles brands", allValidMyntraBrands.count()),
      ("Total valid myntra brands after lower_casing and taking the distinct count(eg: cases like ABOF, abof)", allValidMyntraBrandsAfterLcase.count()),
      ("Total valid myntra brands that are already present in ajio brands list", allValidMyntraBrandsThatAreinAjio.count()),
      ("Total valid myntra brands that are not present in ajio brands list", allValidMyntraBrandsThatAreNotinAjio.count()),
      ("Number of Myntra brands(not present in ajio brands list) that we're able to map using Myntra BrandSubstitution Module", allValidMyntraBrandsMapped.count()),
      ("Number of history queries that has exact Query(after-lowercase) match with a mapped myntra brand name ", eqdf.count()),
      ("Number of history queries that has exact Token match with a mapped myntra brand name", etdf.count()),
      ("Number of history queries that has matched with a mapped myntra brand name as a phrase(Using regex match with history query)", epdf.count()),
      ("Overall number of history queries that has myntra-mapped-brandnames in them ", final_df.count()),
      ("Number of myntra-mapped-brandnames that are present in history-queries finally is ", mapBrandCount),
      (s"Number of single tokens myntra-brandnames out of these are ${mapBrandCount} are: ", mapBrandCountSingle),
      (s"Number of multi tokens myntra-brandnames out of these are ${mapBrandCount} are: ", mapBrandCountMulti),
      ("Number of Myntra Brands(not present in ajio brands list) that we're not able to map using Myntra-BrandSubstitution Module", allValidMyntraBrandsMissed.count()),
      ("Number of history queries that has exact Query(after-lowercase) match with a missed myntra brand name ", emqdf.count()),
      ("Number of history queries that has exact Token match with a missed myntra brand name", emtdf.count()),
      ("Number of history queries has matched with a missed myntra brand name as a phrase(Using regex match with history query)", empdf.count()),
      ("Overall number of history queries that has myntra-missed-brandnames in them ", final_mis_df.count()),
      ("Number of myntra-missed-brandnames that are present in history-queries finally is ", misBrandCount),
      (s"Number of single tokens myntra-missed-brandnames out of these are ${misBrandCount} are: ", misBrandCountSingle),
      (s"Number of multi tokens myntra-missed-brandnames out of these are ${misBrandCount} are: ", misBrandCountMulti)
    )

    metrics_list = hist_list
    // Column names here become the header of the metrics CSV.
    ansDF = metrics_list.toDF("metric", "respective_count")

  }

  /**
   * Writes eight history-match outputs plus the metrics file; each frame is coalesced to one
   * partition so every output is a single CSV file.
   */
  def save(): Unit = {

    // setOutputPath takes an argument key and a default; a string suffix is appended to each
    // matched-query path to name a subfolder.
    DFToCSV.putDF(setOutputPath("metrics_path", "metrics"), ansDF.coalesce(1))

    // mapped-history-queries
    DFToCSV.putDF(path = setOutputPath("mapped_his_path", "exactQuery") + "/exactQueryHistoryQueries", eqdf.drop("tokens")
      .withColumn("normalized", to_json(struct(col("normalized")))).coalesce(1), sep = "~")

    DFToCSV.putDF(path = setOutputPath("mapped_his_path", "exactToken") + "/exactTokenHistoryQueries", etdf.drop("tokens")
      .withColumn("normalized", to_json(struct(col("normalized")))).coalesce(1), sep = "~")

    DFToCSV.putDF(path = setOutputPath("mapped_his_path", "MapBrandAsPhrase") + "/MapBrandAsPhraseHistoryQueries", epdf.drop("tokens")
      .withColumn("normalized", to_json(struct(col("normalized")))).coalesce(1), sep = "~")

    DFToCSV.putDF(path = setOutputPath("mapped_his_path", "finalHistoryQueriesMappedBrands") + "/finalHistoryQueriesMappedBrands", final_df.drop("tokens")
      .withColumn("normalized", to_json(struct(col("normalized")))).coalesce(1), sep = "~")

    // missed-history-queries
    DFToCSV.putDF(path = setOutputPath("missed_his_path", "exactQuery") + "/exactQueryHistoryQueries", emqdf.drop("tokens")
      .withColumn("normalized", to_json(struct(col("normalized")))).coalesce(1), sep = "~")

    DFToCSV.putDF(path = setOutputPath("missed_his_path", "exactToken") + "/exactTokenHistoryQueries", emtdf.drop("tokens")
      .withColumn("normalized", to_json(struct(col("normalized")))).coalesce(1), sep = "~")

    DFToCSV.putDF(path = setOutputPath("missed_his_path", "MissedBrandAsPhrase") + "/MissedBrandAsPhraseHistoryQueries", empdf.drop("tokens")
      .withColumn("normalized", to_json(struct(col("normalized")))).coalesce(1), sep = "~")

    DFToCSV.putDF(path = setOutputPath("missed_his_path", "finalHistoryQueriesMissesBrands") + "/finalHistoryQueriesMissedBrands", final_mis_df.drop("tokens")
      .withColumn("normalized", to_json(struct(col("normalized")))).coalesce(1), sep = "~")
  }

}
