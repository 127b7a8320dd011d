/*
 * Removes wrong-to-right word mappings whose wrong word is already a key of an external phrase
 * variant, with variant keys widened by their singular and plural forms. load reads the inputs and
 * builds a two-way plural table, doTransformations extends the variants and splits the mappings,
 * and save writes the kept rows. The steps share the mutable fields, so they must run in that
 * order. Dropped mappings are persisted separately.
 */
package ai.couture.obelisk.search.legos.removemappings

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.util.Persist.persistToHDFS
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{broadcast, col}

object RemoveExternalPhraseVariantsFromW2R extends ArgumentsSetterUtils with BaseBlocks {

  private var wrong2RightWords:DataFrame =_
  private var wrong2RightWordsCleaned:DataFrame =_
  private var phrasesExternalVariants: DataFrame = _
  private var pluralMappings: DataFrame = _

  override def load(): Unit = {
    wrong2RightWords = ParquetToDF.getDF(setInputPath("wrong_to_right_words", taskConfigs))
    phrasesExternalVariants = ParquetToDF.getDF(setInputPath("phrases_external_variants", taskConfigs)).select("phrase_key","phrase")

    val category = ParquetToDF.getDF(setInputPath("category_plurals", taskConfigs)).persist()
    val nonCategory = ParquetToDF.getDF(setInputPath("non_category_plurals", taskConfigs)).select("wrongword","rightword").persist()
    // Each plural pair is added in both directions, so a key matches whether it is singular or
    // plural; union pairs columns by position, so the first column stays named categoryword until
    // the rename.
    pluralMappings = category.union(category.select(col("rightword").as("categoryword"),col("categoryword").as("rightword")))
      .union(nonCategory).union(nonCategory.select(col("rightword").as("wrongword"),col("wrongword").as("rightword")))
      .withColumnRenamed("categoryword","phrase_key_pluralised").transform(persistToHDFS)
  }

  override def doTransformations(): Unit = {
    // For each variant key found as a rightword, adds a copy keyed by its counterpart, e.g. key
    // shoe with mapping (shoes, shoe) gives a variant keyed shoes.
    val phrasesExternalVariantsPluralised = phrasesExternalVariants.join(broadcast(pluralMappings),col("phrase_key") === col("rightword"),"inner")
      .withColumn("phrase_key",col("phrase_key_pluralised")).drop("rightword","phrase_key_pluralised")

    phrasesExternalVariants = UnionFunctions.union(phrasesExternalVariants, phrasesExternalVariantsPluralised).dropDuplicates("phrase_key","phrase")

    //join with the external phrase variants and check if the phrase key is present in external variants
    //If present drop that row except when the variant type is manually_tagged/rightword
    //the rows that get dropped are persisted
    wrong2RightWords.join(phrasesExternalVariants,col("wrongword") === col("phrase_key"),"left")
      .filter(!((col("phrase_key").isNull || col("variant_type").isin("manually_tagged","rightword")) || col("rightword") === col("phrase")))
        .transform(persistToHDFS)

    // Keeps a mapping when its wrongword matches no variant key, its variant_type is
    // manually_tagged or rightword, or its rightword equals the variant phrase; e.g. shoe→shoes is
    // dropped against variant (shoe, sneaker) but kept against (shoe, shoes).
    wrong2RightWordsCleaned = wrong2RightWords.join(phrasesExternalVariants,col("wrongword") === col("phrase_key"),"left")
      .filter(col("phrase_key").isNull || col("variant_type").isin("manually_tagged","rightword") || col("rightword") === col("phrase"))
      .drop("phrase_key","phrase")
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("wrong_to_right_words","Wrong2RightWordsCleaned",taskConfigs),wrong2RightWordsCleaned)
  }
}
