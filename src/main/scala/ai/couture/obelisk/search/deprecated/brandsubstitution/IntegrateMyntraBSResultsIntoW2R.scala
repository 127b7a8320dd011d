/*
 * Merges single-word Myntra-to-Ajio brand substitution mappings into an existing wrong-to-right
 * (W2R) corpus, then reconciles an entity corpus against the resulting brand rows. load reads the
 * inputs into the object's shared DataFrame fields. doTransformations derives per-brand L1L3 and
 * L1L2 category scores from catalogue product counts and splits the outer join with W2R into kept,
 * new, replacing and merged rows. save writes the results; the three must run in that order
 * because each reads fields the previous one assigned. Entity rows with the same rightword and
 * category are then kept, added or flagged as conflicts depending on whether their top entity is
 * already brand_string_mv.
 */
package ai.couture.obelisk.search.deprecated.brandsubstitution

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants.{BRAND_COLUMN, L1L2_CATEGORY, L1L3_CATEGORY, PRODUCT_ID}
import ai.couture.obelisk.search.Schemas.{categorySchemaFloat, entitiesSchema}
import ai.couture.obelisk.search.deprecated.brandsubstitution.IntegrateAjioBSResultsIntoW2R.{update_l1l2, update_l1l3, _}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{array_contains, col, collect_list, collect_set, countDistinct, explode, lit, sort_array, split, _}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.types
import org.apache.spark.sql.types.{ArrayType, DoubleType, FloatType, StringType}

/**
  * This script will Integrate Myntra Brand Substitution Results Into Wrong2Right Corpus.
  * options:
  * currDate:                   Processing Date of the Input Data.
  * myntra_apparel_final_mappings_path: path where myntra apparel mappings are stored.
  * myntra_footwear_final_mappings_path  : path where myntra footwear mappings are stored.
  * final_w2r_path :  path where existing W2R has been stored
  *
  * final_w2r_path : Output Path of the W2R
  * dropped_myntra_map_path : path where the dropped W2R mappings due to conflict resolution stored.
  * final_entity_path : Output Path of the Entity Data Corpus
  * entity_conflict_w2r_path : path where the Entities whose mappings conflicting with W2R mappings.
  * conflicts_no_change_in_w2r_path :  path where the conflicting mapping storing that does not required W2R Update.
  *
  */

