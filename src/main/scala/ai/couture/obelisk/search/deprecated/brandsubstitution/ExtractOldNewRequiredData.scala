package ai.couture.obelisk.search.deprecated.brandsubstitution

import ai.couture.obelisk.commons.io.{DFToParquet, ParquetToDF, HdfsUtils, ArgumentsSetterUtils, SparkConfig}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants
import org.apache.spark.sql.expressions._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame

/**
 * Fields start as null and are filled by the stage methods; doTransformations, save and test read
 * frames that load must already have assigned.
 */
object ExtractOldNewRequiredData extends ArgumentsSetterUtils with BaseBlocks {

  var oldCatalogueData: DataFrame = _
  var newCatalogueData: DataFrame = _
  var l1l3BelongsToLostOld: DataFrame = _
  var tempDF: DataFrame = _
  var cumulativeOldBrandsData : DataFrame = _
  var finalcumulativeOldBrandsData : DataFrame = _
  var finalOldBrands : DataFrame = _
  var cumulativeOldFilteredCatalogueData : DataFrame = _
  var tempNew : DataFrame = _
  var finalCumulativeOldFilteredCatalogueData :  DataFrame = _
  var oldBrands : DataFrame = _
  var newBrands : DataFrame = _
  var brandsDF : DataFrame = _
  var oldL1L2Counts : DataFrame = _
  var oldPrices : DataFrame = _
  var newPrices : DataFrame = _
  var newL1L2Counts : DataFrame = _
  var oldNotInNew : DataFrame = _
  var oldBrandsList: Array[String] = _
  var l1l3List :Array[String] = _
  var oldNotInNewBrandsList : Seq[String] = _
  var old_cols : Seq[String] = _
  var finalOldBrandsToBeMapped : Seq[String] = _
  var old_catalogue_date : String = _
  var new_catalogue_date : String = _

  override def setArguments(): Unit = {

    /** This Function is responsible for setting and validating
     *  the arguments required for the execution of the Job. */
    old_catalogue_date = setArgument("old_date", "24122021")(implicitly, taskConfigs)
    new_catalogue_date = setArgument("new_date", "28122021")(implicitly, taskConfigs)
  }

