/*
 * Works out how many products to show from each recommended brick for one user cluster, or from
 * each brick and brand pair when the widget type is "brand". It counts distinct buyers per group
 * in recent new checkouts and shares out totalProducts in proportion to those counts. setArguments
 * fills the config fields, load reads the inputs using those fields, and doTransformations builds
 * finalDistribution, which save writes out. All state lives in mutable fields, so the calls must
 * run in that order.
 */
package ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.widgets

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.Utils._
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DoubleType, IntegerType}
import org.apache.spark.sql.DataFrame
import org.apache.spark.storage.StorageLevel

/**
 * Creates the brick distribution for given number of maximum objects
 * out users interactions on products in given time interval
 * Normalize the distribution in-case of availability
 */
object GenerateBrickDistrbution extends  ArgumentsSetterUtils  with BaseBlocks {

  //Arguments
  var noOfDays: Int = _
  var totalProducts: Int = _
  /**
   * Matched against the clusterid column of the user cluster mapping, so only users of this one
   * cluster are counted.
   */
  var clusterFlag: String = _
  /**
   * Only the value "brand" changes behaviour; any other value, including the default, takes the
   * whole-catalogue path.
   */
  var widgetType: String = _
  var date: String = _

  //Data Frames
  var selectedUsers: DataFrame = _
  var productAttributes: DataFrame = _
  var recommendedBrick: DataFrame = _
  var recommendedBrands: DataFrame = _
  var idb: DataFrame = _
  var finalDistribution: DataFrame = _
  /**
   * Grouping keys for the purchaser count and the key columns of the output; brand mode adds the
   * brand name.
   */
  var cols: Array[String] = _


  /**
   * Sets all the Arguments required
   */
  override def setArguments(): Unit = {
    noOfDays = setArgument("no_of_days", 15, args = taskConfigs)
    clusterFlag = setArgument("cluster_flag", "cluster1", args = taskConfigs)
    totalProducts = setArgument("total_products", 500, args = taskConfigs)
    widgetType = setArgument("widget_type", "premium", args = taskConfigs)
    date = setArgument("date", "None", args = taskConfigs)
  }

  /**
   * Loading all data-sets into respective data-frames
   */
  override def load(): Unit = {
    selectedUsers = ParquetToDF.getDF(setInputPath("user_cluster_mapping", args = taskConfigs))
      .filter(col("clusterid") === clusterFlag)

    productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
      .select(
        Constants.STANDARD_COL_NAMES.ITEM_ID,
        Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
        Constants.STANDARD_COL_NAMES.L1CODE,
        Constants.STANDARD_COL_NAMES.L2CODE,
        Constants.STANDARD_COL_NAMES.BRANDNAME)
      .withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.PRODUCTID)

    recommendedBrick = CSVToDF.getDF(setInputPath("recommended_brick_path", args = taskConfigs))
      .select(
        Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
        Constants.STANDARD_COL_NAMES.L1CODE,
        Constants.STANDARD_COL_NAMES.L1NAME,
        Constants.STANDARD_COL_NAMES.L2CODE,
        Constants.STANDARD_COL_NAMES.L2NAME,
        Constants.STANDARD_COL_NAMES.BRICKNAME)

    // Brands are read only in brand mode; every later use of recommendedBrands sits behind the
    // same check.
    if (widgetType == "brand")
      recommendedBrands = CSVToDF.getDF(setInputPath("recommended_brand_path", args = taskConfigs))

