/*
 * Writes a Spark DataFrame into an Ignite table through the Ignite Spark data source, passing the
 * table's name and primary keys, plus creation parameters when present. An Ignite node is started
 * from the shared config file before the write and closed in a finally block, even when the write
 * throws.
 */
package ai.couture.obelisk.commons.io

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.utils.IgniteTable
import org.apache.ignite.Ignition
import org.apache.ignite.spark.IgniteDataFrameSettings
import org.apache.spark.sql.{DataFrame, SaveMode}

object DFToIgnite {

  @throws[Exception](classOf[Exception])
  def putDF(table: IgniteTable, df: DataFrame,  saveMode: SaveMode = SaveMode.Overwrite): Unit = {
    val ignite = Ignition.start(Constants.IGNITE_CONFIG_FILENAME)

    try {
    // Table creation parameters are passed only when non-empty, so an empty value never reaches
    // the data source; apart from that option both branches set identical options.
    if (table.getTableParameters.nonEmpty) {
      df.write.format(IgniteDataFrameSettings.FORMAT_IGNITE)
        .option(IgniteDataFrameSettings.OPTION_CONFIG_FILE, Constants.IGNITE_CONFIG_FILENAME)
        .option(IgniteDataFrameSettings.OPTION_TABLE, table.getTableName)
        .option(IgniteDataFrameSettings.OPTION_CREATE_TABLE_PRIMARY_KEY_FIELDS, table.getPrimaryKeys)
        .option(IgniteDataFrameSettings.OPTION_CREATE_TABLE_PARAMETERS, table.getTableParameters)
        .option(IgniteDataFrameSettings.OPTION_STREAMER_ALLOW_OVERWRITE, "true")
        .mode(saveMode)
        .save()
    } else {
      df.write.format(IgniteDataFrameSettings.FORMAT_IGNITE)
        .option(IgniteDataFrameSettings.OPTION_CONFIG_FILE, Constants.IGNITE_CONFIG_FILENAME)
        .option(IgniteDataFrameSettings.OPTION_TABLE, table.getTableName)
        .option(IgniteDataFrameSettings.OPTION_CREATE_TABLE_PRIMARY_KEY_FIELDS, table.getPrimaryKeys)
        .option(IgniteDataFrameSettings.OPTION_STREAMER_ALLOW_OVERWRITE, "true")
        .mode(saveMode)
        .save()
    }

    } finally {
      ignite.close()
    }

  }
}
