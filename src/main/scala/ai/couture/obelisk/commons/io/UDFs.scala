package ai.couture.obelisk.commons.io

import java.time.format.DateTimeFormatter
import java.time.{Instant, ZoneId}

import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.udf

object UDFs {

  /** A UDF from an epoch time in milliseconds to its date (system time zone) in the given format. */
  def TimestampToDate(format: String = "yyyy-MM-dd"): UserDefinedFunction = udf((timestamp: Long) =>
    Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).toLocalDate.format(DateTimeFormatter.ofPattern(format)))
}
