/*
 * Flattens the catalogue attributes table into one row per product, attribute name and value, and
 * writes that long table partitioned by attribute name. It also writes base-36 codes for every
 * product id and, per attribute, how many distinct products carry each value. The `load`,
 * `doTransformations` and `save` methods share state through the object's mutable DataFrame
 * fields, so they must run in that order. `test` checks the transposed output against the loaded
 * input.
 */
package ai.couture.obelisk.search.etl.fetch

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions.union
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.search.Constants
import org.apache.spark.sql.expressions.{UserDefinedFunction, Window}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, functions}

object TransposeCatalogueAttributes extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Stays null until `load` or `doTransformations` assigns it. `save` and `test` read what
   * `doTransformations` left here.
   */
  var catalogueAttributesData, transposeCatalogueAttributes, productCodes, hardFilterValueCounts: DataFrame = _

  /**
   * An empty `partitionBy` ranks all rows in one partition, ordered by the column's value, so
   * codes follow sort order and start at rank 1. `repartition(220)` spreads the result out again.
   */
  def encodeColumn(df: DataFrame, column: String): DataFrame = {
    df.withColumn("rank", row_number().over(Window.partitionBy().orderBy(column)))
      .withColumn("product_code", encodeBase36(col("rank")))
      .drop("rank").repartition(220)
  }

  // Encodes a positive rank in base 36, left-padded with '0' to at least 4 characters
  val encodeBase36: UserDefinedFunction = functions.udf((rank: Int) => {
    var encoded_string: String = ""
    var num = rank
    // Digits come out least significant first. For example, 37 gives index 1 (37 % 36), then index
    // 1 again (1 % 36), so two characters are built before the reverse.
    while (num > 0) {
      encoded_string += Constants.charSetBase36(num % 36)
      num = num / 36
    }
    // Padding is appended before the reverse, so the `'0'`s end up in front. Rank 37 becomes "00"
    // followed by two copies of `charSetBase36(1)`. A rank of zero or less skips the loop and
    // yields "0000".
    encoded_string.padTo(4, '0').reverse
  })

  override def load(): Unit = {
    catalogueAttributesData = ParquetToDF
      .getDF(setInputPath("catalogue_attributes", taskConfigs))
      .select(Constants.SOLR_ENTITIES.head, Constants.SOLR_ENTITIES.tail: _*)
      .drop(Constants.NUMERICAL_COLUMNS: _*)
  }

  override def doTransformations(): Unit = {
    // Taken before the columns are flattened and cast, so the joined hierarchy columns keep their
    // original types.
    val catalogueHierarchyAttributes = catalogueAttributesData.select(Constants.TRANSPOSE_REQUIRED_ATTRIBUTES.head, Constants.TRANSPOSE_REQUIRED_ATTRIBUTES.tail: _*).dropDuplicates()
    val singleArrayValueColNames =
      catalogueAttributesData.schema.fields
        .filter(_.dataType.isInstanceOf[org.apache.spark.sql.types.ArrayType]).map(_.name)
    catalogueAttributesData =
      singleArrayValueColNames.foldLeft(catalogueAttributesData)((memoDF, colName) => {
        memoDF.withColumn(
          colName,
          when(col(colName).isNull, null)
            .otherwise(concat_ws("myDelimiter", col(colName)))
        )
      })
    // The `stack` expression needs every value expression to have the same type, so every column
    // becomes a string.
    catalogueAttributesData =
      catalogueAttributesData.columns.foldLeft(catalogueAttributesData)((memoDF, colName) => {
        memoDF.withColumn(
          colName,
          col(colName).cast(org.apache.spark.sql.types.StringType)
        )
      })
    // Unpivot every column except the product id into (attributename, attributevalue) rows
    val cols = catalogueAttributesData.columns.filterNot(_.equals(Constants.PRODUCT_ID))
    var arg = "stack(" + cols.length + ","
    cols.indices.foreach(i => {
      arg += "'" + cols(i) + "'" + ",`" + cols(i) + "`,"
    })
    arg = arg.take(arg.length - 1)
    arg += ") as (attributename, attributevalue)"
    // The left join keeps every unpivoted row and adds the original hierarchy columns. A product
    // with several distinct hierarchy rows multiplies its rows.
    val completeTransposeCatalogueAttributes = catalogueAttributesData
      .select(col(Constants.PRODUCT_ID), expr(arg))
      .join(catalogueHierarchyAttributes, Seq(Constants.PRODUCT_ID), "left")
    // One output row per array element.
    val arrayTransposeCA = completeTransposeCatalogueAttributes
      .where(col("attributename").isin(singleArrayValueColNames: _*))
      .withColumn("attributevalue", explode(split(col("attributevalue"), "myDelimiter")))
    // `dropDuplicates` removes repeated elements, such as the same value listed twice in an array.
    // `persist` is used because this result feeds the L2 rows, the write, the product codes, the
    // counts and `test`.
    transposeCatalogueAttributes = union(arrayTransposeCA,
      completeTransposeCatalogueAttributes.filter(!col("attributename").isin(singleArrayValueColNames: _*)))
      .dropDuplicates
      // Drop empty values; numerical attributes keep only values containing at least one letter
      .filter(
        col("attributevalue").isNotNull
          && length(col("attributevalue")).>(0)
          && (!col("attributename").isin(Constants.NUMERICAL_COLUMNS: _*) ||
          col("attributevalue").rlike(ai.couture.obelisk.commons.Constants.REGEX_PATTERN.ATLEAST_ONE_ALPHABET))
      ).persist

    // Keeps the text between ": " and " - ", so "A: B - C" becomes "B". Values without ": " are
    // dropped.
    val transposeCatalogueL2Attribute = transposeCatalogueAttributes.filter(col("attributename") === Constants.L1L2_CATEGORY)
      .drop("attributename")
      .withColumn("attributevalue", split(col("attributevalue"), ": ").getItem(1))
      .withColumn("attributevalue", split(col("attributevalue"), " - ").getItem(0))
      .filter(col("attributevalue").isNotNull).distinct
      .withColumn("attributename", lit("l1l2_category"))

    transposeCatalogueAttributes = union(transposeCatalogueAttributes, transposeCatalogueL2Attribute)

    // Partitioning by `attributename` puts each attribute's rows in its own directory.
    DFToParquet.putDF(
      setOutputPath(
        "transpose_catalogue_attributes",
        "TransposedCatalogueAttributesWithHierarchy",
        taskConfigs
      ),
      transposeCatalogueAttributes,
      Array("attributename")
    )

    productCodes = encodeColumn(transposeCatalogueAttributes.select(Constants.PRODUCT_ID).distinct, Constants.PRODUCT_ID)

    // Counts distinct products per value, then sums those counts per attribute. For example, red
    // with 3 products and blue with 2 gives a total of 5, and a product carrying both values
    // counts twice.
    val dataset = transposeCatalogueAttributes
      .groupBy("attributename", "attributevalue")
      .agg(functions.countDistinct(Constants.PRODUCT_ID).cast(org.apache.spark.sql.types.IntegerType).as("product_count"))
      .groupBy("attributename")
      .agg(functions.sum("product_count").cast(org.apache.spark.sql.types.IntegerType).as("total"),
        functions.collect_list(functions.struct("product_count", "attributevalue")).as("attributevalues"))
    // The millisecond timestamp gives each run its own path under the archive.
    val s = Constants.SEARCH_ARCHIVE_PATH + "Transpose" + System.currentTimeMillis()
    // The grouped result goes through `persistToHDFS` at that path, then is exploded back to one
    // row per value, with the attribute's total repeated on each row.
    hardFilterValueCounts = dataset.transform { df =>
      DataFrameUtil.persistToHDFS(s, df)
    }
      .select(functions.col("attributename"), functions.col("total"), functions.explode(functions.col("attributevalues")).as("av_struct"))
      .select(functions.col("attributename"), functions.col("total"), functions.col("av_struct.attributevalue").as("attributevalue"), functions.col("av_struct.product_count").as("product_count"))
  }

  /**
   * This writes the fields filled by `doTransformations`, which must have run first.
   */
  override def save(): Unit = {
    DFToParquet
      .putDF(setOutputPath("product_codes", "ProductCodes", taskConfigs), productCodes)
    DFToParquet
      .putDF(
        setOutputPath(
          "hard_filter_value_counts",
          "HardFilterValueCounts",
          taskConfigs), hardFilterValueCounts
      )
  }

  /**
   * Keeps the text before the first ":" of each entry and removes duplicates, so ["A:B", "A:C"]
   * gives ["A"].
   */
  val getL1Names: UserDefinedFunction = udf((arr: Seq[String]) => {
    arr.map(s => s.split(":")(0)).distinct
  })

  /**
   * Each case pairs a condition with the message passed to `runTestCases`. T3 expects every
   * non-numerical SOLR entity to appear as an attribute name.
   */
  override def test(): Unit = {
    val solrEntitiesNotCovered = Constants.SOLR_ENTITIES.toSet
      .diff(Constants.NUMERICAL_COLUMNS.toSet)
      .diff(transposeCatalogueAttributes.select("attributename").distinct.collect.map(row => row.getString(0)).toSet)
    var testCases = Array(
      (transposeCatalogueAttributes.columns.length == 5, "#T1: Output Columns incorrect"),
      (transposeCatalogueAttributes.dropDuplicates(Constants.PRODUCT_ID).count() == catalogueAttributesData.dropDuplicates(Constants.PRODUCT_ID).count(), "#T2: Output Rows incorrect."),
      (solrEntitiesNotCovered.isEmpty, "#T3: Some Attributes (SOLR entities) are missing: " + solrEntitiesNotCovered.mkString("[", ", ", "]")),
      (transposeCatalogueAttributes.filter(!(size(col(Constants.L1L2_CATEGORY)).>(0) && size(col(Constants.L1L2_CATEGORY)).<(51))).count() == 0, "#T4: Abnormal L1L2 Categories Size"),
      (transposeCatalogueAttributes.filter(!(size(col(Constants.L1L3_CATEGORY)).>(0) && size(col(Constants.L1L3_CATEGORY)).<(51))).count() == 0, "#T5: Abnormal L1L3 Categories Size"),
      (transposeCatalogueAttributes.count() == transposeCatalogueAttributes.na.drop().count(), "#T6: Some N.A. values present")
    )
    // Adds one null check per output column.
    transposeCatalogueAttributes.columns.foreach(c => {
      testCases :+= (transposeCatalogueAttributes.filter(col(c).isNull).count() == 0, "#T7: col: " + c + " contains nulls")
    })
    runTestCases(testCases)
  }
}
