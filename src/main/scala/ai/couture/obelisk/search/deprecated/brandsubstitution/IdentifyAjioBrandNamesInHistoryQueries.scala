/*
 * Measures how often old-catalogue brand names that are absent from the new catalogue appear in
 * search history queries, split by whether the brand substitution output mapped them to new
 * brands. load reads the history queries, the brand difference table and the mapping, and reshapes
 * the mapping to one row per old brand with JSON columns and a word-boundary regex.
 * doTransformations matches brands against queries in three ways (whole query, single token,
 * phrase) and gathers labelled counts and distribution statistics. save writes the metrics and
 * every match table as CSV. Each step reads object fields set by the one before, so load must
 * precede doTransformations, which must precede save.
 */
package ai.couture.obelisk.search.deprecated.brandsubstitution

import ai.couture.obelisk.commons.io.{ApplicationArgs, ArgumentsSetterUtils, DFToCSV, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.functions.{avg, col, concat, explode, lit, split, stddev, struct, to_json}
import org.apache.spark.sql.types.FloatType
import org.apache.spark.sql.DataFrame

/*
------------------------------------------------------------------------------------------------------------------------------------
Objective: This Script has all the metrics after mapping ajio-old-catalogue brand names with history-queries.
------------------------------------------------------------------------------------------------------------------------------------
*/

object IdentifyAjioBrandNamesInHistoryQueries extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * History queries; besides query, the code relies on an array column normalized for token
   * matching, and load adds query_lowercase for the whole-query join.
   */
  var historyDF: DataFrame = null
  /**
   * Old-to-new brand comparison; a null new_brand_name marks an old brand absent from the new
   * catalogue, and old_distinctproducts holds its product count.
   */
  var brandsDif:DataFrame=null
  var totalOldBrandsNotInNew:DataFrame =null//used this more in  metric creation
  var mapDF:DataFrame=null //ajioBs predictions
  /**
   * Two-column metric table (metric label, count) built from hist_list followed by dist_list and
   * written by save.
   */
  var ansDF: DataFrame = null
  var eqdf:DataFrame=null //exact query match
  var etdf:DataFrame=null //exact single token match
  var epdf:DataFrame=null //exact phrase match
  var emqdf:DataFrame=null //exact query match for missed brand
  var emtdf:DataFrame=null //exact single token match for missed brand
  var empdf:DataFrame=null //exact phrase match for missed brand
  var missedBrands:DataFrame=null //old brands not mapped by ajio-BS
  var final_df:DataFrame=null //combined df for all matching the brandnames
  var final_mis_df:DataFrame=null //combined df for all matching the missed brandnames

  /**
   * Distinct brands found in at least one history query, with their product count and tokens; the
   * Single and Multi variants below split these by token count.
   */
  var mapBrandNamesInHistory:DataFrame=null
  var misBrandNamesInHistory:DataFrame=null

  var mapBrandNamesInHistorySingle:DataFrame=null
  var mapBrandNamesInHistoryMulti:DataFrame=null
  var misBrandNamesInHistorySingle:DataFrame=null
  var misBrandNamesInHistoryMulti:DataFrame=null
  /**
   * Each entry pairs a label with a count; entries whose label is a path or heading and whose
   * count is 0 act as section headers.
   */
  var metrics_list:Seq[(String,Long)]=null
  var dist_list:Seq[(String,Long)]=null
  var hist_list:Seq[(String,Long)]=null
  /**
   * Threshold that splits brands into those with at least this many distinct products and those
   * below it.
   */
  var productCount:Int = _
  /**
   * Only echoed as the first metrics row, recording which history input was used; load reads
   * history from the history_path setting, not from this value.
   */
  var history_path_taken:String=_

  import org.apache.spark.sql.functions._


  /**
   * Reads both settings from taskConfigs; the second argument of each setArgument call supplies
   * the default.
   */
  override def setArguments(): Unit = {
    productCount= setArgument("product_count",30,taskConfigs)
    history_path_taken=setArgument("history_path_taken","/data/searchengine/processedHistory/ajio/HistoryQueriesNormalised",taskConfigs)
  }

  override def load(): Unit = {

    // query_lowercase is a plain copy of query; the exact-query joins compare against it.
    historyDF = ParquetToDF.getDF(setInputPath("history_path",taskConfigs))
      .withColumn("query_lowercase", col("query"))
    brandsDif=ParquetToDF.getDF(setInputPath("brands_dif_path",taskConfigs))

    // Reshapes the substitution output into one row per old brand with JSON strings.
    // zip_cols_array pairs each new_catalogue_brands entry with the matching l1l3_features entry,
    // and explode gives one row per pair. Element 0 of each brand entry is the name and element 1
    // the score, so a pair [name, 0.8] becomes {attribute_value: 0.8, attribute_name: name}. After
    // grouping back by old brand, both lists become JSON strings, which the CSV writer in save can
    // hold. pattern wraps the brand in \b word boundaries for the phrase match.
    mapDF = ParquetToDF.getDF(setInputPath("final_map_path",taskConfigs))
      .withColumn("l1l3_features", IntegrateAjioBSResultsIntoW2R.convert_array_tilda()(col("l1l3_features")))
      .withColumn("vars", explode(IntegrateAjioBSResultsIntoW2R.zip_cols_array()(col("new_catalogue_brands"), col("l1l3_features"))))
      .select(col("old_catalogue_brand"), col("vars._1").alias("ajio_new_brands_list"), col("vars._2").alias("ajio_l1l3"))
      .withColumn("ajio_new_brands_list", struct(col("ajio_new_brands_list").getItem(1).cast(FloatType).alias("attribute_value"), col("ajio_new_brands_list").getItem(0).alias("attribute_name")))
      .groupBy("old_catalogue_brand").agg(collect_list(col("ajio_new_brands_list")).as("ajio_new_brands"), collect_list(col("ajio_l1l3")).as("ajio_l1l3"))
      .withColumn("ajio_new_brands", to_json(struct(col("ajio_new_brands"))))
      .withColumn("ajio_l1l3", to_json(struct(col("ajio_l1l3"))))
      .withColumn("pattern", concat(lit("\\b"), col("old_catalogue_brand"), lit("\\b")))
  }

  override def doTransformations(): Unit = {

    // The session implicits supply the encoders for the Dataset map calls on the mean and stdev
    // rows, and for toDF on metrics_list.
    val spark= SparkConfig.getSparkSession()
    import spark.implicits._

    // Old brands with no counterpart in the new catalogue; tokens splits on single spaces, so a
    // two-word name gives a size-2 array and counts as multi token.
    totalOldBrandsNotInNew= brandsDif.filter(col("new_brand_name").isNull)
                                .withColumn("tokens", split(col("old_brand_name"), " "))
    // The left join plus null filter keeps only the not-in-new brands that are absent from mapDF,
    // meaning those the substitution did not map. This must run before mapDF is reassigned below,
    // because the reassigned mapDF also carries old_brand_name, old_distinctproducts and tokens,
    // which would clash with the same columns here.
    missedBrands= totalOldBrandsNotInNew.join(mapDF, col("old_brand_name") === col("old_catalogue_brand"), "left")
      .filter(col("old_catalogue_brand").isNull).withColumn("pattern", concat(lit("\\b"), col("old_brand_name"), lit("\\b")))

    // Attaches product count and tokens to each mapped brand. A mapped brand outside the
    // not-in-new set keeps its row with nulls in those columns, so it lands in neither the
    // single-token nor the multi-token counts and fails both product-count filters.
    mapDF= mapDF.join(totalOldBrandsNotInNew.select("old_brand_name","old_distinctproducts","tokens"), col("old_catalogue_brand") === col("old_brand_name"), "left")

    // Three match kinds: the whole query equals the brand; the normalized token array contains the
    // brand; or the brand occurs as a whole word in query through the regex in pattern. The left
    // join followed by the not-null filter keeps only matched rows. The two non-equality joins
    // compare every query with every brand.
    eqdf= historyDF.join(mapDF, col("query_lowercase") === col("old_catalogue_brand"), "left").filter(col("old_catalogue_brand").isNotNull)
    etdf=  historyDF.join(mapDF, expr("""array_contains(normalized, old_catalogue_brand)""")).filter(col("old_catalogue_brand").isNotNull)
    epdf=  historyDF.join(mapDF, expr("""query rlike pattern""")).filter(col("old_catalogue_brand").isNotNull)

    // Cached because each of these is counted in doTransformations, written again in save, and
    // reused by the union below.
    eqdf.persist()
    etdf.persist()
    epdf.persist()
    // Union matches columns by position, which lines up because all three joins yield the history
    // columns followed by the mapDF columns. dropDuplicates collapses the identical rows a query
    // gets when it matches the same brand by more than one method; for example, a query equal to a
    // one-word brand matches all three ways and is kept once.
    final_df=eqdf.union(etdf).union(epdf).dropDuplicates()
    final_df.persist()

    // Same three matches and union against the missed brands, keyed on old_brand_name and on the
    // pattern added when missedBrands was built.
    emqdf= historyDF.join(missedBrands, col("query_lowercase") === col("old_brand_name"), "left").filter(col("old_brand_name").isNotNull)
    emtdf=  historyDF.join(missedBrands, expr("""array_contains(normalized, old_brand_name)""")).filter(col("old_brand_name").isNotNull)
    empdf=  historyDF.join(missedBrands, expr("""query rlike pattern""")).filter(col("old_brand_name").isNotNull)

    emqdf.persist()
    emtdf.persist()
    empdf.persist()
    final_mis_df=emqdf.union(emtdf).union(empdf).dropDuplicates()
    final_mis_df.persist()

    // Reduces matched query rows to distinct brands, so each brand is counted once however many
    // queries contain it.
    mapBrandNamesInHistory= final_df.select("old_catalogue_brand","old_distinctproducts","tokens").distinct()
    mapBrandNamesInHistorySingle= mapBrandNamesInHistory.filter(size(col("tokens")) === 1 )
    mapBrandNamesInHistoryMulti= mapBrandNamesInHistory.filter(size(col("tokens")) > 1 )
    val mapBrandCount= mapBrandNamesInHistory.count()
    val mapBrandCountSingle= mapBrandNamesInHistorySingle.count()
    val mapBrandCountMulti= mapBrandNamesInHistoryMulti.count()

    misBrandNamesInHistory= final_mis_df.select("old_brand_name","old_distinctproducts","tokens").distinct()
    misBrandNamesInHistorySingle= misBrandNamesInHistory.filter(size(col("tokens")) === 1 )
    misBrandNamesInHistoryMulti= misBrandNamesInHistory.filter(size(col("tokens")) > 1 )
    val misBrandCount= misBrandNamesInHistory.count()
    val misBrandCountSingle= misBrandNamesInHistorySingle.count()
    val misBrandCountMulti= misBrandNamesInHistoryMulti.count()

    // count() on each DataFrame runs a Spark job; map_count counts rows of the reassigned mapDF,
    // meaning mapped brands after product counts were attached.
    val total_count=totalOldBrandsNotInNew.count()
    val map_count=mapDF.count()
    val mis_count=missedBrands.count()

    // History-side labels with counts, in output order; the first row records the history path
    // with a 0 count as a header. The filters on old_distinctproducts leave out brands whose
    // product count is null.
    hist_list= Seq(
      (history_path_taken,0)
      ,("Total Number of Ajio-Brands that are not present in the new CatalogueAttributes DataFrame",total_count)
      ,("Total number of History queries: ",historyDF.count())
      ,("Number of Ajio-Old-Catalogue-Brands that we're able to map using Ajio-BrandSubstitution Module",map_count)
      ,("Number of history queries that has exact Query(after-lowercase) match with a mapped ajio-old brand name ",eqdf.count())
      ,("Number of history queries that has exact Token match with a mapped ajio-old brand name",etdf.count())
      ,("Number of history queries that has matched with a mapped ajio-old brand name as a phrase(Using regex match with history query)",epdf.count())
      ,("Overall number of history queries that has ajio-old-mapped-brandnames in them ",final_df.count())
      ,("Number of ajio-old-mapped-brandnames that are present in history-queries finally is ",mapBrandCount)
      ,(s"Number of single tokens ajio-old-mapped-brandnames out of these are $mapBrandCount are: ",mapBrandCountSingle)
      ,(s"Number of multi tokens ajio-old-mapped-brandnames out of these are $mapBrandCount are: ",mapBrandCountMulti)
      ,(s"Out of these $mapBrandCountSingle single token ajio-old-mapped-brandnames ,number of brands whose distinct products is greater than or equal to $productCount",mapBrandNamesInHistorySingle.filter(col("old_distinctproducts")>= productCount).count())
      ,(s"Out of these $mapBrandCountSingle single token ajio-old-mapped-brandnames ,number of brands whose distinct products is less than $productCount",mapBrandNamesInHistorySingle.filter(col("old_distinctproducts")< productCount).count())
      ,(s"Out of these $mapBrandCountMulti multi token ajio-old-mapped-brandnames ,number of brands whose distinct products is greater than or equal to $productCount",mapBrandNamesInHistoryMulti.filter(col("old_distinctproducts")>= productCount).count())
      ,(s"Out of these $mapBrandCountMulti multi token ajio-old-mapped-brandnames ,number of brands whose distinct products is less than $productCount",mapBrandNamesInHistoryMulti.filter(col("old_distinctproducts")< productCount).count())
      ,("Number of Ajio-Old-Catalogue-Brands that we're not able to map using Ajio-BrandSubstitution Module",mis_count)
      ,("Number of history queries that has exact Query(after-lowercase) match with a missed ajio-old brand name ",emqdf.count())
      ,("Number of history queries that has exact Token match with a missed ajio-old brand name ",emtdf.count())
      ,("Number of history queries has matched with a missed ajio-old brand name  as a phrase(Using regex match with history query)",empdf.count())
      ,("Overall number of history queries that has ajio-old-missed-brandnames in them ",final_mis_df.count())
      ,("Number of ajio-old-missed-brandnames that are present in history-queries finally is ",misBrandCount)
      ,(s"Number of single tokens ajio-old-missed-brandnames out of these are $misBrandCount are: ",misBrandCountSingle)
      ,(s"Number of multi tokens ajio-old-missed-brandnames out of these are $misBrandCount are: ",misBrandCountMulti)
      ,(s"Out of these $misBrandCountSingle single token ajio-old-missed-brandnames ,number of brands whose distinct products is greater than or equal to $productCount",misBrandNamesInHistorySingle.filter(col("old_distinctproducts")>= productCount).count())
      ,(s"Out of these $misBrandCountSingle single token ajio-old-missed-brandnames ,number of brands whose distinct products is less than $productCount",misBrandNamesInHistorySingle.filter(col("old_distinctproducts")< productCount).count())
      ,(s"Out of these $misBrandCountMulti mulit token ajio-old-missed-brandnames ,number of brands whose distinct products is greater than or equal to $productCount",misBrandNamesInHistoryMulti.filter(col("old_distinctproducts")>= productCount).count())
      ,(s"Out of these $misBrandCountMulti multi token ajio-old-missed-brandnames ,number of brands whose distinct products is less than $productCount",misBrandNamesInHistoryMulti.filter(col("old_distinctproducts")< productCount).count())
    )

    // The Long cast truncates the average to a whole number, so 27.9 becomes 27. These aggregates
    // need at least one non-null old_distinctproducts: an empty input gives a null average and an
    // empty quantile array, which the getLong and median(0) reads cannot use.
    val mean= totalOldBrandsNotInNew.agg(avg(col("old_distinctproducts")).cast("Long")).map(x=> x.getLong(0)).collect()(0)
    // Median from approxQuantile at the 0.5 quantile with relative error 0.0001, on the product
    // count cast to float; the result holds one element per requested quantile.
    val median=totalOldBrandsNotInNew.withColumn("units",col("old_distinctproducts").cast(FloatType)).select("units").stat.approxQuantile("units",Array(0.5),0.0001)
    val stdev=totalOldBrandsNotInNew.agg(stddev(col("old_distinctproducts")).cast("Long")).map(x => x.getLong(0)).collect()(0) //Sample Standard Deviation
    // Squared after the Long cast, so a standard deviation of 12.7 is truncated to 12 and the
    // reported variance is 144, not about 161.3.
    val variance=stdev*stdev //Sample Variance
    // Distribution metrics over all not-in-new brands, then over the mapped and missed subsets.
    // The thresholds use >= and < against productCount, so each brand with a non-null count falls
    // in exactly one of the two.
    dist_list= Seq(
      ("Product Counts Metrics: ",0)
      ,("Total Number of Brands that are not present in the new CatalogueAttributes DataFrame",total_count)
      ,(s"Total Number of Single Token Brand Names , out of these $total_count is:",totalOldBrandsNotInNew.filter(size(col("tokens")) === 1 ).count())
      ,(s"Total Number of Multi Token Brand Names, $total_count is:",totalOldBrandsNotInNew.filter(size(col("tokens")) > 1 ).count())
      ,(s"Mean of the distinct_products of $total_count brands is",mean)
      ,(s"Median of the distinct_products of $total_count brands is",median(0).toLong)
      ,(s"Variance of the distinct_products of $total_count brands is",variance)
      ,(s"Standard Deviation of the distinct_products of $total_count brands is",stdev)
      ,(s"Total Brands Count whose distinctproducts is greater than or equal to $productCount is",totalOldBrandsNotInNew.filter(col("old_distinctproducts")>= productCount).count())
      ,(s"Total Brands Count whose distinctproducts is less than $productCount is",totalOldBrandsNotInNew.filter(col("old_distinctproducts")< productCount).count())
      ,(s"Number of brands we're able to map to new Catalogue Brands out of $total_count is",map_count)
      ,(s"Number of brands out of ${map_count}whose distinctproducts is greater than or equal to $productCount is:",mapDF.filter(col("old_distinctproducts")>= productCount).count())
      ,(s"Number of brands out of ${map_count}whose distinctproducts is less than $productCount is",mapDF.filter(col("old_distinctproducts")< productCount).count())
      ,(s"Number of single token brand names out of mapped Brands i.e., $map_count is, ",mapDF.filter(size(col("tokens")) === 1 ).count())
      ,(s"Number of multi token brand names out of mapped Brands i.e., $map_count is, ",mapDF.filter(size(col("tokens")) > 1 ).count())
      ,("Number of Brands that we're not able to map using BrandSubstitution Module",mis_count)
      ,(s"Number of missed brands out of ${mis_count}whose distinctproducts is greater than or equal to $productCount is:",missedBrands.filter(col("old_distinctproducts")>= productCount).count())
      ,(s"Number of missed brands out of ${mis_count}whose distinctproducts is less than $productCount is",missedBrands.filter(col("old_distinctproducts")< productCount).count())
      ,(s"Number of single token brand names out of these $mis_count missed Brands is :",missedBrands.filter(size(col("tokens")) === 1).count())
      ,(s"Number of multi token brand names out of  $mis_count missed Brands is :",missedBrands.filter(size(col("tokens")) > 1).count())
    )

    // Concatenation keeps the history metrics before the distribution metrics; toDF turns each
    // tuple into one row.
    metrics_list=hist_list++dist_list
    ansDF= metrics_list.toDF("metric","respective_count")

  }

  override def save(): Unit = {
    // coalesce(1) leaves a single partition, so the output directory gets one CSV file.
    DFToCSV.putDF(setOutputPath("metrics_path","metrics",taskConfigs), ansDF.coalesce(1))

    // Each match table drops tokens and turns the normalized array into a JSON string, since CSV
    // cannot hold array columns. It uses ~ as the field separator instead of a comma, because
    // commas appear inside the JSON columns. Mapped tables go under the mapped_his_path settings,
    // with a fixed subfolder appended for each match kind.
    DFToCSV.putDF(s"${setOutputPath("mapped_his_path","exactQuery",taskConfigs)}/exactQueryHistoryQueries",eqdf.drop("tokens").withColumn("normalized", to_json(struct(col("normalized")))).coalesce(1),delimiter = "~")
    DFToCSV.putDF(s"${setOutputPath("mapped_his_path","exactToken",taskConfigs)}/exactTokenHistoryQueries",etdf.drop("tokens").withColumn("normalized", to_json(struct(col("normalized")))).coalesce(1),delimiter = "~")
    DFToCSV.putDF(s"${setOutputPath("mapped_his_path","MapBrandAsPhrase",taskConfigs)}/MapBrandAsPhraseHistoryQueries", epdf.drop("tokens").withColumn("normalized", to_json(struct(col("normalized")))).coalesce(1),delimiter = "~")
    DFToCSV.putDF(s"${setOutputPath("mapped_his_path","finalHistoryQueriesMappedBrands",taskConfigs)}/finalHistoryQueriesMappedBrands", final_df.drop("tokens").withColumn("normalized", to_json(struct(col("normalized")))).coalesce(1),delimiter = "~")  //final_df is combined map-DF

    // The missed-brand tables are written the same way under the missed_his_path settings.
    DFToCSV.putDF(s"${setOutputPath("missed_his_path","exactQuery",taskConfigs)}/exactQueryHistoryQueries",emqdf.drop("tokens").withColumn("normalized", to_json(struct(col("normalized")))).coalesce(1),delimiter = "~")
    DFToCSV.putDF(s"${setOutputPath("missed_his_path","exactToken",taskConfigs)}/exactTokenHistoryQueries",emtdf.drop("tokens").withColumn("normalized", to_json(struct(col("normalized")))).coalesce(1),delimiter = "~")
    DFToCSV.putDF(s"${setOutputPath("missed_his_path","MissedBrandAsPhrase",taskConfigs)}/MissedBrandAsPhraseHistoryQueries",empdf.drop("tokens").withColumn("normalized", to_json(struct(col("normalized")))).coalesce(1),delimiter = "~")
    DFToCSV.putDF(s"${setOutputPath("missed_his_path","finalHistoryQueriesMissesBrands",taskConfigs)}/finalHistoryQueriesMissedBrands", final_mis_df.drop("tokens").withColumn("normalized", to_json(struct(col("normalized")))).coalesce(1),delimiter = "~")  //final_mis_df is combined mis-DF
  }

}
