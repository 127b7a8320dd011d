package ai.couture.obelisk.search.util

object DeltaUtils {

  /**
    * Joins the delta path, the relative path and the last segment of the delta path with "/".
    */
  def getAccumulatedPath(deltaPath: String, relativePath: String = "../accumulateddata/"): String = {
    val pathSeparator = "/";

    // Example: "/data/delta" gives "/data/delta/../accumulateddata/delta".
    deltaPath.trim
      .stripSuffix(pathSeparator) + pathSeparator +
      relativePath.stripSuffix(pathSeparator).stripPrefix(pathSeparator) + pathSeparator +
      (deltaPath.split(pathSeparator).last)
  }

}
