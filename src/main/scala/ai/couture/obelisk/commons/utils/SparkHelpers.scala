package ai.couture.obelisk.commons.utils

import org.apache.spark.sql.Column

object SparkHelpers {

  /** Extra operations on a Column; its callers import it and call none yet, so it holds none. */
  implicit class ColumnOperations(val column: Column) extends AnyVal
}
