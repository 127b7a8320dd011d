/*
 * Spark DataFrame helpers for building PLP ranking features. They normalise brand names, cap
 * outliers per feature, scale columns by group maxima, combine two metrics into one score by
 * division, multiplication or rank, and divide feature values by factors read from an adjustment
 * file. The transforms take their settings in a first parameter list and the DataFrame in a
 * second, so they chain through df.transform. The rank scheme of generateCombinedColumn feeds
 * convertRankToScore, which persists its output to HDFS under tempDir.
 */
package ai.couture.obelisk.retail.legos.plp.ajio

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{BRANDNAME, PLPClicksPerDay, PLPViewsPerDay, PRODUCTID, QUANTITY, WISHLISTCOUNT}
import ai.couture.obelisk.commons.io.CSVToDF
import ai.couture.obelisk.commons.utils.DataFrameUtil
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants.{ADJUST_INDIVIDUAL_FEATURES_PATH, RETURNQUANTITY}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{asc, broadcast, ceil, col, countDistinct, dense_rank, desc, lit, least, lower, pow, regexp_replace, udf, when}
import org.apache.spark.sql.types.DoubleType

object Utils {
  val gaClusterPathPLP = Constants.GA_COHORT_VISIBILITY_LEGOS
  val gaGlobalPathPLP = Constants.PROCESSED_GA_DATA
  /**
   * Reformat brand name to keep hyphen(-) as the delimiter
   * Eg: H&M, H_M to h-m, etc.,
   *
   * @param data Catalog data
   * @return Dataframe with reformatted brand name column
   */
  def reformatBrandName(data: DataFrame): DataFrame = {
    // Lower-casing runs first; each run of the listed separator characters then collapses to one
    // hyphen, so "H&M" becomes "h-m" and "A_ B" becomes "a-b".
    data
      .withColumn(BRANDNAME, lower(col(BRANDNAME)))
      .withColumn(BRANDNAME, regexp_replace(col(BRANDNAME), "[&_.@\\- ]+", "-"))
  }

  // Outlier handling : values above the outlierBoundary are capped at the outlierBoundary
  def scaleOutliers(relevanceColumn:String,outlierBoundaries:DataFrame)(df:DataFrame):DataFrame={
    //outlierBoundaries should have [categoryid or gender, feature, outlierBoundary]
    val outlierBoundariesForFeature=outlierBoundaries.filter(col("feature")===relevanceColumn).drop("feature")
    // The join keys are the boundary table's columns other than outlierBoundary. Because the join
    // is inner, rows whose keys have no boundary for this feature are dropped.
    df.join(broadcast(outlierBoundariesForFeature),outlierBoundariesForFeature.drop("outlierBoundary").columns)
      .withColumn(relevanceColumn,least(relevanceColumn,"outlierBoundary"))
      .drop("outlierBoundary")
  }

  /**
   * Expects a "rank" column. Score = maxscore - (maxscore-minscore)*(rank-1)/(n-1), where n is the
   * number of distinct products in the group. For example, n=5 and rank 3 give 1 - 0.5 = 0.5 with
   * the defaults. A group with one product gets maxscore.
   */
  def convertRankToScore(groupKey:Seq[String], relevanceColumn: String, tempDir:String, maxscore:Double=1.0, minscore:Double=0.0)(df:DataFrame):DataFrame={
    /*
    Converts rank to relative scores between maxscore and minscore
   */
    val totalItems=df.groupBy(groupKey.head,groupKey.tail:_*).agg(countDistinct(PRODUCTID).as("totalProducts"))
    val dataset= df.join(totalItems,groupKey)
      .withColumn(relevanceColumn, when(col("totalProducts")-lit(1)>0,(lit(maxscore)-(((lit(maxscore-minscore))*(col("rank")-lit(1)))/(col("totalProducts")-lit(1))))).otherwise(lit(maxscore)))
    // The scored data is persisted under tempDir/relevanceColumn before the helper columns are
    // dropped.
    dataset.transform(DataFrameUtil.persistToHDFS(tempDir + "/" + relevanceColumn))
      .drop("totalProducts", "rank")
  }

  // Divides each column by its maximum within the group; non-positive maxima give 0
  def maxScaler(columnsToScale: Array[String], groupKey: Array[String])(df: DataFrame): DataFrame = {
    val originalColumns = df.columns
    val reqColsToScale = columnsToScale ++ groupKey

    // The grouped max() produces columns named "max(feature)", which the loop below refers to.
    val dfMax = df.select(reqColsToScale.head,reqColsToScale.tail:_*).groupBy(groupKey.map(col): _*).max()
    var dfScaled = df.join(dfMax,groupKey)

    for (feature <- columnsToScale) {
      // For example, a value of 3 with a group max of 6 becomes 0.5.
      dfScaled = dfScaled.withColumn(feature,
        when(col(s"max($feature)") > 0, col(feature) / col(s"max($feature)").cast(DoubleType)).otherwise(0.0)
      )
    }
    // Restores the input schema, discarding the joined max columns.
    dfScaled.select(originalColumns.map(col): _*)
  }

