/*
 * Builds a CSV of display attributes for the products in one store-level PLP ranking for a given
 * date. setArguments resolves the date, paths and flags, and sets skipTask when that ranking
 * folder is missing. load, doTransformations and save each do nothing when skipTask is set. load
 * fills the object's DataFrame fields from parquet. doTransformations keeps only ranked products,
 * attaches category names either by brick id or from per-date per-product details, and renames
 * columns to display headers, which save writes as one partition.
 */
package ai.couture.obelisk.retail.usecases.plp

import ai.couture.obelisk.commons.Constants.DB_PRODUCT_INTERACTIONS_PATH
import ai.couture.obelisk.commons.Constants.{
  BRICK_DETAILS_LEGOS_PATH,
  PRODUCTS_IMAGE_URLS_PATH,
  PRODUCTS_LEGOS_PATH,
  STANDARD_COL_NAMES
}
import ai.couture.obelisk.commons.io.{
  ArgumentsSetterUtils,
  DFToCSV,
  HdfsUtils,
  ParquetToDF
}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.DateTimeUtil.{
  getFutureDateFromHere,
  getOldDateFromHere
}
import ai.couture.obelisk.retail.usecases.HyperParams.PLPRecommendationConstants.{
  AJIO_BRICK_DETAILS_LEGOS_PATH,
  UC_PRODUCT_RELEVANCE_RANKING_INIT_
}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, _}
/**
 * The phases share state only through these vars, so they depend on running in the order
 * setArguments, load, doTransformations, save.
 */
