/*
 * Reshapes the search vocabulary's two Spark tables: the words table, which maps wrongword to
 * rightword, and the phrases table, which is keyed by phrase_key and phrase. Every public method
 * takes its settings first and the DataFrame last, so a call can be passed straight to
 * DataFrame.transform and chained. Most edits filter out the rows they replace and then union in
 * rebuilt rows. The rebuilt rows get their L1L2, L1L3 or synonyms arrays from aggregate2D, cast to
 * categorySchemaFloat. Apart from the list that replacePhraseKey builds up, no state is shared
 * between calls.
 */
package ai.couture.obelisk.search.util

import ai.couture.obelisk.commons.utils.DataFrameUtil
import ai.couture.obelisk.commons.utils.StringUtil
import ai.couture.obelisk.search.Schemas.phraseKeyReplacementClass
import ai.couture.obelisk.commons.io.SparkConfig
import ai.couture.obelisk.commons.sql.UnionFunctions._
import ai.couture.obelisk.search.{Constants, Schemas}
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.catalyst.ScalaReflection
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.IntegerType
import ai.couture.obelisk.commons.utils.arrayutil.Array1D._
import ai.couture.obelisk.commons.utils.arrayutil.Array2D.{aggregateValuesByName => aggregate2D}

object Postprocess {

  /**
   * Row-level wrapper around StringUtil.getOptimalDistance; filterMapsOnColumns adds 1 to its
   * result to get the edit-distance threshold a pair must exceed.
   */
  private val getOptimalDistanceUDF = udf((s1: String, s2: String) => StringUtil.getOptimalDistance(s1, s2))

  /**
   * Builds a UDF that keeps only the category entries whose field at index 1 is not in
   * removableCategory, and returns them with categorySchemaFloat types.
   */
  private def removeCategories(removableCategory: Array[String]) = udf(
    (l1l3: Seq[Row]) => {
      l1l3.filter(x=> !removableCategory.contains(x.getString(1)))
    },
    Schemas.categorySchemaFloat
  )

  /**
   * Only rows whose tokenCol equals token get filtered; every other row keeps its category array
   * as it was, and an empty categories list removes nothing.
   */
  def removeCategories(tokenCol: String = "rightword", token: String, categoryColumn: String, categories: Seq[String])(wordsDF: DataFrame): DataFrame = {
    wordsDF.withColumn(
      categoryColumn,
      when(
        col(tokenCol).===(token),
        removeCategories(categories.toArray)(col(categoryColumn))
      ).otherwise(col(categoryColumn))
    )
  }

  /**
   * Overwrites, rather than merges, the category arrays of rows whose phrase column (or rightword,
   * when there is no phrase column) equals rightWord. An argument left null makes its condition
   * false, so that column keeps its old value on every row.
   */
  def modifyCategories(rightWord: String, l1l2: Seq[(Float,String)] = null, l1l3: Seq[(Float,String)] = null)(df: DataFrame): DataFrame = {
    val rightTokenCol = if(df.columns.contains("phrase")) "phrase" else "rightword"

    df.withColumn(
      Constants.L1L3_CATEGORY,
      when(
        col(rightTokenCol) === rightWord && (l1l3 != null),
        typedLit(l1l3).cast(Schemas.categorySchemaFloat)
      ).otherwise(col(Constants.L1L3_CATEGORY))
    ).withColumn(
      Constants.L1L2_CATEGORY,
      when(
        col(rightTokenCol) === rightWord && (l1l2 != null),
        typedLit(l1l2).cast(Schemas.categorySchemaFloat)
      ).otherwise(col(Constants.L1L2_CATEGORY))
    )
  }

