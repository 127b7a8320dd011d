package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.DateTimeUtil
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType

//This job computes the pages from each brick should come and that page number as well
//compute the page size for each brick and their page number
//what will be the page number wise product composition
// ideally the page size is 24 but incase it is invalid for certain bricks such as ( new or low sales or low availabale products)
// so, we will show 2 products per page

object ComputePageWiseBrickContribution {
  /**
   * A brick's per-page share is bround(sales * 24 / totalSales); a brick with 10% of all sales
   * gets bround(2.4) = 2, and a share that rounds to 0 takes the 2-per-page path.
   */
  val idealPageSize: Double = 24.0

  /**
   * Replaces NaN or non-positive predictions so every brick keeps a positive share of totalSales.
   */
  val INVALID_BRICK_SALES_REPLACER: Double = 5

  /**
   * Evaluated once, when the object is first loaded.
   */
  val currDate = DateTimeUtil.getCurrentDate("yyyy-MM-dd")

  var brickInfo: DataFrame = _

  def compute(): Unit = {
    val spark = SparkConfig.getSparkSession()
    import spark.implicits._
    //delete files at locations if pre-exisitng
    if (HdfsUtils.existPath("/data/ecomm/storefront/processed/PageWiseBrickContribution")) HdfsUtils.delete("/data/ecomm/storefront/processed/PageWiseBrickContribution")

    val productRelevanceScore = ParquetToDF.getDF("/data/ecomm/acme/processed/productBrickPLPRelevanceScore").filter(col(STANDARD_COL_NAMES.ITEM_HIERARCHY).isNotNull)

    //find the total bricks , their total available products
    val bricksWithAvailableProducts = productRelevanceScore
      .groupBy(STANDARD_COL_NAMES.ITEM_HIERARCHY)
      .agg(count(STANDARD_COL_NAMES.ITEM_ID).as("availableProducts"))
      .filter(col("availableProducts") =!= 0).cache()

    // predicted sales per brick
    val predictedSalesForOldBricks = ParquetToDF.getDF("/data/ecomm/acme/etl/legos/stage5/BrickSalePrediction")
      .select(STANDARD_COL_NAMES.ITEM_HIERARCHY, "predictedsales").cache()

    var predictedBrickSales = predictedSalesForOldBricks

    //new bricks are those for which prediction is not present
    val dfNewlyLaunchedbricks = bricksWithAvailableProducts
      .join(broadcast(predictedSalesForOldBricks),
        Seq(STANDARD_COL_NAMES.ITEM_HIERARCHY), "left")
      .filter(col("predictedsales").isNull)
      .select(STANDARD_COL_NAMES.ITEM_HIERARCHY, "availableProducts").cache()

    //calculate the predicted sales for new bricks based on their current sale
    if (!dfNewlyLaunchedbricks.rdd.isEmpty()) {

      // Collected to the driver to feed the isin filter below.
      val allNewBricks = dfNewlyLaunchedbricks
        .select(STANDARD_COL_NAMES.ITEM_HIERARCHY)
        .collect()
        .map(brick => brick.getString(0))

      // Some mapper row must cover currDate; head() throws on an empty result and takes the first
      // row if several match.
      val currentSlotInfo = CSVToDF.getDF("/data/ecomm/acme/metadata/GeorgianToBikramSambatDateMapper.csv")
        .filter(lit(currDate).between(col("startDate"), col("endDate")))
        .withColumn("daysInSlot", datediff(col("endDate"), col("startDate")))
        .withColumn("daysForCurrentSlotSoFar", datediff(to_date(lit(currDate)), col("startDate")))
        .select("startDate", "daysInSlot", "daysForCurrentSlotSoFar")
        .head()

      val startDateOfCurrentSlot = currentSlotInfo.getString(0) // the CSV is read as text

      // datediff excludes the end day, so +1 counts it; a slot ending 29 days after its start has
      // 30 days.
      val numOfDaysCurrentSlot = currentSlotInfo.getInt(1) + 1.0

      val brickSalesSoFarInCurrentSlot = ParquetToDF.getDF("/data/ecomm/acme/processed/productInteractionsMetricsPerDay")
        .select(STANDARD_COL_NAMES.ITEM_HIERARCHY, "TotalPurchasesPerDay", STANDARD_COL_NAMES.DATE)
        .filter(col(STANDARD_COL_NAMES.DATE).between(startDateOfCurrentSlot, currDate))
        .filter(col(STANDARD_COL_NAMES.ITEM_HIERARCHY).isin(allNewBricks: _*))
        .groupBy(STANDARD_COL_NAMES.ITEM_HIERARCHY)
        .agg(sum("TotalPurchasesPerDay").as("brickSalesSoFar"), min(STANDARD_COL_NAMES.DATE).as("liveDate"))

      // With no sales yet, liveDate falls back to today, livedays is 0 and availableProducts
      // stands in as the rate. Example: 30 sales over 10 live days in a 32-day slot predict 3 * 32
      // = 96.
      val predictedSalesForNewBricks = dfNewlyLaunchedbricks.join(brickSalesSoFarInCurrentSlot, Seq(STANDARD_COL_NAMES.ITEM_HIERARCHY), "left")
        .withColumn("liveDate", when(col("liveDate").isNull, lit(currDate)).otherwise(col("liveDate")))
        .withColumn("livedays", datediff(to_date(lit(currDate)), to_date(col("liveDate"))).cast(DoubleType))
        .withColumn("rateOfSaleOfBrick", when(col("livedays").equalTo(0.0), col("availableProducts")).otherwise(col("brickSalesSoFar") / col("livedays")))
        .withColumn("predictedsales", col("rateOfSaleOfBrick") * numOfDaysCurrentSlot)
        .select(STANDARD_COL_NAMES.ITEM_HIERARCHY, "predictedsales")

      // Both sides hold exactly (hierarchy, predictedsales) in that order, as union matches
      // columns by position.
      predictedBrickSales = predictedBrickSales.union(predictedSalesForNewBricks)

    }

    //for bricks whose predictions are NaN or not positive insert a constant sales
    predictedBrickSales = predictedBrickSales
      .withColumn("predictedsales", when(col("predictedsales").isNaN || col("predictedsales") <= 0.0, INVALID_BRICK_SALES_REPLACER).otherwise(col("predictedsales"))).cache()

    // find out the page composition for a brick in a page
    //assuming that the idealpage size is 24 here
    val totalSales = predictedBrickSales.agg(sum("predictedsales")).head().getDouble(0)

    // find the products per page for a brick
    val brickProductsPerPage = predictedBrickSales
      .withColumn("productsToBeSelectedPerPage", bround(col("predictedsales") * lit(idealPageSize) / lit(totalSales)))
      .select(STANDARD_COL_NAMES.ITEM_HIERARCHY, "productsToBeSelectedPerPage", "predictedsales")
      .withColumn("brickAffinity", col("predictedsales") / lit(totalSales)).cache()

    //find the number of pages required by each brick
    val brickWithAvProductsAndProdPerPage = bricksWithAvailableProducts.join(brickProductsPerPage, Seq(STANDARD_COL_NAMES.ITEM_HIERARCHY), "inner")

    // for the bricks having productsToBeSelectedPerPage not equal to zero
    var bricksWithNonZeroProdPerPage = brickWithAvProductsAndProdPerPage.filter(col("productsToBeSelectedPerPage") =!= 0.0)

    // ceil keeps a partial last page. Example: 10 products at 4 per page need 3 pages.
    bricksWithNonZeroProdPerPage = bricksWithNonZeroProdPerPage.withColumn("numberOfPagesRequired", ceil(col("availableProducts").cast(DoubleType) / col("productsToBeSelectedPerPage"))).cache()

    val maxPageNumberForNonZeroBricks = bricksWithNonZeroProdPerPage.agg(max("numberOfPagesRequired")).head().getLong(0)

    val pageNumbersForNonZeroBricks = (1L to maxPageNumberForNonZeroBricks).toDF("pageNumber")

    // The non-equi join expands each brick into one row per page from 1 to its page count.
    val nonZeroBricksPageWiseProducts = bricksWithNonZeroProdPerPage.join(pageNumbersForNonZeroBricks, col("pageNumber") <= col("numberOfPagesRequired"), "left").cache()

    //for the bricks having productsToBeSelectedPerPage equals to zero
    var bricksWithZeroProdPerPage = brickWithAvProductsAndProdPerPage.filter(col("productsToBeSelectedPerPage") === 0.0)

    // An unpartitioned window sorts all rows on one partition; brickNumber 0 is the highest
    // predicted sale.
    val windowForRowNumber = Window.orderBy(col("predictedsales").desc)

    // we are alloting them 2 products per page
    bricksWithZeroProdPerPage = bricksWithZeroProdPerPage.withColumn("productsToBeSelectedPerPage", lit(2.0))
      .withColumn("numberOfPagesRequired", ceil(col("availableProducts").cast(DoubleType) / col("productsToBeSelectedPerPage")))
      .withColumn("brickNumber", row_number().over(windowForRowNumber) - lit(1)).persist()

    val numberOfZeroBricks = bricksWithZeroProdPerPage.count()

    // Zero-product bricks are interleaved round-robin: brick k owns the pages where (pageNumber - 1)
    // % N equals k, with N the number of such bricks. Example: N = 3, brick 1 needing 2 pages gets
    // last page 3*1 + 1 + 1 = 5, which covers pages 2 and 5.
    bricksWithZeroProdPerPage = bricksWithZeroProdPerPage.withColumn("lastPageNumberForBrick", lit(numberOfZeroBricks) * (col("numberOfPagesRequired") - lit(1)) + col("brickNumber") + lit(1))

    val maxPageNumberForZeroBricks = if (numberOfZeroBricks == 0L) 0L else bricksWithZeroProdPerPage.agg(max("lastPageNumberForBrick")).head().getLong(0)

    val pageNumbersForZeroBricks = (1L to maxPageNumberForZeroBricks).toDF("pageNumber")

    // Every pageNumber - 1 leaves a single remainder modulo N, so it matches at most one zero-product
    // brick and each page carries one of them.
    var zeroBricksPageWiseProducts = bricksWithZeroProdPerPage
      .join(pageNumbersForZeroBricks, col("pageNumber") <= col("lastPageNumberForBrick") && (((col("pageNumber") - lit(1)) % lit(math.max(numberOfZeroBricks, 1L))) === col("brickNumber")), "left")
      .sort("pageNumber").persist()

    //resolving page number conflict between pages of bricks with zero products per page and non zero products per page
    val windowOnPageNumber = Window.orderBy("oldPageNumber")
    // Renumbering with row_number makes the zero-product pages a gap-free 1, 2, 3… sequence, which
    // then overlaps the non-zero pages from page 1.
    zeroBricksPageWiseProducts = zeroBricksPageWiseProducts.withColumnRenamed("pageNumber", "oldPageNumber")
      .withColumn("pageNumber", row_number().over(windowOnPageNumber))

    var pageWiseBricksProducts = zeroBricksPageWiseProducts.select(STANDARD_COL_NAMES.ITEM_HIERARCHY, "productsToBeSelectedPerPage", "pageNumber", "availableProducts")
      .union(nonZeroBricksPageWiseProducts.select(STANDARD_COL_NAMES.ITEM_HIERARCHY, "productsToBeSelectedPerPage", "pageNumber", "availableProducts"))

    //on the last page of a brick only its remaining products are selected
    val brickWindow = Window.partitionBy(STANDARD_COL_NAMES.ITEM_HIERARCHY)

    // On a brick's last page only the remainder is taken. Example: 10 products at 4 per page give
    // 3 pages, with 4, 4 and then 2; at 8 products the last page keeps 4.
    pageWiseBricksProducts = pageWiseBricksProducts
      .withColumn("maxPageNumberForBrick", max("pageNumber").over(brickWindow))
      .withColumn("productsToBeSelectedPerPage",
        when(col("maxPageNumberForBrick") === col("pageNumber"),
          when(col("availableProducts") % col("productsToBeSelectedPerPage") === 0, col("productsToBeSelectedPerPage"))
            .otherwise(col("availableProducts") % col("productsToBeSelectedPerPage")))
          .otherwise(col("productsToBeSelectedPerPage")))

    val pageWindow = Window.partitionBy("pageNumber")
    val productsSelectedPerPage = pageWiseBricksProducts
      .groupBy("pageNumber")
      .agg(sum("productsToBeSelectedPerPage").as("totalProductsOnPage"))
      .orderBy("pageNumber")

    val w = Window.orderBy("pageNumber")
    // lag with default 0.0 gives the running total before each page. Example: page totals 24 and
    // 22 give offsets 0 and 24.
    val productsSortedBeforePage = productsSelectedPerPage
      .withColumn("cumSum", sum("totalProductsOnPage").over(w))
      .withColumn("numOfSortedProductsBeforePage", lag(col("cumSum"), 1, 0.0).over(w))
      .select("pageNumber", "numOfSortedProductsBeforePage")

    pageWiseBricksProducts = pageWiseBricksProducts.join(productsSortedBeforePage, Seq("pageNumber"), "left")

    // This path is deleted at the start of compute, so the write starts from an empty location.
    DFToParquet.putDF("/data/ecomm/storefront/processed/PageWiseBrickContribution", pageWiseBricksProducts)

    DFToParquet.putDF("/data/ecomm/storefront/processed/brickAffinity", brickProductsPerPage.select(STANDARD_COL_NAMES.ITEM_HIERARCHY, "brickAffinity"))

  }

}