object IntegrateMyntraBSResultsIntoW2R extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Shared pipeline state: every DataFrame field stays null until load or doTransformations
   * assigns it, so save only works after both have run.
   */
  var myntraApparelMappings: DataFrame = _
  var myntraFootwearMappings: DataFrame = _
  var w2rMappings: DataFrame = _
  var catMapL1L3ToL1L2: DataFrame = _
  var catalogueData: DataFrame = _
  var finalMyntraMappings: DataFrame = _
  var l1l3DF: DataFrame = _
  var historyQueriesMyntraMappedBrands: DataFrame = _
  var phrasesDF: DataFrame = _
  var entityDF: DataFrame = _
  var joinDF: DataFrame = _
  var now2rjoinDF: DataFrame = _
  var conflictsDF: DataFrame = _
  var noconflictsDF: DataFrame = _
  var finalNoConflictsDF: DataFrame = _
  var brandsL1L3: DataFrame = _
  var finalBrandsL1L2: DataFrame = _
  var finalBrandsL1L3: DataFrame = _
  var conflictsDFc1: DataFrame = _
  var conflictsDFc2: DataFrame = _
  var conflictsDFc3: DataFrame = _
  var conflictsDFc23: DataFrame = _
  var conflictsNoChangeInW2RCorpusFormat: DataFrame = _
  var conflictsChangeInW2R: DataFrame = _
  var finalConflictsDF: DataFrame = _
  var finalW2RDF: DataFrame = _
  var mappingsThatGotDropped: DataFrame = _
  var catw2rDF: DataFrame = _
  var entjoinw2rDF: DataFrame = _
  var conflictsNoChangeInW2R: DataFrame = _
  var noentjoinDF: DataFrame = _
  var noconfentDFc1: DataFrame = _
  var noconfentDFc2: DataFrame = _
  var noconfentDF: DataFrame = _
  var confentDF: DataFrame = _
  var finalentDF : DataFrame = _
  var w2rHistoryScore: DataFrame = _
  /**
   * Holds the entity corpus columns as read (minus source and total), captured before the helper
   * columns are added, so later selects on it strip those helpers again.
   */
  var entity_cols_list: Seq[String] = List()
  val brandSchema = ArrayType(types.StructType(Seq(types.StructField("_1",
    types.StructType(Seq(types.StructField("attribute_name", StringType),
      types.StructField("attribute_value", DoubleType)))),
    types.StructField("_2", ArrayType(StringType)))))

  /**
   * Reads every input and prepares it; it keeps only Myntra brands with no space, so multi-word
   * brand names never enter the pipeline.
   */
  def load(): Unit = {
    /* Load Apparel Mappings Path of Ajio Brands */
    myntraApparelMappings = ParquetToDF.getDF(setInputPath("myntra_apparel_final_mappings_path", taskConfigs))
      .filter(size(split(col("myntra_brand"), " ")) === 1)

    /* Load Footwear Mappings Path of Ajio Brands */
    myntraFootwearMappings = ParquetToDF.getDF(setInputPath("myntra_footwear_final_mappings_path", taskConfigs))
      .filter(size(split(col("myntra_brand"), " ")) === 1)

    /* Loading the existing W2R Corpus */
    w2rMappings = ParquetToDF.getDF(setInputPath("final_w2r_path", taskConfigs))

    // History scores are later joined on wrongword and rightword; count, synonyms and iscategory
    // are dropped so the join adds no columns that clash with the W2R corpus.
    w2rHistoryScore = CSVToDF.getDF(setInputPath("w2r_history_score", taskConfigs))
      .drop("count", "synonyms", "iscategory")

    /* Load Category Map which maps Ajio L1L3's to Ajio L1L2's */
    catMapL1L3ToL1L2 = ParquetToDF.getDF(setInputPath("catmap_path", taskConfigs))
      .withColumn("l1l2", explode(col(L1L2_CATEGORY)))
      .withColumn("count", col("l1l2").getField("count"))
      .withColumn("l1l2_name", col("l1l2").getField("name"))

    /* Loading Catalogue Data to get the BrandCategories From Ajio - l1l3 Relationship */
    catalogueData = ParquetToDF.getDF(setInputPath("catalogue_data", taskConfigs))
      .withColumn(BRAND_COLUMN, explode(col(BRAND_COLUMN)))
      .withColumn(L1L3_CATEGORY, explode(col(L1L3_CATEGORY)))
      .withColumn(BRAND_COLUMN, lower(col(BRAND_COLUMN)))

    // Scores each brand within an L1L3 category against the category's top brand, e.g. 30 distinct
    // products where the busiest brand has 60 gives products_ratio 0.5.
    l1l3DF = catalogueData.groupBy(BRAND_COLUMN, L1L3_CATEGORY)
      .agg(countDistinct(PRODUCT_ID).as("products_count"))
      .withColumn("max_count_each_l1l3", max(col("products_count")).over(Window.partitionBy(L1L3_CATEGORY)))
      .withColumn("products_ratio", round(col("products_count") / col("max_count_each_l1l3"), 3))

    // The history file is '~'-separated and is reduced to one row per Myntra brand with its
    // distinct queries; brands absent from it get a null query_list after the later left join.
    val historyQueriesPath = setInputPath("history_queries_mapped_brands", taskConfigs)
    historyQueriesMyntraMappedBrands = CSVToDF.getDF(historyQueriesPath, separator = '~')
      .groupBy(col("myntra_brand")).agg(collect_set("query").as("query_list"))

    // Drops source and total only when present, so corpora with or without those columns both
    // load.
    entityDF = ParquetToDF.getDF(setInputPath("entity_path", taskConfigs))
    List("source", "total").foreach(x => if (entityDF.columns.contains(x)) {
      entityDF = entityDF.drop(x)
    })

    // The union of new and kept entity rows is positional, so this list must start with rightword,
    // category and entities in that order to line up with the newly built rows.
    entity_cols_list = entityDF.columns.toSeq

    // top_entity is the attribute_name of the first entity in the array; an empty entities array
    // gives null here, which matches neither top-entity filter later.
    entityDF = entityDF
      .withColumn("top_entity", col("entities").getItem(0).getField("attribute_name"))
      .withColumn("ent_list", col("entities").getField("attribute_name"))
      .withColumn("is_ent_brand", array_contains(col("ent_list"), "brand_string_mv"))
  }

  /**
   * Builds the final W2R and entity corpora from the loaded inputs; every union here is
   * positional, so rebuilt rows overwrite existing W2R columns in place instead of selecting new
   * ones.
   */
  def doTransformations(): Unit = {

    /* Union All the Mappings */
    finalMyntraMappings = myntraApparelMappings.union(myntraFootwearMappings)
      .withColumn("ajio_l1l3_features", convert_array_tilda(col("ajio_l1l3_features")))
      .withColumn("vars", explode(zip_cols_array(col("ajio_brands_list"), col("ajio_l1l3_features"))))
      .select(col("myntra_brand"), col("vars._1").alias("ajio_brands_list"), col("vars._2").alias("ajio_l1l3"))
      .withColumn("ajio_brands_list", struct(col("ajio_brands_list").getItem(1).cast(FloatType).alias
      ("attribute_value"), col("ajio_brands_list").getItem(0).alias("attribute_name")))
      .groupBy("myntra_brand").agg(collect_list(col("ajio_brands_list")).as("ajio_brands"),
      collect_list(col("ajio_l1l3")).as("ajio_l1l3"))
      .filter(!col("myntra_brand").isin(removeBrandsMappingsFromPipeline: _*))

    // Expands each Myntra brand to one row per Ajio brand and L1L3 category, taking the brand name
    // from the struct's attribute_name.
    brandsL1L3 = finalMyntraMappings.select(col("myntra_brand"),
      col("ajio_brands").as("new_list"), col("ajio_l1l3").as("l1l3_list"))
      .withColumn("vars", explode(zip_cols_new(col("new_list"), col("l1l3_list")))).select(col("myntra_brand"),
      col("vars._1").alias("new"), col("vars._2").alias("l1l3_list"))
      .withColumn("brandname", col("new").getField("attribute_name"))
      .withColumn("category", explode(col("l1l3_list")))

    // A Myntra brand's category score is the mean products_ratio of its Ajio brands in that
    // category, e.g. 0.5 and 0.3 give 0.4; unmatched left-join rows add nulls that the mean
    // ignores.
    brandsL1L3 = brandsL1L3.join(l1l3DF, col("brandname") === col(BRAND_COLUMN) && col("category")
      === col(L1L3_CATEGORY), "left")
      .select(col("myntra_brand"), col("category"), col("products_ratio"))
      .groupBy(col("myntra_brand"), col("category"))
      .agg(mean(col("products_ratio")).as("final_score"))

    // Each L1L3 row can fan out to several L1L2 names; their counts are averaged per Myntra brand
    // and L1L2 name and then truncated to int.
    finalBrandsL1L2 = brandsL1L3.join(catMapL1L3ToL1L2, col("category") === col(L1L3_CATEGORY), "left")
      .groupBy(col("myntra_brand"), col("l1l2_name")).agg(avg(col("count")).as("count"))
      .withColumn("l1l2_struct", struct(col("count").cast("int").as("attribute_value"),
        col("l1l2_name").as("attribute_name")))
      .groupBy("myntra_brand").agg(collect_list(col("l1l2_struct")).as("final_l1l2"))

    // Packs the L1L3 scores as (attribute_value, attribute_name) structs, one list per Myntra
    // brand.
    finalBrandsL1L3 = brandsL1L3.withColumn("l1l3_struct", struct(col("final_score").cast("float").as("attribute_value")
      , col("category").as("attribute_name"))).groupBy(col("myntra_brand"))
      .agg(collect_list(col("l1l3_struct")).as("final_l1l3"))

    /* Outer Join with Existing W2R */
    joinDF = w2rMappings.join(finalMyntraMappings, col("wrongword") === col("myntra_brand"), "outer")

    /* W2R Mappings without a Myntra mapping */
    now2rjoinDF = joinDF.filter((col("wrongword").isNotNull && col("myntra_brand").isNull) ||
      (col("myntra_brand").isNotNull && col("tokentype") === "ajio_brandsubstitution"))
      .drop(finalMyntraMappings.columns: _*)

    /*Mappings conflicting W2R Corpus */
    noconflictsDF = joinDF.filter(col("wrongword").isNull && col("myntra_brand").isNotNull)
    // A conflict is a Myntra brand already present as a W2R wrongword whose row is not an Ajio
    // substitution row; rows with a null tokentype match neither this filter nor the kept-row
    // filter.
    conflictsDF = joinDF.filter(col("wrongword").isNotNull && col("myntra_brand").isNotNull &&
      col("tokentype") =!= "ajio_brandsubstitution")

    // Left joins keep brands without catalogue categories, leaving their category lists null.
    noconflictsDF = noconflictsDF.join(finalBrandsL1L3, Seq("myntra_brand"), "left")
    noconflictsDF = noconflictsDF.join(finalBrandsL1L2, Seq("myntra_brand"), "left")

    // Builds new brand_mapping rows where the word maps to itself with score 1 and the Ajio brands
    // as substitutes; synonyms and entities start empty.
    finalNoConflictsDF = noconflictsDF.withColumn("wrongword", col("myntra_brand"))
      .withColumn("rightword", col("myntra_brand"))
      .withColumn("type", lit("brand_mapping"))
      .withColumn("iscategory", lit(false))
      .withColumn("tokentype", lit("myntra_brandsubstitution"))
      .withColumn("synonyms", typedLit(Seq.empty[(Float, String)]).cast(categorySchemaFloat))
      .withColumn("substitutes", col("ajio_brands"))
      .withColumn("score", lit(1).cast("double"))
      .withColumn("entities", typedLit(Seq.empty[(Float, String, Float)]).cast(entitiesSchema))
      .withColumn(L1L3_CATEGORY, col("final_l1l3"))
      .withColumn(L1L2_CATEGORY, col("final_l1l2"))
      .drop("myntra_brand", "ajio_brands", "ajio_l1l3", "final_l1l3", "final_l1l2")

    // Normalises both words before comparing them: symbol runs not following a digit are removed,
    // and after a digit only symbols outside ' . / _ % - are removed, so "h & m" and "h&m" both
    // become "hm".
    conflictsDF = conflictsDF.join(historyQueriesMyntraMappedBrands, Seq("myntra_brand"), "left")
      .withColumn("reg_rword", regexp_replace(col("rightword"),
        "(?<![0-9])[^0-9a-zA-Z]+", ""))
      .withColumn("reg_rword", regexp_replace(col("reg_rword"),
        "(?<=[0-9])[^0-9a-zA-Z'.\\/_%\\-']+", ""))
      .withColumn("reg_rword", trim(col("reg_rword")))
      .withColumn("reg_wword", regexp_replace(col("wrongword"),
        "(?<![0-9])[^0-9a-zA-Z]+", ""))
      .withColumn("reg_wword", regexp_replace(col("reg_wword"),
        "(?<=[0-9])[^0-9a-zA-Z'.\\/_%\\-']+", ""))
      .withColumn("reg_wword", trim(col("reg_wword")))

    // Captured before the history-score join so the selects below drop the score columns again.
    val conflict_cols = conflictsDF.columns.map(col)

    // Right Form & Wrong Word are Same
    conflictsDFc1 = conflictsDF.filter(col("reg_rword") === col("reg_wword"))

    //Right Form & Wrong Word are different
    //Right Form & Wrong word in MyntraBS we have Score
    conflictsDFc2 = conflictsDF.filter(col("reg_rword") =!= col("reg_wword"))
      .filter((size(col("query_list")) > 0) || (col("query_list").isNull && col("type") === "phonetics"))
      .select(conflict_cols: _*).distinct()

    //Right Form & Wrong word in MyntraBS we do NOT have Score
    conflictsDFc3 = conflictsDF.filter(col("reg_rword") =!= col("reg_wword"))
      .filter(col("query_list").isNull && col("type") =!= "phonetics")
      .join(w2rHistoryScore, Seq("wrongword", "rightword"), "left")

    // A conflicting W2R row is replaced when it has query history, is a phonetics row without
    // history, has no history score, or its words differ by more than one edit.
    conflictsDFc23 = conflictsDFc2.union(conflictsDFc3
      .filter(col("ratio_right").isNull || (col("ratio_right").isNotNull && levenshtein(col("wrongword"), col("rightword")) > 1))
      .select(conflict_cols: _*).distinct())

    // Replacing rows become Myntra brand mappings with the new category lists; the old W2R
    // substitutes are discarded, since null is passed as the existing list.
    conflictsChangeInW2R = conflictsDFc23.join(finalBrandsL1L3, Seq("myntra_brand"), "left")
      .join(finalBrandsL1L2, Seq("myntra_brand"), "left")
      .withColumn("wrongword", col("myntra_brand"))
      .withColumn("rightword", col("myntra_brand"))
      .withColumn(L1L3_CATEGORY, col("final_l1l3"))
      .withColumn(L1L2_CATEGORY, col("final_l1l2"))
      .withColumn("type", lit("brand_mapping"))
      .withColumn("tokentype", lit("myntra_brandsubstitution"))
      .withColumn("iscategory", lit(false))
      .withColumn("synonyms", typedLit(Seq.empty[(Float, String)]).cast(categorySchemaFloat))
      .withColumn("score", lit(1).cast("double"))
      .withColumn("substitutes", add_substitutes(lit(null), col("ajio_brands")))
      .withColumn("entities", typedLit(Seq.empty[(Float, String, Float)]).
      cast(entitiesSchema))
      .drop("myntra_brand", "ajio_brands", "ajio_l1l3", "final_l1l3", "final_l1l2",
        "reg_rword", "reg_wword", "query_list")

    // Rows kept as they are: words equal after normalisation, or a history score with an edit
    // distance of at most one, e.g. "zara" to "zora".
    conflictsNoChangeInW2R = conflictsDFc1.union(conflictsDFc3
      .filter(col("ratio_right").isNotNull && levenshtein(col("wrongword"), col("rightword")) <= 1)
      .select(conflict_cols: _*).distinct())

    conflictsNoChangeInW2RCorpusFormat = conflictsNoChangeInW2R.join(finalBrandsL1L3, Seq("myntra_brand"), "left")
    conflictsNoChangeInW2RCorpusFormat = conflictsNoChangeInW2RCorpusFormat.join(finalBrandsL1L2, Seq("myntra_brand"),
      "left")
    // Kept rows merge the new categories and substitutes into their existing ones, sort the merged
    // arrays descending and are retagged as Myntra substitution rows.
    conflictsNoChangeInW2RCorpusFormat = conflictsNoChangeInW2RCorpusFormat.withColumn(L1L3_CATEGORY,
      sort_array(update_l1l3(col(L1L3_CATEGORY), col("final_l1l3")), asc = false))
      .withColumn(L1L2_CATEGORY, sort_array(update_l1l2(col(L1L2_CATEGORY), col("final_l1l2")), asc = false))
      .withColumn("substitutes", add_substitutes(col("substitutes"), col("ajio_brands")))
      .withColumn("tokentype", lit("myntra_brandsubstitution"))
      .drop("myntra_brand", "ajio_brands", "ajio_l1l3", "final_l1l3", "final_l1l2",
        "reg_rword", "reg_wword", "query_list")

    finalConflictsDF = conflictsNoChangeInW2RCorpusFormat
      .union(conflictsChangeInW2R)

    // Duplicates are dropped only after all three parts are combined, so identical rows arising in
    // different parts collapse into one.
    finalW2RDF = now2rjoinDF.union(finalNoConflictsDF).union(finalConflictsDF).dropDuplicates()

    // Records the original W2R form of every replaced row, projected back onto the input W2R
    // columns.
    mappingsThatGotDropped = conflictsDFc23.select(w2rMappings.columns.map(x => col(x)): _*)

    // Lists each Myntra brand rightword with the categories produced by get_catg_list from its
    // L1L3 names; dropDuplicates keeps a single arbitrary wrongword per rightword and category.
    catw2rDF = finalW2RDF.filter(col("tokentype") === "myntra_brandsubstitution").select(col("wrongword"),
      col("rightword"), col(L1L3_CATEGORY)).distinct()
      .withColumn("l1l3_lis", col(L1L3_CATEGORY).getField("attribute_name")).withColumn("cat_lis",
      get_catg_list(col("l1l3_lis"), lit(1)))
      .withColumn("cat", explode(col("cat_lis")))
      .select(col("wrongword").as("wword"),
        col("rightword").as("rword"), col("cat"))
      .dropDuplicates("rword", "cat")

    /*Join the Entity Corpus With the W2R Corpus */
    entjoinw2rDF = entityDF.join(catw2rDF, col("rightword") === col("rword") && col("category")
      === col("cat"), "outer")

    // Entity rows with no Myntra brand row for their rightword and category pass through
    // unchanged.
    noentjoinDF = entjoinw2rDF.filter(col("rightword").isNotNull && col("rword").isNull)
      .select(entity_cols_list.map(col): _*)

    //Entity Corpus Mappings which does't conflict with W2R Corpus mappings
    noconfentDFc1 = entjoinw2rDF.filter(col("rword").isNotNull && col("rightword").isNull)
      .withColumn("rightword", col("rword")).withColumn("category", col("cat"))
      .withColumn("entities", struct(lit(1.0).cast("float").as("attribute_value"),
        lit("brand_string_mv").as("attribute_name"), lit(1.0).cast("float").as("attribute_score")))
      .groupBy("rightword", "category")
      .agg(collect_list(col("entities")).as("entities"))

    // Existing entity rows whose top entity is already brand_string_mv agree with the brand
    // mapping and are kept.
    noconfentDFc2 = entjoinw2rDF.filter(col("rword").isNotNull && col("rightword").isNotNull &&
      col("top_entity") === "brand_string_mv")

    // Brand pairs missing from the corpus get one brand_string_mv entity with value and score 1.0.
    noconfentDF = noconfentDFc1.union(noconfentDFc2.select(entity_cols_list.map(col): _*))

    //Entity Corpus Mappings which does conflict with W2R Corpus mappings
    confentDF = entjoinw2rDF.filter(col("rword").isNotNull && col("rightword").isNotNull &&
      col("top_entity") =!= "brand_string_mv")
      .select(entity_cols_list.map(col): _*)

    // Conflicting entity rows stay in the corpus unchanged; they are also written out separately
    // by save.
    finalentDF = noentjoinDF.union(noconfentDF).union(confentDF).dropDuplicates()

  }

  /**
   * Writes the final W2R to the same config key it was read from, and tags the dropped W2R rows
   * and the conflicting entity rows with fixed stage labels.
   */
  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("final_w2r_path", "finalW2R", taskConfigs), finalW2RDF)
    DFToParquet.putDF(setOutputPath("dropped_myntra_map_path", "droppedW2RFromMyntraBS", taskConfigs),
      mappingsThatGotDropped.withColumn("dropped_stage", lit("MyntraAjioBS")))

    DFToParquet.putDF(setOutputPath("final_entity_path", "finalEntityCorpusDFAfterMyntraBS", taskConfigs), finalentDF)
    DFToParquet.putDF(setOutputPath("entity_conflict_w2r_path", "EntityConflictMappingsInW2R", taskConfigs),
      confentDF.withColumn("type", lit("AfterW2RMyntraBS")))
    DFToParquet.putDF(setOutputPath("conflicts_no_change_in_w2r_path", "conflictsNoChangeInW2R", taskConfigs),
      conflictsNoChangeInW2R)

  }
}
