/*
 * Rebuilds a catalogue of JSON objects from a raw text file by splitting the file at each closing
 * brace, then writes the parsed records to parquet. load, doTransformations and save must run in
 * that order: load fills rawData, doTransformations turns it into processedData, and save writes
 * processedData and then deletes the "_test" and "_test2" intermediate outputs.
 */
package ai.couture.obelisk.search.deprecated

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.io.{LongWritable, Text}
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions._

object ProcessCatalogueData extends ArgumentsSetterUtils with BaseBlocks {

  var rawData: DataFrame = _
  var processedData: DataFrame = _

  override def load(): Unit = {
    val spark: SparkSession = SparkConfig.getSparkSession()
    val conf = new Configuration(spark.sparkContext.hadoopConfiguration)
    // The delimiter is dropped from each record, so each record stops just before a closing brace,
    // which doTransformations adds back.
    conf.set("textinputformat.record.delimiter", "}")
    // each record becomes the string form of its (offset, text) tuple
    val inputText = spark.sparkContext.newAPIHadoopFile(
      setInputPath("raw_catalogue", taskConfigs),
      classOf[TextInputFormat],
      classOf[LongWritable],
      classOf[Text],
      conf
    ).map(rec => rec.toString)

    import spark.implicits._
    val result = inputText.zipWithIndex()
      .filter(eachRow => eachRow._2 > 2) //ignore the first three records
      .map(eachRow => eachRow._1) //remove the index

    // The tuple strings are not valid JSON, so each one lands in the _corrupt_record column that
    // doTransformations reads.
    val textDF = spark.read.option("inferSchema", true)
      .option("numPartitions", 200)
      .option("multiline", true)
      .json(spark.createDataset(result)(org.apache.spark.sql.Encoders.STRING))

    DFToParquet.putDF(setOutputPath("processed_catalogue", "ProcessedCatalogue", taskConfigs) + "_test", textDF)
    rawData = spark.read.parquet(setOutputPath("processed_catalogue", "ProcessedCatalogue", taskConfigs) + "_test")
  }

  override def doTransformations(): Unit = {
    val spark: SparkSession = SparkConfig.getSparkSession()

    // Keeps the text after the first opening brace, drops the tuple's closing parenthesis and
    // wraps the rest in braces; for example, "(120,\n{"id":5)" becomes {"id":5}.
    val data = rawData.withColumn("value", split(col("_corrupt_record"), "\\{").getItem(1)).withColumn("start", lit("{"))
      .withColumn("end", lit("}")).withColumn("value", regexp_replace(col("value"), "\\)$", ""))
      .withColumn("value", concat(col("start"), col("value"), col("end"))).withColumn("value", regexp_replace(col("value"), "[\n\r]", ""))
      .select("value")

    DFToText.putDF(setOutputPath("processed_catalogue", "ProcessedCatalogue", taskConfigs) + "_test2", data)

    // Rows that still fail to parse, or that have no product id, are dropped.
    processedData = spark.read.option("inferSchema", true).option("numPartitions", 200)
      .json(setOutputPath("processed_catalogue", "ProcessedCatalogue", taskConfigs) + "_test2")
      .where(col("_corrupt_record").isNull && col(Constants.PRODUCT_ID).isNotNull)
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("processed_catalogue", "ProcessedCatalogue", taskConfigs), processedData)
    // The intermediate outputs are deleted only after the final parquet has been written.
    HdfsUtils.delete(setOutputPath("processed_catalogue", "ProcessedCatalogue", taskConfigs) + "_test2")
    HdfsUtils.delete(setOutputPath("processed_catalogue", "ProcessedCatalogue", taskConfigs) + "_test")
  }
}
