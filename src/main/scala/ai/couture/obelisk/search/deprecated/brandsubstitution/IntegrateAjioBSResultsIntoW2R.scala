/*
 * Merges brand-substitution results, keyed by old catalogue brand, into a mapping table of
 * wrongword/rightword pairs and into an entity corpus, then writes both as Parquet. load reads
 * every input and reshapes the substitution rows into one row per old brand, holding its scored
 * new brands and their L1L3 category lists. doTransformations outer-joins the single-word old
 * brands against the existing mappings. It keeps mappings that don't collide, turns unmatched
 * brands into self-mapping brand rows, and splits colliding pairs into ones kept with merged
 * categories and ones replaced. It then reconciles the resulting brand/category pairs with the
 * entity corpus; all state lives in object-level vars, so load, doTransformations and save must
 * run in that order.
 */
package ai.couture.obelisk.search.deprecated.brandsubstitution

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants._
import ai.couture.obelisk.search.{Constants, Schemas}
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{explode, _}
import org.apache.spark.sql.types._

import scala.collection.mutable

object IntegrateAjioBSResultsIntoW2R extends ArgumentsSetterUtils with BaseBlocks {

  // Strips the surrounding parentheses of each entry and splits it on '~'
  val convert_array_tilda = udf((l1l3: Seq[String]) => {
    // For example ["(a~b~c)"] becomes [["a","b","c"]]; split takes a regex, but '~' has no special
    // meaning there, so it splits literally.
    l1l3.map(x => x.stripPrefix("(").stripSuffix(")").split("~"))
  })

  /**
   * The explicit return schema exposes each zipped tuple as struct fields _1 and _2, which load
   * reads as vars._1 and vars._2.
   */
  val schema_array = ArrayType(StructType(Seq(
    StructField("_1", ArrayType(StringType)),
    StructField("_2", ArrayType(StringType))
  )))

  // Pairs the elements of both arrays by position
  val zip_cols_array = udf((xs: Seq[Seq[String]], ys: Seq[Seq[String]]) => xs zip ys, schema_array)

  /**
   * Like schema_array, except the first element is the (attribute_value, attribute_name) struct
   * built in load for each new brand, so each score stays with its brand; Scala zip stops at the
   * shorter list.
   */
  val schema_stnew = ArrayType(StructType(Seq(
    StructField("_1", StructType(Seq(
      StructField("attribute_value", FloatType),
      StructField("attribute_name", StringType)
    ))),
    StructField("_2", ArrayType(StringType))
  )))

  // arr1 : [[1.0,owndiamonds], [0.869565217391304,therealbrand]]   arr2 :   [[0.00127877237851662,jewellery],....]
  // output :  [[[1.0,owndiamonds],[0.00127877237851662,jewellery]],
  // [[0.869565217391304,therealbrand],[2.35294117647059E-4,kurtis, tunics & world]]]
  val zip_cols_new = udf((xs: Seq[Row], ys: Seq[Seq[String]]) => xs zip ys, schema_stnew)

  // case 1 , if new brand already exists in old brand mapping
  // case 2 , if new brand is a different brand
  val update_l1l3 = udf((org: Seq[Row], bsub_l1l3: Seq[Row]) => {

    // updated starts as the original list and only names absent from org are appended, so an
    // existing category's score is never overwritten: org [(0.9,p),(0.5,q)] with bsub
    // [(0.7,q),(0.4,r)] gives [(0.9,p),(0.5,q),(0.4,r)].
    var updated: Seq[(Float, String)] = org.map(x => (x.getFloat(0), x.getString(1)))

    val oldCategoryNames = org.map(x => x.getString(1)).toSet
    var newCategoryNames = bsub_l1l3.map(x => x.getString(1)).toSet

    val commonCategoryNames = oldCategoryNames.intersect(newCategoryNames)

    // From here newCategoryNames holds only names that org lacks.
    newCategoryNames = newCategoryNames.diff(commonCategoryNames)

    // Put all the new scores and categories into a map
    val newCategoriesScores = mutable.HashMap[String, Float]()
    // If a name repeats in bsub_l1l3, its last non-null score is the one kept.
    bsub_l1l3.foreach(c => {
      if (!c.isNullAt(0)) newCategoriesScores(c.getString(1)) = c.getFloat(0)
    })

    // A new name whose scores were all null has no map entry and is skipped; set iteration order
    // is unspecified, so callers sort the result.
    newCategoryNames.foreach(c => {
      newCategoriesScores.get(c).foreach(score => updated = updated :+ (score, c))
    })

    updated
  }, Schemas.categorySchemaFloat)

