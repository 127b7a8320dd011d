/*
 * Builds a candidate category-synonym table by pairing every category string from external website
 * catalogues with every internal category path. setArguments fills the site list and path suffix,
 * load reads the catalogue attributes, doTransformations builds both category sets from them and
 * save writes the result. These steps share state through the object's vars, so each must run
 * after the ones it reads from.
 */
package ai.couture.obelisk.search.legos.substitute

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame

object CategoryMapDataProcessing extends ArgumentsSetterUtils with BaseBlocks {

  var CatalogueAttributes: DataFrame = _
  var CategoryMappings: DataFrame = _
  var date: String = _
  var key: String = _
  var basePathExtension: String = _
  var fileNames: Array[String] = _

  override def setArguments(): Unit = {
    fileNames = setArgument("website_names", Array("clovia", "flipkart", "infibeam", "forestessentialsindia",
      "limeroad", "luluandsky"))
    basePathExtension = setArgument("path_extension", ".com/")
  }

  override def load(): Unit = {
    CatalogueAttributes = ParquetToDF.getDF(setInputPath("catalogue_attributes"))
  }

  override def doTransformations(): Unit = {

    var catmaps: DataFrame = CatalogueAttributes.select("name_text_en", "l1l2category_en_string_mv",
      "l1l3category_en_string_mv")
    // The two explodes give one row per product for each pairing of an l1l2 value with an l1l3
    // value; explode drops products whose array is empty or null.
    catmaps = catmaps.select(col("name_text_en"), explode(col("l1l2category_en_string_mv")).as("l1l2"),
      col("l1l3category_en_string_mv"))
    catmaps = catmaps.select(col("name_text_en"), explode(col("l1l3category_en_string_mv")).as("l1l3"),
      col("l1l2"))

    val distinctUdf = udf{(input: Seq[String]) => input.distinct}

    // l1 is the sorted, distinct set of both first segments, e.g. "Women - Tops" and "Men -
    // Shirts" give "Men, Women", so the category becomes "Men, Women - Tops - Shirts".
    catmaps = catmaps.withColumn("l1", sort_array(distinctUdf(array(split(col("l1l2"), " - ").getItem(0),
      split(col("l1l3"), " - ").getItem(0)))))
    catmaps = catmaps.withColumn("l1", concat_ws(", ", col("l1")))

    catmaps = catmaps.withColumn("l2", split(col("l1l2"), " - ").getItem(1))

    catmaps = catmaps.withColumn("l3", split(col("l1l3"), " - ").getItem(1))

    catmaps = catmaps.withColumn("category", concat_ws(" - ", array(col("l1"), col("l2"), col("l3"))))

    val internalCategory = catmaps.select("category").distinct()

    // Selecting the same four columns in the same order on every site keeps the positional union
    // aligned.
    var df = ParquetToDF.getDF(setInputPath("base_path") + "clovia" + basePathExtension)
    df = df.select("name", "category", "mrp", "brand").dropDuplicates

    // drop the record where category and brand both are null
    df = df.filter(!col("category").isNull || !col("brand").isNull)

    fileNames.foreach(i => {
      var df1 = ParquetToDF.getDF(setInputPath("base_path") + i + basePathExtension)

      df1 = df1.select("name", "category", "mrp", "brand").dropDuplicates

      df1 = df1.filter(!col("category").isNull || !col("brand").isNull)

      df = df.union(df1)
    })

    df = df.persist()

    // The level values of each category are joined with ", " to form one external category string.
    val externalCategoryTest = df.select("category").distinct().withColumn("category_string",
      concat_ws(", ",col("category").getField("level")))
      .select("category_string").distinct()

    // Every external string is paired with every internal category, so the row count is the
    // product of the two distinct counts.
    CategoryMappings = externalCategoryTest.crossJoin(internalCategory)

  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("category_syn_map", "CategorySynonymMaps"),
      CategoryMappings)
  }

}