  /**
   * Works like modifyCategories, but instead of overwriting it passes a two-element array of
   * existing and new categories through aggregate2D. A null argument leaves that column untouched.
   */
  def addCategories(token: String, l1l2: Seq[(Float,String)] = null, l1l3: Seq[(Float,String)] = null)(df: DataFrame): DataFrame = {
    val rightTokenCol = if(df.columns.contains("phrase")) "phrase" else "rightword"

    df.withColumn(
      Constants.L1L3_CATEGORY,
      when(
        col(rightTokenCol) === token && (l1l3 != null),
        aggregate2D[Float]().apply(array(
            col(Constants.L1L3_CATEGORY),
            typedLit(l1l3).cast(Schemas.categorySchemaFloat)
        )).cast(Schemas.categorySchemaFloat)
      ).otherwise(col(Constants.L1L3_CATEGORY))
    ).withColumn(
      Constants.L1L2_CATEGORY,
      when(
        col(rightTokenCol) === token && (l1l2 != null),
        aggregate2D[Float]().apply(array(
          col(Constants.L1L2_CATEGORY),
          typedLit(l1l2).cast(Schemas.categorySchemaFloat)
        )).cast(Schemas.categorySchemaFloat)
      ).otherwise(col(Constants.L1L2_CATEGORY))
    )
  }

  /**
   * Builds phrases rows for each manual (phrase_key, phrase) pair from the catalogue products
   * whose attribute values contain the phrase, then swaps them in for those keys.
   */
  def addNewPhrases(transposeCatalogue: DataFrame, additionalPhrases: Seq[(String,String)])(phrasesDF: DataFrame): DataFrame = {

    val phrasePair = additionalPhrases.unzip
    // Lowercases attribute values and keeps the original casing for synonym extraction. It drops
    // rows with any null and strips non-word characters, so "Red-Shirt" becomes "redshirt" for
    // substring matching.
    val catalog = transposeCatalogue
      .withColumn("attribute_value_original", col("attributevalue"))
      .withColumn("attributevalue", lower(col("attributevalue")))
      .na.drop()
      .withColumn(
        "canonical_attribute_value",
        regexp_replace(col("attributevalue"), "\\W+", "")
      )

    val columns = Seq("phrase_key","phrase")
    val spark = SparkConfig.getSparkSession()
    // The pairs become a two-column DataFrame named phrase_key and phrase so they can be joined
    // with the catalogue.
    val rdd = spark.sparkContext.parallelize(additionalPhrases)

    var newPhrases = spark.createDataFrame(rdd).toDF(columns:_*)

    // This is a non-equi join: a product matches when its canonical value contains the
    // canonicalised phrase, and Phrases.check then discards false matches. The result is persisted
    // because three separate aggregations below read it.
    newPhrases = catalog.join(newPhrases,
      col("canonical_attribute_value").contains(regexp_replace(col("phrase"), "\\W+", ""))
    ).withColumn(
      "attribute_value_tokens",
      split(col("attributevalue"), "\\W+")
    ).filter(
      Phrases.check(col("phrase"), col("attribute_value_tokens"), col("canonical_attribute_value"))
    ).persist()

    // Per category, counts distinct products and collects (count, category) structs. The row's
    // total count is the sum over L1L2 categories, so a product in two categories counts twice.
    // The three aggregates are inner-joined on phrase_key and phrase, so a phrase lacking any of
    // them gets no row.
    newPhrases = newPhrases.select(
        col("phrase_key"), col("phrase"),
        explode(col(Constants.L1L2_CATEGORY)).as(Constants.L1L2_CATEGORY),
        col(Constants.PRODUCT_ID)
      ).groupBy("phrase_key", "phrase", Constants.L1L2_CATEGORY)
      .agg(countDistinct(Constants.PRODUCT_ID).cast(IntegerType).as("count"))
      .groupBy("phrase_key", "phrase")
      .agg(
        collect_list(struct(
          "count",
          Constants.L1L2_CATEGORY)
        ).cast(Schemas.categorySchemaFloat).as(Constants.L1L2_CATEGORY),
        sum("count").as("count")
      ).join(
      newPhrases.select(
        col("phrase_key"), col("phrase"),
        explode(col(Constants.L1L3_CATEGORY)).as(Constants.L1L3_CATEGORY),
        col(Constants.PRODUCT_ID)
      ).groupBy("phrase_key", "phrase", Constants.L1L3_CATEGORY)
        .agg(countDistinct(Constants.PRODUCT_ID).cast(IntegerType).as("count"))
        .groupBy("phrase_key", "phrase")
        .agg(
          collect_list(struct(
            "count",
            Constants.L1L3_CATEGORY)
          ).cast(Schemas.categorySchemaFloat).as(Constants.L1L3_CATEGORY)
        ),
      Seq("phrase_key","phrase")
    ).join(
      newPhrases.withColumn(
        "synonyms",
        explode(Phrases.extractRightPhrase(col("phrase"), array(col("attribute_value_original"))))
      ).withColumn(
        "synonyms",
        col("synonyms").getField("attribute_name")
      )
        .groupBy("phrase_key", "phrase", "synonyms")
        .agg(countDistinct(Constants.PRODUCT_ID).cast(IntegerType).as("count"))
        .groupBy("phrase_key", "phrase")
        .agg(collect_list(struct(
          "count",
          "synonyms")
        ).cast(Schemas.categorySchemaFloat).as("synonyms")),
      Seq("phrase_key","phrase")
    ).withColumn("token_type", lit("corpus"))
      .withColumn("type", lit("manual_phrase"))
      .withColumn("entities", typedLit[Seq[Seq[String]]](Nil))

    //Creating columns
    newPhrases = newPhrases.withColumn("all_entities", typedLit[Seq[Seq[String]]](Nil))
      .withColumn("is_category", lit(false))
      .withColumn("already_correct", lit(true))
      .withColumn("origin", lit("manual"))
      .withColumn("is_brand", lit(false))
      .withColumn("is_full_brand", lit(false))
      .withColumn("is_pure_brand", lit(false))
      .withColumn("substitutes", from_json(lit("[]"), Schemas.categorySchemaFloat))
      .withColumn("category_synonym", lit(null))

    // Old rows are dropped for every listed phrase_key, including keys whose phrase matched no
    // product, so those keys vanish without a replacement.
    union(phrasesDF.filter(!col("phrase_key").isin(phrasePair._1:_*)), newPhrases)
  }

