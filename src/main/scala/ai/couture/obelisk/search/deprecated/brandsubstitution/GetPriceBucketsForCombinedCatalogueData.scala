/*
 * Builds price-bucket data for brands by combining the old and new catalogue parquet inputs. It
 * groups discounted prices per brand and L1L3 category, tags each brand as old or new from the
 * brands-differ list, and keeps each product only against the category bucket ranges its price
 * falls into. load fills the object fields, doTransformations derives frames from them and save
 * writes the results. The fields stay null until load runs, so the three phases must run in that
 * order.
 */
package ai.couture.obelisk.search.deprecated.brandsubstitution

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions.{col, collect_list, when,lower}
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._

object GetPriceBucketsForCombinedCatalogueData extends ArgumentsSetterUtils with BaseBlocks {

  // get oldNew brands price ranges
  // colorgroup:price, colorgroup_list/:pricerange

  import org.apache.spark.sql.functions._

  // true when price lies in the "low-high" range (low exclusive, high inclusive)
  val getBoolPriceRange:UserDefinedFunction = udf((price:Double,arr:String)=>{
    // Expects a "low-high" string such as "100-500". A price of 100 gives false and 500 gives
    // true. A string with no "-" fails when index 1 is read.
    var ans=false
    var lrange = arr.split("-")(0).toDouble
    var rrange = arr.split("-")(1).toDouble
    if(price>lrange && price<=rrange) ans = true
    ans
  })

  /**
   * Result type for zip_exp: a price in _1 paired with a struct of bucket and pid in _2, matching
   * how the Scala tuples are encoded.
   */
  val explode_schema = ArrayType(StructType(Seq(StructField("_1",DoubleType),StructField("_2", StructType(Seq(StructField("bucket",StringType),StructField("pid",StringType)))))))
  /**
   * Pairs prices with bucket/pid structs by position. Zip stops at the shorter list, so unmatched
   * trailing elements are dropped.
   */
  val zip_exp:UserDefinedFunction = udf((arr1:Seq[Double],arr2:Seq[Row])=>{
    arr1.zip(arr2)
  },explode_schema)

  val rangePidSchema = ArrayType(StructType(Seq(StructField("bucket",StringType),StructField("pid", StringType))))
  /**
   * Builds (bucket, pid) pairs index by index over arr1, so arr2 must be at least as long as arr1.
   */
  val rangePidStruct:UserDefinedFunction = udf((arr1:Seq[String],arr2:Seq[String])=>{
    var ans = Seq[(String,String)]()
    for(i<-arr1.indices){
      ans  = ans:+(arr1(i),arr2(i))
    }
    ans
  },rangePidSchema)

  /**
   * These fields carry frames between load, doTransformations and save.
   */
  var oldFilteredCatalogueData:DataFrame = _
  var newFilteredCatalogueData:DataFrame = _
  var finalCatalogue:DataFrame = _
  var reqDF:DataFrame = _
  var finalDF:DataFrame = _
  var brandL1L3Prices:DataFrame = _
  var brandsDiffDF:DataFrame = _
  var oldNewPricesDF:DataFrame = _
  var joinDf:DataFrame = _
  var joinExplodeDF:DataFrame = _
  var priceBucketsWrtL1L3:DataFrame = _
  /**
   * Holds the old brand names that the brand_type tagging checks against with isin.
   */
  var oldBrandsList:Array[String] = _

  override def load(): Unit = {

    implicit val spark: SparkSession = SparkConfig.getSparkSession()
    import spark.implicits._

    oldFilteredCatalogueData = ParquetToDF.getDF(setInputPath("old_catalogue_path", taskConfigs))

    newFilteredCatalogueData = ParquetToDF.getDF(setInputPath("new_catalogue_path", taskConfigs))

    // Union matches columns by position, so both catalogues need the same column order. Explode
    // gives one row per category, and rows with a null or empty category list disappear.
    finalCatalogue = oldFilteredCatalogueData
      .union(newFilteredCatalogueData)
      .withColumn(Constants.L1L3_CATEGORY, explode(col(Constants.L1L3_CATEGORY)))

    brandsDiffDF = ParquetToDF.getDF(setInputPath("brands_differ", taskConfigs))

    // old brands that have no new brand name
    oldBrandsList = brandsDiffDF
      .filter(col("new_brand_name").isNull)
      .select("old_brand_name")
      .distinct()
      .map(x => x.getString(0))
      .collect()

    priceBucketsWrtL1L3  =  ParquetToDF.getDF(setInputPath("buckets_wrt_l1l3", taskConfigs))

  }

