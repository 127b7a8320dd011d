package ai.couture.obelisk.search.util

import ai.couture.obelisk.commons.nlp.semanticsearch.KStemmer
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.StringUtil
import ai.couture.obelisk.commons.utils.arrayutil.{Array1D => ArrayUtil1D, Array2D => ArrayUtil2D}
import ai.couture.obelisk.search.Constants
import ai.couture.obelisk.search.Schemas.entitiesSchema
import ai.couture.obelisk.commons.{Constants => CommonsConstants}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.catalyst.ScalaReflection
import org.apache.spark.sql.expressions.{UserDefinedFunction, Window}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType

import scala.collection.immutable.ListMap

/**
  * This object holds functions that are used for generating
  * token variants (eg: spell variants, token to tokens mappings) and
  * its support functions like scoring the mappings, filtering, etc.
  *
  */
object Variants {

  /**
    * Adds scores to the mappings using weight w for edit distance and 1 - w for frequency.
    *
    * @param w the weight for edit distance
    * @return data frame containing the scores
    */
  def getScoreForW2RMappings(df1: DataFrame, w: Float = 0.5f): DataFrame = {
    // The two weights always sum to 1, so w = 0.3 gives 0.3 for edit distance and 0.7 for
    // frequency.
    getScoreForW2RMappings(df1, w, 1 - w)
  }

  private val tokenTypePriority: Map[String, Int] =
    Map("l1" -> 0, "l2" -> 1, "l3" -> 2, "numerical_words" -> 3, "entity" -> 4, "stopword" -> 5, "comparator" -> 6, "corpus" -> 7)

  /**
    * Selects the best tokenType according to the priority.
    *
    * @return string
    */
  val getBestTokenType: UserDefinedFunction = udf((tokenTypes: Seq[String]) => {
    // Lower priority numbers win. Unknown types rank 99, after every known type. An empty list
    // throws.
    tokenTypes.minBy(tokenType => tokenTypePriority.getOrElse(tokenType, 99))
  })

  /**
    * Adds scores to the mappings in range 0-1. Higher score means right mapping.
    *
    * The following criteria will be used to compute score
    *   a) Edit distance
    *   b) Frequency of occurrence
    *
    * @param w1 the weight for edit distance
    * @param w2 the weight for frequency
    * @return data frame containing the scores
    */
  def getScoreForW2RMappings(df1: DataFrame, w1: Float, w2: Float): DataFrame = {
    val typeIsPresent = df1.columns.contains("type")
    // A zero count becomes 1, so the word still gets a frequency share. A wrongword whose counts
    // are all zero would otherwise divide by zero.
    var df = df1.withColumn("count", when(col("count") === 0, 1)
      .otherwise(col("count")))
      .withColumn("distance", StringUtil.getEditDistance(col("rightword"), col("wrongword")))
      .withColumn("normalizeddistance", (length(col("rightword")) - col("distance")).cast(DoubleType) / length(col("rightword")))
      .withColumn("totalCorrectfrequency", sum("count").over(Window.partitionBy("wrongword")))
      .withColumn("normalizedFrequency", col("count").cast(DoubleType) / col("totalCorrectfrequency"))
      .withColumn("score", round(lit(w1) * col("normalizeddistance") + lit(w2) * col("normalizedFrequency"), 3))

    if (typeIsPresent) {
      df = df.withColumn("score", when(col("type").isin("manually_tagged", "modified_l1_synonyms",
        "new_l1_synonyms", "attribute_synonyms"), lit(1.0))
        .otherwise(col("score")))
    }

    df = df.withColumn("top", max("score").over(Window.partitionBy("wrongword")))
      .where(abs(col("score") - col("top")) <= 5)

    df
  }

  /**
    * This function apply KStemmer on a DataFrame containing word variants
    * which has the following schema
    *
    *
    * |-- CATEGORY_ID: string (nullable = true)
    * |-- wrongword: string (nullable = true)
    * |-- rightword: string (nullable = true)
    * |-- count: integer (nullable = false)
    * |-- variant_type: string (nullable = false)
    *
    * Note: Only right to right mappings will be stemmed
    *
    * @param exceptions to exclude from stemming
    * @param df         the variants generated so far for the input categories
    * @return returns a data frame with line items singularized
    */
  def applyKStemmer(exceptions: Map[String, String])
                   (df: DataFrame): DataFrame = {

    val nonR2RMappings = df.filter(col("variant_type") =!= "rightword")
    // count goes first in the struct, so the descending sort_array orders by count, then by the
    // other columns in turn. Element 0 is then the highest-count row for each stemmed wrongword.
    val aggCols = "count" +: df.columns.filter(!List("wrongword", "count").contains(_))

    val R2RMappings = df.filter(col("variant_type") === "rightword")
      .withColumn("wrongword", KStemmer.englishKStemmer(exceptions)(col("wrongword")))
      .groupBy("wrongword")
      .agg(sort_array(collect_list(struct(aggCols.head, aggCols.tail: _*)), asc = false).as("my_struct"))
      .withColumn("my_struct", col("my_struct").apply(0))
      .transform(Persist.persistToHDFS(_))

    // The select puts columns in nonR2RMappings' order, so both inputs line up column by column.
    UnionFunctions.customUnion(R2RMappings.select(col("wrongword"), col("my_struct.*"))
      .select(nonR2RMappings.columns.head, nonR2RMappings.columns.tail: _*), nonR2RMappings)("wrongword", "count")
  }

