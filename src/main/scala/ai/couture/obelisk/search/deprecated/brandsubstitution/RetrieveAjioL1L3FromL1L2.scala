/*
 * Splits a category mapping into men's and women's views keyed by L1L3 name. Each input row has an
 * L1L2 category and an array of L1L3 entries with a name and a count. The rows are filtered by the
 * configured L1L2 lists, then the arrays are exploded and grouped so each L1L3 name lists its
 * counts and source L1L2 categories. The shared vars start null, so setArguments and load must run
 * before doTransformations, and save runs last.
 */
package ai.couture.obelisk.search.deprecated.brandsubstitution

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants
import ai.couture.obelisk.search.Constants.{L1L2_CATEGORY, L1L3_CATEGORY}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, collect_list, explode, udf}

object RetrieveAjioL1L3FromL1L2 extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Null until load runs.
   */
  var catMapL1L2ToL1L3: DataFrame = _

  var menL1L2L3: DataFrame = _
  var womenL1L2L3: DataFrame = _

  var listMenL1L2: Array[String] = _
  var listWomenL1L2: Array[String] = _

  override def setArguments(): Unit = {
    listMenL1L2 = setArgument("men_l1l2_list", Constants.MEN_L1L2_LIST)
    listWomenL1L2 = setArgument("women_l1l2_list", Constants.WOMEN_L1L2_LIST)
  }

  def load(): Unit = {
    catMapL1L2ToL1L3 = ParquetToDF.getDF(setInputPath("category_mapping_l1l2_to_l1l3"))
  }

  def doTransformations(): Unit = {

    // explode drops rows whose array is empty or null; example: A with {3, X} and B with {5, X}
    // yield X, counts [3,5], l1l2_list [A,B], order not guaranteed.
    menL1L2L3 = catMapL1L2ToL1L3.filter(col(L1L2_CATEGORY).isin(listMenL1L2: _*))
      .withColumn(L1L3_CATEGORY, explode(col(L1L3_CATEGORY)))
      .select(col(L1L2_CATEGORY),
        col(L1L3_CATEGORY).getItem("count").as("l3_count"),
        col(L1L3_CATEGORY).getItem("name").as("l3_name"))
      .groupBy(col("l3_name")).agg(collect_list("l3_count").as("counts"), collect_list(L1L2_CATEGORY).as("l1l2_list"))

    womenL1L2L3 = catMapL1L2ToL1L3.filter(col(L1L2_CATEGORY).isin(listWomenL1L2: _*))
      .withColumn(L1L3_CATEGORY, explode(col(L1L3_CATEGORY)))
      .select(col(L1L2_CATEGORY),
        col(L1L3_CATEGORY).getItem("count").as("l3_count"),
        col(L1L3_CATEGORY).getItem("name").as("l3_name"))
      .groupBy(col("l3_name")).agg(collect_list("l3_count").as("counts"), collect_list(L1L2_CATEGORY).as("l1l2_list"))

  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("ajio_men_l1l3_pq", "AjioMenL1L3List"), menL1L2L3)
    DFToParquet.putDF(setOutputPath("ajio_women_l1l3_pq", "AjioWomenL1L3List"), womenL1L2L3)

    // coalesce(1) makes each CSV output a single part file.
    DFToCSV.putDF(setOutputPath("ajio_men_l1l3", "ajio_men_initial_l1l3"),
      menL1L2L3.withColumn("counts", convertArrayToString_Int(col("counts")))
        .withColumn("l1l2_list", convertArrayToString_String(col("l1l2_list")))
        .coalesce(1))
    DFToCSV.putDF(setOutputPath("ajio_women_l1l3", "ajio_women_initial_l1l3"),
      womenL1L2L3.withColumn("counts", convertArrayToString_Int(col("counts")))
        .withColumn("l1l2_list", convertArrayToString_String(col("l1l2_list")))
        .coalesce(1))

  }

  // Array columns are written to CSV as bracketed, comma-separated strings
  private val convertArrayToString_Int = udf((x: Seq[BigInt]) => {
    // Example: Seq(3,5) becomes "[3,5]"; an empty Seq becomes "[]".
    x.mkString("[", ",", "]")
  })

  private val convertArrayToString_String = udf((x: Seq[String]) => {
    x.mkString("[", ",", "]")
  })

}
