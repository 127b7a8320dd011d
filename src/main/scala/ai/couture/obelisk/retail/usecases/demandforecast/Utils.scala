/*
 * Feature-engineering helpers for monthly demand forecasting, each mostly a curried DataFrame =>
 * DataFrame step meant to be chained with transform. Sales are filtered and reduced to per-month
 * recency features by getProductSalesFiltered and the getDaysSince methods, and missing
 * month-product pairs are found through the date-list UDF. Lag columns are built, renamed,
 * combined, target-encoded and rolled into window sums or averages. Many helpers find their inputs
 * by the naming rule prefix followed by digits, via getColumnsWithPrefix. The shared Spark session
 * supplies the implicits used to build small local DataFrames.
 */
package ai.couture.obelisk.retail.usecases.demandforecast

import java.time.{LocalDate, Period}

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.SparkConfig
import org.apache.spark.sql._
import org.apache.spark.sql.expressions.{UserDefinedFunction, Window}

import scala.collection.mutable.ArrayBuffer
import scala.util.Random

object Utils {

  /**
   * Single session shared by every method that needs implicits or toDF.
   */
  val spark: SparkSession = SparkConfig.getSparkSession()

  /**
   * Builds a unique temp path but does not create it: the class simple name loses its "$" (Scala
   * objects end in one), and 20 random alphanumerics make calls distinct.
   */
  def setTempDir(cls: Class[_]): String = {
    val className = cls.getSimpleName.replaceAllLiterally("$", "")
    val processedDir = "/data/ecomm/storefront/processed/temp/"
    val randomString: String = Random.alphanumeric.take(20).mkString

    s"$processedDir$className/$randomString/"
  }

  /**
   * Adds one column per (column, lag) pair named column + "Lag" + n, e.g. sales with lagBy
   * Seq(1,2) gives salesLag1 and salesLag2, each taken over the same partitioned, ordered window.
   */
  def lagFeatures(lagBy: Seq[Int], lagOn: Seq[String], partitionsColumns: Seq[String], orderColumns: Seq[Column],
                   fillNulls: Boolean = false, fillNullsBy: Double = 0.0)(data: DataFrame): DataFrame = {
    var laggedDF = data
    var laggedColumns: Seq[String] = Seq()

    for (lagForColumn <- lagOn) {
      for (lagValue <- lagBy) {
        val lagWindow = if (partitionsColumns.nonEmpty) {
          Window
            .partitionBy(partitionsColumns.head, partitionsColumns.tail: _*)
            .orderBy(orderColumns: _*)
        } else Window.orderBy(orderColumns: _*)

        val lagColumnName = lagForColumn + "Lag" + lagValue
        laggedColumns = laggedColumns :+ lagColumnName

        laggedDF = laggedDF
          .withColumn(lagColumnName, functions.lag(lagForColumn, lagValue).over(lagWindow))
      }
    }

    // Filling happens before the all-null filter, so filled numeric lag columns are no longer null
    // and those rows survive it.
    if (fillNulls) {
      laggedDF = laggedDF
        .na.fill(fillNullsBy, laggedColumns)
    }

    // Drop the rows in which every lag column is null
    val getAllNullLags = laggedColumns
      .map(functions.col).foldLeft(functions.lit(true))((acc, c) => acc && c.isNull)

    laggedDF = laggedDF.filter(!getAllNullLags)

    laggedDF
  }

  /**
   * Returns the (month, product) pairs absent from the input, where months run from the month of
   * startDate through endDate and products are those already present in the input.
   */
  def getMissingDateProductPairs(startDate: String, endDate: String,
                                 productColumn: String = STANDARD_COL_NAMES.PRODUCTSKU)
                                (dateProductPairs: DataFrame): DataFrame = {
    import spark.implicits._

    // The start is truncated to the first of its month before stepping by one month, so 2021-01-15
    // to 2021-03-10 yields 2021-01-01, 2021-02-01, 2021-03-01; the second trunc turns the exploded
    // strings back into date values.
    val allDates = Seq((startDate, endDate)).toDF("startDate", "endDate")
      .withColumn(
        STANDARD_COL_NAMES.DATE,
        generateDatesBetween(Period.ofMonths(1))(
          functions.trunc(functions.col("startDate"), "mm").cast("string"), functions.col("endDate"))
      )
      .withColumn(STANDARD_COL_NAMES.DATE, functions.explode(functions.col(STANDARD_COL_NAMES.DATE)))
      .withColumn(STANDARD_COL_NAMES.DATE, functions.trunc(functions.col(STANDARD_COL_NAMES.DATE), "mm"))
      .select(STANDARD_COL_NAMES.DATE)
      .distinct()

    val allProducts = dateProductPairs.select(productColumn).distinct()

    val allDateProductPairs = allDates.crossJoin(allProducts)
    // except is a set difference that also removes duplicates; the input must have columns with
    // these names and compatible types.
    allDateProductPairs.except(dateProductPairs.select(allDateProductPairs.columns.map(functions.col): _*))
  }

