package ai.couture.obelisk.commons.maths.util

import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.udf

object NumberUtils {

  /** A UDF that gives every number (integer or decimal) written in a string, in order; null gives null. */
  def extractNumbersFromString(): UserDefinedFunction =
    udf((text: String) => if (text == null) null else "[0-9]+(\\.[0-9]+)?".r.findAllIn(text).map(_.toDouble).toSeq)

  /** Rounds half up to the given number of decimal places. */
  def roundToDecimalPlaces(value: Float, places: Int): Float =
    BigDecimal(value.toDouble).setScale(places, BigDecimal.RoundingMode.HALF_UP).toFloat
}
