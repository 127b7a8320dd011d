/*
 * Applies a long series of hand-written corrections to three search vocabulary tables: a
 * wrong-to-right word map, a phrase table keyed by phrase_key, and an entity corpus keyed by token
 * and category. From the corrected tables it then builds a final right-word list and a splitter
 * vocabulary. load reads every input into the object's mutable fields, doTransformations rewrites
 * those fields step by step, and save and test read the results, so load must run first and
 * doTransformations must run before save or test. Most steps are filters, joins, and calls into
 * Postprocess that add, remove or remap categories and keys, with Persist.persistToHDFS between
 * groups of steps. The last steps cut the word and phrase tables to one row per key and rank
 * candidate right words by count.
 */
package ai.couture.obelisk.search.legos.manual

import ai.couture.obelisk.commons.io.SparkConfig.getSparkSession
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.search.Constants._
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Schemas._
import ai.couture.obelisk.search.util.{Array2D, Persist, Postprocess}
import org.apache.spark.sql.expressions.{UserDefinedFunction, Window}
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.functions._

/**
  * Manual changes/patch-ups try to account for system inadequacies
  **/
object MakeManualChanges extends ArgumentsSetterUtils with BaseBlocks {

  //Loading DFs
  var wrong2rightWordsOld, wrong2rightWordsNew: DataFrame = _
  /**
   * phrasesOld is the loaded phrase table and phrasesNew is its corrected copy, built in
   * doTransformations and written by save. prodPhrases only supplies replacement synonyms for a
   * fixed set of phrase_keys.
   */
  var phrasesOld, phrasesNew, prodPhrases: DataFrame = _
  /**
   * The Old corpus is read in load. The New one is filtered, extended with synonym-derived rows,
   * and stripped of listed tokens before save writes it.
   */
  var entityCorpusOld, entityCorpusNew: DataFrame = _
  /**
   * Carries phrase_key and phrase columns. It is left-joined on wrongword so that acronym rows
   * whose rightword differs from the acronym's phrase can be dropped.
   */
  var brandAcros: DataFrame = _
  /**
   * Read only for rows whose attributename is the primary color attribute, to derive the set of
   * colors kept in the entity corpus.
   */
  var transposeCatalogue: DataFrame = _
  /**
   * Read as a CSV with rightword and symbol columns. A phrase or rightword that equals one of its
   * rightword values is swapped for the symbol when token_type is comparator.
   */
  var comparators: DataFrame = _
  /**
   * rightWords is read twice: as the base of splitterVocab and as the set a left_anti join
   * excludes. It is then replaced by the merged final list. hinglishWords and externalBrands are
   * reshaped into single-word rightword and count rows inside doTransformations.
   */
  var rightWords, hinglishWords, externalBrands: DataFrame = _
  /**
   * Built at the end of doTransformations from the loaded rightWords plus externalBrands, and
   * holds only rightword and count.
   */
  var splitterVocab: DataFrame = _

  /**
   * Filled in load by collecting a two-column CSV to the driver. When a first-column value
   * repeats, toMap keeps the last pair.
   */
  var stemmerExceptions: Map[String, String] = _

  /** UDF to convert colors to proper format */
  def arrayToStruct: UserDefinedFunction =
    // Reads each inner sequence by position as name, first score, second score, and turns it into
    // a (Float, Float, String) shaped by entitiesSchema.
    udf((entities: Seq[Seq[String]]) => {
      // The try wraps the whole map. So when one entity fails, the fallback rebuilds every entity
      // of that row, not just the failing one.
      try {
        // For example, Seq("red", "0.8", "0.5") becomes (0.8, 0.5, "red"). A non-numeric score
        // throws NumberFormatException and a missing third element throws an index error; both
        // send the whole row to the fallback.
        entities.map(entity => (entity(1).toFloat, entity(2).toFloat, entity(0)))
      } catch {
        // The fallback sets the second score to 1.0, so Seq("red", "0.8") yields (0.8, 1.0,
        // "red"). If the first score is also missing or not numeric, this branch throws too, and
        // the task fails.
        case e: Exception => entities.map(entity => (entity(1).toFloat, 1.toFloat, entity(0))) // To handle colors
      }
    }, entitiesSchema)

  /** Convert Int column to Float */
  def structIntToFloat: UserDefinedFunction =
    // Converts each (Int, String) struct to (Float, String) under categorySchemaFloat, so integer
    // category weights can be merged with the Float weights used everywhere else.
    udf((categories: Seq[Row]) => {
      // getInt reads field 0 as an Int and throws if it is null or of another type, so input
      // arrays must carry integer weights. A weight of 3 becomes 3.0f.
      categories.map(x => (x.getInt(0).toFloat, x.getString(1)))
    }, categorySchemaFloat)

  /** Loading the various data sources */
  override def load(): Unit = {

    //Load DFs
    wrong2rightWordsOld = ParquetToDF.getDF(setInputPath("wrong_to_right_words_old", taskConfigs))
    // Every path is looked up in taskConfigs by its key, so each key used in load must be present
    // in the task configuration.
    phrasesOld = ParquetToDF.getDF(setInputPath("phrases_old", taskConfigs))
    entityCorpusOld = ParquetToDF.getDF(setInputPath("entity_corpus_old", taskConfigs))
    transposeCatalogue = ParquetToDF.getDF(setInputPath("transpose_catalogue_with_attributes", taskConfigs))
    brandAcros = ParquetToDF.getDF(setInputPath("brand_acronyms", taskConfigs))
    // Only rows whose phrase_key is in a fixed list are used later, where their synonyms overwrite
    // those of phrasesNew rows with the same phrase.
    prodPhrases = ParquetToDF.getDF(setInputPath("prod_phrases_with_synonyms",taskConfigs))

    //Load Other Datastructures
    stemmerExceptions = CSVToDF.getDF(setInputPath("k_stemmer_exceptions", taskConfigs)).collect()
      .map(x => (x.getString(0), x.getString(1))).toMap

    // comparators and externalBrands come from CSV while the other tables come from Parquet. The
    // columns read from them later (rightword, symbol, and the brand column that is lowercased)
    // must exist in these files.
    comparators = CSVToDF.getDF(setInputPath("comparators_path", taskConfigs))
    rightWords = ParquetToDF.getDF(setInputPath("right_words", taskConfigs))
    hinglishWords = ParquetToDF.getDF(setInputPath("hinglish_variants", taskConfigs))
    externalBrands = CSVToDF.getDF(setInputPath("external_brands", taskConfigs))
  }

