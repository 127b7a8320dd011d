package ai.couture.obelisk.commons.io

import org.apache.spark.sql.{DataFrame, SaveMode}

object DFToText {

  /** Writes a DataFrame of one string column as text files, one line per row. */
  def putDF(path: String, df: DataFrame, saveMode: SaveMode = SaveMode.Overwrite): Unit =
    df.write.mode(saveMode).text(path)
}
