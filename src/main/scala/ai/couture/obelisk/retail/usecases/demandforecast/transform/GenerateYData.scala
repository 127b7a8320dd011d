package ai.couture.obelisk.retail.usecases.demandforecast.transform

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, sum}
import org.apache.spark.storage.StorageLevel

/**
 * State passes between steps through these vars, so setArguments, load, doTransformations and save
 * must run in that order. Until a step runs, its fields stay null.
 */
object GenerateYData extends ArgumentsSetterUtils with BaseBlocks{

  var dateDfTrain: DataFrame = _
  var dateDfTest: DataFrame =_
  var liveTrain: DataFrame =_
  var liveTest: DataFrame = _
  var interactionsDb: DataFrame = _
  var interactionsDbTrain: DataFrame = _
  var interactionsDbTest: DataFrame = _
  var testYData: DataFrame = _
  var inventoryData: DataFrame = _
  var productAttributes: DataFrame = _
  var inventoryDataTest: DataFrame = _
  var trainQuantity: DataFrame = _
  var testQuantity: DataFrame = _
  var latestDate:String = _

  var yTrainStartDate: String = _
  var yTrainEndDate: String = _
  var yTestStartDate: String = _
  var yTestEndDate: String = _
  var level:String = _

  var id:String =_
  var brickIdList : Array[String] = _



  /**
   * sets all arguments by using setArgument function.
   * The level decides whether the id column is the sku or the product id.
   */
  override def setArguments(): Unit = {

    level = setArgument("level", "sku")
    // Only "sku" and "product" are matched, so any other level throws a MatchError here.
    id = level match {
      case "sku" =>  Constants.STANDARD_COL_NAMES.PRODUCTSKU
      case "product" =>  Constants.STANDARD_COL_NAMES.PRODUCTID
    }

    // Only group levels in this list survive the isin filters in load. The inner join then drops
    // every interaction whose id is outside them.
    brickIdList = setArgument("brick_id_list", Array(""))

  }


  /**
   * load all the required datrames in load.
   * all the inputs should be loaded with the help of setInputPath by passing
   * the required key and by using ParquetToDF to get dataframe to load the data
   */
  def load(): Unit = {

    dateDfTrain = ParquetToDF.getDF(setInputPath("train_date_path"))
    // head throws if no row has this description. The value is read as a string and used directly
    // as a date bound.
    yTrainStartDate = dateDfTrain.filter(col("description") === "yDateStart").select("values").head.getString(0)
    yTrainEndDate = dateDfTrain.filter(col("description") === "yDateEnd").select("values").head.getString(0)

    dateDfTest = ParquetToDF.getDF(setInputPath("test_date_path"))
    yTestStartDate = dateDfTest.filter(col("description") === "yDateStart").select("values").head.getString(0)
    yTestEndDate = dateDfTest.filter(col("description") === "yDateEnd").select("values").head.getString(0)

    //similar groups from product attributes where similar group level can be product id and sku id can be product options id
   if (id == Constants.STANDARD_COL_NAMES.PRODUCTID) {
      productAttributes = ParquetToDF.getDF(setInputPath("product_attributes_path"))
       .select(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
       .filter(col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).isin(brickIdList: _*))
   }
   else {
      // ITEM_SKU_ID is renamed to PRODUCTSKU so the join on id matches the sku column.
      productAttributes = ParquetToDF.getDF(Constants.PRODUCT_OPTION_MAPPER_LEGOS_PATH)
        .filter(col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).isin(brickIdList: _*))
        .select(col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), col(Constants.STANDARD_COL_NAMES.ITEM_SKU_ID).as(Constants.STANDARD_COL_NAMES.PRODUCTSKU))

    }

    // product interaction data with similar group level and filter with checkout events
    interactionsDb = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
      .join(productAttributes,Seq(id))
      .select(id,Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
        Constants.STANDARD_COL_NAMES.USERID,Constants.STANDARD_COL_NAMES.QUANTITY,"event",
        "purchase",Constants.STANDARD_COL_NAMES.DATE)
      .filter(col("event") === "Checkout"
        && col(Constants.STANDARD_COL_NAMES.QUANTITY) >= 0
        && col(Constants.STANDARD_COL_NAMES.USERID).isNotNull
        && col(id).isNotNull
        )

    // Both bounds are inclusive, so an interaction dated exactly yTrainEndDate is counted.
    interactionsDbTrain = interactionsDb.filter(col(Constants.STANDARD_COL_NAMES.DATE) >= yTrainStartDate
           && col(Constants.STANDARD_COL_NAMES.DATE) <= yTrainEndDate)

    // Test rows come from the same filtered interactions as train. If the two date ranges overlap,
    // a row is counted in both.
    interactionsDbTest = interactionsDb.filter(col(Constants.STANDARD_COL_NAMES.DATE) >= yTestStartDate
          && col(Constants.STANDARD_COL_NAMES.DATE) <= yTestEndDate)

  }

  /**
   * sums the quantity per id and similar group level
   * over the train and test y date ranges
   */
  def doTransformations(): Unit = {

    // Train quantity - test quantity
    trainQuantity = interactionsDbTrain
      .groupBy(id,Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
      .agg(sum(Constants.STANDARD_COL_NAMES.QUANTITY).as("yQuantity")).persist(StorageLevel.MEMORY_AND_DISK)
    testQuantity = interactionsDbTest
      .groupBy(id,Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
      .agg(sum(Constants.STANDARD_COL_NAMES.QUANTITY).as("yQuantity")).persist(StorageLevel.MEMORY_AND_DISK)

  }

  /**
   * write the all output dataframes to write into outputs using DFToParquet
   */
  def save(): Unit = {
    // Needs doTransformations to have run first. Otherwise the frames are null.
    DFToParquet.putDF(setOutputPath("y_train_data_path","y_train_data_path"), trainQuantity)
    DFToParquet.putDF(setOutputPath("y_test_data_path","y_test_data_path"), testQuantity)

  }
}
