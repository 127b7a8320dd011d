/*
 * Rewrites a fashion dictionary in one of two modes chosen by the Modification_flag argument. The
 * "replaceRightword" mode validates rightwords, drops or swaps weak ones and merges words that
 * share a stem under their most frequent variant. The "addColumns" mode merges dictionary and
 * brand rows per rightword, derives gender, brand and category flags, and attaches synonyms,
 * hypernyms and word-embedding synonyms. The mutable fields are the state shared between steps:
 * setArguments fixes the mode, load fills the input frames, doTransformations rebuilds them and
 * save writes the frames that belong to the mode, so the four must run in that order.
 */
package ai.couture.obelisk.search.legos.fashiondictionary

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.arrayutil.{Array1D, Array2D}
import ai.couture.obelisk.search.Constants.{L1L2_CATEGORY, L1L3_CATEGORY}
import ai.couture.obelisk.search.util.FashionDictionary.ValidateRightWord
import org.apache.spark.sql.{DataFrame, functions}

object ModifyFashionDictionary extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * Column names shared by the helper methods below.
   */
  private val RIGHTWORD = "rightword"
  private val CATEGORY = "category"
  private val pureBrandTag = "is_pure_brand"
  private val BRAND = "brand"
  private val PERCENTILE = "percentile_per_category"
  private val categoryTag = "iscategory"
  private val ENTITY = "entity_type"
  private val COUNT = "count"
  private val BrandTag = "isbrand"

  /**
   * Output of the addColumns mode; in replaceRightword it only holds the dictionary joined with
   * spell variants, used to feed validation.
   */
  var finalFashionDictionary: DataFrame = _

  var validatedRightwords: DataFrame = _
  var fashionDictionary: DataFrame = _
  var brandDictionary: DataFrame = _
  var goodBucket: DataFrame = _
  var SpellVariants: DataFrame = _
  var hypernymsDF: DataFrame = _
  var embeddingDF: DataFrame = _
  var modificationFlag: String = _
  var synonymFilenames: Array[String] = _
  // Drops the first three characters of every element
  val replace_index: org.apache.spark.sql.expressions.UserDefinedFunction = functions.udf((arr: collection.Seq[String]) => {
    // Builds a new sequence in input order, e.g. ["abcdress"] becomes ["dress"]; each element
    // needs at least three characters, or substring throws.
    var res: Seq[String] = Seq()
    val replacement = ""
    for (i <- arr) {
      res = res :+ (replacement + i.substring(3))
    }
    res
  })

  override def setArguments(): Unit = {
    // Defaults to replaceRightword; synonymFilenames is read only when the flag is addColumns, so
    // other modes leave it null.
    modificationFlag = setArgument("Modification_flag", "replaceRightword")
    if (modificationFlag == "addColumns") {
      synonymFilenames = setArgument("synonym_filenames", Array("EntitySynonyms", "ColoursWithSynonyms"))
    }
  }

  override def load(): Unit = {
    fashionDictionary = ParquetToDF.getDF(setInputPath("fashion_dictionary"))
    brandDictionary = ParquetToDF.getDF(setInputPath("brand_dictionary"))
    // The match has no default case, so a flag other than the two modes fails here with a
    // MatchError.
    modificationFlag match {
      case "replaceRightword" => {
        validatedRightwords = ParquetToDF.getDF(setInputPath("right_word_validation"))
        goodBucket = ParquetToDF.getDF(setInputPath("good_bucket"))
        SpellVariants = ParquetToDF.getDF(setInputPath("spell_variants"))
      }
      case "addColumns" => {
        embeddingDF = ParquetToDF.getDF(setInputPath("we_synonyms_path"))
        hypernymsDF = ParquetToDF.getDF(setInputPath("hypernyms_path"))
        SpellVariants = ParquetToDF.getDF(setInputPath("spell_variants"))
      }
    }

  }

  override def doTransformations(): Unit = {
    modificationFlag match {
      case "replaceRightword" => {
        // Collected to the driver as a plain array because ValidateRightWord takes a local list.
        val good_bucket_list: Array[String] = goodBucket.select("rightword").collect().map(f => f.getString(0))

        // The left join keeps every dictionary word, and coalesce gives words without spell
        // variants an empty array rather than null.
        finalFashionDictionary = fashionDictionary.join(SpellVariants, Seq("rightword"), "left")
          .withColumn("spell_variants",
            functions.coalesce(functions.col("spell_variants"), functions.typedLit(Seq[String]())))

        // An inner join, so validation rows whose rightword is not in the dictionary are dropped
        // before validation.
        validatedRightwords = validatedRightwords
          .join(finalFashionDictionary.select("rightword", "spell_variants"), Seq("rightword"))
        validatedRightwords = ValidateRightWord(validatedRightwords, good_bucket_list)

        // The join inside this call is inner, so dictionary words with no validation row disappear
        // here.
        fashionDictionary = filterAndReplaceRightwords(fashionDictionary, validatedRightwords).persist()

        /*
         Replace each rightword with the most frequent variant sharing its stem
      */
        fashionDictionary = fashionDictionary.persist()
        // Per stem, the struct(count, variant) pairs are sorted descending, so count decides first
        // and variant breaks ties, e.g. (25,"shirt") and (10,"shirts") give correct_variant
        // "shirt".
        val groupStems = fashionDictionary.withColumn(
          "variants_counts", functions.struct(functions.col("count").as("count"),
            functions.col("rightword").as("variant")))
          .groupBy(functions.col("stem"))
          .agg(functions.collect_list(functions.col("variants_counts")).as("rw_list"))
          .withColumn("rw_list", functions.sort_array(functions.col("rw_list"), asc = false))
          .withColumn("correct_variant", functions.col("rw_list").getItem(0).getField("variant"))

        // Rows that now share a rightword are merged: category and entity arrays are unioned and
        // sorted, count and percentile take the maximum, and iscategory is true if any merged row
        // had it.
        fashionDictionary = fashionDictionary.join(groupStems.select("stem", "correct_variant"), Seq("stem"))
          .withColumn("rightword", functions.col("correct_variant"))
          .groupBy("rightword")
          .agg(functions.collect_set(functions.col(L1L3_CATEGORY)).as(L1L3_CATEGORY),
            functions.collect_set(functions.col(L1L2_CATEGORY)).as(L1L2_CATEGORY),
            functions.max(functions.col("count")).as("count"),
            functions.collect_set(functions.col("iscategory")).as("iscategory"),
            functions.collect_set(functions.col("entity_type")).as("entity_type"),
            functions.max(functions.col("percentile_per_category")).as("percentile_per_category"))
          .withColumn("iscategory", functions.array_contains(functions.col("iscategory"), true))
          .withColumn(L1L3_CATEGORY, functions.sort_array(Array2D.flattenArray[String].apply(functions.col(L1L3_CATEGORY))))
          .withColumn(L1L2_CATEGORY, functions.sort_array(Array2D.flattenArray[String].apply(functions.col(L1L2_CATEGORY))))
          .withColumn("entity_type", functions.sort_array(Array2D.flattenArray[String].apply(functions.col("entity_type"))))

      }

      case "addColumns" => {
        val FinalFD_categories = fashionDictionary.transform(getFashionAttributes(SpellVariants, brandDictionary))
        finalFashionDictionary = FinalFD_categories
        // Each filename is appended directly to base_synonyms_path, and each pass unions its
        // synonyms into the synonyms column.
        for (filename <- synonymFilenames) {
          val entitySynonyms = ParquetToDF.getDF(setInputPath("base_synonyms_path") + filename)
          finalFashionDictionary = finalFashionDictionary.transform(addSynonyms(entitySynonyms, filename))
        }

        // Strip the three-character prefix from every hypernym
        hypernymsDF = hypernymsDF.withColumn("hypernyms", replace_index(functions.col("hypernyms")))

        // Joining final_fashion_dictionary, hypernyms_df and fashion_dictionary_embedding
        finalFashionDictionary = finalFashionDictionary
          .join(hypernymsDF.select("rightword", "hypernyms"), Seq("rightword"), "left")
          .join(embeddingDF, Seq("rightword"), "left")
          .withColumn("word_embedding_synonyms",
            functions.coalesce(functions.col("word_embedding_synonyms"), functions.lit(functions.array())))
      }
    }
  }


  override def save(): Unit = {
    modificationFlag match {
      case "replaceRightword" =>
        // A trailing slash is appended to each output path; replaceRightword writes both the
        // rewritten dictionary and the validation table.
        DFToParquet.putDF(setOutputPath("filtered_fd_path", "FashionDictionaryFiltered") + "/", fashionDictionary)
        DFToParquet.putDF(setOutputPath("rightword_validation", "ValidatedRightwords") + "/", validatedRightwords)

      case "addColumns" =>
        DFToParquet.putDF(setOutputPath("final_fashion_dictionary_with_all_col", "FinalFashionDictionaryAllColumns") + "/", finalFashionDictionary)

      // Any other flag writes nothing.
      case _ =>
    }
  }

  /**
   * Keeps a word when it is valid, has a valid change, or is a name, then rewrites some rightwords
   * and drops short invalid ones; the result still carries stem for the stem merge.
   */
  private def filterAndReplaceRightwords(FashionDictionary: DataFrame,
                                         validatedRightwords: DataFrame): DataFrame = {
    // isName is true when entity_type is exactly ["name_string"] or empty. A name that is not
    // valid but has a valid change takes closest_rightword. The final dropKey drops any word of
    // three or fewer characters that failed validity_check, e.g. "tee".
    FashionDictionary.withColumn("isName", functions.when((functions.size(functions.col("entity_type")) === 1 &&
      functions.array_contains(functions.col("entity_type"), "name_string")) || functions.size(functions.col("entity_type")) === 0, true)
      .otherwise(false))
      .join(validatedRightwords.select("rightword", "closest_rightword", "validity_check", "valid_change", "stem"), Seq("rightword"))
      .filter(functions.col("validity_check") || functions.col("isName") || functions.col("valid_change"))
      .withColumn("rightword", functions.when(!functions.col("validity_check") && functions.col("isName") && functions.col("valid_change"), functions.col("closest_rightword"))
        .otherwise(functions.col("rightword")))
      .withColumn("dropKey", functions.when(functions.col("rightword") === functions.col("closest_rightword") &&
        !functions.col("validity_check") && !functions.col("isName") && !functions.col("valid_change"), true).otherwise(false))
      .withColumn("dropKey", functions.when(functions.length(functions.col("rightword")) <= 3 && !functions.col("validity_check"), true).otherwise(false))
      .filter(!functions.col("dropKey"))

  }

  /**
   * Curried so it can be passed to DataFrame.transform with its source already bound.
   */
  private def addSynonyms(entitySynonymsDF: DataFrame, filename: String)(FinalFD: DataFrame): DataFrame = {

    // For colours we have Array[Synonyms, Score] in the base synonyms DF. This has to be changed to Array[Synonyms]
    var entitySynonyms = entitySynonymsDF
    // For colour files, getField on an array of structs yields the array of their synonym fields.
    if (filename.toLowerCase().contains("colour")) {
      entitySynonyms = entitySynonyms.withColumn("synonyms", functions.col("synonyms_score").getField("synonym"))
        .drop("synonyms_score")
    }
    // Grouping by every other column collapses duplicate rows from the synonym join into one per
    // rightword, flattening their entity synonyms before they are merged into synonyms without
    // duplicates.
    FinalFD.join(entitySynonyms.withColumnRenamed("synonyms", "entity_synonyms"), Seq("rightword"), "left")
      .withColumn("entity_synonyms",
        functions.coalesce(functions.col("entity_synonyms"), functions.lit(functions.array())))
      .groupBy(RIGHTWORD, pureBrandTag, BrandTag, categoryTag, "gender", CATEGORY, "synonyms", "spell_variants", ENTITY)
      .agg(Array2D.flattenArray[String].apply(functions.collect_set(functions.col("entity_synonyms"))).as("entity_synonyms"))
      .withColumn("synonyms", Array1D.arrayDistinct[String].apply(Array1D.unionArrayCols[String].apply(functions.col("synonyms"), functions.col("entity_synonyms"))))
      .drop("entity_synonyms")
  }

  /**
   * Produces one row per rightword from both sources, with brand, pure-brand and category flags,
   * gender and category sets, and flattened entity, synonym and spell-variant arrays.
   */
  private def getFashionAttributes(spellVariants: DataFrame,
                                   brandsDict: DataFrame)
                                  (fashionDict: DataFrame): DataFrame = {
    // Dictionary rows are marked not pure brand and given empty synonyms; brand rows are renamed
    // from brand to rightword and marked not a category before the union.
    var FinalFD = fashionDict.select(RIGHTWORD, L1L2_CATEGORY, L1L3_CATEGORY, COUNT, ENTITY, categoryTag)
      .withColumn(pureBrandTag, functions.lit(false))
      .withColumn("synonyms", functions.array())
      .join(spellVariants, Seq(RIGHTWORD), "left")
      .union(brandsDict.withColumn(categoryTag, functions.lit(false))
        .select(
          functions.col(BRAND).as(RIGHTWORD),
          functions.col(L1L3_CATEGORY),
          functions.col(L1L2_CATEGORY),
          functions.col(COUNT),
          functions.col(ENTITY),
          functions.col(categoryTag),
          functions.col(pureBrandTag),
          functions.col("synonyms"),
          functions.col("spell_variants")
        ))

    // explode gives one row per category, so words with no categories vanish. Gender is the
    // lowercased text before " - ", e.g. "Women - Tops" gives "women". After grouping, a word
    // found in both sources such as "nike" gets isbrand true and is_pure_brand false, since
    // is_pure_brand needs every source row to be a brand.
    FinalFD = FinalFD.withColumn("all_categories", Array1D.unionArrayCols[String].apply(functions.col(L1L2_CATEGORY), functions.col(L1L3_CATEGORY)))
      .select(functions.col(RIGHTWORD), functions.col(pureBrandTag),
        functions.col("synonyms"),
        functions.col(L1L3_CATEGORY),
        functions.col(L1L2_CATEGORY),
        functions.col(categoryTag),
        functions.col(ENTITY),
        functions.col("spell_variants"),
        functions.col("all_categories").as("categories"),
        functions.explode(functions.col("all_categories")).as(CATEGORY))
      .withColumn("gender", functions.lower(functions.split(functions.col(CATEGORY), " - ").getItem(0)))
      .groupBy(RIGHTWORD)
      .agg(
        functions.collect_set(functions.col(pureBrandTag)).as(pureBrandTag),
        functions.collect_set(functions.col(categoryTag)).as(categoryTag),
        functions.collect_set(functions.col("gender")).as("gender"),
        functions.collect_set(functions.col(CATEGORY)).as(CATEGORY),
        Array2D.flattenArray[String].apply(functions.collect_set(functions.col(ENTITY))).as(ENTITY),
        Array2D.flattenArray[String].apply(functions.collect_set(functions.col("synonyms"))).as("synonyms"),
        Array2D.flattenArray[String].apply(functions.collect_set(functions.col("spell_variants"))).as("spell_variants")
      )
      .withColumn(BrandTag, functions.when(functions.array_contains(functions.col(pureBrandTag), true), functions.lit(true))
        .otherwise(functions.lit(false)))
      .withColumn(pureBrandTag, functions.when(functions.array_contains(functions.col(pureBrandTag), false) ||
        functions.size(functions.col(pureBrandTag)) === 0, functions.lit(false))
        .otherwise(functions.lit(true)))
      .withColumn(categoryTag, functions.when(functions.array_contains(functions.col(categoryTag), true), functions.lit(true))
        .otherwise(functions.lit(false)))
      .withColumn("spell_variants",
        functions.coalesce(functions.col("spell_variants"),
          functions.array()))
    // The final coalesce gives words with no spell variants an empty array.
    FinalFD
  }
}