  /**
   * For each replacement, copies the rows matching both oldPhrase and oldPhraseKey once per key in
   * newPhraseKeys. customUnion then merges the copies into phrasesDF.
   */
  def replacePhraseKey(replacements: Seq[phraseKeyReplacementClass])(phrasesDF: DataFrame): DataFrame = {
    var allReplacements: Seq[DataFrame] = Seq()
    // A parallel collection runs the loop, so the plans are appended in no fixed order; each plan
    // is only built here, and Spark runs nothing until the union runs.
    replacements.par.foreach({
      case (replacement) =>
        val replaced = phrasesDF
          .filter(col("phrase") === replacement.oldPhrase && col("phrase_key") === replacement.oldPhraseKey)
          .distinct()
          .withColumn(
            "phrase_key",
            explode(typedLit[Seq[String]](replacement.newPhraseKeys))
          )
        // the parallel workers share the accumulated list
        synchronized {
          // The lock is the Postprocess object's monitor, which keeps concurrent appends from
          // losing elements.
          allReplacements = allReplacements :+ replaced
        }
    })
    // reduce throws on an empty sequence, so an empty replacements list, or one where nothing is
    // appended, fails here.
    customUnion(phrasesDF, allReplacements.reduce(union(_, _)), "phrase_key", "phrase")
  }

  def mergeWords(rightWords: Seq[String], finalWrongWords: Seq[String], finalRightWord: String)(wordsDF: DataFrame): DataFrame = {
    wordsDF.columns
    // Takes one copy of each row's properties for every source right word, with the fields that
    // are set again below dropped.
    val wordProps = wordsDF.filter(
      col("rightword").isin(rightWords:_*)
    ).drop("wrongword", "type", "score")
      .distinct()
    // Rows that differ in token_type, substitutes or is_category form separate groups, and each
    // group is emitted once per final wrong word. The collected arrays of arrays are combined by
    // aggregate2D and sorted in descending order, which puts the largest first-field (count)
    // structs first.
    val wordPropsGrouped = wordProps
      .groupBy(col("token_type"), col("substitutes"), col("is_category"))
      .agg(
        collect_set(col(Constants.L1L2_CATEGORY)).as(Constants.L1L2_CATEGORY),
        collect_set(col(Constants.L1L3_CATEGORY)).as(Constants.L1L3_CATEGORY),
        collect_set(col("synonyms")).as("synonyms")
      ).withColumn(
        Constants.L1L2_CATEGORY,
        sort_array(aggregate2D[Float]()
          .apply(col(Constants.L1L2_CATEGORY))
          .cast(Schemas.categorySchemaFloat), asc = false)
      ).withColumn(
        Constants.L1L3_CATEGORY,
        sort_array(aggregate2D[Float]()
          .apply(col(Constants.L1L3_CATEGORY))
          .cast(Schemas.categorySchemaFloat), asc = false)
      ).withColumn(
        "synonyms",
        sort_array(aggregate2D[Float]()
          .apply(col("synonyms"))
          .cast(Schemas.categorySchemaFloat), asc = false)
      ).withColumn("count", lit(50323))
      .withColumn("score", lit(1.0f))
      .withColumn("variant_type", lit("manual"))
      .withColumn("already_correct", lit(true))
      .withColumn("entities", typedLit[Seq[(Float,String,Float)]](Nil).cast(Schemas.entitiesSchema))
      .withColumn("wrongword",explode(typedLit(finalWrongWords)))
      .withColumn("rightword", lit(finalRightWord))

    // Any existing mapping for a final wrong word is removed, so each wrong word now points only
    // at finalRightWord.
    union(wordsDF.filter(!col("wrongword").isin(finalWrongWords: _*)), wordPropsGrouped)
  }

