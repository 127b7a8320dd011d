/*
 * Merges the per-widget product outputs of a platform-level widget job into one table with a 0/1
 * column per widget, then builds a full load and a delta load from it. setArguments fixes the
 * widget list and paths, load reads each widget's latest and previous dates plus an optional solr
 * snapshot, and doTransformations builds latest, previous and past tables before deriving both
 * outputs; they must run in that order because they share the object's mutable fields. When the
 * solr snapshot is dated today it stands for what is currently live, otherwise the previous batch
 * output does.
 */
package ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.mergewidgets

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.Utils.saveNLoadDF
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.Row
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.functions.lit
import org.apache.spark.sql.functions.max
import org.apache.spark.sql.types.{IntegerType, StructField, StructType}

object MergePlatformWidgetData extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * numOfWidgets must match widgetsList's length: the loop indexes widgetsList by 0 until
   * numOfWidgets, and getDeltaLoad builds a zero row of numOfWidgets values for the widget
   * columns.
   */
  var numOfWidgets: Int = _
  var noOfPastDays: Int = _
  var widgetsList: Array[String] = _
  var baseDir: String = _

  var latestDatePath: String = _
  var previousDatePath: String = _
  var solrDate: String = _
  var output: DataFrame = _
  var latestDateDf: DataFrame = _
  var previousDateDf: DataFrame = _
  var finalLatestDF: DataFrame = _
  var finalPrevDF: DataFrame = _
  var fullLoadOp: DataFrame = _
  var deltaLoadOp: DataFrame = _
  var solrFullLoad: DataFrame = _
  var finalPastDF: DataFrame = _
  var prevDF: DataFrame = _
  var currentLive: DataFrame = _
  /**
   * Selects the baseline: true uses every product seen from noOfPastDays before the latest date
   * through the previous date, false uses only the previous date's output.
   */
  var calculateFromPastFlag:Boolean = _
  var currentDate: String = DateTimeUtil.getCurrentDate()
  /**
   * Replaced by a path under baseDir in setArguments; save deletes that directory.
   */
  var tempDir: String = DateTimeUtil.getCurrentDate()
  val spark = SparkConfig.getSparkSession()

  override def setArguments(): Unit = {
    numOfWidgets = setArgument("num_of_widgets", 4)
    widgetsList = setArgument("widgets_list", Array("NewItems", "PopularItems","TopViewed","TopWishList"))
    baseDir = setArgument("base_dir", "/data/ecomm/storefront/processed/PlatformLevelWidgets")
    latestDatePath = baseDir + "/MergeDates/latestDate"
    previousDatePath = baseDir + "/MergeDates/previousDate"
    noOfPastDays = setArgument("no_of_past_days",7)
    calculateFromPastFlag = setArgument("calculate_from_past_flag",false)
    tempDir = baseDir + "/MergedOutput/tempDir"
  }

  override def load(): Unit = {
    // Each table has one row per widget name in a Widgets column with a date string, or "None"
    // when the widget has no such date.
    latestDateDf = CSVToDF.getDF(latestDatePath)
    previousDateDf= CSVToDF.getDF(previousDatePath)

    //solr full file
    if (HdfsUtils.existPath(setInputPath("solr_full_load_path"))) {
      solrFullLoad = CSVToDF.getDF(setInputPath("solr_full_load_path"))
      // Every column except product id and date is cast to integer so it lines up with the integer
      // widget flags in the union later.
      solrFullLoad = solrFullLoad.drop(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE).columns
        .foldLeft[DataFrame](solrFullLoad)((memoDf, atts) => memoDf.withColumn(atts, col(atts).cast(IntegerType)))
      // Newest date in the snapshot, compared with currentDate to decide whether the snapshot is
      // used at all.
      solrDate = solrFullLoad.agg(max(Constants.STANDARD_COL_NAMES.DATE)).head().getDate(0).toString
    }
    else solrDate = "None"
  }

  override def doTransformations(): Unit = {
    import spark.implicits._

    //seq of tuple containing (latest_output,previous_output,past_output) for each widget
    var (lat,prev,past) = (for (num <- 0 until numOfWidgets) yield{
      // Widget columns are named w1, w2, and so on by position in widgetsList.
      val colm = (num+1).toString()

      // Empty typed frames keep this widget's column in the join even when its output path is
      // missing or it has no dates.
      var prevOp = Seq.empty[(String, Int)].toDF(Constants.STANDARD_COL_NAMES.PRODUCTID, "w"+colm)
      var pastOp = Seq.empty[(String, Int)].toDF(Constants.STANDARD_COL_NAMES.PRODUCTID, "w"+colm)
      var latestOp = Seq.empty[(String, Int)].toDF(Constants.STANDARD_COL_NAMES.PRODUCTID, "w"+colm)
      if (HdfsUtils.existPath(baseDir + "/" + widgetsList(num) + "/output")) {

        // Every product row in this widget's output gets a constant flag 1 in its own column.
        output = CSVToDF.getDF(baseDir + "/" + widgetsList(num) + "/output").distinct().withColumn("w"+colm,lit(1))

        // Each widget must have a row in both date tables, since head() throws on an empty result.
        val latestDate = latestDateDf.where(col("Widgets") === widgetsList(num)).select(Constants.STANDARD_COL_NAMES.DATE).head().getString(0)
        val prevDate = previousDateDf.where(col("Widgets") === widgetsList(num)).select(Constants.STANDARD_COL_NAMES.DATE).head().getString(0)
        var pastDate = "None"
        if (latestDate != "None") {
          // Start of the past window, noOfPastDays before latestDate in the same yyyy-MM-dd
          // format.
          pastDate = DateTimeUtil.getOldDateFromHere(noOfPastDays, latestDate, "yyyy-MM-dd", "yyyy-MM-dd")
          latestOp = output.filter(col(Constants.STANDARD_COL_NAMES.DATE) === latestDate).drop(Constants.STANDARD_COL_NAMES.DATE)
          if (prevDate != "None") {
            if (pastDate != "None") {
              prevOp = output.filter(col(Constants.STANDARD_COL_NAMES.DATE) === prevDate).drop(Constants.STANDARD_COL_NAMES.DATE)
              // between is inclusive, so the window runs from pastDate through prevDate, and
              // distinct folds a product seen on several days into one row.
              pastOp = output.filter(col(Constants.STANDARD_COL_NAMES.DATE).between(pastDate, prevDate)).drop(Constants.STANDARD_COL_NAMES.DATE).distinct()
            }
          }
        }
      }
      (latestOp,prevOp,pastOp)
    }).reduce((x, y) =>
      (x._1.join(y._1, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "outer").na.fill(0L),
        x._2.join(y._2, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "outer").na.fill(0L),
        x._3.join(y._3, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "outer").na.fill(0L))
    )

    // Each merged table goes through saveNLoadDF under tempDir, which save removes at the end.
    finalLatestDF = lat.transform(df=>saveNLoadDF(tempDir + "/finalLatestDF")(df))
    finalPrevDF = prev.transform(df=>saveNLoadDF(tempDir + "/finalPrevDF")(df))
    finalPastDF = past.transform(df=>saveNLoadDF(tempDir + "/finalPastDF")(df))

    // solr and batch flow combined
    if (currentDate == solrDate) {
      var solr = solrFullLoad.filter(col(Constants.STANDARD_COL_NAMES.DATE) === currentDate)
        .drop(Constants.STANDARD_COL_NAMES.DATE)

      val solrColumns: Set[String] = solr.columns.toSet
      val latestColumns: Set[String] = finalLatestDF.columns.toSet
      // Column sets are aligned before the union below: if solr has fewer columns the missing ones
      // are added to it as 0, otherwise the solr-only columns are added to past and previous as 0.
      if(solrColumns.size < latestColumns.size){
        val diff = (latestColumns diff solrColumns).toArray
        solr = diff.foldLeft[DataFrame](solr)((memoDF, atts) => memoDF.withColumn(atts, lit(0)))
      }
      else{
        val diff = (solrColumns diff latestColumns).toArray
        finalPastDF = diff.foldLeft[DataFrame](finalPastDF)((memoDF, atts) => memoDF.withColumn(atts, lit(0)))
        finalPrevDF = diff.foldLeft[DataFrame](finalPrevDF)((memoDF, atts) => memoDF.withColumn(atts, lit(0)))
      }
      // Products live in solr today join the baseline, so they count as already shown.
      prevDF = calculateFromPastFlag match {
        case true => solr.union(finalPastDF).dropDuplicates()
        case false => solr.union(finalPrevDF).dropDuplicates()
      }
      currentLive = solr
    }
    else{
      prevDF = calculateFromPastFlag match {
        case true => finalPastDF
        case false => finalPrevDF
      }
      // Without a snapshot for today, the previous date's output is treated as live even when the
      // past window is the baseline.
      currentLive = finalPrevDF
    }
     fullLoadOp = getFullLoad(prevDF, finalLatestDF)
    deltaLoadOp = getDeltaLoad(finalLatestDF, prevDF, currentLive)
  }

  override def save(): Unit = {
    // repartition(1) writes each output from a single partition.
    DFToCSV.putDF(baseDir + "/MergedOutput/fullLoad", fullLoadOp.repartition(1))
    DFToCSV.putDF(baseDir + "/MergedOutput/deltaLoad", deltaLoadOp.repartition(1))
    HdfsUtils.delete(tempDir)
  }

  private def getFullLoad(previous: DataFrame, latest: DataFrame): DataFrame = {
    // Products in previous but absent from latest are kept with every widget flag 0; with previous
    // {A,B} and latest {B,C}, the result is A with zeros plus the latest rows for B and C.
    val cols = latest.columns
    val widgetsCols=latest.drop(Constants.STANDARD_COL_NAMES.PRODUCTID).columns
    var notInLatest = previous.select(Constants.STANDARD_COL_NAMES.PRODUCTID).distinct().
      join(latest.select(Constants.STANDARD_COL_NAMES.PRODUCTID).distinct(), Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "left_anti")
    notInLatest = widgetsCols.foldLeft[DataFrame](notInLatest)((memoDf, atts) => memoDf.withColumn(atts, lit(0)))
    notInLatest.union(latest).dropDuplicates()
  }

  private def joinHelper(df1:DataFrame,df2:DataFrame,column:String):DataFrame={
    if (df1.head(1).isEmpty) df2
    else df1.join(df2, Seq(column), "outer").na.fill(0)
  }

  private def getDeltaLoad(latestOutput: DataFrame, prevOutput: DataFrame,currentLive:DataFrame): DataFrame = {
    val cols = latestOutput.columns
    val widgetsCols=latestOutput.drop(Constants.STANDARD_COL_NAMES.PRODUCTID).columns
    // Reorders currentLive to latestOutput's column order; currentLive must contain all of those
    // columns.
    val currentLiveTemp =  currentLive.select(cols.head,cols.tail:_*)
    // A left anti join on every column keeps rows with no identical live row, so both new products
    // and products whose flags changed appear.
    val newInLatest = latestOutput.join(currentLiveTemp,cols,"leftanti").select(cols.head,cols.tail:_*).distinct()

    //Create an schema
    val data = Seq(Seq.fill(numOfWidgets)(0))
    // A single row of numOfWidgets zeros typed to the widget columns, so widgetsCols must have
    // exactly numOfWidgets entries.
    val schema = new StructType(widgetsCols.map(col => (StructField(col,org.apache.spark.sql.types.IntegerType,nullable = true))))
    val nullDf = this.spark.createDataFrame(this.spark.sparkContext.parallelize(data).map(el => Row.fromSeq(el)),schema)

    // products dropped since the previous output get zero widget flags
    val droppedInDelta =prevOutput.select(Constants.STANDARD_COL_NAMES.PRODUCTID).distinct()
      .join(latestOutput.select(Constants.STANDARD_COL_NAMES.PRODUCTID).distinct(), Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "leftanti")
    // Cross joining with the single zero row gives each dropped product id a 0 in every widget
    // column.
    val droppedFromPrev = droppedInDelta.crossJoin(nullDf).select(cols.head,cols.tail:_*).distinct()

    // Delta holds the new or changed latest rows plus the zeroed dropped products.
    newInLatest.union(droppedFromPrev)
  }
}
