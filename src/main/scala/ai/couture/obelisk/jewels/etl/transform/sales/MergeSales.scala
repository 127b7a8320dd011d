/*
 * Combines three yearly sales-master Parquet inputs into one processed sales table, typed to a
 * fixed schema. load reads the inputs into shared fields, doTransformations adds the columns each
 * year lacks, builds customer ids, aligns the columns and unions them, then normalises dates, text
 * case and region labels and fills blank AKUs. save writes the result and then clears the temp
 * workspace. The three phases must run in that order, because each one reads the DataFrames that
 * the one before it assigned.
 */
package ai.couture.obelisk.jewels.etl.transform.sales

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.jewels.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.jewels.Utils.setTempDir
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import org.apache.spark.sql.{Column, DataFrame}

/**
 * Runs as a BaseBlocks job; its phases pass data only through the private mutable fields below, so
 * a single instance handles one run at a time.
 */
object MergeSales extends ArgumentsSetterUtils with BaseBlocks {

  //temp folder used as workspace
  private val tempDir: String = setTempDir(getClass)

  /**
   * Yearly inputs; they stay null until load runs, and doTransformations reassigns each one at
   * every step.
   */
  private var sales22, sales23, sales24: DataFrame = _
  /**
   * mergedDF holds the union with re-formatted dates; finalDF is the typed, cleaned output that
   * save writes.
   */
  private var mergedDF, finalDF: DataFrame = _

  /** phase 1 */
  override def load(): Unit = {

    // Input paths come from the task config under these keys; a missing key or path makes the run
    // fail here.
    sales22 = ParquetToDF.getDF(setInputPath("sales_master22", taskConfigs))
    sales23 = ParquetToDF.getDF(setInputPath("sales_master23", taskConfigs))
    sales24 = ParquetToDF.getDF(setInputPath("sales_master24", taskConfigs))
  }

