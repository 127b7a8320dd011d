/*
 * Declares the Spark schemas for the ETL's tables. Two raw input layouts use the source files'
 * header labels verbatim and type every column, totals included, as strings. A year-to-date sales
 * layout and an analysis layout use the shared standard column-name constants instead. Only the
 * analysis layout has numeric (double) columns.
 */
package ai.couture.obelisk.fmcg.etl

import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES._
import org.apache.spark.sql.types._

object TableCatalogs {

  /**
   * Column order is Article and Title, then the five hierarchy levels, Brand_ID and the three
   * totals. The labels must match the source headers exactly, including the double space before "/
   * Base Unit". Totals are strings, so numeric casting has to happen after loading.
   */
  val ITEM_MASTER_SCHEMA_1: StructType = StructType(Seq(
    StructField("Article", StringType, nullable = true),
    StructField("Title", StringType, nullable = true),
    StructField("Article Hierarchy SBU", StringType, nullable = true),
    StructField("Article Hierarchy Segment", StringType, nullable = true),
    StructField("Article Hierarchy Family", StringType, nullable = true),
    StructField("Article Hierarchy Class", StringType, nullable = true),
    StructField("Article Hierarchy Brick", StringType, nullable = true),
    StructField("Brand_ID", StringType, nullable = true),
    StructField("Total Sales Quantity  / Base Unit [A=A1+A2]", StringType, nullable = true),
    StructField("Total Net Sales Without Tax (F=F1+F2)", StringType, nullable = true),
    StructField("Total Adjusted Gross Margin (J=J1+J2)", StringType, nullable = true)
  ))

  /**
   * Has the same eleven columns as ITEM_MASTER_SCHEMA_1, but the hierarchy levels and Brand_ID
   * come before Article and Title. When a schema is applied by position, using the wrong variant
   * would put values under the wrong names.
   */
  val ITEM_MASTER_SCHEMA_2: StructType = StructType(Seq(
    StructField("Article Hierarchy SBU", StringType, nullable = true),
    StructField("Article Hierarchy Segment", StringType, nullable = true),
    StructField("Article Hierarchy Family", StringType, nullable = true),
    StructField("Article Hierarchy Class", StringType, nullable = true),
    StructField("Article Hierarchy Brick", StringType, nullable = true),
    StructField("Brand_ID", StringType, nullable = true),
    StructField("Article", StringType, nullable = true),
    StructField("Title", StringType, nullable = true),
    StructField("Total Sales Quantity  / Base Unit [A=A1+A2]", StringType, nullable = true),
    StructField("Total Net Sales Without Tax (F=F1+F2)", StringType, nullable = true),
    StructField("Total Adjusted Gross Margin (J=J1+J2)", StringType, nullable = true)
  ))

  /**
   * Has one row per calendar month, store and article, with the same three string totals as the
   * item master. It has no hierarchy or brand columns.
   */
  val SALES_MASTER_SCHEMA: StructType = StructType(Seq(
    StructField("Calendar Year/Month", StringType, nullable = true),
    StructField("StoreID", StringType, nullable = true),
    StructField("StoreName", StringType, nullable = true),
    StructField("Article", StringType, nullable = true),
    StructField("Title", StringType, nullable = true),
    StructField("Total Sales Quantity  / Base Unit [A=A1+A2]", StringType, nullable = true),
    StructField("Total Net Sales Without Tax (F=F1+F2)", StringType, nullable = true),
    StructField("Total Adjusted Gross Margin (J=J1+J2)", StringType, nullable = true)
  ))

  /**
   * Names come from STANDARD_COL_NAMES rather than raw labels. Nullability is left at
   * StructField's default of true. Quantity, amount and margin are still strings here.
   */
  val SALES_MASTER_YTD_SCHEMA: StructType = StructType(
    Seq(
      StructField(SBU, StringType),
      StructField(SEGMENT, StringType),
      StructField(FAMILY, StringType),
      StructField(CLASS, StringType),
      StructField(BRICK, StringType),
      StructField(BRAND_NAME, StringType),
      StructField(ARTICLE_ID, StringType),
      StructField(ARTICLE_NAME, StringType),
      StructField(STORE_ID, StringType),
      StructField(STORE_NAME, StringType),
      StructField(TOTAL_QUANTITY, StringType),
      StructField(NET_AMOUNT, StringType),
      StructField(MARGIN, StringType)
    )
  )

  /**
   * Holds seven string dimension columns followed by nine DoubleType metric columns.
   */
  val ANALYSIS_FRACTION_SCHEMA: StructType = StructType(Seq(
    StructField(BRAND_NAME,            StringType),
    StructField(SBU,                   StringType),
    StructField(SEGMENT,               StringType),
    StructField(FAMILY,                StringType),
    StructField(CLASS,                 StringType),
    StructField(BRICK,                 StringType),
    StructField(REGION,                StringType),
    StructField(EXT_REVENUE,           DoubleType),
    StructField(REVENUE,               DoubleType),
    StructField(TOTAL_REVENUE,         DoubleType),
    StructField(TOTAL_EXT_REVENUE,     DoubleType),
    StructField(REVENUE_FRACTION,      DoubleType),
    StructField(EXT_REVENUE_FRACTION,  DoubleType),
    StructField(JS_DIVERGENCE,         DoubleType),
    StructField(SIMILARITY,            DoubleType),
    StructField(POT_IMPROV,            DoubleType)
  ))

}
