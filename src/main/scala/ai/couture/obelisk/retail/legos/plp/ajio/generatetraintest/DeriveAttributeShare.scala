/*
 * Builds click-share features per cluster, similar group and product for a training day and a test
 * day, then adds each live product's price decile and discount, and writes the two sets as
 * parquet. setArguments works out every date from the test date. load reads products, daily
 * discounts, GA interactions and live products into the object's fields. doTransformations
 * flattens the attribute columns and runs generateAttributeShare, then
 * generatePriceDiscountFeatures, once per split. The steps share state only through these vars, so
 * each one needs the earlier ones to have run.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.sql.DataFrameFunctions
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_
import ai.couture.obelisk.retail.legos.plp.ajio.Utils
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{broadcast, col, concat, first, lit, ntile, sum}
import org.apache.spark.sql.types.{DoubleType, IntegerType}
import org.apache.spark.sql.{DataFrame, functions}

object DeriveAttributeShare extends ArgumentsSetterUtils with BaseBlocksRevised {

  /**
   * Interactions from gaDataLoadStartDate onward, with a clusterId column in both the clustered
   * and the global layout.
   */
  var gaProductInteractions: DataFrame = _

  var discountPerDay: DataFrame = _
  var productAttrLegosFNL: DataFrame = _
  var attributeAffinityTrain: DataFrame = _
  var attributeAffinityTest: DataFrame = _

  var liveProdsTrain: DataFrame = _
  var liveProdsTest: DataFrame = _
  /**
   * Relative to test day T (the testDate argument), this is T-1; trainDataDate below is T-3.
   */
  var twoDayBeforePLPRankingIsShownDate: String = _
  var trainDataDate: String = _

  var clusteringAlgoName: String = _
  var gaDataLoadStartDate: String = _
  var oneDayBeforePLPRankingIsShownDate: String = _
  var historicalNdays: Int = _
  var numMonthsOfGADataToLoad: Int = _
  /**
   * Picks the clustered GA source; when false, every row is put into the single cluster
   * "cluster0".
   */
  var isClustered: Boolean = _
  /**
   * Product columns whose values get a share feature; each one becomes an affinityBy<name> column.
   */
  var attributes: Array[String] = _

  /**
   * Null values pass through unchanged, so the later lower() also sees null instead of failing.
   */
  val removeSpecialChars = functions.udf((p: String) => if (p != null) p.replaceAll(Constants.REGEX_PATTERN.SPECIAL_CHARS, "") else p)

  /**
   * Contains the set arguments clause to set the parameters
   */
  override def setArguments(): Unit = {
    // Falls back to the date stored under the ranking init key when taskConfigs has no testDate.
    oneDayBeforePLPRankingIsShownDate = setArgument(
      "testDate",
      HdfsUtils.getObject[String](LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString, args = taskConfigs)
    // One day back from the test day; this is the end of the test interaction window.
    twoDayBeforePLPRankingIsShownDate = DateTimeUtil.getOldDateFromHere(
      1,
      oneDayBeforePLPRankingIsShownDate,
      "yyyy-MM-dd")

    historicalNdays = setArgument(
      "historicalNdays",
      3, args = taskConfigs)

    isClustered = setArgument(
      "isClustered",
      false, args = taskConfigs)

    clusteringAlgoName = setArgument(
      "clusteringAlgoName",
      "AjioGlobalRanking", args = taskConfigs)

    numMonthsOfGADataToLoad = setArgument(
      "numMonthsOfGADataToLoad",
      3, args = taskConfigs)

    // Lower bound for loading GA rows, counted back numMonthsOfGADataToLoad months; the daily
    // windows in generateAttributeShare must lie after it or they come out empty.
    gaDataLoadStartDate = DateTimeUtil.getOldMonthDateFromHere(
      numMonthsOfGADataToLoad,
      twoDayBeforePLPRankingIsShownDate,
      "yyyy-MM-dd")

    // two days before, as 1 day before data is used for testing in load()
    trainDataDate = DateTimeUtil.getOldDateFromHere(
      2,
      twoDayBeforePLPRankingIsShownDate,
      "yyyy-MM-dd")

    // Defaults to brand name alone, giving one feature column.
    attributes = setArgument(
      "attributeFeatures",
      Array(Constants.STANDARD_COL_NAMES.BRANDNAME), args = taskConfigs)
  }

  /**
   * Contains the load clause to load the data frames for further transformations
   */
  override def load(): Unit = {
    // These columns must exist in the products data; select fails on any unknown attribute name.
    val requiredColumnsFromProductAttr = Seq(Constants.STANDARD_COL_NAMES.ITEM_ID,
      Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL) ++ attributes
    // Rows without a similar group are dropped, since every share is computed inside a group;
    // dropDuplicates keeps one arbitrary row per product.
    productAttrLegosFNL = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
      .na.drop(Seq(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL))
      .select(requiredColumnsFromProductAttr.head, requiredColumnsFromProductAttr.tail: _*)
      .withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.PRODUCTID)
      .dropDuplicates(Seq(Constants.STANDARD_COL_NAMES.PRODUCTID))

    discountPerDay = ParquetToDF.getDF("/data/ecomm/ajio/processed/DiscountPerDay")
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID,
        Constants.STANDARD_COL_NAMES.DATE,
        Constants.STANDARD_COL_NAMES.DISCOUNT,
        Constants.STANDARD_COL_NAMES.PRICE)

    // Both branches yield the same columns, so later code can always group by clusterId.
    gaProductInteractions = if (isClustered) {
      ParquetToDF.getDF(Utils.gaClusterPathPLP)
        .where(col(Constants.STANDARD_COL_NAMES.DATE) >= gaDataLoadStartDate)
    } else {
      // keeping the data format and columns same for both global and clustered data
      ParquetToDF.getDF(Utils.gaGlobalPathPLP)
        .where(col(Constants.STANDARD_COL_NAMES.DATE) >= gaDataLoadStartDate)
        .withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))
    }

    // Products live on trainDataDate (T-3), the day the train features describe.
    liveProdsTrain = ParquetToDF.getDF(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
      .filter(col(Constants.STANDARD_COL_NAMES.DATE) === trainDataDate)
      .select(col(Constants.STANDARD_COL_NAMES.ITEM_ID).as(Constants.STANDARD_COL_NAMES.PRODUCTID))
      .distinct.na.drop

    // Products live on the test day T itself.
    liveProdsTest = ParquetToDF.getDF(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
      .filter(col(Constants.STANDARD_COL_NAMES.DATE) === oneDayBeforePLPRankingIsShownDate)
      .select(col(Constants.STANDARD_COL_NAMES.ITEM_ID).as(Constants.STANDARD_COL_NAMES.PRODUCTID))
      .distinct.na.drop
  }

  /**
   * Contains all the transformations clause as a pipeline of transformations
   */
  override def doTransformations(): Unit = {
    // Turns each attribute column into a (name, value) row per product, then lower-cases and
    // strips values so that spellings differing only in case or symbols are counted together.
    val pivotedProductAttrLegosFNL = productAttrLegosFNL.transform(
      DataFrameFunctions.unpivot(Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME,
        Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE,
        attributes))
      .na.drop(Seq(Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE))
      .withColumn(Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE,
        functions.lower(removeSpecialChars(col(Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE))))

    // Both splits use PLP clicks per day; they differ only in the dates taken from the fields.
    attributeAffinityTrain = generateAttributeShare("train",
      Constants.STANDARD_COL_NAMES.PLPClicksPerDay, pivotedProductAttrLegosFNL)
      .transform(generatePriceDiscountFeatures("train"))

    attributeAffinityTest = generateAttributeShare("test",
      Constants.STANDARD_COL_NAMES.PLPClicksPerDay, pivotedProductAttrLegosFNL)
      .transform(generatePriceDiscountFeatures("test"))
  }

  /**
   * Contains the save clause where all the save actions are done, if any.
   */
  override def save(): Unit = {
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/attributeFeatureTrain"
      , attributeAffinityTrain)
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/attributeFeatureTest"
      , attributeAffinityTest)

  }

  /**
   * Returns one row per cluster, group and product, with an affinityBy column for each attribute
   * holding the share of clicks its value won in that group over the last historicalNdays days.
   */
  def generateAttributeShare(of: String,
    forInteraction: String,
    pivotedProductAttrLegosFNL: DataFrame): DataFrame = {

    // between is inclusive, so historicalNdays=3 covers trainDataDate-2 to trainDataDate for train
    // (T-5 to T-3) and T-3 to T-1 for test.
    var data = of match {
      case "train" => gaProductInteractions
        .filter(col(forInteraction) > 0 && col(Constants.STANDARD_COL_NAMES.DATE)
          .between(DateTimeUtil.getOldDateFromHere(historicalNdays - 1, trainDataDate, "yyyy-MM-dd"),
            trainDataDate))
        .na.fill(0L, Seq(forInteraction))
      case "test" => gaProductInteractions
        .filter(col(forInteraction) > 0 && col(Constants.STANDARD_COL_NAMES.DATE)
          .between(DateTimeUtil.getOldDateFromHere(historicalNdays - 1,
            twoDayBeforePLPRankingIsShownDate,
            "yyyy-MM-dd"),
            twoDayBeforePLPRankingIsShownDate))
        .na.fill(0L, Seq(forInteraction))
      // Any other split name is rejected here, while generatePriceDiscountFeatures treats every
      // non-"train" value as test.
      case _ => throw new IllegalArgumentException()
    }

    // An inner join, so clicks on products with no attribute row, or with a null value, are not
    // counted in any total.
    data = data.join(pivotedProductAttrLegosFNL, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID))

    // Example: in one group, brand a has 30 clicks and brand b has 10, so the total is 40; a's
    // products get 0.75 and b's products get 0.25.
    val totalsDf = data.groupBy(Constants.STANDARD_COL_NAMES.CLUSTERID,
      Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
      Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME)
      .agg(sum(forInteraction).as("total"))

    // After the pivot there is one row per cluster, group and product, with one "affinityBy<attribute>"
    // column per attribute holding the share of the product's own value. Missing cells are filled with 0.
    data = data.groupBy(Constants.STANDARD_COL_NAMES.CLUSTERID,
      Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
      Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME,
      Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE)
      .agg(sum(forInteraction).as(forInteraction))
      .join(broadcast(totalsDf),
        Seq(Constants.STANDARD_COL_NAMES.CLUSTERID,
          Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
          Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME))
      .withColumn("fraction",
        functions.when(col("total") > 0.0, col(forInteraction) / col("total").cast(DoubleType))
          .otherwise(lit(0.0)))
      .join(pivotedProductAttrLegosFNL
        .select(Constants.STANDARD_COL_NAMES.PRODUCTID,
          Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
          Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME,
          Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE),
        Seq(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
          Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME,
          Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE))
      .withColumn(Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME,
        concat(lit("affinityBy"), col(Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME)))
      .groupBy(Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
        Constants.STANDARD_COL_NAMES.PRODUCTID)
      .pivot(Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME)
      .agg(first("fraction"))
      .na.fill(0L)

    // Every product of a group gets the shares of its own values, 0 where they are absent. Groups
    // with no interactions in the window have no row here, so their products drop out.
    totalsDf.select(Constants.STANDARD_COL_NAMES.CLUSTERID,
        Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
      .distinct
      .join(productAttrLegosFNL
        .select(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
          Constants.STANDARD_COL_NAMES.PRODUCTID),
        Seq(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL))
      .join(data, Seq(Constants.STANDARD_COL_NAMES.CLUSTERID,
        Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
        Constants.STANDARD_COL_NAMES.PRODUCTID), "left")
      .na.fill(0L)
  }

  /**
   * Curried so it can be passed to DataFrame.transform; df is the output of
   * generateAttributeShare.
   */
  def generatePriceDiscountFeatures(of: String)(df: DataFrame): DataFrame = {

    // Only clusters present in df are used, so the cross join below adds no unused cluster rows.
    val clusters = df.select(Constants.STANDARD_COL_NAMES.CLUSTERID)
      .distinct

    // A right join keeps every live product, even one without attributes; its similar group is
    // null and it cannot match df later.
    val (xdate, liveProductsDf) = if (of == "train")
      (trainDataDate, productAttrLegosFNL
        .join(liveProdsTrain, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "right"))
    else
      (oneDayBeforePLPRankingIsShownDate, productAttrLegosFNL
        .join(liveProdsTest, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "right"))

    // An inner join with that day's discounts, so a live product with no discount row on xdate
    // drops out.
    var dicountDf = liveProductsDf
      .join(discountPerDay
        .withColumn(Constants.STANDARD_COL_NAMES.DISCOUNT,
          col(Constants.STANDARD_COL_NAMES.DISCOUNT).cast(IntegerType))
        .filter(col(Constants.STANDARD_COL_NAMES.DATE) === xdate)
        .select(Constants.STANDARD_COL_NAMES.PRICE,
          Constants.STANDARD_COL_NAMES.DISCOUNT,
          Constants.STANDARD_COL_NAMES.PRODUCTID),
          Seq(Constants.STANDARD_COL_NAMES.PRODUCTID))

    // ntile(10) splits each group by ascending price into buckets 1 to 10; the bucket then
    // replaces the raw price column.
    dicountDf = dicountDf
      .withColumn(Constants.STANDARD_COL_NAMES.PRICEBUCKET,
        ntile(10)
          .over(Window.partitionBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
            .orderBy(functions.asc(Constants.STANDARD_COL_NAMES.PRICE))))
      .drop(Constants.STANDARD_COL_NAMES.PRICE)
      .withColumnRenamed(Constants.STANDARD_COL_NAMES.PRICEBUCKET,
        Constants.STANDARD_COL_NAMES.PRICE)
      //Hack to take care of cluster-less data
      .crossJoin(broadcast(clusters))

    // An inner join on product, cluster and group, so only products that have both share features
    // and a price bucket remain.
    df.join(dicountDf, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID,
        Constants.STANDARD_COL_NAMES.CLUSTERID,
        Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL))
  }
}
