/*
 * Builds a list of top wish-listed product ids for one display date. load reads the display date,
 * the wishlist rows, product attributes, a live inventory snapshot and the filters for the chosen
 * widget type. doTransformations counts wishlists per product among one user cluster, ranks
 * products within each similargrouplevel and fills per-brick quotas, leaving out products that
 * appear in oldOutput. save writes the ids as one CSV under the display date. The methods share
 * state only through the object's vars, so setArguments, load, doTransformations and save must run
 * in that order, and any guarded failure or empty result makes save write backupOp instead.
 */
package ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.widgets

import ai.couture.obelisk.commons.Constants.{LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH, PROCESSED_WISHLIST_PATH, PRODUCTS_LEGOS_PATH, STANDARD_COL_NAMES}
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.HyperParams.PlatformLevelWidgets.{NO_OF_DATES_WISHLISTED, NO_OF_ITEMS_WISHLISTED}
import ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.Utils
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, count, desc, lit, regexp_replace, row_number}
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.storage.StorageLevel

object GenerateTopWishListed extends ArgumentsSetterUtils with BaseBlocks {
  // Initializing all the variables
  var wishlistData: DataFrame = _
  var productAttributes : DataFrame = _
  var aggWishListData: DataFrame = _
  var topWishList: DataFrame = _
  var liveProducts : DataFrame = _
  var dateDf : DataFrame = _
  var recommendedBrick : DataFrame = _
  var recommendedBrand : DataFrame = _
  var premiumUsers : DataFrame = _
  var premiumBrands : DataFrame = _
  var inventory : DataFrame = _
  var discountPerDay : DataFrame = _
  var selectedUsers : DataFrame = _
  var solrRatingData : DataFrame = _
  var brickDistribution: DataFrame = _
  var oldOutput :DataFrame = _
  var aggWishListDataReRanked: DataFrame = _
  var topRatedProducts : DataFrame = _
  var backupOp: DataFrame = _

  var noOfDays: Int = _
  var totalProducts: Int = _
  var inventoryThreshold : Int = _
  var discountThreshold : Int = _
  var k : Int = _

  var latestWishListDate: String = _
  var oldWishListDate : String = _
  var baseDir : String = _
  var opPath : String = _
  var dateWhenWidgetOutputIsShown : String = _
  var oneDayBeforeWidgetOutputIsShown : String = _
  var typeOfWidget: String = _
  var latestSolrDate: String = _
  var outputFlag : String = _
  var priceThreshold : Double = _
  var ratingThreshold : Double = _

  /**
   * Set by the guarded blocks in load and doTransformations when they fail. Once it is true,
   * doTransformations does nothing and save writes backupOp with the flag "old output".
   */
  var skipTask = false

  val spark = SparkConfig.getSparkSession()

  /**
   * Sets the arguments.
   */
  override def setArguments(): Unit = {
    // Each field is read through setArgument with a key and a fallback literal of the field's own
    // type.
    noOfDays = setArgument(
      "no_of_days",
      NO_OF_DATES_WISHLISTED
    )

    totalProducts = setArgument(
      "total_products",
      NO_OF_ITEMS_WISHLISTED
    )

    baseDir = setArgument(
      "baseDir", "/data/ecomm/shopco/processed/PlatformLevelWidgets/TopWishList"
    )

    // Products need strictly more than this availablequantity, so a product with exactly 50 units
    // is dropped.
    inventoryThreshold = setArgument(
      "inventory_threshold",
      50)

    // load handles "brand", "premium" and "non-premium". Any other value leaves selectedUsers
    // unassigned, so the user join in doTransformations throws and skipTask is set.
    typeOfWidget = setArgument(
      "type_of_widget",
      "brand"
    )

    // A product is kept when its discount is at least this value; only the "non-premium" branch
    // uses it.
    discountThreshold = setArgument(
      "discount_threshold",
      40
    )

    // A product is kept when its price is at most this value; only the "non-premium" branch uses
    // it.
    priceThreshold = setArgument(
      "price_threshold",
      1500.0
    )

    // Passed to Utils.getTopRatedProducts, whose inner join below drops every product it does not
    // return.
    ratingThreshold = setArgument(
      "rating_threshold",
      3.0
    )

    // Passed with baseDir and the display date to Utils.getOldWidgetData to build oldOutput.
    k = setArgument(
      "k",
      2
    )
  }

