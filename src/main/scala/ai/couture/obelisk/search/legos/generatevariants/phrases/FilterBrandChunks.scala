package ai.couture.obelisk.search.legos.generatevariants.phrases

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, size}

/**
 * The Filter Brand Chunks step removes the cases where the brand is customer specific and not universally
 */
object FilterBrandChunks extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * This is null until load() runs, so doTransformations, save and test must come after it.
   */
  var brandChunks: DataFrame = _

  def load(): Unit = {
    brandChunks = ParquetToDF.getDF(setInputPath("brand_chunks", taskConfigs))
  }

  /**
   * A row survives only when its first entity is the brand and either stands alone or has an
   * attribute_value over 2.5 times the second entity's. For example, 100 * 0.4 = 40 beats 30 but
   * not 45. Only phrase_key and phrase are kept.
   */
  def doTransformations(): Unit = {
    // capture only when brand is the only entity -or if it is dominant
    // When both brand and duplicatebrand are triggered the one
    // with less count (if more than one word) is likely
    // to be customer specific like "marks & spencer".
    brandChunks = brandChunks.filter(!col("entities")(0)("attribute_name").isin(Constants.DUPLICATE_BRAND_COLUMN, Constants.PRODUCT_NAME_COLUMN)
      && ((col("entities")(0)("attribute_name") === Constants.BRAND_COLUMN && size(col("entities")) === 1)
      || ((col("entities")(0)("attribute_name") === Constants.BRAND_COLUMN) && col("entities")(0)("attribute_value")*0.4 > col("entities")(1)("attribute_value"))))
      .select("phrase_key", "phrase")
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("filtered_brand_chunks", "FilteredBrandChunks", taskConfigs), brandChunks)
  }

  override def test(): Unit = {
    var testCases = Array(
      (brandChunks.select("phrase_key").count == brandChunks.select("phrase_key").distinct().count, "#T1: Duplicates wrt phrasekey"),
      (brandChunks.filter(col("phrase_key") === "uspa" && col("phrase") === "u.s. polo assn.").count != 0, "#T2: uspa added as a phrase and mapped to u.s. polo assn."),
      (brandChunks.filter(col("phrase_key") === "spencer" && col("phrase") === "marks & spencer").count != 0, "#T3: Spencer added as a phrase and mapped to Marks & Spencer"),
      (brandChunks.filter(col("phrase_key") === "colors").count == 0, "#T4: Colors not added as a brand chunk"),
    )

    // One null check is added per column, so every kept column must be fully populated.
    brandChunks.columns.foreach(c => testCases = testCases :+
      (brandChunks.filter(col(c).isNull).count == 0, s"#T5: col: ${c} contains nulls")
    )

    runTestCases(testCases)
  }
}
