package ai.couture.obelisk.fmcg.etl.derive

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.fmcg.utils.Commons.{mapManuallyMappedBrands, setTempDir}
import org.apache.spark.sql.DataFrame

/**
 * Re-applies the manual brand mappings to every input whose key starts with "fix_"
 * and writes the results back to the same input paths.
 */
object FixInternalBrandMapping extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir: String = setTempDir(this.getClass)

  /**
   * Both arrays share one order: save() pairs each frame with the path it was read from by
   * position.
   */
  private var toTransformPaths: Array[String] = _
  private var toTransformDataFrames: Array[DataFrame] = _

  override def setArguments(): Unit = {}

  override def load(): Unit = {
    // The prefix match ignores case, so keys like "FIX_x" are also rewritten.
    toTransformPaths = taskConfigs.inputFileNamesDict.filter(_._1.toLowerCase.startsWith("fix_")).values.toArray
    toTransformDataFrames = toTransformPaths.map(ParquetToDF.getDF(_))
  }

  override def doTransformations(): Unit = {
    // Results are persisted to a temp dir first, since save() overwrites the paths they were read from
    toTransformDataFrames = toTransformDataFrames.zipWithIndex.map{ case (data, idx) => data
      .transform(mapManuallyMappedBrands(false, false))
      .transform(DataFrameUtil.persistToHDFS( tempDir + idx ))
    }
  }

  override def save(): Unit = {
    toTransformDataFrames.zip(toTransformPaths).foreach{ case (data, path) =>
      DFToParquet.putDF(path, data)
    }
    // Delete only after every write has finished, because the results were persisted under this
    // temp dir.
    HdfsUtils.delete(tempDir)
  }
}
