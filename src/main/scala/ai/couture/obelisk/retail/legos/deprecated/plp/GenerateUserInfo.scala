/*
 * Builds one row of profile and feature data per user for product-listing ranking and writes it as
 * parquet under "prospectInfo". The task runs as setArguments, then load, then doTransformations,
 * then save. The boolean flags set first decide both which feature tables load reads and which of
 * them doTransformations joins. User master rows keep only a few demographic columns, get customer
 * id renamed to "uuid", and are then left-joined to each enabled feature table on user id.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.retail.legos.{BaseBlocksRevised, HyperParams}
import org.apache.spark.sql.DataFrame

object GenerateUserInfo extends ArgumentsSetterUtils with BaseBlocksRevised {

  var users: DataFrame = _
  var userInfo: DataFrame = _
  var userOrderStats: DataFrame = _
  var userPriceSensitivity: DataFrame = _
  var userPreferredCategory: DataFrame = _
  var userCategoryAffinity: DataFrame = _
  var emptyDF: DataFrame = _

  var oneDayBeforePLPRankingIsShownDate: String =_

  /**
   * These four flags are read by both load and doTransformations, so they must not change between
   * those calls. Only order stats defaults to true.
   */
  var getUserOrderStats: Boolean =_
  var getUserPriceSensitivity: Boolean =_
  var getUserPreferredCategory: Boolean =_
  var getUserCategoryAffinity: Boolean =_

  /**
   * Set all arguments or params used for this task.
   */
  override def setArguments(): Unit = {
    // default "testDate" is read from the stored relevance ranking init object
    val testDate = HdfsUtils.getObject(HyperParams.PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString
    this.oneDayBeforePLPRankingIsShownDate = setArgument[String]("testDate", testDate)

    this.getUserOrderStats = setArgument("getUserOrderStats", true)
    this.getUserPriceSensitivity = setArgument("getUserPriceSensitivity", false)
    this.getUserPreferredCategory = setArgument("getUserPreferredCategory", false)
    this.getUserCategoryAffinity = setArgument("getUserCategoryAffinity", false)

  }

  /**
   * Load all required inputs for this task.
   */
  override def load(): Unit = {
    // Rows with a null user id or null customer id are dropped here, because later joins match on
    // user id and the output key "uuid" comes from customer id.
    this.users = ParquetToDF.getDF(Constants.USER_MASTER_PATH)
      .na.drop(Seq(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.CUSTOMERID))

    this.userOrderStats =
      // stripSuffix stops a doubled slash: a base of "/in/" gives "/in/prospectOrderStats", the
      // same as a base of "/in".
      if (this.getUserOrderStats) ParquetToDF.getDF(this.taskConfigs.inputBaseDirPath.stripSuffix("/") + "/prospectOrderStats")
      else this.emptyDF

    this.userPriceSensitivity =
      if (this.getUserPriceSensitivity) ParquetToDF.getDF(this.taskConfigs.inputBaseDirPath.stripSuffix("/") + "/userPriceSensitivity")
      else this.emptyDF

    this.userPreferredCategory =
      if (this.getUserPreferredCategory) ParquetToDF.getDF(this.taskConfigs.inputBaseDirPath.stripSuffix("/") + "/userPreferredCategory")
      else this.emptyDF

    this.userCategoryAffinity =
      if (this.getUserCategoryAffinity) ParquetToDF.getDF(this.taskConfigs.inputBaseDirPath.stripSuffix("/") + "/userCategoryAffinity")
      else emptyDF

  }

  /**
   * Perform transformations required for this task.
   */
  override def doTransformations(): Unit = {
    // distinct runs after the five-column projection, so duplicate master rows collapse to one. A
    // user whose gender, pincode or citytier differ across rows still keeps one row per variant.
    this.users = this.users.select(
      Constants.STANDARD_COL_NAMES.USERID,
      Constants.STANDARD_COL_NAMES.CUSTOMERID,
      "gender",
      "pincode",
      "citytier"
    ).distinct()

    // Spark returns the frame unchanged if no column is named "customerid".
    this.users = this.users.withColumnRenamed("customerid", "uuid")

    this.userInfo = this.users

    // Left joins keep every user, with null features when there is no match. A feature table with
    // several rows for one user multiplies that user's rows.
    if (this.getUserOrderStats) this.userInfo = this.userInfo.join(this.userOrderStats, Seq(Constants.STANDARD_COL_NAMES.USERID), "left")

    if (this.getUserPreferredCategory) this.userInfo = this.userInfo.join(this.userPreferredCategory, Seq(Constants.STANDARD_COL_NAMES.USERID), "left")

    if (this.getUserPriceSensitivity) this.userInfo = this.userInfo.join(this.userPriceSensitivity, Seq(Constants.STANDARD_COL_NAMES.USERID), "left")

    if (this.getUserCategoryAffinity) this.userInfo = this.userInfo.join(this.userCategoryAffinity, Seq(Constants.STANDARD_COL_NAMES.USERID), "left")

  }

  /**
   * Save the output to a distributed storage.
   */
  override def save(): Unit = DFToParquet.putDF(this.taskConfigs.outputBaseDirPath.stripSuffix("/") + "/prospectInfo", this.userInfo)
}