  def generateCombinedColumn(column1: String, column2: String, combinedColumn: String, scheme: String, partitionKey: Seq[String], tempDir: String, raisepower:Double=1.0,tobescaled:Boolean =false)(df: DataFrame): DataFrame = {
    var combinedDf: DataFrame = null
    var dataset:DataFrame = null
    if(scheme=="rank"){
      // Dense rank within each partition, highest column1 first, with ties broken by the lower
      // column2. The score conversion then uses the default range of 1.0 to 0.0.
      dataset=df.withColumn("rank",
        dense_rank().over(Window.partitionBy(partitionKey.head,partitionKey.tail:_*)
          .orderBy(desc(column1),asc(column2))))
      combinedDf = dataset.transform(convertRankToScore(partitionKey,combinedColumn,tempDir))
    }
    else if(scheme=="division"){
      if(column2==PLPViewsPerDay)
        // For the views column the divisor is 2.0 minus views. For example, 0.3 with views 0.5
        // gives 0.3/1.5 = 0.2.
        combinedDf = df.withColumn(combinedColumn,col(column1)/(lit(2.0)-col(column2)).cast(DoubleType))
      else
        // A non-positive numerator yields 0.0 without dividing.
        combinedDf = df.withColumn(combinedColumn,when(col(column1)>0,col(column1)/col(column2).cast(DoubleType)).otherwise(lit(0.0)))
    }
    else{
      // Every scheme other than rank or division overwrites column2 with column2^raisepower before
      // multiplying. For example, 2 * 3^2 = 18.
      combinedDf = df.withColumn(column2, pow(col(column2), lit(raisepower))).withColumn(combinedColumn, col(column1) * col(column2))
    }
  
    if(tobescaled){
      // Clamps the combined value into [0, 1].
      combinedDf = combinedDf.withColumn(combinedColumn,when(col(combinedColumn)>1.0,lit(1.0)).when(col(combinedColumn)<0.0,lit(0.0)).otherwise(col(combinedColumn)))
    }
    val reqColumns = Seq(PRODUCTID, combinedColumn) ++ partitionKey
    combinedDf.select(reqColumns.head, reqColumns.tail: _*).distinct()
  }

  /**
   * Each tuple is (column1, column2, scheme), in generateCombinedColumn's parameter order.
   */
  val targetToSchemeMap = Map(
    "RevenuePerView" -> ("booked_rev", PLPViewsPerDay,"division"),
    "SalesPerView" -> ("sales", PLPViewsPerDay,"division"),
    "QtyPerView" -> (QUANTITY, PLPViewsPerDay,"division"),
    "ClickPerView" -> (PLPClicksPerDay, PLPViewsPerDay,"division"),
    "RevenueMulView" -> ("booked_rev", PLPViewsPerDay,"multiply"),
    "SalesMulView" -> ("Sales", PLPViewsPerDay,"multiply"),
    "QtyMulView" -> (QUANTITY, PLPViewsPerDay,"multiply"),
    "ClickMulView" -> (PLPClicksPerDay, PLPViewsPerDay,"multiply"),
    "RevenueRankView" -> ("booked_rev", PLPViewsPerDay,"rank"),
    "SalesRankView" -> ("Sales", PLPViewsPerDay,"rank"),
    "QtyRankView" -> (QUANTITY, PLPViewsPerDay,"rank"),
    "ClickRankView" -> (PLPClicksPerDay, PLPViewsPerDay,"rank")
  )
  /**
   * Each pair is (numerator column, denominator column).
   */
  val featureToSchemeMap = Map(
    "Conversion" -> (QUANTITY, PLPViewsPerDay),
    "ReturnRate" -> (RETURNQUANTITY, QUANTITY),
    "WishlistPerView" -> (WISHLISTCOUNT, PLPViewsPerDay),
    "consideration" -> (PLPClicksPerDay, PLPViewsPerDay))
  /** UDF to tag days column based on the list of days aggregated for each row */
  val assignDayColumnBasedOnAggregationList = udf((column: Int,aggList:Seq[Int])=>{
    /** aggList = [1,2,1]*/
    val prefixSumList = aggList.scanLeft(0)(_+_).tail /** [1,3,4] */
    // The result is the 1-based index of the first prefix sum that is at least column. A column
    // beyond the total, e.g. 5 with [1,2,1], gives length+1 = 4, and an empty list always gives 1.
    prefixSumList.zipWithIndex.find(column <= _._1) match {
      case Some((_, index)) => index + 1
      case None => prefixSumList.length + 1
    } /** column=1 -> 1, column=3 -> 2, column=4 -> 3 */
  })
  def adjustNetFeatures(column:String,adjustScoreColumn:String)(df:DataFrame):DataFrame = {
    // Keeps only the adjustScoreColumn value from the adjustment rows for this feature.
    val reqAdjustScoreDf=CSVToDF.getDF(ADJUST_INDIVIDUAL_FEATURES_PATH)
      .filter(col("feature").equalTo(column)).select(adjustScoreColumn)

    // With no matching row the factor is 1.0, so values are only rounded up. Otherwise the first
    // row's value is used, so 7 with a factor of 2 becomes ceil(3.5) = 4.0.
    val adjustScore=reqAdjustScoreDf.head(1).isEmpty match {
      case true => 1.0
      case _=> reqAdjustScoreDf.collect()(0)(0).toString.toDouble
  }
      df.withColumn(column, ceil(col(column).cast(DoubleType)/lit(adjustScore)).cast(DoubleType))
  }

}
