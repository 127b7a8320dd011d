package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.DB_PRODUCT_INTERACTIONS_PATH
import ai.couture.obelisk.commons.Constants.BRICK_DETAILS_LEGOS_PATH
import ai.couture.obelisk.commons.Constants.PRODUCTS_LEGOS_PATH
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.io.{DFToParquet, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants._
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DoubleType, IntegerType}

/**
 * For each user, get the category- wise affinities to all the major categories
 *
 * TODO
 * 1. Separate user-category affinities for footwear and apparel
 * 2. Logistic regression to bring all the features into the same scale
 */
object GenerateUserCategoryAffinity extends ArgumentsSetterUtils with BaseBlocksRevised {

  val spark: SparkSession = SparkConfig.getSparkSession

  import spark.implicits._

  /*
loading Data Frames
*/
  var interactionsDB: DataFrame = _
  var productAttributes: DataFrame = _
  var brickDetails: DataFrame = _

  //Data frames to be written
  var userCategoryAffinity: DataFrame = _
  /**
   * One row per user: highest total quantity first, then the highest revenue among those, then the
   * category with the most revenue across all users. A tie on all three is broken arbitrarily by
   * row_number.
   */
  var userPreferredCategory: DataFrame = _

  //Variable from configuration
  var oneDayBeforePLPRankingIsShownDate: String = _

  /*
  loads the data
  */
  override def load(): Unit = {
    interactionsDB = ParquetToDF.getDF(DB_PRODUCT_INTERACTIONS_PATH)
    // Rows with a null id or brick are dropped. A product listed under several bricks keeps one
    // row per brick, so each of its purchases counts once for every brick.
    productAttributes = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH)
      .selectExpr(s"$ITEM_ID as $PRODUCTID", s"$SIMILAR_GROUP_LEVEL as $BRICKID")
      .na.drop().distinct().cache()
    brickDetails = ParquetToDF.getDF(BRICK_DETAILS_LEGOS_PATH)
  }

  /*
    set up all the config values here
    */
  override def setArguments(): Unit = {
    // if testDate is not set, the value stored under LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_ is used
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", HdfsUtils.getObject(LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)

  }

  /**
   * Calculates the affinity of a user to different categories such as Dresses, Sarees, Jeans, Earrings, etc.
   */
  override def doTransformations(): Unit = {

    //Deduplicate product attributes DF and update column names for brick details DF
    productAttributes = productAttributes.select(PRODUCTID, BRICKID).distinct()
    // Renamed so the join on BRICKID matches the brick column of productAttributes.
    brickDetails = brickDetails.withColumnRenamed("similargrouplevel", BRICKID)

    //Filter for number of purchases by each user for each brick till date
    interactionsDB = interactionsDB
      .join(productAttributes, Seq(PRODUCTID))
      .filter(
        col("event") === "Checkout" &&
          col("purchase") === "New" &&
          col("date") <= oneDayBeforePLPRankingIsShownDate &&
          col("quantity") > 0
      )
      .withColumn("booked_rev", col("booked_rev").cast(DoubleType))
      .withColumn(QUANTITY, col(QUANTITY).cast(IntegerType))
      .select(QUANTITY, USERID, BRICKID, "booked_rev")

    // Two-step roll-up. Bricks missing from brickDetails drop out at the inner join.
    // Non-alphanumeric characters in L1NAME become "_" so the pivoted values work as column names,
    // e.g. "Kurtas & Suits" becomes "Kurtas___Suits". Names that collapse to the same string are
    // summed together by the pivot. Quantity leaves this step as a Double.
    interactionsDB =
      interactionsDB.groupBy(USERID, BRICKID)
        .agg(sum(QUANTITY).as(QUANTITY), sum("booked_rev").as("booked_rev"))
        .join(broadcast(brickDetails.select(BRICKID, L1NAME)), Seq(BRICKID))
        .groupBy(USERID, L1NAME)
        .agg(sum(QUANTITY).as(QUANTITY), sum("booked_rev").as("booked_rev"))
        .map(row => (Option(row.get(0)).map(_.toString).orNull, row.get(1).toString.replaceAll("[^a-zA-Z\\d]", "_"), row.get(2).toString.toDouble, Option(row.get(3)).map(_.toString.toDouble)))
        .toDF(USERID, L1NAME, QUANTITY, "booked_rev")
        .cache()

    //List of popular L1 categories by revenue
    val popularL1category = interactionsDB.groupBy(L1NAME).agg(sum("booked_rev").as("booked_rev"))

    //Find the user wise preferred L1category from the most bought L1category and most booked_rev L1Category
    userPreferredCategory = interactionsDB
      .withColumn("max" + QUANTITY, max(QUANTITY).over(Window.partitionBy(USERID)))
      .filter(col(QUANTITY) === col("max" + QUANTITY))
      .withColumn("maxbooked_rev", max("booked_rev").over(Window.partitionBy(USERID)))
      .filter(col("booked_rev") === col("maxbooked_rev"))
      .withColumnRenamed(L1NAME, "userPreferredCategory")
      .select(USERID, "userPreferredCategory")

    //If userPreferredCategory has a tie, then choose category which is popular by revenue
    userPreferredCategory = userPreferredCategory
      .join(popularL1category, col(L1NAME) === col("userPreferredCategory"))
      .withColumn("rn", row_number().over(Window.partitionBy(USERID).orderBy(desc("booked_rev"))))
      .filter(col("rn") === 1)
      .select(USERID, "userPreferredCategory")

    //Pivot (USERID, L1NAME, QUANTITY) to get (USERID, L1 categories' quantities as columns)
    userCategoryAffinity = interactionsDB.groupBy(USERID).pivot(L1NAME).agg(sum(QUANTITY).as("affinity")).na.fill(0)
  }

  /**
   * Save user L1 category affinity as parquet
   */
  override def save(): Unit = {
    // stripSuffix stops a trailing slash in the base path from producing "//" before the folder
    // name.
    DFToParquet.putDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/userPreferredCategory", userPreferredCategory)
    DFToParquet.putDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/userCategoryAffinity", userCategoryAffinity)
  }
}
