/*
 * Gathers DataFrame helpers used across pipeline stages: column cleanup, recency weights,
 * per-group error metrics, shares and divergences, lag and rolling-window features, date grids and
 * date-id mapping, and a few plain Scala utilities such as combinations and number-to-words. Most
 * transformations take their settings in a first argument list and the DataFrame last, so callers
 * chain them with DataFrame.transform. The only shared state is the SparkSession fetched when the
 * object is first used, whose implicits back the typed reads below. Iterative or cross-joining
 * helpers write intermediates through DataFrameUtil under randomly named temporary folders.
 */
package ai.couture.obelisk

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{DFToParquet, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.sql.{ColumnFunctions, UnionFunctions}
import ai.couture.obelisk.commons.utils.{DataFrameUtil, DateTimeUtil}
import org.apache.commons.math3.distribution.{NormalDistribution, TDistribution}
import org.apache.spark.sql.expressions.{UserDefinedFunction, Window}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import org.apache.spark.sql.{Column, DataFrame, SparkSession}
import org.apache.spark.storage.StorageLevel
import scala.reflect.runtime.universe._
import scala.collection.mutable.ListBuffer
import scala.reflect.ClassTag
import scala.util.Random

object Utils {
  /**
   * Fetched once when the object initializes; the imported implicits supply the encoders behind
   * as[Double], as[Long] and as[(Long, Long)] below.
   */
  val spark: SparkSession = SparkConfig.getSparkSession()
  import spark.implicits._

  /**
   * Adds each name in mergeColumns that df lacks as a null literal cast to its type in
   * mergeSchema. mergeSchema must hold every missing name or the map lookup throws. Columns
   * already present keep their current type.
   */
  def createEmptyColumns(df: DataFrame,
                         mergeColumns: Seq[String],
                         mergeSchema: Map[String, DataType]): DataFrame = {
    val existingColumns = df.columns.toSet
    val toCreateEmptyColumns = mergeColumns.filterNot(c => existingColumns.contains(c))
    toCreateEmptyColumns.foldLeft(df){
      case (tempDF, column) => tempDF.withColumn(column, lit(null).cast(mergeSchema(column)))
    }
  }

  /**
   * Replaces each listed column in place, in list order; a name listed twice gets func applied
   * twice.
   */
  def applyFunction(func: Column => Column, columnList: Seq[String])(data: DataFrame): DataFrame = {
    columnList.foldLeft(data){
      case (df: DataFrame, column: String) => df.withColumn(column, func(col(column)))
    }
  }

  // collapses runs of whitespace and non-breaking spaces into a single space
  val removeExtraSpaces: Column => Column = regexp_replace(_, s"(\\s|\\Q${160.toChar}\\E)+", " ")

  /**
   * Only exact empty strings become null; a value made of spaces stays as it is.
   */
  def mapEmptyStringsToNull(df: DataFrame, columnNames: Seq[String]): DataFrame = {
    def mapEmptyStringToNull(colName: String): Column =
      when(col(colName) === "", lit(null)).otherwise(col(colName))

    columnNames.foldLeft(df){
      case (tempDF, columnName) => tempDF.withColumn(columnName, mapEmptyStringToNull(columnName))
    }
  }

  /**
   * The column list comes first so the result can be passed to transform.
   */
  def mapEmptyStringsToNull(columnNames: Seq[String])(df: DataFrame): DataFrame = {
    mapEmptyStringsToNull(df, columnNames)
  }

  def mkEmptyStringNull(colName: Column): Column = {
    when(colName === "", lit(null)).otherwise(colName)
  }

  /**
   * Weights do not rise as the integer days column grows, except under "none", which is flat.
   * Exponential with power 2 and days 3 gives 2^-3 = 0.125; power with power 2 and days 4 gives
   * 4^-2 = 0.0625; linear with totalDays 10 gives 1.0 at days 1 and 0.1 at days 10; none gives
   * 1/10 on every row.
   */
  def calculateWeights(weightingScheme: String,
                       totalDays: Int,
                       weightingPower: Double)(data: DataFrame): DataFrame = {
    require(Seq("exponential", "power", "linear", "sigmoid", "none").contains(weightingScheme))
    require(weightingPower >= 1)
    require(totalDays > 0)
    weightingScheme match {
      case "exponential" => data.withColumn(colName = "weight", pow(weightingPower, lit(-1) * col("days")))
      case "power" => data.withColumn(colName = "weight", pow(col("days"), -1 * weightingPower))
      case "linear" => data.withColumn(colName = "weight", (lit(totalDays) - col("days") + lit(1)) / lit(totalDays.toDouble))
      // Sigmoid maps the linear position onto a span from 3.5 downward before the logistic curve:
      // with totalDays 10, days 1 gives exp_term 3.5 and weight about 0.971, while days 10 gives
      // -2.8 and weight about 0.057.
      case "sigmoid" => data.withColumn("exp_term", (lit(totalDays) - col("days") + lit(1)) / lit(totalDays.toDouble) * lit(7) - lit(3.5))
        .withColumn("weight", lit(1.0) / (lit(1.0) + pow(math.E, lit(-1.0) * col("exp_term")))).drop("exp_term")
      case "none" => data.withColumn(colName = "weight", lit(1.0 / totalDays))
    }
  }

  /**
   * Same schemes as the overload above, but totalDays is read per row, so each row can have its
   * own horizon. The last check launches a Spark job to confirm no row has totalDays at or below
   * zero, where the linear, sigmoid and none formulas divide by it.
   */
  def calculateWeights(weightingScheme: String,
                       weightingPower: Double)(data: DataFrame): DataFrame = {

    require(weightingPower >= 1)
    require(Seq("exponential", "power", "linear", "sigmoid", "none").contains(weightingScheme))
    require(data.columns.contains("days") && data.columns.contains("totalDays"))
    require(data.filter(col("totalDays") <= 0).rdd.isEmpty())
    // The cast also leaves totalDays as a double in the output.
    val transformedDF = data.withColumn("totalDays", col("totalDays").cast(DoubleType))
    weightingScheme match {
      case "exponential" => transformedDF.withColumn(colName = "weight", pow(weightingPower, lit(-1) * col("days")))
      case "power" => transformedDF.withColumn(colName = "weight", pow(col("days"), -1 * weightingPower))
      case "linear" => transformedDF.withColumn(colName = "weight", (col("totalDays") - col("days") + lit(1)) / col("totalDays"))
      case "sigmoid" => transformedDF.withColumn("exp_term", (col("totalDays") - col("days") + lit(1)) / col("totalDays") * lit(7) - lit(3.5))
        .withColumn("weight", lit(1.0) / (lit(1.0) + pow(math.E, lit(-1.0) * col("exp_term")))).drop("exp_term")
      case "none" => transformedDF.withColumn(colName = "weight", lit(1) / col("totalDays"))
    }
  }

  /**
   * Example: "Net Sales (Qty)" becomes "net_sales_qty". Two names that normalize alike, such as
   * "A-B" and "a b", both become "a_b", and toDF keeps the duplicate.
   */
  def normalizeColumnNames(df: DataFrame): DataFrame = {
    // replace all special characters by a single space: ("(?i)[^a-z0-9_\\s]", " ")
    // trim ("^\\s+|\\s+$", ""
    // replace all multiple spaces by single space: ("\\s+", " ")
    // replace spaces by underscore: ("\\s", "_")
    // lowercase: toLowerCase()
    val normalizedColumns: Seq[String] = df.columns.map {
      _.replaceAll("(?i)[^a-z0-9_\\s]", " ")
        .trim
        .replaceAll("\\s+", " ")
        .replaceAll("\\s", "_")
        .toLowerCase()
    }
    df.toDF(normalizedColumns: _*)
  }

  /**
   * Sums p * log_base(p / (q + denomAdd)) per group. denomAdd keeps a zero q from dividing by
   * zero; a zero p gives a log of zero, which Spark returns as null, and sum skips nulls, so such
   * rows add nothing. With base 2, p 0.5 and q 0.25 contribute 0.5 * log2(2) = 0.5.
   */
  private def calculateKLDivergence(groupColumns: Seq[String],
                                    pColumn: String,
                                    qColumn: String,
                                    logBase: Double = 2.0,
                                    outColumn: String = "kl_divergence",
                                    denomAdd: Double = 1E-10)
                                   (data: DataFrame): DataFrame = {
    data.withColumn(outColumn, col(pColumn) * log(logBase, col(pColumn) / (col(qColumn) + lit(denomAdd))))
      .groupBy(groupColumns map col: _*)
      .agg(sum(outColumn).as(outColumn))
  }

  /**
   * Averages KL(p || m) and KL(q || m), where m is the mean of p and q. Example: in a group where
   * p is (1, 0) and q is (0, 1), m is (0.5, 0.5), each KL term is 1 and the result is 1.
   */
  def calculateJSDivergence(groupColumns: Seq[String],
                            pColumn: String,
                            qColumn: String,
                            logBase: Double = 2.0,
                            outColumn: String = "js_divergence")(data: DataFrame): DataFrame = {

    // m_prob is a working column; an input column of that name would be overwritten.
    require(!data.columns.contains("m_prob"))
    // Disk persistence lets both KL passes below reuse the computed base instead of each
    // re-running its lineage.
    val base = data.withColumn("m_prob", (col(pColumn) + col(qColumn)) / lit(2)).persist(StorageLevel.DISK_ONLY)
    val klTerm1DF = base.transform(calculateKLDivergence(groupColumns, pColumn, "m_prob", logBase, "kl_term1"))
    val klTerm2DF = base.transform(calculateKLDivergence(groupColumns, qColumn, "m_prob", logBase, "kl_term2"))

    // Inner join on the group keys; both sides come from the same base, but a group whose key
    // holds a null does not match and drops out.
    klTerm1DF.join(klTerm2DF, groupColumns)
      .withColumn(outColumn, (col("kl_term1") + col("kl_term2")) / lit(2.0))
      .select(groupColumns.union(Seq(outColumn)) map col: _*)

  }

  def getSchemaAsMap(data: DataFrame): Map[String, DataType] = {
    data.schema.map(field => field.name -> field.dataType).toMap
  }

  //root mean square error
  def rmse(df: DataFrame, primaryColumns: Array[String]): DataFrame = {
    // Rows with actual equal to 0 or null are left out before averaging. Errors 1 and 3 in one
    // group give mse 5 and rmse about 2.236. primaryColumns must be non-empty, since its head is
    // taken.
    val square_errordf = df.filter(col("actual")=!= 0).withColumn("squareError", pow(col("predicted")-col("actual"), 2.0))
    val rmse = square_errordf.groupBy(primaryColumns.head, primaryColumns.tail :_*)
      .agg(avg("squareError").as("mse")).withColumn("rmse", sqrt(col("mse"))).drop("mse")
    rmse
  }

  //mean absolute percentage error
  def mape(df: DataFrame, primaryColumns: Array[String]): DataFrame = {
    // Error is relative to actual: actual 50 and predicted 40 give 0.2, and a group of such rows
    // reports mape 20. The zero filter avoids division by zero.
    val mape = df.filter(col("actual") =!= 0).withColumn("absolutePercentError", abs(col("actual") - col("predicted"))/col("actual"))
      .groupBy(primaryColumns.head, primaryColumns.tail :_*).agg(avg("absolutePercentError").as("mape"))
      .withColumn("mape", col("mape") * lit(100))
    mape
  }
  
  //mean absolute error
  def mae(df: DataFrame, primaryColumns: Array[String]): DataFrame = {
    // Zero actuals are dropped here as in the other metrics, so all four average over the same
    // rows.
    val mae = df.filter(col("actual") =!= 0).withColumn("absoluteError", abs(col("actual") - col("predicted")))
      .groupBy(primaryColumns.head, primaryColumns.tail :_*).agg(avg("absoluteError").as("mae"))
    mae
  }

  /**
   * The mean of actual, like RSS and TSS, is taken per group over the non-zero rows.
   */
  def rSquare(df: DataFrame, primaryColumns: Array[String]): DataFrame = {
    // A window carries each group's mean actual onto its rows so TSS can be summed in the same
    // groupBy as RSS. Actuals 1, 2, 3 with predictions 1, 2, 4 give RSS 1, TSS 2 and rSquare 0.5.
    val rSquare = df.filter(col("actual") =!= 0)
      .withColumn("mean_actual", avg("actual").over(Window.partitionBy(primaryColumns.head, primaryColumns.tail: _*)))
      .withColumn("squaredError", pow((col("predicted") - col("actual")), 2.0))
      .withColumn("variance", pow((col("actual") - col("mean_actual")), 2.0))
      .groupBy(primaryColumns.head, primaryColumns.tail: _*).agg(sum("squaredError").as("RSS"), sum("variance").as("TSS"))
      .withColumn("rSquare", lit(1.0) - col("RSS")/col("TSS")).drop("RSS", "TSS")
    rSquare
  }

  /**
   * Maps each distinct value of colName to the week count, from DateTimeUtil, between it and the
   * column's largest value. The column is read with getString, so it must be string-typed, and
   * taking the max runs a job at once.
   */
  def getDateWeekMap(df: DataFrame, colName: String): DataFrame = {
    val maxDate = df.agg(max(colName)).head().getString(0)
    df.select(colName).distinct()
      .withColumn("maxDate", lit(maxDate))
      .withColumn("numOfWeeks", getNumOfWeeksBetweenTwoDatesUdf(col(colName), col("maxDate")))
      .select(colName, "numOfWeeks")
  }

  def getNumOfWeeksBetweenTwoDatesUdf: UserDefinedFunction = udf(DateTimeUtil.getNumOfWeeksBetweenTwoDates _)

  /**
   * Both bounds are inclusive, and the literal "none" switches a bound off. With both "none" every
   * row is kept, null dates included; with any bound, a null date compares as null and is dropped.
   */
  def applyDateRangeFilter(startDate: String,
                           endDate: String,
                           dateColumn: String = "month")(data: DataFrame): DataFrame = {
    val lowerValueFilter = if (startDate == "none") lit(true) else col(dateColumn) >= startDate
    val upperValueFilter = if (endDate == "none") lit(true) else col(dateColumn) <= endDate
    data.filter(lowerValueFilter && upperValueFilter)
  }

  /**
   * Builds every pairing of distinct leftTuples values with distinct rightTuples values and keeps
   * those absent from data: 3 stores by 4 products give 12, and if 10 exist, 2 new rows.
   * newColumnExprs fills the other columns; with merge on, each column of data must come from the
   * keys or newColumnExprs, since the select names all of them.
   */
  def fillMissingTuples(leftTuples: Array[String],
                        rightTuples: Array[String],
                        merge: Boolean = true,
                        tempDir: Option[String] = None,
                        newColumnExprs: Option[Map[String, Column]] = None)(data: DataFrame): DataFrame = {

    // Without a tempDir, a 20-character random folder keeps separate calls from sharing a save
    // path.
    val saveDir = tempDir match {
      case Some(dir) => dir
      case None => s"/temp/retail/${Random.alphanumeric.take(20).mkString}/"
    }

    val allTuples = data.select(leftTuples.map(col): _*)
      .distinct().crossJoin(data.select(rightTuples.map(col): _*).distinct())
    // A combination containing a null never matches in the anti join, so it comes back as missing
    // even when data already has it.
    var missingTuples = allTuples.join(data, leftTuples.union(rightTuples), "left_anti")
    missingTuples = newColumnExprs.getOrElse(Map.empty[String, Column])
      .foldLeft(missingTuples){
        case (df, (column, colExpr)) => df.withColumn(colName = column, col = colExpr)
      }
    // The select puts columns in data's order because union pairs columns by position.
    if (merge){
      missingTuples.select(data.columns.map(col):_*)
        .transform(DataFrameUtil.persistToHDFS(saveDir + "MissingTuples"))
        .union(data)
    }
    else{
      missingTuples
    }

  }

  /**
   * Values 2, 3 and 5 in one level group give fractions 0.2, 0.3 and 0.5. Only the default
   * "__sum__" column is dropped, so a named sumColumnName stays in the output holding the group
   * total.
   */
  def getDistribution(criterion: String,
                      level: Array[String],
                      fracColumnName: String = "fraction",
                      sumColumnName: Option[String] = None)
                     (data: DataFrame): DataFrame = {
    val sumWindow = Window.partitionBy(level.head, level.tail: _*)
    val sumCol = sumColumnName.getOrElse("__sum__")
    data.withColumn(sumCol, sum(criterion).over(sumWindow))
      .withColumn(fracColumnName, col(criterion) / col(sumCol))
      .drop("__sum__")

  }

  /**
   * Seq("a", "b", "c") gives Array("a"), Array("a", "b"), Array("a", "b", "c"); scanLeft's leading
   * empty array is dropped, so empty input gives an empty result.
   */
  def generateCumulativeArrays[T: ClassTag](analysisLevels: Seq[T]): Seq[Array[T]] = {
    analysisLevels.scanLeft(Array.empty[T]) {
      case (acc, next) => acc :+ next
    }.drop(1)
  }

  /**
   * With levels a, b, c, d and splits 0, 0, 1, 0 the blocks are (a, b) and (c, d), giving (a), (a,
   * b), (c), (c, d); without splits the result is (a), (a, b), (a, b, c), (a, b, c, d). The schema
   * gives every level the same dataType, in the form createEmptyColumns takes.
   */
  def createMergeData(cumLevels: Seq[String],
                      dataType: DataType = StringType,
                      levelSplits: Option[Array[Int]] = None): (Seq[Array[String]], Seq[String], Map[String, DataType]) = {
    val levels: Array[Array[String]] = levelSplits match {
      case Some(splits) => {
        splitArray(cumLevels.toArray, splits)
          .flatMap(generateCumulativeArrays(_))
      }
      case None => generateCumulativeArrays(cumLevels).toArray
    }
    val mergeSchema = cumLevels.map(level => level -> dataType).toMap
    (levels, cumLevels, mergeSchema)
  }

  /**
   *
   * @param levels      levels array to be split
   * @param levelSplits level splits controls how the levels
   *                    array will be split. The value can be either a 1 or a 0.
   *                    If it is 1, then a new split starts at that index
   * @return An array of arrays
   *         Example:
   *         splitArray(Array("1", "2", "3", "4"), Array(0, 0, 1, 0)) will return Array(Array("1", "2"), Array("3", "4"))
   */

  def splitArray[T: ClassTag](levels: Array[T], levelSplits: Array[Int]): Array[Array[T]] = {
    require(levels.length == levelSplits.length, message = "Levels and level splits must have the same length")
    require(levelSplits.forall(Seq(0, 1).contains), message = "Level splits can only contain 0 or 1")
    var result = Array.empty[Array[T]]
    var currentSplit = 0
    // The loop starts at index 1, so levelSplits(0) has no effect: a split can begin only after at
    // least one element.
    for (i <- levels.indices.tail){
      if (levelSplits(i) == 1){
        result :+= levels.slice(currentSplit, i)
        currentSplit = i
      }
    }
    if (currentSplit < levels.length){
      result :+= levels.slice(currentSplit, levels.length)
    }
    result
  }

  /**
   * Set overlap over set union, with repeats counted once: ["a", "b", "c"] against ["b", "c", "d"]
   * gives 2 / 4 = 0.5. Two empty arrays give 0 / 0, which is NaN.
   */
  def arrayIOU[T](implicit ct: TypeTag[T]): UserDefinedFunction = udf((a: scala.collection.mutable.WrappedArray[T],
                                                       b: scala.collection.mutable.WrappedArray[T]) => {
    a.toSet.intersect(b.toSet).size.toDouble / a.toSet.union(b.toSet).size
  })

  /**
   * Two-sided t margin with n - 1 degrees of freedom. A confidence of 0.95 uses the 0.975
   * quantile. n = 10 and sd = 2 give about 2.262 * 2 / 3.162 ≈ 1.43. Counts of 1 or less yield
   * null.
   */
  def getMarginOfErrorUDF(confidenceLevel: Double): UserDefinedFunction = udf((stdDev: Double, count: Long) => {
    if (count > 1){
      // abs keeps the score non-negative when (1 + confidenceLevel) / 2 falls below one half.
      val tScore = math.abs(new TDistribution(count - 1).inverseCumulativeProbability((1 + confidenceLevel) / 2))
      Option(tScore * stdDev / math.sqrt(count))
    }
    else{
      None
    }
  })

  def ifNull(e: String, ifYes: Column, ifNo: Column): Column = {
    ifNull(col(e), ifYes, ifNo)
  }

  def ifNull(e: Column, ifYes: Column, ifNo: Column): Column = {
    org.apache.spark.sql.functions.when(e.isNull, ifYes).otherwise(ifNo)
  }

  /**
   * commons-math rejects a standard deviation that is not strictly positive, so zero returns the
   * mean directly; otherwise a distribution is built per row from that row's mean and spread.
   */
  val getGaussianSample: UserDefinedFunction = udf((mean: Double, stddev: Double) => {
    if (stddev == 0) {
      mean
    }
    else{
      val gaussian: NormalDistribution = new NormalDistribution(mean, stddev)
      gaussian.sample()
    }
  })

  /**
   * Closes the pairs under transitivity: each pass joins a -> b with b -> c into a -> c, unions,
   * deduplicates and saves under an iteration-numbered folder. Chains a -> b, b -> c, c -> d gain
   * a -> c and b -> d in pass 0, a -> d in pass 1 and nothing in pass 2, which prints convergence
   * in 3 iterations. Cycles yield self-pairs such as a -> a. At most maxIter + 1 passes run.
   */
  def mergeTransitiveMaps(maxIter: Int,
                          leftCol: String,
                          rightCol: String,
                          tempDir: Option[String])(data: DataFrame): DataFrame = {
    val saveDir = tempDir match {
      case Some(dir) => dir
      case None => s"/temp/retail/${Random.alphanumeric.take(20).mkString}/"
    }
    var converged = false
    var transitivityAdjustedDF = data.select(leftCol, rightCol)
    var iter = 0
    while (iter <= maxIter && !converged){
      val mappedDF = transitivityAdjustedDF.as("a").join(
        transitivityAdjustedDF.as("b"), col(s"a.$rightCol") === col(s"b.$leftCol")
      ).select(col(s"a.$leftCol"), col(s"b.$rightCol"))
      transitivityAdjustedDF = transitivityAdjustedDF.union(mappedDF).distinct()
        .transform(
          DataFrameUtil.persistToHDFS(saveDir + s"transitivityAdjustedDF/iter=$iter")
        )
      // Pass 0 has nothing to compare with. From then on each result is a deduplicated superset of
      // the last, so an unchanged count means no pair was added.
      if (iter > 0){
        val olderDF = ParquetToDF.getDF(saveDir + s"transitivityAdjustedDF/iter=${iter - 1}")
        if (olderDF.count() == transitivityAdjustedDF.count()){
          converged = true
          println(s"Converged in ${iter + 1} iterations")
        }
      }
      iter += 1
    }

    transitivityAdjustedDF
  }

  /**
   * Recurses on the high part, then on the remainder with printZero off so inner zeros vanish: 342
   * gives "three hundred forty two". Round numbers keep a trailing space, as 20 gives "twenty ".
   */
  def speak(num: Int, printZero: Boolean = true): String = num match {
    case i if i < 0 => "negative " + speak(-i)
    case 0 => if (printZero) "zero" else ""
    case 1 => "one"
    case 2 => "two"
    case 3 => "three"
    case 4 => "four"
    case 5 => "five"
    case 6 => "six"
    case 7 => "seven"
    case 8 => "eight"
    case 9 => "nine"
    case 10 => "ten"
    case 11 => "eleven"
    case 12 => "twelve"
    case 13 => "thirteen"
    case 15 => "fifteen"
    // Unlisted tens reuse the digit word: 60 becomes "six" + "ty", and 80 drops its final t to
    // give "eigh" + "ty".
    case x if (x >= 20 && x < 1e2) => x / 10 match {
      case 2 => "twenty " + speak(num % 10, printZero = false)
      case 3 => "thirty " + speak(num % 10, printZero = false)
      case 4 => "forty " + speak(num % 10, printZero = false)
      case 5 => "fifty " + speak(num % 10, printZero = false)
      case othw => speak(othw).stripSuffix("t") + "ty " + speak(num % 10, printZero = false)
    }
    // Reached only by 14 and 16 to 19, since smaller values matched earlier cases; 18 becomes
    // "eigh" + "teen".
    case x if x < 20 => speak(num - 10).stripSuffix("t") + "teen"
    case x if (x >= 1e2 && x < 1e3) => speak(num / 100) + " hundred " + speak(num % 100, printZero = false)
    case x if (x >= 1e3 && x < 1e6) => speak(num / 1e3.toInt) + " thousand " + speak(num % 1e3.toInt, printZero = false)
    case x if (x >= 1e6 && x < 1e9) => speak(num / 1e6.toInt) + " million " + speak(num % 1e6.toInt, printZero = false)
    case x if (x >= 1e9) => speak(num / 1e9.toInt) + " billion " + speak(num % 1e9.toInt, printZero = false)
  }
  /**
   * Eta-expansion keeps both parameters, so Spark callers pass printZero too.
   */
  val speakUDF: UserDefinedFunction = udf(speak _)

  //returns the mode of values in column corresponding to each unique value in key column
  def getModePerKey(key:String, value: String, modeName: Option[String] = None)(data: DataFrame): DataFrame = {
    // Null keys and values are dropped; each row then carries how often its key-value pair occurs,
    // and max_by takes per key the value with the top count, so values x, x, y give x. Nothing
    // here orders ties. The output column takes the value column's name unless modeName is given.
    val modeColumn = modeName.getOrElse(value)
    val keyValWindow = Window.partitionBy(key, value)
    val df = data.select(key, value).na.drop()
      .withColumn("_key_val_count", count("*").over(keyValWindow))
    df.groupBy(key).agg(max_by(col(value), col("_key_val_count")).as(modeColumn))
  }

  /**
   * Both strings are cast to timestamps and then to epoch seconds, so interval is in seconds.
   * range excludes its end, and adding one interval keeps endTime when it lies on the step: a
   * two-day span at 86400 gives three points.
   */
  def generateTimeSeries(startTime: String, endTime: String, interval: Long, dateCol : String = "date_id"): DataFrame = {
    val (start, end) = spark.createDataFrame(Seq((startTime, endTime)))
      .toDF("startTime", "endTime")
      .withColumn("startTime", col("startTime").cast(TimestampType).cast(LongType))
      .withColumn("endTime", col("endTime").cast(TimestampType).cast(LongType))
      .as[(Long, Long)].first()
    spark.range(start, end + interval, interval).select(col("id").as(dateCol).cast(TimestampType))
  }

  /**
   * Columns are named column + suffix + lag, e.g. sales_lag1. Rows where every lag is null, such
   * as the first row of each partition, are dropped unless dropAfterLagging is false. When nulls are filled, numeric lags no longer
   * count as null.
   */
  def lagFeatures(lagBy: Seq[Int],
                  lagOn: Seq[String],
                  partitionsColumns: Seq[String],
                  orderColumns: Seq[Column],
                  fillNulls: Boolean = false,
                  fillNullsBy: Double = 0.0,
                  lagSuffix: String = "_lag",
                  dropAfterLagging: Boolean = true)(data: DataFrame): DataFrame = {
    // With lagBy 1 and 2 on sales, the third row of a partition gets the second row's sales as
    // sales_lag1 and the first row's as sales_lag2. Without partition columns every row shares one
    // window partition.
    var laggedDF = data
    var laggedColumns = Seq[String]()
    for (lagForColumn <- lagOn){
      for (lagValue <- lagBy){
        val lagWindow = if (partitionsColumns.nonEmpty) {
          Window.partitionBy(partitionsColumns.head, partitionsColumns.tail: _*)
            .orderBy(orderColumns: _*)
        }
        else {
          Window.orderBy(orderColumns: _*)
        }

        val lagColumnName = s"$lagForColumn$lagSuffix$lagValue"
        laggedColumns :+= lagColumnName
        laggedDF = laggedDF.withColumn(lagColumnName, lag(lagForColumn, lagValue).over(lagWindow))
      }
    }
    // Filling with a Double touches only numeric lag columns, so lags of string columns stay null
    // and still count in the all-null test.
    if(fillNulls) laggedDF = laggedDF.na.fill(fillNullsBy, laggedColumns)
    // Folding from true with and is true only when every lag of the row is null. With no lag
    // columns the test is true everywhere, and dropping removes every row.
    val getAllNullLags = laggedColumns.map(col(_).isNull).foldLeft(lit(true)){
      case (x, y) => x.and(y)
    }
    if (dropAfterLagging) laggedDF.filter(!getAllNullLags) else laggedDF
  }

  //window aggregates over lagged values
  def windowFeatures(windowLengths: Array[Int],
                     applyOn: Array[String],
                     partitionColumns: Array[String],
                     orderColumns: Array[Column],
                     windowAggFunction: Column => Column,
                     suffix: String)(data: DataFrame): DataFrame = {
    // The frame rowsBetween(-windowLength, -1) covers the preceding rows but not the current one:
    // with length 3 and avg, row 5 gets the mean of rows 2 to 4. The first row of a partition has
    // an empty frame, so avg gives null there.
    var windowedDF = data
    for(column <- applyOn){
      for(windowLength <- windowLengths){
        val aggWindow = if (partitionColumns.nonEmpty) {
          Window.partitionBy(partitionColumns.head, partitionColumns.tail:_*)
            .orderBy(orderColumns :_*)
            .rowsBetween(-windowLength, -1)
        }
        else{
          Window.orderBy(orderColumns:_*).rowsBetween(-windowLength, -1)
        }
        val windowFeatName = s"$column$suffix$windowLength"
        windowedDF = windowedDF.withColumn(windowFeatName, windowAggFunction(col(column)).over(aggWindow))
      }
    }
    windowedDF
  }

  /**
   * Results follow prefix order, with data's column order inside each; a column matching two
   * prefixes is listed twice.
   */
  def getColumnsWithPrefix(data: DataFrame, prefixes: String*): Seq[String] = {
    prefixes.map {prefix: String => data.columns.filter(_.startsWith(prefix))}
      .flatMap(_.toList)
  }

  /**
   * Maps each value onto a circle so the largest lands beside the smallest: with max 12, month 3
   * gives sin 1 and cos about 0, and 12 coincides with 0. A null max takes the column's observed
   * maximum through a Spark job; other entries are parsed through toString.
   */
  def encodeCyclicalFeatures(features: Seq[String],
                             maxFeatureValues: Seq[Any])(data: DataFrame): DataFrame = {
    require(features.length == maxFeatureValues.length)

    features.zip(maxFeatureValues).foldLeft(data){
      case (df, (feature: String, maxValue: Any)) =>
        val maxVal: Double = Option(maxValue).map(_.toString.toDouble).getOrElse{
          df.select(max(feature)).as[Double].first()
        }
        df.withColumn(s"${feature}_sin", sin(lit(2 * Math.PI) * col(feature) / lit(maxVal)))
          .withColumn(s"${feature}_cos", cos(lit(2 * Math.PI) * col(feature) / lit(maxVal)))
    }
  }

  /**
   * Keeps data rows whose filterColumn is on or after the earliest dateColumn value for the same
   * group and level in salesDF. The join is inner, so rows whose group and level never appear in
   * salesDF drop out too.
   */
  def filterLevelOnlyAfterFirstSale(salesDF: DataFrame,
                                    level: Array[String],
                                    filterColumn: String,
                                    groupColumn: String = "store_id",
                                    dateColumn: String = "month")(data: DataFrame): DataFrame = {
    val firstSellDate = salesDF.groupBy(groupColumn, level: _*)
      .agg(min(dateColumn).as("first_date"))

    val joinExprs = (groupColumn +: level).map(c => data(c) === firstSellDate(c)) :+
      (firstSellDate("first_date") <= data(filterColumn))

    val filteredData = data.join(firstSellDate, joinExprs.reduce(_ && _))

    // Dropping by column reference removes firstSellDate's key copies and first_date while data's
    // same-named keys stay.
    firstSellDate.columns
      .foldLeft(filteredData){
        case (df, c) => df.drop(firstSellDate(c))
      }
  }

  /**
   * 12 degrees, 30 minutes and 36 seconds become 12 + 0.5 + 0.01 = 12.51. Without newColumnName
   * the degrees column is overwritten; with one, it stays.
   */
  def combineCoordinatesColumns(df: DataFrame,
                                colDegrees: String,
                                colMinutes: String,
                                colSeconds: String,
                                newColumnName: Option[String] = None): DataFrame = {
    val finalColumnName = newColumnName.getOrElse(colDegrees)
    df.withColumn(finalColumnName, col(colDegrees) +
      col(colMinutes) / lit(60.0) +
      col(colSeconds) / lit(3600.0))
      .drop(colMinutes, colSeconds)
  }

  /**
   * Seq.union keeps duplicates, so a name in both selectFirst and selectLast is selected twice.
   */
  def selectInOrder(selectFirst: Seq[String] = Seq.empty[String], selectLast: Seq[String] = Seq.empty[String])(data: DataFrame): DataFrame = {
    val sortedColumns = data.columns.filterNot(x => selectFirst.contains(x) || selectLast.contains(x)).sorted
    data.select(selectFirst.union(sortedColumns).union(selectLast).map(col):_*)
  }

  def mapDateIds(mapDF: DataFrame,
                 dropAndRename: Boolean = true,
                 leftDateCol: String = Constants.STANDARD_COL_NAMES.DATE,
                 rightDateCol: String = Constants.STANDARD_COL_NAMES.DATE,
                 dateIdCol: String = "date_id",
                 joinType: String = "left")
                (data: DataFrame): DataFrame = {
    // Renaming mapDF's date column lets the join use one shared key name; mapDF is broadcast to
    // every executor.
    val dateIdDF = mapDF.withColumnRenamed(rightDateCol, leftDateCol)
    var transformed = data.join(broadcast(dateIdDF), Seq(leftDateCol), joinType)
    // The original date is dropped and dateIdCol takes its name; under the default left join,
    // unmatched dates end with a null id.
    if(dropAndRename){
      transformed = transformed.drop(leftDateCol)
        .withColumnRenamed(dateIdCol, leftDateCol)
    }
    transformed
  }

  def selectAndRename(selectCols: Array[String], renameCols: Array[String])(data: DataFrame): DataFrame = {
    require(selectCols.nonEmpty && (selectCols.length == renameCols.length))
    // toMap keeps the last pairing when a select column repeats.
    val map: Map[String, String] = selectCols.zip(renameCols).toMap
    data.transform(selectAndRename(map))
  }

  def selectAndRename(renameMap: Map[String, String])(data: DataFrame): DataFrame = {
    // Columns come out in the order of renameMap.keys; an empty map fails at head.
    val selectColumns: Seq[String] = renameMap.keys.toSeq
    data.select(selectColumns.head, selectColumns.tail: _*)
      .transform(ColumnFunctions.renameMultipleColumns(renameMap))
  }

  def getFractionInGroup(group: Array[String],
                         identifier: Array[String],
                         fractionOf: String,
                         fractionName: String)
                        (data: DataFrame): DataFrame = {
    // Identifier sums 4 and 6 in a group totalling 10 give 0.4 and 0.6. The fill runs after the
    // division and sets every numeric null to 0.0, fractions included.
    val totalGroupValue = data.groupBy(group.head, group.tail: _*).agg(sum(fractionOf).as("_total_group_value"))
    val idenGroup: Seq[String] = group.union(identifier)
    data.groupBy(idenGroup.head, idenGroup.tail:_*)
      .agg(sum(fractionOf).as(fractionOf))
      .join(totalGroupValue, group, "left")
      .withColumn(fractionName, col(fractionOf) / col("_total_group_value"))
      .na.fill(0.0)
      .select(group.union(identifier).union(Array(fractionName)) map col :_*)
  }

  /**
   * Each step first includes data(start), then skips it, so subsets come out in index order:
   * Array("a", "b", "c") with r 2 gives (a, b), (a, c), (b, c). r 0 gives one empty list; r above
   * the length gives none.
   */
  def generateCombinations(arr: Array[String], r: Int): List[List[String]] = {
    val n = arr.length
    val combinations = ListBuffer.empty[List[String]]

    def generateCombinationUtil(data: Array[String], start: Int, end: Int, index: Int, combination: List[String]): Unit = {
      // This check comes before the range check because a full combination may complete exactly as
      // start passes end.
      if (index == r) {
        combinations += combination
        return
      }
      if (start > end) {
        return
      }
      val newCombination = combination :+ data(start)
      generateCombinationUtil(data, start + 1, end, index + 1, newCombination)
      generateCombinationUtil(data, start + 1, end, index, combination)
    }

    generateCombinationUtil(arr, 0, n - 1, 0, List.empty)
    combinations.toList
  }

  def keepTopKAttributes(attribute: String, replaceFromRank: Int, replaceWith: String = "__other")(data: DataFrame): DataFrame = {
    // Partitioning by a constant ranks all values in one window; row_number gives tied counts
    // distinct ranks, and replaceFromRank 3 keeps the two most frequent values.
    val rankWindow = Window.partitionBy(lit("a")).orderBy(desc_nulls_last("count"))
    val orderDF = data.groupBy(attribute).count().withColumn("_rank", row_number().over(rankWindow)).drop("count")
    // A null attribute never matches in the join, so its rank becomes 1e7 and it is replaced too.
    data.join(orderDF, Seq(attribute), "left")
      .na.fill(1e7, Seq("_rank"))
      .withColumn(attribute, when(col("_rank") >= replaceFromRank, lit(replaceWith)).otherwise(col(attribute)))
      .drop("_rank")
  }

  def generateAndGroupTimeSeries(startDate: String,
                                 endDate: String,
                                 frequency: Int,
                                 groupEveryNIndices: Int,
                                 dateCol: String = "invoice_date",
                                 dateIdCol: String = "date",
                                 validateEqualShares: Boolean = true): DataFrame = {
    // Numbers the dates in order and labels each run of groupEveryNIndices consecutive dates with
    // its first date; daily steps with 7 put each week under its first day, and 10 days give
    // groups of 7 and 3.
    val dateIds = generateTimeSeries(startDate, endDate, frequency, dateCol)
      .select(col(dateCol).cast(DateType).as(dateCol))
      .withColumn("row_num", row_number().over(Window.orderBy(asc(dateCol))))
      .withColumn("group_idx", ceil(col("row_num") / lit(groupEveryNIndices)))
      .withColumn(dateIdCol, min(dateCol).over(Window.partitionBy("group_idx")))
      .select(dateCol, dateIdCol)

    if (validateEqualShares){
      // Passes only when every group holds exactly groupEveryNIndices dates, so 10 dates in groups
      // of 7 fail; the distinct sizes are collected to the driver.
      assert(
        dateIds.groupBy(dateIdCol).count()
          .select("count").distinct().as[Long]
          .collect().sameElements(Seq(groupEveryNIndices))
      )
    }

    dateIds

  }

  def unionWithMissingColumns(fillMissingValueWith: Any = null)(df1: DataFrame, df2: DataFrame): DataFrame = {
    require((df1 != null) && (df2 != null), "Union cannot be performed on null dataframe")
    val columns1 = df1.columns.toSet
    val columns2 = df2.columns.toSet
    val finalColumns = columns1.union(columns2)
    // Each side gains the columns only the other has, filled with fillMissingValueWith, before
    // UnionFunctions.union; the default null gives untyped null literals.
    UnionFunctions.union(df1.transform(initializeColumns(finalColumns.diff(columns1).map(x => (x, fillMissingValueWith)).toMap)))(
      df2.transform(initializeColumns(finalColumns.diff(columns2).map(x => (x, fillMissingValueWith)).toMap)))
  }

  def initializeColumns(columns: Map[String, Any])(df: DataFrame): DataFrame = {
    // Names already present are rejected rather than overwritten.
    require(columns.keySet.intersect(df.columns.toSet).isEmpty, "Columns to initialize should not be a part of existing dataframe")
    var newDF = df
    columns.foreach{
      case (name, value) => newDF = newDF.withColumn(name, lit(value))
    }
    newDF
  }

  def saveNLoadDF(path: String)(df: DataFrame): DataFrame = {
    // Returns a fresh read of the written Parquet, so later work starts from those files instead
    // of recomputing df.
    DFToParquet.putDF(path, df)
    ParquetToDF.getDF(path)
  }

  /**
   * Each call of the returned function draws a new random folder; a class named Foo$ maps to
   * tempPath/Foo/ plus 20 random characters, and stripping a trailing slash avoids a double slash.
   */
  def createTempDirFunction(tempPath: String): Class[_] => String = {
    cls: Class[_] => {
      val className = cls.getSimpleName.replaceAllLiterally("$", "")
      val processedDir = tempPath.stripSuffix("/")
      val randomString = Random.alphanumeric.take(20).mkString
      s"$processedDir/$className/$randomString/"
    }
  }

  def setTempDir(cls: Class[_]): String = {
    val className = cls.getSimpleName.replaceAllLiterally("$", "")
    // Same layout as createTempDirFunction under a fixed base that already ends in a slash.
    val processedDir = "/data/retail/pharma/processed/temp/"
    val randomString = Random.alphanumeric.take(20).mkString
    s"${processedDir}$className/$randomString/"
  }

  /**
   * Inclusive on both ends: 2 and 5 give [2, 3, 4, 5]; a start above end gives an empty array.
   */
  val generateSequence: UserDefinedFunction = udf((start: Int, end: Int) =>  Seq.range(start, end + 1))
}
