/*
 * Filters candidate phrases: catalogue-extracted ones are kept only when product attribute values
 * back them, and then every phrase is dropped that contains a brand or listed bad word, is purely
 * numeric, pairs numbers with an entity token, or looks like a size such as "10 x 20". load fills
 * the object's shared DataFrame fields, doTransformations builds filteredPhrases from them, save
 * writes it and test checks it. They must run in that order, since each step reads fields set by
 * the one before.
 */
package ai.couture.obelisk.search.legos.extractrighttokens

import ai.couture.obelisk.commons.Constants.REGEX_PATTERN
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.SparkHelpers.ColumnOperations
import ai.couture.obelisk.commons.utils.arrayutil.Array1D.{allStringsNumeric, headStringsNumeric, intersectArrayWithCol, lastElement}
import ai.couture.obelisk.commons.utils.arrayutil.Array2D.flattenArrayUsingIntersect
import ai.couture.obelisk.search.Constants.PRODUCT_ID
import ai.couture.obelisk.search.util.Persist
import ai.couture.obelisk.search.util.String.cleanStringColumns
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.catalyst.ScalaReflection.universe.typeTag
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object FilterGeneratedPhrases extends ArgumentsSetterUtils with BaseBlocks {

  var phrases: DataFrame = _
  var rightwords: DataFrame = _
  var incorrectRightwords: DataFrame = _
  var productAttributesTranspose: DataFrame = _
  var entityTokens: DataFrame = _
  var filteredPhrases: DataFrame = _

  var removeWords: Array[String] = _
  var phrasesColumnName: String = _
  var frequencyColumnName: String = _

  override def setArguments(): Unit = {
    phrasesColumnName = setArgument("phrases_column_name", "phrase")
    frequencyColumnName = setArgument("frequency_column_name", "count")
  }

  def load(): Unit = {
    phrases = ParquetToDF.getDF(setInputPath("phrases"))
      .filter(length(col("phrase")) > 0)
      .transform(Persist.persistToHDFS)

    // Attribute values are lowercased and any row with a null column is dropped before tokens are
    // matched against phrase words.
    productAttributesTranspose = ParquetToDF.getDF(setInputPath("product_attributes_transpose"))
      .withColumn("attributevalue", lower(col("attributevalue")))
      .na.drop

    rightwords = ParquetToDF.getDF(setInputPath("rightwords"))
      .filter(col("is_pure_brand") === true)

    incorrectRightwords = CSVToDF.getDF(setInputPath("incorrect_rightwords"))

    // Joins pure-brand rightwords with every first-column value of incorrect_rightwords; brand
    // words that are plain numbers such as "12", "-3.5" or ".5" are left out, so numeric tokens
    // never knock a phrase out.
    removeWords = rightwords
      .select("rightword")
      .collect()
      .map(r => r.getString(0))
      .filter(!_.matches("[+-]?([0-9]*[.])?[0-9]+")) ++
      incorrectRightwords
        .collect()
        .map(r => r.getString(0))

    entityTokens = CSVToDF.getDF(setInputPath("entity_tokens"))
  }

  def doTransformations(): Unit = {

    // Maps each attribute token (values split on spaces and commas, non-word characters stripped)
    // to the set of products having it; row_number 1 per token keeps only the attribute name where
    // the token covers most products, picked arbitrarily on ties.
    val attributeProductCount = productAttributesTranspose
      .withColumn("attributevalue", explode(split(col("attributevalue"), "[ ,]")))
      .withColumn("attributevalue", regexp_replace(col("attributevalue"), "\\W+", ""))
      .select(PRODUCT_ID, "attributename", "attributevalue")
      .dropDuplicates
      .groupBy("attributename", "attributevalue")
      .agg(count("attributevalue").as("frequency"),
        collect_set(col(PRODUCT_ID)).as("wordproductids"))
      .withColumn("maxfrequency", row_number().over(Window.partitionBy("attributevalue").orderBy(desc("frequency"))))
      .where(col("maxfrequency") === 1)
      .drop("maxfrequency")
      .withColumn("wordcanonicalword", regexp_replace(col("attributevalue"), "\\W+", ""))
      .select("wordcanonicalword", "wordproductids")

    // Split catalogue-extracted phrases into canonical words
    val tempPhrases = phrases
      .filter(array_contains(col("origin"), "catalogue_extracted_phrases"))
      .withColumn("phrasecanonicalword", explode(split(col("phrase"), "[ ,]")))
      .withColumn("phrasecanonicalword", regexp_replace(col("phrasecanonicalword"), "\\W+", ""))
      .select("phrase", "phrasecanonicalword")

    // Counts distinct products per whole attribute value with all non-word characters removed,
    // spaces included, so "cotton blend" becomes "cottonblend" and can be substring-matched
    // against a squeezed phrase.
    var phraseProductAttributes =
      productAttributesTranspose
        .withColumn("attributevalue", regexp_replace(col("attributevalue"), "\\W+", ""))
        .groupBy("attributevalue")
        .agg(countDistinct(PRODUCT_ID).as("count"))
        .withColumnRenamed("attributevalue", "phraseattributevalue")

    // Persisted because the substring join below reads it; float-like values and those over 500
    // characters are left out of that join.
    phraseProductAttributes = phraseProductAttributes
      .filter(!col("phraseattributevalue").rlike(REGEX_PATTERN.IS_FLOAT))
      .filter(length(col("phraseattributevalue")) <= 500)
      .transform(Persist.persistToHDFS)

    // The inner join pairs each word of a catalogue phrase with its token's product set, so words
    // that are not attribute tokens drop out; canonicalphrase squeezes the phrase the same way as
    // phraseattributevalue.
    var regexPhrases = attributeProductCount
      .join(tempPhrases, col("wordcanonicalword") === col("phrasecanonicalword"))
      .na.fill(-1000000, Seq("frequency"))
      .withColumn("canonicalphrase", regexp_replace(col("phrase"), "\\W+", ""))
      .filter(length(col("canonicalphrase")) > 0)

    // The right join keeps every phrase-word row, fills 0 where no attribute value contains the
    // phrase, and sums counts over all containing values, so a product listed under two matching
    // values counts twice.
    regexPhrases = phraseProductAttributes
      .join(regexPhrases, col("phraseattributevalue")
        .contains(col("canonicalphrase")), "right")
      .na.fill(0, Seq("count"))
      .groupBy(regexPhrases.columns.map(col): _*)
      .agg(sum("count").as("count"))

    // Per phrase, the product sets of its words are merged by flattenArrayUsingIntersect and
    // wordcount is the merged size.
    regexPhrases =
      regexPhrases
        .groupBy("phrase", "count")
        .agg(flattenArrayUsingIntersect(typeTag[String])(collect_set(col("wordproductids"))).as("wordproductids"))
        .withColumn("wordcount", size(col("wordproductids")))

    // Keeps a phrase only when count exceeds wordcount: count 5 against wordcount 3 keeps it, 3
    // against 3 drops it, and a phrase found in no attribute value (count 0) always drops.
    val regexPhrasesFiltered = regexPhrases
      .filter(col("count") > col("wordcount"))
      .select("phrase")

    // Joining back restores the full input columns of the surviving catalogue phrases.
    regexPhrases = phrases
      .filter(array_contains(col("origin"), "catalogue_extracted_phrases"))
      .join(broadcast(regexPhrasesFiltered), Seq("phrase"))
      .transform(Persist.persistToHDFS)

    val regexExcludedPhrases = phrases
      .filter(!array_contains(col("origin"), "catalogue_extracted_phrases"))

    // Non-catalogue phrases pass through unfiltered; union pairs columns by position, not name.
    val combinedPhrases = regexExcludedPhrases
      .union(regexPhrases)

    // Drops a phrase when any of its \W+-separated words is in removeWords.
    filteredPhrases = combinedPhrases
      .filter(size(intersectArrayWithCol(removeWords)(typeTag[String])(split(col("phrase"), "\\W+"))) === 0)

    filteredPhrases = filteredPhrases
      .withColumn("phrase_split", split(col("phrase"), "\\W+"))
      .withColumn("last_element", lastElement(typeTag[String])(col("phrase_split")))

    // The left join tags phrases whose last word is an entity token; tagged phrases go when they
    // are two words led by a float ("2.5 kg" if kg is listed) or longer and pass
    // headStringsNumeric. The final regex drops sizes like "10 x 20" or a bare "x".
    filteredPhrases = filteredPhrases
      .filter(!allStringsNumeric(col("phrase_split")))
      .join(entityTokens, col("last_element") === col("rightword"), "left")
      .filter(!(col("entity").isNotNull &&
        size(col("phrase_split")) === 2 &&
        col("phrase_split")(0).rlike(REGEX_PATTERN.IS_FLOAT))
      )
      .filter(!(col("entity").isNotNull &&
        size(col("phrase_split")) > 1 &&
        headStringsNumeric(col("phrase_split")))
      )
      .drop("rightword", "entity", "phrase_split", "last_element")
      .filter(!col("phrase").rlike("^[0-9.]*( *)(\"*)( *)(x+)( *)[0-9.]*(\"*)$"))

    // Runs last so test's alphanumeric-terminal checks see the cleaned phrase and phrase_key.
    filteredPhrases = filteredPhrases.transform(cleanStringColumns(Seq("phrase", "phrase_key")))
  }

  def save(): Unit = {
    // Whole-row dropDuplicates removes copies the entity left join makes when a rightword repeats
    // in entityTokens.
    DFToParquet.putDF(setOutputPath("filtered_phrases", "filtered_phrases"), filteredPhrases.dropDuplicates)
  }

  override def test(): Unit = {
    // Persisted because each test case below triggers its own count over filteredPhrases.
    filteredPhrases.persist
    var testCases = Array(
      (filteredPhrases.columns.length == phrases.columns.length,
        "#T1: Output columns incorrect" + filteredPhrases.columns.mkString("[", ", ", "]")),
      (filteredPhrases.count() == filteredPhrases.select("phrase").distinct().count(), "#T2: Duplicates wrt phrase"),
      (filteredPhrases.filter(col("phrase_key").rlike(REGEX_PATTERN.STARTS_WITH_ALPHANUM) &&
        col("phrase_key").rlike(REGEX_PATTERN.ENDS_WITH_ALPHANUM)).count() == filteredPhrases.count(),
        "#T3: There are non-alphanumeric characters at the terminals of phrase_key"),
      (filteredPhrases.filter(col("phrase").rlike(REGEX_PATTERN.STARTS_WITH_ALPHANUM) &&
        col("phrase").rlike(REGEX_PATTERN.ENDS_WITH_ALPHANUM)).count() == filteredPhrases.count(),
        "#T4: There are non-alphanumeric characters at the terminals of phrase")
    )

    // Adds one null check per output column.
    filteredPhrases.columns.foreach { c =>
      testCases :+= (filteredPhrases.filter(col(c).isNull).count() == 0, "#T5: col: " + c + " contains nulls")
    }

    runTestCases(testCases)
  }
}