  /** Do all the manual operations */
  override def doTransformations(): Unit = {

    /** PHRASE CHANGES */
    // Finalize a representation for phrase_key

    val phraseKeyReplacements: Seq[phraseKeyReplacementClass] = Seq(
      phraseKeyReplacementClass("dresses", "dresses", List("onepiece", "onepieces", "1piece", "1pieces")),
      phraseKeyReplacementClass("airfresheners", "air fresheners", List("roomfresheners")))

    // Phrase_keys that should be removed because they's are unnecessary
    val unnecessaryPhraseKeys: Seq[String] = Seq("underwear", "kids", "baby", "her")

    //Arrangement of phrases into groups
    val phraseGroups = Seq(
      collection.mutable.Map(
        "phrase" -> Seq("nightsuit", "loungewear", "nightwear", "sleepsuits", "nightshirts&nighties"),
        "finalPhraseKeys" -> Seq("nightsuit", "nightsuits"),
        "finalPhrase" -> "nightsuit",
        "is_category" -> true)
    )

    // Keys in phraseKeyReplacements are rewritten before the unnecessary keys are filtered. A
    // replacement that produced one of those keys would therefore be dropped as well.
    phrasesNew = phrasesOld
      .transform(df => Postprocess.replacePhraseKey(phraseKeyReplacements)(df))
      .filter(!col("phrase_key").isin(unnecessaryPhraseKeys: _*)) // Remove unnecessary phrase_keys
      .transform(Persist.persistToHDFS) // No particular order

    // Each merge reassigns phrasesNew, so groups apply in sequence and a later group sees the rows
    // earlier groups already merged. With the single group shown, the loop runs once.
    phraseGroups.foreach(pg => (phrasesNew = phrasesNew.transform(df => Postprocess.mergePhrases(pg)(df))))

    // In the regex the dot matches any one character. The filter therefore drops the phrase
    // "decor" and any five-character phrase differing from it only in the second character, and
    // only exact whole-phrase matches.
    phrasesNew = phrasesNew.transform(Persist.persistToHDFS).filter(!col("phrase").rlike("^d.cor$"))

    /** DECOR CHANGES */

    // Make changes to wrong2rightWordsOld
    val catKitchenL1L3 =
      // Every kitchen L1-L3 category gets weight 1000, giving (1000.0, name) pairs. These are
      // passed as the third argument of modifyCategories for the word "kitchen".
      Array(
        "Home & Kitchen - Table Napkins",
        "Home & Kitchen - Coasters & Placemats",
        "Home & Kitchen - Kitchen Linen",
        "Home & Kitchen - Cutlery",
        "Home & Kitchen - Serveware & Drinkware",
        "Home & Kitchen - Cookware",
        "Home & Kitchen - Bakeware",
        "Home & Kitchen - Kitchen Tools",
        "Home & Kitchen - Kitchen Organisers").map(x => (1000.toFloat, x)).toSeq

    // A single L1-L2 category with weight 1000, paired with the kitchen L1-L3 list in
    // catModifications.
    val catKitchenL1L2 = Seq((1000.toFloat, "Home & Kitchen - Kitchen & Dining"))

    // Same shape as the kitchen list, used for the word "decor".
    val catDecorL1L3 = Array(
      "Home & Kitchen - Clocks",
      "Home & Kitchen - Candles & Holders",
      "Home & Kitchen - Jharokhas",
      "Home & Kitchen - Key Holders",
      "Home & Kitchen - Mirrors",
      "Home & Kitchen - Photo Frames",
      "Home & Kitchen - Wall Art",
      "Home & Kitchen - Wall Shelves",
      "Home & Kitchen - Wall Stickers & Posters",
      "Home & Kitchen - Lighting",
      "Home & Kitchen - Showpieces & Figurines",
      "Home & Kitchen - Vases", "Home & Kitchen - Gardening & Planters",
      "Home & Kitchen - Home Fragrances").map(x => (1000.toFloat, x)).toSeq

    // The decor counterpart of catKitchenL1L2, likewise weighted 1000.
    val catDecorL1L2 = Seq((1000.toFloat, "Home & Kitchen - Decor & Gifting"))

    // TODO: Use the categorySchemaFloat instead of Seq[(Float, String)]. (few cases need to be handled).
    val catRemoval = Seq(
      ("shirts", L1L3_CATEGORY, Seq(
        "Men - Tshirts",
        "Junior Boys - Tshirts",
        "Boys - Tshirts",
        "Infants - Tshirts",
        "Junior Girls - Tshirts",
        "Women - Tshirts",
        "Girls - Tshirts",
        "Women - Sweatshirts &Jackets",
        "Men - Sweatshirts & Jackets"
      )),
      ("joggers", L1L3_CATEGORY, Seq("Infants - 2 Piece-Sets")))

    // Each tuple is (word, L1-L2 list, L1-L3 list). They are applied to wrong2rightWordsNew only;
    // phrasesNew gets no modification from this list.
    val catModifications = Seq(
      ("kitchen", catKitchenL1L2, catKitchenL1L3),
      ("decor", catDecorL1L2, catDecorL1L3))

    // The second slot is null, so addCategories receives no L1-L2 list and adds only L1-L3
    // categories, each with weight 1.0. For example, "bras & bralettes" gains one category.
    val catAdditions = Seq(
      ("underwear", null, Seq((1.toFloat, "Men - Boxers"), (1.toFloat, "Men - Trunks"))),
      ("underwears", null, Seq((1.toFloat, "Men - Boxers"), (1.toFloat, "Men - Trunks"))),
      ("bras & bralettes", null, Seq((1.toFloat, "Women - Bras"))),
      ("sports & outdoor shoes", null, Seq((1.toFloat, "Men - Outdoor Shoes"), (1.toFloat, "Junior Boys - Outdoor Shoes"),
        (1.toFloat, "Men - Sports Shoes"), (1.toFloat, "Women - Sports Shoes")))
    )

    // Each inner Seq is a (from, to) pair, read as m.head and m(1) by mapAllR1VariantsToR2. The
    // pairs run in this order, so a rightword produced by one mapping is visible to the ones after
    // it.
    val r2rMappings = Seq(Seq("sling", "slings"), Seq("female", "women"), Seq("banyan", "vests"),
      Seq("jogger", "joggers"), Seq("d.cor", "decor"), Seq("freshener", "fresheners"), Seq("heels", "heeled")
    )

    // Each tuple is (rightwords to replace, replacement) and is passed to replaceRightWord.
    val wordReplacements = Seq((Seq("maternal"), "maternity"))
    // Rows whose wrongword is in this list are dropped once the category changes are done.
    val unnecessaryWords = Seq("one")

    // The left join marks wrongwords that are brand acronyms. A row survives when the word is not
    // an acronym, maps to itself, or maps to the acronym's phrase. An acronym row whose rightword
    // is some other word is removed, while the acronym-to-its-phrase row stays. The join's
    // phrase_key and phrase columns are then dropped, so the schema matches the input again.
    wrong2rightWordsNew = wrong2rightWordsOld
      .join(brandAcros, col("wrongword") === col("phrase_key"), "left")
      .filter(col("phrase").isNull || col("wrongword") === col("rightword") || col("rightword") === col("phrase"))
      .drop("phrase_key", "phrase")
      .transform(Persist.persistToHDFS)

    // Make changes to phrasesOld
    catRemoval.foreach(c => {
      // The same removal runs on wrong2rightWordsNew keyed by its rightword column and on
      // phrasesNew keyed by its phrase column. The category column comes from the tuple's second
      // element.
      wrong2rightWordsNew = wrong2rightWordsNew.transform(df => Postprocess.removeCategories("rightword", c._1, c._2, c._3)(df))
      // For "shirts", the listed tshirt and sweatshirt categories are taken from the phrase as
      // well as from the word.
      phrasesNew = phrasesNew.transform(df => Postprocess.removeCategories("phrase", c._1, c._2, c._3)(df))
    })

    // Only the word table is modified here. Kitchen and decor phrases keep their loaded
    // categories.
    catModifications.foreach(c => {
      // The tuple supplies the word, then the L1-L2 list, then the L1-L3 list, in the order
      // modifyCategories takes them.
      wrong2rightWordsNew = wrong2rightWordsNew.transform(df => Postprocess.modifyCategories(c._1, c._2, c._3)(df))
    })

    // Additions go to both tables, so a word and a phrase with the same text gain the same
    // categories.
    catAdditions.foreach(c => {
      // The null L1-L2 slot is passed straight through to addCategories for both tables.
      wrong2rightWordsNew = wrong2rightWordsNew.transform(df => Postprocess.addCategories(c._1, c._2, c._3)(df))
      phrasesNew = phrasesNew.transform(df => Postprocess.addCategories(c._1, c._2, c._3)(df))
    })

    // Persists the result of the category loops before the wrongword filter and the rightword
    // replacements run on it.
    wrong2rightWordsNew = wrong2rightWordsNew.transform(Persist.persistToHDFS)
      .filter(!col("wrongword").isin(unnecessaryWords: _*)) //Remove unwanted words

    // Runs once per tuple. With the single tuple shown, rightwords in its first list become
    // "maternity".
    wordReplacements.foreach(wr => wrong2rightWordsNew = wrong2rightWordsNew.transform(df => Postprocess.replaceRightWord(wr._1, wr._2)(df)))

    // Persists the table again so the rightword-to-rightword mappings start from the replaced
    // words.
    wrong2rightWordsNew = wrong2rightWordsNew.transform(Persist.persistToHDFS)

    // Map specific rightwords to other rightwords
    r2rMappings.foreach(m => wrong2rightWordsNew = wrong2rightWordsNew.transform(df => Postprocess.mapAllR1VariantsToR2(m.head, m(1))(df)))

    // phrasesNew is cached in memory because it is read twice below: for phraseSyn and as the base
    // of every later phrase change.
    phrasesNew = phrasesNew.persist()
    // Persists the word table before it is read for wordSyn and modified further.
    wrong2rightWordsNew = wrong2rightWordsNew.transform(Persist.persistToHDFS)

    // Overwriting/Replacing synonyms from attribute printing
    val wordSyn = wrong2rightWordsNew.filter(col("variant_type") === "attribute_synonyms" && size(col("synonyms")) =!= 0)
      .select(col("rightword").as("token"), col("synonyms")).distinct()
    // A phrase can appear under several phrase_keys. groupBy phrase merges their synonym arrays
    // with Array2D.keepHighestFloat, and the cast brings the result to categorySchemaFloat so the
    // union with the word synonyms lines up.
    val phraseSyn = phrasesNew.filter(array_contains(col("origin"), "attribute_synonyms") && size(col("synonyms")) =!= 0)
      .groupBy("phrase")
      .agg(Array2D.keepHighestFloat(collect_list(col("synonyms"))).cast(categorySchemaFloat).as("synonyms"))
      .withColumnRenamed("phrase", "token")
    // The union is keyed by token and carries the synonyms column. Each synonym struct is exploded
    // to its own row, with its attribute_value as score and its lowercased attribute_name as the
    // synonym text. For example, token "navy" with synonyms [(0.9, "Blue")] yields one row (navy,
    // blue, 0.9). Rows where a token is its own synonym are dropped.
    val allSyn = UnionFunctions.customUnion(wordSyn, phraseSyn, "token", "synonyms")
      .withColumn("synonyms", explode(col("synonyms")))
      .withColumn("score", col("synonyms")("attribute_value"))
      .withColumn("synonyms", lower(col("synonyms")("attribute_name")))
      .filter(col("token") =!= col("synonyms"))

    // Remove noisy entries from entityCorpus
    entityCorpusNew = entityCorpusOld.filter(col("token") =!= "kids")

    //Adding new Entities for brand, colors
    var extraEntities = allSyn
      .join(entityCorpusNew, allSyn("synonyms") === entityCorpusNew("token"))
      .drop(entityCorpusNew("token"))
      .drop("synonyms", "score")
      .transform(Persist.persistToHDFS)

    // extraEntities above gives a token a copy of every corpus row whose token equals one of its
    // synonyms; "navy" receives the corpus rows of "blue", still under token "navy".
    // existingCategories lists each token's current categories and is gathered from the corpus
    // before those rows are merged in.
    val wordCategories = entityCorpusNew.groupBy("token").agg(collect_set("category").as("existingCategories"))
    // The left join keeps every extra row. The select then restores entityCorpusNew's column names
    // and order, which the union below relies on.
    extraEntities = extraEntities.join(wordCategories, Seq("token"), "left")
      .select(entityCorpusNew.columns.head, entityCorpusNew.columns.tail: _*) //Must do this since approx joins change the schema

    // Merges the new rows keyed on token and category, the same pair T3 checks for duplicates.
    entityCorpusNew = UnionFunctions.customUnion(entityCorpusNew, extraEntities, Seq("token", "category"), "entities")

    // Final sorting to maintain order
    val sortedColumnNames = Seq(L1L2_CATEGORY, L1L3_CATEGORY, "entities")
    // Sorts each array descending. For structs, sort_array compares fields in order, so entries
    // are ordered by their first field, the weight. For example, [(1.0,"a"), (1000.0,"b")] becomes
    // [(1000.0,"b"), (1.0,"a")]. T7 and T8 compare each column with its sorted form.
    sortedColumnNames.foreach(c => {
      // sort_array places null elements last when sorting descending.
      wrong2rightWordsNew = wrong2rightWordsNew.withColumn(c, sort_array(col(c), asc = false))
      // The same three columns are sorted in the phrase table.
      phrasesNew = phrasesNew.withColumn(c, sort_array(col(c), asc = false))
    })

    // Only entities is sorted in the entity corpus; T9 checks it.
    entityCorpusNew = entityCorpusNew.withColumn("entities", sort_array(col("entities"), asc = false))
      .transform(Persist.persistToHDFS)

    /** CHANGES TO TOKEN-TYPE */
    wrong2rightWordsNew = wrong2rightWordsNew.withColumn("token_type",
      when(col("is_category") === false && col("token_type").isin("l1", "l2", "l3"), lit("corpus")).otherwise(col("token_type")))
      .transform(Persist.persistToHDFS)
    // Same rule as for the word table: a non-category row whose token_type is l1, l2 or l3 becomes
    // corpus. For example, is_category false with token_type "l2" gives "corpus". When is_category
    // is null the condition is not true, and the old token_type stays.
    phrasesNew = phrasesNew.withColumn("token_type",
      when(col("is_category") === false && col("token_type").isin("l1", "l2", "l3"), lit("corpus")).otherwise(col("token_type")))
      .transform(Persist.persistToHDFS)

    /** TARGETED MANUAL CHANGES BELOW. WATCH OUT! */
    // Adding category info for 'short sleeve'
    phrasesNew = phrasesNew.transform(df => Postprocess.modifyCategories("short sleeve", null,
      Seq((1000.toFloat, "Men - Tshirts"), (1000.toFloat, "Boys - Tshirts"), (1000.toFloat, "Men - Shirts"),
        (1000.toFloat, "Women - Dresses"), (1000.toFloat, "Infants - Rompers & Onesies"),
        (1000.toFloat, "Men - Kurtas"), (1000.toFloat, "Boys - Shirts"), (1000.toFloat, "Infants - Tshirts"),
        (1000.toFloat, "Infants - Sets"), (1000.toFloat, "Women - Tracksuits"), (1000.toFloat, "Infants - Dresses & Frocks"),
        (1000.toFloat, "Women - Kurtas"), (1000.toFloat, "Women - Dresses & Gowns"), (1000.toFloat, "Men - Tracksuits"),
        (1000.toFloat, "Infants - Bodysuits"), (1000.toFloat, "Women - Tops"), (1000.toFloat, "Women - Tshirts"),
        (1000.toFloat, "Men - Ethnic Suit Sets"), (1000.toFloat, "Men - Sweatshirt & Hoodies"), (1000.toFloat, "Women - Blouses"),
        (1000.toFloat, "Infants - Tops"), (1000.toFloat, "Infants - Shirts"), (1000.toFloat, "Women - Kurtas & Kurtis"),
        (1000.toFloat, "Women - Kurtis & Tunics"), (1000.toFloat, "Girls - Tshirts"), (1000.toFloat, "Men - Sweaters & Cardigans"),
        (1000.toFloat, "Women - Shirts, Tops & Tunic"), (1000.toFloat, "Women - Tops & Tshirts"), (1000.toFloat, "Girls - Dresses & Frocks"),
        (1000.toFloat, "Girls - Tops & Tunics"), (1000.toFloat, "Women - Shirts")))(df))

    // Adding category info for 'night wear'
    phrasesNew = phrasesNew.transform(df => Postprocess.modifyCategories("night wear", null,
      Seq((1000.toFloat, "Women - Nightshirts&Nighties"), (1000.toFloat, "Women - Night&LoungeWearSets"),
        (1000.toFloat, "Girls - Nightsuit Sets"), (1000.toFloat, "Boys - Nightsuit Sets"),
        (1000.toFloat, "Men - Night&LoungeWearSets"), (1000.toFloat, "Infants - Sleepsuits & Nightsuit"),
        (1000.toFloat, "Girls - Nightshirts & Nighti"), (1000.toFloat, "Women - Nightshirts & Nighti"),
        (1000.toFloat, "Women - Night & Lounge Wear"), (1000.toFloat, "Infants - Sleepsuits&Nightsuit"),
        (1000.toFloat, "Women - Tracksuits"), (1000.toFloat, "Men - Pyjamas"), (1000.toFloat, "Infants - Leggings")))(df))

    //Fix attributes of short sleeve for it to be searchable
    phrasesNew = phrasesNew.withColumn("is_category",
      when(col("phrase") === "short sleeve", lit(false)).otherwise(col("is_category")))
      .transform(Persist.persistToHDFS)

    // Remove unnecessary tokens from entity corpus
    entityCorpusNew = entityCorpusNew.filter(col("token") =!= "louis")
      .filter(col("token") =!= "wear")
      .filter(!(col("token") === "short" && col("entities").getItem(0).getField("attribute_name") === BRAND_COLUMN))
      .filter(!(col("token") === "silver" && lower(col("category")).contains("coin")))
      .transform(Persist.persistToHDFS)

    //Add extra phrase_keys present in l1l3 for top and shorts
    val extraPhraseKeysForTopAndShorts = Seq("topandshort", "topandshorts", "topsandshort", "topsandshorts")
    // Each row whose phrase is "top & shorts" is exploded into one copy per listed key. One such
    // row therefore adds four rows, one for each of these phrase_keys, next to the original.
    phrasesNew = UnionFunctions.union(phrasesNew,
      phrasesNew.filter(col("phrase") === "top & shorts")
        .withColumn("phrase_key", explode(typedLit(extraPhraseKeysForTopAndShorts))))

    //Some manual filtering
    phrasesNew = phrasesNew.filter(!col("phrase").isin("kids wear", "eyes", "wear", "strap & metal", "bottomwear fabric", "graphic tee"))
      .filter(!(col("phrase").rlike("toners.*mist") && length(lower(col("phrase_key"))) < 8))
      .filter(!col("phrase_key").isin("of", "chaniya", "shortskirts", "shortsskirts", "newinfants", "infantswear",
        "nb", "loosefit", "aaliya", "pantsmen", "trackpantsthan", "thansmore", "thanlowers", "thanmores", "thanless", "",
        "below", "resist", "feather", "feathers", "redin"))
      .withColumn("is_category",
        when(col("phrase") === "denim", lit(false))
          .otherwise(col("is_category"))) //Fixing denim category
      .withColumn("is_category",
        when(col("is_category") && !col("token_type").isin("l1", "l2", "l3"), lit(false)).otherwise(col("is_category")))
      .withColumn("is_category",
        when(col("phrase_key") === "ethnicwear", lit(true)).otherwise(col("is_category"))) //Add others similar to ethnic
      .withColumn("token_type",
        when(col("phrase_key") === "ethnicwear", lit("l2")).otherwise(col("token_type")))

    //Remove some phrase_keys manually
    phrasesNew = phrasesNew
      .filter(!col("phrase_key").isin("boysjeans", "pn", "nightsuit", "rucksack", "bathrobes", "photoframes",
        "scare", "jumpsuit", "faces", "houses", "shortset", "neals", "wristlets", "bath", "slipping", "wall", "jewellery",
        "watching", "flo", "kurtis", "gunmetal", "brooches", "ethnic", "planters", "bg", "bathmats", "dollhouses",
        "caps", "tiepins", "books", "4piece", "figurines", "nightshirt", "fashionds", "gentleman", "covertable",
        "headphone", "ras", "kadas", "hst", "trousers", "covers", "gardening", "sprays", "loungewear", "mat", "stationery",
        "pillows", "infants", "kesh", "laptop", "trolley", "giftset", "kitchen", "salwars", "breastfeeding", "sweatshirt",
        "suti", "laundry", "slips", "wrapped", "nightie", "shouse", "youd", "playsuits", "skyncare", "6piece", "bedssheet",
        "furniture", "lowers", "ura", "blankets", "sands", "trouserspants", "shower", "mobile", "vfashion", "track",
        "trouserspant", "bie", "slipson", "travelbag", "eyewear", "toygun", "skirtset", "gifting", "lehenga", "equipment",
        "gls", "towels", "tracksuitsets", "hotpants", "idols", "loungewearsets", "travelwallet", "batteries", "fitflop",
        "oneskies", "teen", "carpets", "oip", "teens", "bathroom", "sneaks", "entertainment", "footwear", "softtoy", "diapering",
        "maternity", "nightshirts", "gaming", "placemats", "nightdress", "tshirtstops", "kadak", "rugs", "conditioner", "study",
        "34th", "bedssheets", "gels", "vehicles", "wearables", "churidar", "onesies", "pantry", "sskin", "sweaters", "necklaces",
        "boyz", "silver", "dressing", "organisers", "stringbody", "cardigans", "travelling", "music", "runners", "jumpscuts",
        "parfums", "kora", "collectibles", "4pieces", "dolls", "instrument", "sstyling", "housers", "women", "daughters", "boyd",
        "dungareeset", "chargers", "fashion2", "headphonesa", "he", "5piece", "topwears", "protectors", "sliver", "kickers",
        "night", "pyjamaset", "bibs", "gloves", "7piece", "housess", "mena", "rainwear", "rompers", "kurties", "nursing", "nheeled",
        "waistcoats", "3pieces", "coins", "games", "perfumes", "robots", "bros", "dhurries", "salwar", "salwar", "sexy", "hoodies",
        "playing", "ethnik", "skin", "sht", "showpieces", "slap", "dohars", "school", "sleepsuits", "stol", "bathing", "blouses",
        "herself", "coordset", "tracking", "coasters", "jumpcuts", "onesizes", "shaving", "headphonea", "nighties", "tunics", "8piece",
        "pins", "toys", "jumpcut", "role", "foams", "ags", "incare", "oils", "camisoles", "cufflinks", "intimates", "sando",
        "timewear", "lower", "lower", "jumpscut", "3piece", "bloomers", "clutches", "babys", "gil", "nightsuits", "curtains", "spa",
        "tween", "gowns", "quilts", "cai", "colognes", "hom", "ra", "aftershave", "coats", "face", "cos", "trocks", "trock", "fashion",
        "shawls", "keeping", "sundresses", "banyan", "nheels", "hes"))
      .transform(Persist.persistToHDFS)

    //Add manual phrases to prodPhrases
    val manualProdPhrases = prodPhrases.filter(col("phrase_key")
      .isin("asos", "asosweekendcollective", "asosmadein", "asosdarkfuture", "asostall", "asospetite", "asosmaternity", "asosluxe",
        "asosedition", "asoscurve", "asos4505", "reclaimedvintage", "collusion", "topshoptall", "topshoppetite", "topshopmaternity",
        "topshophourglass", "topshopcurve", "topshop", "topman", "asosdesign", "missselfridge", "louisphilippe", "levis", "vanheusen",
        "allensolly", "peterengland", "montecarlo", "kazo", "hm"))
      .select(col("phrase"), col("synonyms").as("synonyms_prod"))
      .transform(Persist.persistToHDFS)

    // The left join keeps every phrase. synonyms_prod is filled only for phrases found among the
    // selected prodPhrases rows; there it replaces synonyms, and elsewhere synonyms stays. A
    // phrase matching several prodPhrases rows is repeated, and the rank filter further down keeps
    // one row per phrase_key.
    phrasesNew = phrasesNew.join(manualProdPhrases, Seq("phrase"), "left")
      .withColumn("synonyms", when(col("synonyms_prod").isNotNull, col("synonyms_prod")).otherwise(col("synonyms")))
      .drop("synonyms_prod")
      .transform(Persist.persistToHDFS)

    //Hack add phrases with empty -category
    val newPhrase = phrasesNew.filter(size(col("l1l3category_en_string_mv")
      .getField("attribute_name")) === 0 && col("token_type") === "corpus")
      .limit(1).withColumn("phrase_key", lit("shortskirts"))
      .withColumn("phrase", lit("mini skirt"))
      .persist()
    // newPhrase is one arbitrary row with an empty L1-L3 category list and token_type corpus, used
    // as a template. Each derived row overwrites only phrase_key and phrase, so every other
    // column, count included, comes from that row. If no row matches, all these sets are empty.
    // "shortskirts" is in the phrase_key removal list above, so it survives only through these
    // added rows.
    val newPhrase2 = newPhrase.withColumn("phrase_key", lit("shortskirts"))
    // A second template with phrase "pants & tops". newPhrase4 and newPhrase5 inherit this phrase
    // and change only the key.
    val newPhrase3 = newPhrase.withColumn("phrase_key", lit("pantsandtops"))
      .withColumn("phrase", lit("pants & tops"))
    val newPhrase4 = newPhrase3.withColumn("phrase_key", lit("topsandpants"))
    val newPhrase5 = newPhrase3.withColumn("phrase_key", lit("topspants"))
    // A template with its own phrase; newPhrase7 reuses that phrase under another key.
    val newPhrase6 = newPhrase.withColumn("phrase_key", lit("aliacut"))
      .withColumn("phrase", lit("alia cut"))
    // Derived from newPhrase6, so only phrase_key differs from it.
    val newPhrase7 = newPhrase6.withColumn("phrase_key", lit("aaliyacut"))
    // A template with its own phrase; newPhrase9 reuses that phrase under another key.
    val newPhrase8 = newPhrase.withColumn("phrase_key", lit("mumbaiindians"))
      .withColumn("phrase", lit("mumbai indians ipl"))
    // Derived from newPhrase8, so only phrase_key differs from it.
    val newPhrase9 = newPhrase8.withColumn("phrase_key", lit("mumbaiethnic"))

    // Each pair is (new wrongword, existing wrongword), and the rows of the second are copied
    // under the first. For example, ("swiming", "swimming") adds a row whose wrongword is
    // "swiming", with everything else taken from the "swimming" row.
    val new_words_to_add = Seq(("deisal", "diesal"), ("swiming", "swimming"),
      ("hewgo", "hugo"), ("georgeio", "giorgio"), ("amiree", "amiri"), ("kanlee", "canali"), ("kanalee", "canali"),
      ("jhiniya", "zegna"), ("versachay", "versace"), ("gaanee", "ganni"), ("gaani", "ganni"), ("pangaya", "pangaia"),
      ("pangagia", "pangaia"), ("page", "paige"), ("roseantique", "rosantica"), ("weyja", "veja"),
      ("chaniya", "lehenga"),
      ("schoolbags", "backpacks"), ("shart", "shirts"), ("sharts", "shirts"), ("clothing", "wear"),
      ("clothings", "wear")
    )
    // Each pair is (new phrase_key, existing phrase_key), used the same way on phrasesNew.
    // ("skinfit", "skinnyfit") copies every "skinnyfit" row under the key "skinfit".
    val newly_added_phrasekeys = Seq(("jimmicho", "jimmychoo"), ("catspade", "katespade"),
      ("michaelkaur", "michaelkors"), ("mk", "michaelkors"), ("tonyburch", "toryburch"),
      ("torybirch", "toryburch"), ("palsmith", "paulsmith"), ("polosmith", "paulsmith"),
      ("poloshark", "paulshark"), ("ea", "emporioarmani"), ("ga", "giorgioarmani"),
      ("armanikids", "armanijunior"), ("aj", "armanijunior"), ("vb", "villeroyboch"), ("coldwall", "acoldwall"),
      ("aliceolivia", "aliceandolivia"), ("ameeparis", "amiparis"),
      ("benedetabruzikes", "benedettabruzziches"), ("benedettabrudzikas", "benedettabruzziches"),
      ("byefar", "byfar"), ("d2", "dsquared2"), ("dsquare", "dsquared2"), ("farmreo", "farmrio"),
      ("gianvito", "gianvitorossi"), ("jianveetorosi", "gianvitorossi"), ("geanvitorosse", "gianvitorossi"),
      ("hacketlondon", "hackettlondon"), ("harmont", "harmontblaine"),
      ("loveshack", "loveshackfancy"), ("marksjakobs", "marcjacobs"),
      ("stella", "stellamccartney"), ("why3", "y-3"), ("hnm", "h&m"), ("handm", "h&m"),
      ("schoolbags", "backpacks"), ("skinfit", "skinnyfit"),
      ("fairylights", "stringlights"), ("fairylight", "stringlights"))

    // Wrongwords removed from wrong2rightWordsNew before the copied rows are added.
    var list_to_remove = Seq("asos", "collusion", "reed", "balli", "balli", "cho", "coch", "koch", "micgeal",
      "swiming", "bos", "ea", "ks", "ga", "vb", "amee", "amiree", "dsquare", "gaani", "rossi", "harmont",
      "stella", "hnm", "handm", "hn", "nm", "bottle", "arni")

    // Adding the new wrongwords to the removal list clears any rows they already had. After the
    // union, each of them then maps only through its copied row.
    list_to_remove = list_to_remove ++ new_words_to_add.map(x => x._1)

    // Must run before newWrongWordsDF is built and unioned, or the copied rows, whose wrongwords
    // are in this list, would be removed too.
    wrong2rightWordsNew = wrong2rightWordsNew.filter(!col("wrongword").isin(list_to_remove: _*))
    phrasesNew = phrasesNew.filter(!col("phrase_key").isin("facemoisturizer", "mena"))

    // TOFIX: Input is hardcoded. (newly_added_phrasekeys)
    // Add correct phrase_key for selected phrasekeys
    val spark = getSparkSession()
    import spark.implicits._

    // The existing keys, used to pick which phrasesNew rows get copied.
    val NewPhraseKeys = newly_added_phrasekeys.map(x => x._2)
    val phrase_rdd = spark.sparkContext.parallelize(newly_added_phrasekeys)
    // The tuple order gives columns new_phrase_key then phrase_key, so the join below matches on
    // the existing key.
    val PhraseKeysDF = spark.createDataFrame(phrase_rdd).toDF("new_phrase_key", "phrase_key")

    // Only rows whose phrase_key is an existing key in the pairs are copied.
    var newPhraseKeysDF = phrasesNew.filter(col("phrase_key").isin(NewPhraseKeys: _*))
    // Inner join: a row is emitted once per pair naming its key, with phrase_key overwritten by
    // the new key. The "stringlights" rows, for instance, appear twice, as "fairylights" and as
    // "fairylight".
    newPhraseKeysDF = newPhraseKeysDF.join(PhraseKeysDF, Seq("phrase_key"))
      .withColumn("phrase_key", col("new_phrase_key"))
      .drop("new_phrase_key")
      .transform(Persist.persistToHDFS)

    // Spark's union matches columns by position, and the join moved phrase_key to the front. The
    // select restores phrasesNew's column order first.
    phrasesNew = phrasesNew.union(newPhraseKeysDF.select(phrasesNew.columns.map(col): _*))
      .transform(Persist.persistToHDFS)

    // TOFIX: Input hardcoded. (new_words_to_add)
    // Add correct wrongwords for selected wrongwords
    val NewWrongWords = new_words_to_add.map(x => x._2)
    // The pairs become a small DataFrame on the driver's session so they can be joined.
    val words_rdd = spark.sparkContext.parallelize(new_words_to_add)
    // Columns new_wrongword then wrongword, so the join below matches on the existing wrongword.
    val WrongWordsDF = spark.createDataFrame(words_rdd).toDF("new_wrongword", "wrongword")

    // Rows of the existing wrongwords are taken after the removal filter above, so only rows that
    // survived it are copied.
    var newWrongWordsDF = wrong2rightWordsNew.filter(col("wrongword").isin(NewWrongWords: _*))
    // Same copy as for phrase keys, keyed on wrongword. ("shart", "shirts") and ("sharts",
    // "shirts") both copy the "shirts" row, giving two new rows.
    newWrongWordsDF = newWrongWordsDF.join(WrongWordsDF, Seq("wrongword"))
      .withColumn("wrongword", col("new_wrongword"))
      .drop("new_wrongword")
      .transform(Persist.persistToHDFS)

    // Same positional union; the one-row-per-wrongword filter further down removes repeated
    // wrongwords.
    wrong2rightWordsNew = wrong2rightWordsNew.union(newWrongWordsDF.select(wrong2rightWordsNew.columns.map(col): _*))

    // The template rows were cut from phrasesNew after the prodPhrases join and only had existing
    // columns overwritten, so their column order matches for this positional union.
    phrasesNew = phrasesNew.union(newPhrase).union(newPhrase2).union(newPhrase3).union(newPhrase4).union(newPhrase5)
      .union(newPhrase6).union(newPhrase7).union(newPhrase8).union(newPhrase9)

    /** Replace symbols which could be having wrong symbols (manually) */
    phrasesNew = phrasesNew.join(comparators, col("phrase") === col("rightword"), "left")
      .withColumn("phrase", when(col("symbol").isNotNull && col("token_type") === "comparator", col("symbol")).otherwise(col("phrase")))
      .drop("symbol", "rightword")

    // Remove bad mappings
    wrong2rightWordsNew = wrong2rightWordsNew
      .filter(!col("wrongword").isin("god", "chaniya", "nb", "jogging", "hnm", "handm", "redin", "wear", "eye", "eyes", "olds", "louis"))
      .filter(!col("wrongword").isin(
        "asos", "asosweekendcollective", "asosmadein", "asosdarkfuture",
        "asostall", "asospetite", "asosmaternity", "asosluxe", "asosedition",
        "asoscurve", "asos4505", "reclaimedvintage", "collusion", "topshoptall",
        "topshoppetite", "topshopmaternity", "topshophourglass", "topshopcurve",
        "topshop", "topman", "asosdesign", "missselfridge", "louisphilippe",
        "levis", "vanheusen", "allensolly", "peterengland", "montecarlo", "kazo", "hm"))
      .filter(!(col("wrongword") === "father" && col("rightword") === "feather"))
      .filter(!(col("wrongword") === "fathers" && col("rightword") === "feathers"))
      .withColumn("is_category",
        when(col("rightword").isin("denim", "silver"), lit(false))
          .otherwise(col("is_category"))) //Fixing denim category
      .withColumn("is_category",
        when(col("is_category") && !col("token_type").isin("l1", "l2", "l3"), lit(false)).otherwise(col("is_category")))

    // Remove bad rows
    wrong2rightWordsNew = wrong2rightWordsNew.filter(!col("wrongword").isin("bolts", "ants", "coords"))

    // Change bad rightwords to correct symbols
    wrong2rightWordsNew = wrong2rightWordsNew.join(comparators, Seq("rightword"), "left")
      .withColumn("rightword",
        when(col("symbol").isNotNull && col("token_type") === "comparator", col("symbol"))
          .otherwise(col("rightword"))).drop("symbol")

    // Add correct synonyms to important rightwords
    // NOTE: definitely need to use better object types in the schema.
    wrong2rightWordsNew = wrong2rightWordsNew
      .withColumn("synonyms",
        when(col("rightword") === "white",
          array(struct(lit("0.1f").as("attribute_value"), lit("white").as("attribute_name")))
            .cast(synonymsSchemaFloat)).otherwise(col("synonyms")))
      .withColumn("synonyms",
        when(col("rightword") === "turquoise",
          array(struct(lit("0.1f").as("attribute_value"), lit("turquoise").as("attribute_name")))
            .cast(synonymsSchemaFloat)).otherwise(col("synonyms")))

    //Getting rid of invalid colors
    val acceptableColors = transposeCatalogue.filter(col("attributename") === "brickprimarycolor_en_string_mv")
      .withColumn("attributevalue", lower(col("attributevalue")))
      .groupBy("attributevalue").count()
      .sort(desc("count")).limit(500).drop("count") //Hardcoding - arrived at through manual inspection
      .transform(Persist.persistToHDFS)

    // acceptableColors holds the 500 most frequent lowercased primary color values in the
    // catalogue; values past the 500th, and ties at the cut, are left out. The left join adds
    // attributevalue, which is non-null only for tokens among those colors.
    entityCorpusNew = entityCorpusNew.join(acceptableColors, col("token") === col("attributevalue"), "left")
    // A token counts as a removed color when its first entity is the primary color attribute and
    // it is not among the kept colors.
    val removedEntitiesDF = entityCorpusNew.filter(col("entities")(0)("attribute_name") === "brickprimarycolor_en_string_mv" && col("attributevalue").isNull)
      .select("token").distinct()
    // The tokens are collected to the driver so they can feed the isin lists below. The distinct
    // above keeps each token once.
    val removedEntityTokens = removedEntitiesDF.select("token").collect().map(_.getString(0))

    // Rightwords in this list, plus the removed colors, get an empty entities array in
    // wrong2rightWordsNew; their rows stay.
    var removedEntityWords = Array("tent", "fairy", "christmas", "silver", "bottle", "easy", "fashion",
      "by", "big", "the", "of", "kids", "designer", "in", "curve", "designs", "diamonds", "you", "india",
      "your", "design", "fame", "colors", "label", "eyelet", "decor", "being", "collection", "g", "even",
      "first", "go", "little", "new", "attire", "fabrics", "hi", "tag", "feet", "beautiful", "it", "match",
      "room", "be", "one", "project", "looks", "color", "world", "m", "resort", "begins", "off", "kid", "de",
      "ethic", "frill", "works", "store", "cuts", "basket", "kurti", "usa", "creative", "market", "just", "i",
      "cosmetics", "walk", "class", "up", "craft", "om", "my", "textile", "wish", "grab", "advi", "bindigasm",
      "stitch", "minute", "stylish", "about", "yourself", "get", "forca", "for", "com", "under", "hello", "mark",
      "west", "leading", "clog", "flying", "beyond", "petals", "me", "show", "five", "ways", "ever", "closet",
      "zero", "colour", "yours", "shiv", "buddha", "eyewear", "wardrobe", "don", "things", "uber", "threads",
      "mischief", "monkey", "happiness", "professional", "million", "colours", "daily", "sleek", "route", "select",
      "factory", "lazy", "outfits", "order", "hues", "shop", "over", "am", "oh", "heights", "drape", "notch",
      "flair", "ones", "etched", "loved", "we", "look", "machine", "mosquito", "femme", "gauge", "shopping",
      "austin", "sg", "maa", "concept", "k", "cult", "shelf", "fashionista", "hide", "amoha", "growing", "mania",
      "lacquer", "fourteen", "styles", "dzire", "eleven", "belly", "italy", "size", "lies", "resist", "very", "on",
      "zoom", "warp", "never", "play", "what", "complete", "journey", "vita", "shooting", "santa", "pajama", "hence",
      "3d", "z", "radha", "laxmi", "familiar", "twenty", "trees", "sleepwear", "trade", "area", "family", "device",
      "krishna", "aesthetics", "supreme", "baller", "athletik", "cot", "access", "call", "quality", "fabs", "or",
      "farm", "happy", "joy", "catchy", "shri", "rohit", "bal", "tasseled", "well", "bosy", "unique", "now",
      "individual", "us", "method", "miller", "own", "reaction", "lord", "struck", "comfy", "brand", "attires",
      "click", "chennai", "breathe", "apparels", "to", "fans", "hugs", "figure", "knot", "aesthetic", "organizers",
      "nor", "rj", "hold", "diya", "export", "mk", "dr", "kingdom", "tradition", "manu", "every", "jalebi", "out",
      "our", "ace", "services", "looney", "tunes", "layer", "constant", "fix", "banyan", "tony", "sai", "gauri",
      "simply", "albert", "loft", "planet", "twist", "bedtime", "bg", "baba", "studios", "official", "scents", "fw",
      "gaming", "mira", "desinger", "ok", "age", "a9", "step", "naturals", "apply", "conditions", "fx", "collections",
      "do", "niche", "vk", "thing", "bhai", "rural", "stunning", "rabbit", "buddies", "factor", "professionals",
      "expert", "mills", "tnw", "swamy", "rocking", "nidhi", "options", "minerals", "shape", "kind", "swag",
      "vertical", "pockets", "fun", "weaves", "heritage", "zoo", "fit", "hamilton", "strand", "ho", "indulge",
      "best", "lifestyles", "yo", "corner", "she", "weave", "field", "verse", "rev", "fur", "fluff", "eighteen",
      "steps", "tr", "before", "positive", "dog", "avior", "talks", "barcode", "dough", "tangle", "dashing",
      "fortune", "place", "rituals", "tabs", "an", "flyer", "cottage", "edit", "tot", "designed", "identity",
      "xx", "dyeing", "eco", "lab", "berger", "slick", "production", "other", "brwn", "seva", "chicken", "headphone",
      "how", "when", "ras", "degree", "shoulders", "sure", "rejuvenating", "lg", "nu", "final", "jolie", "trio",
      "ubtan", "derma", "messy", "du", "old", "far", "le", "aid", "ascend", "level", "cry", "forty", "traditions",
      "conscious", "equal", "pamp", "say", "aarti", "farmer", "focus", "ware", "selection", "daddy", "innovations",
      "loud", "iq", "thank", "chips", "solutions", "torque", "fav", "kt", "muscle", "re", "narciso", "pallu", "puri",
      "silky", "reasons", "smash", "guys", "journal", "desires", "frills", "rover", "price", "meet", "wet", "everything",
      "gen", "c9", "souls", "shyam", "flavia", "blessed", "xo", "mela", "blade", "pal", "ganpati", "vinca", "swati",
      "issey", "berries", "temptation", "origin", "demon", "casuals", "machines", "denmark", "library", "firing", "taken",
      "kirti", "lyla", "agent", "fine", "cosmetic", "ronaldo", "deserve", "gracious", "cocoon", "bones", "curls", "hop",
      "two", "beats", "wears", "flawless", "finishing", "remy", "folk", "alfa", "wellness", "amazon", "research", "essences",
      "four", "rahul", "botanicals", "luxe", "series", "wildly", "manish", "romeo", "seasons", "miles", "korea", "wit", "maiden",
      "choose", "bay", "beard", "lf", "knotty", "ott", "haircare", "made", "kart", "texas", "chique", "inside", "slay", "find",
      "attractive", "ma", "matrix", "lot", "nath", "discover", "rick", "sister", "nolan", "boost", "grow", "discovery", "dabble",
      "lash", "safe", "boston", "dev", "pj", "next", "witch", "pals", "history", "oliver", "silhouette", "ac", "friday", "ken",
      "sharper", "trending", "kurtis", "stay", "miracle", "tv", "fem", "tikes", "found", "clinic", "chu", "elements", "local",
      "becoming", "tac", "venue", "viva", "bodhi", "sha", "quench", "buddy", "syndrome", "doug", "gt", "horse", "universe", "loving",
      "smu", "colgate", "mine", "today", "curio", "again", "fifty", "wearables", "taylor", "kalamkari", "alexa", "q", "try", "reconnect",
      "betty", "zoe", "drift", "mirah", "scale", "eg", "present", "stock", "oriental", "curly", "heal", "qi", "press", "can", "gm", "handcrafted",
      "signature", "fuel", "durga", "but", "nothing", "catch", "zones", "nod", "jumble", "vishnu", "luv", "dear", "shiva", "degrees", "soldier",
      "three", "ts", "mount", "okay", "hans", "smily", "pets", "ton", "why", "bts", "fighter", "know", "rg", "believe", "native", "law", "orchids",
      "excels", "decors", "mom's", "d'oro", "c&b", "it's", "go-4", "plays", "koram's", "kushal's", "v-vivid", "v&a", "rishabh's", "batra's", "l'oreal",
      "cot'n", "wearable", "fashion jewellery", "bindigasm's", "l'atelier", "headphones")

    // The phrase counterpart of removedEntityWords: matching phrases keep their rows but lose
    // their entities.
    var removedEntityPhrases = Array("tent", "fairy", "christmas", "silver", "bottle", "easy", "by","the", "of", "kids",
      "designer", "in", "curve", "designs", "diamonds", "you", "india", "your", "design", "fame", "colors", "label", "eyelet",
      "decor", "being", "collection", "g", "even", "first", "go", "little", "new", "attire", "fabrics", "hi", "tag", "feet",
      "beautiful", "it", "match", "room", "be", "one", "project", "looks", "color", "world", "m", "resort", "begins", "off",
      "kid", "de", "ethic", "frill", "works", "store", "cuts", "basket", "kurti", "usa", "creative", "market", "just", "i",
      "cosmetics", "walk", "class", "up", "craft", "om", "my", "textile", "wish", "grab", "advi", "bindigasm", "stitch", "minute",
      "stylish", "about", "yourself", "get", "forca", "for", "com", "under", "hello", "mark", "west", "leading", "clog", "flying",
      "beyond", "petals", "me", "show", "five", "ways", "ever", "closet", "zero", "colour", "yours", "shiv", "buddha", "eyewear",
      "wardrobe", "don", "things", "uber", "threads", "mischief", "monkey", "happiness", "professional", "million", "colours",
      "daily", "sleek", "route", "select", "factory", "lazy", "outfits", "order", "hues", "shop", "over", "am", "oh", "heights",
      "drape", "notch", "flair", "ones", "etched", "loved", "we", "look", "machine", "mosquito", "femme", "gauge", "shopping", "austin",
      "sg", "maa", "concept", "k", "cult", "shelf", "fashionista", "hide", "amoha", "growing", "mania", "lacquer", "fourteen", "styles",
      "dzire", "eleven", "belly", "italy", "size", "lies", "resist", "very", "on", "zoom", "warp", "never", "play", "what", "complete",
      "journey", "vita", "shooting", "santa", "pajama", "hence", "3d", "z", "radha", "laxmi", "familiar", "twenty", "trees", "sleepwear",
      "trade", "area", "family", "device", "krishna", "aesthetics", "supreme", "baller", "athletik", "cot", "access", "call", "quality",
      "fabs", "or", "farm", "happy", "joy", "catchy", "shri", "rohit", "bal", "tasseled", "well", "bosy", "unique", "now", "individual",
      "us", "method", "miller", "own", "reaction", "lord", "struck", "comfy", "brand", "attires", "click", "chennai", "breathe", "apparels",
      "to", "fans", "hugs", "figure", "knot", "aesthetic", "organizers", "nor", "rj", "hold", "diya", "export", "mk", "dr", "kingdom", "tradition",
      "manu", "every", "jalebi", "out", "our", "ace", "services", "looney", "tunes", "layer", "constant", "fix", "banyan", "tony", "sai", "gauri",
      "simply", "albert", "loft", "planet", "twist", "bedtime", "bg", "baba", "studios", "official", "scents", "fw", "gaming", "mira", "desinger",
      "ok", "age", "a9", "step", "naturals", "apply", "conditions", "fx", "collections", "do", "niche", "vk", "thing", "bhai", "rural", "stunning",
      "rabbit", "buddies", "factor", "professionals", "expert", "mills", "tnw", "swamy", "rocking", "nidhi", "options", "minerals", "shape", "kind",
      "swag", "vertical", "pockets", "fun", "weaves", "heritage", "zoo", "fit", "hamilton", "strand", "ho", "indulge", "best", "lifestyles", "yo",
      "corner", "she", "weave", "field", "verse", "rev", "fur", "fluff", "eighteen", "steps", "tr", "before", "positive", "dog", "avior", "talks",
      "barcode", "dough", "tangle", "dashing", "fortune", "place", "rituals", "tabs", "an", "flyer", "cottage", "edit", "tot", "designed", "identity",
      "xx", "dyeing", "eco", "lab", "berger", "slick", "production", "other", "brwn", "seva", "chicken", "headphone", "how", "when", "ras", "degree",
      "shoulders", "sure", "rejuvenating", "lg", "nu", "final", "jolie", "trio", "ubtan", "derma", "messy", "du", "old", "far", "le", "aid", "ascend",
      "level", "cry", "forty", "traditions", "conscious", "equal", "pamp", "say", "aarti", "farmer", "focus", "ware", "selection", "daddy", "innovations",
      "loud", "iq", "thank", "chips", "solutions", "torque", "fav", "kt", "muscle", "re", "narciso", "pallu", "puri", "silky", "reasons", "smash", "guys",
      "journal", "desires", "frills", "rover", "price", "meet", "wet", "everything", "gen", "c9", "souls", "shyam", "flavia", "blessed", "xo", "mela", "blade",
      "pal", "ganpati", "vinca", "swati", "issey", "berries", "temptation", "origin", "demon", "casuals", "machines", "denmark", "library", "firing", "taken",
      "kirti", "lyla", "agent", "fine", "cosmetic", "ronaldo", "deserve", "gracious", "cocoon", "bones", "curls", "hop", "two", "beats", "wears", "flawless",
      "finishing", "remy", "folk", "alfa", "wellness", "amazon", "research", "essences", "four", "rahul", "botanicals", "luxe", "series", "wildly", "manish",
      "romeo", "seasons", "miles", "korea", "wit", "maiden", "choose", "bay", "beard", "lf", "knotty", "ott", "haircare", "made", "kart", "texas", "chique",
      "inside", "slay", "find", "attractive", "ma", "matrix", "lot", "nath", "discover", "rick", "sister", "nolan", "boost", "grow", "discovery", "dabble", "lash",
      "safe", "boston", "dev", "pj", "next", "witch", "pals", "history", "oliver", "silhouette", "ac", "friday", "ken", "sharper", "trending", "kurtis", "stay",
      "miracle", "tv", "fem", "tikes", "found", "clinic", "chu", "elements", "local", "becoming", "tac", "venue", "viva", "bodhi", "sha", "quench", "buddy",
      "syndrome", "doug", "gt", "horse", "universe", "loving", "smu", "colgate", "mine", "today", "curio", "again", "fifty", "wearables", "taylor", "kalamkari",
      "alexa", "q", "try", "reconnect", "betty", "zoe", "drift", "mirah", "scale", "eg", "present", "stock", "oriental", "curly", "heal", "qi", "press", "can", "gm",
      "handcrafted", "signature", "fuel", "durga", "but", "nothing", "catch", "zones", "nod", "jumble", "vishnu", "luv", "dear", "shiva", "degrees", "soldier", "three",
      "ts", "mount", "okay", "hans", "smily", "pets", "ton", "why", "bts", "fighter", "know", "rg", "believe", "native", "law", "orchids", "excels", "decors", "mom's",
      "d'oro", "c&b", "it's", "go-4", "plays", "koram's", "kushal's", "v-vivid", "v&a", "rishabh's", "batra's", "l'oreal", "cot'n", "wearable", "fashion jewellery",
      "bindigasm's", "l'atelier", "headphones")

    // Tokens in this list are removed from the entity corpus outright, unlike the two lists above,
    // which only empty the entities. This list also holds "denim".
    val removedEntities = Array("tent", "fairy", "christmas", "silver", "bottle", "easy", "denim", "fashion",
      "by", "big", "the", "of", "kids", "designer", "in", "curve", "designs", "diamonds", "you", "india",
      "your", "design", "fame", "colors", "label", "eyelet", "decor", "being", "collection", "g", "even",
      "first", "go", "little", "new", "attire", "fabrics", "hi", "tag", "feet", "beautiful", "it", "match",
      "room", "be", "one", "project", "looks", "color", "world", "m", "resort", "begins", "off", "kid", "de",
      "ethic", "frill", "works", "store", "cuts", "basket", "kurti", "usa", "creative", "market", "just", "i",
      "cosmetics", "walk", "class", "up", "craft", "om", "my", "textile", "wish", "grab", "advi", "bindigasm",
      "stitch", "minute", "stylish", "about", "yourself", "get", "forca", "for", "com", "under", "hello", "mark",
      "west", "leading", "clog", "flying", "beyond", "petals", "me", "show", "five", "ways", "ever", "closet",
      "zero", "colour", "yours", "shiv", "buddha", "eyewear", "wardrobe", "don", "things", "uber", "threads",
      "mischief", "monkey", "happiness", "professional", "million", "colours", "daily", "sleek", "route", "select",
      "factory", "lazy", "outfits", "order", "hues", "shop", "over", "am", "oh", "heights", "drape", "notch",
      "flair", "ones", "etched", "loved", "we", "look", "machine", "mosquito", "femme", "gauge", "shopping",
      "austin", "sg", "maa", "concept", "k", "cult", "shelf", "fashionista", "hide", "amoha", "growing", "mania",
      "lacquer", "fourteen", "styles", "dzire", "eleven", "belly", "italy", "size", "lies", "resist", "very", "on",
      "zoom", "warp", "never", "play", "what", "complete", "journey", "vita", "shooting", "santa", "pajama", "hence",
      "3d", "z", "radha", "laxmi", "familiar", "twenty", "trees", "sleepwear", "trade", "area", "family", "device",
      "krishna", "aesthetics", "supreme", "baller", "athletik", "cot", "access", "call", "quality", "fabs", "or",
      "farm", "happy", "joy", "catchy", "shri", "rohit", "bal", "tasseled", "well", "bosy", "unique", "now",
      "individual", "us", "method", "miller", "own", "reaction", "lord", "struck", "comfy", "brand", "attires",
      "click", "chennai", "breathe", "apparels", "to", "fans", "hugs", "figure", "knot", "aesthetic", "organizers",
      "nor", "rj", "hold", "diya", "export", "mk", "dr", "kingdom", "tradition", "manu", "every", "jalebi", "out",
      "our", "ace", "services", "looney", "tunes", "layer", "constant", "fix", "banyan", "tony", "sai", "gauri",
      "simply", "albert", "loft", "planet", "twist", "bedtime", "bg", "baba", "studios", "official", "scents", "fw",
      "gaming", "mira", "desinger", "ok", "age", "a9", "step", "naturals", "apply", "conditions", "fx", "collections",
      "do", "niche", "vk", "thing", "bhai", "rural", "stunning", "rabbit", "buddies", "factor", "professionals",
      "expert", "mills", "tnw", "swamy", "rocking", "nidhi", "options", "minerals", "shape", "kind", "swag",
      "vertical", "pockets", "fun", "weaves", "heritage", "zoo", "fit", "hamilton", "strand", "ho", "indulge",
      "best", "lifestyles", "yo", "corner", "she", "weave", "field", "verse", "rev", "fur", "fluff", "eighteen",
      "steps", "tr", "before", "positive", "dog", "avior", "talks", "barcode", "dough", "tangle", "dashing",
      "fortune", "place", "rituals", "tabs", "an", "flyer", "cottage", "edit", "tot", "designed", "identity",
      "xx", "dyeing", "eco", "lab", "berger", "slick", "production", "other", "brwn", "seva", "chicken", "headphone",
      "how", "when", "ras", "degree", "shoulders", "sure", "rejuvenating", "lg", "nu", "final", "jolie", "trio",
      "ubtan", "derma", "messy", "du", "old", "far", "le", "aid", "ascend", "level", "cry", "forty", "traditions",
      "conscious", "equal", "pamp", "say", "aarti", "farmer", "focus", "ware", "selection", "daddy", "innovations",
      "loud", "iq", "thank", "chips", "solutions", "torque", "fav", "kt", "muscle", "re", "narciso", "pallu", "puri",
      "silky", "reasons", "smash", "guys", "journal", "desires", "frills", "rover", "price", "meet", "wet", "everything",
      "gen", "c9", "souls", "shyam", "flavia", "blessed", "xo", "mela", "blade", "pal", "ganpati", "vinca", "swati",
      "issey", "berries", "temptation", "origin", "demon", "casuals", "machines", "denmark", "library", "firing", "taken",
      "kirti", "lyla", "agent", "fine", "cosmetic", "ronaldo", "deserve", "gracious", "cocoon", "bones", "curls", "hop",
      "two", "beats", "wears", "flawless", "finishing", "remy", "folk", "alfa", "wellness", "amazon", "research", "essences",
      "four", "rahul", "botanicals", "luxe", "series", "wildly", "manish", "romeo", "seasons", "miles", "korea", "wit", "maiden",
      "choose", "bay", "beard", "lf", "knotty", "ott", "haircare", "made", "kart", "texas", "chique", "inside", "slay", "find",
      "attractive", "ma", "matrix", "lot", "nath", "discover", "rick", "sister", "nolan", "boost", "grow", "discovery", "dabble",
      "lash", "safe", "boston", "dev", "pj", "next", "witch", "pals", "history", "oliver", "silhouette", "ac", "friday", "ken",
      "sharper", "trending", "kurtis", "stay", "miracle", "tv", "fem", "tikes", "found", "clinic", "chu", "elements", "local",
      "becoming", "tac", "venue", "viva", "bodhi", "sha", "quench", "buddy", "syndrome", "doug", "gt", "horse", "universe", "loving",
      "smu", "colgate", "mine", "today", "curio", "again", "fifty", "wearables", "taylor", "kalamkari", "alexa", "q", "try", "reconnect",
      "betty", "zoe", "drift", "mirah", "scale", "eg", "present", "stock", "oriental", "curly", "heal", "qi", "press", "can", "gm", "handcrafted",
      "signature", "fuel", "durga", "but", "nothing", "catch", "zones", "nod", "jumble", "vishnu", "luv", "dear", "shiva", "degrees", "soldier",
      "three", "ts", "mount", "okay", "hans", "smily", "pets", "ton", "why", "bts", "fighter", "know", "rg", "believe", "native", "law", "orchids",
      "excels", "decors", "mom's", "d'oro", "c&b", "it's", "go-4", "plays", "koram's", "kushal's", "v-vivid", "v&a", "rishabh's", "batra's", "l'oreal",
      "cot'n", "wearable", "fashion jewellery", "bindigasm's", "l'atelier", "headphones")

    // The removed colors are appended to the word list but not to removedEntities.
    removedEntityWords = removedEntityWords ++ removedEntityTokens
    // The removed colors are likewise appended to the phrase list.
    removedEntityPhrases = removedEntityPhrases ++ removedEntityTokens

    // Drops the listed tokens. The attributevalue column from the color join is removed after the
    // persist.
    entityCorpusNew = entityCorpusNew.filter(!col("token").isin(removedEntities: _*))
      .transform(Persist.persistToHDFS)
      .drop("attributevalue")

    // Matching rightwords get an empty entities array, not null, so the null checks in test()
    // still hold. The rank filter leaves one row per wrongword, with the largest count, which T1 checks.
    wrong2rightWordsNew = wrong2rightWordsNew
      .withColumn("entities", when(col("rightword").isin(removedEntityWords: _*), typedLit[Seq[(Float, Float, String)]](Nil).cast(entitiesSchema))
        .otherwise(col("entities")))
      .withColumn("rank", row_number().over(Window.partitionBy("wrongword").orderBy(col("count").desc)))
      .filter(col("rank") === 1).drop("rank")

    // Same two steps as for words. Listed phrases get an empty entities array, then row_number
    // over phrase_key, ordered by count descending, keeps one row per phrase_key, which T2 checks.
    // With tied counts, which row is kept is not fixed.
    phrasesNew = phrasesNew
      .withColumn("entities", when(col("phrase").isin(removedEntityPhrases: _*), typedLit[Seq[(Float, Float, String)]](Nil).cast(entitiesSchema))
        .otherwise(col("entities")))
      .withColumn("rank", row_number().over(Window.partitionBy("phrase_key").orderBy(col("count").desc)))
      .filter(col("rank") === 1).drop("rank")

    entityCorpusNew = entityCorpusNew.filter(!(col("entities")(0)("attribute_name") === "brickprimarycolor_en_string_mv" && col("attributevalue")
      .isNull))

    // Every hinglish synonym becomes a candidate right word. Multi-word synonyms are dropped,
    // duplicates removed, and each gets a fixed count of 100.
    hinglishWords = hinglishWords.select(explode(col("synonyms")).as("rightword"))
      .filter(!col("rightword").contains(" "))
      .dropDuplicates("rightword")
      .withColumn("count", lit(100))
      .persist()
      .transform(Persist.persistToHDFS)

    // Brand names are lowercased, kept only if single-word, deduplicated, and given a count of
    // 1000, above the 100 of the hinglish words.
    externalBrands = externalBrands
      .select(lower(col("non_ajio_brands")).as("rightword"))
      .filter(!col("rightword").contains(" "))
      .dropDuplicates("rightword")
      .withColumn("count", lit(1000))
      .persist()
      .transform(Persist.persistToHDFS)

    // Distinct (rightword, count) pairs from the corrected map whose rightword is not already in
    // rightWords. A word with several counts appears once per count until the ranking below.
    val wrong2RightWordsLeftOut = wrong2rightWordsNew.select("rightword", "count").distinct()
      .join(rightWords.select("rightword"), Seq("rightword"), "left_anti")
      .persist()
      .transform(Persist.persistToHDFS)

    // Single-word phrases with their counts, excluding those that already occur as a rightword in
    // the corrected map, so a word is not supplied by both sources.
    val phrasesNewLeftOut = phrasesNew.select(col("phrase").as("rightword"), col("count")).distinct()
      .filter(!col("rightword").contains(" "))
      .join(wrong2rightWordsNew.select("rightword").distinct(), Seq("rightword"), "left_anti")
      .persist()
      .transform(Persist.persistToHDFS)

    // Unions four two-column (rightword, count) sets by position; each select puts rightword
    // first. row_number per rightword, ordered by count descending, keeps the highest. For
    // example, a word in both the hinglish set (100) and the brand set (1000) keeps count 1000.
    val AllRightWords = hinglishWords.select("rightword", "count").union(externalBrands.select("rightword", "count"))
      .union(wrong2RightWordsLeftOut).union(phrasesNewLeftOut)
      .withColumn("rank", row_number().over(Window.partitionBy("rightword").orderBy(desc("count"))))
      .filter(col("rank") === 1).drop("rank")
      .transform(Persist.persistToHDFS)

    // Built from the loaded rightWords before it is replaced below, because the replacement keeps
    // only rightword and count and would lose entities, is_category and token_type. A row is kept
    // when its first entity is a brand, style type, primary color or pattern attribute, when it is
    // a category, or when its token_type is a level, stopword or entity.
    splitterVocab = rightWords.filter(
      col("entities").getItem(0).getField("attribute_name")
        .isin(List("brand_string_mv", "brickstyletype_en_string_mv", "brickprimarycolor_en_string_mv", "brickpattern_en_string_mv"): _*)
        || col("is_category") === true || col("token_type").isin("l1", "l2", "l3", "stopword", "entity"))
    // Adds the external brands, with both sides reduced to rightword and count first.
    splitterVocab = UnionFunctions.customUnion(splitterVocab.select("rightword", "count"), externalBrands.select("rightword", "count"), "rightword", "count")

    // The final right-word list: the loaded words and the new candidates, merged on rightword with
    // count, replacing the loaded rightWords.
    rightWords = UnionFunctions
      .customUnion(rightWords.select("rightword", "count"), AllRightWords, "rightword", "count")
      .transform(Persist.persistToHDFS)

  }

