/*
 * Reads a parquet dataset from the "input_file" path, passes it through unchanged, and writes it
 * as CSV under "topuserlist".
 */
package ai.couture.obelisk.retail.legos.widgets.userwidgets.handpicked

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame

/*
converts handpicked input from parquet to csv
 */
object HandPickedPToC extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Set by load and doTransformations, so those must run before save.
   */
  var input, output: DataFrame = _

  override def load(): Unit = {
    input = ParquetToDF.getDF(setInputPath("input_file", taskConfigs))
  }

  override def doTransformations(): Unit = {
    output = input
  }

  override def save(): Unit = {
    // One partition yields a single CSV part file.
    DFToCSV.putDF(setOutputPath("topuserlist", "topuserlist", taskConfigs), output.repartition(1))
  }
}
