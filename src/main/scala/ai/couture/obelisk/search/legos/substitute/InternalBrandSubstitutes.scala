/*
 * Builds, for each brand, a ranked list of other brands that look like substitutes. The ranking
 * compares how closely two brands' category values and per-category price-range product counts
 * match. The steps share state through the object's vars: setArguments reads the thresholds, load
 * fills brandsDF and catalogueAttributes, doTransformations derives finalBrandSynonyms from them,
 * and save writes it. They must therefore run in that order. Only brands with identical L1L3
 * category name lists are paired, and each pair is scored by averaging a category cosine with a
 * mean price-range cosine.
 */
package ai.couture.obelisk.search.legos.substitute

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{DFToParquet, ParquetToDF, ArgumentsSetterUtils}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.arrayutil.Array1D
import ai.couture.obelisk.search.Constants._
import ai.couture.obelisk.search.Schemas.{categorySchemaFloat, categorySchemaFloatClass}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{col, collect_list, countDistinct, explode, lit, mean, round, sort_array, struct, udf}
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.types.{ArrayType, IntegerType, StringType}

/**
 *
 * Legos block for generating brand substitutes based on meta data features such as
 * category and price_range.
 *
 */

object InternalBrandSubstitutes extends ArgumentsSetterUtils with BaseBlocks {

  var brandsDF: DataFrame = _
  var catalogueAttributes: DataFrame = _
  var finalBrandSynonyms: DataFrame = _
  /**
   * Pairs whose averaged score is not strictly above this are dropped; the default is 0.5.
   */
  var cosineThreshold: Float = _
  /**
   * Maximum number of substitutes kept per brand; the default is 20.
   */
  var brandSubCountThreshold: Int = _

  override def setArguments(): Unit = {
    cosineThreshold = setArgument("cosine_threshold", 0.5f)
    brandSubCountThreshold = setArgument("brand_sub_count_threshold", 20)

  }

  /**
   * Orders category structs by their string field at index 1, so two brands' attribute_value
   * vectors line up position by position before the cosine is taken.
   */
  private def sortByName: UserDefinedFunction =
    udf((arr: Seq[Row]) =>
      arr.sortBy(_.getString(1)), categorySchemaFloat)

  def load(): Unit = {
    brandsDF = ParquetToDF.getDF(setInputPath("brands"))
    catalogueAttributes = ParquetToDF.getDF(setInputPath("catalogue_attributes"))
      .select(
        col(PRODUCT_ID),
        col(BRAND_COLUMN),
        col(PRICE_COLUMN),
        col(PRICE_RANGE_COLUMN),
        explode(col(L1L3_CATEGORY)).as(L1L3_CATEGORY)
      )
    catalogueAttributes = {
      // Array-valued brands are exploded, so a product listing several brands counts toward each
      // of them; a plain string column is only renamed.
      if (catalogueAttributes.schema(BRAND_COLUMN).dataType == ArrayType(StringType))
        catalogueAttributes.withColumn(STANDARD_COL_NAMES.BRANDNAME, explode(col(BRAND_COLUMN)))
      else
        catalogueAttributes.withColumnRenamed(BRAND_COLUMN, STANDARD_COL_NAMES.BRANDNAME)
    }
  }