  /** Save the final outputs */
  override def save(): Unit = {
    // Writes the corrected tables. The fields must already hold doTransformations' results, since
    // load leaves these three unset.
    DFToParquet.putDF(setOutputPath("wrong_to_right_words_new", "WrongTorightWordsManuallyFixed", taskConfigs), wrong2rightWordsNew)
    // The phrase table after the per-phrase_key rank filter.
    DFToParquet.putDF(setOutputPath("phrases_new", "PhrasesNew", taskConfigs), phrasesNew)
    // The entity corpus after all token removals.
    DFToParquet.putDF(setOutputPath("entity_corpus_new", "EntityCorpusNew", taskConfigs), entityCorpusNew)

    // The final word list, rightword and count only.
    DFToParquet.putDF(setOutputPath("right_words_final", "AllrightWords", taskConfigs), rightWords)
    // The splitter vocabulary, likewise rightword and count only.
    DFToParquet.putDF(setOutputPath("splitter_vocab", "SplitterVocab", taskConfigs), splitterVocab)
  }

  /** Addition tests */
  override def test(): Unit = {

    // The three tables are cached because each is scanned many times below: once per duplicate
    // check, once per column for the null checks, and once per sorted column.
    wrong2rightWordsNew.persist()
    phrasesNew.persist()
    entityCorpusNew.persist()

    // The same three columns that doTransformations sorts descending.
    val sortedColumnNames = Seq(L1L2_CATEGORY, L1L3_CATEGORY, "entities")

    // T1 and T2 pass only through the one-row-per-key rank filters in doTransformations.
    var testCases = Array(
      (wrong2rightWordsNew.count() == wrong2rightWordsNew.select("wrongword").distinct().count(), "#T1: Duplicate rows in wrong2rightWordsNew"),
      (phrasesNew.count() == phrasesNew.select("phrase_key").distinct().count(), "#T2: Duplicate rows in phrasesNew"),
      (entityCorpusNew.dropDuplicates("token", "category").count() == entityCorpusNew.count(), "#T3: Duplicate rows in entityCorpusNew")
    )

    // One check per column. A single null anywhere fails it, so every column, entities included,
    // must be non-null after doTransformations.
    wrong2rightWordsNew.columns.foreach(c => {
      testCases = testCases :+ (wrong2rightWordsNew.filter(col(c).isNull).count() == 0, s"#T4: col: $c contains nulls in wrong2rightWordsNew")
    })

    // Same null check for every phrase table column.
    phrasesNew.columns.foreach(c => {
      testCases = testCases :+ (phrasesNew.filter(col(c).isNull).count() == 0, s"#T5: col: $c contains nulls in phrasesNew")
    })

    // Same null check for every entity corpus column.
    entityCorpusNew.columns.foreach(c => {
      testCases = testCases :+ (entityCorpusNew.filter(col(c).isNull).count() == 0, s"#T6: col: $c contains nulls in entityCorpusNew")
    })

    sortedColumnNames.foreach(c => {
      // A row fails when a column differs from its own descending sort. T7 and T8 therefore catch
      // arrays changed after the sorting step.
      testCases = testCases :+ (wrong2rightWordsNew.filter(col(c) =!= sort_array(col(c), asc = false)).count() == 0, s"#T7: col $c is not sorted in wrong2rightWordsNew")
      // The phrase table gets the same comparison for each of the three columns.
      testCases = testCases :+ (phrasesNew.filter(col(c) =!= sort_array(col(c), asc = false)).count() == 0, s"#T8: col $c is not sorted in phrasesNew")
    })

    // T9 does the same for the entity corpus entities column.
    testCases = testCases :+ (entityCorpusNew.filter(col("entities") =!= sort_array(col("entities"), asc = false)).count() == 0, s"#T9: col `entities` is not sorted in entityCorpusNew")
    // runTestCases receives (passed, message) pairs; each message names the check and, for T4 to
    // T8, the column.
    runTestCases(testCases)
  }
}
