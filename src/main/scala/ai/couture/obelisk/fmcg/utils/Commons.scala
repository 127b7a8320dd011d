package ai.couture.obelisk.fmcg.utils

import ai.couture.obelisk.Utils.removeExtraSpaces
import ai.couture.obelisk.commons.io.{ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.fmcg.Constants.STANDARD_PATHS._
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.storage.StorageLevel

/**
 * commons functions for fmcg module
 *
 */
object Commons {

  val spark = SparkConfig.getSparkSession()
  import spark.implicits._

  /**
   * for setting up temp directories
   */
  val setTempDir = ai.couture.obelisk.Utils.createTempDirFunction("/data/ecomm/retailer/processed/fmcg/temp/")

  /**
   * Both quantity and amount must be positive; null fails the check.
   */
  val nonZeroSalesFilter: Column = col(TOTAL_QUANTITY) > 0 && col(NET_AMOUNT) > 0

  /**
   * extract article from article_id
   *
   * @param idColumn       article_id column
   * @param newColumn      column to assign extracted id to
   * @param startingGroups starting group digits in article_id
   * @return data with article_id extracted in new column
   */
  def extractArticleId(idColumn: String = ARTICLE_ID,
                       newColumn: String = ARTICLE_ID,
                       startingGroups: Array[String] = Array("451"),
                       validate: Boolean = true)(data: DataFrame): DataFrame = {
    // With no starting groups, both non-capturing groups match empty, so only leading zeros are
    // required before the captured part.
    val postGroup = if (startingGroups.isEmpty) "" else "\\/"
    // The pattern is anchored at both ends. With the default group it is ^(?:451)(?:\/)0+(\w+)$,
    // so "451/000123" yields "123". At least one zero must follow the slash. Ids that don't match
    // give "", which is then turned into null.
    val pattern = s"^(?:${startingGroups.mkString("|")})(?:${postGroup})0+(\\w+)$$"
    val transformed = data
      .withColumn(newColumn, regexp_extract(col(idColumn), pattern, 1))
      .transform(ai.couture.obelisk.Utils.mapEmptyStringsToNull(Seq(newColumn)))
    // This runs a Spark job and throws AssertionError if any id failed to match or was null. Pass
    // validate = false to keep those rows as null instead.
    if (validate) assert(transformed.filter(col(newColumn).isNull).rdd.isEmpty())
    transformed
  }

  /**
   * Clean Brand Names column for String mismatches
   *
   * @param brandColumn name of brand column
   * @param data        data
   * @return data with clean brand names
   */
  def cleanBrandName(brandColumn: String = BRAND_NAME)(data: DataFrame): DataFrame = data
    .withColumn(brandColumn, regexp_replace(col(brandColumn), "[()]", " "))
    .withColumn(brandColumn, regexp_replace(col(brandColumn), "['#!`]", ""))
    .withColumn(brandColumn, regexp_replace(col(brandColumn), """\&""", " and "))
    .withColumn(brandColumn, regexp_replace(col(brandColumn), "á", "a"))
    .withColumn(brandColumn, regexp_replace(col(brandColumn), "é", "e"))
    .withColumn(brandColumn, regexp_replace(col(brandColumn), "@", "a"))
    .withColumn(brandColumn, regexp_replace(col(brandColumn), "[-.+]", " "))
    .withColumn(brandColumn, regexp_replace(col(brandColumn), """\s\%""", "%"))
    .withColumn(brandColumn, regexp_replace(col(brandColumn), "\\s+", " "))
    .withColumn(brandColumn, trim(removeExtraSpaces(col(brandColumn))))

  /**
   * remove space variants of input string column
   *
   * @param e    input string column
   * @param data data
   * @return data with entity e converted to entity without space variants, considering maximum space version as standard
   */
  def removeSpaceVariants(e: String)(data: DataFrame): DataFrame = {
    val tmpColumn = e + "_tmp"
    val tmp2Column = e + "_tmp2"
    // Variants sharing the same spaceless key are ordered most-spaced first. "surfexcel" and "surf
    // excel" both map to "surf excel". On equal space counts the pick is not deterministic.
    val baseWindow = Window.partitionBy(tmpColumn).orderBy(desc_nulls_last("num_spaces"))
    val mappedEntities = data
      .select(e).distinct().na.drop()
      .withColumn(tmpColumn, regexp_replace(col(e), "\\s+", ""))
      .withColumn("num_spaces", length(regexp_replace(col(e), "[^\\s]+", "")))
      .withColumn("row", row_number().over(baseWindow))
      .withColumn(tmp2Column, when(col("row") === 1, col(e)).otherwise(lit(null)))
      .withColumn(tmp2Column, first(col(e), ignoreNulls = true).over(baseWindow))
      .select(e, tmp2Column)
    // Null values of e have no mapping row, so they stay null. Column e ends up last in the
    // schema.
    data.join(mappedEntities, Seq(e), "left").drop(e).withColumnRenamed(tmp2Column, e)
  }

  /**
   * This function generates region market map based on regions in internal data
   * and market regions in external data
   *
   * @param internalRegions region values in internal data
   * @param customMap       custom map of market and region names of external data with internal data
   */
  def generateRegionMarketMap(internalRegions: DataFrame,
                              customMap: DataFrame =
                              customExternalMarketRegionMap
                                .toDF(MARKET, REGION)): DataFrame = {
    // The market key is the lowercased region with whitespace removed, e.g. "Tamil Nadu" becomes
    // "tamilnadu". The result is persisted to disk so reuse does not recompute it.
    internalRegions.select(REGION).distinct()
      .withColumn(MARKET, regexp_replace(lower(col(REGION)), "\\s", ""))
      .transform(e => UnionFunctions.union(e, customMap))
      .distinct()
      .persist(StorageLevel.DISK_ONLY)
  }

  /**
   * loads assortment dataframe
   *
   * @param path                  path to assortment
   * @param assortmentIsInventory boolean identifying if assortment is inventory
   * @param filterNonZeroInventory filter inventory by non-zero stock quantity
   * @return assortment dataframe
   */
  def loadAssortmentDF(path: String, assortmentIsInventory: Boolean, filterNonZeroInventory: Boolean = false,
                       startDate: String = "none", endDate: String = "none"): DataFrame = {
    // Date and stock filters apply only to inventory. Otherwise startDate and endDate are ignored.
    if (assortmentIsInventory) {
      ParquetToDF.getDF(path)
        .transform(e => ai.couture.obelisk.Utils.applyDateRangeFilter(startDate, endDate)(e))
        .transform(e => if (filterNonZeroInventory) e.filter(col(TOTAL_STOCK_QUANTITY) > 0) else e)
    } else ParquetToDF.getDF(path)
  }

  /**
   * returns a sequence stores satisfying a minimum articles threshold
   *
   * @param minArticles minimum number of unique article sold
   * @param data        data
   * @return dataframe of stores satisfying a minimums articles threshold
   */
  def getValidStores(minArticles: Int)(data: DataFrame): DataFrame = {
    data.groupBy(STORE_ID)
      .agg(countDistinct(ARTICLE_ID).as("count"))
      .filter(col("count") >= minArticles).select(STORE_ID)
  }

  /**
   * returns items dataframe with the requested columns (only if inferrable from item master or store master)
   *
   * @param column  a column in item master or store master
   * @param columns any number of columns in item master or store master
   * @param data    items dataframe without requested column
   * @return dataframe with requested columns
   */
  def getColumns(column: String, columns: String*)(data: DataFrame): DataFrame = {

    // only requires article id and/or store id in data
    val allColumnsToGet = (column +: columns).diff(data.columns)
    // Requested columns already in data are not reloaded or overwritten, and no master is read.
    if (allColumnsToGet.isEmpty) return data

    val items = ParquetToDF.getDF(ITEM_MASTER)
    val stores = ParquetToDF.getDF(STORE_MASTER)
    val baseItems = ParquetToDF.getDF(BASE_ITEM_MASTER)
      .select(ARTICLE_ID, BASE_ARTICLE_ID, TOTAL_VARIANTS)

    val loadFromItems = items.columns.intersect(allColumnsToGet)
    val loadFromStores = stores.columns.intersect(allColumnsToGet)
    val loadFromBaseItems = baseItems.columns.intersect(allColumnsToGet)

    val unableToInfer = allColumnsToGet diff (loadFromItems ++ loadFromStores ++ loadFromBaseItems)
    assert(unableToInfer.isEmpty, s"Unable to infer columns [${unableToInfer.mkString(", ")}] from items or stores")

    var transformed = data

    if (loadFromItems.nonEmpty)
      // Items and stores use inner joins, so rows without a master entry are dropped. Base items
      // use a left join and keep them.
      transformed = transformed.join(items.select(ARTICLE_ID, loadFromItems: _*), Seq(ARTICLE_ID))

    if (loadFromStores.nonEmpty)
      transformed = transformed.join(stores.select(STORE_ID, loadFromStores: _*), Seq(STORE_ID))

    if (loadFromBaseItems.nonEmpty) {
      transformed = transformed.join(baseItems.select(ARTICLE_ID, loadFromBaseItems: _*), Seq(ARTICLE_ID), "left")
      // A missing base article id falls back to "b#" plus the article id, e.g. "123" becomes
      // "b#123".
      if (loadFromBaseItems contains BASE_ARTICLE_ID) transformed = transformed.withColumn(BASE_ARTICLE_ID,
        when(col(BASE_ARTICLE_ID).isNull, concat(lit("b#"), col(ARTICLE_ID))).otherwise(col(BASE_ARTICLE_ID)))
    }

    transformed
  }

  /**
   * returns data with non zero values for provided `applyTo` columns
   *
   * @param applyTo columns to apply non zero filter to
   * @param data    data
   * @return data with non zero values in the available `applyTo` columns
   */
  def filterNonZeroSales(applyTo: Array[String] = Array(NET_AMOUNT, TOTAL_QUANTITY))
                        (data: DataFrame): DataFrame = {
    // At least one applyTo column must exist. An empty applyTo makes reduce throw.
    require(applyTo.map(data.columns.contains).reduce(_ || _), "data must contain at least one of `applyTo` columns")
    // Present columns are combined with AND. Null values fail > 0, so those rows are dropped.
    val nonZeroCondition = applyTo.map(c => (c, data.columns.contains(c)))
      .filter(e => e._2).map(e => col(e._1) > 0).reduce(_ && _)
    data.filter(nonZeroCondition)
  }

  /**
   * apply region fix map to regions in data
   *
   * @param apply to apply region fix or not
   * @param data  dataframe with region
   * @return dataframe with fixed regions
   */
  def applyRegionFixMap(apply: Boolean = true)(data: DataFrame): DataFrame =
    // Regions missing from the map look up to null, and coalesce keeps the original value.
    if (apply) data.withColumn(REGION, coalesce(typedLit(REGION_STATE_FIX_MAP).apply(col(REGION)), col(REGION)))
    else data

  /**
   * maps brand names between internal and external data using a manually created Map
   *
   * @param extToInt     if true maps external to internal data, else internal to external
   * @param mapOneToOne  also include 1-1 mappings whose `int_brand_name` and `ext_brand_name` differ
   * @param data         external/internal data with brand_name column
   * @return data with mapped brand_name
   */
  def mapManuallyMappedBrands(extToInt: Boolean = true, mapOneToOne: Boolean = true)
                             (data: DataFrame): DataFrame = {
    val mappedBrandName = s"_mapped_$BRAND_NAME"
    // This guards against overwriting an existing column with the temporary mapped name.
    require(!data.columns.contains(mappedBrandName))
    val columnMapper = if (extToInt) Seq(mappedBrandName, BRAND_NAME) else Seq(BRAND_NAME, mappedBrandName)
    val manualBrandMap = ParquetToDF.getDF(MANUAL_BRAND_MAP)
      .withColumn("count_int", count("*").over(Window.partitionBy(EXT_BRAND_NAME)))
      .withColumn("count_ext", count("*").over(Window.partitionBy(INT_BRAND_NAME)))
    // Identical one-to-one pairs are left out because mapping them would change nothing.
    val onetoOneMap = manualBrandMap.filter(col(INT_BRAND_NAME) =!= col(EXT_BRAND_NAME) &&
      col("count_int") === 1 && col("count_ext") === 1)
    // Many-to-many pairs keep an arbitrary single internal name per external name. Only the
    // ext-to-int map uses them.
    val manyIntToManyExtMap = manualBrandMap.filter(col("count_int") > 1 && col("count_ext") > 1)
      .dropDuplicates(Seq(EXT_BRAND_NAME))

    // Each external name here maps to exactly one internal name, so the ext-to-int direction is
    // unambiguous. The same holds one-to-one for tmpDF2 in the int-to-ext direction.
    val tmpDF1 = manualBrandMap.filter(col("count_int") === 1 && col("count_ext") > 1)
      .union(manyIntToManyExtMap)
    val oneIntToManyExtMap = if (mapOneToOne) tmpDF1.union(onetoOneMap) else tmpDF1
    val tmpDF2 = manualBrandMap.filter(col("count_ext") === 1 && col("count_int") > 1)
    val oneExtToManyIntMap = if (mapOneToOne) tmpDF2.union(onetoOneMap) else tmpDF2

    // Renaming puts the source-side name in BRAND_NAME as the join key. Each key appears at most
    // once, so the left join never multiplies rows.
    val brandMapDF = (if (extToInt) oneIntToManyExtMap else oneExtToManyIntMap)
      .select(INT_BRAND_NAME, EXT_BRAND_NAME).toDF(columnMapper: _*).select(BRAND_NAME, mappedBrandName)
    // Unmapped brands keep their own name, and the final select restores the input column order.
    data.join(broadcast(brandMapDF), Seq(BRAND_NAME), "left")
      .withColumn(mappedBrandName, when(col(mappedBrandName).isNull, col(BRAND_NAME)).otherwise(col(mappedBrandName)))
      .drop(BRAND_NAME).withColumnRenamed(mappedBrandName, BRAND_NAME).select(data.columns.map(col): _*)
  }

  /**
   * map non-english characters of a string column to english ones
   *
   * @param e    input column
   * @param data dataframe
   * @return data with column having non-english characters mapped
   */
  def mapNonEnglishChars(e: String)(data: DataFrame): DataFrame =
    // The + collapses runs, so "ÿÿ" becomes a single "y".
    data.withColumn(e, trim(regexp_replace(col(e), "ÿ+", "y")))
      .withColumn(e, trim(regexp_replace(col(e), "(è|é)+", "e")))
      .withColumn(e, trim(regexp_replace(col(e), "(á|â)+", "a")))

  /**
   * Create In-house mapping of common brand name variants
   */
  private def createBrandVariants(e: String)(data: DataFrame): DataFrame = {

    // (IF_CONDITION, FIND, REPLACE)
    val variantRules: Seq[Seq[String]] = Seq(
      Seq("surf excel", "surf excel", "surf srf excel excl exl"),
      Seq("thirumala", "thirumala", "thirumala tirumala")
    )
    // Each rule must be (condition regex, find regex, replace).
    require(variantRules.map(_.length == 3).reduce(_ && _))
    // Rules apply in order. The condition is an unanchored regex match, and the added words become
    // extra alternatives for removal from article names.
    variantRules.foldLeft(data)((df, rule) =>
      df.withColumn(e, when(col(e).rlike(rule.head), regexp_replace(col(e), rule(1), rule(2)))
        .otherwise(col(e))))
  }

  /**
   * Remove brand names and corresponding variants from article names
   *
   * @param doCreateBrandVariants append the variants of brand names already present in data
   */
  def removeBrandVariantsFromName(articleNameCol: String = ARTICLE_NAME,
                                  brandnameCol: String = BRAND_NAME,
                                  newCol: String = ARTICLE_NAME,
                                  doCreateBrandVariants: Boolean = true)
                                 (data: DataFrame): DataFrame =

    // Only the first three space-separated words are searched for brand words; the rest of the
    // name is appended back unchanged. Brand "surf excel" becomes "(surf)|(excel)", so "surf excel
    // matic liquid" gives "matic liquid". The substring call is 1-based and starts at the
    // separating space, which trim removes. Characters past that offset plus 1000 are dropped.
    data.transform(df => if (doCreateBrandVariants) createBrandVariants(brandnameCol)(df) else df)
      .withColumn("article_slice1", substring_index(col(articleNameCol), " ", 3))
      .withColumn("article_slice2", trim(expr(s"substring($articleNameCol, length(article_slice1) + 1, 1000)")))
      .withColumn("brand_expr", regexp_replace(col(brandnameCol), "(?i)([^a-z0-9\\s-'])", "(\\\\s|\\\\$1)?"))
      .withColumn("brand_expr", regexp_replace(col("brand_expr"), "(?i)\\'s?", "('s|s|\\\\ss\\\\s)?"))
      .withColumn("brand_expr", regexp_replace(col("brand_expr"), "(?i)-", "(-|\\\\s)?"))
      .withColumn("brand_expr", concat(lit("("), col("brand_expr"), lit(")")))
      .withColumn("brand_expr", regexp_replace(col("brand_expr"), "\\s+", ") ("))
      .withColumn("brand_expr", split(col("brand_expr"), "\\s+"))
      .withColumn("brand_expr", concat_ws("|", col("brand_expr")))
      .withColumn(newCol, regexp_replace(col("article_slice1"), col("brand_expr"), lit("")))
      .withColumn(newCol, trim(removeExtraSpaces(
        concat(col(newCol), lit(" "), col("article_slice2")))))
      .drop("article_slice1", "article_slice2", "brand_expr")

  /**
   * custom assortment is calculated based on threshold provided in configuration
   *
   * @param assortmentSize          assortment size for configured depth level
   * @param categoryHierarchyDistDF total distributed process with total products
   * @param distributionLevel       distribution or hierarchy level
   * @param categoryLevel           product hierarchy level
   */
  def calculateAssortmentMaxThreshold(assortmentSize: DataFrame,
                                      categoryHierarchyDistDF: DataFrame,
                                      distributionLevel: Array[String],
                                      categoryLevel: Array[String]): DataFrame = {
    // This is an inner join on the distribution columns. Fraction 0.12 with 10 products rounds to
    // 1, which is raised to 2. A result of 0 stays 0.
    assortmentSize.join(categoryHierarchyDistDF, distributionLevel)
      .withColumn(MAX_THRESHOLD, round(col(FRACTION) * col(TOTAL_PRODUCTS)).cast(IntegerType)) // rounds-off `fraction` value
      .withColumn(MAX_THRESHOLD, when(col(MAX_THRESHOLD) === 1, lit(2)).otherwise(col(MAX_THRESHOLD))) // `max_threshold` should be greater than 1
      .select((distributionLevel ++ categoryLevel :+ MAX_THRESHOLD).map(col): _*)
  }
}
