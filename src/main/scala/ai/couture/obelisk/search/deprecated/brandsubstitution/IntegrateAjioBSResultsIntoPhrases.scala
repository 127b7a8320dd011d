/*
 * Merges Ajio brand-substitution results into the phrase table and then into the entity corpus.
 * load reads every input into mutable DataFrame fields on the object, doTransformations derives
 * the new phrase and entity tables from those fields, and save writes three parquet outputs, so
 * the three must run in that order. An outer join on a whitespace-free phrase key splits rows into
 * phrase-only, brand-only and matched groups; each group is reshaped to the phrase layout and the
 * groups are unioned. The brand phrases are then matched against entity rows by phrase and
 * category, which splits the entities into untouched, added and conflicting rows.
 */
package ai.couture.obelisk.search.deprecated.brandsubstitution

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.arrayutil.Array1D.zipWithIndex
import ai.couture.obelisk.search.Schemas._
import ai.couture.obelisk.search.Constants._
import ai.couture.obelisk.search.deprecated.brandsubstitution.IntegrateAjioBSResultsIntoW2R.{add_substitutes, convert_array_tilda, get_catg_list, update_l1l2, update_l1l3, zip_cols_array, zip_cols_new}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.catalyst.ScalaReflection.universe.typeTag
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions
import org.apache.spark.sql.functions.{array_contains, avg, col, collect_list, explode, lit, lower, max, mean, regexp_replace, round, sort_array, split, struct, typedLit, when}
import org.apache.spark.sql.types.{FloatType, IntegerType}

/***
 Merges the Ajio brand substitution mappings into the phrases data.
 Every multi-word old brand gets a phrase key and is joined (outer) with the phrases on phrasekey.

 Cases
 1. Phrase exists but no brand matches it: kept as it is, with an empty substitutes column if missing.

 2. Brand has no phrase yet: a new brand_mapping phrase is built with the new brands as substitutes,
    its L1L3 and L1L2 categories and the product count of the old brand.
    A corrected copy of each such phrase is added, using the word-to-right-word mappings.

 3. Brand matches an existing phrase: only brands with at least 10 products are kept,
    their L1L3/L1L2 categories are updated and the new brands are added as substitutes.

 The ajio_brandsubstitution phrases are then joined with the entity data on phrase and category
 to split the entities into new, non-conflicting and conflicting ones.
 */

object IntegrateAjioBSResultsIntoPhrases extends ArgumentsSetterUtils with BaseBlocks  {

  /**
   * Intermediate results shared between load, doTransformations and save. Each is null until the
   * stage that assigns it has run.
   */
  var finalAjioMappingsFromPipeline: DataFrame = _
  var phraseMappingsFromPipeline: DataFrame = _
  var phraseBrandsDF: DataFrame = _
  var catMapL1L3ToL1L2: DataFrame = _
  var joinDF: DataFrame = _
  var nophrasejoinDF: DataFrame = _
  var conflictsDF: DataFrame = _
  var noconflictsDF: DataFrame = _
  var newFilteredCatgData: DataFrame = _
  var l1l3DF: DataFrame = _
  var brandsL1L3: DataFrame = _
  var finalBrandsL1L3: DataFrame = _
  var finalBrandsL1L2: DataFrame = _
  var finalNoConflictsDF: DataFrame = _
  var finalConflictsDF: DataFrame = _
  var finalPhraseDF: DataFrame = _
  var w2rDF: DataFrame = _
  var catphraseDF: DataFrame = _
  var noconflictsDFc1: DataFrame = _
  var finalnoconflictsDFc1: DataFrame = _
  var oldBrands: DataFrame = _
  var conflictsNoChangeInPhraseDF: DataFrame = _

