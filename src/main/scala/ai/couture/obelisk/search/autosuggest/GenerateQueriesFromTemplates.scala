/*
 * Turns query templates, which are arrays of attribute names, into concrete search queries by
 * filling each token with a product's catalogue values, and ranks each query's categories.
 * setArguments must run before load, which reads the stopwords; load fills the shared DataFrame
 * fields, doTransformations reads them and sets templatedQueries, and save writes it. Along the
 * way load splits the combined category attributes into three levels and adds stopword
 * pseudo-attributes so connecting words in templates can match.
 */
package ai.couture.obelisk.search.autosuggest

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.arrayutil.Array1D._
import ai.couture.obelisk.search.Constants._
import org.apache.spark.sql.catalyst.ScalaReflection.universe.typeTag
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import org.apache.spark.sql.DataFrame

object GenerateQueriesFromTemplates extends ArgumentsSetterUtils with BaseBlocks {
  var templates, synonyms_df, transposedCatalogue, templatedQueries, productCodes: DataFrame = _
  var stopwords: Array[String] = _

  /**
   * Explodes twice, so colName must be an array of arrays. Sorting descending compares count
   * first. Example: [[a,b],[a]] gives [(2,a),(1,b)].
   */
  def countRepeatingValues(df:DataFrame, primaryCol: String, colName:String): DataFrame = {
    df.select(col(primaryCol), col(colName).as("category"))
      .withColumn("category", explode(col("category")))
      .withColumn("category", explode(col("category")))
      .groupBy(primaryCol, "category")
      .count()
      .withColumn("count", col("count").cast(IntegerType))
      .groupBy(primaryCol)
      .agg(collect_list(struct("count", "category")).as(colName))
      .withColumn(colName, sort_array(col(colName), asc=false))
  }

  override def setArguments(): Unit = {
    stopwords = setArgument("stopwords", Array("for", "in"))
  }

  override def load(): Unit = {
    templates = ParquetToDF.getDF(setInputPath("templates"))
      .withColumn("size", size(col("query_template")))

    // Explode gives one row per template token; field _1 is matched against attribute names and _2
    // is kept for ordering.
    templates = templates
      .withColumn("query_token_attribute",
        explode(
          zipWithIndex(typeTag[String])(
            col("query_template"))))
      .withColumn("query_template", concat_ws(" ", col("query_template")))

    transposedCatalogue = ParquetToDF.getDF(setInputPath("transposed_catalogue_data"))
      .withColumn("attributevalue",lower(col("attributevalue")))
    productCodes = ParquetToDF.getDF(setInputPath("product_codes"))

    // Combined category values are split on " - "; L1L2 yields the l1 and l2 parts, L1L3 yields
    // the l3 part.
    val categoriesL1 = transposedCatalogue
      .filter(col("attributename") === L1L2_CATEGORY)
      .withColumn("attributename", lit("l1_category"))
      .withColumn("attributevalue", split(col("attributevalue"), " - ")(0))

    val categoriesL2 = transposedCatalogue
      .filter(col("attributename") === L1L2_CATEGORY)
      .withColumn("attributename", lit("l2_category"))
      .withColumn("attributevalue", split(col("attributevalue"), " - ")(1))

    val categoriesL3 = transposedCatalogue
      .filter(col("attributename") === L1L3_CATEGORY)
      .withColumn("attributename", lit("l3_category"))
      .withColumn("attributevalue", split(col("attributevalue"), " - ")(1))

    transposedCatalogue = transposedCatalogue
      .filter(!col("attributename").isin(L1L2_CATEGORY, L1L3_CATEGORY))
      .union(categoriesL1)
      .union(categoriesL2)
      .union(categoriesL3)

    // Saved before stopword rows are added, so this output holds only real attributes.
    DFToParquet.putDF(setInputPath("transposed_catalogue_data") + "CategoriesExpanded", transposedCatalogue)

    val productIDs = transposedCatalogue.dropDuplicates(PRODUCT_ID)

    // Each stopword becomes an attribute whose value is itself for every distinct product, so a
    // template token such as "for" matches any product.
    stopwords.foreach(
      stopword => transposedCatalogue = transposedCatalogue.union(
        productIDs.withColumn("attributename", lit(stopword)).withColumn("attributevalue", lit(stopword))
      )
    )

    // Inner join, so products without a code are dropped.
    transposedCatalogue = transposedCatalogue
      .join(productCodes, Seq(PRODUCT_ID))
      .drop(PRODUCT_ID)
  }

  override def doTransformations(): Unit = {
    // Right join keeps every template token; tokens with no matching attribute get a null value.
    var joined = transposedCatalogue
      .join(templates,
        (templates("query_token_attribute").getField("_1") === transposedCatalogue("attributename")),
        "right")
      .withColumn("query_token_attribute", struct(col("query_token_attribute").getField("_2"), col("attributevalue")))

    joined = joined
      .groupBy("query_template", "template_frequency", "size", "product_code", L1L2_CATEGORY, L1L3_CATEGORY)
      .agg(collect_list(col("query_token_attribute")).as("query"))

    // Keeps groups with as many filled tokens as the template has. Sorting the structs orders by
    // _2, restoring template order, e.g. [brand, for, gender] becomes ["nike","for","men"].
    joined = joined
      .filter(size(col("query")) === col("size"))
      .withColumn("query", sort_array(col("query")))
      .withColumn("query", col("query").getField("attributevalue"))

    // Product codes are deduplicated, but categories keep repeats so countRepeatingValues can
    // count them. Persisted because it is read three times below.
    joined = joined
      .groupBy("query", "query_template", "template_frequency")
      .agg(
        collect_set("product_code").as("product_code"),
        collect_list(L1L2_CATEGORY).as(L1L2_CATEGORY),
        collect_list(L1L3_CATEGORY).as(L1L3_CATEGORY))
      .persist()

    val templatedQueriesWithL1L2 = countRepeatingValues(joined, "query", L1L2_CATEGORY)
    val templatedQueriesWithL1L3 = countRepeatingValues(joined, "query", L1L3_CATEGORY)

    templatedQueries = joined
      .drop(L1L2_CATEGORY, L1L3_CATEGORY)
      .join(templatedQueriesWithL1L2, Seq("query"))
      .join(templatedQueriesWithL1L3, Seq("query"))
      .withColumn("query_template", split(col("query_template"), " "))

    // Queries matching only one product are discarded.
    templatedQueries = templatedQueries
      .withColumn("product_count", size(col("product_code")))
      .filter(col("product_count") > 1)
      .withColumn("is_synonym", lit("no"))

  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("templated_queries", "TemplatedQueries"), templatedQueries)
  }

}
