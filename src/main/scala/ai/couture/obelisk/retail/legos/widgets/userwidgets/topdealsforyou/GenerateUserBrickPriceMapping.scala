/*
 * Builds, for each user and brick, statistics of the prices the user paid in new-purchase
 * checkouts and a rounded average price, then writes them as Parquet. load reads product
 * attributes and filtered interactions into object fields. doTransformations joins these on
 * product id, aggregates by user and brick, and adds roundedPrice. save writes the resulting
 * pricePredictionDF under baseDir. The fields are shared mutable state, so save needs
 * doTransformations to have run, and doTransformations needs load to have run.
 */
package ai.couture.obelisk.retail.legos.widgets.userwidgets.topdealsforyou

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.storage.StorageLevel
import org.apache.spark.sql.types.IntegerType

object GenerateUserBrickPriceMapping extends ArgumentsSetterUtils with BaseBlocks {

  private var productattributes: DataFrame = _
  private var interactionsDB: DataFrame = _
  private var brickdetails: DataFrame = _
  private var pricePredictionDF: DataFrame = _

  var isAnalysis: Boolean = false

  var baseDir: String = _

  /**
   * Picks the rounding step for roundedPrice; doTransformations handles only 100 and 50.
   */
  var roundoff: Int = _

  override def setArguments(): Unit = {
    isAnalysis = setArgument("isAnalysis", default = false)
    baseDir = setArgument("baseDir", default = "/data/ecomm/storefront/processed/TopDealsForYou")
    roundoff = setArgument("roundoff", default = 50)

  }

  override def load(): Unit = {

    // Renaming item id to productid and similar group level to brickid lets this frame join
    // interactions on product id and supply the brick columns.
    productattributes = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
      .select(
        Constants.STANDARD_COL_NAMES.ITEM_ID,
        Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
        Constants.STANDARD_COL_NAMES.BRICKNAME)
      .withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.PRODUCTID)
      .withColumnRenamed(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, Constants.STANDARD_COL_NAMES.BRICKID)

    // Keeps only checkout events whose purchase value is "new", ignoring case, with positive
    // quantity and non-null user, product and date. A null event or purchase fails the equality,
    // so that row is dropped.
    interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
      .filter(col(Constants.STANDARD_COL_NAMES.USERID).isNotNull
        && col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull
        && col(Constants.STANDARD_COL_NAMES.DATE).isNotNull
        && lower(col(Constants.STANDARD_COL_NAMES.EVENT)) === ("checkout")
        && lower(col("purchase")) === "new"
        && col("quantity") > 0)
      .select(
        Constants.STANDARD_COL_NAMES.PRODUCTID,
        Constants.STANDARD_COL_NAMES.USERID,
        Constants.STANDARD_COL_NAMES.INTERACTIONID,
        Constants.STANDARD_COL_NAMES.PRICE,
        Constants.STANDARD_COL_NAMES.DATE,
        "DateTime")