  def getAllDates(start: String, end: String, period: Period): DataFrame = {
    import spark.implicits._

    val allDates = Seq((start, end)).toDF("start", "end")
      .withColumn(
        STANDARD_COL_NAMES.DATE,
        functions.explode(generateDatesBetween(period)(functions.col("start"), functions.col("end")))
      )
      .select(STANDARD_COL_NAMES.DATE)
      .distinct()

    allDates
  }

  /**
   * The UDF parses ISO yyyy-MM-dd strings and steps by period while not past the end, so the end
   * date is included when it falls on a step; a start after the end gives an empty list.
   */
  def generateDatesBetween(period: Period): UserDefinedFunction = {
    functions.udf((startDate: String, endDate: String) => {
      val startLocalDate = LocalDate.parse(startDate)
      val endLocalDate = LocalDate.parse(endDate)

      val dateList: ArrayBuffer[String] = new ArrayBuffer[String]()

      var date = startLocalDate
      while (!date.isAfter(endLocalDate)) {
        dateList.append(date.toString)
        date = date.plus(period)
      }

      dateList
    })
  }

  /**
   * String.matches needs the whole name to match, and the prefix is used as a regex, so "lag"
   * matches lag12 but not lag1x or xlag1; results are grouped by prefix in column order.
   */
  def getColumnsWithPrefix(data: DataFrame, prefixes: String*): Seq[String] = {
    for (prefix <- prefixes) yield {
      data.columns.filter(_.matches(s"$prefix\\d+")).toList
    }
  }.flatten

  def dropColumnsWithPrefix(prefixes: String*)(data: DataFrame): DataFrame = {
    data.drop(getColumnsWithPrefix(data, prefixes: _*): _*)
  }

  /**
   * Drops every prefix+suffix concatenation, e.g. prefixes a, b and suffixes 1, 2 drop a1, a2, b1,
   * b2; Spark ignores names that are not present.
   */
  def dropColumnsWithCombination(prefixes: Seq[Any], suffixes: Seq[Any])(data: DataFrame): DataFrame = {
    val columnsToDrop = prefixes
      .map(
        pref => suffixes.map(
          suffix => pref.toString.concat(suffix.toString)
        )
      ).flatMap(_.toList)

    data.drop(columnsToDrop: _*)
  }

  /**
   * Result is selectFirst in given order, then the remaining columns alphabetically, then
   * selectLast.
   */
  def orderColumns(selectFirst: Seq[String] = Seq(), selectLast: Seq[String] = Seq())(data: DataFrame): DataFrame = {
    val sortedColumns = data.columns
      .filterNot((x: String) => selectFirst.contains(x) || selectLast.contains(x))
      .sorted

    data.select((selectFirst ++ sortedColumns ++ selectLast).map(functions.col): _*)
  }

  /**
   * Subtracts shift from the trailing number: prefix lag, shift 1, lag3 becomes lag2; a name
   * without a match makes head throw.
   */
  def shiftString(prefix: String, shift: Int, columnNames: String*): Seq[String] = {
    columnNames.map(x => s"($prefix)(\\d+)".r.findAllMatchIn(x)
      .map(m => m.group(1).concat((m.group(2).toInt - shift).toString)).toSeq.head)
  }

  /**
   * Renames all matching columns at once through toDF, so lag1, lag2, lag3 with shift 1 become
   * lag0, lag1, lag2 without clashing mid-rename; sorting is lexical, so lag10 sorts before lag2.
   */
  def shiftColumnLags(shift: Int, prefixes: String*)(data: DataFrame): DataFrame = {
    if (shift == 0) {
      return data
    }

    prefixes.foldLeft(data) {
      case (df, prefix) =>
        var oldColumns = getColumnsWithPrefix(df, prefix).sorted
        oldColumns = if (shift > 0) oldColumns else oldColumns.reverse

        val newColumns = shiftString(prefix, shift, oldColumns: _*)
        val renameMap = oldColumns.zip(newColumns).toMap

        df.toDF(df.columns.map {
          c => renameMap.getOrElse(c, c)
        }: _*)
    }
  }