  /**
   * Reads "phrase", "finalPhrase" and "finalPhraseKeys" from parameters, and a missing one throws
   * NoSuchElementException. The is_category and brand flags default to false when absent.
   */
  def mergePhrases(parameters: scala.collection.mutable.Map[String, Any])(phrasesDF: DataFrame): DataFrame = {
    phrasesDF.columns
    // dropDuplicates keeps one arbitrary row per phrase, so a phrase stored under several keys
    // adds its categories only once.
    val phraseProps = phrasesDF.filter(
      col("phrase").isin(parameters("phrase").asInstanceOf[Seq[String]]:_*)
    ).dropDuplicates("phrase")
      .drop("phrase_key")
    // The constant temp column makes groupBy fold all selected phrases into a single row, which
    // explode then repeats for every final phrase key.
    val phrasePropsGrouped = phraseProps.withColumn("temp", lit(1))
      .groupBy("temp")
      .agg(
        sort_array(aggregate2D[Float]()
          .apply(collect_set(col(Constants.L1L2_CATEGORY)))
          .cast(Schemas.categorySchemaFloat), asc = false).as(Constants.L1L2_CATEGORY),
        sort_array(aggregate2D[Float]()
          .apply(collect_set(col(Constants.L1L3_CATEGORY)))
          .cast(Schemas.categorySchemaFloat), asc = false).as(Constants.L1L3_CATEGORY),
        sort_array(aggregate2D[Float]()
          .apply(collect_set(col("synonyms")))
          .cast(Schemas.categorySchemaFloat), asc = false).as("synonyms")
      ).withColumn("entities", from_json(lit("[]"), Schemas.entitiesSchema))
        .withColumn("all_entities", from_json(lit("[]"), Schemas.entitiesSchema))
        .withColumn("is_category", lit(parameters.getOrElse("is_category", false)))
        .withColumn("is_full_brand", lit(parameters.getOrElse("is_full_brand", false)))
        .withColumn("is_brand", lit(parameters.getOrElse("is_brand", false)))
        .withColumn("is_pure_brand", lit(parameters.getOrElse("is_pure_brand", false)))
        .withColumn("count", lit(5670))
        .withColumn("already_correct", lit(true))
        .withColumn("phrase", lit(parameters("finalPhrase")))
        .withColumn("token_type", lit("corpus"))
        .withColumn("origin", array(lit("manual")))
        .withColumn("phrase_key", explode(typedLit[Seq[String]](parameters("finalPhraseKeys").asInstanceOf[Seq[String]])))
        .withColumn("substitutes", from_json(lit("[]"), Schemas.categorySchemaFloat))
        .withColumn("category_synonym", typedLit[Seq[String]](Nil))

        // Only rows under the final keys are removed; the source phrases stay under their other
        // keys.
        union(phrasesDF.filter(!col("phrase_key").isin(parameters("finalPhraseKeys").asInstanceOf[Seq[String]]:_*)), phrasePropsGrouped)
  }

