/*
 * Builds an enriched token table by reading the base tokens and several optional sources: vector,
 * brand-family, attribute, plural, UK/US spelling and substitute data. Each source is folded into
 * one "synonyms" array column. Category and external synonyms are then merged in and entities
 * attached. All stages share the private DataFrame vars, so load must run before
 * doTransformations, and that before save or test. Each optional source sits in its own try with
 * an empty catch, so a missing input leaves its var null or skips that step. save writes two
 * tables: the enriched tokens and new tokens that came only from external synonyms.
 */
package ai.couture.obelisk.search.legos.derive

import ai.couture.obelisk.commons.Constants.REGEX_PATTERN
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.arrayutil.Array2D
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.search.util.{Persist, String, Variants}
import ai.couture.obelisk.search.{Constants, Schemas}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

/**
 * This legos combines preprocessed synonyms, substitutes, plurals and other token/phrase properties.
 *
 * Operations performed here are,
 *        1. merging synonyms from different sources to single column
 *        2. adding entities to the tokens
 *        input  right_tokens  token_entities
 *        output data with token and its combined set of properties
 */
object CombineTokenProperties extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Stays null when its inputs fail to load. mergeSynonymProperties then throws a
   * NullPointerException, which its catch turns into an empty category_synonym column.
   */
  private var categorySynonyms: DataFrame = _
  private var externalSynonyms: DataFrame = _
  private var rightTokens,  tokenEntities: DataFrame = _
  /**
   * Keyed by synonym_word. It is null when the token table has no case_variants column, and
   * addSynonyms then skips case-variant expansion.
   */
  private var caseVariants: DataFrame = _
  /**
   * Filled by doTransformations from the second result of the external-synonym merge.
   */
  private var additionalTokens: DataFrame = _

  private var tokenCol: String = _

  override def setArguments(): Unit = {
    tokenCol = setArgument("token_col", "rightword")
  }

  def load(): Unit = {
    // "synonyms" starts as an empty array on every row so each addSynonyms call can combine into
    // it. Entities columns are dropped because doTransformations re-adds them by joining
    // tokenEntities, and keeping them would duplicate column names.
    rightTokens = ParquetToDF.getDF(setInputPath("right_tokens"))
      .withColumn("synonyms", from_json(lit("[]"), Schemas.categorySchemaFloat)).drop("entities", "all_entities")//contained all types of synonyms
    tokenEntities = ParquetToDF.getDF(setInputPath("token_entities"))

    // In Spark, dropping a column that does not exist does nothing. A case_variants column
    // carried over from the input is kept in caseVariants, keyed by synonym_word, and then cleared.
    try {
      // If case_variants is absent, select throws, and the catch leaves caseVariants null and
      // rightTokens untouched.
      caseVariants = rightTokens.select(col(tokenCol).as("synonym_word"), col("case_variants"))
      rightTokens = rightTokens.drop("case_variants")
    } catch {case _: Exception =>}

    try {
      // Both sources become (word, category_synonym) pairs in the same column order, as union
      // matches by position. distinct removes pairs found in both.
      categorySynonyms = ParquetToDF.getDF(setInputPath("category_synonyms"))
        .select(col("rightword").as("word"), col("category_synonym"))
        .union(CSVToDF.getDF(setInputPath("l1_synonyms"))
          .select(col("l1_synonym").as("word"), col("l1_token").as("category_synonym")))
        .distinct()
    } catch {case _: Exception =>}

    try {
      // The split pattern matches a "|" with no "|" beside it, so "a||b" stays one piece. The two
      // explodes give every token×synonym pair: token "a|b" with synonyms "x|y" yields four rows.
      externalSynonyms = CSVToDF.getDF(setInputPath("external_synonyms"))
        .select(split(col("token"),"(?<!\\|)\\|(?!\\|)").as("word"),
            split(col("synonyms"),"(?<!\\|)\\|(?!\\|)").as("external_synonyms"))
        .withColumn("word",explode(col("word")))
        .withColumn("external_synonyms",explode(col("external_synonyms")))
        .withColumn("word",trim(col("word")))
        .withColumn("external_synonyms",trim(col("external_synonyms")))
        .transform(Persist.persistToHDFS(_))
    } catch {case _: Exception =>}

    try {
      // Exploding the same list twice gives every ordered pair within a group, and the filter
      // drops self-pairs, so "a|b|c" yields six rows.
      val sameAttributeValues = CSVToDF.getDF(setInputPath("same_attribute_values"))
        .select(split(col("synonyms"),"(?<!\\|)\\|(?!\\|)").as("external_synonyms"))
        .withColumn("word", explode(col("external_synonyms")))
        .withColumn("external_synonyms", explode(col("external_synonyms")))
        .withColumn("word",trim(col("word")))
        .withColumn("external_synonyms",trim(col("external_synonyms")))
        .filter(col("word") =!= col("external_synonyms"))

      // If external_synonyms failed to load, externalSynonyms is still null here, and the
      // same-attribute pairs are used on their own.
      externalSynonyms = (if (externalSynonyms == null) sameAttributeValues
        else externalSynonyms.union(sameAttributeValues)).distinct()
        .transform(Persist.persistToHDFS(_))
    } catch {case _: Exception => }

    try {
      // Scores are rounded to four decimals, and each token's neighbours are collected into one
      // list of (score, word) structs in the shared float schema.
      val synonyms = ParquetToDF.getDF(setInputPath("synonyms"))
        .select(col("rightword").as(tokenCol),
          struct(round(col("score"),4), col("simrightword"))
            .cast(Schemas.categoryStructFloat)
            .as("vector_synonyms"))
        .groupBy(tokenCol).agg(collect_list("vector_synonyms").as("vector_synonyms"))
        .transform(Persist.persistToHDFS(_))
      rightTokens = rightTokens
        .transform(addSynonyms("vector_synonyms", caseVariants, synonyms))
        .transform(Persist.persistToHDFS(_))
    } catch {case _: Exception =>}

    try {
      // brandname is renamed so addSynonyms can join on tokenCol. The table must carry a
      // brand_family_synonyms column.
      val brandFamilySynonyms = ParquetToDF.getDF(setInputPath("brand_family_synonyms"))
        .withColumnRenamed("brandname", tokenCol)
      rightTokens = rightTokens
        .transform(addSynonyms("brand_family_synonyms", caseVariants, brandFamilySynonyms))
        .transform(Persist.persistToHDFS(_))
    } catch {case _: Exception =>}

    try {
      val colorSynonyms = ParquetToDF.getDF(setInputPath("color_synonyms"))
    } catch {case _: Exception =>}

    try {
      // Attribute words are matched against tokens whose non-word characters are stripped, so
      // token "t-shirt" finds attributes stored under "tshirt". collect_set removes repeated
      // entries per word.
      val attributeSynonyms = ParquetToDF.getDF(setInputPath("attribute_synonyms"))
        .select(col("word").as("check"),
          col("synonyms_score").as("attribute_synonyms"))
        .groupBy("check")
        .agg(collect_set("attribute_synonyms").as("attribute_synonyms"))

      // "check" exists only as the join key and is dropped right after, so it does not leak into
      // later stages.
      rightTokens = rightTokens
        .withColumn("check", regexp_replace(col(tokenCol), "\\W+", ""))
        .transform(addSynonyms("attribute_synonyms", caseVariants, attributeSynonyms, "check"))
        .drop("check")
        .transform(Persist.persistToHDFS(_))
    } catch {case _: Exception =>}

    try {
      var nonCatPlurals = ParquetToDF.getDF(setInputPath("non_category_plurals"))
        .select(col("rightword").as(tokenCol), col("wrongword").as("plural_synonym"))
      // The self-join keeps only plurals that are themselves tokens in this table. Each survivor
      // becomes a one-element array with score 1.0.
      nonCatPlurals = nonCatPlurals.join(nonCatPlurals.select(col(tokenCol).as("plural_synonym")),
        Seq("plural_synonym"), "inner")
        .withColumn("plural_synonym", array(struct(lit(1.0F), col("plural_synonym")))
          .cast(Schemas.categorySchemaFloat))
      rightTokens = rightTokens
        .transform(addSynonyms("plural_synonym", caseVariants, nonCatPlurals))
        .transform(Persist.persistToHDFS(_))
    } catch {case _:Exception =>}

    try {
      // The semi-join keeps only UK/US pairs where at least one spelling is already a rightword.
      var engUKToUS = CSVToDF.getDF(setInputPath("eng_uk_to_us"), sep = '\t')
        .join(rightTokens.select("rightword"),
          col("american") === col("rightword") || col("uk") === col("rightword"), "left_semi")
      // Pairs are added in both directions, so each spelling gets the other as ambiguous_spelling
      // with score 1.0.
      engUKToUS = engUKToUS
        .select(col("american").as("rightword"), col("uk").as("ambiguous_spelling"))
        .union(engUKToUS.select(col("uk").as("rightword"), col("american").as("ambiguous_spelling")))
        .withColumn("ambiguous_spelling",
          array(struct(lit(1.0F), col("ambiguous_spelling"))).cast(Schemas.categorySchemaFloat))
      rightTokens = rightTokens
        .transform(Persist.persistToHDFS(_))
        .transform(addSynonyms("ambiguous_spelling", caseVariants, engUKToUS))
        .transform(Persist.persistToHDFS(_))
    } catch {case _: Exception =>}

    try {
      val substitutes = ParquetToDF.getDF(setInputPath("brand_substitutions"))
        .withColumnRenamed("brandname", tokenCol)
        .withColumnRenamed("brand_substitutes", "substitutes")
      // The left join plus coalesce gives tokens without substitutes an empty array. The catch
      // creates the column even if the source fails, because mergeSynonymProperties aggregates
      // "substitutes".
      rightTokens = rightTokens.join(substitutes, Seq(tokenCol), "left")
        .withColumn("substitutes",
          coalesce(col("substitutes"), from_json(lit("[]"), Schemas.categorySchemaFloat)))
        .transform(Persist.persistToHDFS(_))
    } catch {case _: Exception =>
      rightTokens = rightTokens.withColumn("substitutes",
        from_json(lit("[]"), Schemas.categorySchemaFloat))
    }
  }

  def doTransformations(): Unit = {
    // merge synonyms
    rightTokens = mergeSynonymProperties("category_synonym", categorySynonyms)(rightTokens)._1
      .withColumn("category_synonym",
        coalesce(col("category_synonym"), from_json(lit("[]"), Schemas.categorySchemaFloat)))

    // Only this call extends the token list. Its second result holds synonym words that were not
    // yet tokens, or an empty table if the merge failed.
    val res = mergeSynonymProperties("external_synonyms", externalSynonyms, true)(rightTokens)
    rightTokens = res._1
    additionalTokens = res._2

    // add entities
    rightTokens = rightTokens
      .join(tokenEntities.withColumnRenamed("token", tokenCol), Seq(tokenCol), "left")
      .withColumn("all_entities",
        coalesce(col("all_entities"),
          typedLit(Seq[(Float, Float, String)]()).cast(Schemas.entitiesSchema)))
      .withColumn("entities",
        coalesce(col("entities"),
          typedLit(Seq[(Float, Float, String)]()).cast(Schemas.entitiesSchema)))

    // Keeps tokens that start and end with a lowercase letter or digit, or are one such character:
    // "t-shirt" passes, while "-shirt" and "ab-" fail. Survivors get entities the same way as
    // rightTokens, with empty arrays when none match.
    val nonterminalSpecialCharsRgx = "^[a-z0-9]+.*[a-z0-9]+$|^[a-z0-9]$"//to keep inner special chars
    additionalTokens = additionalTokens
      .filter(col(tokenCol) rlike nonterminalSpecialCharsRgx)
      .join(tokenEntities.withColumnRenamed("token", tokenCol), Seq(tokenCol), "left")
      .withColumn("all_entities",
        coalesce(col("all_entities"),
          typedLit(Seq[(Float, Float, String)]()).cast(Schemas.entitiesSchema)))
      .withColumn("entities",
        coalesce(col("entities"),
          typedLit(Seq[(Float, Float, String)]()).cast(Schemas.entitiesSchema)))
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("token_translated", "RightwordsTranslated"), rightTokens)
    DFToParquet.putDF(setOutputPath("additional_tokens", "AdditionalRightwords"), additionalTokens)
  }

  override def test(): Unit = {
    // Persisted because the checks below count it four times.
    rightTokens.persist()
    // T1 fails on fully repeated rows, and T2 fails on any token appearing twice, for example when
    // a source join fans one token out to several rows.
    val testCases: Array[(Boolean, String)] = Array(
      (rightTokens.dropDuplicates.count == rightTokens.count) ->
        f"#T1: $tokenCol DF contains duplicated rows",
      (rightTokens.dropDuplicates(tokenCol).count == rightTokens.count) ->
        f"#T2: $tokenCol DF contains duplicates in $tokenCol column"
    )
    runTestCases(testCases)
  }

  /** Joins extra synonyms (and their case variants, if given) and merges them into the "synonyms" column */
  private def addSynonyms(synColumn: String, caseVariantsDF : DataFrame = null,
                          extraSynDF : DataFrame = null, on: String = tokenCol)(df: DataFrame): DataFrame = {
    // With no extraSynDF, df must already contain synColumn.
    var result = df

    if (extraSynDF != null) {
      // The left join keeps every row, and rows without a match get a null synColumn.
      result = df.join(extraSynDF, Seq(on), "left")
    }

    if (caseVariantsDF != null) {
      // Each synonym struct is exploded to its own row, its attribute_name is looked up in
      // caseVariantsDF, and the synonym is combined with its case variants. Rows are then
      // regrouped per key and combined again into one array. explode drops rows whose synColumn is
      // null or empty, so they come back null from the rejoin below.
      val synonymCaseVariantsDF = result
        .select(on, synColumn)
        .withColumn(synColumn, explode(col(synColumn)))
        .withColumn("synonym_word", col(synColumn)("attribute_name"))
        .join(caseVariantsDF, Seq("synonym_word"), "left")
        .withColumn("case_variants",
          coalesce(col("case_variants"), from_json(lit("[]"), Schemas.categorySchemaFloat)))
        .withColumn(synColumn, Array2D.aggregateValuesByName().apply(array(array(col(synColumn)), col("case_variants")))
          .cast(Schemas.categorySchemaFloat))
        .groupBy(on).agg(collect_list(synColumn).as(synColumn))
        .withColumn(synColumn, Array2D.aggregateValuesByName().apply(col(synColumn))
          .cast(Schemas.categorySchemaFloat))

      // The old synColumn is dropped first so the join does not produce two columns with that
      // name.
      result = result.drop(synColumn).join(synonymCaseVariantsDF, Seq(on), "left")
    }

    // synonyms changes only where synColumn is not null. synColumn is then removed, so each call
    // leaves the schema as it found it apart from the join's extra columns.
    result
      .withColumn("synonyms", when(col(synColumn).isNotNull,
        Array2D.aggregateValuesByName().apply(array(synColumn, "synonyms"))
          .cast(Schemas.categorySchemaFloat)).otherwise(col("synonyms"))
      )
      .drop(synColumn)
  }

  /** Returns merged records and extra records for tokens table;
   * Doesn't touch token list if extendRightTokens is Off
   */
  private def mergeSynonymProperties(synColumn: String, synonyms: DataFrame,
                                     extendRightTokens: Boolean = false)(df: DataFrame): (DataFrame,DataFrame) = {
    // extraTokens starts as an empty table with df's schema, which is what is returned if the
    // merge fails.
    var mergedDF = df
    var extraTokens = df.limit(0)
    try  {
      var aggCols = Seq("synonyms", "substitutes")
      if (synColumn == "category_synonym") {
        // Category merges also collect and combine the two category columns.
        aggCols ++:= Seq(Constants.L1L2_CATEGORY, Constants.L1L3_CATEGORY)
      }
      // Builds one collect_list per aggregated column, suffixed _modified, plus the list of token
      // types. is_category takes the max, so any true row wins.
      val aggregateFunction = aggCols.map(c => expr(s"collect_list($c) as ${c}_modified")) :+
        expr(s"collect_list(${synColumn}) as ${synColumn}") :+
        expr(s"collect_list(token_type) as token_type_modified") :+
        expr(s"max(is_category) as is_category_modified")

      // The inner join on canonical forms moves a token's properties onto the word its synonym
      // belongs to. For pair (W, S) and a token T whose canonical form equals S's, the result is a
      // row keyed W that carries T's properties and the struct (1.0, S). Words shorter than two
      // characters are dropped. After grouping, synonyms_modified is a two-element array: the
      // combined old synonyms and the new synonym structs.
      var temp = mergedDF.withColumn("check", String.getCanonicalForm(tokenCol))
        .join(synonyms.withColumn("check", String.getCanonicalForm(synColumn)), Seq("check"))
        .drop(tokenCol, "check")
        .withColumnRenamed("word", tokenCol)
        .withColumn(synColumn, struct(lit(1.0F),col(synColumn))
          .cast(Schemas.categoryStructFloat))
        .filter(length(col(tokenCol)) >= 2)
        .groupBy(tokenCol)
        .agg(aggregateFunction.head, aggregateFunction.tail: _*)
        .withColumn(synColumn, col(synColumn).cast(Schemas.categorySchemaFloat))
        .withColumn("token_type_modified",
          Variants.getBestTokenType(col("token_type_modified")))
        .withColumn("synonyms_modified",
          array(Array2D.aggregateValuesByName().apply(col("synonyms_modified"))
            .cast(Schemas.categorySchemaFloat), col(synColumn)))

      // Category merges mark matched words as categories and keep category_synonym for the join.
      // Other merges drop synColumn, since its structs already sit in synonyms_modified.
      if (synColumn.contains("category")) {
        temp = temp.withColumn("is_category_modified", lit(true))
      } else {
        temp = temp.drop(synColumn)
      }

      //Drop modified column and fill missing values with modifications in original DF
      mergedDF = mergedDF.join(temp, Seq(tokenCol), "left")
        .withColumn("is_category", when(col("is_category_modified").isNotNull,
          col("is_category_modified")).otherwise(col("is_category")))
        .withColumn("token_type", when(col("token_type_modified").isNotNull,
          col("token_type_modified")).otherwise(col("token_type")))
        .drop("token_type_modified", "is_category_modified")

      // An aggregated column is replaced only for words that matched, and all other rows keep
      // their existing values.
      aggCols.foreach { c =>
        mergedDF = mergedDF.withColumn(c, when(col(s"${c}_modified").isNotNull,
          Array2D.aggregateValuesByName().apply(col(s"${c}_modified"))
            .cast(Schemas.categorySchemaFloat)).otherwise(col(c)))
          .drop(col(s"${c}_modified"))
      }

      if (extendRightTokens) {
        //Replace each aggregated column with its merged "_modified" values
        aggCols.foreach { c =>
          // Gives temp the final column names so extraTokens lines up with mergedDF.
          temp = temp.withColumn(c,
            Array2D.aggregateValuesByName().apply(col(s"${c}_modified"))
              .cast(Schemas.categorySchemaFloat)).drop(col(s"${c}_modified"))
        }

        // Phrase tables are keyed by the phrase with REGEX_PATTERN.NORMALIZATION matches removed,
        // not by tokenCol.
        var primaryCol = tokenCol
        if (temp.columns.contains("phrase")) {
          primaryCol = "phrase_key"
          temp = temp.withColumn("phrase_key",
            regexp_replace(col("phrase"), REGEX_PATTERN.NORMALIZATION, ""))
        }

        // left_anti keeps only words absent from mergedDF, then adds any columns that mergedDF's
        // schema has and temp lacks.
        extraTokens = temp
          .withColumnRenamed("token_type_modified", "token_type")
          .join(mergedDF, Seq(primaryCol), "left_anti")
          .transform(DataFrameUtil.addColumnsWithDefault(mergedDF.schema))
      }
    }
    catch {
      case _ : Exception => {
        // For category merges, the failure path adds synColumn as an empty array so later steps
        // still find the column.
        if (synColumn.contains("category")) {
          mergedDF = mergedDF.withColumn(synColumn, lit(array()))
        }
      }
    }
    (mergedDF, extraTokens)
  }
}