    val (idbLatestDate, idbOldDate) = getFileLatestAndOldDate(Constants.DB_PRODUCT_INTERACTIONS_PATH, noOfDays)
    // Keeps only new checkouts with positive quantity and booked revenue and non-null user,
    // product and date, within the inclusive window from getFileLatestAndOldDate for noOfDays.
    idb = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
      .filter(
        col(Constants.STANDARD_COL_NAMES.USERID).isNotNull &&
          col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull &&
          col(Constants.STANDARD_COL_NAMES.DATE).isNotNull &&
          lower(col(Constants.STANDARD_COL_NAMES.EVENT)) === "checkout" &&
          lower(col("purchase")) === "new" &&
          col(Constants.STANDARD_COL_NAMES.QUANTITY) > 0 &&
          col("booked_rev") > 0)
      .filter(col(Constants.STANDARD_COL_NAMES.DATE).between(idbOldDate, idbLatestDate))
  }

  /**
   * Applies all the data transformations
   * Generates Distribution
   * Normalize the Distribution if availability is less
   */
  override def doTransformations(): Unit = {
    // The inner join drops products whose brick is not recommended and adds the level and brick
    // names.
    productAttributes = productAttributes
      .join(recommendedBrick, Seq(
        Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
        Constants.STANDARD_COL_NAMES.L1CODE,
        Constants.STANDARD_COL_NAMES.L2CODE), joinType = "inner")

    cols = Array(
      Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
      Constants.STANDARD_COL_NAMES.L1CODE,
      Constants.STANDARD_COL_NAMES.L1NAME,
      Constants.STANDARD_COL_NAMES.L2CODE,
      Constants.STANDARD_COL_NAMES.L2NAME,
      Constants.STANDARD_COL_NAMES.BRICKNAME)

    if (widgetType == "brand") {
      productAttributes = productAttributes.join(recommendedBrands, Seq(Constants.STANDARD_COL_NAMES.BRANDNAME), joinType = "inner")
      cols = cols ++ Array(Constants.STANDARD_COL_NAMES.BRANDNAME)
    }

    // Each group's value is the number of distinct cluster users who bought any of its products.
    // The result is persisted because several later actions reuse it.
    idb = idb
      .join(selectedUsers, Seq(Constants.STANDARD_COL_NAMES.USERID), joinType = "inner")
      .join(productAttributes, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), joinType = "inner")
      .groupBy(cols.head, cols.tail: _*)
      .agg(countDistinct(Constants.STANDARD_COL_NAMES.USERID).as("totalPurchasers"))
      .persist(StorageLevel.MEMORY_AND_DISK)

    if (widgetType == "brand") {
      // Ranks groups within each brand by buyer count, highest first; tied groups get an arbitrary
      // order.
      var rankedIdb = idb.withColumn("rank", row_number()
        .over(Window.partitionBy(Constants.STANDARD_COL_NAMES.BRANDNAME)
          .orderBy(desc("totalPurchasers"))))

      val total = rankedIdb.groupBy(Constants.STANDARD_COL_NAMES.BRANDNAME).agg(sum("totalPurchasers").as("total"))
      val totalBrands = rankedIdb.select(Constants.STANDARD_COL_NAMES.BRANDNAME).distinct().count()
      // Each brand gets an equal share, e.g. 500 products over 3 brands gives 166.67, which rounds
      // to 167.
      val productsFromEachBrand = (totalProducts.toFloat / totalBrands).round
      // A group's count is its share of the brand's buyers times the brand quota, e.g. 30 of 100
      // buyers times 167 is 50.1, which rounds to 50.
      rankedIdb = rankedIdb.join(broadcast(total), Seq(Constants.STANDARD_COL_NAMES.BRANDNAME), joinType = "inner")
        .withColumn("ratio", col("totalPurchasers").cast(DoubleType) / col("total"))
        .withColumn("productsCount", round(col("ratio") * lit(productsFromEachBrand)))

      // Number of products each brand gets in the first distribution
      val t1 = rankedIdb.filter(col("productsCount") >= 1)
      val currentDistribution = t1.groupBy(Constants.STANDARD_COL_NAMES.BRANDNAME).agg(sum("productsCount").as("totalProductsForEachBrand"))
      // Collected to the driver as brand to summed count. A brand whose groups all round to 0 is
      // absent from this map and gets no rows. If the map is empty, the reduce below throws.
      val productCount = currentDistribution.collect().map(row => row.getString(0) -> row.getDouble(1)).toMap

      // For each brand with number of products from it distribution <  productsFromEachBrand
      // fill the diff with the top ranked zero-count entries of the same brand
      finalDistribution = productCount.map { case (key, value) =>
        // A brand short of its quota tops up from its best-ranked zero-count groups. For example,
        // 165 against 167 gives a diff of 2, so two groups get 1 each.
        if (value < productsFromEachBrand) {
          val diff = productsFromEachBrand - value
          val zeroDistribution = rankedIdb.filter(col(Constants.STANDARD_COL_NAMES.BRANDNAME) === key && col("productsCount") === 0.0)
            .withColumn("rerank", row_number().over(Window.partitionBy().orderBy("rank")))
            .filter(col("rerank") <= diff)
            .withColumn("productsCount", lit(1))
            .drop("rerank")
          val nonZeroDistribution = rankedIdb.filter(col(Constants.STANDARD_COL_NAMES.BRANDNAME) === key && col("productsCount") >= 1.0)
          nonZeroDistribution.union(zeroDistribution).dropDuplicates
        }
        else
          // This branch returns the non-zero rows of every brand, not just this key. The
          // dropDuplicates in the reduce removes the repeats.
          rankedIdb.filter(col("productsCount") >= 1)
      }.reduce((df1, df2) => df1.union(df2).dropDuplicates)
    }
    else {
      // An empty partitionBy ranks all groups in one global order.
      var rankedIdb = idb.withColumn("rank", row_number()
        .over(Window.partitionBy().orderBy(desc("totalPurchasers"))))
      val total = rankedIdb.agg(sum("totalPurchasers").as("total"))
      // total has a single row, so the cross join adds the grand total to every group.
      rankedIdb = rankedIdb.crossJoin(broadcast(total))
        .withColumn("ratio", col("totalPurchasers").cast(DoubleType) / col("total"))
        .withColumn("productsCount", round(col("ratio") * lit(totalProducts)))

      // Take the top ranked entries whose productsCount = 0 and give each of them productsCount = 1
      // diff = Limit - (Total objects in distribution whose productsCount > 0)
      val totalProductsInFirstDistribution = rankedIdb.filter(col("productsCount") > 0)
        .agg(sum("productsCount")).head().getDouble(0)
      // For example, 500 requested against a first-pass sum of 490 gives 10, so the ten
      // best-ranked zero-count groups get 1 each. If rounding overshoots, diff is negative and
      // none are added.
      val diff = totalProducts - totalProductsInFirstDistribution

      val zeroDistribution = rankedIdb.filter(col("productsCount") === 0)
        .withColumn("rerank", row_number().over(Window.partitionBy().orderBy("rank")))
        .filter(col("rerank") <= diff)
        .withColumn("productsCount", lit(1))
        .drop("rerank")

      val nonZeroDistribution = rankedIdb.filter(col("productsCount") > 0)
      // union matches columns by position; both inputs come from rankedIdb, so their columns line
      // up.
      finalDistribution = nonZeroDistribution.union(zeroDistribution)
    }

    // Drops the helper columns, leaving the group keys and an integer productsCount.
    finalDistribution = finalDistribution
      .drop("totalPurchasers", "rank", "total", "ratio")
      .withColumn("productsCount", col("productsCount").cast(IntegerType))

  }

  /**
   * Saves the generated distribution to given Path
   */
  override def save(): Unit = {
    DFToCSV.putDF(setOutputPath("brick_distribution", "BrickDistribution", args = taskConfigs),
      finalDistribution)
  }
}