  /**
   * The same merge as update_l1l3, for integer counts: org is kept whole, unseen names get their
   * last non-null count, and names with only null counts are skipped.
   */
  val update_l1l2 = udf((org: Seq[Row], bsub_l1l2: Seq[Row]) => {

    var updated: Seq[(Int, String)] = org.map(x => (x.getInt(0), x.getString(1)))

    val oldCategoryNames = org.map(x => x.getString(1)).toSet
    var newCategoryNames = bsub_l1l2.map(x => x.getString(1)).toSet

    val commonCategoryNames = oldCategoryNames.intersect(newCategoryNames)

    newCategoryNames = newCategoryNames.diff(commonCategoryNames)

    // Put all the new scores and categories into a map
    val newCategoriesScores = mutable.HashMap[String, Int]()
    bsub_l1l2.foreach(c => {
      if (!c.isNullAt(0)) newCategoriesScores(c.getString(1)) = c.getInt(0)
    })

    newCategoryNames.foreach(c => {
      newCategoriesScores.get(c).foreach(score => updated = updated :+ (score, c))
    })

    updated
  }, Schemas.categorySchemaInt)

  /**
   * Existing substitutes come first, followed by the brand-substitution ones, with duplicates
   * kept; a null side counts as absent and two nulls give an empty list, e.g. [(0.5,x)] and
   * [(1.0,y)] give [(0.5,x),(1.0,y)].
   */
  val add_substitutes = udf((ex_syn: Seq[Row], ajio_syn: Seq[Row]) => {

    var fin_syn: Seq[(Float, String)] = Seq()

    if (ex_syn != null && ajio_syn != null)
      fin_syn = (ex_syn ++ ajio_syn).map(x => (x.getFloat(0), x.getString(1)))
    else if (ajio_syn != null)
      fin_syn = ajio_syn.map(x => (x.getFloat(0), x.getString(1)))
    else if (ex_syn != null)
      fin_syn = ex_syn.map(x => (x.getFloat(0), x.getString(1)))

    fin_syn
  }, Schemas.categorySchemaFloat)

  // [AND - CHARCOAL - BACKPACKS, AND - VANHEUSEN - BACKPACKS, AND - BRAINBUG - BACKPACKS]
  val get_catg_list = udf((arr: Seq[String], idx: Int) => {
    // Takes the idx-th " - " separated part of each entry; idx 1 on the sample gives [CHARCOAL,
    // VANHEUSEN, BRAINBUG], and distinct keeps the first-seen order.
    var list: Seq[String] = Seq()
    arr.foreach(x => {
      list = list :+ x.split(" - ")(idx)
    })
    list.distinct
  })

  /**
   * These are filled in load and doTransformations and read in save; they stay null until load has
   * run.
   */
  var finalAjioMappingsFromPipeline, w2RMappingsFromPipeline : DataFrame = _
  var wordBrandsDF,catMapL1L3ToL1L2,joinDF,now2rjoinDF,conflictsDF,noConflictsDF, newFilteredCatgData,
    l1l3DF, brandsL1L3, finalBrandsL1L3, finalBrandsL1L2 ,finalNoConflictsDF,finalConflictsDF,finalW2RDF,
    historyQueriesMappedBrands, oldBrands,phrasesDF,newBrands,conflictsDFc1,conflictsDFc2,conflictsDFc3,
    conflictsNoChangeInW2R,conflictsChangeInW2R,mappingsThatGotDropped,entityDF, catw2rDF,entjoinw2rDF,conflictsNoChangeInW2RCorpusFormat,
    noconfentDF,noentjoinDF,finalentDF,confentDF,noconfentDFc1,noconfentDFc2,conflictsDFc23,brandsDiffDF,filteredConflictsDF: DataFrame = _
  /**
   * Captured in load before helper columns are added, these are later used to project joined rows
   * back to the input layouts for positional unions.
   */
  var ent_cols_list,w2r_cols_list: Seq[String] = Seq()

