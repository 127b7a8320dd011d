/*
 * Reads range-wise numerical entities from Parquet and turns them into one JSON document grouped
 * by category, which it writes as text. load fills numericalEntitiesDF. doTransformations adds
 * range strings to it and builds numericalEntitiesJSON. save and test then read those two fields,
 * so load and doTransformations must run first. test also needs the range_value column, which only
 * doTransformations adds.
 */
package ai.couture.obelisk.search.legos.compileresult

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToText, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.FloatType
import org.apache.spark.sql.DataFrame

object NumericalEntitiesToJsonExternal extends ArgumentsSetterUtils with BaseBlocks {

  var numericalEntitiesDF: DataFrame = _
  var numericalEntitiesJSON: DataFrame = _
  // Renders a [low, high] range as "low-high"
  private val stringify = udf((a: Seq[Int]) => a.head.toString + "-" + a(1).toString)

  def load(): Unit = {
    numericalEntitiesDF = ParquetToDF
      .getDF(setInputPath("numerical_entities_range_wise", taskConfigs))
      .withColumnRenamed("hierarchy", "category_name")

  }

  def doTransformations(): Unit = {
    // stringify reads only the first two elements of each range array, so every array needs at
    // least two. For example, [10, 20] becomes "10-20".
    numericalEntitiesDF = numericalEntitiesDF
      .withColumn("range_value", stringify(col("range")))
      .drop("range")

    // The struct lists attribute_value first, so the descending sort_array orders each category's
    // entries by value first. Ties fall to attribute_name and then range_value.
    numericalEntitiesJSON = numericalEntitiesDF
      .withColumn("entities", explode(col("entities")))
      .withColumn("attribute_name", col("entities").getItem(0))
      .withColumn("attribute_value", col("entities").getItem(1).cast(FloatType))
      .withColumn("range_list",struct("attribute_value","attribute_name","range_value"))
      .drop("attribute_name", "attribute_value","range_value")
      .groupBy("category_name")
      .agg(collect_list("range_list").as("range_list"))
      .withColumn("range_list",sort_array(col("range_list"),asc=false))
      .withColumn("json", to_json(struct("category_name", "range_list")))
      .select("json")

    // Wrap the per-category rows into a single JSON document: header on the first row, separators between rows, closing on the last
    numericalEntitiesJSON = numericalEntitiesJSON
      .withColumn("row", row_number.over(Window.partitionBy().orderBy(desc("json"))))
      .withColumn("json", when(col("row") === 1 && col("row") === max("row").over(Window.partitionBy()), concat(lit("""{"version": 0.0,"hierarchy_map": ["""), col("json"), lit("]}")))
        .when(col("row") === 1, concat(lit("""{"version": 0.0,"hierarchy_map": ["""), col("json"), lit(",")))
        .otherwise(when(col("row") =!= max("row").over(Window.partitionBy()), concat(col("json"), lit(","))).otherwise(concat(col("json"), lit("]}"))))
      ).drop("row","category_name")
  }

  def save(): Unit = {
    // coalesce(1) writes all rows to a single output file. This keeps the header row, the
    // comma-separated rows and the closing row together as one JSON document.
    DFToText.putDF(setOutputPath("numerical_entities_json", "NumericalEntitiesJson", taskConfigs), numericalEntitiesJSON.coalesce(1))
  }

  override def test(): Unit = {
    var testCases = Array(
      (numericalEntitiesDF.count() == numericalEntitiesDF.dropDuplicates("range_value", "category_name").count(), "#T1: Duplicate rows in finalDF (Numerical Entity Corpus)")
    )
    // Adds one null check per column to the duplicate check made above.
    numericalEntitiesDF.columns.foreach(c => {
      testCases :+= (numericalEntitiesDF.filter(col(c).isNull).count() == 0, s"#T2: col: $c contains nulls in finalDF (Phrase Corpus)")
    })
    runTestCases(testCases)
  }
}
