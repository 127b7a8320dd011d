/*
 * Builds per-product, per-cluster feature tables for PLP relevance ranking from new-purchase
 * checkout interactions. Each row spreads weighted daily values of one measure (booked revenue,
 * distinct purchasers or quantity sold) across pivoted day columns. setArguments fills the shared
 * mutable fields and load reads the interaction, live-product and optional cluster tables
 * according to them. doTransformations then attaches a cluster id and calls generateTrainTestData
 * once for train and once for test, and save writes the results. Because every step reads fields
 * set by the one before, they must run in that order.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.DB_PRODUCT_INTERACTIONS_PATH
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{CLUSTERID, DATE, PRODUCTID, QUANTITY, USERID, _}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants.{LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_, RELEVANCECOL}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lit, pow, row_number, sum, udf, when}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.types.DoubleType

object GenerateRelevanceColXData extends ArgumentsSetterUtils with BaseBlocksRevised {

  /**
   * Holds checkout rows only. doTransformations replaces it with a copy carrying CLUSTERID, which
   * generateTrainTestData relies on.
   */
  var interactionsDB: DataFrame = _;
  var liveProdsHisTrain: DataFrame = _;
  var liveProdsHisTest: DataFrame = _;
  var XtrainData: DataFrame = _;
  var XtestData: DataFrame = _;
  var userClusterMapping: DataFrame = _;
  /**
   * Either "exponential" or "power". Any other value makes generateTrainTestData throw
   * IllegalArgumentException.
   */
  var weightingmethod: String = _;
  var oneDayBeforePLPRankingIsShownDate: String = _;
  var trainDataDate: String = _;
  var clusteringAlgoName: String = _;
  /**
   * Base of the exponential weight, or the negated exponent of the power weight.
   */
  var weight: Double = _;
  var isClustered: Boolean = _;
  /**
   * Chooses both the live-product input folder in load and which outputs save writes.
   */
  var getTrainAndTest: Boolean = _;
  /**
   * Selects the measure, and is also the suffix appended to every pivoted column name. Only
   * "Revenue", "NumberOfDistinctPurchasers" and "NumberOfQuantitySold" are accepted.
   */
  var relevanceColumn: String = _;


  override def load(): Unit = {

    liveProdsHisTrain = ParquetToDF.getDF(taskConfigs.inputBaseDirPath.stripSuffix("/") + "/livetrain/productsNDaysLiveData")

    // With getTrainAndTest false, only the test table is used later. It is read from the "current"
    // subfolder.
    if (getTrainAndTest) {
      liveProdsHisTest = ParquetToDF.getDF(taskConfigs.inputBaseDirPath.stripSuffix("/") + "/livetest/productsNDaysLiveData")
    } else {
      liveProdsHisTest = ParquetToDF.getDF(taskConfigs.inputBaseDirPath.stripSuffix("/") + "/current/livetest/productsNDaysLiveData")
    }

    // Each case keeps only Checkout events with purchase "New" and selects the single measure
    // column the chosen relevance needs. Revenue and quantity are cast to double so the later
    // weighting multiplies doubles.
    interactionsDB = relevanceColumn match {
      case "Revenue" => ParquetToDF.getDF(DB_PRODUCT_INTERACTIONS_PATH).filter(col("event") === "Checkout" && col("purchase") === "New")
        .select(DATE, PRODUCTID, USERID, "booked_rev", "DateTime")
        .withColumn("booked_rev", col("booked_rev").cast(DoubleType))
      case "NumberOfDistinctPurchasers" => ParquetToDF.getDF(DB_PRODUCT_INTERACTIONS_PATH).filter(col("event") === "Checkout" && col("purchase") === "New")
        .select(DATE, PRODUCTID, USERID, QUANTITY, "DateTime")
      case "NumberOfQuantitySold" => ParquetToDF.getDF(DB_PRODUCT_INTERACTIONS_PATH).filter(col("event") === "Checkout" && col("purchase") === "New")
        .select(DATE, PRODUCTID, USERID, QUANTITY, "DateTime")
        .withColumn(QUANTITY, col(QUANTITY).cast(DoubleType))
      case _ => throw new IllegalArgumentException
    }

    // The mapping is deduplicated and rows with null ids are dropped. The inner join in
    // doTransformations then keeps only users that have a cluster.
    if (isClustered) {
      userClusterMapping = ParquetToDF.getDF(taskConfigs.inputBaseDirPath.stripSuffix("/") + s"/segmentationFiles/${clusteringAlgoName}/" + Constants.UserClusterMapping)
        .select(USERID, CLUSTERID).na.drop().distinct()
    }

  }

  /**
   * The testDate default is read from the object stored under
   * LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_. Each value must be set before load, which reads
   * getTrainAndTest, relevanceColumn and isClustered.
   */
  override def setArguments(): Unit = {
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", HdfsUtils.getObject(LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
    weightingmethod = setArgument("weightingmethod", "exponential")
    weight = setArgument("weight", 1.1)
    isClustered = setArgument("isClustered", false)
    getTrainAndTest = setArgument("getTrainAndTest", true)
    clusteringAlgoName = setArgument("clusteringAlgoName", "GLRGlobalPLP")
    relevanceColumn = setArgument("relevanceColumn", RELEVANCECOL)
  }

  override def doTransformations(): Unit = {
    // The train cutoff is derived from testDate with an offset of 2 days via
    // DateTimeUtil.getOldDateFromHere.
    trainDataDate = DateTimeUtil.getOldDateFromHere(2, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")
    // Without clustering, every interaction gets the constant id "cluster0". This lets the
    // grouping in generateTrainTestData always partition by CLUSTERID.
    if (isClustered == true) {
      interactionsDB = interactionsDB.join(userClusterMapping, Seq(USERID))
    }
    else (
      interactionsDB = interactionsDB.withColumn(CLUSTERID, lit("cluster0"))
      )
    XtrainData = generateTrainTestData("train")
    XtestData = generateTrainTestData("test")
  }

  /**
    * @param of : String train or test
    * @return Dataframe: Processed revenue/num-purchases per day data for each product and clusterId
    */
  def generateTrainTestData(of: String): DataFrame = {
    // Day counts come from this UDF. The exponential and power branches pass their dates in
    // opposite order.
    val numDaysBetween = udf((dt1: String, dt2: String) => DateTimeUtil.getNumberOfDaysBetweenTwoDates(dt1, dt2))
    val dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
    val trainYColDate = DateTimeUtil.getFutureDateFromHere(1, trainDataDate, "yyyy-MM-dd", "yyyy-MM-dd")

    // Picks the rows and the reference date for weighting. Train keeps DATE up to trainDataDate
    // and uses the day after it. Test compares the DateTime string against the cutoff day plus
    // "T23:59:59" and uses the day after the cutoff. That string comparison holds only if DateTime
    // uses the same yyyy-MM-ddTHH:mm:ss layout. The inner join on PRODUCTID and DATE drops days on
    // which the product is absent from the live-product table.
    val (data, tillDate) = relevanceColumn match {
      case "Revenue" => {
        of match {
          case "train" => (interactionsDB.filter(col("booked_rev") > 0 && col(DATE) <= trainDataDate)
            .join(liveProdsHisTrain, Seq(PRODUCTID, DATE)), trainYColDate)

          case "test" => (interactionsDB.filter(col("booked_rev") > 0 && col("DateTime") <= s"${oneDayBeforePLPRankingIsShownDate}T23:59:59")
            .join(liveProdsHisTest, Seq(PRODUCTID, DATE)), dateWhenPLPRankingIsShown)

          case _ => throw new IllegalArgumentException
        }
      }
      case "NumberOfDistinctPurchasers" => {
        of match {
          // Only rows with positive QUANTITY count as a purchaser. The quantity-sold branch below
          // applies no such filter.
          case "train" => (interactionsDB.filter(col(QUANTITY) > 0 && col(DATE) <= trainDataDate)
            .join(liveProdsHisTrain, Seq(PRODUCTID, DATE)), trainYColDate)
          case "test" => (interactionsDB.filter(col(QUANTITY) > 0 && col("DateTime") <= s"${oneDayBeforePLPRankingIsShownDate}T23:59:59")
            .join(liveProdsHisTest, Seq(PRODUCTID, DATE)), dateWhenPLPRankingIsShown)
          case _ => throw new IllegalArgumentException
        }
      }
      case "NumberOfQuantitySold" => {
        of match {
          case "train" => (interactionsDB.filter(col(DATE) <= trainDataDate)
            .join(liveProdsHisTrain, Seq(PRODUCTID, DATE)), trainYColDate)
          case "test" => (interactionsDB.filter(col("DateTime") <= s"${oneDayBeforePLPRankingIsShownDate}T23:59:59")
            .join(liveProdsHisTest, Seq(PRODUCTID, DATE)), dateWhenPLPRankingIsShown)
          case _ => throw new IllegalArgumentException
        }
      }
      case _ => throw new IllegalArgumentException
    }

    // Every branch first sums or counts the measure per product, cluster and date, then multiplies
    // it by a weight. Exponential: weight^days, so with weight 1.1 and a UDF result of 3 the
    // factor is 1.331 and 100 becomes 133.1. Power: days^(-weight), so 2 days gives about 0.4665
    // and 100 becomes about 46.65. A day count of zero or less gives 1.0.
    val pivotedData = relevanceColumn match {
      case "Revenue" => {
        weightingmethod match {
          case "exponential" => {
            // dayNo numbers each product-cluster's own dates from 1 at the earliest. Column "1" is
            // therefore a different calendar day per product. Each dayNo maps to one row, so the
            // pivot sum just places it, and absent days become 0.
            data.groupBy(PRODUCTID, CLUSTERID, DATE).agg(sum("booked_rev").as(relevanceColumn))
              .withColumn("weights", pow(weight, numDaysBetween(lit(tillDate), col(DATE))))
              .withColumn(relevanceColumn, col(relevanceColumn) * col("weights"))
              .withColumn("dayNo", row_number().over(Window.partitionBy(PRODUCTID, CLUSTERID).orderBy(DATE)))
              .groupBy(PRODUCTID, CLUSTERID)
              .pivot("dayNo").agg(sum(relevanceColumn).as(relevanceColumn)).na.fill(0)
          }
          case "power" => {
            data.groupBy(PRODUCTID, CLUSTERID, DATE).agg(sum("booked_rev").as(relevanceColumn))
              .withColumn("numDaysBetween", numDaysBetween(col(DATE), lit(tillDate)))
              .withColumn("weights", when(col("numDaysBetween") > 0, pow(col("numDaysBetween"), -1 * weight)).otherwise(lit(1.0)))
              .drop("numDaysBetween")
              .withColumn(relevanceColumn, col(relevanceColumn) * col("weights"))
              .withColumn("dayNo", row_number().over(Window.partitionBy(PRODUCTID, CLUSTERID).orderBy(DATE)))
              .groupBy(PRODUCTID, CLUSTERID)
              .pivot("dayNo").agg(sum(relevanceColumn).as(relevanceColumn)).na.fill(0)
          }
          case _ => throw new IllegalArgumentException
        }
      }
      case "NumberOfDistinctPurchasers" => {
        weightingmethod match {
          case "exponential" => {
            // countDistinct yields a whole-number count, which is cast to double before the weight
            // is applied.
            data.groupBy(PRODUCTID, CLUSTERID, DATE).agg(org.apache.spark.sql.functions.countDistinct(USERID).as(relevanceColumn))
              .withColumn(relevanceColumn, col(relevanceColumn).cast(DoubleType))
              .withColumn("weights", pow(weight, numDaysBetween(lit(tillDate), col(DATE))))
              .withColumn(relevanceColumn, col(relevanceColumn) * col("weights"))
              .withColumn("dayNo", row_number().over(Window.partitionBy(PRODUCTID, CLUSTERID).orderBy(DATE)))
              .groupBy(PRODUCTID, CLUSTERID)
              .pivot("dayNo").agg(sum(relevanceColumn).as(relevanceColumn)).na.fill(0)
          }
          case "power" => {
            data.groupBy(PRODUCTID, CLUSTERID, DATE).agg(org.apache.spark.sql.functions.countDistinct(USERID).as(relevanceColumn))
              .withColumn(relevanceColumn, col(relevanceColumn).cast(DoubleType))
              .withColumn("numDaysBetween", numDaysBetween(col(DATE), lit(tillDate)))
              .withColumn("weights", when(col("numDaysBetween") > 0, pow(col("numDaysBetween"), -1 * weight)).otherwise(lit(1.0)))
              .drop("numDaysBetween")
              .withColumn(relevanceColumn, col(relevanceColumn) * col("weights"))
              .withColumn("dayNo", row_number().over(Window.partitionBy(PRODUCTID, CLUSTERID).orderBy(DATE)))
              .groupBy(PRODUCTID, CLUSTERID)
              .pivot("dayNo").agg(sum(relevanceColumn).as(relevanceColumn)).na.fill(0)
          }
          case _ => throw new IllegalArgumentException
        }
      }
      case "NumberOfQuantitySold" => {
        weightingmethod match {
          case "exponential" => {
            data.groupBy(PRODUCTID, CLUSTERID, DATE).agg(sum(QUANTITY).as(relevanceColumn))
              .withColumn("weights", pow(weight, numDaysBetween(lit(tillDate), col(DATE))))
              .withColumn(relevanceColumn, col(relevanceColumn) * col("weights"))
              .withColumn("dayNo", row_number().over(Window.partitionBy(PRODUCTID, CLUSTERID).orderBy(DATE)))
              .groupBy(PRODUCTID, CLUSTERID)
              .pivot("dayNo").agg(sum(relevanceColumn).as(relevanceColumn)).na.fill(0)
          }
          case "power" => {
            data.groupBy(PRODUCTID, CLUSTERID, DATE).agg(sum(QUANTITY).as(relevanceColumn))
              .withColumn("numDaysBetween", numDaysBetween(col(DATE), lit(tillDate)))
              .withColumn("weights", when(col("numDaysBetween") > 0, pow(col("numDaysBetween"), -1 * weight)).otherwise(lit(1.0)))
              .drop("numDaysBetween")
              .withColumn(relevanceColumn, col(relevanceColumn) * col("weights"))
              .withColumn("dayNo", row_number().over(Window.partitionBy(PRODUCTID, CLUSTERID).orderBy(DATE)))
              .groupBy(PRODUCTID, CLUSTERID)
              .pivot("dayNo").agg(sum(relevanceColumn).as(relevanceColumn)).na.fill(0)
          }
          case _ => throw new IllegalArgumentException
        }
      }
      case _ => throw new IllegalArgumentException
    }
    // After dropping the keys, only the pivoted dayNo columns remain.
    val attrCol = pivotedData.drop(PRODUCTID, CLUSTERID).columns
    // Appends the measure name to each column, so with Revenue the column "1" becomes "1Revenue".
    attrCol.foldLeft(pivotedData) { (memoDF, attr) =>
      memoDF.withColumnRenamed(attr, attr + relevanceColumn)
    }
  }

  /**
    * Logic for saving the data goes here
    */
  override def save(): Unit = {
    // Train and test go to separate folders. Otherwise XtrainData is computed but only the test
    // table is written, under "current".
    if (getTrainAndTest) {
      DFToParquet.putDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/XtrainRelevanceCol", XtrainData)
      DFToParquet.putDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/XtestRelevanceCol", XtestData)
    } else {
      DFToParquet.putDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/current/XtestRelevanceCol", XtestData)
    }
  }
}