  /**
   * Loads the data.
   */
  override def load(): Unit = {
    import spark.implicits._

    dateDf = CSVToDF.getDF(s"$baseDir/dateDF")
    // The display date is the first cell of dateDF. An empty file makes head() throw and fails the
    // task, as there is no date to write the output under.
    dateWhenWidgetOutputIsShown = dateDf.head().getString(0)
    oneDayBeforeWidgetOutputIsShown = DateTimeUtil.getOldDateFromHere(
      1,
      dateWhenWidgetOutputIsShown,
      "yyyy-MM-dd"
    )

    // Any other exception inside this block sets skipTask, so doTransformations does nothing and
    // save writes backupOp.
    skipTask = scala.util.Try {

      // These are local vals that shadow the fields of the same names, so those fields are not
      // assigned here.
      val (latestWishListDate, oldWishListDate ) = Utils.getFileLatestAndOldDate(
        PROCESSED_WISHLIST_PATH
      )

      // The date bounds are inclusive at both ends.
      wishlistData = ParquetToDF.getDF(
        PROCESSED_WISHLIST_PATH
      ).filter(
        col(STANDARD_COL_NAMES.DATE) >= oldWishListDate &&
          col(STANDARD_COL_NAMES.DATE) <= latestWishListDate
      )

      // The second distinct removes rows that Utils.reformatBrandName can make identical.
      productAttributes = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH)
        .select(
          STANDARD_COL_NAMES.ITEM_ID,
          "l2code",
          "l1code",
          STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
          STANDARD_COL_NAMES.BRANDNAME
        )
        .distinct()
        .withColumnRenamed(
          STANDARD_COL_NAMES.ITEM_ID,
          STANDARD_COL_NAMES.PRODUCTID
        ).transform(Utils.reformatBrandName)
        .distinct()

      // Only the newest inventory date is used, so liveProducts is a single-day stock snapshot.
      val (inventoryDate, _) = Utils.getFileLatestAndOldDate(
        LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH
      )

      liveProducts = ParquetToDF.getDF(
        LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH
      )
        .withColumnRenamed(
          STANDARD_COL_NAMES.ITEM_ID,
          STANDARD_COL_NAMES.PRODUCTID
        )
        .filter(
          col(STANDARD_COL_NAMES.DATE) === inventoryDate
        )
        .select(
          STANDARD_COL_NAMES.PRODUCTID,
          "availablequantity"
        )
        .persist(StorageLevel.MEMORY_AND_DISK)

      // The inner join below keeps only products whose l2code, l1code and similargrouplevel triple
      // appears in this file.
      recommendedBrick = CSVToDF.getDF(
        setInputPath(
          "recommendedBrickPath",
          taskConfigs)
      )
        .select(
          "l2code",
          "l1code",
          STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL
        )
        .distinct()

      //get top rated products from solr_rating data
      topRatedProducts = Utils.getTopRatedProducts(
        setInputPath(
          "solr_rating_path",
          taskConfigs
        ),
        ratingThreshold
      )

      //inorder to filter out the (non)-recommended products along with having a decent rating
      productAttributes = productAttributes.join(
        recommendedBrick,
        Seq(
          "l2code",
          "l1code",
          STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL
        ),
        "inner"
      ).join(
        topRatedProducts,
        Seq(
          STANDARD_COL_NAMES.PRODUCTID
        ),
        "inner"
      )
        .select(
          STANDARD_COL_NAMES.PRODUCTID,
          STANDARD_COL_NAMES.BRANDNAME,
          STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL
        )
        .dropDuplicates(
          STANDARD_COL_NAMES.PRODUCTID
        )

      // Each branch narrows productAttributes by a brand or price rule and picks the user cluster
      // whose wishlists are counted.
      if(typeOfWidget == "brand"){
        // get recommended brands for displaying Top wish-listed from recommended brands
        recommendedBrand = CSVToDF.getDF(
          setInputPath(
            "recommended_brand_path",
            taskConfigs
          )
        ).withColumn(
          STANDARD_COL_NAMES.BRANDNAME,
          regexp_replace(
            col(
              STANDARD_COL_NAMES.BRANDNAME
            ),
            " ",
            "-"
          )
        )
        // The recommended brand names have spaces turned into hyphens before this join, so they
        // must match the product-side brand format.
        productAttributes = productAttributes
          .join(
            recommendedBrand,
            Seq(
              STANDARD_COL_NAMES.BRANDNAME
            ),
            "inner"
          )
          .select(
            STANDARD_COL_NAMES.PRODUCTID,
            STANDARD_COL_NAMES.BRANDNAME,
            STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL
          )
          .distinct()

        // The "brand" and "premium" branches both keep users of cluster1.
        selectedUsers = ParquetToDF.getDF(
          setInputPath(
            "user_cluster_mapping_path",
            taskConfigs
          )
        ).filter(
          col(
            "clusterid"
          ) === "cluster1"
        )

      }//storing cluster with brand affinity in selected users
      else if(typeOfWidget == "premium"){
        // get premium brands for displaying Top wish-listed from premium brands
        premiumBrands = CSVToDF.getDF(
          setInputPath(
            "premium_brand_path",
            taskConfigs
          )
        ).transform(
          Utils.reformatBrandName
        ).distinct()

        productAttributes = productAttributes
          .join(
            premiumBrands,
            Seq(
              STANDARD_COL_NAMES.BRANDNAME
            ),
            "inner"
          )
          .select(
            STANDARD_COL_NAMES.PRODUCTID,
            STANDARD_COL_NAMES.BRANDNAME,
            STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL
          )
          .distinct()
        selectedUsers = ParquetToDF.getDF(
          setInputPath(
            "user_cluster_mapping_path",
            taskConfigs
          )
        ).filter(
          col(
            "clusterid"
          ) === "cluster1"
        )
      }//storing cluster with premium affinity in selected users
      else if(typeOfWidget == "non-premium"){
        //get non-premium brands for displaying Top wishlisted from non-premium brands

        val (discountLatestDate, _) = Utils.getFileLatestAndOldDate(
          setInputPath("discountPerDay", taskConfigs)
        )

        // Only the newest discount date is used, and a product must pass both the discount and the
        // price bounds.
        discountPerDay = ParquetToDF.getDF(
          setInputPath(
            "discountPerDay",
            taskConfigs
          )
        )
          .filter(
            col(STANDARD_COL_NAMES.DATE) === discountLatestDate
          )
          .select(
            STANDARD_COL_NAMES.PRODUCTID,
            STANDARD_COL_NAMES.DISCOUNT,
            STANDARD_COL_NAMES.PRICE
          ).filter(
          col(
            STANDARD_COL_NAMES.DISCOUNT
          ) >= discountThreshold
        )
          .filter(
            col(
              STANDARD_COL_NAMES.PRICE
            ) <= priceThreshold
          )

        productAttributes = productAttributes
          .join(
            discountPerDay,
            Seq(
              STANDARD_COL_NAMES.PRODUCTID
            ),
            "inner")
          .select(
            STANDARD_COL_NAMES.PRODUCTID,
            STANDARD_COL_NAMES.BRANDNAME,
            STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL
          )
          .distinct()


        //selecting the cluster with non-premium affinity users
        selectedUsers = ParquetToDF.getDF(
          setInputPath(
            "user_cluster_mapping_path",
            taskConfigs
          )
        ).filter(
          col(
            "clusterid"
          ) === "cluster0"
        )
      }

      // productsCount is the quota of products each similargrouplevel may contribute; bricks
      // missing from this file drop out at the inner join.
      brickDistribution = CSVToDF.getDF(
        setInputPath(
          "brick_distribution",
          taskConfigs)
      ).select(
        STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
        "productsCount"
      ).withColumn(
        "productsCount",
        col("productsCount").cast(IntegerType)
      )

      // doTransformations removes the product ids in this frame with a left_anti join.
      oldOutput = Utils.getOldWidgetData(
        baseDir,
        k,
        dateWhenWidgetOutputIsShown
      )

      }.isFailure