  /**
   * Maps each feature x onto the angle 2*Pi*x/max and emits its sine and cosine; with max 24, x =
   * 6 gives angle Pi/2, so Sin is 1 and Cos about 0.
   */
  def encodeCyclicalFeatures(features: Seq[String], maxFeatureValues: Seq[Any])(data: DataFrame): DataFrame = {
    import spark.implicits._

    require(features.length == maxFeatureValues.length)

    features.zip(maxFeatureValues)
      .foldLeft(data) {
        case (df, (feature, maxValue)) =>
          // A null max falls back to the column maximum, which runs a Spark job per feature.
          val maxVal = Option(maxValue)
            .map(_.toString.toDouble)
            .getOrElse(df.select(functions.max(feature)).as[Double].first())

          val sinFeatureValue = functions.lit(2 * math.Pi) * functions.col(feature) / functions.lit(maxVal)
          val cosFeatureValue = functions.lit(2 * math.Pi) * functions.col(feature) / functions.lit(maxVal)

          df
            .withColumn(s"${feature}Sin", functions.sin(sinFeatureValue))
            .withColumn(s"${feature}Cos", functions.cos(cosFeatureValue))
      }
  }

  /**
   * Aggregates as targetEncodeFeature does, then adds window columns per windowParams entry and
   * keeps only the group columns plus the new window columns, each renamed newPrefix + capitalized
   * name, e.g. brand and salesAvgWindow1 give brandSalesAvgWindow1.
   */
  def targetEncodeFeatureWithWindow(feature: String, aggregationParams: Map[String, String],
                                    windowParams: Map[String, Map[String, Any]], newPrefix: String,
                                    aggregateWith: Seq[String] = Seq("date"))(data: DataFrame): DataFrame = {

    var encodedFeature = data.transform(targetEncodeFeature(feature, aggregationParams, aggregateWith))

    if (windowParams.isEmpty) {
      return encodedFeature
    }

    require(aggregationParams.keySet == windowParams.keySet)
    val oldColumns = encodedFeature.columns.toSeq

    encodedFeature = windowParams
      .foldLeft(encodedFeature) {
        case (df, (windowFeature, windowParam)) =>
          df.transform(
            generateWindowFeatures(
              windowFeature,
              windowParam("window_sizes").asInstanceOf[Array[Int]],
              windowParam("aggregation").toString
            )
          )
      }

    val newColumns = encodedFeature.columns.toSeq
    val changedColumns = newColumns
      .filterNot(oldColumns.contains(_))
      .map((colName: String) => {
        functions.col(colName).as(newPrefix.concat(colName.capitalize))
      })

    encodedFeature
      .select((aggregateWith :+ feature).map(functions.col) ++ changedColumns: _*)
  }

  /**
   * Each size n adds the sum of prefix1..prefixn with nulls as 0, divided by n for avg; sizes
   * Seq(3, 6) with prefix s give sAvgWindow1 and sAvgWindow2, named by position, not size.
   */
  def generateWindowFeatures(prefix: String, windowSizes: Seq[Int], aggregation: String = "avg")
                            (data: DataFrame): DataFrame = {
    require(Seq("avg", "sum").contains(aggregation))

    val aggregationSuffix = aggregation.capitalize

    val rangeWindows = for (size <- windowSizes) yield {
      for (i <- 1 to size) yield functions.coalesce(functions.col(prefix.concat(i.toString)), functions.lit(0.0))
    }

    val windowColumns = for ((rangeWindow, size, i) <- (rangeWindows, windowSizes, windowSizes.indices).zipped) yield {
      val denominatorExpr = if (aggregation == "avg") functions.lit(size) else functions.lit(1.0)

      (rangeWindow.reduce(_ + _) / denominatorExpr)
        .alias(s"$prefix$aggregationSuffix" + s"Window${i + 1}")
    }

    data.select((Seq(functions.col("*")) ++ windowColumns): _*)
  }

  /**
   * Groups by aggregateWith plus feature; each prefix aggregates all its numbered columns under
   * their own names, or the single column named exactly the prefix when none exist. An empty
   * aggregationParams leaves no expressions, so head throws.
   */
  def targetEncodeFeature(feature: String, aggregationParams: Map[String, String], aggregateWith: Seq[String] = Seq("date"))
                         (data: DataFrame): DataFrame = {
    val groupCols = aggregateWith :+ feature

    var aggregateExprs: Seq[Column] = Seq()
    for ((prefix, aggr) <- aggregationParams) {
      // Check validity of given aggregation method
      require(Seq("avg", "sum").contains(aggr))

      var aggrFunc = functions.sum(_: String)
      if (aggr == "avg") aggrFunc = functions.avg

      val considerColumns = getColumnsWithPrefix(data, prefix)

      if (considerColumns.nonEmpty) {
        aggregateExprs ++= considerColumns.map(
          c => aggrFunc(c).as(c)
        )
      } else {
        aggregateExprs :+= aggrFunc(prefix).as(prefix)
      }
    }

    data
      .groupBy(groupCols.head, groupCols.tail: _*)
      .agg(aggregateExprs.head, aggregateExprs.tail: _*)
  }

