package ai.couture.obelisk.commons.utils.spark

import ai.couture.obelisk.commons.io.SparkConfig
import org.apache.spark.sql.{SQLContext, SQLImplicits}

/** The Spark session's implicits (encoders, $"col", toDF), to import without a session value in scope. */
object implicits extends SQLImplicits {
  protected override def _sqlContext: SQLContext = SparkConfig.getSparkSession().sqlContext
}
