/*
 * Builds category association tables from catalogue product attributes, where each product carries
 * arrays of L1L2 and L1L3 categories. load reads the catalogue, doTransformations fills the shared
 * DataFrame fields, and save writes them to four Parquet outputs, so the phases must run in that
 * order. The results are L1L3 co-occurrence lists, mappings between the two levels in both
 * directions, and per-L1L3 counts. Mappings come from products with one category per level, plus
 * multi-category products the known mapping cannot explain.
 */
package ai.couture.obelisk.search.etl.conform

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants.{L1L2_CATEGORY, L1L3_CATEGORY, PRODUCT_ID}
import ai.couture.obelisk.search.Schemas.{categorySchemaFloat, categoryStructFloat}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, _}
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.sql.{DataFrame, Row}

object DeriveCategoryAssociations extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Shared between phases; each stays null until load or doTransformations assigns it.
   */
  var catalogueAttributesData: DataFrame = _
  var cooccuringL1L3: DataFrame = _
  var catMapL1L2ToL1L3: DataFrame = _
  var catMapL1L3ToL1L2: DataFrame = _
  var catCounts: DataFrame = _

  override def load(): Unit = {
    catalogueAttributesData = ParquetToDF.getDF(setInputPath("catalogue_attributes", taskConfigs))
      .select(PRODUCT_ID, L1L2_CATEGORY, L1L3_CATEGORY)

  }

  override def doTransformations(): Unit = {
    // Copying the L1L3 array and exploding both copies pairs every category of a product with
    // every category of that product, itself included.
    cooccuringL1L3 = catalogueAttributesData.select(PRODUCT_ID, L1L3_CATEGORY).dropDuplicates()
      .withColumn("cooccurring", col(L1L3_CATEGORY))
      .withColumn(L1L3_CATEGORY, explode(col(L1L3_CATEGORY)))
      .withColumn("cooccurring", explode(col("cooccurring")))
    // Pairs counted in fewer than 1% of the top count within their category are dropped: with top
    // 500 the cut is 5, so a pair with count 4 is removed.
    cooccuringL1L3 = cooccuringL1L3.groupBy(L1L3_CATEGORY, "cooccurring")
      .agg(countDistinct(PRODUCT_ID).as("count"))
      .withColumn("top", max("count").over(Window.partitionBy(L1L3_CATEGORY)))
      .filter(col("count") >= lit(0.01) * col("top"))
      .groupBy(L1L3_CATEGORY)
      .agg(collect_list(struct(col("count"), col("cooccurring"))).cast(categorySchemaFloat).as("cooccurring"))
      .withColumnRenamed(L1L3_CATEGORY, "category")

    catMapL1L2ToL1L3 = getCategoryMapping(catalogueAttributesData, L1L2_CATEGORY, L1L3_CATEGORY)
    catMapL1L3ToL1L2 = getCategoryMapping(catalogueAttributesData, L1L3_CATEGORY, L1L2_CATEGORY)
    // Sums the attribute_value field of each L1L3 category's mapped L1L2 entries and truncates the
    // total to an integer.
    catCounts = catMapL1L3ToL1L2
      .withColumn(L1L2_CATEGORY, explode(col(L1L2_CATEGORY)))
      .withColumn("count", col(L1L2_CATEGORY).getField("attribute_value"))
      .groupBy(L1L3_CATEGORY)
      .agg(sum("count").cast(IntegerType).as("count"))
  }

  // Check if products belonging to a category (L1L3) in various contexts belong to the same category in another mapped context (L1L2)
  private def checkUnresolvedMappings(category1ToCategory2List: Map[String, Seq[(Float, String)]]) = {
    // Keeps the product's category1 values that either have no known mapping or whose mapped
    // category2 values share none with the product's category2 list; the || short-circuit stops
    // the map lookup from running on a missing key.
    udf { (category2List: Seq[String], category1List: Seq[String]) => category1List
      .filter { c => !category1ToCategory2List.contains(c) ||
        !category2List.toSet.intersect(category1ToCategory2List(c).map(_._2).toSet).nonEmpty
      }
    }
  }

  private def getCategoryMapping(productCategoricalAttributes: DataFrame, category1: String, category2: String): DataFrame = {
    // consider the category mappings known for products which belong to exactly one category in each context (L1L2, L1L3)
    
    var confirmed = productCategoricalAttributes
      .filter(size(col(category2)) === 1 && size(col(category1)) === 1)
      .withColumn(category1, col(category1).getItem(0))
      .withColumn(category2, col(category2).getItem(0))
    // Sorting count-first structs in descending order puts the most frequent category2 first, with
    // ties ordered by name.
    confirmed = confirmed
      .groupBy(category1, category2).count()
      .withColumn(category2, struct(col("count"), col(category2)).cast(categoryStructFloat))
      .groupBy(category1).agg(collect_list(col(category2)).as(category2))
      .withColumn(category2, sort_array(col(category2), asc = false))

    // to resolve unknowns, test if products with multiple categories in either ('category1' or 'category2') context belong to the same category in the known mapping
    val category1ToCategory2List = confirmed.rdd.map {
      // Collected to the driver so the UDF can close over it; positions 0 and 1 follow the column
      // order left by groupBy and agg.
      row => (row.getString(0), row.getSeq[Row](1).map { r => (r.getFloat(0), r.getString(1)) })
    }.collect.toMap

    var nonMatching = productCategoricalAttributes.select(category1, category2)
      .filter(!(size(col(category2)) === 1 && size(col(category1)) === 1))
      .withColumn("check", checkUnresolvedMappings(category1ToCategory2List)(col(category2), col(category1)))
      .filter(size(col("check")) > 0)
    
    // Each unresolved category1 is paired only with the product's category2 values whose text
    // before the first " - " matches its own, e.g. "Men - Shirts" with "Men - Tops".
    nonMatching = nonMatching
      .withColumn(category2, explode(col(category2)))
      .withColumn("check", explode(col("check")))
      .filter(split(col(category2), " - ").getItem(0) === split(col("check"), " - ").getItem(0))
      .withColumn(category1, col("check"))
      .groupBy(category1, category2).count()
      .withColumn(category2, struct(col("count"), col(category2)).cast(categoryStructFloat))
      .groupBy(category1).agg(collect_list(col(category2)).as(category2))
      .withColumn(category2, sort_array(col(category2), asc = false))

    // The union matches columns by position; exploding and regrouping merges a category1 found in
    // both parts into one list.
    confirmed.union(nonMatching)
      .withColumn(category2, explode(col(category2)))
      .groupBy(category1).agg(collect_list(category2).as(category2))
  }

  /**
   * Needs doTransformations to have run, since every written field is assigned there.
   */
  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("cooccuring_l1l3", "cooccuringL1L3", taskConfigs),
      cooccuringL1L3)
    DFToParquet.putDF(setOutputPath("category_mapping_l1l2_to_l1l3", "CategoryMappingL1L2ToL1L3", taskConfigs),
      catMapL1L2ToL1L3)
    DFToParquet.putDF(setOutputPath("category_mapping_l1l3_to_l1l2", "CategoryMappingL1L3ToL1L2", taskConfigs),
      catMapL1L3ToL1L2)
    DFToParquet.putDF(setOutputPath("category_counts", "CategoryCounts", taskConfigs),
      catCounts)
  }

}
