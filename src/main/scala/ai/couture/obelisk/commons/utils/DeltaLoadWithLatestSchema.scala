package ai.couture.obelisk.commons.utils

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import ai.couture.obelisk.commons.io.{HdfsUtils, SparkConfig}
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.functions.{col, lit}
import org.apache.spark.sql.{DataFrame, SaveMode}

/**
 * Copies the date partitions ("<column>=<date>" folders) of sourcePath up to currDate into
 * targetPath. With fullLoad, or when targetPath does not exist yet, every partition is copied and
 * targetPath replaced; otherwise only the dates that targetPath lacks are appended. Partitions
 * whose schemas differ are read into the newest partition's schema: columns it lacks are dropped,
 * columns an older partition lacks are null.
 */
case class DeltaLoadWithLatestSchema(sourcePath: String,
                                     targetPath: String,
                                     currDate: String,
                                     dateFormat: String = "yyyy-MM-dd",
                                     readType: String = "parquet",
                                     fullLoad: Boolean = false) {

  private def partitions(path: String): Seq[(String, String)] =
    HdfsUtils.getListOfFiles(path).map(p => new Path(p.toString).getName).filter(_.contains("="))
      .map { name => val Array(column, value) = name.split("=", 2); (column, value) }.toSeq

  private def date(value: String): LocalDate = LocalDate.parse(value, DateTimeFormatter.ofPattern(dateFormat))

  def deltaLoad: Unit = {
    val available = partitions(sourcePath).filter { case (_, value) => !date(value).isAfter(date(currDate)) }
    val loadAll = fullLoad || !HdfsUtils.existPath(targetPath)
    val done = if (loadAll) Set.empty[String] else partitions(targetPath).map(_._2).toSet
    val toLoad = available.filterNot { case (_, value) => done.contains(value) }.sortBy { case (_, value) => date(value).toEpochDay }
    if (toLoad.nonEmpty) {
      val spark = SparkConfig.getSparkSession()
      val frames = toLoad.map { case (column, value) =>
        spark.read.format(readType).load(s"${sourcePath.stripSuffix("/")}/$column=$value").withColumn(column, lit(value))
      }
      val latest = frames.last.columns
      val aligned = frames.map { df =>
        df.select(latest.map(c => if (df.columns.contains(c)) col(c) else lit(null).cast(frames.last.schema(c).dataType).as(c)): _*)
      }
      val partitionColumn = toLoad.head._1
      aligned.reduce(_ unionByName _).write.mode(if (loadAll) SaveMode.Overwrite else SaveMode.Append)
        .partitionBy(partitionColumn).format(readType).save(targetPath)
    }
  }
}
