/*
 * Filters phrases whose rightword was split into smaller words, separating splits judged invalid
 * from the rest and writing both sets to Parquet. load reads the split phrases, the token entities
 * and the right-word counts into the object's vars. doTransformations rejects two kinds of split:
 * hyphenated words that appear more often without the hyphen, and rightwords with no attributes
 * whose parts' entities Postprocess.filterInvalidPhrase keeps. It then removes those rows from the
 * phrases. The calls must run as load, doTransformations, save, since doTransformations overwrites
 * allEntities and wordSplittedWords in place.
 */
package ai.couture.obelisk.search.legos.filter

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.arrayutil.Array2D.flattenArray
import ai.couture.obelisk.search.util.Postprocess
import ai.couture.obelisk.search.util.String.getCanonicalForm
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, _}

object FilterSplitWordPhrases extends ArgumentsSetterUtils with BaseBlocks{
  /**
   * State shared across load, doTransformations and save; each var is null until load or
   * doTransformations assigns it.
   */
  var wordSplittedWords: DataFrame = _
  var allEntities: DataFrame = _
  var rightWords: DataFrame=_

  var invalidPhrases: DataFrame = _
  val flattenArrayStringUDF = flattenArray[String]

  override def load(): Unit = {
    wordSplittedWords = ParquetToDF.getDF(setInputPath("phrases_with_splitted_words", taskConfigs))
    allEntities = ParquetToDF.getDF(setInputPath("token_entities", taskConfigs))
    rightWords = ParquetToDF.getDF(setInputPath("right_words", taskConfigs))
  }

  override def doTransformations(): Unit = {

    // Produces one row per token, with the attribute names from all of that token's rows flattened
    // into one list, keyed also by canonical form for the join below.
    allEntities=allEntities.select(col("token").as("rightword"),
      col("entities").getField("attribute_name").as("entities_list"))
      .groupBy("rightword")
      .agg(flattenArrayStringUDF(collect_list(col("entities_list"))).as("entities_list"))
      .withColumn("rightword_canonical",getCanonicalForm("rightword"))
    // Adding the canonical form lets rightwords match tokens that differ only in spelling form.
    wordSplittedWords=wordSplittedWords.withColumn("rightword_canonical",getCanonicalForm("rightword"))


    /***********************************************Remove invalid_splits with hyphens****************************/
    val invalid_hyphens=wordSplittedWords
      .withColumn("rightword_without_hyphen",regexp_replace(col("rightword"),"-",""))
      .join(rightWords.select(col("rightword").as("rightword_without_hyphen"),col("count"))
        ,Seq("rightword_without_hyphen"),"left")
      .filter(col("distinct_products")<col("count")&& col("rightword")=!=col("rightword_without_hyphen"))
      .select("rightword","count")

    // Keeps rightwords whose canonical form matches a token but whose merged entity list is empty;
    // rightwords with no matching token are dropped by the inner join and never reach this set.
    val allRightwords= wordSplittedWords
      .join(allEntities.drop("rightword"),Seq("rightword_canonical"))
      .groupBy("rightword")
      .agg(flattenArrayStringUDF(collect_set(col("entities_list"))).as("entities_list"))
      .filter(size(col("entities_list"))===0)

    /*********************Seperate out the phrases for which atleast one word has no attributes***************************************/

    val splitWordEntities=wordSplittedWords
      .select(col("rightword"),col("splitter_output"),explode(col("splitter_output")).as("splitter_output_single"))
      .withColumn("single_letter_flag",length(col("splitter_output_single")) === 1)
      .withColumn("splitter_output_single",addPluralWord(col("splitter_output_single")))
      .select(col("rightword"),col("splitter_output"),col("splitter_output_single"),col("single_letter_flag"),explode(col("splitter_output_single")).as("splitter_output_split"))
      .join(allEntities.withColumnRenamed("rightword","splitter_output_split"),Seq("splitter_output_split"))
      .groupBy("splitter_output","splitter_output_single")
      .agg(flattenArrayStringUDF(collect_set(col("entities_list"))).as("sw_entities_list"),
        max(col("single_letter_flag")).as("single_letter_flag"))
    // Each split part is also looked up with "s" appended, so "shoe" checks "shoe" and "shoes".
    // Parts with no entity match drop out, and max over the flag is true if any part is one
    // letter. Counting names that contain "cat" gives Postprocess.filterInvalidPhrase the data it
    // needs to pick which rows count as invalid.
    invalidPhrases= wordSplittedWords.join(allRightwords,Seq("rightword"))
      .join(splitWordEntities,Seq("splitter_output"))
      .groupBy("rightword","splitter_output")
      .agg(collect_list(col("sw_entities_list")).as("sw_entities_list"),
        max(col("single_letter_flag")).as("single_letter_flag"))
      .withColumn("split_word_entities_list",flattenArrayStringUDF(col("sw_entities_list")))
      .withColumn("category_entities",countCategoricalEntities(col("split_word_entities_list")))
      .transform(Postprocess.filterInvalidPhrase())
      .select("rightword","split_word_entities_list")

    /*******************************write split words after and before filter*************************************/

    invalidPhrases=invalid_hyphens.withColumn("split_word_entities_list",typedLit(Seq.empty[String])) // empty list of string for hyphen phrases
      .drop("count")
      .union(invalidPhrases)
      .persist()

    // size of a missing list is negative, so only phrases without a match in invalidPhrases remain
    wordSplittedWords= wordSplittedWords.join(invalidPhrases,Seq("rightword"),"left")
      .filter(size(col("split_word_entities_list"))<0)
      .drop("split_word_entities_list")
  }

  /**
   * Writes the kept phrases and the rejected ones under their own output keys; only meaningful
   * after doTransformations.
   */
  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("phrases_op", "SplittedRightWordsFiltered", taskConfigs), wordSplittedWords)
    DFToParquet.putDF(setOutputPath("invalid_phrases_op", "invalidPhrases", taskConfigs), invalidPhrases)
  }

  /**
   * True when any element has length 1, e.g. Seq("a", "bag") gives true.
   */
  var checkSingleLetterWords = udf((arr: Seq[String]) => {
    arr.map(x => x.length).contains(1)
  })

  /**
   * Counts non-null names containing "cat" in any letter case, e.g. Seq("Category", null, "color")
   * gives 1; a null or empty array gives 0.
   */
  val countCategoricalEntities = udf((arr: Seq[String]) => {
    if (arr == null || arr.isEmpty)
      0
    else
      arr.filter(_ != null).count(x => x.toLowerCase.contains("cat"))
  })

  var addPluralWord = udf((word: String) => Seq(word, word + "s"))
}