  var entityDF: DataFrame = _
  var entjoinphDF: DataFrame = _
  var noconfentDF: DataFrame = _
  var noentjoinDF: DataFrame = _
  var finalentDF: DataFrame = _
  var confentDF: DataFrame = _
  var noconfentDFc1: DataFrame = _
  var noconfentDFc2: DataFrame = _
  /**
   * Entity column names captured after dropping source and total but before the helper columns are
   * added. Later selects use it so that entity rows are projected back to the input layout before
   * the positional unions.
   */
  var ent_cols_list: Seq[String] = Nil
  override def load(): Unit = {

    // Each exploded pair holds one new brand and its L1L3 features. Item 1 of the brand entry
    // becomes a float attribute_value and item 0 becomes attribute_name. The result has one row
    // per old brand, and doTransformations zips the two collected lists back together by position.
    finalAjioMappingsFromPipeline = ParquetToDF.getDF(setInputPath("final_ajio_mappings",taskConfigs))
      .withColumn("l1l3_features",convert_array_tilda(col("l1l3_features")))
      .withColumn("vars", explode(zip_cols_array(col("new_catalogue_brands"), col("l1l3_features"))))
      .select(col("old_catalogue_brand").as("ajio_old_brand"),col("vars._1").alias("ajio_new_brands_list"),col("vars._2").alias("ajio_l1l3"))
      .withColumn("ajio_new_brands_list",struct(col("ajio_new_brands_list").getItem(1).cast(FloatType).alias("attribute_value"),
        col("ajio_new_brands_list").getItem(0).alias("attribute_name")))
      .groupBy("ajio_old_brand").agg(collect_list(col("ajio_new_brands_list")).as("ajio_new_brands"),collect_list(col("ajio_l1l3")).as("ajio_l1l3"))

    phraseMappingsFromPipeline = ParquetToDF.getDF(setInputPath("phrases",taskConfigs))

    // One row per L1L3 category and L1L2 entry, carrying that entry's count and name for the L1L2
    // averaging in doTransformations.
    catMapL1L3ToL1L2 = ParquetToDF.getDF(setInputPath("catmap_l1l3_to_l1l2",taskConfigs))
      .withColumn("l1l2",explode(col(L1L2_CATEGORY)))
      .withColumn("count",col("l1l2").getField("count")).withColumn("l1l2_name",col("l1l2").getField("name"))

    newFilteredCatgData = ParquetToDF.getDF(setInputPath("new_filtered_catalogue",taskConfigs))
      .withColumn(L1L3_CATEGORY,explode(col(L1L3_CATEGORY)))
      .withColumn(BRAND_COLUMN, lower(col(BRAND_COLUMN)))

    // Scores each brand in an L1L3 category against the largest brand there. For example, 40
    // distinct products where the top brand has 80 gives 0.5, and the top brand itself gets 1.0.
    l1l3DF = newFilteredCatgData.groupBy(BRAND_COLUMN, L1L3_CATEGORY)
      .agg(functions.countDistinct(PRODUCT_ID).as("products_count"))
      .withColumn("max_count_each_l1l3",max(col("products_count")).over(Window.partitionBy(L1L3_CATEGORY)))
      .withColumn("products_ratio",round(col("products_count")/col("max_count_each_l1l3"),3))

    w2rDF = ParquetToDF.getDF(setInputPath("final_w2r_mappings", taskConfigs))

    // Keeps only old brands with no new brand name. Their old_distinctproducts value becomes the
    // count of new brand phrases and the threshold for matched ones.
    oldBrands = ParquetToDF.getDF(setInputPath("brands_differ",taskConfigs)).filter(col("new_brand_name").isNull)
      .select(col("old_brand_name"),col("old_distinctproducts"))

    entityDF = ParquetToDF.getDF(setInputPath("entity_df_path",taskConfigs))
    // The columns are dropped only when present, so inputs with or without them give the same
    // ent_cols_list.
    Seq("source","total").foreach(x => if(entityDF.columns.contains(x)) entityDF = entityDF.drop(x))
    ent_cols_list = entityDF.columns.toSeq
    // top_entity is the name of the first entity in the list. The later conflict split compares it
    // with brand_string_mv.
    entityDF = entityDF
      .withColumn("top_entity",col("entities").getItem(0).getField("attribute_name"))
      .withColumn("ent_list",col("entities").getField("attribute_name"))
      .withColumn("is_ent_brand",array_contains(col("ent_list"),"brand_string_mv"))

  }