  /**
   * Replaces each numbered column in place with exprFunc applied to it, since the created prefix
   * equals the source prefix and withColumn overwrites.
   */
  def transformLags(exprFunc: String => Column, prefixes: String*)(data: DataFrame): DataFrame = {
    val subExprFunc: (String, String, Int) => Column = (left: String, _: String, i: Int) => exprFunc(left.concat(i.toString))

    prefixes.foldLeft(data) {
      case (df, prefix) =>
        df.transform(createLagComboFeats(prefix, prefix, prefix, subExprFunc))
    }
  }

  /**
   * Pairs left and right numbered columns by lexical order and writes exprFunc(leftPrefix,
   * rightPrefix, index) into createPrefix + index; both sides must share the same index set or the
   * asserts fail.
   */
  def createLagComboFeats(leftPrefix: String, rightPrefix: String, createPrefix: String,
                          exprFunc: (String, String, Int) => Column, drop: String = "none")
                         (data: DataFrame): DataFrame = {
    require(Seq("left", "right", "none", "both").contains(drop), message = "drop must be valid string literal")

    val leftColumns = getColumnsWithPrefix(data, leftPrefix).sorted
    val rightColumns = getColumnsWithPrefix(data, rightPrefix).sorted

    assert(leftColumns.length == rightColumns.length)

    val df = leftColumns.zip(rightColumns)
      .foldLeft(data) {
        case (df, (left, right)) =>
          val leftIndex = left.replace(leftPrefix, "").toInt
          val rightIndex = right.replace(rightPrefix, "").toInt
          assert(leftIndex == rightIndex, message = "left and right index must match")

          df.withColumn(s"$createPrefix$leftIndex", exprFunc(leftPrefix, rightPrefix, leftIndex))
      }

    drop match {
      case "left" => df.drop(leftColumns: _*)
      case "right" => df.drop(rightColumns: _*)
      case "both" => df.drop(leftColumns: _*).drop(rightColumns: _*)
      case _ => df
    }
  }

  /**
   * Builds a SQL CASE from consecutive splits, lower bound inclusive and upper exclusive: splits
   * 0, 10, 20 with bucketStart 1 give 1 for [0,10), 2 for [10,20), and null otherwise, including
   * exactly 20.
   */
  def bucketizeFeature(feature: String, splits: Seq[String], bucketStart: Int = 0, outFeature: String = null)
                      (data: DataFrame): DataFrame = {
    val outFeatureName = if (outFeature == null) feature else outFeature

    var bucketExpr = "CASE"
    val addExpr = (x: String, y: String) => s"$x $y"

    bucketExpr = splits.zip(splits.slice(1, splits.length))
      .zipWithIndex
      .foldLeft(bucketExpr) {
        case (accExpr, ((lowLim, upperLim), i)) =>
          addExpr(accExpr, s"WHEN $feature >= $lowLim AND $feature < $upperLim THEN ${i + bucketStart}")
      }

    bucketExpr = addExpr(bucketExpr, "ELSE NULL END")

    data.withColumn(outFeatureName, functions.expr(bucketExpr))
  }

  /**
   * Keeps Checkout rows with positive quantity and non-null user and product ids whose date lies
   * in the inclusive range.
   */
  def getProductSalesFiltered(startDate: String, endDate: String,
                               productLevel: String = STANDARD_COL_NAMES.PRODUCTSKU)
                              (data: DataFrame): DataFrame = {
    data.select(STANDARD_COL_NAMES.DATE, STANDARD_COL_NAMES.USERID, productLevel,
      STANDARD_COL_NAMES.QUANTITY, STANDARD_COL_NAMES.EVENT, "purchase")
      .filter(functions.col(STANDARD_COL_NAMES.DATE) >= startDate &&
        functions.col(STANDARD_COL_NAMES.DATE) <= endDate &&
        functions.col(STANDARD_COL_NAMES.USERID).isNotNull &&
        functions.col(STANDARD_COL_NAMES.PRODUCTID).isNotNull &&
        functions.col("event") === "Checkout" &&
        functions.col(STANDARD_COL_NAMES.QUANTITY) > 0)
  }