  def doTransformations(): Unit = {

    brandsDF = brandsDF
      .drop("distinct_products", BRAND_COLUMN + "_original", L1L2_CATEGORY, "count")
      .withColumn("L1L3", col(L1L3_CATEGORY).getField("attribute_name"))

    // Self-join on the L1L3 name array, with every other column suffixed _syn. Only brands whose
    // name arrays are equal pair up, and a brand paired with itself is filtered out.
    val brandsWithSameL1L3 = brandsDF.join(brandsDF.select(brandsDF.columns.map(x => {
      if (x != "L1L3") brandsDF.col(x).as(x + "_syn") else brandsDF.col("L1L3")
    }): _*),Seq("L1L3"))
      .filter(col(STANDARD_COL_NAMES.BRANDNAME) =!= col(STANDARD_COL_NAMES.BRANDNAME + "_syn"))

    // The original value structs are dropped and the name array takes the L1L3_CATEGORY name, so
    // later steps see category names only.
    val brandsWithL1L3Cosine = brandsWithSameL1L3.
      withColumn("cosine_L1L3", round(Array1D.scoreCosine[Float]
      .apply(sortByName(col(L1L3_CATEGORY))("attribute_value"), sortByName(col(L1L3_CATEGORY + "_syn"))("attribute_value")), 3))
      .drop(L1L3_CATEGORY)
      .withColumnRenamed("L1L3", L1L3_CATEGORY)
      .select(STANDARD_COL_NAMES.BRANDNAME,STANDARD_COL_NAMES.BRANDNAME+"_syn","cosine_L1L3",L1L3_CATEGORY)

    // Per brand and category, counts distinct products in each price range and collects them as an
    // array sorted by price range.
    val priceRange = catalogueAttributes
      .groupBy(STANDARD_COL_NAMES.BRANDNAME, L1L3_CATEGORY, PRICE_RANGE_COLUMN)
      .agg(countDistinct(col(PRODUCT_ID)).cast(IntegerType).as("count"))
      .groupBy(STANDARD_COL_NAMES.BRANDNAME, L1L3_CATEGORY)
      .agg(sort_array(
        collect_list(struct(PRICE_RANGE_COLUMN, "count"))
      ).as("price_ranges"))

    // Each pair is exploded to one row per shared category, then joined to priceRange twice: first
    // on the substitute to get price_ranges_syn, then on the brand. Inner joins drop categories
    // where either brand lacks price data. The count vectors are compared position by position.
    val brandsWithPriceCosine = brandsWithL1L3Cosine
      .select(col(STANDARD_COL_NAMES.BRANDNAME),col(STANDARD_COL_NAMES.BRANDNAME + "_syn"),explode(col(L1L3_CATEGORY)).as(L1L3_CATEGORY)).as("brandsWithL1L3CosineNew")
      .join(priceRange.withColumnRenamed("price_ranges","price_ranges_syn"),
        col(s"brandsWithL1L3CosineNew.${STANDARD_COL_NAMES.BRANDNAME + "_syn"}")  === priceRange(STANDARD_COL_NAMES.BRANDNAME) && col(s"brandsWithL1L3CosineNew.${L1L3_CATEGORY}") === priceRange(L1L3_CATEGORY),
        "inner")
      .drop(priceRange(STANDARD_COL_NAMES.BRANDNAME))
      .drop(priceRange(L1L3_CATEGORY)) // removed so that the below join won't have conflicting col names to join on
      .join(priceRange, Seq(STANDARD_COL_NAMES.BRANDNAME,L1L3_CATEGORY),"inner")
      .withColumn("cosine_price_range",
        round(Array1D
          .scoreCosine[Int]
          .apply(col("price_ranges")("count"), col("price_ranges_syn")("count")), 3))

    // Averages the per-category price cosines into one value per brand pair.
    val brandsWithCategoryPriceCosine = brandsWithPriceCosine
      .groupBy(STANDARD_COL_NAMES.BRANDNAME,STANDARD_COL_NAMES.BRANDNAME + "_syn")
      .agg(mean(col("cosine_price_range")).as("cosine_price_range"))

    // Score is the mean of both cosines; for example, 0.8 and 0.4 give 0.6, which passes the
    // default 0.5. Survivors are sorted by score descending and cut to brandSubCountThreshold
    // entries.
    finalBrandSynonyms = brandsWithL1L3Cosine.drop(L1L3_CATEGORY)
      .join(brandsWithCategoryPriceCosine, Seq(STANDARD_COL_NAMES.BRANDNAME,STANDARD_COL_NAMES.BRANDNAME + "_syn"), "inner")
      .withColumn("score", (col("cosine_L1L3") + col("cosine_price_range")) / 2)
      .filter(col("score") > cosineThreshold)
      .groupBy(STANDARD_COL_NAMES.BRANDNAME)
      .agg(
        Array1D.sliceTopK[categorySchemaFloatClass]
          .apply(
            sort_array(
              collect_list(struct("score", STANDARD_COL_NAMES.BRANDNAME + "_syn")),asc=false
            ).cast(categorySchemaFloat)
            , lit(brandSubCountThreshold)
          ).as("brand_substitutes")
      )

  }

  /**
   * Writes one row per brand that has at least one surviving substitute, with its
   * brand_substitutes array.
   */
  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("internal_brand_substitutes","InternalBrandSubstitutes"), finalBrandSynonyms)
  }

}
