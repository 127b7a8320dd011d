package ai.couture.obelisk.commons.utils

import ai.couture.obelisk.commons.io.SparkConfig
import org.apache.hadoop.fs.Path

import scala.collection.mutable.ListBuffer

object TrailRunUtil {

  /** The paths (globs allowed) that match at least one file, so that a read skips missing ones. */
  def pathValidator(paths: ListBuffer[String]): ListBuffer[String] = {
    val conf = SparkConfig.getSparkSession().sparkContext.hadoopConfiguration
    paths.filter { p =>
      val path = new Path(p)
      val found = path.getFileSystem(conf).globStatus(path)
      found != null && found.nonEmpty
    }
  }
}