  /**
    * Removes brand names from the input dataframe.
    *
    * @param df         tokens which needs to be filtered
    * @param rightwords dataframe of rightwords
    * @return pruned data frame
    */
  def filterBrandCollections(rightwords: DataFrame)(df: DataFrame): DataFrame = {
    // The left_anti join drops words that already exist as rightwords.
    var filteredDF = df.join(rightwords.select(col("rightword").as("word")), Seq("word"), "left_anti")
    // A word is kept only when every row with a non-null brand has the same brand. It is
    // "definite" when 10 or more distinct products carry it.
    filteredDF = filteredDF.groupBy("word")
      .agg(collect_set(Constants.BRAND_COLUMN).as("brands"),
        countDistinct(Constants.PRODUCT_ID).as("brand_count"))
      .filter(size(col("brands")) === 1)
      .drop("brands")
      .withColumn("definite", when(col("brand_count") >= 10, lit(true))
        .otherwise(lit(false)))
      .withColumnRenamed("word", "rightword")
    filteredDF
  }

  /**
    * This method generates acronyms for brand names.
    *
    * @param brands  brand names
    * @param phrases phrases for checking already present phrases
    * @return Data Frame
    */
  def generateBrandAcronyms(phrases: DataFrame)(brands: DataFrame): DataFrame = {
    // All combinations picking one variant from each word's variant list
    def combs(xss: List[List[String]]): List[List[String]] = xss match {
      // The base case is one empty combination, so each level prepends to it. An empty word list
      // yields a single empty combination.
      case Nil => List(Nil)
      // This picks one variant per word. "Marks and Spencer" gives [Marks,&,Spencer] and
      // [Marks,n,Spencer], which become the acronyms "M&S" and "MnS".
      case xs :: rss => for (x <- xs; cs <- combs(rss)) yield x :: cs
    }

    // A connector maps only to its alternatives, so the original spelling is not among its
    // variants.
    val listMap = ListMap("and" -> List("&", "n"), "&" -> List("and", "n"), "n" -> List("&", "and"), "n'" -> List("&", "and", "n"))
    val getAcronyms = udf(
      (categories: Seq[String]) =>
        categories.map(x => if (x.matches("[0-9]+")) x else x(0)).mkString("")
    )
    val generateVariants = udf(
      (categories: String) =>
        combs(categories.split(" ").filter(_.matches("[A-Za-z0-9&]*")).toList.map(x => listMap.getOrElse(x, List(x))))
    )
    val multiWordBrands = brands.where(size(split(col("brandname"), " ")) > 1)
      .withColumn("brand_variants", explode(generateVariants(col("brandname"))))
      .withColumn("acronym", getAcronyms(col("brand_variants")))
      .select("brandname", "brand_variants", "acronym")
    val phrasePairs = phrases.select("phrase_key", "phrase").dropDuplicates()
    // The right join plus the null phrase keeps only acronyms that are not already a phrase_key.
    val nonDuplicateAcronyms = phrasePairs.join(multiWordBrands, multiWordBrands("acronym") === phrasePairs("phrase_key"), "right")
      .where(col("phrase").isNull)
      .select(col("brandname").as("phrase"), col("acronym").as("phrase_key"))
      .dropDuplicates()
    nonDuplicateAcronyms
  }

