/*
 * Merges PLP visual dashboard CSVs from several run directories into one output per dashboard.
 * setArguments fills the shared vars. doTransformations reads each base directory's
 * PLPVisualDashboard folder, and the PLPVisualDashboardBrick folder when enabled, for the chosen
 * rank column, and unions them into two object-level DataFrames. save writes each non-empty result
 * as CSV. load does nothing, so save relies on doTransformations having run first to replace the
 * null defaults of the DataFrame fields.
 */
package ai.couture.obelisk.retail.usecases.deprecated.plp

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, HdfsUtils, SparkConfig}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.{DataFrame, SaveMode}

/**
 * CombineDashboardOutput
 * Takes multiple directory path with similar structure.
 * and combines the PLPVisualDashboard, PLPVisualDashboardBrick dashboard together.
 * and writes the data in output directory.
 */

object CombineDashboardOutput extends ArgumentsSetterUtils with BaseBlocks {
  var combinedVisualPLP: DataFrame = _
  var combinedVisualPLPBrick: DataFrame = _
  var generate2x2BrickLevelDashboard: Boolean = _
  var outputPathPrefix: String = _
  var rankColumn: String = _
  var baseDirs: Array[String] = Array.empty

  override def setArguments(): Unit = {
    generate2x2BrickLevelDashboard = setArgument("generate2x2BrickLevelDashboard", true)
    outputPathPrefix = setArgument("outputPathPrefix", "/data/Archive/plp/StoreMetrics/Store")
    // With no baseDirs argument the loop reads nothing and save writes nothing.
    baseDirs = setArgument("baseDirs", Array.empty[String])
    rankColumn = setArgument("rankColumn", "productrank")

  }

  override def load(): Unit = {}

  override def doTransformations(): Unit = {
    val spark = SparkConfig.getSparkSession()
    // Reset on each call so a second run does not keep rows from an earlier one.
    combinedVisualPLP = spark.emptyDataFrame
    combinedVisualPLPBrick = spark.emptyDataFrame

    var visualPLP = spark.emptyDataFrame
    var visualPLPBrick = spark.emptyDataFrame

    for (baseDir <- baseDirs) {

      // Directories lacking this folder are skipped instead of failing the read.
      if (HdfsUtils.existPath(s"${baseDir}/output/plp/PLPVisualDashboard/${rankColumn}")) {
        visualPLP = CSVToDF.getDF(s"${baseDir}/output/plp/PLPVisualDashboard/${rankColumn}")
        combinedVisualPLP = UnionFunctions.union(combinedVisualPLP, visualPLP)
      }
      if (generate2x2BrickLevelDashboard) {
        if (HdfsUtils.existPath(s"${baseDir}/output/plp/PLPVisualDashboardBrick/${rankColumn}")) {
          visualPLPBrick = CSVToDF.getDF(s"${baseDir}/output/plp/PLPVisualDashboardBrick/${rankColumn}")
          combinedVisualPLPBrick = UnionFunctions.union(combinedVisualPLPBrick, visualPLPBrick)
        }
      }
    }
  }

  override def save(): Unit = {

    // When no directory contributed rows nothing is written, so any existing output at the target
    // path is left untouched.
    if (!combinedVisualPLP.rdd.isEmpty()) {
      // A single partition gives one CSV part file, and Overwrite replaces earlier output at the
      // path.
      combinedVisualPLP
        .repartition(1)
        .write
        .mode(SaveMode.Overwrite)
        .format("csv") //save as csv format
        .option("header", true)
        .option("encoding", "UTF-8")
        .option("delimiter", ",")
        .save(s"${outputPathPrefix}/PLPVisualDashboard/${rankColumn}")
    }

    // Brick output is written only under the same flag that controls its collection.
    if (generate2x2BrickLevelDashboard) {
      if (!combinedVisualPLPBrick.rdd.isEmpty()) {
        combinedVisualPLPBrick
          .repartition(1)
          .write
          .mode(SaveMode.Overwrite)
          .format("csv") //save as csv format
          .option("header", true)
          .option("encoding", "UTF-8")
          .option("delimiter", ",")
          .save(s"${outputPathPrefix}/PLPVisualDashboardBrick/${rankColumn}")
      }
    }
  }
}
