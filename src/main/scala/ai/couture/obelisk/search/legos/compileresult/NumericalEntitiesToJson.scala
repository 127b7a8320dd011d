/*
 * Turns range-wise numerical entities into one JSON map per hierarchy, mapping each range to its
 * list of [name, value] pairs. load must run first to fill numericalEntitiesDF. doTransformations
 * then rebuilds that frame in place and writes a tab-separated key/value CSV partway through. save
 * writes the final text rows, which together form one JSON object keyed by hierarchy.
 */
package ai.couture.obelisk.search.legos.compileresult

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, DFToText, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{ArrayType, FloatType, StringType}
import org.apache.spark.sql.DataFrame

object NumericalEntitiesToJson extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Shared by load, doTransformations and save, and null until load runs.
   */
  var numericalEntitiesDF: DataFrame = _

  /**
   * Merges a hierarchy's single-entry range maps into one map; with toMap, a repeated range keeps
   * the last entry.
   */
  private val joinMap = udf((values: Seq[Map[String, Seq[Seq[String]]]]) => {
    values.flatten.toMap
  })

  // Turns each [value, name] pair into [name, value]
  private def reorderArray = udf((category: Seq[Seq[String]]) => category.map(x => Array(x(1), x.head)) , ArrayType(ArrayType(StringType)))

  override def load(): Unit = {

    numericalEntitiesDF = ParquetToDF.getDF(setInputPath("numerical_entities_range_wise", taskConfigs))

  }

  /**
   * Needs at least two elements, so [10, 20] becomes "10-20".
   */
  private val stringify = udf((a: Seq[Int]) => a.head.toString + "-" + a(1).toString)

  override def doTransformations(): Unit = {

    numericalEntitiesDF = numericalEntitiesDF.withColumn("range", stringify(col("range")))
      .withColumn("entities", explode(col("entities")))
      .withColumn("attributename", col("entities").getItem(0)).withColumn("attributevalue", col("entities").getItem(1).cast(FloatType))
      .withColumn("entities", array("attributevalue","attributename")).drop("attributename","attributevalue")
      .groupBy("hierarchy", "range").agg(collect_list("entities").as("entities"))
      .withColumn("entities",reorderArray(sort_array(col("entities"), false)))
      .withColumn("range_map", map(col("range"), col("entities")))
      .drop("range", "entities").groupBy("hierarchy")
      .agg(collect_list("range_map").as("range_map")).withColumn("range_map", joinMap(col("range_map")))
      .withColumn("json",to_json(col("range_map"))).select("hierarchy","json")

    // This runs before the reassignment below rewrites the rows, so the CSV holds the plain
    // hierarchy and json columns.
    DFToCSV.putDF(setOutputPath("numerical_entities_csv", "NumericalEntitiesCSV", taskConfigs),
      numericalEntitiesDF.select(col("hierarchy").as("key"), col("json").as("value")).coalesce(1), delimiter="\t")

    // Each row becomes one entry of a single JSON object: the first row opens it, the last row closes it
    numericalEntitiesDF = numericalEntitiesDF.withColumn("row", row_number()
      .over(Window.partitionBy().orderBy(desc("json")))).withColumn("json",
      when(col("row").===(1) && col("row").===(max("row").over(Window.partitionBy())), concat(lit("{\""), col("hierarchy"), lit("\":"), col("json"), lit("}")))
      .when(col("row").===(1), concat(lit("{\""), col("hierarchy"), lit("\":"), col("json"), lit(","))).otherwise(
        when(col("row").=!=(max("row").over(Window.partitionBy())), concat(lit("\""), col("hierarchy"), lit("\":"), col("json"), lit(",")))
          .otherwise(concat(lit("\""), col("hierarchy"), lit("\":"), col("json"), lit("}")))))
      .drop("row","hierarchy")

  }

  override def save(): Unit = {

    // coalesce(1) writes a single file from one partition.
    DFToText.putDF(setOutputPath("numerical_entities_json", "NumericalEntitiesJson", taskConfigs), numericalEntitiesDF.coalesce(1))

  }

}
