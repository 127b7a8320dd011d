package ai.couture.obelisk.pharma.etl.transform

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object TransformBounceData extends ArgumentsSetterUtils with BaseBlocks {

  /* Datasets for processing */
  private var bounceData: DataFrame = _
  private var itemsMaster: DataFrame = _

  private var processedBounceData: DataFrame = _

  /**
   * method to load all input datasets
   */
  def load(): Unit = {
    // These must run before doTransformations, which reads both fields.
    bounceData = CSVToDF.getDF(setInputPath("bounce_data"))
    itemsMaster = CSVToDF.getDF(setInputPath("items_master"))
  }

  /**
   * core logic of pipeline, which makes use of the input dataset(s)
   * and does necessary processing, to store result in processedBounceData,
   * which is used by save.
   *
   */
  def doTransformations(): Unit = {
    // Only ldate values containing "/" are kept. They are parsed as day/month/two-digit year, so
    // "05/03/21" becomes 2021-03-05. A value that doesn't fit the pattern gives a null date.
    bounceData = bounceData
      .select(
        "brcode","ldate","itemcode","c_nm_code","t_ltime"
      )
      .withColumnRenamed("brcode",STANDARD_COL_NAMES.BR_CODE)
      .filter(col("ldate").contains("/"))
      .withColumn(STANDARD_COL_NAMES.DATE,to_date(col("ldate"),"dd/MM/yy"))
      .withColumnRenamed("c_nm_code","nm_item_code")
      .withColumnRenamed("itemcode","eg_item_code")
      .withColumnRenamed("t_ltime",STANDARD_COL_NAMES.TIME)

    itemsMaster = itemsMaster.select("c_item_code","c_item_name","SAP Article Code2","c_nmcode")
    itemsMaster = itemsMaster
      .withColumnRenamed("c_item_code","eg_item_code")
      .withColumnRenamed("c_nmcode","nm_item_code")
      .withColumnRenamed("SAP Article Code2",STANDARD_COL_NAMES.SAP_ID)

    // inner join on eg_code
    val bounceDataTmp1 = bounceData
      .drop("nm_item_code")
      .join(
        itemsMaster.drop("nm_item_code"),
        Seq("eg_item_code"),
        "inner"
      )
      .withColumnRenamed("eg_item_code","product_code")
    // inner join on nm_code
    val bounceDataTmp2 = bounceData
      .drop("eg_item_code")
      .join(
        itemsMaster.drop("eg_item_code"),
        Seq("nm_item_code"),
        "inner"
      )
      .withColumnRenamed("eg_item_code","product_code")


    // Union matches columns by position, not name. Both sides start with their join key, followed
    // by the same bounce and master columns in the same order, so they line up. distinct()
    // collapses items that matched on both codes.
    processedBounceData = bounceDataTmp1
      .union(bounceDataTmp2)
      .drop("product_code")
      .select(
        STANDARD_COL_NAMES.BR_CODE,
        STANDARD_COL_NAMES.DATE,
        STANDARD_COL_NAMES.SAP_ID,
        STANDARD_COL_NAMES.TIME
      )
      .distinct()

  }

  /**
   * method to write processedBounceData to specified output data sink.
   */
  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("processed_bounce_data","BounceData"), processedBounceData)
  }
}