    // These steps sit outside the Try, so a missing or unreadable output folder makes load itself
    // throw.
    val (latestDate, _) = Utils.getFileLatestAndOldDate(
      s"$baseDir/output"
    )

    // If the newest output date is D, this gives the date two days before D.
    val xDate = DateTimeUtil.getOldDateFromHere(
      2,
      latestDate,
      "yyyy-MM-dd"
    )

    // Holds the rows written for that date without their date column, ready to be written again as
    // the fallback.
    backupOp = CSVToDF.getDF(
      s"$baseDir/output"
    ).filter(
      col(
        STANDARD_COL_NAMES.DATE
      ) === xDate
    ).drop(
      STANDARD_COL_NAMES.DATE
    )

  }

  /**
   * Does the transformation.
   */
  override def doTransformations(): Unit = {

    import spark.implicits._

    if(!skipTask) {
      // The result is true when the block throws or when the empty-result fallback below was
      // taken. The eq check compares references, so only that fallback assignment counts.
      skipTask = scala.util.Try {

        // keep only the wishlist entries of the selected users
        wishlistData = wishlistData
          .join(
            selectedUsers,
            STANDARD_COL_NAMES.USERID
          )
          .select(
            STANDARD_COL_NAMES.PRODUCTID,
            "wishlistid"
          )
          .persist(
            StorageLevel.MEMORY_AND_DISK
          )

        //joining aggregated data to get attributes
        aggWishListData = wishlistData
          .groupBy(STANDARD_COL_NAMES.PRODUCTID)
          .agg(
            count("wishlistid")
              .as("totalWishlist")
          )
          .join(
            productAttributes,
            Seq(
              STANDARD_COL_NAMES.PRODUCTID
            ),
            "inner"
          )
          .join(
            liveProducts,
            Seq(
              STANDARD_COL_NAMES.PRODUCTID
            ),
            "inner"
          )
          .filter(
            col(
              "availablequantity"
            ) > inventoryThreshold
          )
          .join(
            brickDistribution,
            Seq(
              STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL
            ),
            "inner"
          )
          .withColumn(
            "rank",
            row_number()
              .over(
                Window.partitionBy(
                  STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL
                ).orderBy(
                  desc(
                    "totalWishlist"
                  ),
                  desc(
                    "availablequantity"
                  )
                )
              )
          ).persist(
          StorageLevel.MEMORY_AND_DISK
        )

        // Products in oldOutput are removed, and the ones left are renumbered in their old rank
        // order. For example, ranks 1, 2 and 3 with rank 2 removed become newRank 1 and 2.
        aggWishListDataReRanked = aggWishListData.join(
          oldOutput,
          Seq(
            STANDARD_COL_NAMES.PRODUCTID
          ),
          "left_anti"
        )
          .withColumn(
            "newRank",
            row_number()
              .over(
                Window.partitionBy(
                  "similargrouplevel"
                )
                  .orderBy(
                    "rank"
                  )
              )
          )

        // temp counts the distinct products that fit inside the brick quotas.
        val temp = aggWishListDataReRanked.filter(
          col(
            "newRank"
          ) <= col(
            "productsCount"
          )
        ).select(
          STANDARD_COL_NAMES.PRODUCTID
        )
          .distinct()
          .count()
        // The quota picks are used as they are only when they add up to exactly totalProducts.
        if(temp == totalProducts){
          topWishList = aggWishListDataReRanked.filter(
            col(
              "newRank"
            ) <= col(
              "productsCount"
            )
          ).select(
            STANDARD_COL_NAMES.PRODUCTID
          ).distinct()
        }
        else {
          // Otherwise each brick may give up to five more than its quota, and the overall top
          // totalProducts by wishlist count are kept. For example, if the quotas yield 17 products
          // and totalProducts is 20, the widened pool fills the gap. This window has no partition,
          // so all rows are ordered together.
          topWishList = aggWishListDataReRanked.filter(
            col("newRank") <= col("productsCount") + lit(5))
            .withColumn("re-rank",
              row_number().over(Window.orderBy(desc("totalWishlist"))))
            .dropDuplicates(STANDARD_COL_NAMES.PRODUCTID)
            .filter(col("re-rank") <= totalProducts)
            .select(STANDARD_COL_NAMES.PRODUCTID)
            .distinct()
        }

        // An empty selection falls back to the backup output.
        if(topWishList.rdd.isEmpty()){
          topWishList = backupOp
        }
      }.isFailure || (topWishList eq backupOp)
    }

  }

  /**
   * Saves the result.
   */
  override def save(): Unit = {

    // The fallback replaces any result computed in doTransformations.
    if(skipTask){
      topWishList = backupOp
      outputFlag = "old output"

    } else {
      outputFlag = "new output"
    }

    // A write for an existing display date goes to the same date partition.
    opPath = s"$baseDir/output/date=$dateWhenWidgetOutputIsShown"
    // repartition(1) makes the output a single CSV part file.
    DFToCSV.putDF(
      opPath,
      topWishList.repartition(1)
    )

    // Records whether this run wrote a freshly computed list or the backup.
    HdfsUtils.writeObject(
      outputFlag,
      s"$baseDir/outputFlag"
    )
  }
}
