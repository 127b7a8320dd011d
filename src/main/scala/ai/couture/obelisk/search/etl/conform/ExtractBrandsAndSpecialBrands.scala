/*
 * Builds per-brand statistics from the product attributes Parquet and writes two outputs: every
 * brand row, and the subset whose lowercased name fails the alpha-only pattern. For each brand the
 * statistics are its row count, its distinct product count and its ranked categories at two
 * levels. The methods share state through the object's vars, so load must run before
 * doTransformations, and that before save. When the input has a store column, it is carried
 * through the grouping and into both outputs.
 */
package ai.couture.obelisk.search.etl.conform

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.BRANDNAME
import ai.couture.obelisk.commons.Constants.REGEX_PATTERN.IS_ALPHA_ONLY
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.arrayutil.Array1D.sliceTopK
import ai.couture.obelisk.search.Constants._
import ai.couture.obelisk.search.Schemas.{categorySchemaFloatClass, categoryStructFloat}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.catalyst.ScalaReflection.universe.typeTag
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{ArrayType, StringType}

object ExtractBrandsAndSpecialBrands extends ArgumentsSetterUtils with BaseBlocks {
  var productAttributes: DataFrame = _
  var brandsDF: DataFrame = _
  var specialBrandsDF: DataFrame = _
  var groupByCols: Seq[String] = _
  var finalCols: Seq[String] = _
  var brandColumnOriginal: String = _

  def load(): Unit = {
    brandColumnOriginal = s"${BRAND_COLUMN}_original"
    var selectCols = Seq(PRODUCT_ID, BRAND_COLUMN, L1L2_CATEGORY,
      L1L3_CATEGORY)
    // Grouping also by the original-case brand gives one row per distinct casing, so "Nike" and
    // "NIKE" stay separate rows under the same lowercased name.
    groupByCols = Seq(BRAND_COLUMN, brandColumnOriginal)
    finalCols = Seq(BRANDNAME, brandColumnOriginal, "distinct_products", "count", L1L2_CATEGORY, L1L3_CATEGORY)
    productAttributes = ParquetToDF.getDF(setInputPath("product_attributes", taskConfigs))
    // The store column is optional, so all three column lists grow only when the input has it.
    if (productAttributes.columns.contains(STORE_COLUMN)) {
      selectCols :+= STORE_COLUMN
      groupByCols :+= STORE_COLUMN
      finalCols :+= STORE_COLUMN
    }
    productAttributes = productAttributes.select(selectCols.head, selectCols.tail: _*)
  }

  def doTransformations(): Unit = {
    // A product with two brands in its array becomes two rows and is counted under each brand.
    if (productAttributes.schema(BRAND_COLUMN).dataType == ArrayType(StringType)) {
      productAttributes = productAttributes.withColumn(BRAND_COLUMN, explode(col(BRAND_COLUMN)))
    }
    // The original value must be copied before lowercasing, or the original-case column would hold
    // the lowercased text.
    productAttributes = productAttributes.withColumn(brandColumnOriginal, col(BRAND_COLUMN))
      .withColumn(BRAND_COLUMN, lower(col(BRAND_COLUMN)))
    val l1l2Counts = productAttributes.transform(getTopKCategories(BRAND_COLUMN, L1L2_CATEGORY))
    val l1l3Counts = productAttributes.transform(getTopKCategories(BRAND_COLUMN, L1L3_CATEGORY))
    brandsDF = productAttributes
      .groupBy(groupByCols.map(col): _*)
      .agg(count(PRODUCT_ID).as("count"),
        countDistinct(PRODUCT_ID).as("distinct_products"))
    // These are inner joins on the lowercased brand only. Category lists are therefore pooled
    // across stores, and a brand whose products all have empty or null category arrays has no
    // category rows and drops out.
    brandsDF = brandsDF.join(l1l2Counts, Seq(BRAND_COLUMN)).join(l1l3Counts, Seq(BRAND_COLUMN))
      .withColumnRenamed(BRAND_COLUMN, BRANDNAME)
      .select(finalCols.head, finalCols.tail: _*)
    specialBrandsDF = brandsDF.filter(!col(BRANDNAME).rlike(IS_ALPHA_ONLY))
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("brands", "brands", taskConfigs), brandsDF)
    DFToParquet.putDF(setOutputPath("special_brands", "specialBrands", taskConfigs), specialBrandsDF)
  }

  /**
    * Finds TopK categories for each brand
    *
    * @param primaryCol column it should be grouped by
    * @param catCol     category column
    * @param df         input dataframe
    * @return dataframe with brand and top K categories for it
    */
  private def getTopKCategories(primaryCol: String, catCol: String)(df: DataFrame): DataFrame = {
    // Putting count first in the struct makes the descending sort_array rank by distinct-product
    // count. Counts 7 and 3 put the 7 category first, and sliceTopK then receives a K of 50.
    df.withColumn(catCol, explode(col(catCol)))
      .groupBy(primaryCol, catCol)
      .agg(countDistinct(PRODUCT_ID).as("count"))
      .withColumn(catCol, struct("count", catCol).cast(categoryStructFloat))
      .groupBy(primaryCol)
      .agg(collect_list(catCol).as(catCol))
      .withColumn(catCol, sort_array(col(catCol), asc = false))
      .withColumn(catCol, sliceTopK(typeTag[categorySchemaFloatClass])(col(catCol), lit(50)))
  }

}
