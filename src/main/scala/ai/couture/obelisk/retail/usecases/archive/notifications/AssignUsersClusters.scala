/*
 * For each shard, scores how strongly each user matches each cluster. It builds feature strings
 * from product attributes and turns view and checkout counts into interaction scores. These are
 * summed per user and feature, divided by the feature's variance across users, and cut to each
 * user's top features. Each kept feature score is multiplied by the cluster's weight for that
 * feature and summed per user and cluster. The per-shard arrays carry state from load through
 * doTransformations to save for the same index, so those must run in that order.
 */
package ai.couture.obelisk.retail.usecases.archive.notifications

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.usecases.{BaseUseCasesSharded, HyperParams}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame

import java.util.Calendar
/*
This module assigns users to their top clusters and computes user-cluster score.
We assume that clusters have already been generated.
 */
object AssignUsersClusters extends ArgumentsSetterUtils with BaseUseCasesSharded {
  /**
   * Read once when the object initializes and shared by all shards; it supplies the brick name for
   * each similar-group level.
   */
  val bricksDetails: DataFrame = ParquetToDF.getDF(Constants.BRICK_DETAILS_LEGOS_PATH).select(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, Constants.STANDARD_COL_NAMES.BRICKNAME)
  /**
   * Each array is indexed by shard position, and its slot is overwritten as each stage replaces
   * the previous DataFrame.
   */
  val transposedProductKeyAttributes = new Array[DataFrame](shardsCount)
  val userProductInteractions = new Array[DataFrame](shardsCount)
  val dominantClusterFeatures = new Array[DataFrame](shardsCount)
  val usersPerCluster = new Array[DataFrame](shardsCount)

  /**
   * Strips spaces, underscores, commas, periods, apostrophes, colons, semicolons and ampersands so
   * a part cannot add stray "_" separators to a feature; for example "Dark Green" becomes
   * "DarkGreen"; null stays null.
   */
  private val removeSpecialChars = udf { (p: String) => if (p == null) null else p.replaceAll("[ _,.':;&]", "") }

  override def load(i: Int): Unit = {
    transposedProductKeyAttributes(i) = ParquetToDF.getDF(setInputPath("transposedProductKeyAttributes") + "_" + sKeys(i))
    // Brick and attribute columns are dropped because clusters are matched to users only through
    // the "feature" column.
    dominantClusterFeatures(i) = ParquetToDF.getDF(setInputPath("dominantClusterFeatures") + "_" + sKeys(i)).drop(Constants.STANDARD_COL_NAMES.BRICKNAME,Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME,Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE)
    // Persisted because dropHighlyInteractedProducts scans it several times: a distinct count, a
    // grouping and a join.
    userProductInteractions(i) = ParquetToDF.getDF(setInputPath("mappedUPIJourney") + "_" + sKeys(i)).persist()

  }

  override def doTransformations(i: Int): Unit = {
    // For example level g, brick "Casual Shirts", attribute "color" and value "Dark Green" give
    // "g_CasualShirts_color_DarkGreen". A null value becomes "", leaving a trailing "_", and
    // concat_ws skips a null brick from the left join.
    transposedProductKeyAttributes(i) = transposedProductKeyAttributes(i).join(broadcast(bricksDetails), Seq(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), "left")
      .withColumn("feature", concat_ws("_", col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), removeSpecialChars(col(Constants.STANDARD_COL_NAMES.BRICKNAME)), removeSpecialChars(col(Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME)), when(col(Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE).isNotNull, removeSpecialChars(col(Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE))).otherwise(lit("")))) //Define feature
      .drop(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, Constants.STANDARD_COL_NAMES.BRICKNAME, Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME, Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE)

    // Rows missing either count are removed before scoring; scores are rounded to 4 decimals.
    userProductInteractions(i) = userProductInteractions(i).transform(dropHighlyInteractedProducts)
      .filter(col(Constants.STANDARD_COL_NAMES.PDPVIEWCOUNT).isNotNull && col(Constants.STANDARD_COL_NAMES.CHECKOUTCOUNT).isNotNull)
      .withColumn(Constants.STANDARD_COL_NAMES.INTERACTION_SCORE, round(InteractionScoreUDF(col(Constants.STANDARD_COL_NAMES.PDPVIEWCOUNT), col(Constants.STANDARD_COL_NAMES.CHECKOUTCOUNT)), 4))
      .filter(col(Constants.STANDARD_COL_NAMES.INTERACTION_SCORE).isNotNull)

    // Products with no attribute rows keep a null feature, which then groups as its own feature
    // per user.
    userProductInteractions(i) = userProductInteractions(i).join(broadcast(transposedProductKeyAttributes(i)), Seq(Constants.STANDARD_COL_NAMES.ITEM_ID), "left")
      .drop(Constants.STANDARD_COL_NAMES.PRODUCTID)

    // create feature score in userProductInteractions
    //user_id, color_new_world_string_attribute_value_color_green, feature_in_score
    userProductInteractions(i) = userProductInteractions(i).groupBy(Constants.STANDARD_COL_NAMES.USERID, "feature").agg(sum(Constants.STANDARD_COL_NAMES.INTERACTION_SCORE).as(Constants.STANDARD_COL_NAMES.FEATURE_INSCORE))