  /**
   * Repoints each wrong word by copying rows whose wrongword equals rightWord once per wrong word.
   * If no such row exists, the wrong words are just removed.
   */
  def replaceRightWord(wrongWords: Seq[String], rightWord: String)(wordsDF: DataFrame): DataFrame = {
    val wordsLeft = wordsDF.filter(!col("wrongword").isin(wrongWords:_*))
    val wordProps = wordsDF.filter(col("wrongword") === rightWord)
      .withColumn("wrongword", explode(typedLit(wrongWords)))
    union(
      wordsLeft,
      wordProps
    )
  }

  /**
   * r1 goes into the pattern unescaped, so regex metacharacters in it match as patterns. If r2 has
   * no rows, wordProps is empty, the cross join yields nothing, and every r1 variant is dropped.
   */
  def mapAllR1VariantsToR2(r1: String, r2: String)(wordsDF: DataFrame): DataFrame = {
    //Build regex to filter all R1 variants
    val rightWordRegex = "^"+r1+"$"
    //Creating single entry for R2 to copy properties
    val wordProps = wordsDF.filter(
      col("rightword") === r2
    ).drop("wrongword","score","type")
      .distinct
      .limit(1)
      //Inserting dummy score and type for differentiating manually corrected entries
      .withColumn("score", lit(1.0f))
      .withColumn("type", lit("manual_changes"))

    //Fetching all r1 variants, to change rightword to r2 while copying properties from above df
    val wordVariants = wordsDF.filter(
      col("rightword")
        .rlike(rightWordRegex)
    ).select("wrongword")

    //Creating new records for wrongword to r2 mapping
    val wordsNew = wordVariants.crossJoin(wordProps)

    //combining updated records to original words df
    val wordsUpdated = union(
      wordsDF.filter(
        !col("rightword")
          .rlike(rightWordRegex)
      ),
      wordsNew
    )

    // The archive folder is named after r1, so running again for the same r1 targets the same
    // path.
    val savePath = Constants.SEARCH_ARCHIVE_PATH + r1 + "/"
    //Saving the updated words df in separate folder and returning df
    wordsUpdated.transform(
      DataFrameUtil.persistToHDFS(savePath)
    )
  }

  /**
   * Explodes an array column into one row per element, taking the element from field _1 and its
   * index from field _2 of the zipWithIndex output. An array of two words gives two rows, while
   * rows with empty or null arrays are dropped.
   */
  def getWordPositions(arrColName: String, explodedElementColName: String)(df: DataFrame): DataFrame = {
    df.withColumn("array_with_index", zipWithIndex(ScalaReflection.universe.typeTag[String])(col(arrColName)))
      .withColumn("word_with_index", explode(col("array_with_index")))
      .withColumn("position", col("word_with_index").getField("_2"))
      .withColumn(explodedElementColName, col("word_with_index").getField("_1"))
      .drop("array_with_index", "word_with_index")
  }

  /**
   * A row is kept if its flag column is true or its wrongword is itself a right word in
   * categoryWords, and only if its Levenshtein distance exceeds the optimal distance plus one. If
   * getOptimalDistance returns 1, a pair needs a distance of at least 3.
   */
  def filterMapsOnColumns(booleanTagColumn: String, categoryWords: DataFrame)(df: DataFrame): DataFrame = {
    df.join(
      categoryWords.select(col("rightword").as("check_rightword")).distinct(),
      col("wrongword") === col("check_rightword"),
      "left"
    ).filter(
        col(booleanTagColumn) ||
          col("check_rightword").isNotNull
    ).drop("check_rightword").withColumnRenamed(booleanTagColumn, booleanTagColumn+"_token")
      .withColumn(
        "distance",
        levenshtein(col("rightword"), col("wrongword"))
      ).filter(
        col("distance") > getOptimalDistanceUDF(
          col("rightword"), col("wrongword")
        ) + 1
      ).select("wrongword", "rightword", booleanTagColumn+"_token")
      .distinct()
  }

  /**
   * Keeps hyphenated right words whose first two sw_entities_list entries are both non-empty, that
   * are not flagged single-letter, and that have a positive category_entities count.
   */
  def filterInvalidPhrase()(df: DataFrame): DataFrame = {
    df.filter(
      size(col("sw_entities_list")) >= 2 &&
        (size(col("sw_entities_list").getItem(0)) > 0 && size(col("sw_entities_list").getItem(1)) > 0)
        && col("rightword").contains("-")
        && !col("single_letter_flag")
        && col("category_entities") > 0
    )
  }
}
