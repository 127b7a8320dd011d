/*
 * Builds labelled per-user feature tables for a premium-versus-non-premium classifier, using
 * twelve months of new checkout purchases and GA product-page (PDP) and listing-page (PLP) click
 * counts that end on the test date. setArguments fixes the date window and the premium-user CSV
 * path. load reads and filters the sources, and doTransformations derives six numeric features per
 * user and splits users into training, test and inference sets. save writes those sets as CSVs.
 * The mutable fields carry data from one phase to the next, so the phases must run in that order.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToCSV, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.{BaseBlocksRevised, HyperParams}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

import scala.util.Random

object PrepareTrainTestDataForClustering extends ArgumentsSetterUtils with BaseBlocksRevised {

  val spark = SparkConfig.getSparkSession()
  import spark.implicits._

  /**
   * A random ten-character alphanumeric suffix gives each run its own directory name, and save
   * deletes that directory as its last step.
   */
  val tempDir = "/data/ecomm/acmeshop/processed/temp/"+ Random.alphanumeric.take(10).mkString
  /**
   * Both dates are strings in yyyy-MM-dd form, and they are compared directly against the date
   * column in the filters below.
   */
  var oneDayBeforePLPRankingIsShownDate, startDate:String = _
  var providedPremiumUsersPath:String = _

  /**
   * Each of these is null until load or doTransformations assigns it, and save reads the last
   * three.
   */
  var interactionsDB, premiumBrands, productBrandMapping, ucm, trainingDataFrame, testDataFrame, inferenceDataFrame:DataFrame = _

  override def setArguments(): Unit = {
    // Dates - format "yyyy-MM-dd"
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", HdfsUtils.getObject(HyperParams.PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
    // The window opens twelve months before the test date and closes on the test date itself.
    startDate = DateTimeUtil.getOldMonthDateFromHere(12, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")

    // CSV containing the provided list of premium users
    providedPremiumUsersPath = setArgument("providedPremiumUsersPath", "/data/ecomm/acmeshop/processed/experimentation/temp/clustering")
  }

  /**
   * A purchase row survives only if user, product and date are non-null, event is checkout and
   * purchase is new (both case-insensitive), the date is inside the window on both ends, quantity
   * is at least 1 and booked_rev is positive.
   */
  override def load(): Unit = {
    // Load the transactions data ranging from startDate to oneDayBeforePLPRankingIsShownDate
    interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
      .filter(
        col(Constants.STANDARD_COL_NAMES.USERID).isNotNull &&
          col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull &&
          col(Constants.STANDARD_COL_NAMES.DATE).isNotNull &&
          lower(col(Constants.STANDARD_COL_NAMES.EVENT)) === "checkout" &&
          lower(col("purchase")) === "new" &&
          col(Constants.STANDARD_COL_NAMES.DATE) >= startDate &&
          col(Constants.STANDARD_COL_NAMES.DATE) <= oneDayBeforePLPRankingIsShownDate
      )
      .filter(col(Constants.STANDARD_COL_NAMES.QUANTITY) >= 1 && col("booked_rev") > 0)

    // Load premium brands list here
    premiumBrands = CSVToDF.getDF(HyperParams.PLPRecommendationConstants.LIST_OF_PREMIUM_BRANDS)
      .withColumn(STANDARD_COL_NAMES.BRANDNAME, regexp_replace(lower(col(STANDARD_COL_NAMES.BRANDNAME)),"&"," "))
      .withColumn(STANDARD_COL_NAMES.BRANDNAME, regexp_replace(lower(col(STANDARD_COL_NAMES.BRANDNAME)),"_"," "))
      .withColumn(STANDARD_COL_NAMES.BRANDNAME, regexp_replace(lower(col(STANDARD_COL_NAMES.BRANDNAME)),"\\."," "))
      .withColumn(STANDARD_COL_NAMES.BRANDNAME, regexp_replace(lower(col(STANDARD_COL_NAMES.BRANDNAME)),"@"," "))
      .withColumn(STANDARD_COL_NAMES.BRANDNAME, regexp_replace(lower(col(STANDARD_COL_NAMES.BRANDNAME))," +"," "))
      .withColumn(STANDARD_COL_NAMES.BRANDNAME, regexp_replace(lower(col(STANDARD_COL_NAMES.BRANDNAME))," ","-"))
      .distinct
      .withColumn("isPremiumBrand", lit(1))

    // Load productBrandMapping here
    productBrandMapping = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
      .selectExpr(s"${Constants.STANDARD_COL_NAMES.ITEM_ID} as ${Constants.STANDARD_COL_NAMES.PRODUCTID}", s"${Constants.STANDARD_COL_NAMES.BRANDNAME}")
      .withColumn(STANDARD_COL_NAMES.BRANDNAME, regexp_replace(lower(col(STANDARD_COL_NAMES.BRANDNAME)),"&"," "))
      .withColumn(STANDARD_COL_NAMES.BRANDNAME, regexp_replace(lower(col(STANDARD_COL_NAMES.BRANDNAME)),"_"," "))
      .withColumn(STANDARD_COL_NAMES.BRANDNAME, regexp_replace(lower(col(STANDARD_COL_NAMES.BRANDNAME)),"\\."," "))
      .withColumn(STANDARD_COL_NAMES.BRANDNAME, regexp_replace(lower(col(STANDARD_COL_NAMES.BRANDNAME)),"@"," "))
      .withColumn(STANDARD_COL_NAMES.BRANDNAME, regexp_replace(lower(col(STANDARD_COL_NAMES.BRANDNAME))," +"," "))
      .withColumn(STANDARD_COL_NAMES.BRANDNAME, regexp_replace(lower(col(STANDARD_COL_NAMES.BRANDNAME))," ","-"))
      .distinct
      .na.drop

    // Load the user cluster mapping of the day the PLP ranking is shown
    val dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")
    // The cluster mapping comes from the folder dated one day after the test date, which is the
    // day the ranking is shown, while the features stop at the test date.
    ucm = ParquetToDF.getDF(s"/data/ecomm/acmeshop/processed/PLPHistory/${dateWhenPLPRankingIsShown}/${Constants.UserClusterMapping}")
  }

  override def doTransformations(): Unit = {
    // Brand names are normalised identically here and in load, so both sides of the brand join
    // match. For example, "Tom & Co." becomes "tom   co " after the & and . are replaced, then
    // "tom co " after spaces collapse, and finally "tom-co-". The inner joins drop purchases of
    // unmapped or non-premium brands, so users with none are absent here and receive 0 from
    // na.fill later.
    val userBrandsPurchased = interactionsDB
      .join(productBrandMapping, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID))
      .join(premiumBrands, Seq(Constants.STANDARD_COL_NAMES.BRANDNAME))
      .groupBy(Constants.STANDARD_COL_NAMES.USERID)
      .agg(sum("quantity").alias("TotalPremiumBrandsProductsPurchased"))

    // ASP is revenue divided by units. For example, 3000 over 4 units gives 750. Because load
    // keeps only rows with quantity at least 1, every grouped user has a positive total, and the
    // 0.0 branch only guards the division.
    val userASP = interactionsDB
      .groupBy(Constants.STANDARD_COL_NAMES.USERID)
      .agg(sum(col("booked_rev")).alias("totalBookedRevenue"), sum(col("quantity")).alias("totalQuantity"))
      .withColumn("ASP", when(col("totalQuantity") > 0, col("totalBookedRevenue") / col("totalQuantity")).otherwise(lit(0.0)))
      .select(STANDARD_COL_NAMES.USERID, "ASP")

    val userTotalProductsPurchased = interactionsDB
      .groupBy(Constants.STANDARD_COL_NAMES.USERID)
      .agg(sum("quantity").alias("TotalProductsPurchased"))

    // This click window uses a strict > on startDate, so clicks on the first day are excluded,
    // whereas purchases on that day are counted. Rows with negative PDP counts are dropped before
    // summing.
    val userTotalPremiumBrandsPDPClicks = ParquetToDF.getDF(Constants.GA_USER_CLICK_DATA)
      .where(col(Constants.STANDARD_COL_NAMES.DATE) > startDate && col(Constants.STANDARD_COL_NAMES.DATE) <= oneDayBeforePLPRankingIsShownDate)
      .where(col("PDPCountPerDay") >= 0)
      .join(productBrandMapping, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID))
      .join(premiumBrands, Seq(Constants.STANDARD_COL_NAMES.BRANDNAME))
      .groupBy(Constants.STANDARD_COL_NAMES.USERID)
      .agg(sum("PDPCountPerDay").alias("TotalPremiumBrandsPDPClicks"))

    val userTotalPDPClicks = ParquetToDF.getDF(Constants.GA_USER_CLICK_DATA)
      .where(col(Constants.STANDARD_COL_NAMES.DATE) > startDate && col(Constants.STANDARD_COL_NAMES.DATE) <= oneDayBeforePLPRankingIsShownDate)
      .where(col("PDPCountPerDay") >= 0)
      .groupBy(Constants.STANDARD_COL_NAMES.USERID)
      .agg(sum("PDPCountPerDay").alias("TotalPDPClicks"))

    // Consideration is the ratio of PDP clicks to PLP clicks, clamped to [0, 1]. For example, 5
    // over 20 gives 0.25, 30 over 20 is capped at 1.0, and zero PLP clicks gives 0.0. This filter
    // also requires non-negative PLP counts, so its internal PDP total can differ from
    // userTotalPDPClicks. Only userid and consideration are kept, which avoids a duplicate
    // TotalPDPClicks column in the joins below.
    val userConsiderations = ParquetToDF.getDF(Constants.GA_USER_CLICK_DATA)
      .where(col(Constants.STANDARD_COL_NAMES.DATE) > startDate && col(Constants.STANDARD_COL_NAMES.DATE) <= oneDayBeforePLPRankingIsShownDate)
      .where(col("PDPCountPerDay") >= 0 && col("PLPClicksPerDay") >= 0)
      .groupBy(Constants.STANDARD_COL_NAMES.USERID)
      .agg(sum("PDPCountPerDay").alias("TotalPDPClicks"), sum("PLPClicksPerDay").alias("TotalPLPClicks"))
      .withColumn("consideration", when(col("TotalPLPClicks") > 0, col("TotalPDPClicks") / col("TotalPLPClicks")).otherwise(lit(0.0)))
      .withColumn("consideration", when(col("consideration") > 1, lit(1.0)).when(col("consideration") < 0, lit(0.0)).otherwise(col("consideration")))
      .select(STANDARD_COL_NAMES.USERID, "consideration")

    val nonPremiumUsers = ucm.select(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.CLUSTERID).distinct.withColumn("userCluster", when(lower(col(STANDARD_COL_NAMES.CLUSTERID)) === "cluster0", lit(0)).otherwise(lit(1)))
    val premiumUsers = ucm.where(col(STANDARD_COL_NAMES.CLUSTERID) === "cluster1").select(STANDARD_COL_NAMES.USERID).distinct

    // The CSV's id column is renamed to the standard user id, and duplicate ids are removed.
    val premiumUsersInCSV = CSVToDF.getDF(s"${providedPremiumUsersPath}")
      .withColumnRenamed("Hybris PK id", STANDARD_COL_NAMES.USERID)
      .select(STANDARD_COL_NAMES.USERID).distinct

    // A single unpartitioned window ranks every premium user by a seeded random value. Ranks 1 to
    // 350000 go to training with label 1, and the test set below takes ranks above 350000 using
    // the same seeded ordering expression.
    val premiumUsersInTrainingSet = premiumUsersInCSV.withColumn("rank", row_number().over(Window.orderBy(rand(42))))
      .where(col("rank") <= 350000)
      .select(STANDARD_COL_NAMES.USERID).distinct
      .withColumn("userCluster", lit(1))
      .select(STANDARD_COL_NAMES.USERID, "userCluster").distinct

    val premiumUsersInTestSet = premiumUsersInCSV.withColumn("rank", row_number().over(Window.orderBy(rand(42))))
      .where(col("rank") > 350000)
      .select(STANDARD_COL_NAMES.USERID).distinct
      .withColumn("userCluster", lit(1))
      .select(STANDARD_COL_NAMES.USERID, "userCluster").distinct

    // The non-premium pool is users whose cluster id is exactly cluster0 and who have at least one
    // qualifying purchase in the window.
    val nonPremiumUsersInUCM = ucm.where(col(STANDARD_COL_NAMES.CLUSTERID) === "cluster0").select(STANDARD_COL_NAMES.USERID).distinct
    val usersInIDB = interactionsDB.select(STANDARD_COL_NAMES.USERID).distinct
    val nonPremiumInIDB = nonPremiumUsersInUCM.join(usersInIDB, Seq(STANDARD_COL_NAMES.USERID))

    // Up to 350000 randomly ordered non-premium users are labelled 0 for training.
    val nonPremiumUsersInTrainingSet = nonPremiumInIDB.withColumn("rank", row_number().over(Window.orderBy(rand(42))))
      .where(col("rank") <= 350000)
      .select(STANDARD_COL_NAMES.USERID).distinct
      .withColumn("userCluster", lit(0))
      .select(STANDARD_COL_NAMES.USERID, "userCluster").distinct

    // Ranks 350001 to 500000 form the non-premium test set, so it holds at most 150000 users, and
    // any users ranked beyond 500000 appear only in the inference set.
    val nonPremiumUsersInTestSet = nonPremiumInIDB.withColumn("rank", row_number().over(Window.orderBy(rand(42))))
      .where(col("rank") > 350000 && col("rank") <= 500000)
      .select(STANDARD_COL_NAMES.USERID).distinct
      .withColumn("userCluster", lit(0))
      .select(STANDARD_COL_NAMES.USERID, "userCluster").distinct

    // Both sides carry exactly the columns userid and userCluster, in the same order.
    val usersInTrainingSet = UnionFunctions.union(premiumUsersInTrainingSet, nonPremiumUsersInTrainingSet)

    val usersInTestSet = UnionFunctions.union(premiumUsersInTestSet, nonPremiumUsersInTestSet)

    // Left joins keep every selected user, even one with no clicks or premium purchases. Missing
    // features become 0. The final select drops the user id, so each row holds only the six
    // features followed by the userCluster label.
    trainingDataFrame = usersInTrainingSet
      .join(userBrandsPurchased, Seq(Constants.STANDARD_COL_NAMES.USERID), "left")
      .join(userASP, Seq(Constants.STANDARD_COL_NAMES.USERID), "left")
      .join(userTotalProductsPurchased, Seq(Constants.STANDARD_COL_NAMES.USERID), "left")
      .join(userTotalPremiumBrandsPDPClicks, Seq(Constants.STANDARD_COL_NAMES.USERID), "left")
      .join(userTotalPDPClicks, Seq(Constants.STANDARD_COL_NAMES.USERID), "left")
      .join(userConsiderations, Seq(Constants.STANDARD_COL_NAMES.USERID), "left")
      .na.fill(0, Seq("TotalPremiumBrandsProductsPurchased", "ASP", "TotalProductsPurchased", "TotalPremiumBrandsPDPClicks", "TotalPDPClicks", "consideration"))
      .select("TotalPremiumBrandsProductsPurchased", "ASP", "TotalProductsPurchased", "TotalPremiumBrandsPDPClicks", "TotalPDPClicks", "consideration","userCluster")

    // This is built the same way as the training frame, using the test users instead.
    testDataFrame = usersInTestSet
      .join(userBrandsPurchased, Seq(Constants.STANDARD_COL_NAMES.USERID), "left")
      .join(userASP, Seq(Constants.STANDARD_COL_NAMES.USERID), "left")
      .join(userTotalProductsPurchased, Seq(Constants.STANDARD_COL_NAMES.USERID), "left")
      .join(userTotalPremiumBrandsPDPClicks, Seq(Constants.STANDARD_COL_NAMES.USERID), "left")
      .join(userTotalPDPClicks, Seq(Constants.STANDARD_COL_NAMES.USERID), "left")
      .join(userConsiderations, Seq(Constants.STANDARD_COL_NAMES.USERID), "left")
      .na.fill(0, Seq("TotalPremiumBrandsProductsPurchased", "ASP", "TotalProductsPurchased", "TotalPremiumBrandsPDPClicks", "TotalPDPClicks", "consideration"))
      .select("TotalPremiumBrandsProductsPurchased", "ASP", "TotalProductsPurchased", "TotalPremiumBrandsPDPClicks", "TotalPDPClicks", "consideration","userCluster")

    // Every non-premium purchaser is included here, including those already placed in training or
    // test. Each is labelled 0, and the rows have the same seven-column layout as the training and
    // test frames.
    inferenceDataFrame = nonPremiumInIDB.withColumn("userCluster", lit(0))
      .select(STANDARD_COL_NAMES.USERID, "userCluster").distinct
      .join(userBrandsPurchased, Seq(Constants.STANDARD_COL_NAMES.USERID), "left")
      .join(userASP, Seq(Constants.STANDARD_COL_NAMES.USERID), "left")
      .join(userTotalProductsPurchased, Seq(Constants.STANDARD_COL_NAMES.USERID), "left")
      .join(userTotalPremiumBrandsPDPClicks, Seq(Constants.STANDARD_COL_NAMES.USERID), "left")
      .join(userTotalPDPClicks, Seq(Constants.STANDARD_COL_NAMES.USERID), "left")
      .join(userConsiderations, Seq(Constants.STANDARD_COL_NAMES.USERID), "left")
      .na.fill(0, Seq("TotalPremiumBrandsProductsPurchased", "ASP", "TotalProductsPurchased", "TotalPremiumBrandsPDPClicks", "TotalPDPClicks", "consideration"))
      .select("TotalPremiumBrandsProductsPurchased", "ASP", "TotalProductsPurchased", "TotalPremiumBrandsPDPClicks", "TotalPDPClicks", "consideration","userCluster")
  }

  override def save(): Unit = {
    // stripSuffix removes a trailing slash from the base directory so that the three output
    // folders never get a double slash in their paths.
    DFToCSV.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/UCMDTTrainingDF", trainingDataFrame)
    DFToCSV.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/UCMDTTestDF", testDataFrame)
    DFToCSV.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/UCMDTInferenceDF", inferenceDataFrame)
    // The per-run temp directory is removed only after all three CSVs have been written.
    HdfsUtils.delete(s"${tempDir}")
  }
}
