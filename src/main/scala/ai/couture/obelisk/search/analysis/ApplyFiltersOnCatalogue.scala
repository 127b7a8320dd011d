/*
 * Builds, for each ground-truth query, the list of catalogue product ids whose attributes match
 * that query's values. load reads three parquet inputs. doTransformations then joins cleaned
 * interaction descriptions into the catalogue and flattens the ground-truth columns it shares with
 * the catalogue into strings. It turns each row into a Spark SQL filter through a UDF, runs every
 * filter against the catalogue from the driver and pairs the results with queries. The mutable
 * fields carry state between calls, so load, doTransformations and save must run in that order.
 */
package ai.couture.obelisk.search.analysis

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{array, col, concat_ws, expr, regexp_replace, to_json, trim, udf}
import org.apache.spark.sql.types.{ArrayType, DataType, StringType}

object ApplyFiltersOnCatalogue extends ArgumentsSetterUtils with BaseBlocks{

  var catalogDF: DataFrame = _
  var groundTruthDF: DataFrame = _
  var productInteractionDF:DataFrame = _
  var cleanedDF:DataFrame =_
  var filterDF: DataFrame = _
  var finalDF: DataFrame = _

  // for parsing the json in spark
  val mapper = new ObjectMapper()
  // Registering the Scala module lets readValue return Scala Map and List types instead of Java
  // collections.
  mapper.registerModule(DefaultScalaModule)

  def load(): Unit = {
    catalogDF = ParquetToDF.getDF(setInputPath("catalogue_dataframe_path"))
    groundTruthDF = ParquetToDF.getDF(setInputPath("groundtruth_dataframe_path"))
    productInteractionDF = ParquetToDF.getDF(setInputPath("product_interaction_dataframe_path"))
  }

  // UDF to generate filter expression for each row of ground truth dataset
  def generateFilterExprUDF(typeMap: Map[String, DataType], common_cols: Array[String]): UserDefinedFunction = {

  /**
   * Each key yields an OR group of case-insensitive substring regex matches, and the groups are
   * ANDed; e.g. {"k":["red","null"]} gives (LOWER(c) RLIKE '.*red.*' OR c IS NULL).
   */
  def andCondition(colName: String, tokenMap: Map[String, List[String]]): String = {
    tokenMap.map { case (key, tokenList) =>
      val orConditions = tokenList.map { token =>
        val safeToken = token.toLowerCase
        if (safeToken == "null") s"$colName IS NULL"
        else s"LOWER($colName) RLIKE '.*$safeToken.*'"
      }
      s"(${orConditions.mkString(" OR ")})" // Multiple tokens for the same key are ORed
    }.mkString(" AND ")
  }

  /**
   * A value spelled null in any case becomes an IS NULL test; anything else is a case-insensitive
   * equality.
   */
  def equalCondition(colName: String, value: String): String = {
    if (value.toLowerCase == "null") s"$colName IS NULL"
    else s"LOWER($colName) = '${value.toLowerCase}'"
  }

  /**
   * For array columns, EXISTS is true when any element equals the lowercased value.
   */
  def containsCondition(colName: String, value: String): String = {
    if (value.toLowerCase == "null") s"array_contains($colName, NULL)"
    else s"EXISTS($colName, x -> LOWER(x) = '${value.toLowerCase}')" // For arrays
  }

  /**
   * Values arrive in common_cols order, because colIndex is used to look up each column's name and
   * type.
   */
  val function = (columnsValues: Seq[String]) => {

    def columnCondition(columnValue: String, colIndex: Int): Option[String] = {
      if (columnValue != null && columnValue.trim.nonEmpty) {
        val colName = common_cols(colIndex)
        val columnType = typeMap.getOrElse(colName, StringType)
        // Empty pieces are dropped, so "a,,b" gives a and b, and a value of only commas produces
        // no condition.
        val values = columnValue.split(",").map(_.trim).filter(_.nonEmpty)

        // The token column holds JSON written by to_json in doTransformations; if parsing fails
        // the column silently contributes no condition.
        if (columnType == StringType && colName == "normalized_open_tokens") {
          // Special handling for a specific StringType column
          // Replace single quotes with double quotes for valid JSON parsing
          val jsonStringCorrected = columnValue.replace("'", "\"")
          val parsedMapOpt = try {
            Some(mapper.readValue(jsonStringCorrected, classOf[Map[String, List[String]]]))
          } catch {
            case _: Exception => None
          }

          parsedMapOpt.map { tokenMap =>
            andCondition(colName, tokenMap)
          }

        } else if (columnType == StringType) {
          // Handle regular StringType columns
          val conditions = values.map(value => equalCondition(colName, value))
          if (conditions.nonEmpty) Some(conditions.mkString(" OR ")) else None

        } else if (columnType == ArrayType(StringType, true)) {
          // Handle ArrayType columns
          val conditions = values.map(value => containsCondition(colName, value))
          if (conditions.nonEmpty) Some(conditions.mkString(" OR ")) else None

        } else {
          None
        }
      } else {
        None
      }
    }

    val columnConditions = columnsValues.zipWithIndex.flatMap { case (columnValue, colIndex) =>
      columnCondition(columnValue, colIndex)
    }

    // E.g. color "red,blue" gives "(LOWER(color) = 'red' OR LOWER(color) = 'blue')"; with no
    // conditions at all, 1 = 1 matches every catalogue row.
    if (columnConditions.nonEmpty) {
      columnConditions.map(cond => s"($cond)").mkString(" AND ")
    } else {
      "1 = 1" // No conditions, return a tautology
    }
  }
  udf(function)
}