    // Analysis mode keeps only user-brick pairs with at least two distinct purchase dates. It then
    // removes every row on each pair's latest date, so the statistics come from earlier purchases
    // only.
    if (isAnalysis) {
      val filteredUserBrick = interactionsDB.groupBy(
        Constants.STANDARD_COL_NAMES.USERID,
        Constants.STANDARD_COL_NAMES.BRICKID)
        .agg(countDistinct(Constants.STANDARD_COL_NAMES.DATE).as("TotalDistinctDates"))
        .where(col("TotalDistinctDates") >= 2)
        .select("userid", "brickid")
        .persist(StorageLevel.MEMORY_AND_DISK)

      val filteredInteractionsDB = interactionsDB
        .join(filteredUserBrick, Seq(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.BRICKID), "right")
        .select(
          Constants.STANDARD_COL_NAMES.USERID,
          Constants.STANDARD_COL_NAMES.BRICKID,
          Constants.STANDARD_COL_NAMES.PRODUCTID,
          Constants.STANDARD_COL_NAMES.DATE)
        .persist(StorageLevel.MEMORY_AND_DISK)

    // row_number chooses one latest-dated row per pair. The left_anti join below then drops all
    // rows sharing that date, not just the ranked one.
    val lastPurchaseDate = filteredInteractionsDB
      .withColumn("rank", row_number() over Window.partitionBy(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.BRICKID).orderBy(desc(Constants.STANDARD_COL_NAMES.DATE)))
      .where(col("rank") === 1)
      .select(
        Constants.STANDARD_COL_NAMES.USERID,
        Constants.STANDARD_COL_NAMES.BRICKID,
        Constants.STANDARD_COL_NAMES.DATE)
      .persist(StorageLevel.MEMORY_AND_DISK)

      val finalidb =  filteredInteractionsDB
      .join(lastPurchaseDate, Seq(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.BRICKID, Constants.STANDARD_COL_NAMES.DATE), "left_anti")
      .persist(StorageLevel.MEMORY_AND_DISK)

      interactionsDB =  finalidb

    }
  }

  override def doTransformations(): Unit = {
    interactionsDB = interactionsDB
      .join(productattributes, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "inner")
      .persist(StorageLevel.MEMORY_AND_DISK)

    // stddev_samp is null for pairs with a single purchase. The percentiles are approximate and
    // read the column literally named price.
    pricePredictionDF = interactionsDB
      .groupBy(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.BRICKID)
      .agg(avg(Constants.STANDARD_COL_NAMES.PRICE).as("avgPrice"),
        stddev_samp(Constants.STANDARD_COL_NAMES.PRICE).as("stddevPrice"),
        expr("approx_percentile(price, array(0.25))").getItem(0).as("25_percentile"),
        expr("approx_percentile(price, array(0.5))").getItem(0).as("50_percentile"),
        expr("approx_percentile(price, array(0.75))").getItem(0).as("75_percentile"),
        min(Constants.STANDARD_COL_NAMES.PRICE).as("minPrice"),
        max(Constants.STANDARD_COL_NAMES.PRICE).as("maxPrice"))

    // Example: avgPrice 149.7 casts to 149, plus 50 gives 199, and divided by 100 gives 1.99,
    // which truncates to 1 and yields 100. An avgPrice of 150 gives 200. Any roundoff other than
    // 100 or 50 adds no roundedPrice column.
    if (roundoff == 100) {
      pricePredictionDF = pricePredictionDF.
        withColumn("roundedPrice", ((col("avgPrice").cast(IntegerType) + lit(50)) / lit(100)).cast(IntegerType)
          * lit(100)).persist(StorageLevel.MEMORY_AND_DISK)
    }
    else if (roundoff == 50) {
      //to round it off to nearest 50 multiple
      val roundoffudf = udf((price: Int) => {
        // Worked values: 125 has remainder 25 and goes down to 100, and 130 goes up to 150. 20
        // becomes 50 rather than 0, while 0 stays 0 because its remainder is 0.
        var finalprice = 0
        if (price % 50 == 0)
          finalprice = price
        else if (price % 50 <= 25) {
          if (price <= 25) finalprice = 50 else finalprice = (price - (price % 50))
        }
        else {
          val rem = 50 - (price % 50)
          finalprice = price + rem
        }
        (finalprice)
      })

      pricePredictionDF = pricePredictionDF.
        withColumn("roundedPrice", roundoffudf(col("avgPrice").cast(IntegerType))).persist(StorageLevel.MEMORY_AND_DISK)
    }
  }

  /**
   * Writes the aggregated user-brick table, including roundedPrice when roundoff is 100 or 50, to
   * the ProspectBrickPriceMapping folder under baseDir.
   */
  override def save(): Unit = {
    DFToParquet
      .putDF(baseDir + s"/ProspectBrickPriceMapping", pricePredictionDF)
  }

}
