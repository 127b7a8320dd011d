/*
 * Builds a search word dictionary, a brand dictionary and spell variants from product catalogues
 * of several external websites, each held as a Parquet file. setArguments picks the site list, a
 * percentile threshold and an output flag, load reads the category maps, doTransformations fills
 * the object's mutable DataFrame fields, and save writes three of them out. For each site,
 * normalised product names, category levels and optional filter attributes are split into words,
 * tagged with their L1L2/L1L3 categories and an entity type, and unioned, and the per-site results
 * are then merged across sites. Brands are grouped separately to gather their categories and to
 * find other brands with exactly the same L1L3 set.
 */
package ai.couture.obelisk.search.legos.fashiondictionary

import ai.couture.obelisk.commons.Constants.REGEX_PATTERN
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.ml.algorithms.textprocessing.highlevel.RemoveStopWords
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.arrayutil.Array1D.diffArrayCols
import ai.couture.obelisk.commons.utils.arrayutil.Array1D.unionArrayCols
import ai.couture.obelisk.commons.utils.arrayutil.Array2D.flattenArray
import ai.couture.obelisk.search.Constants.L1L2_CATEGORY
import ai.couture.obelisk.search.Constants.L1L3_CATEGORY
import ai.couture.obelisk.search.util.Array2D.formMaps
import ai.couture.obelisk.search.util.FashionDictionary.collectData
import ai.couture.obelisk.search.util.FashionDictionary.generateSpellVariants
import ai.couture.obelisk.search.util.FashionDictionary.getPercentile
import ai.couture.obelisk.search.util.String.formAbbreviation
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object GenerateExternalFashionDictionary extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Reassigned on every loop pass in doTransformations to the current site's rows, so it only
   * holds the last site read once the loop ends.
   */
  var nonAjioFashionDictionary: DataFrame = _
  var nonAjioCategoryMaps: DataFrame = _
  /**
   * Built up across sites by union, then collapsed per word by source website; read by save and by
   * the spell-variant step.
   */
  var fashionDictionary: DataFrame = _
  var brandDictionary: DataFrame = _
  var beautyBrandsDF: DataFrame = _
  var spellVariants: DataFrame = _
  var filenames: Array[String] = _
  var synonymFilenames: Array[String] = _
  /**
   * A word found on at most two websites survives the final filter only if its
   * percentile_per_category exceeds this value (default 0.01).
   */
  var categoryPercentileThreshold: Double = _
  var generationFlag: String = _
  var lemmatizerModelPath: String = _
  private val RIGHTWORD = "rightword"
  private val CATEGORY = "category"
  private val pureBrandTag = "is_pure_brand"
  private val NAME = "name"
  private val BRAND = "brand"
  private val PERCENTILE = "percentile_per_category"
  private val categoryTag = "iscategory"
  private val ENTITY = "entity_type"
  private val COUNT = "count"
  private val BrandTag = "isbrand"
  /**
   * Both generateCategoryDictionary and generateProductNameDictionary build a split_name array
   * before calling this, then explode the resulting split_words.
   */
  val stopWordsRemover: RemoveStopWords = new RemoveStopWords().setInputColumn("split_name").setOutputColumn("split_words")

  override def setArguments(): Unit = {
    filenames = setArgument("non_ajio_files",
      Array("infibeam", "forestessentialsindia", "shopclues", "clovia", "limeroad"))
    categoryPercentileThreshold = setArgument("min_rightword_category_percentile_threshold", 0.01)
    generationFlag = setArgument("generation_flag", "generate_dictionary")
  }

  override def load(): Unit = {
    nonAjioCategoryMaps = ParquetToDF.getDF(setInputPath("category_maps"))
    beautyBrandsDF = CSVToDF.getDF(setInputPath("beauty_brands"))
  }

  /**
   * Reads setArguments and load results, so those must run first; the first filename seeds
   * fashionDictionary and brandDictionary and every later one is unioned on.
   */
  override def doTransformations(): Unit = {
    var singleBrandDictionary: DataFrame = nonAjioFashionDictionary
    for (filename <- filenames) {
      nonAjioFashionDictionary = ParquetToDF.getDF(setInputPath("file_base_path") + filename)

      // Normalise product names: drop the brand name and alphanumeric codes
      nonAjioFashionDictionary = nonAjioFashionDictionary
        .withColumn(NAME, regexp_replace(lower(col(NAME)), "\\W+", " "))
        .withColumn(NAME, trim(regexp_replace(col(NAME),
          trim(regexp_replace(lower(col(BRAND)), "\\W+", " ")), lit(""))))
        .withColumn(NAME, regexp_replace(lower(col(NAME)), "^[0-9]+[a-z]+[0-9]+|[a-z]+[0-9]+[a-z]*", ""))
        .filter(col(NAME) =!= "")

      // Sites that lack category arrays get them from the shared maps by a left join on the raw
      // category, so unmatched rows keep null arrays.
      if (!nonAjioFashionDictionary.columns.contains(L1L2_CATEGORY)) {
        nonAjioFashionDictionary = nonAjioFashionDictionary.join(nonAjioCategoryMaps, Seq(CATEGORY), "left")
      }
      // Sorting makes arrays with the same members compare equal, which the later dropDuplicates,
      // groupBy and distinct calls rely on.
      nonAjioFashionDictionary = nonAjioFashionDictionary
        .withColumn(L1L2_CATEGORY, sort_array(col(L1L2_CATEGORY)))
        .withColumn(L1L3_CATEGORY, sort_array(col(L1L3_CATEGORY)))

      singleBrandDictionary = nonAjioFashionDictionary
        .select(BRAND, L1L2_CATEGORY, L1L3_CATEGORY)
        .withColumn(BRAND, lower(col(BRAND))).dropDuplicates()

      var categoryDictionary: DataFrame = nonAjioFashionDictionary.transform(generateCategoryDictionary())
      if (nonAjioFashionDictionary.columns.contains("filters")) {
        val entityDictionary: DataFrame = nonAjioFashionDictionary.transform(generateEntityDictionary())
        categoryDictionary = categoryDictionary.union(entityDictionary)
      }
      val productNameDictionary: DataFrame = nonAjioFashionDictionary.transform(generateProductNameDictionary())

      // union matches columns by position, which is why all three generators end with the same
      // seven-column select in the same order.
      var singleFashionDictionary: DataFrame = productNameDictionary.union(categoryDictionary)
      singleFashionDictionary = singleFashionDictionary
        .drop(CATEGORY)
        .filter(length(col(RIGHTWORD)) > 1)

      singleFashionDictionary = collectData(singleFashionDictionary, COUNT)
        .drop("rightwords")
        .withColumn("source_website", lit(filename))
        .withColumn(pureBrandTag, lit(false))
      // The first site initialises both accumulators, because they start unset and cannot be
      // unioned onto.
      if (filename == filenames.head) {
        fashionDictionary = singleFashionDictionary
        brandDictionary = singleBrandDictionary
      } else {
        fashionDictionary = fashionDictionary.union(singleFashionDictionary)
        brandDictionary = brandDictionary.union(singleBrandDictionary)
      }
    }
    fashionDictionary = fashionDictionary.persist()
    // Merges each word's per-site rows and flattens the nested entity types. A word seen on three
    // sites is kept whatever its percentile; one seen on a single site with a percentile of 0.005
    // is dropped.
    fashionDictionary = collectData(fashionDictionary, "source_website")
      .withColumn(ENTITY, flattenArray[String].apply(col(ENTITY)))
      .sort(desc(COUNT))
      .withColumn(pureBrandTag, lit(false))
      .filter(size(col("source_websites")) > 2 || col("percentile_per_category") > categoryPercentileThreshold)
      .persist()

    brandDictionary = getBrandAttributes(brandDictionary)
    spellVariants = fashionDictionary.transform(generateSpellVariants())
  }

  override def save(): Unit = {
    // Files are written only for "generate_dictionary", the default. Any other value falls through
    // and writes nothing.
    generationFlag match {
      case "generate_dictionary" =>
        DFToParquet.putDF(setOutputPath("full_fashion_dictionary", "NonAjioFashionDictionary") + "/", fashionDictionary)
        DFToParquet.putDF(setOutputPath("full_brand_dictionary", "NonAjioBrandDictionary") + "/", brandDictionary)
        DFToParquet.putDF(setOutputPath("spell_variants", "SpellVariants") + "/", spellVariants)
      case _ =>
    }
  }

  /**
   * Each input row is one distinct (brand, L1L2, L1L3) combination from one site, so the count
   * joined in is how many such rows a brand has across all sites.
   */
  private def getBrandAttributes(df: DataFrame): DataFrame = {
    var brandsDF = df
    // Counts are taken before empty brands are filtered out; the inner join below drops the
    // empty-brand count again.
    val brandDict = brandsDF.groupBy(BRAND).count()
    brandsDF = brandsDF
      .filter(length(col(BRAND)) > 0)
      .groupBy(BRAND)
      .agg(sort_array(collect_set(col(L1L3_CATEGORY))).as(L1L3_CATEGORY),
        sort_array(collect_set(col(L1L2_CATEGORY))).as(L1L2_CATEGORY))
      .withColumn(L1L3_CATEGORY, sort_array(flattenArray[String].apply(col(L1L3_CATEGORY))))
      .withColumn(L1L2_CATEGORY, sort_array(flattenArray[String].apply(col(L1L2_CATEGORY))))
      .join(brandDict, Seq(BRAND))
      .persist()
    // Brands sharing an identical sorted L1L3 array are synonyms: if "a" and "b" both have [x, y],
    // then "a" gets ["b"] once its own name is removed below.
    val brandSynonyms = brandsDF.groupBy(L1L3_CATEGORY)
      .agg(collect_set(col(BRAND)).as("synonyms"))
    brandsDF = brandsDF.join(brandSynonyms, Seq(L1L3_CATEGORY), "left")
      .withColumn("synonyms",
        diffArrayCols[String].apply(col("synonyms"), array(col(BRAND))))
      .withColumn(pureBrandTag, lit(true))
      .withColumn(ENTITY, array(lit("brand_string")))
      .withColumn("spell_variants",
        when(size(split(col(BRAND), " ")) > 1, formAbbreviation.apply(col(BRAND))).otherwise(array()))
    brandsDF.distinct()
  }

  /**
   * Word count here is the number of distinct (category, L1L2, L1L3) rows a level word appears in,
   * and the percentile is a flat 100 rather than computed.
   */
  private def generateCategoryDictionary()(df: DataFrame): DataFrame = {
    var categories = df
      .withColumn("category_full", col(CATEGORY).getItem("level"))
      .dropDuplicates()
    categories = categories
      .select(col(CATEGORY), col(L1L2_CATEGORY), col(L1L3_CATEGORY),
        explode(col("category_full")).as(RIGHTWORD))
      .withColumn("split_name", split(lower(col(RIGHTWORD)), "\\W+"))

    categories = stopWordsRemover.removeStopWords(categories)
      .select(col(CATEGORY), col(L1L2_CATEGORY), col(L1L3_CATEGORY),
        explode(col("split_words")).as(RIGHTWORD))
      .distinct()
      .filter(length(col(RIGHTWORD)) > 1)
      .persist()

    // Both branches add COUNT and PERCENTILE, so the final select finds the same columns even when
    // no category words survive.
    if (!categories.rdd.isEmpty()) {
      val categoryDictionary = categories.groupBy(col(RIGHTWORD)).count()
      categories = categories.join(categoryDictionary, Seq(RIGHTWORD))
        .distinct()
        .withColumn(PERCENTILE, lit(100))
    } else {
      categories = categories
        .withColumn(PERCENTILE, lit(0))
        .withColumn(COUNT, lit(0))
    }
    categories = categories.withColumn(categoryTag, lit(true))
      .withColumn(ENTITY, lit("category_string"))

    categories
      .select(RIGHTWORD, L1L2_CATEGORY, L1L3_CATEGORY, COUNT, categoryTag, ENTITY, PERCENTILE)
  }

  /**
   * Both the filter name and each of its values become words, and the filter name also sets the
   * entity type, e.g. "sleeve length" gives entity_type "sleeve_length".
   */
  private def generateEntityDictionary()(df: DataFrame): DataFrame = {
    var entities = df
      .filter(col("filters").isNotNull)
      .withColumn("entity", col("filters").getField("filter").getField(NAME))
      .withColumn("values", col("filters").getField("filter").getField("values").getField("value"))
      .select(NAME, "entity", "values", CATEGORY, L1L2_CATEGORY, L1L3_CATEGORY)
    // Rows with a null in any selected column are dropped before formMaps, and exploding the
    // resulting map yields key and value columns.
    entities = entities.na.drop()
      .withColumn("mapping", formMaps.apply(col("entity"), col("values")))
      .select(col(CATEGORY), col(L1L2_CATEGORY), col(L1L3_CATEGORY),
        explode(col("mapping")))
    // Size, pack, packaging, weight and age-group filters are excluded. A leading number and space
    // is stripped, so "2 pack" becomes "pack", and purely numeric words are discarded.
    entities = entities
      .withColumn("value", unionArrayCols[String].apply(col("value"), array(col("key"))))
      .select(col(CATEGORY), col(L1L2_CATEGORY), col(L1L3_CATEGORY),
        col("key"), explode(col("value")).as("value"))
      .withColumn("key", lower(col("key")))
      .withColumn("value", lower(col("value")))
      .filter(!col("key").isin("sizes", "packs", "packaging", "weight", "age group"))
      .withColumn("entities", array(col("key"), col("value")))
      .select(col(CATEGORY), col("key"), col(L1L2_CATEGORY), col(L1L3_CATEGORY),
        explode(col("entities")).as(RIGHTWORD))
      .withColumn(RIGHTWORD,
        when(col(RIGHTWORD).rlike("\\d+ [a-zA-Z]+|\\d+.[a-zA-Z]+"),
          regexp_replace(col(RIGHTWORD), "\\d+ |\\d+.", ""))
          .otherwise(col(RIGHTWORD)))
      .filter(!col(RIGHTWORD).rlike(REGEX_PATTERN.IS_NUM_ONLY))
      .persist()
    val entitiesDictionary = entities.groupBy(col(RIGHTWORD)).count()
    entities = entities.join(entitiesDictionary, Seq(RIGHTWORD))
      .distinct()
      .withColumn(PERCENTILE, lit(100))
      .withColumn(categoryTag, lit(false))
      .withColumn(ENTITY, regexp_replace(col("key"), " ", "_"))

    entities.
      select(RIGHTWORD, L1L2_CATEGORY, L1L3_CATEGORY, COUNT, categoryTag, ENTITY, PERCENTILE)
  }

  /**
   * Word count and percentile come from getPercentile; the empty branch sets both to zero so the
   * output columns match the other generators.
   */
  private def generateProductNameDictionary()(df: DataFrame): DataFrame = {
    var names = df.withColumn("split_name", split(col(NAME), "\\W+"))
    names = names.filter(col("name").isNotNull)
    names = stopWordsRemover.removeStopWords(names)
      .select(col(L1L2_CATEGORY), col(L1L3_CATEGORY),
        explode(col("split_words")).as(RIGHTWORD))

    if (!names.rdd.isEmpty()) {
      names = names.transform(getPercentile(RIGHTWORD))
    } else {
      names = names
        .withColumn(PERCENTILE, lit(0))
        .withColumn(COUNT, lit(0))
    }
    // Words with at least as many digits as letters are dropped, so "a123" goes while "cotton2"
    // stays. Characters other than a-z, digits, spaces and hyphens are removed. A word with a
    // digit and no hyphen loses its digits, so "cotton2" becomes "cotton". Only words of 3 to 19
    // characters are kept.
    val productNameDictionary = names
      .withColumn(categoryTag, lit(false))
      .withColumn(ENTITY, lit("name_string"))
      .withColumn("digit_count", length(regexp_replace(col(RIGHTWORD), "[^\\d]", "")))
      .withColumn("alphabet_count", length(regexp_replace(col(RIGHTWORD), "[^a-z]", "")))
      .filter(col("digit_count") < col("alphabet_count"))
      .withColumn(RIGHTWORD, regexp_replace(col(RIGHTWORD), "[^a-z0-9\\s-]+", ""))
      .withColumn(RIGHTWORD,
        when(col(RIGHTWORD).rlike("\\w*\\d\\w*") && !col(RIGHTWORD).contains("-"),
          regexp_replace(col(RIGHTWORD), "[\\d]", ""))
          .otherwise(col(RIGHTWORD)))
      .dropDuplicates()
      .filter(length(col(RIGHTWORD)) > 2 && length(col(RIGHTWORD)) < 20)

    productNameDictionary
      .select(RIGHTWORD, L1L2_CATEGORY, L1L3_CATEGORY, COUNT, categoryTag, ENTITY, PERCENTILE)
  }

}
