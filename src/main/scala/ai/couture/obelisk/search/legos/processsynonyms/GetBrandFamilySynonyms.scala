package ai.couture.obelisk.search.legos.processsynonyms

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants.{BRAND_COLUMN, MIN_COUNT_FOR_BRAND_FAMILY_SIGNIFICANCE, NEGATE_PARENT_BRANDS}
import ai.couture.obelisk.search.Schemas.categoryStructFloat
import ai.couture.obelisk.search.util.Synonyms.{filterBrandSynonyms, generateBrandSynonymCandidates}
import ai.couture.obelisk.search.util.Persist.persistToHDFS
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame

object GetBrandFamilySynonyms extends ArgumentsSetterUtils with BaseBlocks {

  private var brandsDF: DataFrame = _
  private var brandSynonyms: DataFrame = _
  private var minCountForBrandSignificance: Int = _

  override def setArguments(): Unit = {
    minCountForBrandSignificance = setArgument("min_count_for_brand_significance",
      MIN_COUNT_FOR_BRAND_FAMILY_SIGNIFICANCE)
  }

  def load(): Unit = {
    // Copies the brand's "_original" column under the fixed name original_bdname.
    brandsDF = ParquetToDF.getDF(setInputPath("brands")).withColumn("original_bdname",col(s"${BRAND_COLUMN}_original"))
  }

  /**
   * @note Besides synonyms, this task also builds brand families, i.e. brands grouped under a parent brand.
   * @note The core part of the synonym task happens in `generateBrandSynonymCandidates` and `filterBrandSynonyms`
   * */
  def doTransformations(): Unit = {
    // Each family is sorted descending by the first struct field, the distinct product count as
    // Float, so the largest brand comes first and ties fall back to c_original_bdname. Keep the
    // struct fields in this order so both the sort and the cast to categoryStructFloat line up.
    brandSynonyms = brandsDF
      .transform(generateBrandSynonymCandidates(minCountForBrandSignificance))
      .transform(filterBrandSynonyms)
      .transform(persistToHDFS)

    // Drop negated parent brands and collect the synonyms of each parent brand
    brandSynonyms = brandSynonyms
      .filter(!col("p_brandname").isin(NEGATE_PARENT_BRANDS:_*))
      .groupBy(col("p_brandname").as("brandname"))
      .agg(
        sort_array(
          collect_list(struct(
            col("c_distinct_products").cast("Float"),
            col("c_original_bdname")
          )).cast(categoryStructFloat),
          asc = false
        ).as("brand_family_synonyms"))
  }

  def save(): Unit = {
    DFToParquet.putDF( setOutputPath("brand_family_synonyms","BrandFamilySynonyms"), brandSynonyms)
  }
}
