package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.sql.UnionFunctions.union
import ai.couture.obelisk.commons.utils.Bucketizer
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, concat, lit, when}
import org.apache.spark.sql.types.{DoubleType, IntegerType, StringType}

/** This takes in a featurised DF and creates bucket categories for each of the numerical
  * features given in numericalFeatures. Each feature is split into the number of buckets
  * given at the same position in featureBucketCount
  *
  * Input:
  *       Featurised userInfo
  * Output:
  *       A bucket column for each numerical input column
  */
object BucketizeNumericalFeatures extends ArgumentsSetterUtils with BaseBlocksRevised {
  val spark = SparkConfig.getSparkSession()

  var userInfo: DataFrame = _
  var numericalFeatures: Array[String] = Array()
  var featureBucketCount: Array[Int] = Array()

  override def load(): Unit = {
    userInfo = ParquetToDF.getDF(setInputPath("userInfo"))
  }

  override def setArguments(): Unit = {
    numericalFeatures = setArgument("numericalFeatures", Array())
    featureBucketCount = setArgument("featureBucketCount", Array())

    // The two arrays are paired by index, so feature i is split into featureBucketCount(i)
    // buckets.
    if (numericalFeatures.length != featureBucketCount.length) {
      throw new IllegalArgumentException("Number of features and associated bucket count not not equal")
    }
  }

  override def doTransformations(): Unit = {
    // Force-cast numericals into Double type
    val numFeatures = numericalFeatures.length

    for (i <- 0 until numFeatures) {
      userInfo = userInfo
        .withColumn(numericalFeatures(i), col(numericalFeatures(i)).cast(DoubleType))
    }

    // Save userInfo to temp to truncate logical plan
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix(" / ")}/temp/start", userInfo)
    // Entry 0 holds the casted input, and entry i+1 holds the result after feature i. With no
    // features, the last entry is "start", so the casted input is the output.
    val tempPaths = (Array("start") ++ numericalFeatures)
      .map(x => s"${taskConfigs.outputBaseDirPath.stripSuffix(" / ")}/temp/$x")

    // Loop bucketizing logic for each numerical feature
    for (i <- 0 until numFeatures) {
      // Each pass reads the previous pass's parquet, so the buckets from earlier features carry
      // forward.
      userInfo = ParquetToDF.getDF(tempPaths(i))

      // Mark rows with null values in the respective column as "unknown"
      val userInfoWithNullValue = userInfo
        .filter(col(numericalFeatures(i)).isNull)
        .withColumn(s"${numericalFeatures(i)}Bucket", lit("unknown"))
        .drop(numericalFeatures(i))

      // Create buckets for rows with non-null values in the respective column
      val userInfoWithoutNullValue = userInfo.filter(col(numericalFeatures(i)).isNotNull)
        .withColumn("group", lit("group"))

      // The constant "group" column puts every non-null row into one group, so buckets span the
      // whole table.
      val featureBucketizer = new Bucketizer()
        .setGroupColumn("group")
        .setNumberOfBuckets(featureBucketCount(i))
        .setInputColumn(numericalFeatures(i))
        .setIdColumn(STANDARD_COL_NAMES.USERID)
        .setOutputBucketColumn(s"${numericalFeatures(i)}Bucket")
        .setOutputRangeColumn(s"${numericalFeatures(i)}BucketRange")

      // The bucket rows are joined back by USERID, and then the null rows are unioned in. Bucket
      // numbers above 0 become "bucket" plus their integer part, for example 3.0 becomes
      // "bucket3". Anything at or below 0 becomes "bucket1".
      val output = union(userInfoWithoutNullValue.drop(numericalFeatures(i), "group")
        .join(featureBucketizer.bucketify(userInfoWithoutNullValue)._1.drop("group")
          .withColumn(s"${numericalFeatures(i)}Bucket",
            when(col(s"${numericalFeatures(i)}Bucket") > 0,
              concat(lit("bucket"), col(s"${numericalFeatures(i)}Bucket").cast(IntegerType).cast(StringType)))
              .otherwise(lit("bucket1"))), Seq(STANDARD_COL_NAMES.USERID)),
        userInfoWithNullValue)

      DFToParquet.putDF(tempPaths(i + 1), output)
    }

    // Load the final output
    userInfo = ParquetToDF.getDF(tempPaths.last)
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath(
      "userInfoBucketised",
      "userInfoBucketised"), userInfo)
  }
}