  override def load(): Unit = {

    /** This Function is responsible for reading the data from
     *  the sources locations. */
    val spark = SparkConfig.getSparkSession()

    import spark.implicits._
    // catg_date is added before old_cols is captured, so it survives the select back to old_cols
    // when oldNotInNew is built.
    oldBrands = ParquetToDF.getDF(setInputPath("old_brands_path", taskConfigs)).withColumn("catg_date",lit(old_catalogue_date))
    // Captured before reg_bname exists, so oldNotInNew keeps only the input columns plus catg_date
    // and drops the joined new_ columns.
    old_cols = oldBrands.columns.toSeq
    // The first pass drops non-alphanumeric runs not preceded by a digit, so "Levi's" becomes
    // "Levis". The second pass, after a digit, keeps ' . / _ % -, so "3.1 Phillip" becomes
    // "3.1Phillip". Matching on reg_bname is exact and case-sensitive.
    oldBrands = oldBrands.withColumn("reg_bname",regexp_replace(col("brandname"),"(?<![0-9])[^0-9a-zA-Z]+",""))
      .withColumn("reg_bname",regexp_replace(col("reg_bname"), "(?<=[0-9])[^0-9a-zA-Z'.\\/_%\\-']+", ""))
      .withColumn("reg_bname",trim(col("reg_bname")))

    /** Special characters are stripped from the brand name to build the normalised reg_bname column. */

    newBrands = ParquetToDF.getDF(setInputPath("new_brands_path", taskConfigs))
      .withColumn("reg_bname",regexp_replace(col("brandname"),"(?<![0-9])[^0-9a-zA-Z]+",""))
      .withColumn("reg_bname",regexp_replace(col("reg_bname"), "(?<=[0-9])[^0-9a-zA-Z'.\\/_%\\-']+", ""))
      .withColumn("reg_bname",trim(col("reg_bname"))).withColumnRenamed("brand_string_mv_original","new_org")
      .withColumn("catg_date",lit(new_catalogue_date))

    /** Special characters are stripped from the brand name to build the normalised reg_bname column. */

    tempNew = newBrands
    // Every new column gets a new_ prefix, so the join below has no clashing names and
    // new_brandname can be tested for null.
    tempNew.columns.foreach(c => {tempNew = tempNew.withColumnRenamed(c, s"new_$c")})

    /** FINDING OUT BRANDS WHICH ARE PRESENT IN OLD CATALOGUE BUT NOT PRESENT IN NEW CATALOGUE. */

    oldNotInNew = oldBrands.join(tempNew,col("reg_bname") === col("new_reg_bname"),"outer").filter(col("new_brandname").isNull).select(old_cols.map(x=>col(x)):_*)
    // Collected to the driver and used as an isin literal list, so its size grows with the number
    // of lost brands.
    oldNotInNewBrandsList = oldNotInNew.select("brandname").map(x=>x.getString(0)).collect()

    // explode gives one row per brand of a product and drops products whose brand array is null or
    // empty.
    oldCatalogueData =  ParquetToDF.getDF(setInputPath("old_catalogue_path", taskConfigs)).withColumn(Constants.BRAND_COLUMN,explode(col(Constants.BRAND_COLUMN)))
      .withColumn(Constants.BRAND_COLUMN, lower(col(Constants.BRAND_COLUMN))).filter(col(Constants.BRAND_COLUMN).isin(oldNotInNewBrandsList: _*))
      .select(Constants.REQ_COLUMNS_BRAND_SUB.map(c => col(c)): _*)

    newCatalogueData  =  ParquetToDF.getDF(setInputPath("new_catalogue_path", taskConfigs)).withColumn(Constants.BRAND_COLUMN,explode(col(Constants.BRAND_COLUMN)))
      .withColumn(Constants.BRAND_COLUMN, lower(col(Constants.BRAND_COLUMN)))
      .select(Constants.REQ_COLUMNS_BRAND_SUB.map(c => col(c)): _*)

    /** Union Old Cumulative Data with oldNotInNewBrands.
     *  Now this will be the updated cumulative data for old catalogue. */

    if(HdfsUtils.existPath(setOutputPath("old_brands_cumulative_path", "oldCumulativeBrandsData", taskConfigs))) {
      // Both cumulative outputs are written together in save, so the catalogue one is read under
      // the same existence check.
      cumulativeOldBrandsData = ParquetToDF.getDF(setInputPath("old_brands_cumulative_path", taskConfigs))
      cumulativeOldFilteredCatalogueData = ParquetToDF.getDF(setInputPath("cumulative_old_catg_path", taskConfigs))
      // dropDuplicates removes identical rows, for example when the same old date is processed
      // twice.
      finalcumulativeOldBrandsData = UnionFunctions.customUnion(oldNotInNew,cumulativeOldBrandsData, "brandname", "catg_date").dropDuplicates()
    }
    else {
      finalcumulativeOldBrandsData = oldNotInNew
      // On a first run the cumulative catalogue is this run's old data, so the later union repeats
      // it and dropDuplicates removes the copy.
      cumulativeOldFilteredCatalogueData = oldCatalogueData
    }

    /** Normalising Brand Column of Updated cumulative data. */

    finalOldBrands = finalcumulativeOldBrandsData.withColumn("reg_bname",regexp_replace(col("brandname"),"(?<![0-9])[^0-9a-zA-Z]+",""))
      .withColumn("reg_bname",regexp_replace(col("reg_bname"), "(?<=[0-9])[^0-9a-zA-Z'.\\/_%\\-']+", ""))
      .withColumn("reg_bname",trim(col("reg_bname"))).withColumnRenamed("brand_string_mv_original","old_org")

    /** Special characters are stripped from the brand name to build the normalised reg_bname column. */

    /** OLD CATALOGUE DATES WILL BE THE UPDATED CATALOGUE DATES. */

     brandsDF = finalOldBrands.alias("a").join(newBrands.alias("b"),col("a.reg_bname") === col("b.reg_bname"),"outer")
      .select(col("a.brandname").as("old_brand_name"),
        col("b.brandname").as("new_brand_name"), col("a.distinctproducts").as("old_distinctproducts"), col("b.distinctproducts").as("new_distinctproducts"),
        col("a.old_org").as("old_org"),
        col("b.new_org").as("new_org"),
        col("a.catg_date").as("old_catg_date"),
        col("b.catg_date").as("new_catg_date"))

    /** Brands which are in Old Catalogue(Updated Catalogue ie, the Old Cumulative Catalogue Data) but not in the new catalogue. */

    finalOldBrandsToBeMapped = brandsDF.filter(col("new_brand_name").isNull).select("old_brand_name").map(x=>x.getString(0)).collect()

    /** UPDATING THE OLD DATA CATALOGUE. */

    finalCumulativeOldFilteredCatalogueData = UnionFunctions.customUnion(oldCatalogueData, cumulativeOldFilteredCatalogueData.filter(col(Constants.BRAND_COLUMN).isin(finalOldBrandsToBeMapped: _*)),Constants.BRAND_COLUMN,"mrp_double").dropDuplicates()
    // Reused by doTransformations, by save and by test's count checks, so it is cached rather than
    // recomputed from the cumulative inputs.
    finalCumulativeOldFilteredCatalogueData.persist()
  }

