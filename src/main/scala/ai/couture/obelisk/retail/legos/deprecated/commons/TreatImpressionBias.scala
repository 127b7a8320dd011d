/*
 * Reduces position bias in daily product PLP view counts before they are saved as unbiased
 * interaction metrics. setArguments, load, doTransformations and save share state through the
 * object's vars, so they must run in that order. Each day, the products with the most views are
 * split off as outliers at a knee point, and both groups are cut into pieces of consecutive view
 * ranks. A per-piece least-squares fit of views on rank, smoothed across neighbouring pieces,
 * rebuilds each product's views. Products outside the regressed ranks keep their views unchanged.
 */
package ai.couture.obelisk.retail.legos.deprecated.commons

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.ml.algorithms.regression.lowlevel.OrdinaryLeastSquareLinearRegression
import ai.couture.obelisk.commons.utils.DateTimeUtil.getOldMonthDateFromHere
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_
import ai.couture.obelisk.retail.legos.HyperParams.TreatImpressionBias.numMonthsData
import org.apache.spark.sql.expressions.{Window, WindowSpec}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.IntegerType

object TreatImpressionBias extends ArgumentsSetterUtils with BaseBlocksRevised {
  /**
   * Lower bound of the loaded date range, set in load from numMonthsData and testDate.
   */
  var oldDate:String = _
  /**
   * Exclusive upper bound of the loaded date range; defaults to the value stored under the
   * ranking-init key.
   */
  var testDate:String = _

  /**
   * An inlier is regressed only if it is among the top NO_OF_PIECES_FOR_INLIERS × pieceSize
   * inliers by views, so 4 pieces of 10 covers the top 40.
   */
  private val NO_OF_PIECES_FOR_INLIERS:Int = 4
  /**
   * Outlier piece size is this factor times the inlier piece size, capped by the day's outlier
   * count.
   */
  private val MULTIPLYING_FACTOR:Double = 3.5
  var biasedProdDailyInteractions: DataFrame = _
  var regressableProDailyInteractions:DataFrame = _
  var nonRegressableProDailyInteractions:DataFrame = _

  var nonZeroPLPViewsInteractions:DataFrame = _
  var unbiasedInteractions: DataFrame = _

