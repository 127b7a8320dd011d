/*
 * Builds a phrase table from attribute metadata: brand values, category paths and an additional
 * category column. It then asks retrievePropertiesFromMetaData for enriched phrases and an entity
 * corpus. The object's mutable fields carry state between steps, so calls must go setArguments,
 * load, doTransformations, save. Category paths are split on " - " and expanded by
 * addCategoryExpansion into shorter phrases that share a prefix or suffix. Each hyphenated token
 * found in them is tied to its highest-count category phrase.
 */
package ai.couture.obelisk.search.legos.extractrighttokens

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.arrayutil.Array2D
import ai.couture.obelisk.search.util.{Persist, String}
import ai.couture.obelisk.search.{Constants, Schemas}
import ai.couture.obelisk.search.util.Phrases.retrievePropertiesFromMetaData
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, collect_list, collect_set, explode, lit, regexp_extract, regexp_replace, trim, when, lower, row_number, desc, sum, concat_ws, array, split, typedLit, size}

/** Processing of Phrases from Specific Attributes
  */
object ExtractPhrasesFromSpecificAttributes extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * Filled by load and doTransformations and read by save; they hold nothing until those methods
   * run.
   */
  var phrasesMetaData: DataFrame = _
  var phrasesFromSpecificAttributes: DataFrame = _
  var entityCorpusForPhrases: DataFrame = _
  var nonCategoryWords: DataFrame = _
  var l1Tokens: Seq[String] = _
  var categoryCounts: Map[String, Int] = _
  var minProductCount: Int = _
  var nextBestFraction: Float = _
  private var phrasesMetaDataPath = ""
  private var nonCategoryWordsPath = ""
  val flattenArrayStringUDF = Array2D.flattenArray[String]

  override def setArguments(): Unit = {
    minProductCount = setArgument("min_product_count", 5)
    nextBestFraction = setArgument("next_best_fraction", Constants.NEXT_BEST_FRACTION)
    phrasesMetaDataPath = setInputPath("phrases_meta_data", taskConfigs)
    nonCategoryWordsPath = setInputPath("non_category_words", taskConfigs)
  }

  def load(): Unit = {
    phrasesMetaData = ParquetToDF.getDF(setInputPath("phrases_meta_data", taskConfigs))
  }

  def doTransformations(): Unit = {
    val handledAttributes = Array(
      Constants.PRODUCT_NAME_COLUMN,
      Constants.BRAND_COLUMN,
      Constants.L1L2_CATEGORY,
      Constants.L1L3_CATEGORY,
      Constants.ADDITIONAL_CATEGORY_COLUMN
    )
    // Only entries after the first are checked, so the product name column need not appear in
    // SPECIFIC_ATTRIBUTES; a failed assertion stops the job before any transformation.
    handledAttributes.tail.foreach(
      attribute => assert(
        Constants.SPECIFIC_ATTRIBUTES contains attribute, s"$attribute not found in specificAttributes"
      )
    )

    var phrasesDFs = scala.collection.mutable.ArrayBuffer[DataFrame]()
    // Brands
    phrasesDFs += phrasesMetaData.filter(col("attributename") === Constants.BRAND_COLUMN)
    // Category Phrases
    val categoryPhrases = phrasesMetaData
      .filter(
        col("attributename") isin (Constants.L1L2_CATEGORY, Constants.L1L3_CATEGORY)
      )
      .withColumn("attributevalue", split(col("attributevalue"), " - "))
      .withColumn("attributevalue", explode(col("attributevalue")))
      .filter(size(split(col("attributevalue"), "\\W+")) > 1)
    // categoryPhrases keeps one row per path segment of two or more words, so "Home - Dining Sets"
    // yields only "Dining Sets". In the returned pair, the first frame is the merged category
    // table and the second holds only the expansion rows.
    val tupleCats = addCategoryExpansion(categoryPhrases)

    // Category phrases may contain hyphenated phrases, such as 'dining-sets'. A hyphenated phrase
    // is associated with only one category phrase: the one with the highest count.
    val badHyphenatedCategoryWords = Seq("piece-sets", "piece-ethnic")
    // The first frame is persisted because it is read twice: here to collect tokens and again in
    // the join below. Tokens in badHyphenatedCategoryWords are dropped.
    val hyphenatedPhrases = tupleCats._1.persist
      .select("attributevalue")
      .distinct()
      .filter(col("attributevalue").contains("-"))
      .withColumn("hyphenated_phrase", explode(split(col("attributevalue"), "\\s+")))
      .drop("attributevalue")
      .filter(col("hyphenated_phrase").contains("-"))
      .filter(!col("hyphenated_phrase").isin(badHyphenatedCategoryWords: _*))
      .distinct
    // The join matches on substring containment, and row_number ordered by count keeps one row per
    // token. If "dining-sets" occurs in phrases with counts 12 and 4, the token takes the
    // properties of the count-12 row.
    val hyphenatedPhrasesWithProps = tupleCats._1
      .join(
        hyphenatedPhrases,
        tupleCats._1("attributevalue").contains(hyphenatedPhrases("hyphenated_phrase")),
        "inner"
      )
      .withColumn(
        "rank",
        row_number().over(Window.partitionBy("hyphenated_phrase").orderBy(desc("count")))
      )
      .filter(col("rank") === 1)
      .withColumn("attributevalue", col("hyphenated_phrase"))
      .drop("rank", "hyphenated_phrase")
    // Original and expanded category phrases plus the hyphenated tokens form the second group.
    phrasesDFs += UnionFunctions
      .union(tupleCats._1, hyphenatedPhrasesWithProps)
      .transform(Persist.persistToHDFS)

    // Only the second " - " segment is kept, so "Women - Kurtas" becomes "Kurtas".
    phrasesDFs += phrasesMetaData
      .filter(col("attributename") === Constants.ADDITIONAL_CATEGORY_COLUMN)
      .withColumn(
        "attributevalue",
        split(col("attributevalue"), " - ").getItem(1)
      )

    // Origins follow buffer order: specific_attributes_1 for brands, _2 for categories, _3 for the
    // additional category.
    phrasesDFs = phrasesDFs.zipWithIndex
      .map { case (df, index) => df.withColumn("origin", lit(s"specific_attributes_${index + 1}")) }

    phrasesFromSpecificAttributes = UnionFunctions
      .union(phrasesDFs(0), phrasesDFs(1), phrasesDFs.drop(2): _*)
      .coalesce(ai.couture.obelisk.commons.Constants.NUM_PARTITIONS)
      .withColumn("phrase", col("attributevalue"))
      .transform(Persist.persistToHDFS)

    // The lookup frame adds the expansion rows to the metadata so expanded phrases can also be
    // matched. The result pair is the phrase table and the entity corpus.
    val resultTuple = retrievePropertiesFromMetaData(
      phrasesFromSpecificAttributes.select("phrase", "origin"),
      Right(UnionFunctions.union(phrasesMetaData, tupleCats._2)),
      nonCategoryWordsPath
    )
    phrasesFromSpecificAttributes = resultTuple._1.transform(Persist.persistToHDFS)
    entityCorpusForPhrases = resultTuple._2
  }

  /**
   * Lowercases each category, strips a trailing "& more" and decodes "&amp;". It then splits on
   * "&" or "," and gives every part the category's leading prefix and trailing suffix. For
   * example, "makeup brushes & tools" has prefix "makeup" and suffix "tools", so it yields "makeup
   * brushes tools" and "makeup tools". An empty prefix or suffix leaves a part unchanged, because
   * every string starts and ends with "".
   */
  private def addCategoryExpansion(df: DataFrame): (DataFrame, DataFrame) = {
    var categoryExpansionPhrases = df
      .withColumn("category", col("attributevalue"))
      .withColumn(
        "attributevalue",
        regexp_replace(
          regexp_replace(
            lower(col("attributevalue")),
            "(& more)$", ""
          ),
          "(&amp;)", "&"
        )
      )
      .withColumn(
        colName = "prefix",
        regexp_extract(col("attributevalue"), "^(makeup|table)", 0)
      ).withColumn(
      colName = "suffix",
      regexp_extract(
        col("attributevalue"),
        "(wear|toys|shave|shoes|serveware|kits|bags|tools|bag|games|play|equipment|decor)$", 0
      )
    ).withColumn(
      colName = "attributevalue",
      explode(split(col("attributevalue"), "[&,]"))
    )
      .withColumn("attributevalue", trim(col("attributevalue")))
      .withColumn(
        "attributevalue",
        when(
          !col("attributevalue").startsWith(col("prefix")),
          concat_ws(" ", array(col("prefix"), col("attributevalue")))
        ).otherwise(col("attributevalue"))
      )
      .withColumn(
        "attributevalue",
        when(
          !col("attributevalue").endsWith(col("suffix")),
          concat_ws(" ", col("attributevalue"), col("suffix"))
        ).otherwise(col("attributevalue"))
      )
      .filter(col("attributevalue") =!= col("category"))
      .drop("prefix", "suffix")

    // Single-word expansions are dropped, matching the multi-word rule used for categoryPhrases.
    categoryExpansionPhrases = categoryExpansionPhrases
      .filter(size(split(col("attributevalue"), "\\W+")) > 1)

    // Rows with the same value and attribute name are merged: counts are summed and category maps
    // combined. The select reorders columns to the input's order, which the later union needs. The
    // second element keeps the raw expansions with only the canonical form and tokens added.
    UnionFunctions
      .union(df, categoryExpansionPhrases)
      .groupBy("attributevalue", "attributename")
      .agg(
        sum("count").as("count"),
        Array2D
          .aggregateValuesByName[Float]()
          .apply(collect_list(Constants.L1L2_CATEGORY))
          .cast(Schemas.categorySchemaFloat)
          .as(Constants.L1L2_CATEGORY),
        Array2D
          .aggregateValuesByName[Float]()
          .apply(collect_list(Constants.L1L3_CATEGORY))
          .cast(Schemas.categorySchemaFloat)
          .as(Constants.L1L3_CATEGORY),
        Array2D.flattenArray[String].apply(collect_set("case_variants_unextracted")).as("case_variants_unextracted")
      )
      .withColumn("attribute_expansion", typedLit(Seq.empty[String]))
      .withColumn("is_full_brand", lit(false))
      .withColumn(
        "canonical_attribute_value",
        String.getCanonicalForm("attributevalue")
      )
      .withColumn(
        "attribute_value_tokens",
        split(col("attributevalue"), "\\W+")
      )
      .select(df.columns.head, df.columns.tail: _*)
      .withColumn("is_category", lit(true)) ->
      categoryExpansionPhrases
        .withColumn(
          "canonical_attribute_value",
          String.getCanonicalForm("attributevalue")
        )
        .withColumn(
          "attribute_value_tokens",
          split(col("attributevalue"), "\\W+")
        )
  }

  /**
   * Writes the enriched phrases and the entity corpus; both fields are set only after
   * doTransformations.
   */
  def save(): Unit = {
    DFToParquet
      .putDF(
        setOutputPath("phrases_from_specific_attributes", "phrasesFromSpecificAttributes", taskConfigs),
        phrasesFromSpecificAttributes
      )
    DFToParquet
      .putDF(
        setOutputPath("phrases_with_entities_per_category", "PhrasesWithEntitiesPerCategory", taskConfigs),
        entityCorpusForPhrases
      )
  }

  override def test(): Unit = {}
}