  override def doTransformations(): Unit = {

    /** This Function is responsible for doing all the Transformations,
     *  Aggregations on the data we received in the load stage */
    val spark = SparkConfig.getSparkSession()
    import spark.implicits._

    /** Only those L1L3 Categories are taken which belongs to Lost Brands in Old Catalogue Data. */
    l1l3BelongsToLostOld = finalCumulativeOldFilteredCatalogueData.select(Constants.BRAND_COLUMN,Constants.L1L3_CATEGORY)
      .withColumn("l1l3",explode(col(Constants.L1L3_CATEGORY))).select(Constants.BRAND_COLUMN,"l1l3")

    // Collected to the driver for the isin filter on the new catalogue.
    l1l3List =  l1l3BelongsToLostOld.select("l1l3").distinct().map(x=>x.getString(0)).collect()

    /** Taking those L1L3 Categories in New Catalogue data which belongs to the above L1L3 List of Lost Brands in Old Catalogue. */
    newCatalogueData = newCatalogueData.withColumn("l1l3",explode(col(Constants.L1L3_CATEGORY))).filter(col("l1l3").isin(l1l3List:_*)).drop(Constants.L1L3_CATEGORY)
    // cols leaves out the exploded l1l3 column, so l1l3 is not part of the grouping key below.
    val cols = newCatalogueData.columns.toSeq.filter(_ != "l1l3")
    // Collect list of all l1l3 category of every brands to a proper list.
    newCatalogueData = newCatalogueData.groupBy(cols.map(x=>col(x)):_*).agg(collect_list("l1l3").as(Constants.L1L3_CATEGORY)).drop(col("l1l3")).dropDuplicates()

    /** Old Price List of all the Brands Lost in the updated catalogue. */
    oldPrices = finalCumulativeOldFilteredCatalogueData.withColumn(Constants.BRAND_COLUMN, lower(col(Constants.BRAND_COLUMN))).groupBy(Constants.BRAND_COLUMN)
      .agg(collect_list(col("dod_tradeDiscountedValue_double")).as("dod_prices_list"))
    //New Price List of the brands in the L1L3 categories shared with the lost brands.
    newPrices = newCatalogueData.withColumn(Constants.BRAND_COLUMN, lower(col(Constants.BRAND_COLUMN))).groupBy(Constants.BRAND_COLUMN)
      .agg(collect_list(col("dod_tradeDiscountedValue_double")).as("dod_prices_list"))

    /** The old catalogue product counts at brand, l1l2 category level. */
    oldL1L2Counts = finalCumulativeOldFilteredCatalogueData.withColumn(Constants.BRAND_COLUMN, lower(col(Constants.BRAND_COLUMN))).withColumn(Constants.L1L2_CATEGORY,explode(col(Constants.L1L2_CATEGORY)))
      .groupBy(Constants.BRAND_COLUMN,Constants.L1L2_CATEGORY).agg(countDistinct("colorGroup_string").as("products_count"))
      .withColumn("brand_product_count",sum(col("products_count")).over(Window.partitionBy(Constants.BRAND_COLUMN))).withColumn("brand_product_count",col("brand_product_count").cast("int"))
      .withColumn("product_percentage",round(col("products_count")/col("brand_product_count") * 100,3))

    /** The new catalogue product counts at brand, l1l2 category level. */
    newL1L2Counts = newCatalogueData.withColumn(Constants.L1L2_CATEGORY,explode(col(Constants.L1L2_CATEGORY)))
      .groupBy(Constants.BRAND_COLUMN,Constants.L1L2_CATEGORY).agg(countDistinct("colorGroup_string").as("products_count"))
      .withColumn("brand_product_count",sum(col("products_count")).over(Window.partitionBy(Constants.BRAND_COLUMN))).withColumn("brand_product_count",col("brand_product_count").cast("int"))
      .withColumn("product_percentage",round(col("products_count")/col("brand_product_count") * 100,3))

    oldPrices.persist()
    newPrices.persist()
    // A colour group listed under two L1L2 categories is counted in both, so brand_product_count
    // sums per-category counts. A brand with 3 of 8 in one L1L2 gets product_percentage 37.5.
    oldL1L2Counts.persist()
    newL1L2Counts.persist()

  }