  /**
   * Old brands listed here are removed from the brand-substitution input after grouping.
   */
  var removeBrandsMappingsFromPipeline = Seq("single","tinted","theme")

  override def load(): Unit = {
    // Each new brand is an array whose item 0 is its name and item 1 its score as text, paired by
    // position with a tilde-joined L1L3 list. Exploding gives one row per new brand, and
    // regrouping collects ajio_new_brands and ajio_l1l3 in one aggregation per old brand.
    finalAjioMappingsFromPipeline = ParquetToDF.getDF(setInputPath("final_ajio_mappings", taskConfigs))
      .withColumn("l1l3_features", convert_array_tilda(col("l1l3_features")))
      .withColumn("vars", explode(zip_cols_array(col("new_catalogue_brands"), col("l1l3_features"))))
      .select(col("old_catalogue_brand").as("ajio_old_brand")
        , col("vars._1").alias("ajio_new_brands_list")
        , col("vars._2").alias("ajio_l1l3"))
      .withColumn("ajio_new_brands_list", struct(
        col("ajio_new_brands_list").getItem(1).cast(FloatType).alias("attribute_value"),
        col("ajio_new_brands_list").getItem(0).alias("attribute_name")))
      .groupBy("ajio_old_brand")
      .agg(collect_list(col("ajio_new_brands_list")).as("ajio_new_brands"),
        collect_list(col("ajio_l1l3")).as("ajio_l1l3"))
      .filter(!col("ajio_old_brand").isin(removeBrandsMappingsFromPipeline:_*))

    w2RMappingsFromPipeline = ParquetToDF.getDF(setInputPath("w2r_mappings_from_pipeline", taskConfigs))
    // Taken from the raw input, so it lists only the original mapping columns.
    w2r_cols_list = w2RMappingsFromPipeline.columns.toSeq

    // Gives one row per (L1L3 category, L1L2 entry) with that entry's count and name, used to
    // carry L1L3 scores over to L1L2.
    catMapL1L3ToL1L2 = ParquetToDF.getDF(setInputPath("catmap_l1l3_to_l1l2", taskConfigs))
      .withColumn("l1l2", explode(col(L1L2_CATEGORY)))
      .withColumn("count", col("l1l2").getField("count"))
      .withColumn("l1l2_name", col("l1l2").getField("name"))

    // Brand names are lowercased before the per-brand counts below are built from them.
    newFilteredCatgData = ParquetToDF.getDF(setInputPath("new_filtered_catalogue", taskConfigs))
      .withColumn(L1L3_CATEGORY, explode(col(L1L3_CATEGORY)))
      .withColumn(BRAND_COLUMN, lower(col(BRAND_COLUMN)))

    // The ratio compares a brand's distinct products in an L1L3 category with the largest brand
    // count in that category: 40 against a maximum of 80 gives 0.5.
    l1l3DF = newFilteredCatgData
      .groupBy(BRAND_COLUMN, L1L3_CATEGORY)
      .agg(countDistinct(Constants.PRODUCT_ID).as("products_count"))
      .withColumn("max_count_each_l1l3", max(col("products_count")).over(Window.partitionBy(Constants.L1L3_CATEGORY)))
      .withColumn("products_ratio", round(col("products_count") / col("max_count_each_l1l3"), 3))

    // This is the query set per old brand; brands with no history rows get a null query_list from
    // the later left join.
    historyQueriesMappedBrands = CSVToDF.getDF(setInputPath("history_queries_mapped_brands", taskConfigs),delimiter = '~')
      .groupBy(col("old_catalogue_brand")).agg(collect_set("query").as("query_list"))

    brandsDiffDF = ParquetToDF.getDF(setInputPath("brands_differ", taskConfigs))
    phrasesDF = ParquetToDF.getDF(setInputPath("phrases", taskConfigs))
    // The ph_ prefix avoids name clashes in the later join against conflicting pairs, which
    // filters on ph_phrase.
    phrasesDF.columns.foreach(x=>{
      phrasesDF = phrasesDF.withColumnRenamed(x,s"ph_${x}")
    })
    entityDF=ParquetToDF.getDF(setInputPath("entity_path", taskConfigs))

    // Dropping these columns before ent_cols_list is captured keeps them out of the entity corpus
    // written later.
    List("source", "total").foreach(x => {
      if (entityDF.columns.contains(x)) {
        entityDF = entityDF.drop(x)
      }
    })
    ent_cols_list = entityDF.columns.toSeq
    // top_entity is the name of the first entry in entities, which later decides whether a matched
    // row already leads with a brand.
    entityDF = entityDF
      .withColumn("top_entity", col("entities").getItem(0).getField("attribute_name"))
      .withColumn("ent_list", col("entities").getField("attribute_name"))
      .withColumn("is_ent_brand", array_contains(col("ent_list"), "brand_string_mv"))
  }

