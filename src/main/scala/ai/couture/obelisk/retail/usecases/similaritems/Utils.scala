package ai.couture.obelisk.retail.usecases.similaritems

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import ai.couture.obelisk.commons.io.{CSVToDF, HdfsUtils, ParquetToDF, SparkConfig}
import org.apache.commons.math3.distribution.NormalDistribution
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.{UserDefinedFunction, Window}
import org.apache.spark.sql.functions.{col, lit, max, mean, min, stddev, udf, _}

object Utils {

  /**
   * The UDF returns the 0-based position of the first element equal to value, or -1 when it is
   * absent. The TypeTag is what lets Spark derive the input types for the generic element type T.
   */
  def arrayPosition[T](implicit ct: scala.reflect.runtime.universe.TypeTag[T]): UserDefinedFunction = {
    udf( (array: Seq[T], value: T) => {
      array.indexOf(value)
    } )
  }

  /**
   * columnName must be a struct with parallel arrays "index" and "value". The result is the value
   * at the position where index equals the given index.
   */
  def getCustomDimensionValueAtIndex(columnName: String, index: Long, createColumnName: String) (data: DataFrame): DataFrame = {
    data
      .withColumn("indexFoundAt", arrayPosition[Long].apply(col(s"${columnName}.index"), lit(index)))
      .withColumn(createColumnName,
        when(col("indexFoundAt") >= 0, col(s"${columnName}.value").apply(col("indexFoundAt")))
          .otherwise(lit(null)) // if index not found, return null
      ).drop("indexFoundAt")
  }

  def getValidFolders(basePath: String): Array[String] = {
    import org.apache.hadoop.fs.{FileSystem, Path}
    val hdfs = FileSystem.get(SparkConfig.getSparkSession().sparkContext.hadoopConfiguration)
    // Keep only the non-empty directories under basePath
    HdfsUtils.getListOfFiles(s"${basePath}")
      .map(x => x.toString)
      .filter(HdfsUtils.isDirectory(_))
      .filter( path => {
        hdfs
          .listStatus(new Path(s"${path}"))
          .nonEmpty
      })
  }

  def getDateSuffixFromPathStr(path: String): String = {
    path.split("/").last
  }

  def getNextDateStr(prefixDate: String,
                     sourceDatePattern: String = "yyyyMMdd",
                     destinationDatePattern: String = "yyyy-MM-dd",
                     daysToAdd: Int = 1): String = {
    // Create a DateTimeFormatter object with the input pattern
    val formatter = DateTimeFormatter.ofPattern(sourceDatePattern)
    // A partition-style name keeps only the part after the last "=", so "date=20240131" is read as
    // "20240131".
    val actualDate = if(prefixDate.contains("=")) prefixDate.split("=").last else prefixDate
    // Parse the input date string into a LocalDate object
    val currentDate = LocalDate.parse(actualDate, formatter)
    // Add daysToAdd days to the current date
    currentDate.plusDays(daysToAdd).format(DateTimeFormatter.ofPattern(destinationDatePattern))
  }

  def loadVariantsAndRespectiveGaData(variantsPath: String,
                                      GaPath: String,
                                      suffixesReadPath: String,
                                      deltaMode: Boolean,
                                      startDate: String = "",
                                      datePrefix: String = "",
                                      numberOfDaysToConsiderInaRun: Int = 10,
                                      isRawGaData: Boolean = false): (DataFrame, DataFrame, DataFrame, Array[String]) = {
    val spark = SparkConfig.getSparkSession()
    // Create an empty DataFrame
    var gaDataDF = spark.emptyDataFrame
    var variantDateGaDateMapDF = spark.emptyDataFrame

    val allSuffixes = getValidFolders(variantsPath)
      .map(getDateSuffixFromPathStr)
      .filter(suffix => suffix >= s"${datePrefix}${startDate}")

    if(deltaMode) {
      import spark.implicits._
      var suffixesRead: Array[String] = Array.empty[String]
      suffixesRead = if(HdfsUtils.existPath(s"${suffixesReadPath}")) CSVToDF.getDF(s"${suffixesReadPath}").collect().map(_(0).toString) else Array.empty[String]
      // Determine which suffixes are new and need to be read
      val suffixesToRead = allSuffixes.diff(suffixesRead)
        .sorted(Ordering.String.reverse)
        .take(numberOfDaysToConsiderInaRun)

        var gaDateFoldersToRead = Array.empty[String]
        if(isRawGaData) {
          // For raw GA data, the GA date folder is two days after the suffix date
          gaDateFoldersToRead = suffixesToRead.
            map(eachDate => Utils.getNextDateStr(eachDate, "yyyyMMdd", "yyyyMMdd", 2))
        } else {
          // With the defaults, "20240131" becomes "2024-02-01".
          gaDateFoldersToRead = suffixesToRead.map(Utils.getNextDateStr(_))
        }

        // A suffix whose GA folder does not exist yet is dropped. It is not added to the read
        // list, so a later run can pick it up again.
        val validPairs = suffixesToRead.zip(gaDateFoldersToRead).filter { case (suffix, gaDate) =>
          val gaDatePath = if (isRawGaData) s"${GaPath}/part=${gaDate}" else s"${GaPath}/date=${gaDate}"
          HdfsUtils.existPath(gaDatePath)
        }

      val (updatedSuffixesToRead, updatedGaDateFoldersToRead) = validPairs.unzip

      // Create a mapping DataFrame for variant data and its corresponding GA data
      if(isRawGaData) {
        variantDateGaDateMapDF = validPairs.toSeq.toDF("suffixRead", "rawGaDateFolder")
      } else {
        variantDateGaDateMapDF = validPairs.toSeq.toDF("suffixRead", "processedGaDateFolder")
      }

      // Logic to read only the new or modified files from HDFS
      val filePathsToReadForVariants = updatedSuffixesToRead.flatMap( suffix =>
        HdfsUtils.getListOfFiles(s"${variantsPath}/${suffix}")
          .map(_.toString)
      ).toArray

      if(isRawGaData) {
        gaDataDF = ParquetToDF.getDF(s"${GaPath}").filter(col("part").isin(updatedGaDateFoldersToRead: _*))
      }
      else {
        gaDataDF = ParquetToDF.getDF(s"${GaPath}").filter(col("date").isin(updatedGaDateFoldersToRead: _*))
      }
      // Combine new suffixes with the already read ones for the return value
      val suffixesReadOverall = updatedSuffixesToRead ++ suffixesRead

      (ParquetToDF.getDFValidFiles(filePathsToReadForVariants), gaDataDF, variantDateGaDateMapDF, suffixesReadOverall.sorted(Ordering.String))

    } else {
      // Non-delta mode: Read all data
      ((ParquetToDF.getDF(s"${variantsPath}/*"), ParquetToDF.getDF(s"$GaPath"), spark.emptyDataFrame, allSuffixes))
    }
  }