object ReformatProductAttributes
    extends ArgumentsSetterUtils
    with BaseBlocks {

  // input
  var dateWhenPLPRankingIsShown: String = ""
  /**
   * Raw argument value; the literal "None" means the ranking date is derived rather than given.
   */
  var testDate: String = ""
  var oneWeekOldDate: String = ""
  var singletonClusteringAlgoName: String = ""
  var store: String = ""
  var productAttributes, brickDetails, imageurls, mrpdiscount, soldProductStats,
      resultPLP: DataFrame = _
  var plpRankingsAndAttributes: DataFrame = _
  var inventoryHistory, interactionsDB, ajioBrickDetails: DataFrame = _
  var PLPRankingHistoryPath: String = ""
  var baseDir: String = ""
  var skipTask: Boolean = false
  var useBrickDetailsInferredFromAjioRelevanceFilesForDate: Boolean = false
  /**
   * Length in days of the discount averaging window, set in setArguments with a default of 30.
   */
  var numHistoricalDays: Int = _

  override def setArguments(): Unit = {
    // With no date given, getFutureDateFromHere is called with 2 and the stored init object's
    // string, formatted yyyy-MM-dd.
    testDate = setArgument("dateWhenPLPRankingIsShown", "None")
    dateWhenPLPRankingIsShown =
      if (testDate == "None")
        getFutureDateFromHere(
          2,
          HdfsUtils.getObject(UC_PRODUCT_RELEVANCE_RANKING_INIT_).toString,
          "yyyy-MM-dd"
        )
      else testDate
    baseDir = setArgument("baseDir", s"/data/ecomm/ajio/processed")

    // Built from the resolved date, so the date must be settled before this path is formed.
    PLPRankingHistoryPath =
      s"$baseDir/PLPHistory/$dateWhenPLPRankingIsShown/StoreLevelPLPRanking"

    store = setArgument("store", "rilfnl")

    useBrickDetailsInferredFromAjioRelevanceFilesForDate = setArgument(
      "useBrickDetailsInferredFromAjioRelevanceFilesForDate",
      false
    )
    numHistoricalDays = setArgument("numHistoricalDays", 30)

    // The existence of the ranking folder alone decides whether every later phase runs.
    if (HdfsUtils.existPath(PLPRankingHistoryPath)) skipTask = false
    else {
      skipTask = true
      println("Could not find Legos output. Skipping task")
    }
  }

  override def load(): Unit = {
    if (!skipTask) {

      productAttributes = ParquetToDF
        .getDF(PRODUCTS_LEGOS_PATH)
        .withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.PRODUCTID)
        .withColumnRenamed("similargrouplevel", STANDARD_COL_NAMES.BRICKID)
        .select(
          STANDARD_COL_NAMES.PRODUCTID,
          STANDARD_COL_NAMES.BRICKID,
          "color",
          "brandname",
          "title"
        )

      // The window is half-open: with 30 days it keeps dates from 30 days before up to the day
      // before the ranking date, excluding the ranking day itself.
      val startDate = getOldDateFromHere(numHistoricalDays, dateWhenPLPRankingIsShown, "yyyy-MM-dd")
      val discountdf = ParquetToDF.getDF("/data/ecomm/ajio/processed/DiscountPerDay")
        .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.DATE, STANDARD_COL_NAMES.MRP, "discount")
        .filter(col(STANDARD_COL_NAMES.DATE).>=(startDate) && col(STANDARD_COL_NAMES.DATE).<(dateWhenPLPRankingIsShown))
        .groupBy(STANDARD_COL_NAMES.PRODUCTID)
        .agg(avg("discount").as("discount"), avg(STANDARD_COL_NAMES.MRP).as(STANDARD_COL_NAMES.MRP))

      // The left join keeps products with no discount rows, and na.fill(0L) turns their null
      // discount and mrp into 0.
      productAttributes = productAttributes.join(discountdf, Seq(STANDARD_COL_NAMES.PRODUCTID), "left").na.fill(0L)

      // distinct removes repeated brick rows so that the later join on brick id does not duplicate
      // products.
      brickDetails = ParquetToDF
        .getDF(BRICK_DETAILS_LEGOS_PATH)
        .withColumnRenamed("similargrouplevel", STANDARD_COL_NAMES.BRICKID)
        .select(
          STANDARD_COL_NAMES.L1NAME,
          STANDARD_COL_NAMES.L2NAME,
          STANDARD_COL_NAMES.BRICKNAME,
          STANDARD_COL_NAMES.BRICKID
        )
        .distinct()

      // Loaded only under the flag. Otherwise the field stays unset, and doTransformations reads
      // it only under the same flag.
      if (useBrickDetailsInferredFromAjioRelevanceFilesForDate)
        ajioBrickDetails = ParquetToDF
          .getDF(
            s"$AJIO_BRICK_DETAILS_LEGOS_PATH/date=$dateWhenPLPRankingIsShown"
          )
          .select(
            STANDARD_COL_NAMES.PRODUCTID,
            STANDARD_COL_NAMES.L1NAME,
            STANDARD_COL_NAMES.L2NAME,
            STANDARD_COL_NAMES.BRICKNAME
          )

      // toDF renames by position, so the source must have exactly two columns: product id, then
      // image code.
      imageurls = ParquetToDF
        .getDF(PRODUCTS_IMAGE_URLS_PATH)
        .toDF(STANDARD_COL_NAMES.PRODUCTID, "ImgCode")
        .distinct()

      // This purchase window runs 180 days back and, unlike the discount window, includes the
      // ranking date.
      val sixMonthOldDate =
        getOldDateFromHere(180, dateWhenPLPRankingIsShown, "yyyy-MM-dd", "yyyy-MM-dd")

      interactionsDB = ParquetToDF
        .getDF(DB_PRODUCT_INTERACTIONS_PATH)
        .filter(
          col(STANDARD_COL_NAMES.DATE) >= sixMonthOldDate &&
            col(STANDARD_COL_NAMES.DATE) <= dateWhenPLPRankingIsShown
            && col(STANDARD_COL_NAMES.PRODUCTID).isNotNull
            && lower(col(STANDARD_COL_NAMES.EVENT)) === "checkout"
            && lower(col("purchase")) === "new"
        )
        .select(
          STANDARD_COL_NAMES.PRODUCTID,
          "promotionaldiscount",
          "mrp",
          "quantity"
        )

      resultPLP =
        ParquetToDF.getDF(PLPRankingHistoryPath)

    }
  }
  override def doTransformations(): Unit = {
    if (!skipTask) {

      // distinct matters here because a product can appear many times in the ranking, and each
      // copy would repeat its attribute row in the inner join.
      val productsInScope = resultPLP
        .select(STANDARD_COL_NAMES.PRODUCTID)
        .distinct()
      productAttributes = productsInScope
        .join(
          productAttributes,
          Seq(STANDARD_COL_NAMES.PRODUCTID),
          "inner"
        )
      // Both branches select the same ten columns in the same order, so the renaming below works
      // whichever source supplies L1, L2 and brick names.
      productAttributes =
        if (useBrickDetailsInferredFromAjioRelevanceFilesForDate)
          productAttributes
            .join(
              ajioBrickDetails,
              Seq(STANDARD_COL_NAMES.PRODUCTID),
              "left"
            )
            .join(
              imageurls,
              Seq(STANDARD_COL_NAMES.PRODUCTID),
              "left"
            )
            .select(
              STANDARD_COL_NAMES.L1NAME,
              STANDARD_COL_NAMES.L2NAME,
              STANDARD_COL_NAMES.BRICKNAME,
              STANDARD_COL_NAMES.PRODUCTID,
              "ImgCode",
              "color",
              "brandname",
              "title",
              "discount",
              "mrp"
            )
        else
          productAttributes
            .join(
              brickDetails,
              Seq(STANDARD_COL_NAMES.BRICKID),
              "left"
            )
            .join(
              imageurls,
              Seq(STANDARD_COL_NAMES.PRODUCTID),
              "left"
            )
            .select(
              STANDARD_COL_NAMES.L1NAME,
              STANDARD_COL_NAMES.L2NAME,
              STANDARD_COL_NAMES.BRICKNAME,
              STANDARD_COL_NAMES.PRODUCTID,
              "ImgCode",
              "color",
              "brandname",
              "title",
              "discount",
              "mrp"
            )

      // Columns are renamed to display headers. distinct drops rows made identical by repeated
      // brick or image matches.
      plpRankingsAndAttributes = productAttributes
        .select(
          col(STANDARD_COL_NAMES.L1NAME)
            .as("MainCategory"),
          col(STANDARD_COL_NAMES.L2NAME).as("SubCategory"),
          col(STANDARD_COL_NAMES.BRICKNAME).as("ProductGroup"),
          col(STANDARD_COL_NAMES.PRODUCTID).as("ProductID"),
          col("title").as("ProductName"),
          col("ImgCode"),
          col("brandname").as("Attribute1"),
          col("mrp").as("Attribute2"),
          col("discount").as("Attribute3"),
          col("color").as("Attribute4")
        )
        .distinct()

      // Names longer than 50 characters are cut to their first 47 plus "...", so a 60-character
      // title becomes exactly 50 characters; shorter names are unchanged.
      plpRankingsAndAttributes =
        plpRankingsAndAttributes
          .withColumn(
            "ProductName",
            when(
              length(col("ProductName")) > 50,
              concat(substring(col("ProductName"), 1, 47), lit("..."))
            ).otherwise(col("ProductName"))
          )
    }
  }
  /**
   * repartition(1) makes the CSV come out as a single part file under PLPProductAttributes.
   */
  override def save(): Unit = {
    if (!skipTask)
      DFToCSV.putDF(
        s"$baseDir/output/plp/PLPProductAttributes",
        plpRankingsAndAttributes.repartition(1)
      )

  }
}
