package ai.couture.obelisk.retail.usecases.demandforecast.transform

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.retail.usecases.demandforecast.Utils
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

/**
  * The historical data as actual target.
  * Historical sales aggregated at the configured prediction level
  * (checkout interactions within the prediction period).
  */
object ComputeActualTarget extends ArgumentsSetterUtils with BaseBlocks {
  private val tempDir: String = Utils.setTempDir(this.getClass)
  var target: String = _
  var predictionsStartDate: String = _
  var predictionsEndDate: String  = _
  var predictionsLevel: String = _
  var interactionsDB: DataFrame = _
  var actualDf: DataFrame = _

  override def setArguments(): Unit = {
    //compute the actual target based on given target column
    target = setArgument("target", "sales")
    predictionsStartDate = setArgument("predictions_start_date", "")
    predictionsEndDate = setArgument("predictions_end_date", "")
    //the target aggregation level, the methods accepts the column name here
    predictionsLevel = setArgument("predictions_level", "productid")
  }

  override def load(): Unit = {
    // Keeps only checkout rows with positive quantity and non-null user, product and SKU; between
    // is inclusive, so rows dated on either end date count.
    interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH).filter(col(USERID).isNotNull && col(PRODUCTID).isNotNull && col(PRODUCTSKU).isNotNull
      && col("event") === "Checkout" && col(QUANTITY) > 0 && col(DATE).between(predictionsStartDate, predictionsEndDate))
      .transform(df => DataFrameUtil.persistToHDFS(tempDir + "filteredInteractions",df))
  }
  override def doTransformations(): Unit = {
    // Gives one row per distinct value of the chosen level column, with its summed quantity.
    interactionsDB = interactionsDB.groupBy(predictionsLevel)
      .agg(sum(QUANTITY).as("sales"))
    // only the sales target is supported
    target match {
      case "sales" => actualDf = interactionsDB.withColumnRenamed("sales", ACTUAL)
      // Any target other than "sales" stops the job here.
      case _ => throw new IllegalArgumentException
    }
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("actual_target_path", "actualProductSales"), actualDf)
    // The filtered interactions persisted under tempDir feed actualDf lazily, so this delete must
    // come after the write above.
    HdfsUtils.delete(tempDir)
  }

}