  override def save(): Unit = {
    /** This Function is responsible for persisting the Data Computed
     *  in the previous stages to the target locations. */

    DFToParquet.putDF(setOutputPath("old_prices_path", "oldCataloguePrices", taskConfigs), oldPrices)
    DFToParquet.putDF(setOutputPath("new_prices_path", "newCataloguePrices", taskConfigs), newPrices)
    DFToParquet.putDF(setOutputPath("old_l1l2_counts_path", "oldL1L2ProductCounts", taskConfigs), oldL1L2Counts)
    DFToParquet.putDF(setOutputPath("new_l1l2_counts_path", "newL1L2ProductCounts", taskConfigs), newL1L2Counts)
    DFToParquet.putDF(setOutputPath("brands_differ_path", "brandsDifferDF", taskConfigs), brandsDF)
    DFToParquet.putDF(setOutputPath("l1l3_lost_old_path", "l1l3BelongsToLostOldCatalogueBrands", taskConfigs), l1l3BelongsToLostOld)
    DFToParquet.putDF(setOutputPath("new_filtered_catalogue_path", "newFilteredCatalogueData", taskConfigs), newCatalogueData.select(Constants.REQ_COLUMNS_BRAND_SUB.map(c => col(c)): _*))
    // Results go to temp paths first because frames written here are lazy and still read the
    // cumulative inputs. Copying over those inputs only after these writes keeps a source from
    // being replaced before it is read.
    DFToParquet.putDF(setOutputPath("cum_old_brands_data_temp", "finalCumulativeOldBrandsDataTemp", taskConfigs), finalcumulativeOldBrandsData)
    DFToParquet.putDF(setOutputPath("old_filtered_catalogue_path_temp", "cumulativeOldFilteredCatalogueDataTemp", taskConfigs), finalCumulativeOldFilteredCatalogueData)
    // The next run's load checks this path to decide whether cumulative data exists.
    HdfsUtils.copy(setOutputPath("cum_old_brands_data_temp", "finalCumulativeOldBrandsDataTemp", taskConfigs), setOutputPath("old_brands_cumulative_path", "oldCumulativeBrandsData", taskConfigs),true)
    HdfsUtils.copy(setOutputPath("old_filtered_catalogue_path_temp", "cumulativeOldFilteredCatalogueDataTemp", taskConfigs), setOutputPath("cumulative_old_catg_path", "cumulativeOldFilteredCatalogueData", taskConfigs),true)
  }

  override def test(): Unit = {
    /** This Function is responsible for running all the test case scenarios
     *  in order to check for the data integrity. */
    val testCases =
      // Each check compares distinct brands in a frame with an aggregate grouped by brand from the
      // same frame, so the counts match only if no brand is lost in aggregation.
      Array((finalCumulativeOldFilteredCatalogueData.select(Constants.BRAND_COLUMN).distinct().count() == oldPrices.select(Constants.BRAND_COLUMN).distinct().count(),
        "#T1: Number of distinct old Brands count in both the dataframes must be equal"),
        (finalCumulativeOldFilteredCatalogueData.select(Constants.BRAND_COLUMN).distinct().count() == oldL1L2Counts.select(Constants.BRAND_COLUMN).distinct().count(),
          "#T2: Number of distinct old Brands count in both the dataframes must be equal"),
        (newCatalogueData.select(Constants.BRAND_COLUMN).distinct().count() == newPrices.select(Constants.BRAND_COLUMN).distinct().count(),
          "#T3: Number of distinct old Brands count in both the dataframes must be equal"),
        (newCatalogueData.select(Constants.BRAND_COLUMN).distinct().count() == newL1L2Counts.select(Constants.BRAND_COLUMN).distinct().count(),
          "#T4: Number of distinct old Brands count in both the dataframes must be equal"))
    runTestCases(testCases)
  }
}
