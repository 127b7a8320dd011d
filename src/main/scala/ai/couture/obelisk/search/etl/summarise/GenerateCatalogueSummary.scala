/*
 * Compares a current catalogue Parquet snapshot with an older one and writes a two-column
 * description/value summary as a single CSV. load reads both snapshots into the shared vars.
 * doTransformations builds distinct-product counts per L1L2 category, L1L3 category and brand for
 * each snapshot, compares them, writes the brand comparison to its own output, and assigns
 * summary. save writes summary, so it depends on doTransformations having run first.
 */
package ai.couture.obelisk.search.etl.summarise

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.search.Constants
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{ArrayType, StringType}
import org.apache.spark.sql.DataFrame

object GenerateCatalogueSummary extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * The session is created when the object initialises, because the spark.implicits import that
   * enables toDF on the summary Seq needs it.
   */
  val spark = SparkConfig.getSparkSession()

  import spark.implicits._

  /**
   * Stays null until doTransformations assigns it, and save reads it.
   */
  var summary: DataFrame = _
  var catalogueAttributes: DataFrame = _
  var catalogueAttributesOld: DataFrame = _

  override def load(): Unit = {
    catalogueAttributes = ParquetToDF.getDF(setInputPath("option_catalogue_path", taskConfigs))
    catalogueAttributesOld = ParquetToDF.getDF(setInputPath("option_catalogue_path_old", taskConfigs))
  }

  override def doTransformations(): Unit = {

    // Explode gives one row per category entry per product, and countDistinct counts a product
    // once per category. For example, a product tagged [a, a, b] adds 1 to a and 1 to b. Products
    // with null or empty arrays add no rows.
    val l1l2 = catalogueAttributes
      .select(col(Constants.PRODUCT_ID), explode(col(Constants.L1L2_CATEGORY)).as("l1l2"))
      .groupBy("l1l2")
      .agg(countDistinct(col(Constants.PRODUCT_ID)).as("count"))
      .persist()

    val l1l2Old = catalogueAttributesOld
      .select(col(Constants.PRODUCT_ID), explode(col(Constants.L1L2_CATEGORY)).as("l1l2"))
      .groupBy("l1l2")
      .agg(countDistinct(col(Constants.PRODUCT_ID)).as("count"))

    // Rows with a null count_old are categories that have no old-side count, which are kept as the
    // ones only in the new catalogue.
    val l1l2OnlyNew = DataFrameUtil.compareDFs(l1l2Old, l1l2, "l1l2", "count")
      .filter(col("count_old").isNull)

    val l1l3 = catalogueAttributes
      .select(col(Constants.PRODUCT_ID), explode(col(Constants.L1L3_CATEGORY)).as("l1l3"))
      .groupBy("l1l3")
      .agg(countDistinct(col(Constants.PRODUCT_ID)).as("count"))
      .persist()

    val l1l3Old = catalogueAttributesOld
      .select(col(Constants.PRODUCT_ID), explode(col(Constants.L1L3_CATEGORY)).as("l1l3"))
      .groupBy("l1l3")
      .agg(countDistinct(col(Constants.PRODUCT_ID)).as("count"))

    // Persisted because the summary both counts these rows and sorts them for a top five.
    val l1l3OnlyNew = DataFrameUtil.compareDFs(l1l3Old, l1l3, "l1l3", "count")
      .filter(col("count_old").isNull).persist()

    // Brand column may be a single string or an array of strings
    val brandsNew = {
      val brandInput = catalogueAttributes.select(Constants.PRODUCT_ID, Constants.BRAND_COLUMN)
      // The schema check lets both shapes through. An array column is exploded into one brand per
      // row, and a string column is used as it is. Lowercasing afterwards merges brands that
      // differ only in case, such as "ABC" and "abc".
      if (brandInput.schema(Constants.BRAND_COLUMN).dataType == ArrayType(StringType))
        brandInput.withColumn(Constants.BRAND_COLUMN, explode(col(Constants.BRAND_COLUMN)))
      else brandInput
    }
      .withColumn(Constants.BRAND_COLUMN, lower(col(Constants.BRAND_COLUMN)))
      .groupBy(Constants.BRAND_COLUMN)
      .agg(countDistinct(Constants.PRODUCT_ID).as("count"))
      .persist()

    val brandsOld = {
      val brandInput = catalogueAttributesOld.select(Constants.PRODUCT_ID, Constants.BRAND_COLUMN)
      if (brandInput.schema(Constants.BRAND_COLUMN).dataType == ArrayType(StringType))
        brandInput.withColumn(Constants.BRAND_COLUMN, explode(col(Constants.BRAND_COLUMN)))
      else brandInput
    }
      .withColumn(Constants.BRAND_COLUMN, lower(col(Constants.BRAND_COLUMN)))
      .groupBy(Constants.BRAND_COLUMN)
      .agg(countDistinct(Constants.PRODUCT_ID).as("count"))

    // The comparison is written to the brand_comparisons output path. A null count_old marks a
    // brand that is only new, and a null count marks a brand that was dropped.
    val brandsComparison = DataFrameUtil.compareDFs(brandsOld, brandsNew, Constants.BRAND_COLUMN, "count")
      .transform(DataFrameUtil.persistToHDFS(setOutputPath("brand_comparisons", "BrandComparisons", taskConfigs)))

    // Each count or collect starts a separate Spark job, so the persisted frames save work across
    // these rows. The new and old entity rows are set differences of column names, and take(5) on
    // a Set returns five unordered names rather than a ranking. The top-five rows read getLong and
    // getString by position, so they depend on the column order in each select. intersect and
    // except return distinct IDs, so the product counts ignore duplicate rows. The missing-entity
    // row counts SOLR_ENTITIES names that are neither a column nor listed in NUMERICAL_COLUMNS.
    summary =
      Seq(
        ("Unique Product-count", catalogueAttributes.dropDuplicates(Constants.PRODUCT_ID).count().toString),
        ("Total Brands count", brandsNew.count().toString),
        ("Missing Solr entity count", (Constants.SOLR_ENTITIES.toSet diff
          (catalogueAttributes.columns.toSet ++ Constants.NUMERICAL_COLUMNS.toSet)).size.toString),
        ("New Solr Entities (Count, Top5)",
          (catalogueAttributes.columns.toSet diff catalogueAttributesOld.columns.toSet).size.toString
            + "; " + (catalogueAttributes.columns.toSet diff catalogueAttributesOld.columns.toSet).take(5).mkString("[", ", ", "]")
        ),
        ("Old Solr Entities (Count, Top5)",
          (catalogueAttributesOld.columns.toSet diff catalogueAttributes.columns.toSet).size.toString
            + "; " + (catalogueAttributesOld.columns.toSet diff catalogueAttributes.columns.toSet).take(5).mkString("[", ", ", "]")
        ),
        ("Total L1L2 count", l1l2.count().toString),
        ("Total L1L3 count", l1l3.count().toString),
        ("Count of L1L2 that are ONLY in new catalogue", l1l2OnlyNew.count().toString),
        ("Count of L1L3 that are ONLY in new catalogue", l1l3OnlyNew.count().toString),
        ("Top 5 L1L2 that are ONLY in new catalogue",
          l1l2OnlyNew.sort(desc("count")).limit(5).select("count", "l1l2").collect()
            .map(x=> s"(${x.getLong(0)}, ${x.getString(1)})").mkString("[", ", ", "]")
        ),
        ("Top 5 L1L3 that are ONLY in new catalogue",
          l1l3OnlyNew.sort(desc("count")).limit(5).select("count", "l1l3").collect()
            .map(x=> s"(${x.getLong(0)}, ${x.getString(1)})").mkString("[", ", ", "]")
        ),
        ("Common Product count",
          (catalogueAttributesOld.select(Constants.PRODUCT_ID) intersect catalogueAttributes.select(Constants.PRODUCT_ID)).count().toString),
        ("Newly added product count",
          (catalogueAttributes.select(Constants.PRODUCT_ID) except catalogueAttributesOld.select(Constants.PRODUCT_ID)).count().toString),
        ("Deleted product count",
          (catalogueAttributesOld.select(Constants.PRODUCT_ID) except catalogueAttributes.select(Constants.PRODUCT_ID)).count().toString),
        ("Newly added brands", brandsComparison.filter(col("count_old").isNull).persist().count().toString),
        ("Old dropped brands", brandsComparison.filter(col("count").isNull).persist().count().toString),
        ("Newly added brands (Top 5)",
          brandsComparison.filter(col("count_old").isNull).select(Constants.BRAND_COLUMN,"count").sort(desc("count")).limit(5)
            .collect().map(x => s"(${x.getLong(1)}, ${x.getString(0)})").mkString("[", ", ", "]")
        ),
        ("Old dropped brands (Top 5)",
          brandsComparison.filter(col("count").isNull).select(Constants.BRAND_COLUMN,"count_old").sort(desc("count_old")).limit(5)
            .collect().map(x => s"(${x.getLong(1)}, ${x.getString(0)})").mkString("[", ", ", "]")
        )
      ).toDF("description", "values")

  }

  override def save(): Unit = {
    // coalesce(1) puts the summary in one partition, so it is written as one CSV file with a
    // header.
    DFToCSV.putDF(setOutputPath("summary_output", "Summary", taskConfigs), summary.coalesce(1), header = true)
  }

}
