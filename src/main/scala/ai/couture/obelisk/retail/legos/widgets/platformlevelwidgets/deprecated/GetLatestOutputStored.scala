package ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.deprecated

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToCSV, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame

/**
  * Step 1 : Fetch latest date from date generated output
  * Step 2: Feed that date as folder name to 'Get Latest output stored'
  */
object GetLatestOutputStored extends ArgumentsSetterUtils with BaseBlocks {

  var latestDate: String = _
  var output: DataFrame = _
  var dateDF: DataFrame = _

  override def setArguments(): Unit = {
  }

  def load(): Unit = {
    dateDF = ParquetToDF.getDF(setInputPath("dateDfpath"))
    // Takes column 0 of the first row, which must be a date; an empty input makes head() throw.
    // The date prints as yyyy-mm-dd in the folder name.
    latestDate = dateDF.head().getDate(0).toString
    output = CSVToDF.getDF(setInputPath("ipPath") + s"/date=$latestDate")
  }

  def doTransformations(): Unit = {
  }

  def save(): Unit = {
    // A single partition writes the output as one CSV file.
    DFToCSV.putDF(setOutputPath("opPath", "opPath"), output.repartition(1))
  }

}