  override def doTransformations(): Unit = {

    // get l1l3_category wise product prices
    reqDF = finalCatalogue.select(col(Constants.L1L3_CATEGORY),col(Constants.PRODUCT_ID),col("dod_tradeDiscountedValue_double"))
      .filter(col("dod_tradeDiscountedValue_double").isNotNull)
      .dropDuplicates()


    // The lists are collected in one aggregation, so they line up by row. collect_list skips
    // nulls, though, so a list with null entries, such as mrp_prices, can come out shorter.
    brandL1L3Prices = finalCatalogue.select(Constants.BRAND_COLUMN,Constants.L1L3_CATEGORY,Constants.PRODUCT_ID,"dod_tradeDiscountedValue_double","mrp_double","pricerange_inr_string")
      .filter(col("dod_tradeDiscountedValue_double").isNotNull && col("pricerange_inr_string").isNotNull)
      .dropDuplicates()
      .groupBy(Constants.BRAND_COLUMN,Constants.L1L3_CATEGORY)
      .agg(collect_list("dod_tradeDiscountedValue_double").as("dod_prices")
        ,collect_list("mrp_double").as("mrp_prices")
        ,collect_list("pricerange_inr_string").as("dod_prices_ranges")
        ,collect_list(Constants.PRODUCT_ID).as("colorgroup_list")
      )

    //brandL1L3 range wise colorgroup list
    oldNewPricesDF =  brandL1L3Prices.withColumn("st_struct"
        ,rangePidStruct(col("dod_prices_ranges"),col("colorgroup_list")))
      .withColumn("brand_string_mv",lower(col("brand_string_mv")))
      .withColumn("brand_type",when(col("brand_string_mv").isin(oldBrandsList:_*),lit("old"))
        .otherwise(lit("new")))
      .drop("colorgroup_list","dod_prices_ranges")


    // get brand,l1l3 wise price and bucket
    joinDf = oldNewPricesDF.drop("mrp_prices")
      .join(priceBucketsWrtL1L3.drop("mrppriceranges"),Seq("l1l3category_en_string_mv"),"left")

    // The first explode gives one row per product. The second repeats that row for every bucket
    // range of its category, so 3 products and 4 ranges give 12 rows. Categories with no match in
    // the left join get null ranges, and explode drops them.
    joinExplodeDF = joinDf.withColumn("vars",explode(zip_exp(col("dod_prices"),col("st_struct"))))
      .withColumn("dod_price",col("vars._1"))
      .withColumn("ajio_bucket",col("vars._2").getField("bucket"))
      .withColumn("product_id",col("vars._2").getField("pid"))
      .withColumn("dod_ranges",explode(col("dodpriceranges")))
      .drop("dod_prices","st_struct","dodpriceranges","vars")

    //get the price bucket for each product and which price it came from
    joinExplodeDF = joinExplodeDF.filter(getBoolPriceRange(col("dod_price"),col("dod_ranges")))



  }

  /**
   * coalesce(1) writes each CSV as one tab-delimited file. The old and new outputs split on
   * brand_type and rename the brand column to match.
   */
  override def save(): Unit = {


    DFToCSV.putDF(setOutputPath("superset_req_data","supersetL1L3PriceBucketsData", taskConfigs)+"/supersetL1L3PriceBucketsData"
      ,joinExplodeDF.drop("brand_string_mv","brand_type").coalesce(1),delimiter = "\t")

    DFToCSV.putDF(setOutputPath("superset_req_data","supersetOldPricesData", taskConfigs)+"/supersetOldPricesData"
      ,joinExplodeDF.filter(col("brand_type")==="old").withColumnRenamed("brand_string_mv","old_brand_string_mv").coalesce(1),delimiter = "\t")

    DFToCSV.putDF(setOutputPath("superset_req_data","supersetNewPricesData", taskConfigs)+"/supersetNewPricesData"
      ,joinExplodeDF.filter(col("brand_type")==="new").withColumnRenamed("brand_string_mv","new_brand_string_mv").coalesce(1),delimiter = "\t")

    // Writes the grouped per-brand, per-category price lists, MRP included, which the CSV outputs
    // drop.
    DFToParquet.putDF(setOutputPath("brands_l1l3_price_path","oldNewBrandsL1L3MrpDiscountPrices", taskConfigs)
      ,brandL1L3Prices)

  }
}
