/*
 * Compares two word tables read from CSV. The stages share state through the object's vars, so
 * they must run in order: setArguments, load, doTransformations, save. Together they mark, per
 * key, whether the compared column's values match between the two tables.
 */
package ai.couture.obelisk.search.analysis

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToCSV}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lit}
import org.apache.spark.sql.types.IntegerType

//Note: The compareColumn of each input is suffixed with _a or _b before the two are joined on the primaryColumn.
object CompareTwoWordCorpuses extends ArgumentsSetterUtils with BaseBlocks {

  var wordsDetailedA : DataFrame = _
  var wordsDetailedB : DataFrame = _
  var comparisonDF : DataFrame = _

  var primaryColumn : String = _
  var compareColumn : String = _

  override def setArguments(): Unit = {
    // Defaults to "word" when primary_column is not configured.
    primaryColumn = setArgument(
      "primary_column",
      "word"
    )(implicitly, taskConfigs)
    compareColumn = setArgument(
      "compare_column",
      "spellChecked"
    )(implicitly, taskConfigs)
  }

  def load(): Unit = {
    // compareColumn is read here, so setArguments must already have run.
    wordsDetailedA = CSVToDF.getDF(setInputPath("month_word_data_a", taskConfigs)).withColumnRenamed(compareColumn, compareColumn+"_a")
    wordsDetailedB = CSVToDF.getDF(setInputPath("month_word_data_b", taskConfigs)).withColumnRenamed(compareColumn, compareColumn+"_b")
  }

  def doTransformations(): Unit = {
    // A full outer join keeps keys found in only one table. The null-safe <=> gives false when one
    // side is null and true when both are. freq comes only from table A.
    comparisonDF = wordsDetailedA.join(wordsDetailedB.select(primaryColumn, compareColumn+"_b"), Seq(primaryColumn), "full_outer")
      .withColumn("equal", lit(col(compareColumn+"_a") <=> col(compareColumn+"_b")))
      .withColumn("freq", col("freq").cast(IntegerType))
  }

  def save(): Unit = {
    // coalesce(1) writes the result as one partition.
    DFToCSV.putDF(setOutputPath("month_word_comparison", "MonthWordJanFebPhase1and1x", taskConfigs), comparisonDF.coalesce(1))
  }

}
