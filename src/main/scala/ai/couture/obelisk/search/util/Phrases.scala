/*
 * Enriches search phrases with catalogue metadata and entity scores in Spark, and supplies the
 * UDFs this needs. joinWithPhrasesMetaData pairs each phrase with every attribute value that
 * contains it. The check UDF keeps a pair only when the phrase covers whole tokens of that value.
 * retrievePropertiesFromMetaData and deriveEntitiesForPhrasesDF both build on that join, reduce
 * the result back to one row per phrase, and derive is_category and token_type from the top-ranked
 * entity. removeWords holds token-level logic for cutting a word sequence out of a phrase, and
 * removeAllWords applies it for a list of words inside a UDF.
 */
package ai.couture.obelisk.search.util

import java.text.Normalizer

import ai.couture.obelisk.commons.Constants.REGEX_PATTERN
import ai.couture.obelisk.commons.io.{CSVToDF, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.arrayutil.{Array1D => ArrayUtil1D, Array2D => ArrayUtil2D}
import ai.couture.obelisk.search.Schemas.{categorySchemaFloat, entitiesSchema}
import ai.couture.obelisk.search.{Constants, Schemas}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.sql.{DataFrame, functions}

import scala.collection.mutable

object Phrases {

  private val flattenArrayStringUDF: UserDefinedFunction = ArrayUtil2D.flattenArray[String]
  private val flattenArrayTupleUDF: UserDefinedFunction = ArrayUtil2D.flattenArray[(Int, String)]
  private val arrayDistinctWithCountsUDF: UserDefinedFunction = ArrayUtil1D.arrayDistinctWithCounts[String]

  /**
   * Sorts by descending priority number, so ["nested_phrases","extra"] becomes
   * ["extra","nested_phrases"]; a type missing from the map makes the lookup throw
   * NoSuchElementException, failing the task; the map is rebuilt on every call.
   */
  val sortPhraseTypes: UserDefinedFunction = udf { types: Seq[String] =>
    val phraseTypePriority: mutable.HashMap[String, Int] = new mutable.HashMap[String, Int]()
    phraseTypePriority.put("nested_phrases", 1)
    phraseTypePriority.put("non_nested_phrases", 2)
    phraseTypePriority.put("specific_attribute_values", 3)
    phraseTypePriority.put("phrases_with_special_characters", 4)
    phraseTypePriority.put("extra", 5)
    types.sortWith((x, y) => phraseTypePriority(x) > phraseTypePriority(y))
  }

  /**
   * Finds how the phrase is actually written inside each attribute value, tolerating punctuation,
   * spacing and accents, and returns every such spelling with a fixed score of 1.0.
   */
  def extractRightPhrase: UserDefinedFunction = udf((phrase: String, attributeValues: Seq[String]) => {
    val punct = "!\"#$%&'\\(\\)\\*\\+,\\-./:;<=>//?@\\[\\]\\\\^_`{|}~"
    var cleanedPhrase = phrase.replaceAll("\\W+", "")
    // For "t-shirt", the cleaned form is "tshirt"; each letter but the last may be followed by
    // combining marks, a run of punctuation or spaces, and one optional non-alphanumeric
    // character, so "T-Shirt", "t shirt" and "T.SHIRT" all match case-insensitively, with group 1
    // capturing the text between word boundaries.
    cleanedPhrase = "(?i)(\\b[" + punct + "]*" + cleanedPhrase.dropRight(1).map(c => c.toString + "\\p{M}*" + "[" + punct + " ]*[^A-Za-z0-9]?").mkString("") + cleanedPhrase.takeRight(1) + "[" + punct + "]*\\b" + ")"
    var derivedPhrases = Seq[String]()
    val reg = cleanedPhrase.r
    for (phr <- attributeValues) {
      // NFD splits accented letters into a base letter plus combining marks, which the \p{M}*
      // steps absorb, so returned spellings are in decomposed form.
      for (m <- reg.findAllIn(Normalizer.normalize(phr, Normalizer.Form.NFD)).matchData) {
        // Trims the match and strips punctuation runs at either end, e.g. "(T-Shirt)." becomes
        // "T-Shirt".
        derivedPhrases :+= "(^[^\\w\\s]+|[^\\w\\s]+$)".r.replaceAllIn(m.group(1).trim, "")
      }
    }
    // Empty spellings are dropped; the (1.0, text) pairs fit categorySchemaFloat, whose text field
    // callers read as attribute_name.
    derivedPhrases.filter(x => x.nonEmpty).map(x => (1.0f, x))
  }, categorySchemaFloat)

  /**
   * True when the phrase, with non-word characters removed, occurs in canonicalValue starting and
   * ending exactly on token boundaries of value; a null canonicalValue gives false.
   */
  def check: UserDefinedFunction = udf { (phrase: String, value: Seq[String], canonicalValue: String) =>
    var finalRes = false
    if (canonicalValue != null) {
      val indices = phrase.replaceAll("\\W+", "").r.findAllMatchIn(canonicalValue).map(_.start).toList
      indices.exists { start =>
        var res = false
        var count = 0
        var i = 0
        // An occurrence at 0 is aligned; otherwise token lengths are summed until they reach
        // start, which relies on the token lengths adding up to canonicalValue's length.
        if (start == 0) {
          res = true
        } else {
          while (count < start) {
            count += value(i).length
            i = i + 1
          }
          if (count == start)
            res = true
        }
        if (res) {
          // Tokens ["red","tshirt"], canonical "redtshirt": phrase "t shirt" starts at 3, the sum
          // after "red" is 3, end 9 is reached exactly, true; "shirt" starts at 4, the sum jumps
          // from 3 to 9, false.
          var end = start + phrase.replaceAll("\\W+", "").length
          while (count < end && i < value.size) {
            count += value(i).length
            i = i + 1
          }
          if (count != end)
            res = false
        }
        if (res)
          // exists stops at the first aligned occurrence, and finalRes carries that result out of
          // the closure.
          finalRes = res
        res
      }
    }
    finalRes
  }

  /**
   * Cuts word sequence a out of phrase b and returns the remaining pieces, rebuilt from b's own
   * whitespace tokens, each ending in a space.
   */
  def removeWords(a: String, b: String): Array[String] = {

    var ret = ""
    var retList = Array[String]()
    var handled = false

    if (a != null && a != "" && b != null && b != "") {
      var (a1, b1) = (a.toLowerCase.split("\\W+"), b.toLowerCase.split("\\W+"))
      var b2 = b.toLowerCase.split("\\s+")
      // Splitting on \W+ gives a leading empty entry when the text starts with punctuation;
      // dropping it keeps index 0 a real word.
      a1.indices.foreach { i => if (i < a1.length && a1(i) == "") a1 = a1.slice(0, i) ++ a1.slice(i + 1, a1.length) }
      b1.indices.foreach { i => if (i < b1.length && b1(i) == "") b1 = b1.slice(0, i) ++ b1.slice(i + 1, b1.length) }

      var (i, j) = (0, 0)
      var dif = Array[String]()

      // Only the first occurrence of a's first word in b is tried.
      while (j < b1.length && a1(0) != b1(j)) {
        j = j + 1
      }
      var flag = true

      if (j != b1.length) {
        a1.indices.foreach { i =>
          if (j + i >= b1.length || a1(i) != b1(j + i)) {
            flag = false
          }
        }
        // Rejects a match on a lone "s" that is really a possessive suffix, as in "levi's" when a
        // is "s".
        if (b1(j) == "s" && j != 0 && b.toLowerCase().contains(b1(j - 1) + "'" + b1(j))) {
          flag = false
        }
      }
      if (flag && j != b1.length) {
        handled = true
        var x = Array[String]()
        flag = false
        x = b1.slice(0, j)
        var y = b1.slice(j + a1.length, b1.length)
        var skip = false
        // A possessive first token such as "levi's jeans" with a = "levi" leaves dif ["jeans"].
        if (b1.length >= 2 && j == 0) {
          if (b2(0) == b1(0) + "'" + b1(1)) {
            dif = b1.slice(2, b1.length)
            skip = true
          }
        }
        if (!skip) {
          // With the match at the front, this loop advances i past the whitespace tokens of b that
          // cover the removed words, so the rebuild below starts at the first kept token.
          if (x.length == 0 || y.length == 0) {
            if (x.length == 0) {
              if (y.length != 0) {
                dif = y
                j = 0
                while (i < b2.length && a1.length != 0 && j < a1.length) {
                  if (b2(i).replaceAll("\\W+", "") == b1.slice(0, a1.length)(j)) {
                    j = j + 1
                  } else if (b2(i).length == 1 && b2(i).replaceAll("[a-z]", "").nonEmpty) {
                    j = j + 1
                  } else {
                    var done = false
                    // For "cotton-blend shirt" minus "cotton", the token "cotton-blend" covers the
                    // last removed word and the first kept word, so "blend" is dropped from dif
                    // and the result is ["shirt "].
                    if (b2.length != 1 && j + 1 == a1.length && b2(i).contains("-")) {
                      if (b2(i).split("-")(0) == b1.slice(0, a1.length)(j)) {
                        j = j + 1
                        dif = dif.slice(1, dif.length)
                        done = true
                      }
                    }
                    if (!done && b2.length != 1 && j + 1 == a1.length && b2(i).contains(".")) {
                      if (b2(i).split("\\.")(0) == "((" + b1.slice(0, a1.length)(j)) {
                        j = j + 1
                        ret += b2(i).split("\\.")(1) + " "
                        dif = dif.slice(1, dif.length)
                        done = true
                      }
                    }

                    if (!done) {
                      // Accepts a token that joins two or three consecutive removed words, e.g.
                      // "tshirt" for "t" and "shirt".
                      if (j + 2 < b1.slice(0, a1.length).length) {
                        if (b2(i).replaceAll("\\W+", "") == b1.slice(0, a1.length)(j) + b1.slice(0, a1.length)(j + 1) + b1.slice(0, a1.length)(j + 2)) {
                          j = j + 3
                        } else if (b2(i).replaceAll("\\W+", "") == b1.slice(0, a1.length)(j) + b1.slice(0, a1.length)(j + 1)) {
                          j = j + 2
                        }
                      } else if (j + 1 < b1.slice(0, a1.length).length && b2(i).replaceAll("\\W+", "") == b1.slice(0, a1.length)(j) + b1.slice(0, a1.length)(j + 1)) {
                        j = j + 2
                      }
                    }
                  }
                  i = i + 1
                }
              }
            } else {
              dif = x
            }
          } else {
            // Words remain on both sides: i stays 0, so the loop below rescans b from its start,
            // and the removed words split the output.
            dif = x ++ y
          }
        }
        j = 0
        // Appends each token that matches the next dif word, then closes the current piece
        // whenever a token does not match; "red cotton shirt" minus "cotton" gives ["red ", "shirt
        // "].
        while (i < b2.length && dif.length != 0 && j < dif.length) {
          if (b2(i).length == 1 && b2(i).replaceAll("[a-z]", "").nonEmpty) {
            // A lone symbol token is kept only when the token before it matched the previous dif
            // word.
            if ((i - 1) >= 0 && (j - 1) >= 0 && b2(i - 1) == dif(j - 1)) {
              ret += b2(i) + " "
            }
          } else if (b2(i).replaceAll("\\W+", "") == dif(j)) {
            ret += b2(i) + " "
            j = j + 1
          } else {
            // A possessive token closes the current piece, splitting the output there.
            if (b2(i).contains("'s") && dif(j) == "s") {
              j = j + 1
              retList :+= ret
              ret = ""
            } else {
              var done = false
              if (b2(i).contains(".") && b2(i).split("\\.").length == 2) {
                if (b2(i).split("\\.")(1) == dif(j)) {
                  ret += dif(j) + " "
                  j = j + 1
                  done = true
                }
              }

              if (!done) {
                if (j + 1 < dif.length) {
                  if (b2(i).replaceAll("\\W+", "") == dif(j) + dif(j + 1)) {
                    ret += b2(i) + " "
                    j = j + 2
                  } else {
                    retList :+= ret
                    ret = ""
                  }
                } else if (ret != "") {
                  retList :+= ret
                  ret = ""
                }
              }
            }
          }
          i = i + 1
        }
        if (ret != "") {
          retList :+= ret
        }
      }
    }

    // With no match, or with an empty or null a, the result is b lowercased with whitespace runs
    // collapsed; a match that covers all of b yields an empty array.
    if (!handled) {
      retList :+= b.toLowerCase.replaceAll("\\s+", " ")
    }
    retList
  }

  /**
   * Applies the words in array order; each one is cut from every current piece, so a single phrase
   * can grow into several pieces, while unmatched pieces pass through lowercased.
   */
  def removeAllWords(brickWords: Array[String]): UserDefinedFunction = {
    udf { phrases: String =>
      brickWords.foldLeft(Array(phrases))((acc, brick) => acc.flatMap(x => removeWords(brick, x)))
    }
  }

  /**
   * Builds per-phrase properties from metadata and returns them with a category-wise entity corpus
   * derived from the same joined rows.
   */
  def retrievePropertiesFromMetaData(phrasesDF: DataFrame,
                                     phrasesMetaDataPath: Either[String, DataFrame],
                                     nonCategoryWordsPath: String,
                                     minProductCount: Int = Constants.MIN_PRODUCT_COUNT_AS_RIGHTWORD,
                                     alreadyJoined: Boolean = false): (DataFrame, DataFrame) = {

    assert(phrasesDF.columns.contains("origin"), "`origin` columns is mandatory for source-identification of new phrases")
      // alreadyJoined skips the metadata join for input that already carries its columns.
      var df = if(alreadyJoined) phrasesDF else phrasesDF.transform(joinWithPhrasesMetaData(phrasesMetaDataPath))
      // is_source_brand keeps the joined brand flag, while is_full_brand stays true only where the
      // phrase equals the attribute value exactly; df is persisted because three entity
      // derivations and the aggregation all read it.
      df = df.withColumn("is_source_brand", col("is_full_brand"))
        .withColumn("is_full_brand", col("is_full_brand") && (col("phrase") === col("attributevalue"))).persist()

    // derive entities @TODO use some existing function..
    val defaultTokenEntities = df.transform(Entities.computeEntitiesPerCategory("phrase", null))
    // Explodes the L2 category names into category_list so entities are computed per (phrase,
    // category).
    val entityCorpusL2Wise = df.select("phrase", "count", Constants.L1L2_CATEGORY, "attributename", "is_full_brand")
      .withColumn("category_list", col(Constants.L1L2_CATEGORY).getField("attribute_name"))
      .transform(Categories.explodeCategories("category_list", "phrase"))
      .transform(Entities.computeEntitiesPerCategory("phrase", "category_list"))
    val entityCorpusL3Wise = df.select("phrase", "count", Constants.L1L3_CATEGORY, "attributename", "is_full_brand")
      .withColumn("category_list", col(Constants.L1L3_CATEGORY).getField("attribute_name"))
      .transform(Categories.explodeCategories("category_list", "phrase"))
      .transform(Entities.computeEntitiesPerCategory("phrase", "category_list"))
    // Merges the L3 and L2 corpora keyed on token and category.
    val entityCorpus = UnionFunctions.customUnion(entityCorpusL3Wise, entityCorpusL2Wise)(Seq("token", "category"), "entities").persist()

    // Collapses to one row per phrase: counts are summed, category scores are merged by name,
    // expansions and case variants are flattened with a dummy score of 1.0, and max over a boolean
    // is true if any row is true.
    df = df.withColumn("case_variants", extractRightPhrase(col("phrase"), col("case_variants_unextracted")).getField("attribute_name"))
      .drop("canonical_attribute_value", "attribute_value_tokens", "canonical_phrase", "case_variants_unextracted")
      .filter(col("phrase") =!= "samsung") // @TODO: hot-fix..
      .groupBy("phrase")
      .agg(functions.sum("count").cast(IntegerType).as("count"),
        ArrayUtil2D.aggregateValuesByName[Float]().apply(functions.collect_list(col(Constants.L1L2_CATEGORY))).cast(Schemas.categorySchemaFloat).as(Constants.L1L2_CATEGORY),
        ArrayUtil2D.aggregateValuesByName[Float]().apply(functions.collect_list(col(Constants.L1L3_CATEGORY))).cast(Schemas.categorySchemaFloat).as(Constants.L1L3_CATEGORY),
        Synonyms.addDummyScore(ArrayUtil2D.flattenArray[String].apply(functions.collect_set("attribute_expansion")), lit(1.0f)).cast(Schemas.categorySchemaFloat).as("attribute_expansion"),
        Synonyms.addDummyScore(ArrayUtil2D.flattenArray[String].apply(functions.collect_set(col("case_variants"))), lit(1.0f)).cast(Schemas.categorySchemaFloat).as("case_variants"),
        functions.collect_set("origin").as("origin"),
        functions.max(col("is_source_brand")).as("is_source_brand"),
        functions.max(col("is_full_brand")).as("is_full_brand"))

    // add top attribute, is_brand tag and rank token using corpus
    df = df.join(defaultTokenEntities, df("phrase") === defaultTokenEntities("token"), "left")
      .withColumn("all_entities", functions.coalesce(col("all_entities"), functions.from_json(lit("[]"), entitiesSchema)))
      .withColumn("entities", functions.coalesce(col("entities"), functions.from_json(lit("[]"), entitiesSchema))).drop("token")
      .withColumn("is_brand", col("is_source_brand")).transform(Entities.populatePureBrandFlag()).drop("is_source_brand")

    // Reads the first column of the CSV onto the driver for the isin filter.
    val nonCategoryWords = CSVToDF.getDF(nonCategoryWordsPath).collect().map(_.getString(0))
    // Full brands at or above minProductCount are never categories; token_type is l1 for a
    // category with an l2_category entity, l2 for tops starting l2 or l1l2l3, l3 for l3 or l1l2l4,
    // else corpus, which also covers a null top entity.
    df = df.withColumn("top_entity", col("entities").getItem(0).getField("attribute_name"))
      .withColumn("is_category", functions.when(Constants.CATEGORY_FILTER_STRING("top_entity") &&
        (!col("phrase").isin(nonCategoryWords:_*)) &&
        (!(col("is_full_brand") === true && col("count") >= minProductCount)),
        lit(true)).otherwise(lit(false)))
      .withColumn("token_type", functions.when(col("is_category") === true &&
        functions.array_contains(col("all_entities")("attribute_name"), "l2_category"), lit("l1"))
        .otherwise(functions.when(col("top_entity").startsWith("l2") || col("top_entity").startsWith("l1l2l3"), lit("l2"))
          .otherwise(functions.when(col("top_entity").startsWith("l3") || col("top_entity").startsWith("l1l2l4"), lit("l3"))
            .otherwise(lit("corpus"))))).drop("top_entity")

    // phrase_key is the phrase with REGEX_PATTERN.NORMALIZATION matches removed, added only if
    // absent.
    if (! df.columns.contains("phrase_key"))
      df = df.withColumn("phrase_key", functions.regexp_replace(col("phrase"), REGEX_PATTERN.NORMALIZATION, ""))

    (df, entityCorpus)
  }

  /**
   * Curried so it can be used with DataFrame.transform; derives all_entities, entities,
   * is_category and token_type for the given phrases.
   */
  def deriveEntitiesForPhrasesDF(phrasesMetaDataPath: Either[String, DataFrame], hasEntityRelatedCols: Boolean = false)(phrasesDF: DataFrame): DataFrame = {

    val primaryCols = phrasesDF.columns.filterNot(_ == "origin")
    // Rows must be unique when origin is ignored; the check runs two count jobs.
    assert(phrasesDF.count() == phrasesDF.dropDuplicates(primaryCols.head, primaryCols.tail: _*).count(), "Given DF has duplicate rows")
    assert(phrasesDF.columns.contains("origin"), "`origin` columns is mandatory for source-identification of new phrases")

    var df = phrasesDF
    if (! hasEntityRelatedCols) {
      // The input count is dropped because the metadata join supplies its own count, which is then
      // summed per group; origin and count are left out of the grouping keys, and attributename
      // occurrences become all_entities.
      val groupCols = primaryCols.filterNot(_ == "count")
      df = df.drop("count").transform(joinWithPhrasesMetaData(phrasesMetaDataPath, Array("attributevalue", "attributename", "is_full_brand")))
        .groupBy(groupCols.head, groupCols.tail: _*)
        .agg(functions.sum("count").cast(IntegerType).as("count"),
          arrayDistinctWithCountsUDF(functions.collect_list("attributename")).cast(Schemas.categorySchemaFloat).as("all_entities"),
          functions.collect_set("origin").as("origin"), functions.max(col("is_full_brand")).as("is_full_brand"))
    }

    df = df.withColumn("all_entities", Entities.computeAndAddAttributeValue(col("all_entities"), col("count")))

    if (!df.columns.contains("token_type"))
      df = df.withColumn("token_type", lit("corpus"))

    // (!col("is_full_brand")) === true makes is_category require the phrase not to be a full
    // brand; token_type follows the same prefix mapping as in retrievePropertiesFromMetaData, but
    // is based on all_entities.
    df.withColumn("top_entity", col("all_entities").getItem(0).getField("attribute_name"))
      .withColumn("is_category", functions.when(Constants.CATEGORY_FILTER_STRING("top_entity") &&
        (!col("is_full_brand") === true),
        lit(true)).otherwise(lit(false)))
      .withColumn("c_entities", Entities.collectSolrEntities(col("all_entities"), col("is_full_brand"), lit(Constants.NEXT_BEST_FRACTION)))
      .withColumn("entities", Entities.normalise(col("c_entities")))
      .withColumn("token_type", functions.when(col("is_category") === true &&
        functions.array_contains(col("all_entities")("attribute_name"), "l2_category"), lit("l1"))
        .otherwise(functions.when(col("top_entity").startsWith("l2") || col("top_entity").startsWith("l1l2l3"), lit("l2"))
          .otherwise(functions.when(col("top_entity").startsWith("l3") || col("top_entity").startsWith("l1l2l4"), lit("l3"))
            .otherwise(lit("corpus"))))).drop("top_entity", "c_entities")

  }

  /**
   * Attaches metadata rows to each phrase whose compact form occurs on whole-token boundaries in
   * an attribute value.
   */
  private def joinWithPhrasesMetaData(phrasesMetaDataPath: Either[String, DataFrame], onlySubsetCols: Array[String] = null)(df: DataFrame): DataFrame = {
    assert(df.columns.contains("phrase"), s"""`phrase` col is mandatory for joining with PhrasesMetaData. Found only ${df.columns.toSeq.mkString("[",", ","]")} columns""")
    // A Left path is read as Parquet, while a Right DataFrame is used as given.
    var phrasesMetaData = phrasesMetaDataPath match {
      case Left(path) => ParquetToDF.getDF(path)
      case Right(df) => df
    }

    // keep only the key columns plus the requested subset
    val phrasesMetaDataPKeys = Array("attributevalue", "count", "canonical_attribute_value", "attribute_value_tokens")
    // With no subset, every column is kept; otherwise the four key columns plus the requested
    // ones, with diff preventing duplicate names.
    val subsetCols = if (onlySubsetCols == null) phrasesMetaData.columns else phrasesMetaDataPKeys ++ onlySubsetCols.diff(phrasesMetaDataPKeys)
    phrasesMetaData = phrasesMetaData.select(subsetCols.head, subsetCols.tail: _*)

    // @TODO: test count accuracy.. specifically with phrase counts across cats..
    val phrasesMetaDataBroadCast = phrasesMetaData.select("attributevalue", "canonical_attribute_value", "attribute_value_tokens").distinct()
    // A substring join on compact forms finds candidates: "shirt" is found inside "redtshirt" but
    // is then rejected by check.
    val dfWithProperties = df.withColumn("canonical_phrase", functions.regexp_replace(col("phrase"), "\\W+", ""))
      .join(phrasesMetaDataBroadCast, phrasesMetaDataBroadCast("canonical_attribute_value").contains(col("canonical_phrase")))
      .filter(check(col("phrase"), col("attribute_value_tokens"), col("canonical_attribute_value")))

    // Joins back on the three keys to recover count and the other columns, giving one row per
    // matching metadata row.
    dfWithProperties.join(phrasesMetaData, Seq("attributevalue", "canonical_attribute_value", "attribute_value_tokens"))

  }

}