  override def doTransformations(): Unit = {

    // brandsDiffDF rows without a new brand are read as old brands and the rest as new brands,
    // each keeping its distinct-product count.
    oldBrands = brandsDiffDF.filter(col("new_brand_name").isNull)
      .select(col("old_brand_name"), col("old_distinctproducts"))
    newBrands = brandsDiffDF.filter(col("new_brand_name").isNotNull)
      .select(col("new_brand_name"), col("new_distinctproducts"))

    // Only old brands that are a single space-free token are merged; multi-word ones reach no
    // output.
    wordBrandsDF = finalAjioMappingsFromPipeline.filter(size(split(col("ajio_old_brand"), " ")) === 1)

    // Exploding yields one row per (old brand, new brand, L1L3 category).
    brandsL1L3 = wordBrandsDF
      .select(col("ajio_old_brand").as("old")
        , col("ajio_new_brands").as("new_list")
        , col("ajio_l1l3").as("l1l3_list")
      )
      .withColumn("vars", explode(zip_cols_new(col("new_list"), col("l1l3_list"))))
      .select(col("old")
        , col("vars._1").alias("new")
        , col("vars._2").alias("l1l3_list"))
      .withColumn("brandname", col("new").getField("attribute_name"))
      .withColumn("category", explode(col("l1l3_list")))

    // The left join keeps categories with no catalogue rows, and mean ignores their null ratios;
    // two new brands at 0.5 and 0.3 give a final_score of 0.4.
    brandsL1L3 = brandsL1L3
      .join(l1l3DF
        , col("brandname") === col(BRAND_COLUMN) &&
          col("category") === col(L1L3_CATEGORY)
        , "left")
      .select(col("old"), col("category"), col("products_ratio"))
      .groupBy(col("old"), col("category"))
      .agg(mean(col("products_ratio")).as("final_score"))

    // Counts are averaged over the old brand's L1L3 categories that map to the same L1L2 name,
    // then truncated by the int cast: 10 and 15 give 12.
    finalBrandsL1L2 = brandsL1L3
      .join(catMapL1L3ToL1L2, col("category") === col(L1L3_CATEGORY), "left")
      .groupBy(col("old"), col("l1l2_name"))
      .agg(avg(col("count")).as("count"))
      .withColumn("l1l2_struct", struct(
        col("count").cast("int").as("attribute_value"), col("l1l2_name").as("attribute_name")))
      .groupBy("old")
      .agg(collect_list(col("l1l2_struct")).as("final_l1l2"))

    finalBrandsL1L3 = brandsL1L3
      .withColumn("l1l3_struct", struct(col("final_score").cast("float").as("attribute_value"), col("category").as("attribute_name")))
      .groupBy(col("old"))
      .agg(collect_list(col("l1l3_struct")).as("final_l1l3"))

    // The outer join feeds the three filters below: mapping-only rows, brand-only rows, and rows
    // present in both.
    joinDF = w2RMappingsFromPipeline.join(wordBrandsDF,
      col("wrongword") === col("ajio_old_brand"), "outer")

    // Dropping the brand-substitution columns leaves only the original mapping columns.
    now2rjoinDF = joinDF.filter(col("wrongword").isNotNull && col("ajio_old_brand").isNull)
      .drop(finalAjioMappingsFromPipeline.columns: _*)

    // Old brands that appear as no wrongword.
    noConflictsDF = joinDF.filter(col("wrongword").isNull && col("ajio_old_brand").isNotNull)

    // Old brands that already appear as a wrongword in the mappings.
    conflictsDF = joinDF.filter(col("wrongword").isNotNull && col("ajio_old_brand").isNotNull)

    noConflictsDF = noConflictsDF
      .withColumnRenamed("ajio_old_brand","old")
      .join(finalBrandsL1L3, Seq("old"), "left")
      .join(finalBrandsL1L2, Seq("old"), "left")

    // Each unmatched old brand becomes a self-mapping whose substitutes are its new brands;
    // withColumn replaces in place the mapping columns carried over from the outer join, which
    // keeps their order for the positional union later.
    finalNoConflictsDF = noConflictsDF.withColumn("wrongword", col("old"))
      .withColumn("rightword", col("old"))
      .withColumn("type", lit("brand_mapping"))
      .withColumn("iscategory", lit(false))
      .withColumn("tokentype", lit("ajio_brandsubstitution"))
      .withColumn("synonyms", typedLit[Seq[(Float, String)]](Seq()).cast(Schemas.categorySchemaFloat))
      .withColumn("substitutes", col("ajio_new_brands"))
      .withColumn("score", lit(1).cast("double"))
      .withColumn("entities", typedLit[Seq[(Float,String,Float)]](Seq()).cast(Schemas.entitiesSchema))
      .withColumn(L1L3_CATEGORY, col("final_l1l3"))
      .withColumn(L1L2_CATEGORY, col("final_l1l2"))
      .drop("old","ajio_new_brands","ajio_l1l3","final_l1l3","final_l1l2")

    //any old brand with old_distinctproducts >= 10 will go into substitutes, else into No Conflict Pool i.e now2r
    conflictsDF = conflictsDF.join(oldBrands.withColumnRenamed("old_brand_name","ajio_old_brand"), Seq("ajio_old_brand"), "left")
    // A null old_distinctproducts counts as 0, so such conflicts also stay in the no-conflict pool.
    filteredConflictsDF = conflictsDF.filter(col("old_distinctproducts") >= 10)
    // Projecting to w2r_cols_list returns these low-count conflicts unchanged in the mapping
    // layout, so the union lines up by position.
    now2rjoinDF = now2rjoinDF.union(conflictsDF.filter(coalesce(col("old_distinctproducts"), lit(0)) < 10).select(w2r_cols_list.map(col): _*))

    //distinguish b/w names and crap present
    filteredConflictsDF = filteredConflictsDF
      .join(historyQueriesMappedBrands, col("ajio_old_brand") === col("old_catalogue_brand"), "left")
    // Runs of punctuation are stripped unless they follow a digit, where ' . / _ % - survive;
    // "h&m" and "hm" both become "hm", while "3.5" keeps its dot.
    filteredConflictsDF = filteredConflictsDF
      .withColumn("reg_rword", regexp_replace(col("rightword"), "(?<![0-9])[^0-9a-zA-Z]+", ""))
      .withColumn("reg_rword", regexp_replace(col("reg_rword"), "(?<=[0-9])[^0-9a-zA-Z\'.\\/_%\\-']+", ""))
      .withColumn("reg_wword", regexp_replace(col("wrongword"), "(?<![0-9])[^0-9a-zA-Z]+", ""))
      .withColumn("reg_wword", regexp_replace(col("reg_wword"), "(?<=[0-9])[^0-9a-zA-Z\'.\\/_%\\-']+", ""))
    // This column snapshot is used to regroup and reproject every branch, so their unions align.
    val conflict_cols = filteredConflictsDF.columns.map(col)
    // Pairs whose words match after normalization.
    conflictsDFc1 = filteredConflictsDF.filter(col("reg_rword") === col("reg_wword"))
    // \Q...\E makes regex characters in rightword match literally and \b demands whole words;
    // collect_list skips the nulls from unmatched rows, so a pair with no qualifying new brand
    // gets an empty brands_list.
    conflictsDFc2 = filteredConflictsDF.filter(col("reg_rword") =!= col("reg_wword"))
      .withColumn("rword_pattn", concat(lit("\\b\\Q"), col("rightword"), lit("\\E\\b")))
      .join(newBrands.filter(col("new_distinctproducts") >= 10)
        , expr("new_brand_name rlike rword_pattn"), "left")
      .groupBy(conflict_cols: _*)
      .agg(collect_list(col("new_brand_name")).as("brands_list")
        , collect_list(col("new_distinctproducts")).as("cnt_list"))
    // Pairs with no matching new brand but with query history are checked against the phrase
    // corpus instead.
    conflictsDFc3 = conflictsDFc2.filter(size(col("brands_list")) === 0 && size(col("query_list")) > 0)
      .withColumn("rword_pattn", concat(lit("\\b\\Q"), col("rightword"), lit("\\E\\b")))
      .join(phrasesDF, expr("ph_phrase rlike rword_pattn"), "left")

    // These are pairs whose rightword sits in a new brand with at least 10 products, that lack
    // both a match and query history, or that appear inside a phrase.
    conflictsDFc23 = conflictsDFc2.filter(size(col("brands_list")) > 0 ||
      (size(col("brands_list")) === 0 && col("query_list").isNull))
      .select(conflict_cols: _*).distinct
      .union(conflictsDFc3.filter(col("ph_phrase").isNotNull).select(conflict_cols: _*).distinct)
    //keep only those pairs where right word is brand, remove syns, auto corrects
    conflictsNoChangeInW2R = conflictsDFc1.union(conflictsDFc23
      .filter(levenshtein(col("wrongword"), col("rightword")) <= 1 && col("type") =!= "phonetics"))
    // Kept pairs retain their mapping but gain unseen brand-substitution categories and
    // substitutes; sort_array orders by attribute_value first, so the highest scores lead.
    conflictsNoChangeInW2RCorpusFormat = conflictsNoChangeInW2R
      .withColumnRenamed("ajio_old_brand","old")
      .drop("old_distinctproducts","reg_rword","reg_wword","old_catalogue_brand","query_list")
      .join(finalBrandsL1L3, Seq("old"), "left")
      .join(finalBrandsL1L2, Seq("old"), "left")
      .withColumn(L1L3_CATEGORY, sort_array(update_l1l3(col(L1L3_CATEGORY), col("final_l1l3")),asc=false))
      .withColumn(L1L2_CATEGORY, sort_array(update_l1l2(col(L1L2_CATEGORY), col("final_l1l2")),asc=false))
      .withColumn("substitutes", add_substitutes(col("substitutes"),col("ajio_new_brands")))
      .withColumn("tokentype", lit("ajio_brandsubstitution"))
      .drop("old","ajio_new_brands","ajio_l1l3","final_l1l3","final_l1l2")

    //pairs whose right words are not brands
    conflictsChangeInW2R = conflictsDFc3.filter(col("ph_phrase").isNull).select(conflict_cols : _*).distinct
      .union(conflictsDFc23.filter(levenshtein(col("wrongword"), col("rightword")) <= 1 && col("type") === "phonetics"))
      .union(conflictsDFc23.filter(levenshtein(col("wrongword"), col("rightword")) > 1))
      .withColumnRenamed("ajio_old_brand","old")
      .drop("old_distinctproducts","reg_rword","reg_wword","old_catalogue_brand","query_list")
      .join(finalBrandsL1L3, Seq("old"), "left")
      .join(finalBrandsL1L2, Seq("old"), "left")
      .withColumn("wrongword", col("old"))
      .withColumn("rightword", col("old"))
      .withColumn(L1L3_CATEGORY, col("final_l1l3"))
      .withColumn(L1L2_CATEGORY, col("final_l1l2"))
      .withColumn("type", lit("brand_mapping"))
      .withColumn("tokentype", lit("ajio_brandsubstitution"))
      .withColumn("iscategory", lit(false))
      .withColumn("synonyms", typedLit[Seq[(Float, String)]](Seq()).cast(Schemas.categorySchemaFloat))
      .withColumn("score", lit(1).cast("double"))
      .withColumn("substitutes", add_substitutes(lit(null),col("ajio_new_brands")))
      .withColumn("entities", typedLit[Seq[(Float,String,Float)]](Seq()).cast(Schemas.entitiesSchema))
      .drop("old","ajio_new_brands","ajio_l1l3","final_l1l3","final_l1l2")

    // Both parts end in the mapping column layout.
    finalConflictsDF = conflictsNoChangeInW2RCorpusFormat.union(conflictsChangeInW2R)
    // union matches columns by position, so all three parts must share the mapping column order.
    finalW2RDF = now2rjoinDF.union(finalNoConflictsDF).union(finalConflictsDF)

    // These are the same pairs rewritten in conflictsChangeInW2R, kept in their joined layout so
    // the replaced originals are recorded.
    mappingsThatGotDropped = conflictsDFc3.filter(col("ph_phrase").isNull).select(conflict_cols : _*).distinct
      .union(conflictsDFc23.filter(levenshtein(col("wrongword"), col("rightword")) > 1))
      .union(conflictsDFc23.filter(levenshtein(col("wrongword"), col("rightword")) <= 1 && col("type") === "phonetics"))

    // Each brand-substitution rightword is paired with the middle part of each L1L3 name;
    // dropDuplicates keeps one wrongword per (rword, cat).
    catw2rDF = finalW2RDF.filter(col("tokentype") === "ajio_brandsubstitution")
      .select(col("wrongword"), col("rightword"), col(L1L3_CATEGORY)).distinct
      .withColumn("l1l3_lis", col(L1L3_CATEGORY).getField("attribute_name"))
      .withColumn("cat_lis", get_catg_list(col("l1l3_lis"),lit(1)))
      .withColumn("cat", explode(col("cat_lis")))
      .select(col("wrongword").as("wword"), col("rightword").as("rword"), col("cat"))
      .dropDuplicates("rword", "cat")
    // The outer join on rightword and category feeds the three filters below.
    entjoinw2rDF = entityDF.join(catw2rDF,col("rightword") === col("rword") &&
      col("category") === col("cat"),"outer")

    // Entity rows with no brand pair pass through unchanged.
    noentjoinDF = entjoinw2rDF.filter(col("rightword").isNotNull && col("rword").isNull)
      .select(ent_cols_list.map(col): _*)

    // Pairs missing from the corpus become new rows holding one brand_string_mv entity, with value
    // and score 1.0.
    noconfentDFc1 = entjoinw2rDF.filter(col("rword").isNotNull && col("rightword").isNull)
      .withColumn("rightword",col("rword")).withColumn("category",col("cat"))
      .withColumn("entities", struct(lit(1.0).cast("float")
        .as("attribute_value"),lit("brand_string_mv").as("attribute_name"),lit(1.0).cast("float")
        .as("attribute_score"))).groupBy("rightword","category").agg(collect_list(col("entities")).as("entities"))

    // Matched rows whose first entity is already brand_string_mv are kept.
    noconfentDFc2 = entjoinw2rDF.filter(col("rword").isNotNull && col("rightword").isNotNull
      && col("top_entity") === "brand_string_mv")

    // The union is positional and noconfentDFc1 has the columns rightword, category, entities, so
    // it lines up only when ent_cols_list has that same order.
    noconfentDF = noconfentDFc1.union(noconfentDFc2.select(ent_cols_list.map(col): _*))

    // Matched rows led by another entity type stay in the corpus unchanged and are also written
    // separately in save.
    confentDF = entjoinw2rDF.filter(col("rword").isNotNull && col("rightword").isNotNull
      && col("top_entity") =!= "brand_string_mv").select(ent_cols_list.map(col): _*)

    // The entity corpus is the unmatched, brand-led and conflicting rows together.
    finalentDF = noentjoinDF.union(noconfentDF).union(confentDF)
  }

  /**
   * Writes five outputs from state set by doTransformations.
   */
  override def save(): Unit = {

    DFToParquet.putDF(setOutputPath("final_w2r_path", "finalW2R", taskConfigs), finalW2RDF)

    // dropped_stage tags each dropped mapping with the stage that removed it.
    DFToParquet.putDF(setOutputPath("dropped_map_path", "droppedW2R", taskConfigs), mappingsThatGotDropped.withColumn("dropped_stage", lit("AfterAjioBS")))

    DFToParquet.putDF(setOutputPath("final_entity_path", "finalEntityCorpusDF", taskConfigs), finalentDF)

    // The type column tags these rows with the stage that found the conflict.
    DFToParquet.putDF(setOutputPath("entity_conflict_w2r_path", "EntityConflictMappingsInW2R", taskConfigs), confentDF.withColumn("type", lit("AfterW2RAjioBS")))

    // This is written in the joined layout with its helper columns, not in the corpus format.
    DFToParquet.putDF(setOutputPath("conflicts_no_change_in_w2r_path", "conflictsNoChangeInW2R", taskConfigs), conflictsNoChangeInW2R)

  }
}