    // Population variance of each feature's score across users. A feature seen by only one user,
    // or scored equally by all users, has variance 0, and its score is left unscaled.
    userProductInteractions(i) = userProductInteractions(i).withColumn("variances", var_pop(Constants.STANDARD_COL_NAMES.FEATURE_INSCORE).over(Window.partitionBy("feature")))
      .withColumn(Constants.STANDARD_COL_NAMES.FEATURE_INSCORE, when(col("variances") === 0, col(Constants.STANDARD_COL_NAMES.FEATURE_INSCORE))
        .otherwise(col(Constants.STANDARD_COL_NAMES.FEATURE_INSCORE) / col("variances")))
      .drop("variances")
      .transform(filterTopFeatures)

    // join users with clusters
    dominantClusterFeatures(i) = dominantClusterFeatures(i).join(userProductInteractions(i), Seq("feature"), "left")
      .withColumn(Constants.STANDARD_COL_NAMES.USER_CLUSTER_FEATURE_SCORE, round(col(Constants.STANDARD_COL_NAMES.CLUSTER_FEATURE_SCORE) * col(Constants.STANDARD_COL_NAMES.FEATURE_INSCORE), 4))

    // first gives the L1 code and name of an arbitrary row in each group. Cluster features no kept
    // user feature matched carry a null user id and null score.
    dominantClusterFeatures(i) = dominantClusterFeatures(i).groupBy(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.CLUSTERID).agg(sum(Constants.STANDARD_COL_NAMES.USER_CLUSTER_FEATURE_SCORE).as(Constants.STANDARD_COL_NAMES.USER_CLUSTER_SCORE), first(Constants.STANDARD_COL_NAMES.L1CODE).as(Constants.STANDARD_COL_NAMES.L1CODE), first(Constants.STANDARD_COL_NAMES.L1NAME).as(Constants.STANDARD_COL_NAMES.L1NAME))
  }

  /**
   * Drops the top fractionProductsDrop share of distinct items, ranked by distinct user count.
   * With 1000 items and 0.01, the 10 most widely viewed go. toInt truncates, so under 100 items
   * none go. The unpartitioned window ranks on one partition, and ties are cut arbitrarily.
   */
  private def dropHighlyInteractedProducts(df: DataFrame): DataFrame = {
    // get the most interacted products
    val totalProducts = df.select(STANDARD_COL_NAMES.ITEM_ID).dropDuplicates().count()
    val numProductsDropped = (HyperParams.UsersClustersAssignment.fractionProductsDrop * totalProducts).toInt
    val invalidProducts = df.groupBy(STANDARD_COL_NAMES.ITEM_ID)
      .agg(countDistinct(STANDARD_COL_NAMES.USERID).as(STANDARD_COL_NAMES.USERSCOUNT_PERPRODUCT))
      .withColumn("rank", row_number.over(Window.orderBy(desc(STANDARD_COL_NAMES.USERSCOUNT_PERPRODUCT))))
      .filter(col("rank") <= numProductsDropped)
      .select(col(STANDARD_COL_NAMES.ITEM_ID).as(s"${STANDARD_COL_NAMES.ITEM_ID}invalid"))

    // drop those products
    df.join(invalidProducts, col(STANDARD_COL_NAMES.ITEM_ID) === col(s"${STANDARD_COL_NAMES.ITEM_ID}invalid"), "left")
      .filter(col(s"${STANDARD_COL_NAMES.ITEM_ID}invalid").isNull)
      .drop(s"${STANDARD_COL_NAMES.ITEM_ID}invalid")
  }

  private def generateInteractionScores(viewValue: Int, checkoutValue: Int): Double = {

    val viewThreshold = 7
    val (viewWeight, closetWeight, bagWeight, checkoutWeight) = (1.0, 10.0, 11.0, 30.0)

    // Logistic curve with ceiling 7, centred at 2.7 views: 0 views give about 0.44 and 3 views
    // about 4.02. Each checkout then adds 30.
    val viewScore = viewWeight * (viewThreshold) / (1 + math.exp(-(viewValue - ((0.5) * viewThreshold) + 0.8)))
    val checkoutScore = checkoutWeight * checkoutValue

    val rScore = viewScore + checkoutScore
    rScore
  }

  private val InteractionScoreUDF = udf(generateInteractionScores _)

  // for each user, get top numTopFeaturesPerUser features
  private def filterTopFeatures(df: DataFrame): DataFrame = {
    // row_number cuts ties arbitrarily, so exactly numTopFeaturesPerUser rows are kept even when
    // scores tie.
    val userFeatureWindow = Window.partitionBy(Constants.STANDARD_COL_NAMES.USERID).orderBy(desc(Constants.STANDARD_COL_NAMES.FEATURE_INSCORE))
    df.withColumn("rn", row_number().over(userFeatureWindow))
      .filter(col("rn") <= HyperParams.UsersClustersAssignment.numTopFeaturesPerUser)
      .drop("rn")
  }

  /**
   * Set at object initialization to the time USERS_ACTIVE_NUM_MONTHS months earlier, in epoch
   * milliseconds.
   */
  val cal = Calendar.getInstance
  cal.add(Calendar.MONTH, -1 * HyperParams.UsersClustersAssignment.USERS_ACTIVE_NUM_MONTHS) //last USERS_ACTIVE_NUM_MONTHS months data
  val timestampBegin = cal.getTimeInMillis

  /**
   * Output for each shard goes to its own path suffixed with that shard's key.
   */
  override def save(i: Int): Unit =
    DFToParquet.putDF(setOutputPath("assignedUsersClusters", "assignedUsersClusters") + "_" + sKeys(i), dominantClusterFeatures(i))
}
