/*
 * Builds a unique scratch directory path under a fixed similars temp root, without creating it.
 */
package ai.couture.obelisk.retail.legos.similaritems

import java.lang.Class

object Utils {
  def setTempDir(cls: Class[_]): String = {
    // Removing "$" turns a Scala object's class name such as "Utils$" into "Utils".
    val className = cls.getSimpleName().replaceAllLiterally("$", "")
    val processedDir = "/data/ecomm/shopco/processed/temp/similars/"
    val randomString = scala.util.Random.alphanumeric.take(20).mkString
    processedDir + className + "/" + randomString + "/"
  }
}
