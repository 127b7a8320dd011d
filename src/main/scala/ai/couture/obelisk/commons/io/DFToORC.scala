/*
 * Writes a DataFrame as ORC files under a path, overwriting by default.
 */
package ai.couture.obelisk.commons.io

import org.apache.spark.sql.{DataFrame, SaveMode}

object DFToORC {

  def putDF(path: String, df: DataFrame, saveMode: SaveMode = SaveMode.Overwrite): Unit =
    df.write.mode(saveMode).orc(path)
}
