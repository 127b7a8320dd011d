package ai.couture.obelisk.commons.metrics

import ai.couture.obelisk.commons.io.HdfsUtils
import org.apache.log4j.LogManager

/**
 * Counts the runs of a DAG: each call adds one to the number kept in a file and logs the new count.
 * The file is at the setting DAG_RUNS_COUNT_PATH (system property or environment), by default
 * /data/ecomm/metadata/DagRunsCount.
 */
object DagsRunsInfo {

  def countPath: String = sys.props.get("DAG_RUNS_COUNT_PATH").orElse(sys.env.get("DAG_RUNS_COUNT_PATH"))
    .getOrElse("/data/ecomm/metadata/DagRunsCount")

  def countRunNumber(): Int = {
    val path = countPath
    val count = (if (HdfsUtils.existPath(path)) HdfsUtils.getObject[Int](path) else 0) + 1
    HdfsUtils.writeObject(count, path, overwrite = true)
    LogManager.getRootLogger.info(s"DAG run number: $count")
    count
  }
}