  /** phase 2 */
  override def doTransformations(): Unit = {

    // Target types for the output; the final select casts each column by name to these types, in
    // this field order, so any column not listed here is dropped.
    val updatedSchema = new StructType(
      Array(
        StructField(INVOICE_ID, StringType, nullable = true),
        StructField(STORE_ID, StringType, nullable = true),
        StructField(CUSTOMER_ACCOUNT, StringType, nullable = true),
        StructField(CUSTOMER_NAME, StringType, nullable = true),
        StructField(INVOICE_DATE, StringType, nullable = true),
        StructField(CUSTOMER_ID, StringType, nullable = true),
        StructField(SKU, StringType, nullable = true),
        StructField(PRODUCT_NAME, StringType, nullable = true),
        StructField(RRL_CODE, StringType, nullable = true),
        StructField(BASE_CODE, StringType, nullable = true),
        StructField(ARTICLE_CODE, StringType, nullable = true),
        StructField(PRODUCT_CATEGORY, StringType, nullable = true),
        StructField(CATEGORY, StringType, nullable = true),
        StructField("set_of", IntegerType, nullable = true),
        StructField(GROSS_WEIGHT, FloatType, nullable = true),
        StructField(NET_WEIGHT, FloatType, nullable = true),
        StructField(STOCK_IN_DATE, StringType, nullable = true),
        StructField(STORE_IN_DATE, StringType, nullable = true),
        StructField(METAL_TYPE, StringType, nullable = true),
        StructField(METAL_COLOR, StringType, nullable = true),
        StructField(DIAMOND_QUALITY, StringType, nullable = true),
        StructField(CONFIG_ID, StringType, nullable = true),
        StructField(SIZE, StringType, nullable = true),
        StructField(STONE_PCS, IntegerType, nullable = true),
        StructField(STONE_QUANTITY, FloatType, nullable = true),
        StructField(STONE_VALUE, FloatType, nullable = true),
        StructField(DIAMOND_PCS, IntegerType, nullable = true),
        StructField(DIAMOND_QUANTITY, FloatType, nullable = true),
        StructField(DIAMOND_VALUE, FloatType, nullable = true),
        StructField(BREAKAGE_VALUE, FloatType, nullable = true),
        StructField("min_labour_value", FloatType, nullable = true),
        StructField(SETTING_VALUE, FloatType, nullable = true),
        StructField(PLATING_VALUE, FloatType, nullable = true),
        StructField(HM_VALUE, FloatType, nullable = true),
        StructField(DCA_VALUE, FloatType, nullable = true),
        StructField(HANDLING_VALUE, FloatType, nullable = true),
        StructField(MK_AMOUNT, FloatType, nullable = true),
        StructField(WASTAGE_PURE_QUANTITY, FloatType, nullable = true),
        StructField(WASTAGE_AMOUNT, FloatType, nullable = true),
        StructField(BUYING_WASTAGE_AMOUNT, FloatType, nullable = true),
        StructField(METAL_COST, FloatType, nullable = true),
        StructField(NON_METAL_COST, FloatType, nullable = true),
        StructField(TOTAL_COST, FloatType, nullable = true),
        StructField("sales_waste_per", FloatType, nullable = true),
        StructField(WASTAGE_QUANTITY, FloatType, nullable = true),
        StructField(SALES_WASTAGE_AMOUNT, FloatType, nullable = true),
        StructField(MK_RATE, FloatType, nullable = true),
        StructField(MK_TYPE, FloatType, nullable = true),
        StructField(MK_VALUE, FloatType, nullable = true),
        StructField(MK_DISCOUNT_AMOUNT, FloatType, nullable = true),
        StructField(SALES_METAL_VALUE, FloatType, nullable = true),
        StructField(SALES_STONE_VALUE, FloatType, nullable = true),
        StructField(SALES_DIAMOND_VALUE, FloatType, nullable = true),
        StructField(DISCOUNT, FloatType, nullable = true),
        StructField(TOTAL_SALES_AMOUNT, FloatType, nullable = true),
        StructField(BUYING_COMPLEXITY, StringType, nullable = true),
        StructField(SELLING_COMPLEXITY, StringType, nullable = true),
        StructField(VENDOR_ACCOUNT, StringType, nullable = true),
        StructField(GROSS_SALE, FloatType, nullable = true),
        StructField(CORRECTED_BASE_CODE, StringType, nullable = true),
        StructField(CORRECTED_RRL_CODE, StringType, nullable = true),
        StructField(PRODUCT_CLUSTER, StringType, nullable = true),
        StructField(SUB_CLUSTER, StringType, nullable = true),
        StructField("new_article_code", StringType, nullable = true),
        StructField("new_item_description", StringType, nullable = true),
        StructField(ARTICLE, StringType, nullable = true),
        StructField(SUB_ARTICLE, StringType, nullable = true),
        StructField("stwt", FloatType, nullable = true),
        StructField("ststn", FloatType, nullable = true),
        StructField("stdmd", FloatType, nullable = true),
        StructField("stamt", FloatType, nullable = true),
        StructField("stgamt", FloatType, nullable = true),
        StructField("pcs_actual", IntegerType, nullable = true),
        StructField("pcs", IntegerType, nullable = true),
        StructField("norm_article", StringType, nullable = true),
        StructField("key", StringType, nullable = true),
        StructField(AKU, StringType, nullable = true),
        StructField("showroom", StringType, nullable = true),
        StructField(CHANNEL, StringType, nullable = true),
        StructField(CLUSTER, StringType, nullable = true),
        StructField(REGION, StringType, nullable = true),
        StructField("month", StringType, nullable = true),
        StructField("year", StringType, nullable = true)
      )
    )

    //for cols which are not present in sales_master22 but in 23 & 24
    sales22 = sales22
      .withColumn("metal_color", lit(null).cast(StringType))
      .withColumn("diamond_quality", lit(null).cast(StringType))

    // Upper-casing before replacing spaces makes the id case-insensitive, e.g. "ab cd" becomes
    // "AB_CD".
    sales22 = sales22.withColumn(CUSTOMER_NAME, upper(col(CUSTOMER_NAME)))

    sales22 =
      sales22.withColumn(CUSTOMER_NAME, regexp_replace(col(CUSTOMER_NAME), " ", "_"))

    // Builds the customer id as name_store, e.g. "AB_CD" with store "x1" gives "AB_CD_x1";
    // store_id is upper-cased only later, so the id keeps the store's original case, and concat
    // yields null if either part is null.
    sales22 = sales22.withColumn(
      CUSTOMER_ID,
      concat(col(CUSTOMER_NAME), lit("_"), col(STORE_ID))
    )

    //for cols which are not present in sales_master23 but in 22
    sales23 = sales23
      .withColumn("customer_account", lit(null).cast(StringType))
      .withColumn("diamond_value", lit(null).cast(StringType))
      .withColumn("sub_article", lit(null).cast(StringType))

    // Same customer-name normalisation as for the 2022 data, so ids match across years.
    sales23 = sales23.withColumn(CUSTOMER_NAME, upper(col(CUSTOMER_NAME)))

    sales23 =
      sales23.withColumn(CUSTOMER_NAME, regexp_replace(col(CUSTOMER_NAME), " ", "_"))

    sales23 = sales23.withColumn(
      CUSTOMER_ID,
      concat(col(CUSTOMER_NAME), lit("_"), col(STORE_ID))
    )

    // The 2024 input gets no added null columns, so it must already contain every column listed
    // below.
    sales24 = sales24.withColumn(CUSTOMER_NAME, upper(col(CUSTOMER_NAME)))

    sales24 =
      sales24.withColumn(CUSTOMER_NAME, regexp_replace(col(CUSTOMER_NAME), " ", "_"))

    sales24 = sales24.withColumn(
      CUSTOMER_ID,
      concat(col(CUSTOMER_NAME), lit("_"), col(STORE_ID))
    )

    // One shared column order for all three years; every name must exist in each frame, or the
    // select fails.
    val columns = Seq(
      INVOICE_ID,
      STORE_ID,
      CUSTOMER_ACCOUNT,
      CUSTOMER_NAME,
      CUSTOMER_ID,
      INVOICE_DATE,
      SKU,
      PRODUCT_NAME,
      RRL_CODE,
      BASE_CODE,
      ARTICLE_CODE,
      PRODUCT_CATEGORY,
      CATEGORY,
      SET_OF,
      GROSS_WEIGHT,
      NET_WEIGHT,
      STOCK_IN_DATE,
      STORE_IN_DATE,
      METAL_TYPE,
      METAL_COLOR,
      DIAMOND_QUALITY,
      CONFIG_ID,
      SIZE,
      STONE_PCS,
      STONE_QUANTITY,
      STONE_VALUE,
      DIAMOND_PCS,
      DIAMOND_QUANTITY,
      DIAMOND_VALUE,
      BREAKAGE_VALUE,
      "min_labour_value",
      SETTING_VALUE,
      PLATING_VALUE,
      HM_VALUE,
      DCA_VALUE,
      HANDLING_VALUE,
      MK_AMOUNT,
      WASTAGE_PURE_QUANTITY,
      WASTAGE_AMOUNT,
      BUYING_WASTAGE_AMOUNT,
      METAL_COST,
      NON_METAL_COST,
      TOTAL_COST,
      "sales_waste_per",
      WASTAGE_QUANTITY,
      SALES_WASTAGE_AMOUNT,
      MK_RATE,
      MK_TYPE,
      MK_VALUE,
      MK_DISCOUNT_AMOUNT,
      SALES_METAL_VALUE,
      SALES_STONE_VALUE,
      SALES_DIAMOND_VALUE,
      DISCOUNT,
      TOTAL_SALES_AMOUNT,
      BUYING_COMPLEXITY,
      SELLING_COMPLEXITY,
      VENDOR_ACCOUNT,
      GROSS_SALE,
      CORRECTED_BASE_CODE,
      CORRECTED_RRL_CODE,
      PRODUCT_CLUSTER,
      SUB_CLUSTER,
      "new_article_code",
      "new_item_description",
      ARTICLE,
      SUB_ARTICLE,
      "stwt",
      "ststn",
      "stdmd",
      "stamt",
      "stgamt",
      "pcs_actual",
      "pcs",
      "norm_article",
      "key",
      AKU,
      "showroom",
      CHANNEL,
      CLUSTER,
      REGION,
      MONTH,
      YEAR
    )

    // Selecting the same list in the same order matters because union matches columns by position,
    // not by name.
    sales22 = sales22.select(columns.map(colName => col(colName)): _*)

    sales23 = sales23.select(columns.map(colName => col(colName)): _*)

    sales24 = sales24.select(columns.map(colName => col(colName)): _*)

    // Row-wise concatenation of all three years; duplicates are kept, since union does not
    // de-duplicate.
    mergedDF = sales22
      .union(sales23)
      .union(sales24)

    // Candidate date patterns; coalesce takes the first that parses, e.g. "05-Mar-23" fails
    // "dd-MM-yy" and then parses with "dd-MMM-yy" to 5 March 2023.
    val formats =
      Seq("dd-MM-yy", "dd-MMM-yy", "dd-MM-yyyy", "dd-MMM-yyyy")

    // One parse expression per date column; a value that matches none of the formats ends up null.
    val parsedInvoiceDate = coalesce(
      formats.map(format => to_date(col(INVOICE_DATE), format)): _*
    )
    val parsedStockInDate = coalesce(
      formats.map(format => to_date(col(STOCK_IN_DATE), format)): _*
    )
    val parsedStoreInDate = coalesce(
      formats.map(format => to_date(col(STORE_IN_DATE), format)): _*
    )

    // Parsed dates go into temporary columns first, so the originals stay intact until each is
    // overwritten below.
    mergedDF = mergedDF
      .withColumn("parsed_invoice_date", parsedInvoiceDate)
      .withColumn("parsed_stock_in_date", parsedStockInDate)
      .withColumn("parsed_store_in_date", parsedStoreInDate)

    // Rewrites every date as a uniform dd-MM-yyyy string, e.g. 5 March 2023 becomes "05-03-2023",
    // then drops the helper columns.
    mergedDF = mergedDF
      .withColumn(
        INVOICE_DATE,
        date_format(col("parsed_invoice_date"), "dd-MM-yyyy")
      )
      .withColumn(
        STOCK_IN_DATE,
        date_format(col("parsed_stock_in_date"), "dd-MM-yyyy")
      )
      .withColumn(
        STORE_IN_DATE,
        date_format(col("parsed_store_in_date"), "dd-MM-yyyy")
      )
      .drop("parsed_invoice_date", "parsed_stock_in_date", "parsed_store_in_date")

    // Casting to the schema types happens here, after the union; the date columns are still
    // strings at this point.
    finalDF = mergedDF.select(updatedSchema.fields.map(f => col(f.name).cast(f.dataType)): _*)
    // Dates become real date values, month and year are recomputed from the invoice date, discount
    // is made non-negative, a leading "X." style prefix is stripped from region (e.g. "n. North"
    // becomes "North" and later "NORTH"), stock and store dates equal to 9999-12-30 become null,
    // and listed code and label columns are upper-cased. The result is staged under tempDir before
    // AKU filling.
    finalDF = finalDF
      .transform(
        ai.couture.obelisk.Utils.applyFunction(
          (c: Column) => to_date(c, "dd-MM-yyyy"),
          Seq(INVOICE_DATE, STOCK_IN_DATE, STORE_IN_DATE)
        )
      )
      .drop("month", "year")
      .withColumn("month", month(col(INVOICE_DATE)))
      .withColumn("year", year(col(INVOICE_DATE)))
      .withColumn(DISCOUNT, abs(col(DISCOUNT)))
      .withColumn(
        REGION,
        trim(regexp_replace(col(REGION), "(?i)^[a-z]\\.", ""))
      )
      .transform(
        ai.couture.obelisk.Utils.applyFunction(
          (c: Column) => when(c === "9999-12-30", lit(null)).otherwise(c),
          Seq(STOCK_IN_DATE, STORE_IN_DATE)
        )
      )
      .transform(
        ai.couture.obelisk.Utils.applyFunction(
          (c: Column) => upper(c),
          Seq(STORE_ID,
          BASE_CODE,
          RRL_CODE,
          CORRECTED_BASE_CODE,
          CORRECTED_RRL_CODE,
          ARTICLE_CODE,
          "new_article_code",
          CLUSTER,
          REGION,
          CHANNEL)
        )
      )
      .transform(
        ai.couture.obelisk.Utils.applyFunction(
          (c: Column) => upper(c),
          Seq(PRODUCT_CATEGORY,
          CATEGORY,
          METAL_TYPE,
          METAL_COLOR,
          PRODUCT_CLUSTER,
          SUB_CLUSTER,
          ARTICLE,
          SUB_ARTICLE,
          "norm_article")
        )
      )
      .transform(DataFrameUtil.persistToHDFS(tempDir + "merged"))

    // fix missing AKUs
    finalDF = finalDF.transform(fixMissingAKUs)
  }