  def doTransformations(): Unit = {
    // drop point_id in product interaction dataset
    productInteractionDF = productInteractionDF.drop("point_id")

    // normalize product descriptions and join product interaction data with catalog
    productInteractionDF = productInteractionDF.withColumn("productDescription", trim(regexp_replace(regexp_replace(col("productDescription"),"[^\\w\\s]", " "),"\\s+", " ")))
    // The inner join keeps only catalogue items that have interaction rows. The description is
    // renamed so it becomes a shared column with the ground truth.
    catalogDF = catalogDF.join(productInteractionDF, Seq("colorGroup_string"), "inner").
      drop(productInteractionDF("colorGroup_string"))
    catalogDF = catalogDF.withColumnRenamed("productDescription", "normalized_open_tokens")

    // Only columns present in both frames drive the filters.
    val common_cols = catalogDF.columns.intersect(groundTruthDF.columns)
    val base_output_path = setOutputPath("ground_truth_analysis_base_path","/tmp")

    // Array values are joined with commas and single quotes are stripped, since the filter builder
    // wraps each value in single quotes.
    cleanedDF = common_cols.foldLeft(groundTruthDF) { (tempDF, colName) =>
      if (colName != "normalized_open_tokens") {
        tempDF.withColumn(colName, concat_ws(",", col(colName)))
          .withColumn(colName, regexp_replace(col(colName), "'", ""))

      } else {
        tempDF
      }
    }
    // The token column is serialised to JSON so the UDF receives it as a string.
    cleanedDF = cleanedDF.withColumn("normalized_open_tokens", to_json(col("normalized_open_tokens")))

    cleanedDF = cleanedDF.transform(DataFrameUtil.persistToHDFS(s"$base_output_path/temp/cleanedDF"))

    // The catalogue's schema decides per column whether equality or array containment is
    // generated.
    val typeMap = common_cols.map { colName =>
      colName -> catalogDF.schema(colName).dataType
    }.toMap

    filterDF = cleanedDF.withColumn("filter_expr", generateFilterExprUDF(typeMap,common_cols)(array(common_cols.map(col): _*)))
    filterDF = filterDF.transform(DataFrameUtil.persistToHDFS(s"$base_output_path/temp/filterDF"))

    // Filters are collected to the driver and each runs as its own catalogue job, keeping at most
    // 100000 ids.
    val finalFilters = filterDF.select("filter_expr").collect().map(_.getString(0))
    val i = 1
    val productIDS: Array[Array[String]] =
      finalFilters.map(filterString => catalogDF.filter(expr(filterString)).limit(100000).select("colorGroup_string").collect().map(_.getString(0)))

    val queries = groundTruthDF.select("query").collect().map(_.getString(0))
    val spark = SparkConfig.getSparkSession
    import spark.implicits._
    // Queries and id lists are paired by position; zip stops at the shorter array.
    finalDF = queries.zip(productIDS).map {
      case (query, productID) => (query, productID)
    }.toSeq.toDF("query", "expected_products")
    finalDF = finalDF.transform(DataFrameUtil.persistToHDFS(s"$base_output_path/temp/finalDF"))
    // Joining on query brings back open_tokens; a query repeated in the ground truth multiplies
    // its rows.
    finalDF = finalDF.join(groundTruthDF.select("query","open_tokens"), Seq("query"))
  }

  /**
   * Writes under the same base path as the temp copies, defaulting to /tmp.
   */
  def save():Unit ={
    val base_output_path = setOutputPath("ground_truth_analysis_base_path","/tmp")
    DFToParquet.putDF(s"$base_output_path/cleanedDF")(cleanedDF)
    DFToParquet.putDF(s"$base_output_path/filterDF")(filterDF)
    DFToParquet.putDF(s"$base_output_path/finalDF")(finalDF)
  }

}
