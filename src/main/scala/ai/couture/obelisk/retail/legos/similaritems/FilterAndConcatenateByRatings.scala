package ai.couture.obelisk.retail.legos.similaritems

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.retail.legos.HyperParams.B2CSimilars.SimilarsINIT
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil, DateTimeUtil}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{Column, DataFrame}

object FilterAndConcatenateByRatings extends ArgumentsSetterUtils with BaseBlocks {

  // Output Dir
  private val tempDir = Utils.setTempDir(this.getClass)

  // define vars
  private var rankedSimilarsOutput: DataFrame = _
  private var productRatingsDF: DataFrame = _
  private var reRankedSimilarsByRatingsPartition: DataFrame = _

  // arguments
  private var minRating: Double = _
  private var minRatedByUsers: Long = _
  private var rankedSimilarsPath: String = _
  private var currDagRunDate: String = _
  private var minDate: String = _

  // Column Names
  private val productRatings = "averageRatings"
  private val productRatedByUsers = "ratedByUsers"
  private val solrItemId = "colorGroup_string"
  private val ratingPartitionRank = "ratingPartitionRank"
  private val filterConcatRatingPartitionRank = "filterConcatRatingPartitionsRank"

  import ai.couture.obelisk.commons.io.SparkConfig._
  val spark = getSparkSession()
  // Ratings and similars parquet files may differ in columns, so their schemas are merged on read.
  spark.conf.set("spark.sql.parquet.mergeSchema", "true")

  /**
   * Pass your arguments for the job here
   */
  override def setArguments(): Unit = {

    minRating = setArgument("min_rating", 3.0, inRange(0.0, 5.0))
    minRatedByUsers = setArgument("min_rated_by_users", 2, gtEq(0.0))
    /**
     * User input for the date of filtering product ratings. Data should be present inclusive of this date
     */
    val defaultRunDate = HdfsUtils.getObject(SimilarsINIT).toString
    currDagRunDate = setArgument("dag_run_date", defaultRunDate)

    /**
     * Number of days of data with respect to date of filtering product
     */

    minDate = DateTimeUtil.getOldDateFromHere(setArgument("num_days_solr_data", 7) - 1, currDagRunDate,
      inputFormat = "yyyy-MM-dd", outputFormat = "yyyy-MM-dd")

    _skipTask = setArgument("skip_task", false)
    rankedSimilarsPath = setInputPath("ranked_similars_output")

  }

  /**
   * specify dataframes from different sources
   *
   * Hint: Use ParquetToDF/CSVToDF Utils to create dataframes over hdfs locations
   */
  def load(): Unit = {

    /**
     * ranked similar items output
     */
    // read from a temporary copy of the ranked similars
    HdfsUtils.copy(rankedSimilarsPath, tempDir + "rankedSimilarsPath")
    // Save writes back to rankedSimilarsPath, so the input is read from the copy under tempDir; a
    // lazy read of the original path could see it replaced mid-write.
    rankedSimilarsOutput = ParquetToDF.getDF(tempDir + "rankedSimilarsPath")

    /**
     * get the product ratings between current run date and past date of filter product ratings
     * get the latest average rating and latest rated by users from filtered product ratings
     */
    val productRatingsDF1 = ParquetToDF.getDF(setInputPath("product_ratings"))
      .filter(col(DATE) between(minDate, currDagRunDate))
      .withColumnRenamed(solrItemId, ITEM_ID)
      .withColumnRenamed("averageRating_double", productRatings)
      .withColumnRenamed("numUserRatings_int", productRatedByUsers)
      .select(DATE, ITEM_ID, productRatings, productRatedByUsers)
      .na.drop
      .withColumn("maxDate", max(DATE) over Window.partitionBy(ITEM_ID))
      .filter(col(DATE) === col("maxDate"))
      .groupBy(ITEM_ID)
      .agg(avg(productRatings).as(productRatings), avg(productRatedByUsers).as(productRatedByUsers))

    // Persisting fixes one row per item (its latest in-range date, averaged if that date has
    // several rows) before the join reads it.
    productRatingsDF = productRatingsDF1.transform(df => DataFrameUtil.persistToHDFS(tempDir + "productRatingsDF", df))
  }

  /**
   * All transformation logic goes here
   */
  def doTransformations(): Unit = {

    // After the left join, items without ratings have nulls, and comparisons on null are not true,
    // so they would fall into partition 2 without the explicit null check.
    val ratingPartitionCondition: Column = (col(productRatings) >= minRating && col(productRatedByUsers) >= minRatedByUsers) ||
      (col(productRatings).isNull || col(productRatedByUsers).isNull)

    // Partition 1 sorts before 2, then the earlier rank decides. Example: old ranks 1 (partition
    // 2), 2 and 3 (partition 1) become 3, 1 and 2.
    val rankWindow = Window
      .partitionBy(SIMILAR_GROUP_LEVEL, ITEM_ID, "mapped_store")
      .orderBy(asc_nulls_last(ratingPartitionRank),
        asc_nulls_last(RANK))

    reRankedSimilarsByRatingsPartition = rankedSimilarsOutput
      .join(productRatingsDF.withColumnRenamed(ITEM_ID, SIMILAR_ITEM_ID), Seq(SIMILAR_ITEM_ID), "left")

      /**
       * Ratings partition 1 consists of all similar items at or above the minimum rating and minimum rated by users count,
       * or with no rating data
       * Ratings partition 2 consists of all similar items Not in ratings Partition 1
       */

      .withColumn(ratingPartitionRank, when(ratingPartitionCondition, lit(1)).otherwise(lit(2)))

      /**
       * The records are partitioned by similar group level, item id and mapped store and
       * Ordered by Ratings partition ranks and then by similar items rank from previous job for each partition
       */
      .withColumn(filterConcatRatingPartitionRank, row_number() over rankWindow)
      .withColumn(RANK, col(filterConcatRatingPartitionRank))
      .drop(productRatings, productRatedByUsers)
  }

  /**
   * Put your dataframe to hdfs location using DFToParquet Utils
   */
  def save(): Unit = {
    // This is the same path load read from, so the output replaces the job's own input.
    DFToParquet
      .putDF(rankedSimilarsPath, reRankedSimilarsByRatingsPartition)

    // The temp copies are removed only after the write, since the written data is derived from
    // them.
    HdfsUtils.delete(tempDir)
  }
}
