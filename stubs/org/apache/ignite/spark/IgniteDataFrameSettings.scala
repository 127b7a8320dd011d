// Stands in for ignite-spark's org.apache.ignite.spark.IgniteDataFrameSettings (no build for Spark 3.5 is served): the option names DFToIgnite uses.
package org.apache.ignite.spark

object IgniteDataFrameSettings {
  val FORMAT_IGNITE = "ignite"
  val OPTION_CONFIG_FILE = "config"
  val OPTION_TABLE = "table"
  val OPTION_CREATE_TABLE_PRIMARY_KEY_FIELDS = "primaryKeyFields"
  val OPTION_CREATE_TABLE_PARAMETERS = "createTableParameters"
  val OPTION_STREAMER_ALLOW_OVERWRITE = "streamerAllowOverwrite"
}