  /** phase 3 */
  override def save(): Unit = {

    // The write comes before the delete because the merged data was staged under tempDir.
    DFToParquet.putDF(setOutputPath("processed_sales", "ProcessedSales", taskConfigs), finalDF)
    //cleaning temp folder
    HdfsUtils.delete(tempDir)
  }

  /**
   * Fills null AKUs in three steps: the first non-null AKU seen for the same store and RRL code,
   * else for the same RRL code, else a built placeholder.
   */
  private def fixMissingAKUs(data: DataFrame): DataFrame = {

    // Kept so that the final select drops the helper columns added by the joins and restores the
    // input's column order.
    val allColumns = data.columns

    // first with ignoreNulls picks one non-null AKU per group; if a group has several different
    // AKUs, which one is picked is not fixed.
    val level1Missing = data
      .groupBy(STORE_ID, RRL_CODE)
      .agg(first(AKU, ignoreNulls = true).as(s"${AKU}_1"))

    // Fallback across stores; a group whose AKUs are all null gives null here too.
    val level2Missing = data
      .groupBy(RRL_CODE)
      .agg(first(AKU, ignoreNulls = true).as(s"${AKU}_2"))

    // Left joins keep every row, but rows with a null store or RRL code find no match and fall
    // through to the placeholder. The placeholder joins its parts with "|" and skips null parts,
    // e.g. sub_cluster "RINGS", article "SOLITAIRE" and set_of 3 give
    // "##|Rings|_|Solitaire|_|Set3|_|_|_|_|Unknown"; a set_of outside 2 to 4, or null, gives "_"
    // in its place.
    data
      .join(level1Missing, Seq(STORE_ID, RRL_CODE), "left")
      .join(level2Missing, Seq(RRL_CODE), "left")
      .withColumn(
        AKU,
        coalesce(
          col(AKU),
          col(s"${AKU}_1"),
          col(s"${AKU}_2"),
          concat_ws(
            "|",
            lit("##"),
            initcap(col(SUB_CLUSTER)),
            lit("_"),
            initcap(col(ARTICLE)),
            lit("_"),
            when(col(SET_OF).between(2, 4), concat(lit("Set"), col(SET_OF)))
              .otherwise(lit("_")),
            lit("_"),
            lit("_"),
            lit("_"),
            lit("_"),
            lit("Unknown")
          )
        )
      )
      .select(allColumns.map(colName => col(colName)): _*)
  }

}
