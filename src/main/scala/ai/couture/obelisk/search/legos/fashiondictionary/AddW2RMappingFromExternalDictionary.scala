/*
 * Builds extra wrong-to-right word mappings from fashion dictionary embedding synonyms. load reads
 * six Parquet inputs into the object's mutable DataFrame fields. doTransformations then overwrites
 * several of those fields and sets W2RMappings, which save writes, so the three must run in that
 * order. Synonym pairs are made symmetric, joined against two right-word tables, oriented by
 * getMappings and passed through FilterMappings. Only pairs whose joined W2R count is null are
 * kept, and these get the right word's other W2R columns.
 */
package ai.couture.obelisk.search.legos.fashiondictionary

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.arrayutil.Array1D
import ai.couture.obelisk.commons.utils.spark.implicits._
import ai.couture.obelisk.search.Constants
import ai.couture.obelisk.search.util.FashionDictionary._
import org.apache.spark.sql.{DataFrame, functions}
import org.apache.spark.sql.functions.{col, explode, lit, when, broadcast}

object AddW2RMappingFromExternalDictionary extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * State shared by load, doTransformations and save; FDEmbeddingSynonyms, ajioRW and
   * Wrong2RightWords are reassigned during doTransformations.
   */
  var FDEmbeddingSynonyms: DataFrame = _
  var Wrong2RightWords: DataFrame = _
  var W2RMappings: DataFrame = _
  var WordsEntities: DataFrame = _
  var AjioRawRightWord: DataFrame = _
  var FashionDictionaryFull: DataFrame = _
  var ajioRW: DataFrame = _

  /**
    * This will load all Paths into the data frames of Data which is required in till Now
    */
  override def load(): Unit = {

    FashionDictionaryFull= ParquetToDF.getDF(setInputPath("fashion_dictionary",taskConfigs))

    AjioRawRightWord=    ParquetToDF.getDF(setInputPath("raw_right_word",taskConfigs))

    WordsEntities=  ParquetToDF.getDF(setInputPath("entities_path",taskConfigs))

    FDEmbeddingSynonyms=    ParquetToDF.getDF(setInputPath("fashion_dictionary_synonyms",taskConfigs))

    Wrong2RightWords=     ParquetToDF.getDF(setInputPath("w2r_path",taskConfigs))

    ajioRW=   ParquetToDF.getDF(setInputPath("right_word",taskConfigs))

  }

  /**
    * This will Implement Major Transformation and will store the transformed output in W2RMappings
    */
  override def doTransformations(): Unit = {


    // Drops pure brands and empty synonym arrays, then explodes so each synonym gets its own row
    // next to its rightword.
    FDEmbeddingSynonyms = FDEmbeddingSynonyms.filter(!col("is_pure_brand"))
      .select("rightword", "word_embedding_synonyms")
      .filter((functions.size(col("word_embedding_synonyms"))>0))
      .select(col("rightword"), explode(col("word_embedding_synonyms")).as("word_embedding_synonyms"))
    // Swaps the two columns so a pair (a, b) also appears as (b, a); the temporary name avoids a
    // clash while renaming.
    val FDFlipped =  FDEmbeddingSynonyms.withColumnRenamed("rightword","word_embedding_synonyms_2")
      .withColumnRenamed("word_embedding_synonyms","rightword")
      .withColumnRenamed("word_embedding_synonyms_2","word_embedding_synonyms")

    // distinct removes pairs that were already listed in both directions.
    FDEmbeddingSynonyms = FDEmbeddingSynonyms.union(FDFlipped).distinct()

    // Takes the name field of each category struct so getMappings can intersect these with
    // FashionDictionaryFull categories.
    ajioRW = ajioRW.withColumn("l1l2", col("l1l2category_en_string_mv").getField("name"))
      .withColumn("l1l3", col("l1l3category_en_string_mv").getField("name"))
    // count is non-null only when the synonym matches a rightword in AjioRawRightWord.
    var mappings =
      FDEmbeddingSynonyms
        .join(
          AjioRawRightWord.select(col("rightword").as("word_embedding_synonyms"), col("count")),
          Seq("word_embedding_synonyms"), "left"
        )
        .withColumn("we_flag", col("count").isNotNull)
    // distinctproducts is non-null only when the rightword is found in ajioRW.
    mappings =
      mappings
        .join(
          ajioRW.select(col("rightword"), col("distinctproducts")),
          Seq("rightword"), "left"
        )
        .withColumn("rw_flag", col("distinctproducts").isNotNull)

      mappings = mappings.transform(getMappings(ajioRW, FashionDictionaryFull))


    // FilterMappings gets Wrong2RightWords before its category columns are reduced to names in the
    // next statement.
    val filteredMappings = mappings.transform(FilterMappings(Wrong2RightWords))

    Wrong2RightWords = Wrong2RightWords.withColumn(Constants.L1L2_CATEGORY,col(Constants.L1L2_CATEGORY).getField("name"))
      .withColumn(Constants.L1L3_CATEGORY,col(Constants.L1L3_CATEGORY).getField("name"))

    // The right join keeps every filtered pair, and count is null when no W2R row with a count
    // matches both words; the next filter keeps only those pairs.
    var common =
      Wrong2RightWords.select(col("wrongword"), col("rightword"), col("count")).distinct()
        .distinct()
        .join(broadcast(
          filteredMappings.select(col("nonajiorw").as("wrongword"), col("ajiorw").as("rightword"), col("distance"))),
          Seq("rightword", "wrongword")
          ,"right")
    common= common.filter(col("count").isNull)
        .select("rightword", "wrongword")
        .distinct()

    // Copies the right word's remaining W2R columns; a rightword with several W2R rows yields
    // several rows, and one with none gets nulls.
    val allColumns = common
      .join(
        Wrong2RightWords.drop("wrongword").distinct()
        ,Seq("rightword"),
        "left"
      )

    // Tags every row with constant labels; distinct collapses duplicates produced by the join.
    W2RMappings = allColumns.withColumn("type", lit("fashion_dictionary_variants"))
      .withColumn("already_correct", lit(false))
      .withColumn("score", lit(0.0))
      .distinct()

  }

  /**
    * This will write Final Dataframe into the respected output path
    */
  override def save(): Unit = {
    // Appends a trailing slash to the resolved output path.
    DFToParquet.putDF(setOutputPath("w2r_mappings","Wrong2RightMappingsNew",taskConfigs) +"/" ,W2RMappings)
  }

  // Keeps synonym pairs where exactly one side is a known right word and orients them as ajiorw / nonajiorw
  private def getMappings(ajioRW: DataFrame, FashionDictionaryFull: DataFrame)(Mappings: DataFrame): DataFrame = {
    // Keeps rows where exactly one of count and distinctproducts is set. For rightword "a" and
    // synonym "b" with only count set, the result is ajiorw "b", nonajiorw "a". With only
    // distinctproducts set, it is ajiorw "a", nonajiorw "b".
    val mappings =
      Mappings.filter(col("count").isNotNull || col("distinctproducts").isNotNull)
        .filter(!(col("count").isNotNull && col("distinctproducts").isNotNull))
        .withColumn("ajiorw", when(
          col("count").isNotNull, col("word_embedding_synonyms")
        ).otherwise(col("rightword")))
        .withColumn("nonajiorw", when(
          col("count").isNotNull, col("rightword")
        ).otherwise(col("word_embedding_synonyms")))
        .drop("rightword", "word_embedding_synonyms", "count", "distinctproducts")

    // Inner joins drop pairs whose ajiorw is absent from ajioRW or whose nonajiorw is absent from
    // FashionDictionaryFull. Rows with a pure-brand ajiorw are removed. commonl1l2 and commonl1l3
    // come from Array1D.intersectArrayCols over the two words' category arrays.
    mappings.join(
      ajioRW.select(col("rightword").as("ajiorw"), col("l1l2"), col("l1l3"), col("is_pure_brand")),
      Seq("ajiorw")
    )
      .filter(!col("is_pure_brand"))
      .join(
        FashionDictionaryFull
          .select(
            col("rightword").as("nonajiorw"),
            col("l1l2category_en_string_mv"), col("l1l3category_en_string_mv")
          ),
        Seq("nonajiorw")
      )
      .withColumn("commonl1l2", Array1D.intersectArrayCols[String].apply(
        col("l1l2category_en_string_mv"), col("l1l2")
      ))
      .withColumn("commonl1l3", Array1D.intersectArrayCols[String].apply(
        col("l1l3category_en_string_mv"), col("l1l3")
      ))
  }

}
