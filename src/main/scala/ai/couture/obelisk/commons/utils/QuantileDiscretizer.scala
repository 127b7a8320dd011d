package ai.couture.obelisk.commons.utils

import org.apache.spark.ml.feature.{QuantileDiscretizer => SparkQuantileDiscretizer}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

/**
 * Cuts the values of inputCol into noOfBuckets quantile buckets (Spark ML's QuantileDiscretizer)
 * and gives one row per bucket: outputCol holds the bucket's range [lowest, highest] as whole
 * numbers, and groupCol the list of [group value, number of rows] pairs (as strings) in the bucket.
 */
class QuantileDiscretizer(noOfBuckets: Int, inputCol: String, groupCol: String, outputCol: String) extends Serializable {

  def getBucketWiseValues(df: DataFrame): DataFrame = {
    val values = df.withColumn("_value", col(inputCol).cast("double")).filter(col("_value").isNotNull)
    val bucketed = new SparkQuantileDiscretizer().setInputCol("_value").setOutputCol("_bucket")
      .setNumBuckets(noOfBuckets).fit(values).transform(values)
    val ranges = bucketed.groupBy("_bucket")
      .agg(array(floor(min("_value")).cast("int"), ceil(max("_value")).cast("int")).as(outputCol))
    bucketed.groupBy("_bucket", groupCol).agg(count(lit(1)).as("_count"))
      .groupBy("_bucket").agg(collect_list(array(col(groupCol).cast("string"), col("_count").cast("string"))).as(groupCol))
      .join(ranges, "_bucket")
      .select(outputCol, groupCol)
  }
}
