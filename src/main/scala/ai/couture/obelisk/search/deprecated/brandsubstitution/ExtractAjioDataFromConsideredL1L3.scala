package ai.couture.obelisk.search.deprecated.brandsubstitution

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants
import ai.couture.obelisk.search.Constants._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
/**
 * This object extracts the catalogue products that belong to the considered
 * men and women L1L3 categories, i.e. the L3 names that are not in the negate lists.
 */
object ExtractAjioDataFromConsideredL1L3 extends ArgumentsSetterUtils with BaseBlocks {
   var catalogueAttributesData : DataFrame = _
   var menData : DataFrame = _
   var womenData : DataFrame = _
   var ajioMenL1L3 : DataFrame = _
   var ajioWomenL1L3 : DataFrame = _
   var negateListMenL1L3 : Array[String] = _
   var negateListWomenL1L3 : Array[String] = _
   var reqColumns : Array[String] = _
   var reqMenL1L3 : Array[Any] = _
   var reqWomenL1L3 : Array[Any] = _

  /**
   * This method is responsible for setting up all the variables according
   * to the requirements of either the environment or the specification
   */
    override def setArguments(): Unit = {
    negateListMenL1L3 = setArgument(
      "negate_men_l1l3_list",
      Constants.NEGATE_MEN_L1L3_LIST)(implicitly, taskConfigs)
    negateListWomenL1L3 = setArgument(
      "negate_women_l1l3_list",
      Constants.NEGATE_WOMEN_L1L3_LIST)(implicitly, taskConfigs)
    reqColumns = setArgument(
      "req_cols",
      Constants.REQ_COLUMNS_BRAND_SUB)(implicitly, taskConfigs)
  }

  /**
   * This method is responsible for reading all the dataframes from parquet
   */
  override def load(): Unit = {

    catalogueAttributesData = ParquetToDF.getDF(setInputPath("catalogue_attributes_data",taskConfigs))
    ajioMenL1L3 = ParquetToDF.getDF(setInputPath("ajio_men_l1l3",taskConfigs))
    ajioWomenL1L3 = ParquetToDF.getDF(setInputPath("ajio_women_l1l3",taskConfigs))
  }

  /**
   * This method contains all the data transformations
   * according to the business logic of the block
   */
  override def doTransformations(): Unit = {

     // Only L3 names outside the negate list are kept, collected to the driver as an array to feed
     // isin below. If every L3 is negated the array is empty and the category filter passes no
     // rows.
     reqMenL1L3 = ajioMenL1L3.filter(!ajioMenL1L3("l3_name").isin(negateListMenL1L3:_*)).select(col("l3_name")).collect.flatMap(_.toSeq)
     reqWomenL1L3 = ajioWomenL1L3.filter(!ajioWomenL1L3("l3_name").isin(negateListWomenL1L3:_*)).select(col("l3_name")).collect.flatMap(_.toSeq)
     // reqColumns must include L1L3_CATEGORY and brand_string_mv. Each explode yields one row per
     // array element and drops rows whose array is null or empty. A product with 2 kept categories
     // and 3 brands gives 6 rows.
     menData = catalogueAttributesData.select(reqColumns.map(col): _*)
      .withColumn(L1L3_CATEGORY,explode(col(L1L3_CATEGORY)))
      .filter(col(L1L3_CATEGORY).isin(reqMenL1L3: _*))
      .withColumn("brand_string_mv",explode(col("brand_string_mv")))

    womenData = catalogueAttributesData.select(reqColumns.map(col): _*)
      .withColumn(L1L3_CATEGORY,explode(col(L1L3_CATEGORY)))
      .filter(col(L1L3_CATEGORY).isin(reqWomenL1L3: _*))
      .withColumn("brand_string_mv",explode(col("brand_string_mv")))
  }

  /**
   * This method is responsible for writing the data to parquet and the L1L3 lists to CSV
   */
  override def save(): Unit = {
    // Repeated values inside the exploded arrays produce identical rows, so duplicates are removed
    // before writing.
    DFToParquet.putDF(setOutputPath("ajio_men_data","ajioMenData",taskConfigs), menData.dropDuplicates())
    DFToParquet.putDF(setOutputPath("ajio_women_data","ajioWomenData",taskConfigs), womenData.dropDuplicates())
    // This reapplies the negate filter from doTransformations so the CSV lists the same L3s used
    // for the data. Array columns become strings because CSV cannot hold arrays, and coalesce(1)
    // writes a single file.
    DFToCSV.putDF(setOutputPath("ajio_men_l1l3","ajioMenFinalL1L3",taskConfigs), ajioMenL1L3.filter(!ajioMenL1L3("l3_name").isin(negateListMenL1L3:_*)).withColumn("counts",convertArrayToString_Int(col("counts"))).withColumn("l1l2_list",convertArrayToString_String(col("l1l2_list"))).coalesce(1))
    DFToCSV.putDF(setOutputPath("ajio_women_l1l3","ajioWomenFinalL1L3",taskConfigs), ajioWomenL1L3.filter(!ajioWomenL1L3("l3_name").isin(negateListWomenL1L3:_*)).withColumn("counts",convertArrayToString_Int(col("counts"))).withColumn("l1l2_list",convertArrayToString_String(col("l1l2_list"))).coalesce(1))

  }

  // Render array columns as "[a,b,c]" strings so they can be written to CSV
  private val convertArrayToString_Int = udf((x: Seq[BigInt]) => x.mkString("[", ",", "]"))
  private val convertArrayToString_String = udf((x: Seq[String]) => x.mkString("[", ",", "]"))

}
