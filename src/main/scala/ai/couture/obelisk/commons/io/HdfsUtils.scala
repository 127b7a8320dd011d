package ai.couture.obelisk.commons.io

import java.io.{ObjectInputStream, ObjectOutputStream}
import java.nio.charset.StandardCharsets

import org.apache.hadoop.fs.{FileSystem, FileUtil, Path}

/**
 * File-system helpers over Hadoop's FileSystem, so that a path may be local, HDFS or any other
 * scheme that the Spark session's Hadoop configuration knows.
 */
object HdfsUtils {

  private def fileSystem(path: String): FileSystem =
    new Path(path).getFileSystem(SparkConfig.getSparkSession().sparkContext.hadoopConfiguration)

  def existPath(path: String): Boolean = fileSystem(path).exists(new Path(path))

  def isDirectory(path: String): Boolean = fileSystem(path).isDirectory(new Path(path))

  /** Deletes the path and all below it; a missing path is no error. */
  def delete(path: String): Boolean = fileSystem(path).delete(new Path(path), true)

  def createPath(path: String): Boolean = fileSystem(path).mkdirs(new Path(path))

  /** The paths of the entries directly under a folder, sorted by name. */
  def getListOfFiles(path: String): Array[Path] =
    fileSystem(path).listStatus(new Path(path)).map(_.getPath).sortBy(_.getName)

  def rename(source: String, destination: String): Boolean = {
    val fs = fileSystem(source)
    val destinationPath = new Path(destination)
    if (destinationPath.getParent != null) fs.mkdirs(destinationPath.getParent)
    fs.rename(new Path(source), destinationPath)
  }

  /** Copies a file or folder; what stands at the destination is replaced. deleteSource makes it a move. */
  def copy(source: String, destination: String, deleteSource: Boolean = false): Boolean = {
    val sourceFs = fileSystem(source)
    val destinationFs = fileSystem(destination)
    if (destinationFs.exists(new Path(destination))) destinationFs.delete(new Path(destination), true)
    FileUtil.copy(sourceFs, new Path(source), destinationFs, new Path(destination), deleteSource, true,
      SparkConfig.getSparkSession().sparkContext.hadoopConfiguration)
  }

  /** Serialises an object to a file; what stands at the path is replaced unless overwrite is false. */
  def writeObject(obj: Any, path: String, overwrite: Boolean = true): Unit = {
    val out = new ObjectOutputStream(fileSystem(path).create(new Path(path), overwrite))
    try out.writeObject(obj) finally out.close()
  }

  def getObject[T](path: String): T = {
    val in = new ObjectInputStream(fileSystem(path).open(new Path(path)))
    try in.readObject().asInstanceOf[T] finally in.close()
  }

  def writePlainText(text: String, path: String): Unit = {
    val out = fileSystem(path).create(new Path(path), true)
    try out.write(text.getBytes(StandardCharsets.UTF_8)) finally out.close()
  }
}
