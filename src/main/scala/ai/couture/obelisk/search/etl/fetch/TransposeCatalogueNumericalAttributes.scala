package ai.couture.obelisk.search.etl.fetch

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.maths.util.NumberUtils
import ai.couture.obelisk.commons.sql.DataFrameFunctions
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.StringType

/**
 * Transpose catalogue numerical attributes
 */
object TransposeCatalogueNumericalAttributes extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Filled by load() and read by doTransformations(), so load() must run first.
   */
  var catalogueAttributesData: DataFrame = _
  var transposeCatalogueAttributes: DataFrame = _

  def load(): Unit = {
    /**path to read catalogue data*/
    catalogueAttributesData = ParquetToDF.getDF(setInputPath("catalogue_attributes", taskConfigs))

  }

  def doTransformations(): Unit = {

    // Only numerical columns present in the input are kept, so the select below never names a
    // missing column. Order follows the set, not the constant.
    val numericalColumns = Constants.NUMERICAL_COLUMNS.toSet.intersect(catalogueAttributesData.columns.toSet).toArray
    val transposeNumericalAttributes = Constants.TRANSPOSE_REQUIRED_ATTRIBUTES ++ numericalColumns
    /**
     * Catalogue Data
     */
    catalogueAttributesData = catalogueAttributesData.select(transposeNumericalAttributes.head, transposeNumericalAttributes.tail: _*).dropDuplicates()

    // Every unpivoted column is cast to string so they all share one type under attributevalue.
    numericalColumns.foreach({
      column =>
        // getItem(0) on a non-array column fails when withColumn resolves it, so the catch falls
        // back to a plain cast.
        try {
          /**
           * Get values from arrays
           */
          catalogueAttributesData = catalogueAttributesData.withColumn(column, col(column).getItem(0).cast(StringType))
        } catch {
          /**
           * Column is not an array: cast it as is
           */
          case _: Exception => catalogueAttributesData = catalogueAttributesData.withColumn(column, col(column).cast(StringType))
        }
    })

    /**
     * Catalogue Data having numeric values extracted from attribute values and represented together with attribute name
     */
    transposeCatalogueAttributes = catalogueAttributesData.transform(DataFrameFunctions.unpivot("attributename", "attributevalue", numericalColumns)).filter(col("attributevalue").isNotNull)
      .withColumn("numbers", NumberUtils.extractNumbersFromString()(col("attributevalue"))).dropDuplicates()
  }

  def save(): Unit = {
    /**
     * Catalogue Data - Transposed, having numeric values extracted from attribute values and represented together with attribute name
     */
    DFToParquet.putDF(setOutputPath("transpose_catalogue_attributes_numerical", "TransposedCatalogueAttributesNumerical", taskConfigs), transposeCatalogueAttributes)
  }

}
