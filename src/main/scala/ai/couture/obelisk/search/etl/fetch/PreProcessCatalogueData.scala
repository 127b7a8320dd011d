/*
 * Filters a raw product catalogue down to in-stock, approved rows and drops rejected or
 * regex-matched columns. It then strips HTML entities and tags from every string and string-array
 * column, can rebuild the two category-path columns, and writes the result as parquet partitioned
 * by vertical. State lives in object fields: setArguments fills the thresholds, load fills
 * rawData, and doTransformations derives processedData, htmlTags and allRemovableCols. save and
 * test then read those fields, so the calls need that order. test checks the output against
 * configured minimum counts and the expected column set.
 */
package ai.couture.obelisk.search.etl.fetch

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.commons.utils.arrayutil.Array1D
import ai.couture.obelisk.search.{Constants => search_constants}
import ai.couture.obelisk.commons.{
  Constants => common_constants
}
import org.apache.spark.sql.functions.{col, _}
import org.apache.spark.sql.types.{ArrayType, StringType}

import scala.collection.mutable.WrappedArray

object PreProcessCatalogueData extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * rawData is only read by doTransformations; processedData is reassigned at each step and is the
   * value that save and test see.
   */
  var rawData, processedData: org.apache.spark.sql.DataFrame = _
  var catalogueAttributesCount, productCount, brandsCount, l1l2categoriesCount, l1l3categoriesCount: Int = _
  var formatCategoriesFlag: Boolean = _
  override def setArguments(): Unit = {
    // Each threshold falls back to the shown default when taskConfigs has no such key; test
    // compares the counts against these values.
    catalogueAttributesCount = setArgument("min_catalogue_attributes_count",100)(implicitly, taskConfigs)
    productCount = setArgument("min_product_count",400000)(implicitly, taskConfigs)
    brandsCount = setArgument("min_brands_count",3500)(implicitly, taskConfigs)
    l1l2categoriesCount = setArgument("min_l1l2_categories_count",70)(implicitly, taskConfigs)
    l1l3categoriesCount = setArgument("min_l1l3_categories_count",300)(implicitly, taskConfigs)
    formatCategoriesFlag = setArgument("format_categories_flag", false)(implicitly, taskConfigs)
  }

  def load(): Unit = {
    // Any exception from the parquet read, not only a format mismatch, sends the same path to the
    // JSON reader, which parses multi-line records into twice the common partition count.
    rawData = try{
      ParquetToDF.getDF(setInputPath("catalogue_data",taskConfigs))
    } catch{
      // Fall back to JSON when the catalogue is not readable as parquet
      case _ : Exception => val inputPath = setInputPath("catalogue_data",taskConfigs)
        JsonToDF.getDF(inputPath, repartition = true, numPartitions = 2*common_constants.NUM_PARTITIONS, multiLine = true)
    }
  }

  private var htmlTags : Seq[String] = Seq()
  private var allRemovableCols : Seq[String] = Seq()
  private val substitutions = Seq(("&amp;", "&"), ("&nbsp;", " "), ("&emsp;", " "),
    (common_constants.REGEX_PATTERN.HTML_TAG, " "))
  def doTransformations(): Unit = {

    // Rows without a product id are always removed; the stock and approval filter is added only
    // when both columns exist, so catalogues lacking either keep all rows with an id.
    var f = col(search_constants.PRODUCT_ID).isNotNull
    val allColumns = rawData.columns
    if (allColumns.contains("stockPresent") && allColumns.contains("status")) {
      // Skip out of stock and unapproved products
      f = f && col("stockPresent") === true && (col("status") === "approved")
    }
    // Taking only the in-stock products to process
    processedData = rawData
      .filter(f)
      .transform(DataFrameUtil.persistToHDFS(null, search_constants.SEARCH_ARCHIVE_PATH))
    // Column names are lowercased before matching, so the regex must be written in lowercase to
    // catch mixed-case names.
    val unnecessaryColumns = allColumns
      .filter(_.toLowerCase.matches(search_constants.ENTITY_FILTER_REGEX))
    // Kept in a field because test treats these columns as expected absences when comparing
    // against META_ENTITIES.
    allRemovableCols = search_constants.REJECTED_ENTITIES ++ unnecessaryColumns
    processedData = processedData
      .drop(allRemovableCols:_*)
      .transform(DataFrameUtil.persistToHDFS(null, search_constants.SEARCH_ARCHIVE_PATH))

    // Each string column is scanned twice: first to collect on the driver the distinct HTML tags
    // its values contain, then to rewrite it with the substitutions.
    processedData.columns.foreach(column => {
      processedData.schema(column).dataType match {
        case (StringType) => {
          htmlTags ++= processedData.select(column).na.drop().distinct()
            .rdd.map(row => {
            common_constants.REGEX_PATTERN.HTML_TAG.r.findAllIn(row.getString(0)).toList
          }).collect().flatten.toSeq
          // The replacements run in sequence, so "&amp;nbsp;" first becomes "&nbsp;" and then a
          // space.
          for( sub <- substitutions) {
            processedData = processedData.withColumn(column, regexp_replace(col(column), sub._1, sub._2))
          }
        }
        // String-array columns are exploded to gather tags, and the same substitution list is
        // applied element-wise; other column types pass through untouched.
        case ArrayType(StringType, _) => {
          htmlTags ++= processedData.select(explode(col(column))).na.drop().distinct()
            .rdd.map(row => {
            common_constants.REGEX_PATTERN.HTML_TAG.r.findAllIn(row.getString(0)).toList
          }).collect().flatten.distinct.toSeq
          processedData = processedData.withColumn(column,
            Array1D.strReplaceInArray(substitutions)(col(column)))
        }
        case _ =>
      }
    })
    processedData.transform(DataFrameUtil.persistToHDFS(null, search_constants.SEARCH_ARCHIVE_PATH))
    // When enabled, the UDF returns a pair that is unpacked into the L1L2 and L1L3 columns before
    // the helper column is dropped.
    if (formatCategoriesFlag) {
      processedData = processedData.withColumn("categories",
        formatCategories(l1Tokens)(col(search_constants.L1L2_CATEGORY), col(search_constants.L1L3_CATEGORY)))
        .withColumn(search_constants.L1L2_CATEGORY, col("categories")("_1"))
        .withColumn(search_constants.L1L3_CATEGORY, col("categories")("_2"))
        .drop("categories")
    }
    // Only keeping the listed verticals, the rest become OtherVerticals
    processedData = processedData.withColumn("l1_name",
      when(col("l1_name").isin("Beauty", "Electronics", "Fashion","Groceries","Home & Lifestyle"), col("l1_name")).otherwise(lit("OtherVerticals")))
  }

  def save(): Unit = {
    val spark = ai.couture.obelisk.commons.io.SparkConfig.getSparkSession()
    import spark.implicits._
    // Tags gathered across all columns may repeat, so they are deduplicated and coalesced into a
    // single CSV file.
    DFToCSV.putDF(setOutputPath("html_tags", "HTMLTags", taskConfigs), htmlTags.toDF("html_tags").distinct().coalesce(1))

    // Repartitioning on l1_name puts each vertical's rows in one task, so each l1_name directory
    // is written by a single task, which splits files at 100000 records.
    processedData
      .repartition(col("l1_name"))
      .write
      .partitionBy("l1_name")
      .option("maxRecordsPerFile", 100000)
      .parquet(setOutputPath("processed_catalogue", "ProcessedCatalogueData", taskConfigs))

    val aggFun = search_constants.MULTI_VALUE_COLUMNS.map(c => expr(s"collect_set($c) as $c"))
  }

  override def test(): Unit = {
    // Brands are counted as distinct exploded elements when the column is a string array,
    // otherwise as distinct values.
    val brands = if (processedData.schema(search_constants.BRAND_COLUMN).dataType == ArrayType(StringType)){
      processedData.select(explode(col(search_constants.BRAND_COLUMN))).dropDuplicates().count()
    } else
      processedData.select(col(search_constants.BRAND_COLUMN)).dropDuplicates().count()

    // Each pair holds a pass condition and the message reported on failure; T6 and T7 explode the
    // category columns, so those must be arrays.
    val testCases: Array[(Boolean, String)] =
      Array((processedData.columns.length > catalogueAttributesCount,
        s"#T1: Catalogue has less then 150 columns(${processedData.columns.length})"),
        (processedData.dropDuplicates(search_constants.PRODUCT_ID).count() >= productCount,
          s"#T2: Catalogue has lesser products (${processedData.dropDuplicates(search_constants.PRODUCT_ID).count()})"),
        (brands >= brandsCount,
          s"#T3: Catalogue has lesser Brands (${brands})"),
        (search_constants.META_ENTITIES.toSet.diff(allRemovableCols.toSet).diff(processedData.columns.toSet).isEmpty,
          "#T4: Some expected Meta attributes are missing from what was seen earlier. Need to verify if it will disrupt the corpus generation." +
            "Else update META_ENTITIES and (REJECTED_ENTITIES or SOLR_ENTITIES) in conf file accordingly.: " + search_constants
            .META_ENTITIES.toSet.diff(allRemovableCols.toSet).diff(processedData.columns.toSet).mkString("[", ", ", "]")),
        (processedData.columns.toSet.diff(search_constants.META_ENTITIES.toSet ++ allRemovableCols.toSet).isEmpty,
          "#T5: Some attributes are added in current catalogue which was never seen before (META_ENTITIES). " +
            "Needs review and modifications in META_ENTITIES and (REJECTED_ENTITIES or SOLR_ENTITIES or ENTITY_FILTER_REGEX) in conf file accordingly.: " + processedData.columns.toSet.
              diff(search_constants.META_ENTITIES.toSet ++ allRemovableCols.toSet).mkString("[", ", ", "]")),
        (processedData.select(explode(col(search_constants.L1L2_CATEGORY))).dropDuplicates().count() >= l1l2categoriesCount,
          s"#T6: Has too less L1L2 Categories (${processedData.select(explode(col(search_constants.L1L2_CATEGORY))).dropDuplicates().count()})"),
        (processedData.select(explode(col(search_constants.L1L3_CATEGORY))).dropDuplicates().count() >= l1l3categoriesCount,
          s"#T7: Has too less L1L3 Categories (${processedData.select(explode(col(search_constants.L1L3_CATEGORY))).dropDuplicates().count()})"))

    runTestCases(testCases)
  }
  /**
   * Lowercase on purpose: category names are lowercased before being looked up here.
   */
  private val l1Tokens = Array( "men", "junior boys", "girls", "junior girls", "boys", "home & kitchen", "women",
    "toys & baby care", "infants", "tech")
  /**
   * Example: L1L2L3 ["Men","Men Shirts","Casual Shirts"] and L1L3 ["Casual Shirts"] give L1L2
   * ["Men","Men Shirts"], L1 ["Men"], L2 ["Men Shirts"], L3 ["Casual Shirts"]. The result is
   * (["Men - Shirts"], ["Men - Casual Shirts"]). With no L1 match both arrays are empty.
   */
  private def formatCategories(l1Tokens: WrappedArray[String]) =
    udf((L1L2L3: WrappedArray[String], L1L3: WrappedArray[String]) => {

      // The set difference removes duplicates and loses the original ordering.
      val L1L2 = (L1L2L3.toSet diff L1L3.toSet).toArray
      val L1 = L1L2.filter(x => l1Tokens.contains(x.toLowerCase)) // filter L1 from L1> L2 category
      var L2 = (L1L2 diff L1).filter(!_.matches(common_constants.REGEX_PATTERN.IS_NUM_ONLY))
      val L3 = L1L3.filter(!_.matches(common_constants.REGEX_PATTERN.IS_NUM_ONLY)).toArray
      // Numeric-only names are dropped first, so L2 can end up empty and then takes the L3 names.
      if (L2.isEmpty) L2 = L3 // if l2 is empty fill with l3
      var l1l2 = Array.empty[String]
      var l1l3 = Array.empty[String]

      for (l1 <- L1) {
        // startsWith is case-sensitive, so a prefix differing only in case gets the "l1 - x" form
        // instead of having its prefix split off.
        l1l2 ++= L2.map(x => if (x.startsWith(l1)) x.substring(0, l1.length) + s" -${x.substring(l1.length)}" else s"$l1 - $x")
        l1l3 ++= L3.map(x => if (x.startsWith(l1)) x.substring(0, l1.length) + s" -${x.substring(l1.length)}" else s"$l1 - $x")
      }

      (l1l2, l1l3)
    })

}
