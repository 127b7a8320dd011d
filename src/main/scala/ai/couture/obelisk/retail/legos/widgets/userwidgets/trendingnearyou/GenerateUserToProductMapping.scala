/*
 * Builds a per-user product list from the products ranked for the user's city. load reads three
 * inputs: user-to-pincode rows, a pincode-to-city CSV and city product rankings. doTransformations
 * picks one city per user, stages that mapping in a temporary parquet folder under baseDir, and
 * joins it to the city's products. save writes the result and then removes the temporary folder,
 * so it relies on doTransformations having run first.
 */
package ai.couture.obelisk.retail.legos.widgets.userwidgets.trendingnearyou

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.DataFrame
import org.apache.spark.storage.StorageLevel

object GenerateUserToProductMapping extends ArgumentsSetterUtils with BaseBlocks {

  var userPinMap: DataFrame = _
  var cityPinCodeMap: DataFrame = _
  var userCityMap: DataFrame = _
  var cityProductMap: DataFrame = _
  var userProductMap: DataFrame = _
  var baseDir: String = _

  override def setArguments(): Unit = {
    baseDir = setArgument("baseDir", "/data/ecomm/storefront/processed/ProspectWidgets")
  }

  override def load(): Unit = {
    // Rows without a pincode are dropped, since they cannot match any city.
    userPinMap = ParquetToDF.getDF(setInputPath("ProspectPinCodeMapPath"))
      .where(col("pincode").isNotNull)
      .withColumn(STANDARD_COL_NAMES.USERID,col(STANDARD_COL_NAMES.USERID).cast(StringType))

    cityPinCodeMap = CSVToDF.getDF(setInputPath("CityPinCodeMapPath"))
      .select("pincode", "City")

    cityProductMap = ParquetToDF.getDF(setInputPath("CityProductMapPath"))
      .select("City", STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.PRODUCTID, "rank_AbsScore","brickRank")
      .withColumnRenamed("rank_AbsScore", "productRank")
  }

  override def doTransformations(): Unit = {

    // Inner join on pincode drops users whose pincode has no city; the window then keeps the row
    // with the smallest rank per user, e.g. ranks 1 (Delhi) and 2 (Pune) keep Delhi, with ties
    // broken arbitrarily.
    userCityMap = userPinMap.join(cityPinCodeMap, Seq("pincode"))
      .withColumnRenamed("rank", "userCityRank")
      .withColumn("newRank", row_number().over(Window.partitionBy(STANDARD_COL_NAMES.USERID)
      .orderBy("userCityRank")))
      .select(STANDARD_COL_NAMES.USERID, "City", "newRank")
      .withColumnRenamed("newRank", "cityRank")
      .where(col("cityRank") === 1)

    // Materialise the user-city mapping through a temporary parquet location
    DFToParquet.putDF(baseDir +"/TrendingNearYou/tmp/userCityMap", userCityMap)
    userCityMap = ParquetToDF.getDF(baseDir +"/TrendingNearYou/tmp/userCityMap")

    // Each user gets every product of their city, carrying brickRank and productRank.
    userProductMap = userCityMap.join(cityProductMap, Seq("City"), "inner")
      .persist(StorageLevel.MEMORY_AND_DISK)
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("outputPath", "outputPath"), userProductMap)
    // Runs after the output write, since the output derives from the temporary data.
    HdfsUtils.delete(s"$baseDir/TrendingNearYou/tmp")
  }
}
