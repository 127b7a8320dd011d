/*
 * Delegates DataFrame persistence to the shared utility, fixing the destination to the search
 * archive path.
 */
package ai.couture.obelisk.search.util

import ai.couture.obelisk.commons.utils.DataFrameUtil
import ai.couture.obelisk.search.Constants.SEARCH_ARCHIVE_PATH
import org.apache.spark.sql.DataFrame

object Persist {

  def persistToHDFS(df: DataFrame): DataFrame = {
    DataFrameUtil.persistToHDFS(null, SEARCH_ARCHIVE_PATH, df)
  }

}
