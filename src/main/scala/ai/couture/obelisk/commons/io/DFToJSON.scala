package ai.couture.obelisk.commons.io

import org.apache.spark.sql.{DataFrame, SaveMode}

object DFToJSON {

  /** Writes a DataFrame as JSON lines (one object per row) under path, replacing what stood there by default. */
  def putDF(path: String, df: DataFrame, saveMode: SaveMode = SaveMode.Overwrite): Unit =
    df.write.mode(saveMode).json(path)
}
