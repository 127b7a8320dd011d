/*
 * Loads a parquet table of wrong-to-right word pairs and two CSV lookups, comparators and entity
 * words, and rewrites each row's rightword to its comparator symbol when one matches. It then
 * replaces the entities column with a one-entry array when the resulting rightword names an
 * entity, and saves the result as parquet. load, doTransformations and save share data through the
 * object's vars, so they must run in that order.
 */
package ai.couture.obelisk.search.deprecated.generatevariants.words

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.{DataFrame, functions => F}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.types._

object FillComparatorsAndEntityWords extends ArgumentsSetterUtils with BaseBlocks {
  var wrong2RightWordsMerged: DataFrame = _
  var wrong2RightWordsFilled: DataFrame = _
  var entityWordsDF: DataFrame = _
  var comparatorsDF: DataFrame = _

  val entitiesSchema: ArrayType = ArrayType(StructType(Seq(
    StructField("attribute_value", FloatType),
    StructField("attribute_name", StringType),
    StructField("attribute_score", FloatType)
  )))

  // Wraps a single entity name into a one-element entities array with zero value and score
  val bundleEntity: UserDefinedFunction = F.udf((entity: String) => {
    // Value and score are fixed at zero, so "red" becomes [(0.0, "red", 0.0)].
    Seq((0.0f, entity, 0.0f))
  }, entitiesSchema)

  override def load(): Unit = {
    wrong2RightWordsMerged = ParquetToDF.getDF(setInputPath("wrong_to_right_words_merged", taskConfigs))
    comparatorsDF = CSVToDF.getDF(setInputPath("comparators", taskConfigs))
      .filter(!F.col("rightword").contains(" "))
    entityWordsDF = CSVToDF.getDF(setInputPath("entity_words", taskConfigs))
  }

  override def doTransformations(): Unit = {
    // The left join keeps every word row, and unmatched rows keep their rightword. Duplicate
    // rightword keys in a lookup would multiply the matching rows.
    val translatedComparators = wrong2RightWordsMerged
      .join(F.broadcast(comparatorsDF), Seq("rightword"), "left")
      .withColumn("rightword", F.when(F.col("symbol").isNotNull, F.col("symbol")).otherwise(F.col("rightword")))
      .drop("symbol")

    // This join uses the already translated rightword, so a word replaced by a symbol can only
    // match an entity word through that symbol.
    val translatedEntities = translatedComparators
      .join(F.broadcast(entityWordsDF), Seq("rightword"), "left")
      .withColumn("entities", F.when(F.col("entity").isNotNull, bundleEntity(F.col("entity"))).otherwise(F.col("entities")))
      .drop("entity")

    wrong2RightWordsFilled = translatedEntities
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("wrong_to_right_words_filled", "wrong2RightWordsFilled", taskConfigs), wrong2RightWordsFilled)
  }
}