  /**
   * Per sale month and product, keeps the latest sale date, then for each target row looks only at
   * strictly earlier sale months; the minimum day gap picks the most recent one, e.g. target
   * 2021-03-01 with last sales 2021-02-20 and 2021-01-15 gives 9. No earlier sale leaves null.
   * checkpoint needs a checkpoint directory set on the SparkContext.
   */
  def getDaysSinceLastSold(productSales: DataFrame, productTargetDates: DataFrame,
                            productLevel: String = STANDARD_COL_NAMES.PRODUCTSKU): DataFrame = {
    // get sales aggregated by date and productLevel
    val productLastSoldDate = productSales
      .withColumn("soldOn", functions.col(STANDARD_COL_NAMES.DATE))
      .withColumn(STANDARD_COL_NAMES.DATE, functions.trunc(functions.col(STANDARD_COL_NAMES.DATE), "mm"))
      .groupBy(STANDARD_COL_NAMES.DATE, productLevel)
      .agg(functions.max("soldOn").as("lastSoldOn"))
      .withColumnRenamed(STANDARD_COL_NAMES.DATE, s"target${STANDARD_COL_NAMES.DATE}")
      .checkpoint()

    // join lastSoldOn with productTargetDates and then calculate daysSinceLastSold
    productTargetDates.as("a")
      .select(STANDARD_COL_NAMES.DATE, s"target${STANDARD_COL_NAMES.DATE}", productLevel)
      .join(productLastSoldDate.as("b"),
        functions.col(s"a.$productLevel") === functions.col(s"b.$productLevel") &&
          functions.col(s"a.target${STANDARD_COL_NAMES.DATE}") > functions.col(s"b.target${STANDARD_COL_NAMES.DATE}"),
        "left")
      .drop(functions.col(s"b.target${STANDARD_COL_NAMES.DATE}"))
      .drop(functions.col(s"b.$productLevel"))
      .withColumn("daysSinceLastSold", functions.datediff(functions.col(s"target${STANDARD_COL_NAMES.DATE}"),
        functions.col("lastSoldOn")))
      .groupBy(STANDARD_COL_NAMES.DATE, productLevel)
      .agg(functions.min("daysSinceLastSold").as("daysSinceLastSold"))
  }

  /**
   * Days from go-live date gld to the target date, with targets before go-live set to -1 and no
   * gld giving null; min collapses repeated rows per date and product.
   */
  def getDaysSinceLive(productGoLiveDate: DataFrame, productTargetDates: DataFrame,
                        productLevel: String = STANDARD_COL_NAMES.PRODUCTSKU): DataFrame = {
    productTargetDates
      .select(STANDARD_COL_NAMES.DATE, s"target${STANDARD_COL_NAMES.DATE}", productLevel)
      .join(productGoLiveDate.select(productLevel, "gld"), Seq(productLevel), "left")
      .withColumn("daysSinceLive",
        functions.datediff(functions.col(s"target${STANDARD_COL_NAMES.DATE}"), functions.col("gld")))
      .withColumn("daysSinceLive",
        functions.when(functions.col("daysSinceLive") < 0, functions.lit(-1))
          .otherwise(functions.col("daysSinceLive")))
      .groupBy(STANDARD_COL_NAMES.DATE, productLevel)
      .agg(functions.min("daysSinceLive").as("daysSinceLive"))
  }

  /**
   * Keeps every row with positive sales and a random share of the rest, unseeded so results vary
   * per run; rows with null sales fail both filters and are dropped.
   */
  def sampleZeroSales(sampleSize: Double = 0.05)(data: DataFrame): DataFrame = {
    if (sampleSize == 1.0) {
      return data
    }

    val filterExpr = functions.col("sales") > 0.0

    val gtZeroData = data.filter(filterExpr)
    val nonGtZeroData = data.filter(!filterExpr).filter(functions.rand() <= sampleSize)

    gtZeroData.union(nonGtZeroData)
  }

  /**
   * Right-closed 500-wide bands: 1200 falls in (1000, 1500] and gets 3, anything above 2500 gets
   * 6, and a null price gets null.
   */
  def derivePriceBuckets(df:DataFrame) : DataFrame = {
    df.withColumn("pricebucket", 
      functions.when(functions.col("price") <= 500, functions.lit(1))
        .when(functions.col("price") <= 1000, functions.lit(2))
        .when(functions.col("price") <= 1500, functions.lit(3))
        .when(functions.col("price") <= 2000, functions.lit(4))
        .when(functions.col("price") <= 2500, functions.lit(5))
        .when(functions.col("price") > 2500, functions.lit(6))
         .otherwise(functions.lit(null)))
  }

}