  /**
    * This method generate chunks from brand names.
    *
    * @param df                  it consists of product name and brand name
    * @param brandColumn         column name which consists of brand names
    * @param stopWordsSet        to filter out stop words
    * @param categoryWordsSet    filter out categories
    * @param phrasesMetaDataPath Entity meta data
    * @param tokenEntities       to check for actual entities
    * @return Data Frame
    */
  def generateBrandChunks(brandColumn: String, stopWordsSet: Array[String], categoryWordsSet: Array[String], tokenEntities: DataFrame, phrasesMetaDataPath: String)(df: DataFrame): DataFrame = {
    val dataset = df.select(brandColumn)
      .withColumn("brand_name_splitted", split(col(brandColumn), "[^A-Za-z0-9]+"))
    var brandChunks = dataset.withColumn("brand_chunks", ArrayUtil1D.generateNGrams[String](4).apply(col("brand_name_splitted")))
      .withColumn("brand_chunks", explode(col("brand_chunks")))
    // && binds tighter than ||, so a chunk equal to the whole split brand name is kept even if it
    // has stop words or only category words.
    brandChunks = brandChunks.filter(size(ArrayUtil1D.intersectArrayWithCol(stopWordsSet).apply(col("brand_chunks"))) === 0
      && size(ArrayUtil1D.intersectArrayWithCol(categoryWordsSet)(ScalaReflection.universe.typeTag[String])(col("brand_chunks"))) =!= size(col("brand_chunks")) || (col("brand_name_splitted") === col("brand_chunks")))
      .withColumn("brand_chunks", concat_ws("", col("brand_chunks")))
      .filter(length(col("brand_chunks")) > 1 && col("brand_chunks").rlike(CommonsConstants.REGEX_PATTERN.ATLEAST_ONE_ALPHABET))
      .groupBy("brand_chunks")
      .agg(collect_set("brandname").as("brands"))
      .filter(size(col("brands")) === 1)
      .withColumn("brand", col("brands")(0))
      .drop("brands")
    // The right join keeps chunks with no entity entry, or whose first entity is the brand at 0.35
    // or more.
    brandChunks = tokenEntities.join(broadcast(brandChunks), col("canonical_token") === col("brand_chunks"), "right")
      .filter(col("all_entities").isNull || (col("all_entities")(0)("attribute_name") === Constants.BRAND_COLUMN && col("all_entities")(0)("attribute_value") >= 0.35))
      .select("brand_chunks", "brand")
    // brandColumn must be "brandname", because this step and the collect_set above read that
    // column by name. Chunks equal to a whole normalized brand name are dropped.
    brandChunks = brandChunks.join(broadcast(df.select(regexp_replace(col("brandname"), CommonsConstants.REGEX_PATTERN.NORMALIZATION, "").as("canonical_brandname"))), col("canonical_brandname") === col("brand_chunks"), "left")
      .filter(col("canonical_brandname").isNull)
      .drop("canonical_brandname")
      .select(col("brand_chunks").as("phrase_key"), col("brand").as("phrase"), lit("brand_chunks").as("origin"))
      .transform(Phrases.deriveEntitiesForPhrasesDF(Left(phrasesMetaDataPath)))
    // Keeps chunks whose top entity is the brand and whose second entity, if any, is under 40% of
    // it. A brand value of 0.9 allows a runner-up below 0.36.
    brandChunks = brandChunks.filter(col("entities")(0)("attribute_name") === Constants.BRAND_COLUMN &&
      (size(col("entities")) === 1 || col("entities")(0)("attribute_value") * 0.4 > col("entities")(1)("attribute_value")))
      .select("phrase_key", "phrase")
    brandChunks
  }

  /**
    * This method filters the phrase pairs which are obtained from splitting products based
    * on category words.
    *
    * @param negateWords     words for filtration
    * @param entityWords     words which consists of entities in it.
    * @param categoryPlurals containing category name variants
    * @return filtered phrase pairs
    */
  def filterDerivedPhrasePairs(negateWords: Seq[String], entityWords: Seq[String], categoryPlurals: DataFrame)(df: DataFrame): DataFrame = {
    var df1 = df
    df1 = df1.filter(col("next_word").isNotNull)
      .withColumn("next_word", regexp_replace(col("next_word"), "s$", ""))
      .withColumn("next_word_translated", Constants.attributeTranslation(col("next_word")))
    // contains works on the "|"-joined string, so any substring of an entity name matches, not
    // only whole names.
    df1 = df1.filter(length(col("next_word")) > 2 && (lit(Constants.SOLR_ENTITIES.diff(Constants.SIGNIFICANT_ATTRIBUTES).mkString("|").toLowerCase)
      .contains(col("next_word")) || lit(Constants.SOLR_ENTITIES.diff(Constants.SIGNIFICANT_ATTRIBUTES).mkString("|").toLowerCase).contains(col("next_word_translated")))
      && !col("next_word").isin(negateWords: _*) &&
      (!regexp_replace(col("rightword"), "s$", "").isin(negateWords ++ entityWords: _*) || col("attributename").isin(Constants.SPECIFIC_ATTRIBUTES: _*)))
      .drop("next_word_translated")
      .join(categoryPlurals, col("rightword") === col("category_singular") || col("next_word") === col("category_singular"), "left")
    // A null categoryword means neither word matched a category singular. Rows that did match
    // survive only for the specific attributes.
    df1 = df1.filter(col("categoryword").isNull || col("attributename").isin(Constants.SPECIFIC_ATTRIBUTES: _*))
      .filter(col("next_word").isin(Constants.ATTRIBUTE_VALUES: _*))
      .drop("category_singular", "categoryword")
    df1
  }