  def groupByDateRanges(ctrDF: DataFrame,
                        from_list: Seq[String],
                        to_list: Seq[String],
                        groupByColumns: Array[String],
                        CTRRelatedColumns: Array[String]): DataFrame = {
    // The require fails with IllegalArgumentException. Empty lists would also make the final
    // reduce throw.
    require(from_list.length == to_list.length, "The length of from_list and to_list must be equal")

    // Zip the from_list and to_list into a list of tuples
    val dateRanges = from_list.zip(to_list)

    // CTRRelatedColumns must be non-empty, because the aggregation below calls head on this list.
    val aggsExpr = CTRRelatedColumns.flatMap { colName =>
      Seq(
        mean(colName).alias(s"mean_$colName"),
        stddev(colName).alias(s"stddev_$colName")
      )
    }

    val removeCols = Seq("variantDate", "variantDescription")
    // Leaving the date and description out of the partition lets maxDate and minDate span every
    // date of the group within the range.
    val partitionByColumns = groupByColumns.filterNot(removeCols.contains)
    val windowSpec = Window.partitionBy(partitionByColumns.map(col): _*)

    // Apply the logic of groupBYDateRange for each date range and collect the results
    val allResults = dateRanges.map { case (from_date, to_date) =>
      val filteredDF = ctrDF.filter(col("variantDate").between(from_date, to_date))
      val withMinMaxDateDF = filteredDF.withColumn("maxDate", max(col("variantDate")).over(windowSpec))
        .withColumn("minDate", min(col("variantDate")).over(windowSpec))

      // The partition columns are a subset of groupByColumns, so maxDate and minDate are constant
      // within each group and add no extra split.
      val newGroupByColumns = groupByColumns ++ Seq("maxDate", "minDate")

      val aggResult = withMinMaxDateDF
        .groupBy(newGroupByColumns.map(col): _*)
        .agg(aggsExpr.head, aggsExpr.tail: _*)

      aggResult.withColumn("fromDate", lit(from_date)).withColumn("toDate", lit(to_date))
    }

    // Union all the results
    allResults.reduce(_ union _)
  }

  /***
   * Replaces variantDescription with the description found on non-default variants.
   *
   * The distinct baseColumns and groupByColumns of rows whose variantId is not "default" are taken,
   * their variantDescription is renamed to correspondingDescription, and they are left-joined
   * back onto df on joinColumns. variantDescription then takes the value of correspondingDescription
   * (null where no match is found).
   */
  def changeDefaultVariantDescription(df: DataFrame, baseColumns: Seq[String], groupByColumns: Seq[String], joinColumns: Seq[String]): DataFrame = {

    // Rows with a null variantId also fail this filter, because a comparison with null is not
    // true.
    val dfNonDefaultDF = df.filter(col("variantId") =!= "default")
      .select((baseColumns ++ groupByColumns).map(col): _*)
      .distinct()
      .withColumnRenamed("variantDescription", "correspondingDescription")

    // Left join between `df` and `dfNonDefaultDF` on the join columns.
    val finalDF = df
      .join(dfNonDefaultDF, joinColumns, "left")
      .withColumn(
        "variantDescription",
        col("correspondingDescription")
      )
      .drop(col("correspondingDescription"))

    finalDF
  }

  // Define a function to generate samples - generate_samples
  def generateSamples(mean: Double, std: Double, num_samples: Int): Array[Double] = {
    // NormalDistribution rejects a standard deviation that is not strictly positive.
    if (std == 0) {
      // If std is zero, then the distribution is not meaningful, so we just return an array with the mean value.
      Array.fill(num_samples)(mean)
    } else {
      // If std is not zero, then we generate samples from a normal distribution.
      val rnd = new NormalDistribution(mean, std)
      // Array.fill evaluates its argument once per element, so each entry is a fresh draw.
      Array.fill(num_samples)(rnd.sample())
    }
  }

  // Define a function to calculate probability - calc_probability
  def calcProbability(meanVariant: Double, stdVariant: Double, meanDefault: Double, stdDefault: Double, numSamples: Int): Double = {
    val samplesV = generateSamples(meanVariant, stdVariant, numSamples)
    val samplesB = generateSamples(meanDefault, stdDefault, numSamples)
    // Ties count as not greater. When both std values are 0 and the means are equal, the result is
    // 0.
    val count = samplesV.zip(samplesB).count { case (v, b) => v > b }
    // For example, 730 wins out of 1000 samples gives 0.73. A numSamples of 0 yields NaN.
    count.toDouble / numSamples
  }

}
