/*
 * Builds a ranking of live products from their weekly unique screen views in search-term CSV
 * exports. setArguments must run first, because load filters by the date it sets and by the year
 * and week derived from that date. load collects the live products for that date, a
 * product-to-brick map and the CSVs of the ranking year and the year before. doTransformations
 * turns option codes into product ids and sums each product's latest nWeeks weeks with decaying
 * weights. It then ranks every live product inside one cluster, and save writes the result as
 * parquet.
 */
package ai.couture.obelisk.retail.legos.archive.plp

import ai.couture.obelisk.commons.Constants.{LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH, PRODUCTS_LEGOS_PATH, STANDARD_COL_NAMES}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants.{GA_SEARCH_TERM_PATH, LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_, WEEKS}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, concat, desc, lit, lower, regexp_extract, row_number, sum, when,pow}
import org.apache.spark.sql.types.{DoubleType, LongType}

object RankingUniqueScreenViews extends ArgumentsSetterUtils with BaseBlocksRevised {
  var gaSearchTermData: DataFrame = _
  var uniqueScreenViewsRanking: DataFrame= _
  var prodsLive: DataFrame= _
  var prodBrickMap: DataFrame= _
  /**
   * Must be a yyyy-MM-dd string, since the year and week-of-year are parsed from it with that
   * pattern.
   */
  var oneDayBeforePLPRankingIsShownDate: String= _
  var singletonClusteringAlgoName:String= _
  var weightingmethod:String= _
  /**
   * Count of most recent weeks per product kept for scoring; any older week rows are dropped
   * before weighting.
   */
  var nWeeks:Int= _
  var  weight:Double= _
  var yearWhenPLPRankingIsShown:Int= _
  var weekInYearWhenPLPRankingIsShown:Int= _
  override def setArguments(): Unit = {

     // When no testDate argument is given, the date comes from an object stored in HDFS.
     oneDayBeforePLPRankingIsShownDate= setArgument("testDate", HdfsUtils.getObject[String](LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
     singletonClusteringAlgoName= setArgument("singletonClusteringAlgoName", "GLRGlobalPLP")
     nWeeks= setArgument("nWeeks", 4)
     weightingmethod= setArgument("weightingmethod", "exponential")
     weight= setArgument("weight", 1.10)//older weeks are down-weighted by powers of this
     yearWhenPLPRankingIsShown=DateTimeUtil.getYearFromDate(oneDayBeforePLPRankingIsShownDate,"yyyy-MM-dd")
     weekInYearWhenPLPRankingIsShown=DateTimeUtil.getWeekOfYear(oneDayBeforePLPRankingIsShownDate,"yyyy-MM-dd")
  }

  override def load(): Unit = {

    //products live on the day before the ranking is shown
    prodsLive= ParquetToDF.getDF(LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
      .filter(col(STANDARD_COL_NAMES.DATE)===oneDayBeforePLPRankingIsShownDate)
      .selectExpr(s"${STANDARD_COL_NAMES.ITEM_ID} as ${STANDARD_COL_NAMES.PRODUCTID}")
      .distinct()
      .na.drop()

    // Maps each product to its brick; products with a null id or brick are dropped here, so they
    // also drop out of the ranking later.
    prodBrickMap=ParquetToDF.getDF(PRODUCTS_LEGOS_PATH)
      .selectExpr(s"${STANDARD_COL_NAMES.ITEM_ID} as ${STANDARD_COL_NAMES.PRODUCTID}",
        s"${STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL} as ${STANDARD_COL_NAMES.BRICKID}")
      .na.drop()
      .distinct()

    // Files are chosen by name: the year is followed by one or more digits, so every file of that
    // year is read.
    val gaSearchTermDataThisYear: Array[String] = HdfsUtils.getListOfFiles(GA_SEARCH_TERM_PATH).filter(_.getName.matches(s"SEARCH_TERM_DATA_${yearWhenPLPRankingIsShown}[0-9]+.csv")).map(_.toString)
    val gaSearchTermDataBeforeYear: Array[String] =   HdfsUtils.getListOfFiles(GA_SEARCH_TERM_PATH).filter(_.getName.matches(s"SEARCH_TERM_DATA_${yearWhenPLPRankingIsShown-1}[0-9]+.csv")).map(_.toString)

    // If only one year has files, that year is used alone. If neither has files, the run stops
    // with an exception.
    if (gaSearchTermDataThisYear.length==0 || gaSearchTermDataBeforeYear.length==0){
      if (gaSearchTermDataThisYear.length!=0){
        gaSearchTermData=CSVToDF.getDF(gaSearchTermDataThisYear)
          .withColumn("year",lit(yearWhenPLPRankingIsShown))
      }else if(gaSearchTermDataBeforeYear.length!=0){
        gaSearchTermData=CSVToDF.getDF(gaSearchTermDataBeforeYear)
          .withColumn("year",lit(yearWhenPLPRankingIsShown-1))
      }else{
        throw new Exception("Insufficient Data")
      }
    }else{
      gaSearchTermData=CSVToDF.getDF(gaSearchTermDataThisYear)
        .withColumn("year",lit(yearWhenPLPRankingIsShown))
        .union(CSVToDF.getDF(gaSearchTermDataBeforeYear)
          .withColumn("year",lit(yearWhenPLPRankingIsShown-1)))
    }

    // Current-year weeks are shifted by 52 so both years share one rising scale. For example, with
    // ranking week 10, prior-year week 50 stays 50 and current week 8 becomes 60. Current week 12
    // becomes 64, which is above the cutoff of 62 and is removed.
    gaSearchTermData=gaSearchTermData
      .withColumn("screenviews",col("screenviews").cast(LongType))
      .withColumn("UniqueScreenViews",col("UniqueScreenViews").cast(LongType))
      .withColumn("PLP_VIEWS",col("PLP_VIEWS").cast(LongType))
      .withColumn("PLP_CLICKS",col("PLP_CLICKS").cast(LongType))
      .withColumn("PDP_VIEWS",col("PDP_VIEWS").cast(LongType))
      .withColumn("ATC",col("ATC").cast(LongType))
      .withColumn("WEEK_IN_YEAR",col("WEEK_IN_YEAR").cast(LongType))
      .withColumn("WEEK_IN_YEAR",when(col("year")===yearWhenPLPRankingIsShown,col("WEEK_IN_YEAR")+52)
        .otherwise(col("WEEK_IN_YEAR")))
        .drop("year")
        .filter(col("WEEK_IN_YEAR")<=weekInYearWhenPLPRankingIsShown+52)

  }

  override def doTransformations(): Unit = {

/**
 * The inner join drops live products that have no brick. Every row gets the same cluster label, so
 * ranking happens over one cluster.
 */
val liveProdBricks = prodsLive
  .join(prodBrickMap, Seq(STANDARD_COL_NAMES.PRODUCTID))
  .withColumn(STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))

// An option code such as "AB12" becomes "12_ab": the first digit run, an underscore, then the
// first letter run in lower case. Rows are summed per product and week. row_number then gives 1 to
// each product's latest week.
gaSearchTermData=gaSearchTermData
  .withColumn(STANDARD_COL_NAMES.PRODUCTID,col("OPTION_CODE"))
  .withColumn("color", regexp_extract(col(STANDARD_COL_NAMES.PRODUCTID), "[a-zA-Z]+", 0))
  .withColumn("numid", regexp_extract(col(STANDARD_COL_NAMES.PRODUCTID), "[0-9]+", 0))
  .withColumn(STANDARD_COL_NAMES.PRODUCTID, concat(col("numid"), lit("_"), lower(col("color"))))
  .select(STANDARD_COL_NAMES.PRODUCTID, "WEEK_IN_YEAR", "UniqueScreenViews")
  .groupBy(STANDARD_COL_NAMES.PRODUCTID, "WEEK_IN_YEAR")
  .agg(sum("UniqueScreenViews").as("UniqueScreenViews"))
  .select(STANDARD_COL_NAMES.PRODUCTID, "WEEK_IN_YEAR", "UniqueScreenViews")
  .withColumn(WEEKS, row_number().over(Window.orderBy(desc("WEEK_IN_YEAR")).partitionBy(STANDARD_COL_NAMES.PRODUCTID)))
  .filter(col(WEEKS)<=nWeeks)
  .withColumn(STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))
  .withColumn("UniqueScreenViews",col("UniqueScreenViews").cast(DoubleType))
  .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, WEEKS, "UniqueScreenViews")

// Only "exponential" and "power" are matched; any other value raises a MatchError.
uniqueScreenViewsRanking=weightingmethod match {
  case "exponential" =>
    // Weight is weight^(-week). With weight 1.10, week 1 counts 0.909 and week 2 counts 0.826.
    gaSearchTermData
      .withColumn("weights",pow(weight,lit(-1)* col(WEEKS)))
      .withColumn("UniqueScreenViews", col("UniqueScreenViews") * col("weights"))
      .groupBy(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID)
      .agg(sum("UniqueScreenViews").as(STANDARD_COL_NAMES.PREDICTION))
      .na.fill(value = 0L)

  // Weight is week^(-weight). With weight 1.10, week 1 counts 1.0 and week 2 about 0.467, so this
  // decays faster early than the exponential method.
  case "power" =>
    gaSearchTermData
      .withColumn("weights", when(col(WEEKS)>0, pow(col(WEEKS),-1*weight)).otherwise(lit(1.0)))
      .withColumn("UniqueScreenViews", col("UniqueScreenViews") * col("weights"))
      .groupBy(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID)
      .agg(sum("UniqueScreenViews").as(STANDARD_COL_NAMES.PREDICTION))
      .na.fill(value = 0L)
}

// The right join keeps every live product that has a brick. Products with no screen views get a
// null prediction, which the fill turns into 0.
uniqueScreenViewsRanking=uniqueScreenViewsRanking
  .join(liveProdBricks,Seq(STANDARD_COL_NAMES.PRODUCTID,STANDARD_COL_NAMES.CLUSTERID),"right")
  .na.fill(value = 0L)
  .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID,STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.PREDICTION)

//rank the products by weighted unique screen views, highest first
uniqueScreenViewsRanking=uniqueScreenViewsRanking
  .withColumn(ALGORITHM, lit(singletonClusteringAlgoName))
  .withColumn(STANDARD_COL_NAMES.PRODUCTRANK, row_number().over(Window.partitionBy(ALGORITHM, STANDARD_COL_NAMES.CLUSTERID).orderBy(desc(STANDARD_COL_NAMES.PREDICTION))))
  .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID, ALGORITHM, STANDARD_COL_NAMES.CLUSTERID, STANDARD_COL_NAMES.PREDICTION, STANDARD_COL_NAMES.PRODUCTRANK)

  }

  override def save(): Unit = {
    // Output goes under the base directory with any trailing slash removed, in a folder named
    // after the algorithm.
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/$singletonClusteringAlgoName/perclusterProductRank",uniqueScreenViewsRanking)

  }

}
