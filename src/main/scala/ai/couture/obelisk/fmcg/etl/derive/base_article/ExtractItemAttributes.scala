package ai.couture.obelisk.fmcg.etl.derive.base_article

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.fmcg.etl.AttributeRules
import ai.couture.obelisk.fmcg.utils.Commons
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.{Column, DataFrame}

/**
  * This job is an effort to extract item attributes specific to FMCG industry
  * such as weight, size and pack quantity.
  */
object ExtractItemAttributes
  extends ArgumentsSetterUtils
    with BaseBlocks
  {

  private val tempDir = Commons.setTempDir(getClass)

  /**
   * Must match the default column names in deriveModArticleName and getFilteredPackDetails.
   */
  private val MOD_ARTICLE_NAME: String = "mod_" + STANDARD_COL_NAMES.ARTICLE_NAME

  /**
    * Dataframe with attributes, at article_id level
    */
  private var items: DataFrame = _
  private var itemAttributesRaw: DataFrame = _
  private var itemAttributes: DataFrame = _

  /**
    * Loads the items from parquet
        and selects the necessary columns.
    */
  def load(): Unit = {
    items = ParquetToDF.getDF(setInputPath("items_data"))
      .select(
        STANDARD_COL_NAMES.ARTICLE_ID,
        (STANDARD_COL_NAMES.ARTICLE_NAME +: STANDARD_COL_NAMES.INT_CATEGORY_COLUMNS) :+ STANDARD_COL_NAMES.BRAND_NAME: _*
      )
      //article_id should be unique
      .distinct()
      .transform(
        DataFrameUtil.persistToHDFS(s"${tempDir}items")
      )

    // distinct covers all selected columns. An article_id with differing names or categories
    // therefore stays duplicated and fails here.
    require(
      items.select(STANDARD_COL_NAMES.ARTICLE_ID).distinct().count() == items.count(),
      "Data must be unique at article level")
  }

  /**
    * Infer the necessary item attributes
    */
  def doTransformations(): Unit = {
    // Removes offers like "b1g1" or "buy 2 get 1" so their digits are not taken as pack details.
    val buyXGetXRegexp = """b(uy)?\s?\d+\s?g(et)?\s?\d+"""
    items = items
      .transform(deriveModArticleName())
      .withColumn(MOD_ARTICLE_NAME, regexp_replace(col(MOD_ARTICLE_NAME), buyXGetXRegexp, ""))
      .withColumn(MOD_ARTICLE_NAME, regexp_replace(col(MOD_ARTICLE_NAME), """(\s|\b)\d+ply""", ""))
      .filter(!col(MOD_ARTICLE_NAME).rlike(AttributeRules.getComboPackRegexp))
      .transform(DataFrameUtil.persistToHDFS(s"${tempDir}items_modded"))

    val beautyPackAttributes = items
      .transform(getFilteredPackDetails(_,
        col(STANDARD_COL_NAMES.SEGMENT) === "beauty & grooming", Option("beauty & grooming")))
      .transform(DataFrameUtil.persistToHDFS(s"${tempDir}beautyPackAttributes"))
    val proteinPackAttributes = items
      .transform(getFilteredPackDetails(_,
        col(STANDARD_COL_NAMES.SBU) === "protein", Option("protein")))
      .transform(DataFrameUtil.persistToHDFS(s"${tempDir}proteinPackAttributes"))

    val otherPackAttributes = items
      .transform(getFilteredPackDetails(_,
        col(STANDARD_COL_NAMES.SBU).isin("staples", "food grocery", "home & personal care", "vegetables", "fruits")))
      .transform(DataFrameUtil.persistToHDFS(s"${tempDir}otherPackAttributes"))
      .select(
        STANDARD_COL_NAMES.ARTICLE_ID,
        STANDARD_COL_NAMES.ARTICLE_NAME,
        STANDARD_COL_NAMES.WEIGHT,
        STANDARD_COL_NAMES.SIZE,
        STANDARD_COL_NAMES.PACK_QUANTITY
      )
      .join(beautyPackAttributes.select(STANDARD_COL_NAMES.ARTICLE_ID), Seq(STANDARD_COL_NAMES.ARTICLE_ID), "left_anti")
      .join(proteinPackAttributes.select(STANDARD_COL_NAMES.ARTICLE_ID), Seq(STANDARD_COL_NAMES.ARTICLE_ID), "left_anti")
      .transform(DataFrameUtil.persistToHDFS(s"${tempDir}otherPackAttributes2"))

    val fashionPackAttributes = items
      .transform(getFashionPackDetails(_))

    //items which are out of the four categories defined above will be ignored
    itemAttributesRaw = otherPackAttributes
      .transform(UnionFunctions.union(_, beautyPackAttributes))
      .transform(UnionFunctions.union(_, proteinPackAttributes))
      .transform(UnionFunctions.union(_, fashionPackAttributes))
      .transform(Utils.mapEmptyStringsToNull(Seq(STANDARD_COL_NAMES.WEIGHT, STANDARD_COL_NAMES.SIZE, STANDARD_COL_NAMES.PACK_QUANTITY)))
      .transform(DataFrameUtil.persistToHDFS(s"${tempDir}packAttributes"))

    // Runs on the raw strings, before value and unit are separated. The comparison uses the first
    // number of each column.
    itemAttributes = itemAttributesRaw
      .transform(
        filterOneIfEq(
          STANDARD_COL_NAMES.WEIGHT,
          STANDARD_COL_NAMES.PACK_QUANTITY,
          s"(${AttributeRules.decimal})")
      )
      .transform(
        filterOneIfEq(
          STANDARD_COL_NAMES.SIZE,
          STANDARD_COL_NAMES.PACK_QUANTITY,
          s"(${AttributeRules.decimal})")
      )
      .transform(
        filterOneIfEq(
          STANDARD_COL_NAMES.WEIGHT,
          STANDARD_COL_NAMES.SIZE,
          s"(${AttributeRules.decimal})")
      )
      .transform(DataFrameUtil.persistToHDFS(s"${tempDir}packAttributesCleaned1"))

    // Matches a plain, decimal or ranged number such as "1.5" or "2-3", then an optional space and
    // letters, case-insensitively. Values that do not match stay unchanged.
    val normalizeSpacingRegexp = "^(?i)((?:\\d+[.-])?\\d+)\\s?([a-z]+)$"

    itemAttributes = itemAttributes
      .transform(
        separateValueAndUnit(
          STANDARD_COL_NAMES.WEIGHT,
          normalizeSpacingRegexp
        )
      )
      .transform(
        separateValueAndUnit(
          STANDARD_COL_NAMES.SIZE,
          normalizeSpacingRegexp
        )
      )
      .withColumn(
        STANDARD_COL_NAMES.PACK_QUANTITY,
        regexp_extract(col(STANDARD_COL_NAMES.PACK_QUANTITY), s"(${AttributeRules.decimal})", 1).cast(DoubleType)
      )
      .filter(
        col(STANDARD_COL_NAMES.WEIGHT).isNotNull ||
          col(STANDARD_COL_NAMES.SIZE).isNotNull ||
          col(STANDARD_COL_NAMES.PACK_QUANTITY).isNotNull
      )
  }

  /**
    * Save the resulting dataframe at item_id level containing all the item attributes
    */
  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("item_attributes_raw", "ItemAttributesRaw"))(itemAttributesRaw.repartition(210))
    DFToParquet.putDF(setOutputPath("item_attributes", "ItemAttributes"))(itemAttributes.repartition(210))
    // The intermediate frames are persisted under tempDir, so it is deleted only after both
    // outputs are written.
    HdfsUtils.delete(tempDir)
  }

  /**
    * Util to put a single space between the value and the unit of an attribute, e.g. weight
    */
  private def separateValueAndUnit(attribute: String, regexp: String, replacement: String = "$1 $2", validate: Boolean = true)(data: DataFrame): DataFrame = {
    val transformed = data
      .withColumn(
        s"temp_$attribute",
        trim(regexp_replace(col(attribute), regexp, replacement))
      )

    if (validate) {
      // A normalization may only add or remove one space. A larger length change means the regexp
      // rewrote the value, and the job fails. Example: "500gm" to "500 gm" changes the length by
      // 1.
      assert(
        transformed
          .filter(
            col(attribute).isNotNull &&
              (abs(length(col(s"temp_$attribute")) - length(col(attribute))) > 1)
          )
          .count() == 0
      )
    }

    transformed
      .drop(attribute)
      .withColumnRenamed(s"temp_$attribute", attribute)
  }

  /**
    * If left and right columns carry the same number and that number occurs only once in the article name,
    * then the right column value will be voided
    */
  private def filterOneIfEq(leftAttr: String, rightAttr: String, regexp: String)(data: DataFrame): DataFrame = {
    val allColumns = data.columns
    // Voids the right column when both columns start with the same number and the article name
    // splits into at most two pieces on it, i.e. the number appears at most once. The number acts
    // as a split regex. Example: weight "500 g", pack quantity "500", name "oil 500g" gives ["oil
    // ", "g"], so pack quantity becomes null.
    data.withColumn("left_d", regexp_extract(col(leftAttr), regexp, 1))
      .withColumn("right_d", regexp_extract(col(rightAttr), regexp, 1))
      .withColumn(
        "is_eq_d",
        when(col("left_d").isNotNull
          && (col("left_d") =!= "")
          && (col("left_d") === col("right_d")), lit(true)).otherwise(lit(false)))
      .withColumn("splits_array", expr(s"split(${STANDARD_COL_NAMES.ARTICLE_NAME}, left_d)"))
      .withColumn(
        rightAttr,
        when(col("is_eq_d") && (size(col("splits_array")) <= 2), lit(null)).otherwise(col(rightAttr))
      )
      .select(allColumns.head, allColumns.tail: _*)
  }

  /**
    * Takes the column containing product name (ideally already cleaned)
    * and generates a modified product name, where
    * the digits of the brand name are removed from the first two words of the product name.
    * This makes it easy to identify reliable units/digits which are not a part of the brand name.
    */
  private def deriveModArticleName(articleNameCol: String = STANDARD_COL_NAMES.ARTICLE_NAME,
                                   brandnameCol: String = STANDARD_COL_NAMES.BRAND_NAME,
                                   newCol: String = "mod_" + STANDARD_COL_NAMES.ARTICLE_NAME)
                                  (data: DataFrame): DataFrame = {
    // Removes the brand's first digit run from the first two words only, so brand digits are not
    // read as units. Example: brand "7up", name "7up lemon 500ml" gives "up lemon 500ml". With no
    // digits in the brand the pattern is empty and the name is unchanged. A name with fewer than
    // two spaces gets a trailing space.
    data.withColumn("article_name_array", split(col(articleNameCol), """(\s|\b)+"""))
      //first two words
      .withColumn("article_slice1", substring_index(col(articleNameCol), " ", 2))
      //rest of the text
      .withColumn("article_slice2", trim(expr(s"substring($articleNameCol, length(article_slice1) + 1, 1000)")))
      .withColumn("brand_num_expr", concat_ws("|", regexp_extract(col(brandnameCol), "(\\d+)", 1)))
      .withColumn(
        newCol,
        regexp_replace(col("article_slice1"), col("brand_num_expr"), lit(""))
      )
      .withColumn(newCol, concat(col(newCol), lit(" "), col("article_slice2")))
      .drop("article_name_array", "article_slice1", "article_slice2", "brand_num_expr")
  }

  /**
    * Given the fashion data,
    * this returns a dataframe with size, weight, quantity columns.
    * The size is taken from the comma separated article name at sizeIndex,
    * the weight and quantity columns will be made empty.
    */
  private def getFashionPackDetails(data: DataFrame, sizeIndex: Int = 2): DataFrame = {
    val filteredData = data.filter(col(STANDARD_COL_NAMES.SBU) === "livesmart fashion")

    // Fails the job when there are no fashion rows.
    require(!filteredData.rdd.isEmpty())

    filteredData
      .withColumn(
        STANDARD_COL_NAMES.SIZE,
        trim(split(col(STANDARD_COL_NAMES.ARTICLE_NAME), ",")(sizeIndex))
      )
      .withColumn(STANDARD_COL_NAMES.WEIGHT, lit(""))
      .withColumn(STANDARD_COL_NAMES.PACK_QUANTITY, lit(""))
  }

  /**
    * Returns the filtered dataframe with added columns weight, size and quantity.
    *
    * @param data        input dataset containing article_id, & columns required for pack details
    * @param filterExpr  filter expression to filter the required subset of data to be extracted
    * @param applyColumn base column on which regex extractions will be applied to
    */
  private def getFilteredPackDetails(data: DataFrame, filterExpr: Column,
                                     categoryFilter: Option[String] = None,
                                     applyColumn: String = "mod_" + STANDARD_COL_NAMES.ARTICLE_NAME): DataFrame = {
    val weightRegex = AttributeRules.getWeightRegexp(categoryFilter)
    val sizeRegex = AttributeRules.getSizeRegexp(categoryFilter)
    val quantityRegex = AttributeRules.getPackQuantityRegexp(categoryFilter)

    data
      .filter(filterExpr)
      .withColumn(STANDARD_COL_NAMES.WEIGHT, regexp_extract(col(applyColumn), weightRegex, 1))
      .withColumn(STANDARD_COL_NAMES.SIZE, regexp_extract(col(applyColumn), sizeRegex, 1))
      .withColumn(STANDARD_COL_NAMES.PACK_QUANTITY, regexp_extract(col(applyColumn), quantityRegex, 1))
  }

}