  /**
    * This method extract style type phrase pairs
    *
    * @param derivedPhrases phrase pairs which are generated by splitting products based on category words
    * @return set of style type phrase pairs
    */
  def extractStyleTypePhrasePairs(derivedPhrases: DataFrame)(df: DataFrame): DataFrame = {
    val dataset = df.filter(col("attributename").contains("styletype"))
      .drop("category_singular", "category_word")
      .withColumnRenamed("attributename", "entity")
      .groupBy("rightword", "entity")
      .agg(collect_set(Constants.PRODUCT_ID).as("style_type_products"))
      .withColumn("temp", struct(size(col("style_type_products")), col("entity")))
      .groupBy("rightword")
    // temp puts the product count before entity, so max picks the entity with the most products,
    // and ties go to the greater entity name.
    val styleTypeWithProducts = dataset.agg(ArrayUtil2D.flattenArray[String].apply(collect_set("style_type_products")).as("style_type_products"), max("temp").getField("entity").as("entity"))
      .transform(Persist.persistToHDFS(_))
    derivedPhrases.join(styleTypeWithProducts, Seq("rightword"), "inner")
      .filter(size(ArrayUtil1D.intersectArrayCols[String].apply(col("products"), col("style_type_products"))) > 5)
      .withColumn("distinct_products", size(col("style_type_products")))
      .withColumn("entities", array(struct(lit(1.0f), col("count"), col("entity"))).cast(entitiesSchema).as("entities"))
      .drop("style_type_products", "products", "entity")
  }

  /**
    * This method selects the best possible token for canonical form variations.
    *
    * @param df example canonical form mappings
    * @return best mapping from canonical forms
    */
  def selectBestTokenForCanonicalForm(df: DataFrame): DataFrame = {
    var result = df
    if (df.columns.contains("phrase"))
      result = result
        .withColumn("distinct_products", col("count"))
        .withColumn("rightword", regexp_replace(col("phrase"), CommonsConstants.REGEX_PATTERN.NORMALIZATION, ""))
    else
      // Without a phrase column, the input must already carry distinct_products.
      result = result
        .withColumn("phrase", lit(null))
    result
      .withColumn("check", regexp_replace(col("rightword"), "\\W+", ""))
      .withColumn("top", max("count").over(Window.partitionBy("check")))
      .filter(col("count") === col("top"))
      .select("check", "rightword", "phrase", "distinct_products")
  }

  /**
    * Returns the pair of words with the more frequent one moved to the second position.
    *
    * @param tokenCounts map containing count
    * @return udf producing the reordered pair
    */
  private def preferFrequentRightWord(tokenCounts: Map[String, Int]): UserDefinedFunction = udf {
    (word1: String, word2: String) =>
      var swap = Seq(word1, word2)
      if (tokenCounts.contains(word1) && tokenCounts.contains(word2) && tokenCounts(word1) > tokenCounts(word2))
        swap = Seq(word2, word1)
      swap
  }

  /**
    * Prefer highly frequent token as right word from mapping.
    *
    * @param tokenCounts  map containing count
    * @param altRightword alternate rightword candidate column
    * @param df           [[DataFrame]] of word variants
    * @return modified mappings tokens
    */
  def preferFrequentRightWord(tokenCounts: Map[String, Int], altRightword: String)(df: DataFrame): DataFrame = {
    // When rightword has the higher count, the pair is swapped and the more frequent word ends up
    // in altRightword. Ties and words missing from tokenCounts keep their order.
    df.withColumn("temp", preferFrequentRightWord(tokenCounts)(col("rightword"), col(altRightword)))
      .withColumn("rightword", col("temp")(0))
      .withColumn(altRightword, col("temp")(1))
      .drop("temp")
  }

  /**
    * This method reduces precision of float values present in the
    * columns of input data frame.
    *
    * @param df A data frame.
    * @return data frame with reduced precision values
    */
  def reducePrecisionOfFloatValues(df: DataFrame): DataFrame = {
    // Only columns that are present are processed, so missing ones are skipped.
    val tupleColumns = Set(Constants.L1L2_CATEGORY, Constants.L1L3_CATEGORY, "synonyms", "substitutes").intersect(df.columns.toSet)
    val tripletColumns = Set("all_entities", "entities").intersect(df.columns.toSet)
    var reducedDF = tupleColumns.foldLeft(df) { (df, column) =>
      df.withColumn(column, Categories.reduceSeqOfTuplePrecision(col(column)))
    }
    reducedDF = tripletColumns.foldLeft(reducedDF) { (df, column) =>
      df.withColumn(column, Entities.reducePrecision(col(column)))
    }
    if (df.columns.contains("score"))
      reducedDF = reducedDF.withColumn("score", round(col("score"), Constants.FLOAT_PRECISION_DIGITS))
    reducedDF
  }
}