  override def doTransformations(): Unit = {
    // Only old brands with two or more space-separated words are used. The key strips every
    // non-word character, so "levi's denim" becomes "levisdenim" and can match a phrasekey.
    phraseBrandsDF = finalAjioMappingsFromPipeline.filter(functions.size(functions.split(col("ajio_old_brand"), " ")) > 1)
      .withColumn("brandphrasekey",regexp_replace(col("ajio_old_brand"),"\\W+",""))

    // The three filters below split the outer join by which side is null.
    joinDF = phraseMappingsFromPipeline.join(phraseBrandsDF, col("phrasekey") === col("brandphrasekey"), "outer")

    // Removes the brand-side columns so these rows keep the phrase layout. brandphrasekey is not
    // among them and is dropped before the final union.
    nophrasejoinDF = joinDF.filter(col("phrasekey").isNotNull && col("brandphrasekey").isNull)
      .drop(finalAjioMappingsFromPipeline.columns:_*)
    // An empty substitutes array cast to categorySchemaFloat lets these rows union with the brand
    // phrases that do have substitutes.
    if(!nophrasejoinDF.columns.contains("substitutes"))
      nophrasejoinDF = nophrasejoinDF.withColumn("substitutes",typedLit[Seq[(Float, String)]](Seq()).cast(categorySchemaFloat))
    noconflictsDF = joinDF.filter(col("phrasekey").isNull && col("brandphrasekey").isNotNull)
    conflictsDF = joinDF.filter(col("phrasekey").isNotNull && col("brandphrasekey").isNotNull)

    // Produces one row per old brand, new brand and L1L3 category of that new brand.
    brandsL1L3 = phraseBrandsDF
      .select(col("ajio_old_brand").as("old"),col("ajio_new_brands").as("new_list"),col("ajio_l1l3").as("l1l3_list"))
      .withColumn("vars",explode(zip_cols_new(col("new_list"),col("l1l3_list"))))
      .select(col("old"),col("vars._1").alias("new"),col("vars._2").alias("l1l3_list"))
      .withColumn("brandname", col("new").getField("attribute_name"))
      .withColumn("category",explode(col("l1l3_list")))
    // final_score is the mean catalogue ratio of the new brands for that old brand and category.
    // Ratios 0.5 and 1.0 give 0.75. A new brand missing from the catalogue contributes a null that
    // mean skips, and if every ratio is null the score is null.
    brandsL1L3 = brandsL1L3.join(l1l3DF, col("brandname") === col(BRAND_COLUMN) && col("category") === col(L1L3_CATEGORY), "left")
      .select(col("old"),col("category"), col("products_ratio"))
      .groupBy(col("old"),col("category"))
      .agg(mean(col("products_ratio")).as("final_score"))

    // Averages the L1L2 counts over the L1L3 categories of an old brand that map to the same L1L2
    // name, then truncates to int. Counts 10 and 15 give 12.5, which becomes 12.
    finalBrandsL1L2 = brandsL1L3.join(catMapL1L3ToL1L2, col("category") === col(L1L3_CATEGORY), "left")
      .groupBy(col("old"),col("l1l2_name"))
      .agg(avg(col("count")).as("count"))
      .withColumn("l1l2_struct", struct(col("count").cast("int").as("attribute_value"), col("l1l2_name").as("attribute_name")))
      .groupBy("old")
      .agg(collect_list(col("l1l2_struct")).as("final_l1l2"))

    finalBrandsL1L3 = brandsL1L3
      .withColumn("l1l3_struct",struct(col("final_score").cast("float").as("attribute_value"),col("category").as("attribute_name")))
      .groupBy(col("old")).agg(collect_list(col("l1l3_struct")).as("final_l1l3"))

    // Left joins keep brands that have no category scores, with null lists.
    noconflictsDF = noconflictsDF.withColumnRenamed("ajio_old_brand","old")
      .join(finalBrandsL1L3,Seq("old"),"left")

    noconflictsDF = noconflictsDF.join(finalBrandsL1L2,Seq("old"),"left")

    // Builds a brand_mapping phrase row for each unmatched old brand. count is null when the brand
    // is absent from oldBrands. Spark's union matches columns by position, so the column order
    // left here must equal that of the phrase table.
    noconflictsDF = noconflictsDF.join(oldBrands.withColumnRenamed("old_brand_name","old"),Seq("old"),"left")
      .withColumn("phrasekey",col("brandphrasekey")).withColumn("phrase",col("old"))
      .withColumn("iscategory",lit(false)).withColumn("tokentype",lit("ajio_brandsubstitution")).withColumn("phrasestype",lit("brand_mapping"))
      .withColumn("actualsynonyms",typedLit[Seq[(Int, String)]](Seq()).cast(categorySchemaInt)).withColumn("substitutes",col("ajio_new_brands"))
      .withColumn("entities",typedLit[Seq[Seq[String]]](Seq()))
      .withColumn("canonicalsetphrase",typedLit[Seq[String]](Seq()))
      .withColumn("count",col("old_distinctproducts"))
      .withColumn(L1L3_CATEGORY,col("final_l1l3")).withColumn(L1L2_CATEGORY,col("final_l1l2"))
      .drop("old","ajio_new_brands","ajio_l1l3","final_l1l3","final_l1l2","brandphrasekey","old_distinctproducts")

    // The first pattern turns runs of non-alphanumerics not preceded by a digit into spaces, so
    // "h&m kids" becomes "h m kids". After a digit the second pattern keeps characters such as . %
    // / - so values like "2.5" or "50%" stay whole.
    noconflictsDFc1 = noconflictsDF.withColumn("reg_tk",regexp_replace(col("phrase"),"""(?<![0-9])[^0-9a-zA-Z]+""", " "))
      .withColumn("reg_tk",regexp_replace(col("reg_tk"),"""(?<=[0-9])[^0-9a-zA-Z'.\/_%\-']+""", " "))
      .withColumn("reg_tk", functions.trim(col("reg_tk")))
      .withColumn("tokens",split(col("reg_tk")," "))

    // Each token is paired with its position, so the word order can be restored after the join and
    // grouping.
    noconflictsDFc1 = noconflictsDFc1
            .withColumn("tokens", zipWithIndex(typeTag[String])(col("tokens")))
            .withColumn("token", explode(col("tokens")))
            .withColumn("word", col("token").getField("_1"))
            .withColumn("position", col("token").getField("_2"))

    // Words found as wrongword are replaced by rightword. Sorting the (position, word) structs
    // restores order, and the key is the joined words without separators, so "nkie air" with
    // nkie→nike yields "nikeair".
    noconflictsDFc1 = noconflictsDFc1.join(w2rDF, col("word") === col("wrongword"), "left")
            .withColumn("corrected", when(col("wrongword").isNull, col("word")).otherwise(col("rightword")))
            .drop("wrongword", "rightword")
            .withColumn("corrected", struct(col("position").cast(IntegerType), col("corrected")))
            .drop("position")
            .groupBy("phrase")
            .agg(collect_list(col("corrected")).alias("corrected"))
            .withColumn("corrected", sort_array(col("corrected")))
            .withColumn("corrected", col("corrected").getField("corrected"))
            .withColumn("phrasekey", functions.concat_ws("", col("corrected")))

    // Puts the corrected key back on the full phrase row. When no word changed, the copy equals
    // the original and dropDuplicates merges the two.
    finalnoconflictsDFc1 = noconflictsDFc1.join(noconflictsDF.drop("phrasekey"),Seq("phrase"),"inner")
    finalNoConflictsDF = noconflictsDF.union(finalnoconflictsDFc1.select(noconflictsDF.columns.toSeq.map(x => col(x)):_*))
      .dropDuplicates()

    // Matched brands with fewer than 10 old products are dropped. A null count also fails the
    // comparison and is dropped.
    conflictsDF = conflictsDF.join(oldBrands.withColumnRenamed("old_brand_name","ajio_old_brand"),Seq("ajio_old_brand"),"left")
        .filter(col("old_distinctproducts") >= 10) //Ignore small conflicts

    // Merges the phrase's existing categories with the brand-derived lists through update_l1l3 and
    // update_l1l2, sorting in descending order. The new brands are added as substitutes and the
    // phrase type is changed to ajio_brandsubstitution.
    conflictsNoChangeInPhraseDF = conflictsDF.withColumnRenamed("ajio_old_brand", "old")
      .drop("old_distinctproducts","old_catalogue_brand")
      .join(finalBrandsL1L3, Seq("old"), "left")
      .join(finalBrandsL1L2, Seq("old"),"left")
      .withColumn(L1L3_CATEGORY, sort_array(update_l1l3(col(L1L3_CATEGORY), col("final_l1l3")), asc = false))
      .withColumn(L1L2_CATEGORY, sort_array(update_l1l2(col(L1L2_CATEGORY), col("final_l1l2")), asc = false))
      .withColumn("substitutes", add_substitutes(lit(null), col("ajio_new_brands")))
      .withColumn("phrasestype", lit("ajio_brandsubstitution"))
      .drop("old", "ajio_new_brands", "ajio_l1l3", "final_l1l3", "final_l1l2", "brandphrasekey")

    // Sorting the category arrays descending orders struct entries by their first field, which for
    // the structs built here is attribute_value, so the highest scores come first.
    finalPhraseDF = nophrasejoinDF.drop("brandphrasekey").union(finalNoConflictsDF).union(conflictsNoChangeInPhraseDF)
      .withColumn(L1L3_CATEGORY, sort_array(col(L1L3_CATEGORY),asc=false))
      .withColumn(L1L2_CATEGORY, sort_array(col(L1L2_CATEGORY),asc=false))
      .dropDuplicates()

    // Produces one row per brand phrase and category, using the category list that get_catg_list
    // returns for level 1.
    catphraseDF = finalPhraseDF.filter(col("tokentype") === "ajio_brandsubstitution")
      .select(col("phrasekey"),col("phrase"),col("l1l3category_en_string_mv"))
      .distinct()
      .withColumn("l1l3_lis",col("l1l3category_en_string_mv").getField("attribute_name"))
      .withColumn("cat_lis",get_catg_list(col("l1l3_lis"),lit(1)))
      .withColumn("cat",explode(col("cat_lis")))
      .select(col("phrasekey"),col("phrase"),col("cat"))

    //conflicts is where there are conflict in phrases between ajio data and the phrases generated from previous codes.
    entjoinphDF = entityDF.join(catphraseDF, col("rightword") === col("phrase") && col("category") === col("cat"),"outer")

    // Entity rows with no matching brand phrase pass through unchanged.
    noentjoinDF = entjoinphDF.filter(col("rightword").isNotNull && col("phrase").isNull).select(ent_cols_list.map(col):_*)

    // Brand phrases with no entity row get a new one holding a single brand_string_mv entity
    // scored 1.0. This three-column shape is unioned by position with rows selected by
    // ent_cols_list.
    noconfentDFc1 = entjoinphDF.filter(col("phrase").isNotNull && col("rightword").isNull)
      .withColumn("rightword",col("phrase"))
      .withColumn("category",col("cat"))
      .withColumn("entities",struct(lit(1.0).cast("float").as("attribute_value"), lit("brand_string_mv").as("attribute_name"),lit(1.0).cast("float").as("attribute_score")))
      .groupBy("rightword","category").agg(collect_list(col("entities")).as("entities"))

    // Both sides exist and the first entity is already the brand, so there is no conflict and the
    // row is kept.
    noconfentDFc2 = entjoinphDF.filter(col("phrase").isNotNull && col("rightword").isNotNull && col("top_entity")==="brand_string_mv")

    noconfentDF = noconfentDFc1.union(noconfentDFc2.select(ent_cols_list.map(col):_*))

    // Both sides exist but the first entity is not the brand. These rows stay in finalentDF and
    // are also written out separately.
    confentDF = entjoinphDF.filter(col("phrase").isNotNull && col("rightword").isNotNull && col("top_entity")=!="brand_string_mv").select(ent_cols_list.map(col):_*)

    finalentDF = noentjoinDF.union(noconfentDF).union(confentDF)

  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("final_phrase_path", "finalPhrasesWithCorrections",taskConfigs), finalPhraseDF)
    DFToParquet.putDF(setOutputPath("final_entity_path","finalEntityCorpusDF",taskConfigs), finalentDF)
    // The conflict rows are tagged with a type column so they can be told apart in that output.
    DFToParquet.putDF(setOutputPath("entity_conflict_phrase_path","EntityConflictMappingsInPhrases",taskConfigs),confentDF.withColumn("type",lit("AfterPhrasesAjioBS")))
  }

}
