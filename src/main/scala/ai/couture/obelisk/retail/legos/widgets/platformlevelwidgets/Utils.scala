/*
 * Shared Spark helpers for widget jobs: they normalize brand names, split a count of items across
 * buckets, write and re-read Parquet, and read HDFS folders named "date=..." to find the newest or
 * recent partitions. All methods use the one SparkSession held by this object. To pick dates,
 * folder names are sorted as strings in descending order, so the newest yyyy-MM-dd name comes
 * first.
 */
package ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.PRODUCTID
import ai.couture.obelisk.commons.io.{CSVToDF, DFToParquet, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import org.apache.spark.sql.functions.{col, lower, regexp_replace}
import org.apache.spark.sql.{DataFrame, SparkSession}

object Utils {

  val spark: SparkSession = SparkConfig.getSparkSession()

  def reformatBrandName(data: DataFrame): DataFrame = {
    // Lowercases the brand, then turns each run of &, _, ., @, space or hyphen into one hyphen, so
    // "H & M" becomes "h-m".
    data.withColumn(Constants.STANDARD_COL_NAMES.BRANDNAME, lower(col(Constants.STANDARD_COL_NAMES.BRANDNAME)))
      .withColumn(Constants.STANDARD_COL_NAMES.BRANDNAME, regexp_replace(col(Constants.STANDARD_COL_NAMES.BRANDNAME), "[&_.@ -]+", "-"))
  }

  /**
   * Recursive split of x items across buckets, smallest capacity first, added onto res. Example:
   * a->5, b->1, bucketSize 2, x 4 gives 2 per bucket, so a2 b1 with 1 left over. The next round
   * has only a with room (a3), so a takes 1 and the result is a3 b1.
   */
  def distributeItems(buckets: Map[String, Int], bucketSize: Int, x: Int, res: Map[String, Int], depth: Int, initialBucketSize: Int): Map[String, Int] = {
    // The depth cap ends recursion even if items are left over.
    if (depth > initialBucketSize) res
    else if (bucketSize <= 0 || x <= 0) res
    else {
      val sortedBuckets = buckets.toList.sortBy(_._2)
      // There are more buckets than items, so each bucket with capacity takes one item until x
      // runs out. This branch does not recurse.
      if (bucketSize > x) {
        var leftOver = x
        val updatedBuckets = sortedBuckets.map {
          case (bucket, items) =>
            var itemsToTake = 0
            if (leftOver > 0) {
              itemsToTake = Math.min(items, 1)
              if (itemsToTake != 0) leftOver = leftOver - 1
            }
            bucket -> itemsToTake
        }.toMap
        updatedBuckets.map { case (bucket, items) => bucket -> (res.getOrElse(bucket, 0) + items) }
      } else {
        val maxItemsPerBucket = x / bucketSize
        val updatedBuckets = sortedBuckets.map {
          case (bucket, items) =>
            val itemsToTake = Math.min(items, maxItemsPerBucket)
            bucket -> itemsToTake
        }.toMap
        val newRes = updatedBuckets.map { case (bucket, items) => bucket -> (res.getOrElse(bucket, 0) + items) }
        // Items that bucket limits held back go to the next round, along with what capacity each
        // bucket has left.
        val remainingItems = x - updatedBuckets.values.sum
        val diffBuckets = buckets.map {
          case (bucket, items) =>
            bucket -> (items - updatedBuckets.getOrElse(bucket, 0))
        }
        val nextBucketSize = diffBuckets.count { case (_, items) => items > 0 }
        distributeItems(diffBuckets, nextBucketSize, remainingItems, newRes, depth + 1, initialBucketSize)
      }
    }
  }

  /**
   * Returns the frame read back from the written files, not the frame passed in.
   */
  def saveNLoadDF(path: String)(df: DataFrame): DataFrame = {
    DFToParquet.putDF(path, df)
    ParquetToDF.getDF(path)
  }

  //get old widget data for given K
  // unions the k most recent dated output directories, skipping the one for the given date
  def getOldWidgetData(baseDir: String, k: Int, date: String): DataFrame = {
    import spark.implicits._
    val allOutputBasePath = baseDir + "/output"
    val allOutputPaths = HdfsUtils.getListOfFiles(allOutputBasePath).map(fs => fs.getName).sorted.reverse
    val newDate = "date=" + date
    // Leaves out the partition for the current run date.
    val filteredPaths = allOutputPaths.filter(x => x != newDate)
    var oldOutput = Seq.empty[(String)].toDF(Constants.STANDARD_COL_NAMES.PRODUCTID)
    if (k != 0 && filteredPaths.nonEmpty) {
      oldOutput = (0 until Math.min(k, filteredPaths.length)).map { (num: Int) =>
        val givenDate = filteredPaths(num).split("=")(1)
        val path = allOutputBasePath + "/date=" + givenDate
        var df = CSVToDF.getDF(path)
        // Empty partitions become a one-column frame so the union below still has matching
        // columns.
        if (df.rdd.isEmpty()) df = Seq.empty[(String)].toDF(Constants.STANDARD_COL_NAMES.PRODUCTID)
        df
      }.reduce((df1, df2) => df1.union(df2)).dropDuplicates()
    }
    oldOutput
  }

  def getTopRatedProducts(solrRatingPath: String, ratingThreshold: Double): DataFrame = {
    val latestSolrDate = HdfsUtils.getListOfFiles(solrRatingPath).map(_.getName).sorted.reverse(0).split("=")(1)
    val solrRatingPathDateWise = s"$solrRatingPath/date=$latestSolrDate"
    val solrRatingData = ParquetToDF.getDF(solrRatingPathDateWise).select(col("colorGroup_string").as(PRODUCTID), col("averageRating_double")).distinct()

    val nullRatings = solrRatingData.filter(col("averageRating_double").isNull)

    val notNullRatings = solrRatingData
      .filter(col("averageRating_double").isNotNull)
      .filter(col("averageRating_double") >= ratingThreshold)

    // Unrated products are kept along with those at or above the threshold.
    val topRatedProducts = nullRatings.union(notNullRatings).select(PRODUCTID).distinct()
    topRatedProducts
  }

  def getFileLatestAndOldDate(path: String, noOfDates: Int = 0): (String, String) = {
    val latestDate = HdfsUtils.getListOfFiles(path).map(_.getName).sorted.reverse(0).split("=")(1)
    // Both dates use yyyy-MM-dd; the old date comes from the latest one and noOfDates.
    val oldDate = DateTimeUtil.getOldDateFromHere(noOfDates, latestDate, "yyyy-MM-dd", "yyyy-MM-dd")
    (latestDate, oldDate)
  }

}
