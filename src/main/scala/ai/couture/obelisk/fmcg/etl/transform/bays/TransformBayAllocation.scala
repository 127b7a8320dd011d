/*
 * Reads the bay allocation CSV, splits its two side-by-side tables at their numbered total
 * columns, and writes each table as a Parquet dataset. The three DataFrame fields carry state
 * between phases, so load must run before doTransformations, and doTransformations before save;
 * until then the fields are still null. Ampersands in headers are spelled out in load, and digits
 * are stripped from each table's headers, so each total column becomes the standard total-bays
 * name.
 */
package ai.couture.obelisk.fmcg.etl.transform.bays

import ai.couture.obelisk.Utils._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.fmcg.Constants
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.DoubleType

object TransformBayAllocation extends ArgumentsSetterUtils with BaseBlocks {

  private var bayAllocationMaster: DataFrame = _
  private var processedBayMaster: DataFrame = _
  private var processedBayMasterPerCat: DataFrame = _

  override def load(): Unit = {
    bayAllocationMaster = CSVToDF.getDF(setInputPath("bay_allocation_master", taskConfigs))
    bayAllocationMaster = bayAllocationMaster.transform(replaceAmpWithAnd).transform(normalizeColumnNames)
  }

  override def doTransformations(): Unit = {

    val dropColumns = Array("imp_remarks", "focus") ++ bayAllocationMaster.columns.filter(_.startsWith("_c"))
    bayAllocationMaster = bayAllocationMaster.drop(dropColumns: _*)

    // The sheet holds two tables side by side, each ending in a numbered "total" column
    val allColumns: Array[String] = bayAllocationMaster.columns
    // Collects the positions of headers such as total1 or total2; for example, columns a, b,
    // total1, c, total2, e give indices 2 and 4.
    val totalIndices: Array[Int] = allColumns.zipWithIndex.collect {
      case (columnName, index) if columnName.matches("total\\d+") => index
    }

    // Exactly two matches are required because the slices and selects below read totalIndices(0)
    // and totalIndices(1).
    assert(totalIndices.length == 2, "There must be two 'total' columns in bay_master")

    val columnsBeforeFirstTotal = allColumns.slice(0, totalIndices(0))
    val columnsAfterSecondTotal = allColumns.slice(totalIndices(1) + 1, allColumns.length)

    // With the example columns, this selects total1, a, b, with the total column first because
    // select takes it as the leading argument.
    processedBayMaster = bayAllocationMaster.select(allColumns(totalIndices(0)), columnsBeforeFirstTotal: _*)
      .transform(removeAllNumbersFromColumnNames)
      .withColumnRenamed("total", Constants.STANDARD_COL_NAMES.TOTAL_BAYS)

    // Every column, the total included, is cast to Double, and then duplicate rows are dropped.
    processedBayMaster = processedBayMaster.transform(applyFunction(c => c.cast(DoubleType), processedBayMaster.columns)).distinct()

    processedBayMasterPerCat = bayAllocationMaster.select(allColumns(totalIndices(1)), columnsAfterSecondTotal: _*)
      .transform(removeAllNumbersFromColumnNames)
      .withColumnRenamed("total", Constants.STANDARD_COL_NAMES.TOTAL_BAYS)

    processedBayMasterPerCat = processedBayMasterPerCat.transform(applyFunction(c => c.cast(DoubleType), processedBayMasterPerCat.columns)).distinct()
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("processed_bay_allocation", "BayAllocationMaster", taskConfigs), processedBayMaster)
    DFToParquet.putDF(setOutputPath("processed_bay_allocation_per_cat", "BayAllocationMasterPerCat", taskConfigs), processedBayMasterPerCat)
  }

  private def replaceAmpWithAnd(df: DataFrame): DataFrame = {
    // For example, "food&drink" becomes "food and drink"; in load this runs before
    // normalizeColumnNames.
    df.toDF(df.columns.map(c => c.replaceAll("&", " and ")): _*)
  }

  private def removeAllNumbersFromColumnNames(df: DataFrame): DataFrame = {
    df.toDF(df.columns.map(c => c.replaceAll("\\d", "")): _*)
  }

}
