/*
 * Loads an input table from CSV or Parquet, keeps only the rows whose BR_CODE appears in a Parquet
 * store list, and writes the result as Parquet or CSV. setArguments must run before load and save,
 * because both read the format fields it sets. load fills inputFile and storeList,
 * doTransformations joins them into outputFile, and save writes that table.
 */
package ai.couture.obelisk.pharma.predict

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToCSV, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame

object FilterForRelevantStores extends ArgumentsSetterUtils with BaseBlocks {

  import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES._

  private var inputFile: DataFrame = _
  private var outputFile: DataFrame = _
  private var storeList: DataFrame = _

  private var inputFileFormat: String = _
  private var outputFileFormat: String = _

  override def setArguments(): Unit = {
    // Input defaults to csv and output to parquet; load and save accept only "csv" or "parquet"
    // and throw on any other value.
    inputFileFormat = setArgument("input_format", "csv")(implicitly, taskConfigs)
    outputFileFormat = setArgument("output_format", "parquet")(implicitly, taskConfigs)
    _skipTask = setArgument("skip_task", false)(implicitly, taskConfigs)
  }

  def load(): Unit = {

    inputFileFormat match {
      case "parquet" => inputFile = ParquetToDF.getDF(setInputPath("input_file", taskConfigs))
      case "csv" => inputFile = CSVToDF.getDF(setInputPath("input_file", taskConfigs))
      case _ => throw new IllegalArgumentException(s"Unsupported input file format: $inputFileFormat")

    }
    // distinct keeps the inner join from repeating rows: a store code listed twice would otherwise
    // turn each matching input row into two.
    storeList = ParquetToDF.getDF(setInputPath("store_list", taskConfigs)).select(BR_CODE).distinct()
  }

  def doTransformations(): Unit = {
    // Inner join keeps only rows whose store code is in the store list
    outputFile = inputFile.join(storeList, Seq(BR_CODE), "inner")
  }

  def save(): Unit = {
    outputFileFormat match {
      case "parquet" => DFToParquet.putDF(setOutputPath("output_file", "filteredOutput", taskConfigs), outputFile)
      case "csv" => DFToCSV.putDF(setOutputPath("output_file", "filteredOutput", taskConfigs), outputFile)
      case _ => throw new IllegalArgumentException(s"Unsupported output file format: $outputFileFormat")
    }
  }
}
