package ai.couture.obelisk.search.archive.substitute

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.expressions.UserDefinedFunction
import ai.couture.obelisk.search.Schemas
import org.apache.spark.sql.functions.{col, _}
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row}

/**
  * Job to compute and associate word substitutes from the substitutes of the associated entity
  *
  * Input   :  Entity substitutes and word to entity data
  * Output  :  Substitutes for each word
  *
  * substitutes are an array of tuples (maintaining float and string in a sequence as it helps to aggregate in the subsequent steps).
  * The tuple is of representation (simscore, rightword)
  *
  * e.g.:
  * {{{
  * substitutes -> [(0.87, blue), (0.98, Blue Gold), (0.45, Green)]
  * }}}
  *
  */
object AssociateWordSubstitutes extends ArgumentsSetterUtils with BaseBlocks {

  var wordSubstitutes, entitySubstitutes, rightToWrongDF: DataFrame = _
  val arraySubstituteSchema = ArrayType(ArrayType(StructType(Seq(StructField("attribute_value", FloatType), StructField("attribute_name", StringType)))))
  val substituteSchema = ArrayType(StructType(Seq(StructField("attribute_value", FloatType), StructField("attribute_name", StringType))))

  /**
    * Function converts array to substitute struct.
    *
    * e.g. [Green, 0.45] to (0.45, Green)
    */
  val convertArrayToSubstituteStruct: UserDefinedFunction = udf((categories: Seq[Seq[Any]]) => {
    categories.map { y =>
      // Spark's array() coerces word and simscore to strings, so index 1 is the score text parsed
      // back to Float and head is the word, e.g. [Green, 0.45] becomes (0.45, Green).
      Row(y(1).asInstanceOf[String].toFloat, y.head)
    }
  }, substituteSchema)

  val flattenArray: UserDefinedFunction = udf((categories: Seq[Seq[Row]]) => {
    // Wraps every struct in its own list so mergeSubstitutes treats each pair separately.
    categories.flatten.map(x => Seq(x))
  }, arraySubstituteSchema)

  /**
    * udf to merge substitutes.
    *
    * e.g.
    * {{{
    * Input     -> [[0.76 : Blue], [0.45 : Green], [0.87 : Blue Gold]]
    * Output    -> [[0.87 : Blue Gold], [0.76 : Blue], [0.45 : Green]]
    * }}}
    */
  val mergeSubstitutes: UserDefinedFunction = udf((categories: Seq[Seq[Row]]) => {
    // Each inner list holds one struct, so each becomes a one-entry map; reduce needs a non-empty
    // list, which groupBy groups always give. Score goes first in the output so the descending
    // sort_array orders by score.
    categories.map(x => x.map(y => y.getString(1) -> y.getFloat(0)).toMap)
      .reduce { (map1, map2) =>
        map2.foldLeft(map1) {
          // A word reached through several entities keeps its highest score, e.g. Blue 0.76 and
          // Blue 0.81 give 0.81.
          case (acc, v) => acc + (v._1 -> (v._2 max acc.getOrElse(v._1, 0F)))
        }
      }.toSeq.map(x => x._2 -> x._1)
  }, substituteSchema)


  /**
    * loading word entities
    */
  override def load(): Unit = {
    rightToWrongDF = ParquetToDF
      .getDF(setInputPath("word_entities"))
      .select(col("rightword"), col("all_entities").as("entities"))
      .withColumn("entities", explode(col("entities")))
      .dropDuplicates()
  }

  /**
    * Associate word substitutes
    */
  override def doTransformations(): Unit = {

    // With no entity substitutes, an empty frame of the same shape is still written so the output
    // exists.
    if (HdfsUtils.getListOfFiles(setInputPath("entity_substitutes")).nonEmpty) {
      entitySubstitutes = ParquetToDF.getDF(setInputPath("entity_substitutes") + "/*")
        .withColumn("attributevalue1", lower(col("attributevalue1")))
        .withColumn("attributevalue2", lower(col("attributevalue2")))

      // UDF to split entity  e.g. [github/scala/release, scala/release] to scala/release
      def getEntity = udf((arr: Row) => {
        // Takes the second field of the entity struct.
        arr.getString(1)
      })

      // Canonicalise the right word and entity
      val rightWordEntity = rightToWrongDF.where(col("entities").isNotNull && length(col("rightword")) > 2)
        .withColumn("rightentity", getEntity(col("entities")))
        .drop("entities")
        .withColumn("canonicalrightword", regexp_replace(col("rightword"), """\W+""", ""))

      // Join substitutes with right word entity
      val rightEntitySubstitutes1 = entitySubstitutes.join(rightWordEntity.withColumnRenamed("rightword", "rightword1"),
        entitySubstitutes("attributename") === col("rightentity") && regexp_replace(entitySubstitutes("attributevalue1"), """\W+""", "")
          .contains(rightWordEntity("canonicalrightword")))
        .groupBy("attributevalue1", "attributevalue2", "simscore", "attributename")
        .agg(collect_set("rightword1").as("rightword1"))

      // Matches attributevalue2 against words of the same entity, pairing each match with the
      // row's simscore.
      val rightEntitySubstitutes2 = rightEntitySubstitutes1
        .join(rightWordEntity.withColumnRenamed("rightword", "rightword2"), rightEntitySubstitutes1("attributename") === col("rightentity") &&
          regexp_replace(rightEntitySubstitutes1("attributevalue2"), """\W+""", "")
            .contains(rightWordEntity("canonicalrightword")))
        .groupBy("attributevalue1", "attributevalue2", "simscore", "attributename", "rightword1")
        .agg(collect_set(array(col("rightword2"), col("simscore"))).as("rightword2"))
        .select("rightword1", "rightword2", "attributename", "simscore")
        .withColumn("rightword2", convertArrayToSubstituteStruct(col("rightword2")))

      // Group all together
      val groupedRightWordSubstitutes = rightEntitySubstitutes2
        .groupBy("rightword1")
        .agg(collect_set(col("rightword2")).as("substitutes"))
        .withColumn("substitutes", flattenArray(col("substitutes")))
        .withColumn("substitutes", sort_array(mergeSubstitutes(col("substitutes")), asc = false))
        .withColumn("rightword", explode(col("rightword1")))
        .drop("rightword1")

      // Inner join drops words without substitutes; distinct rightword avoids one output row per
      // exploded entity.
      wordSubstitutes = rightToWrongDF.select("rightword").dropDuplicates
        .join(groupedRightWordSubstitutes, Seq("rightword"))
    }
    else {
      val spark = SparkConfig.getSparkSession()

      import spark.implicits._

      // The typed empty Seq fixes column types before the cast to the shared schema.
      wordSubstitutes = Seq.empty[(String, Seq[(Float, String)])].toDF("rightword", "substitutes")
        .withColumn("substitutes", col("substitutes").cast(Schemas.categorySchemaFloat))
    }
  }

  /**
    * Puts word substitutes data to parquet
    */
  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("right_word_substitutes", "WordSubstitutes"), wordSubstitutes)
  }
}
