/*
 * Builds a fresh temp path under the base directory for each task.
 */
package ai.couture.obelisk.digital

object Utils {
  def createTempDir(cls: Class[_]): String = {
    // Strips the trailing $ of object classes, so Foo$ becomes Foo.
    val taskName = cls.getSimpleName.replaceAllLiterally("$", "")
    // Eight random alphanumerics keep paths distinct between calls; nothing is created on disk.
    s"${Constants.tempBaseDir}$taskName/${scala.util.Random.alphanumeric.take(8).mkString}/"
  }
}
