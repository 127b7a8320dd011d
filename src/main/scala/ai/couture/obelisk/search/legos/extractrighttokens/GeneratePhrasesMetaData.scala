package ai.couture.obelisk.search.legos.extractrighttokens

import ai.couture.obelisk.commons.Constants.REGEX_PATTERN
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, StringUtil}
import ai.couture.obelisk.search.Constants._
import ai.couture.obelisk.search.Schemas.categorySchemaFloat
import ai.couture.obelisk.search.util.Persist.persistToHDFS
import org.apache.spark.sql.{DataFrame, functions}
import org.apache.spark.sql.functions.{col, collect_set, countDistinct, lower, regexp_replace, size, split, trim, udf, when}
import org.apache.spark.sql.types.IntegerType

/*
  It generates the phrases metadata
 */
object GeneratePhrasesMetaData extends ArgumentsSetterUtils with BaseBlocks {
  // Variable declaration
  private var productAttributesTranspose: DataFrame = _ // Transpose table to search attribute values.
  private var phrasesMetaData: DataFrame = _
  private var hardFilterCounts: DataFrame = _
  private var l1Tokens: Seq[String] = _

  /**
   * Has logic to read the data from source (Database, Filesystem e.t.c)
   * and load it into the variables which are declared
   */
  def load(): Unit = {
    // The inner join below drops pairs missing from these counts. It runs before lowercasing, so
    // the keys compare as raw values.
    hardFilterCounts = ParquetToDF.getDF(setInputPath("hard_filter_counts", taskConfigs))
    //Catalogue for transpose index
    productAttributesTranspose = ParquetToDF.getDF(setInputPath("product_attributes_transpose", taskConfigs))
      .join(hardFilterCounts, Seq("attributename", "attributevalue"), "inner")
      .transform(filterAndProcessTransposeCatalogue)
      .transform(df => persistToHDFS(df))
  }

  /**
   * Has the business logic. It operates on the data which is loaded by load()
   * and populates the result data frame which needs to be saved
   */
  def doTransformations(): Unit = {
    var unfilteredEntities = Seq(BRAND_COLUMN, L1L2_CATEGORY, L1L3_CATEGORY)
    // Only SOLR_ENTITIES get an expansion. It survives if the value has at most 5 tokens and is
    // not rare-and-long: under 1% of "total", at most 10 products and over 2 tokens. Example:
    // total 2000, product_count 8, 3 tokens gives 800 < 2000, so it is nulled. Brand and category
    // names always keep theirs.
    productAttributesTranspose = productAttributesTranspose
      .withColumn("attribute_expansion", when(col("attributename").isin(SOLR_ENTITIES: _*), col("attribute_value_original")))
      .withColumn("attribute_length", size(split(col("attribute_expansion"), "\\W+")))
      .withColumn("attribute_expansion",
        when(((col("attribute_length") <= 5) ||  col("attributename").isin(unfilteredEntities: _*) )
          && (!((col("product_count") * 100 < col("total"))
          && (col("product_count") <= 10)
          && col("attribute_length") > 2) ||  col("attributename").isin(unfilteredEntities: _*))
        ,col("attribute_expansion")))
      .drop("count", "total", "attribute_length")

    // Count is distinct products per value, name and category pair. collect_set skips nulls, so
    // values whose expansion was nulled above add nothing to attribute_expansion.
    var metaData = productAttributesTranspose
      .groupBy( "attributevalue", "attributename", L1L2_CATEGORY, L1L3_CATEGORY)
      .agg(
        countDistinct(PRODUCT_ID).cast(IntegerType).as("count"),
        collect_set(col("attribute_value_original")).as("case_variants_unextracted"),
        collect_set("attribute_expansion").as("attribute_expansion")
      )
      .withColumn("attributevalue", StringUtil.removeAccents(col("attributevalue"))) //Remove accents from metadata terms
      .withColumn("is_full_brand", col("attributename") === BRAND_COLUMN)

    // A value such as "t-shirt" gives canonical "tshirt" and tokens ["t", "shirt"].
    metaData = metaData
      .withColumn("canonical_attribute_value", regexp_replace(col("attributevalue"), "\\W+", ""))
      .withColumn("attribute_value_tokens", split(col("attributevalue"), "\\W+"))

    // Each category in the array becomes a (count as float, category) pair, the shape
    // categorySchemaFloat expects.
    val metaDataSchemaStandardised = metaData
      .withColumn(L1L2_CATEGORY, annotateCategoriesWithCount(col(L1L2_CATEGORY), col("count")))
      .withColumn(L1L3_CATEGORY, annotateCategoriesWithCount(col(L1L3_CATEGORY), col("count")))
    phrasesMetaData = metaDataSchemaStandardised
  }

  /**
   * Has logic to write the data to a sink (Database, Filesystem e.t.c)
   * which is populated by doTransformations()
   */
  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("phrases_metadata", "PhrasesMetaData", taskConfigs))(phrasesMetaData)
  }

  /**
   * It has a set of test cases, each of which validates a business specific criteria.
   *
   * This method calls the assert method, which checks the condition and accumulates the error.
   * Test cases are executed at the end to check the status, so that all the failures in an job
   * will be caught at once.
   */
  override def test(): Unit = {
    // Persisted because every column adds its own count below.
    phrasesMetaData.persist()
    var testCases =
      Array(
        (phrasesMetaData.filter(!CATEGORY_FILTER_STRING("attributename") && size(col("case_variants_unextracted"))  === 0).count() == 0, s"#T2: Empty case variants detected, count: ${phrasesMetaData.filter(!CATEGORY_FILTER_STRING("attributename") && size(col("case_variants_unextracted"))  === 0).count()}"),
        (phrasesMetaData.agg(functions.max(size(col("case_variants_unextracted")))).first.getInt(0) <= 50 , s"#T3: Too many case variants for some attributes. Needs manual verification")
      )
    phrasesMetaData.columns.foreach{
      c => {
        testCases = testCases :+ (phrasesMetaData.filter(col(c).isNull).count() == 0, s"#T4: col: ${c} contains nulls")
      }
    }
    this.runTestCases(testCases)
  }

  /**
   * Drops float and purely numeric attribute values (numeric values are kept for brands),
   * keeps the original attribute value and lowercases and trims the attribute value.
   *
   * @return Transposed Dataframe
   */
  private def filterAndProcessTransposeCatalogue(transposeData: DataFrame) = {
    // The numeric regex also matches an empty value, so empty non-brand values are dropped. The
    // original value is kept before lowercasing.
    transposeData
      .filter(
        !col("attributevalue").rlike(REGEX_PATTERN.IS_FLOAT) &&
          (!col("attributevalue").rlike("^[0-9.\\-]*$") || col("attributename") === BRAND_COLUMN)
      ) //Allow numeric-only values for brand column
      .withColumn("attribute_value_original", col("attributevalue"))
      .withColumn("attributevalue", lower(trim(col("attributevalue"))))
  }

  private def annotateCategoriesWithCount =
    udf((categories: Seq[String], count: Int) => {
      categories.map(x => (count.toFloat, x))
    }, categorySchemaFloat)

}
