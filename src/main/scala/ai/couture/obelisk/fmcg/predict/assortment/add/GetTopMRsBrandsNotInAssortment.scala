package ai.couture.obelisk.fmcg.predict.assortment.add

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.fmcg.utils.Commons
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame
import org.apache.spark.storage.StorageLevel

object GetTopMRsBrandsNotInAssortment extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir = Commons.setTempDir(getClass)

  private var assortment: DataFrame = _
  private var extSales: DataFrame = _
  private var items: DataFrame = _
  private var stores: DataFrame = _
  private var topSellingBrandsNotInAssortment: DataFrame = _

  private var topPercentileThreshold: Double = _
  private var assortmentIsInventory: Boolean = _
  private var filterNonZeroInventory: Boolean = _
  private var invStartDate: String = _
  private var invEndDate: String = _
  private var extStartDate: String = _
  private var extEndDate: String = _
  private var topSellingCriterion: String = _
  private var level: Array[String] = _

  override def setArguments(): Unit = {
    // Must contain REGION, since the final join uses it.
    level = setArgument("level", Array(REGION, STORE_ID))
    invStartDate = setArgument("inv_start_date", "none").toLowerCase
    invEndDate = setArgument("inv_end_date", "none").toLowerCase
    extStartDate = setArgument("ext_start_date", "none").toLowerCase
    extEndDate = setArgument("ext_end_date", "none").toLowerCase
    topSellingCriterion = setArgument("top_selling_criterion", NET_AMOUNT)
    topPercentileThreshold = setArgument("top_percentile_threshold", 0.03, inRange(0.0, 1.0))
    assortmentIsInventory = setArgument("assortment_is_inventory", false)
    filterNonZeroInventory = setArgument("filter_non_zero_inventory", false)

    // Dates are compared as strings, so this order check holds only for formats that sort
    // lexically, such as yyyy-MM-dd. "none" on either side skips the check.
    require(extStartDate == "none" || extEndDate == "none" || extStartDate <= extEndDate)
  }

  def load(): Unit = {
    assortment = Commons.loadAssortmentDF(
      setInputPath("assortment"),
      assortmentIsInventory,
      filterNonZeroInventory,
      invStartDate,
      invEndDate
    ).select(
      STORE_ID,
      ARTICLE_ID
    )

    extSales = ParquetToDF.getDF(setInputPath("market_research_master"))
      .transform(Utils.applyDateRangeFilter(extStartDate, extEndDate))
      .transform(Commons.mapManuallyMappedBrands())

    items = ParquetToDF.getDF(setInputPath("item_master"))
      .select(
        ARTICLE_ID,
        BRAND_NAME
      )

    stores = ParquetToDF.getDF(setInputPath("store_master"))
      .select(
        STORE_ID,
        REGION
      )
  }

  def doTransformations(): Unit = {
    val topBrandsPerExternalRs = extSales.transform(getTopSellingBrands(topSellingCriterion, topPercentileThreshold))
      .transform(DataFrameUtil.persistToHDFS(tempDir + "topBrandsPerExternalRs"))

    val assortedBrands = assortment.join(
      items,
      Seq(ARTICLE_ID)
    ).join(
      stores,
      Seq(STORE_ID)
    ).select(
      BRAND_NAME,
      level: _*
    ).distinct()
      .transform(DataFrameUtil.persistToHDFS(tempDir + "assortedBrands"))

    // Candidate brands are those assorted anywhere plus the external top sellers.
    val allBrands = assortedBrands.select(BRAND_NAME)
      .union(topBrandsPerExternalRs.select(BRAND_NAME))
      .distinct.transform(DataFrameUtil.persistToHDFS(tempDir + "allBrands")) //need to change the logic here as this isn't ALL BRANDS

    val nonAssortedBrands: DataFrame = getMissingBrandPairs(
      allBrands,
      assortedBrands,
      level
    ).transform(DataFrameUtil.persistToHDFS(tempDir + "nonAssortedBrands"))

    // Top brands are computed per REGION only, so every store in a region gets the same top
    // brands. This join needs REGION to be in level.
    topSellingBrandsNotInAssortment = nonAssortedBrands.join(
      broadcast(topBrandsPerExternalRs),
      Seq(REGION, BRAND_NAME)
    ).withColumn(
      ALGORITHM,
      lit("top-selling-external-not-in-assortment")
    )
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("top_selling_brands_notin_assortment", "TopSellingBrandsNotInAssortment"), topSellingBrandsNotInAssortment)

    // Removes the persisted intermediates only after the output has been written.
    HdfsUtils.delete(tempDir)
  }

  /**
    * get cartesian product of all values in a dataframe and brands and then subtract the existing values
    * For eg:
    * if brands = (A,B,C) and regions = (N,S)
    * the product is
    * (A,B,C) * (N,S) = (A,N),(A,S)(B,N),(B,S),(C,N),(C,S)
    * if existing brand and region are (A,N),(B,S) then the missing ones are:
    * (A,S),(B,N),(C,N),(C,S)
    *
    * @param allBrands   : Dataframe to act as a source for all the values
    * @param pairDF      : Dataframe that contains brand, region pairs
    * @param pairColumns : columns on which cartesian product has to happen
    * @return brand pairs that are absent from pairDF
    */
  def getMissingBrandPairs(allBrands: DataFrame, pairDF: DataFrame, pairColumns: Array[String]): DataFrame = {
    // Pairs every candidate brand with each distinct level combination, then drops the pairs that
    // already exist. Example: 3 brands × 2 regions = 6 pairs; with 2 already assorted, 4 remain.
    allBrands.crossJoin(
      broadcast(pairDF.select(pairColumns.head, pairColumns.tail: _*).distinct())
    ).join(
      pairDF.select(BRAND_NAME, pairColumns: _*).distinct(),
      BRAND_NAME +: pairColumns,
      "left_anti"
    )
  }

  /**
    * compute percentile for criterion column and filter values where the criterion is greater than or equal to nth percentile value of criterion
    *
    * @param criterion : column summed per brand and level
    * @param threshold : percentile threshold
    * @param level     : columns on which the percentile is computed
    * @param data      : input DF on which percentile is to be computed
    * @return : brands at or above the percentile per level
    */
  def getTopSellingBrands(criterion: String, threshold: Double, level: Array[String] = Array(REGION))
                         (data: DataFrame): DataFrame = {
    // Persisted because aggDF is read twice: once for the percentile and once in the join.
    val aggDF = data.groupBy(BRAND_NAME, level: _*)
      .agg(sum(criterion) as criterion)
      .persist(StorageLevel.DISK_ONLY)

    // percentile_approx at 1 - threshold: with the default 0.03 this is the 0.97 percentile, so
    // roughly the top 3% of brands per level group survive. A threshold of 0 keeps only the top
    // brand(s).
    val extPercentileDF = aggDF.groupBy(level.head, level.tail: _*)
      .agg(expr(s"percentile_approx($criterion, ${1 - threshold})") as "percentile")

    // Using >= keeps brands tied with the percentile value, so a group can return more brands than
    // the threshold implies.
    aggDF.join(extPercentileDF, level)
      .filter(col(criterion) >= col("percentile"))
      .drop("percentile")
  }

}