  def setArguments(): Unit = {
    // The gt(0.0) check rejects non-positive month counts.
    numMonthsData = setArgument("numMonthsData", numMonthsData, gt(0.0))
    testDate = setArgument(
      "testDate",
      HdfsUtils.getObject(LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
  }

  def load(): Unit = {
    // Keeps rows with oldDate <= date < testDate, so testDate itself is excluded.
    oldDate = getOldMonthDateFromHere(numMonthsData, testDate, "yyyy-MM-dd")
    biasedProdDailyInteractions = ParquetToDF.getDF(setInputPath("biasedProductInteractionsMetricsPerDay"))
      .filter(col(STANDARD_COL_NAMES.DATE) >= oldDate && col(STANDARD_COL_NAMES.DATE) < testDate)
  }

  def doTransformations(): Unit = {

    // Ascending and descending view orders per day; ties make row_number order among equal views
    // arbitrary.
    val orderedDayWindow:WindowSpec = Window.partitionBy(STANDARD_COL_NAMES.DATE).orderBy("PLPViewsPerDay")
    val orderedRevDayWindow:WindowSpec = Window.partitionBy(STANDARD_COL_NAMES.DATE).orderBy(col("PLPViewsPerDay").desc)
    val dayWindow:WindowSpec = Window.partitionBy(STANDARD_COL_NAMES.DATE)

    // Distance is sqrt(views² + reverse rank²), where reverse rank 1 is the day's most viewed
    // product; the row with the smallest distance marks the knee of the sorted view curve.
    nonZeroPLPViewsInteractions = biasedProdDailyInteractions
      .withColumn("rankOnImpressions", row_number() over orderedDayWindow)
      .withColumn("rankReverse", row_number() over orderedRevDayWindow)
      .withColumn("plpViewsSquare", pow(col("PLPViewsPerDay"), 2.0))
      .withColumn("rankSquare", pow(col("rankReverse"), 2.0))
      .withColumn("distance", sqrt(col("plpViewsSquare") + col("rankSquare")))
      .withColumn("minDistance", min(col("distance")) over dayWindow)
      .withColumn("plpViewsatMinDistance", when(col("distance") === col("minDistance"), col("PLPViewsPerDay")))

    // If several rows tie at the minimum distance, first keeps an arbitrary one of their view
    // values.
    val plpViewsatMinDistance = nonZeroPLPViewsInteractions
      .filter(col("plpViewsatMinDistance").isNotNull)
      .groupBy(STANDARD_COL_NAMES.DATE, "minDistance")
      .agg(first("plpViewsatMinDistance").as("comparablePLPViews"))

    // Products with views at or above the knee value are outliers; a null comparable value also
    // yields false.
    nonZeroPLPViewsInteractions =
      nonZeroPLPViewsInteractions
        .join(plpViewsatMinDistance, Seq(STANDARD_COL_NAMES.DATE, "minDistance"), "left")
        .withColumn("isOutlier", when(col("PLPViewsPerDay") >= col("comparablePLPViews"),true).otherwise(false))

    // Counts how many inliers share each distinct view value on a day.
    var plpValueFrequencyForInliers = nonZeroPLPViewsInteractions
      .filter(col("isOutlier") === false)
      .groupBy(STANDARD_COL_NAMES.DATE, "PLPViewsPerDay")
      .count()
      .withColumnRenamed("count", "plpFrequency")

    // The piece size is the upper Tukey fence of those frequencies, round(Q3 + 1.5 × (Q3 − Q1));
    // for Q1 = 2 and Q3 = 4 this gives 7.
    plpValueFrequencyForInliers = plpValueFrequencyForInliers
      .withColumn("freqThirdQuantile", callUDF("percentile_approx", col("plpFrequency"), lit(0.75)) over dayWindow)
      .withColumn("freqFirstQuantile", callUDF("percentile_approx", col("plpFrequency"), lit(0.25)) over dayWindow)
      .withColumn("pieceSizeForInLiers", round(col("freqThirdQuantile") + (lit(1.5) * (col("freqThirdQuantile") - col("freqFirstQuantile")))))

    // The fence is constant per date, so first picks the day's single value.
    val pieceSizeForInliers = plpValueFrequencyForInliers
      .groupBy(STANDARD_COL_NAMES.DATE)
      .agg(first("pieceSizeForInLiers").as("pieceSizeForInLiers"))

    val daySplitWindow:WindowSpec = Window.partitionBy(STANDARD_COL_NAMES.DATE,"isOutlier")

    // outliersCount counts rows in each (date, isOutlier) split, yet only outlier rows use it, to
    // cap the outlier piece size.
    nonZeroPLPViewsInteractions = nonZeroPLPViewsInteractions
      .join(pieceSizeForInliers, Seq(STANDARD_COL_NAMES.DATE), "left")
      .withColumn("outliersCount", count("PLPViewsPerDay") over daySplitWindow)
      .withColumn("pieceSizeForOutLiers", least(round(lit(MULTIPLYING_FACTOR) * col("pieceSizeForInLiers")), col("outliersCount")))
      .withColumn("pieceSize", when(col("isOutlier") === true, col("pieceSizeForOutLiers")).otherwise(col("pieceSizeForInLiers")))

    nonZeroPLPViewsInteractions  = nonZeroPLPViewsInteractions.drop("plpViewsThirdQuantile", "plpViewsFirstQuantile", "leastUpperBound", "plpFrequency",
      "freqThirdQuantile", "freqFirstQuantile", "pieceSizeForInLiers", "pieceSizeForOutLiers")

    val reversedSplitWindow:WindowSpec = Window.partitionBy(STANDARD_COL_NAMES.DATE,"isOutlier").orderBy(col("PLPViewsPerDay").desc)

    // Ranks each split from the most viewed down; every outlier is regressable, inliers only
    // within the top 4 pieces.
    nonZeroPLPViewsInteractions = nonZeroPLPViewsInteractions
      .withColumn("reversedRankWithinSplit", row_number() over reversedSplitWindow)
      .withColumn("regressable", when(col("reversedRankWithinSplit") <= lit(NO_OF_PIECES_FOR_INLIERS) * col("pieceSize") &&
      col("isOutlier") === false, true).when(col("isOutlier") === true, true).otherwise(false) )

    val orderedDaySplitWindow = Window.partitionBy(STANDARD_COL_NAMES.DATE, "isOutlier").orderBy("PLPViewsPerDay")
    val newBrickPieceWindow = Window.partitionBy(STANDARD_COL_NAMES.DATE, "fakePieceNumber")
    // Non-regressable rows skip the model and are appended unchanged at the end.
    nonRegressableProDailyInteractions = nonZeroPLPViewsInteractions.filter(col("regressable") === false)
    // Persisted because both the inlier and outlier branches below read it.
    regressableProDailyInteractions = nonZeroPLPViewsInteractions.filter(col("regressable") === true)
      .withColumn("newRankWithinSplit", row_number() over orderedDaySplitWindow)
      .withColumn("noOfPointsInSplit", count(STANDARD_COL_NAMES.PRODUCTID) over daySplitWindow).persist()

    // Cuts inliers, ascending by views, into consecutive pieces of pieceSize. With pieceSize 10,
    // rank 23 gives rankInPiece 3 and pieceNumber 3, and rank 20 gives rankInPiece 10 and
    // pieceNumber 2.
    val inliers = regressableProDailyInteractions
      .filter(col("isOutlier") === false)
      .withColumn("rankInPiece", col("newRankWithinSplit").cast(IntegerType) % col("pieceSize").cast(IntegerType))
      .withColumn("rankInPiece", when(col("rankInPiece") === 0, col("pieceSize"))
        .otherwise(col("rankInPiece")))
      .withColumn("pieceNumber", ( col("newRankWithinSplit") - col("rankInPiece")) / col("pieceSize") + 1)
      .withColumn("newnumberOfProductsPerPiece", col("pieceSize"))

    // Outliers fold the remainder into the top-viewed piece. With 23 points and pieceSize 10,
    // noOfPieces is 2 and remaining is 13, so ranks 11–23 form one piece of 13. fakeRanking maps
    // rank 11 to 27, giving rankInPiece 1 and pieceNumber 3, which equals noOfPieces + 1. When the
    // count divides evenly, plain chunking by rank applies.
    val outliers = regressableProDailyInteractions
      .filter(col("isOutlier") === true)
      .withColumn("updateLastPiece", col("noOfPointsInSplit") % col("pieceSize") =!= 0)
      .withColumn("noOfPieces", round(col("noOfPointsInSplit") / col("pieceSize")))
      .withColumn("reversedRank", col("noOfPointsInSplit" ) - col("newRankWithinSplit") + lit(1))
      .withColumn("roundedTotalProducts", col("pieceSize") * col("noOfPieces"))
      .withColumn("remainingProductsOnLastPage", col("noOfPointsInSplit") - col("roundedTotalProducts") + col("pieceSize"))
      .withColumn("newnumberOfProductsPerPiece", when(col("reversedRank") <= col("remainingProductsOnLastPage") ,col("remainingProductsOnLastPage"))
        .otherwise(col("pieceSize")))
      .withColumn("fakePieceNumber", when(col("reversedRank") <= col("remainingProductsOnLastPage"), 1).otherwise(0))
      .withColumn("minRankInPiece", min("newRankWithinSplit") over newBrickPieceWindow)
      .withColumn("fakeRanking", when(col("newnumberOfProductsPerPiece") === col("remainingProductsOnLastPage") &&
        col("roundedTotalProducts") =!= col("noOfPointsInSplit"), col("remainingProductsOnLastPage") * col("noOfPieces")
        + col("newRankWithinSplit") - col("minRankInPiece") + lit(1) )
        .otherwise(col("newRankWithinSplit")))
      .withColumn("rankInPiece", col("fakeRanking").cast(IntegerType) % col("newnumberOfProductsPerPiece").cast(IntegerType))
      .withColumn("rankInPiece", when(col("rankInPiece") === 0, col("newnumberOfProductsPerPiece"))
        .otherwise(col("rankInPiece")))
      .withColumn("pieceNumber", when(col("noOfPointsInSplit") === col("roundedTotalProducts"), ( col("newRankWithinSplit") - col("rankInPiece")) / col("newnumberOfProductsPerPiece") + 1)
        .otherwise((col("fakeRanking") - col("rankInPiece"))/ col("newnumberOfProductsPerPiece") + 1))

    val pieceWindow = Window.partitionBy(STANDARD_COL_NAMES.DATE, "isOutlier", "pieceNumber")

    // Both selects list identical columns in the same order, because union matches columns by
    // position.
    val dfForOLS = outliers.select(STANDARD_COL_NAMES.PRODUCTID,STANDARD_COL_NAMES.DATE,STANDARD_COL_NAMES.BRICKID,"PLPViewsPerDay", "rankInPiece", "pieceNumber","isOutlier", "newnumberOfProductsPerPiece", "PDPCountPerDay",
      "TotalPurchasesPerDay","TotalAddToCartPerDay","promotionaldiscount")
      .union(inliers.select(STANDARD_COL_NAMES.PRODUCTID,STANDARD_COL_NAMES.DATE,STANDARD_COL_NAMES.BRICKID,"PLPViewsPerDay", "rankInPiece", "pieceNumber","isOutlier", "newnumberOfProductsPerPiece", "PDPCountPerDay",
        "TotalPurchasesPerDay","TotalAddToCartPerDay","promotionaldiscount"))

    // one regression of PLP views on rank per (date, split, piece)
    val lr = new OrdinaryLeastSquareLinearRegression()
      .setFeatureCol("rankInPiece")
      .setLabelCol("PLPViewsPerDay")
      .isGroupedData(true)
      .setGroupCols(Seq(STANDARD_COL_NAMES.DATE,"isOutlier","pieceNumber"))

    // One row per group, carrying a parameters array whose first entry is taken as the slope.
    val lrModel = lr.fit(dfForOLS)

    // Renaming the key columns keeps the later join free of ambiguous names.
    val distinctPieceWiseSlope =
      lrModel.withColumn("slope", col("parameters").getItem(0))
        .drop("parameters")
        .withColumnRenamed("isOutlier","isOutlier1")
        .withColumnRenamed("pieceNumber","pieceNumber1")
        .withColumnRenamed(STANDARD_COL_NAMES.DATE,STANDARD_COL_NAMES.DATE+"1")
        .distinct()

    // Averages each piece's slope with up to four preceding pieces of the same day. Inlier pieces
    // sort before outlier pieces, so the first outlier pieces also draw on the last inlier slopes.
    val orderedWindowOnPieceNumber =
      Window.partitionBy(STANDARD_COL_NAMES.DATE+"1")
        .orderBy("isOutlier1", "pieceNumber1")
        .rowsBetween(-4,0)

    val coeffPerPiece = distinctPieceWiseSlope
      .withColumn("movingAvgOfSlope", avg("slope").over(orderedWindowOnPieceNumber))
      .drop("slope")

    // Rebuilds views on a line through the piece's mean point, mean views + slope × (rank − mean
    // rank). With mean 50, mean rank 5.5, slope 2 and rank 8, this gives 55. least then caps the
    // result at the observed views, and because least skips nulls, a row without a slope keeps its
    // observed views.
    val modifiedPLPViews = dfForOLS.join(coeffPerPiece,
      col(STANDARD_COL_NAMES.DATE) === col(STANDARD_COL_NAMES.DATE+"1") &&
        col("isOutlier") === col("isOutlier1") && col("pieceNumber") === col("pieceNumber1"),"left")
      .withColumn("plpViewsAverage",avg("PLPViewsPerDay") over pieceWindow)
      .withColumn("rankInPieceAverage",avg("rankInPiece") over pieceWindow)
      .withColumn("modifiedPLPViewsPerDay", col("movingAvgOfSlope")*col("rankInPiece")+
        col("plpViewsAverage") - col("movingAvgOfSlope")*col("rankInPieceAverage"))
      .withColumn("modifiedPLPViewsPerDay",least("PLPViewsPerDay","modifiedPLPViewsPerDay"))

    val interestedColumns = Seq(
      STANDARD_COL_NAMES.DATE,
      STANDARD_COL_NAMES.BRICKID,
      STANDARD_COL_NAMES.PRODUCTID,
      "PLPViewsPerDay",
      "biasedPLPViewsPerDay",
      "PDPCountPerDay",
      "TotalPurchasesPerDay",
      "TotalAddToCartPerDay",
      "promotionaldiscount")

    // The original counts move to biasedPLPViewsPerDay; for non-regressable rows both columns hold
    // the same value.
    unbiasedInteractions =
      modifiedPLPViews
        .withColumnRenamed("PLPViewsPerDay", "biasedPLPViewsPerDay")
        .withColumnRenamed("modifiedPLPViewsPerDay", "PLPViewsPerDay")
        .select(interestedColumns.head, interestedColumns.tail: _*)
        .union(
          nonRegressableProDailyInteractions
            .withColumn("biasedPLPViewsPerDay", col("PLPViewsPerDay"))
            .select(interestedColumns.head, interestedColumns.tail: _*))
  }

  override def save(): Unit = {
    // Output is partitioned by date, with one directory per day.
    val path = setOutputPath("productInteractionsMetricsPerDay","productInteractionsMetricsPerDay")
    DFToParquet.putDF(path, unbiasedInteractions, partitionColumn = STANDARD_COL_NAMES.DATE)
  }

}
