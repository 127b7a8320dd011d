/*
 * Builds two product tables, one from the in-house catalogue and one from external retailer files,
 * each with name, brand, category and a price bucket, and writes them as Parquet. The steps run as
 * setArguments, load, doTransformations and save, sharing state through the object's mutable
 * fields. Load depends on the corpus key being set first, and save writes the two catalogue fields
 * that doTransformations fills. In-house categories are rebuilt from split path strings and then
 * replaced through the category mappings, while the external files are unioned and their category
 * levels joined into one string.
 */
package ai.couture.obelisk.search.legos.substitute

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame

object ClusteringBrandDataProcessing extends ArgumentsSetterUtils with BaseBlocks{

  var catalogueAttributes: DataFrame = _
  var categoryMappings: DataFrame = _
  var brands: DataFrame = _
  var similarBrands: DataFrame = _
  var beautyDataInternal:DataFrame=_
  var externalCatalogueData: DataFrame = _
  var internalCatalogueData: DataFrame = _

  var key: String = _
  var basePathExtension:String=_
  var fileNames:Array[String]=_


  override def setArguments(): Unit = {
    // Each external input path is the base path, then a file name, then this extension, for
    // example base path + "infibeam" + ".com/".
    key = setArgument("corpus_key", "fashion")(implicitly, taskConfigs)
    fileNames= setArgument("file_names", Array("infibeam","clovia"))(implicitly, taskConfigs)
    basePathExtension=setArgument("base_path",".com/")(implicitly, taskConfigs)
  }

  override def load(): Unit = {
    catalogueAttributes = ParquetToDF.getDF(setInputPath("catalogue_attributes", taskConfigs))
    categoryMappings = ParquetToDF.getDF(setInputPath("category_mappings_ajio_nonajio", taskConfigs))
    // The beauty table is loaded only for key "beauty", and doTransformations reads it under the
    // same check, so the two conditions must stay in step or the join sees an unset field.
    if (key=="beauty"){
      beautyDataInternal = ParquetToDF.getDF(setInputPath("beauty_data_internal", taskConfigs))
    }
  }

  override def doTransformations(): Unit = {

    //internal brands data
    var internalBrands = catalogueAttributes.select("name_text_en","brand_string_mv","l1l2category_en_string_mv","l1l3category_en_string_mv").distinct()

    if (key=="beauty"){
      // The inner join on brand keeps only in-house rows whose brand also appears in the beauty
      // table.
      internalBrands=beautyDataInternal.join(internalBrands,Seq("brand_string_mv"))
    }
    internalBrands = internalBrands.select(
      col("name_text_en"),
      col("brand_string_mv"),
      explode(col("l1l2category_en_string_mv")).as("l1l2"),
      col("l1l3category_en_string_mv")
    )

    internalBrands = internalBrands.select(
      col("name_text_en"),
      col("brand_string_mv"),
      explode(col("l1l3category_en_string_mv")).as("l1l3"),
      col("l1l2")).persist()

    // A value like "A - B" splits on " - ", giving l1 = "A" and l2 = "B". The l3 value is the
    // second part of l1l3, and it is null when there is no " - ".
    internalBrands = internalBrands
      .withColumn("l1l2_split", split(col("l1l2"), " - "))
      .withColumn("l1", col("l1l2_split").getItem(0))
      .withColumn("l2", col("l1l2_split").getItem(1))
      .withColumn("l3", split(col("l1l3"), " - ").getItem(1))

    // This collapses the rows to one per brand and name, holding the sets of levels seen, which
    // are then joined with ", ".
    internalBrands=internalBrands
      .groupBy("brand_string_mv","name_text_en").agg(collect_set("l1").as("l1"),collect_set("l2").as("l2"),collect_set("l3").as("l3"))

    internalBrands=internalBrands.withColumn("l1",concat_ws(", ",col("l1")))
      .withColumn("l2",concat_ws(", ",col("l2")))
      .withColumn("l3",concat_ws(", ",col("l3")))
      .persist()

    internalBrands=internalBrands
      .withColumn("category",concat(col("l1"),lit(" - "),col("l2"),lit(" - "),col("l3")))

    // Adding missing external categories

    var missing=categoryMappings.filter(col("first_match").isNull)
    val externalBrands= ParquetToDF.getDF("/data1/searchengine/archive/analyst/ClusteringCategories/NonAjioTemp/")
    val externalBrandsCategory=externalBrands.select("category").distinct()
    // The cross join pairs every distinct external category with each in-house category that has
    // no first_match, so the row count is the product of both.
    missing=externalBrandsCategory.crossJoin(missing.select(col("category").as("ajio_category")))

    //UDF for creating price ranges for filters
    val price_ranges=udf((price:Double)=>{
      val ranges_list = Array(500, 1000, 1500, 3000, 5000, 10000, 20000, 30000, 40000, 50000)
      var final_range=""
      for (i <- 0 until ranges_list.length){
        if (i==0){
          if (price <= ranges_list(0)) {final_range="0 - 500"}
        }
        else if (price <= ranges_list(i) && price > ranges_list(i - 1)) {var floor_limit = ((ranges_list(i - 1)+ 1).toString+ " - ");final_range=floor_limit.concat(ranges_list(i).toString)} // Checking if the product price falls in the given range
        else if (price > ranges_list.last) {final_range= "above 50000"} // Checking if the product price is above the upper price limit
      }
      final_range
    })

    // UDF taking the distinct values of the combined categories from in house data
    val distinctUdf= udf((array:Seq[String])=>array.distinct)

    // Exploding brand, l1l2 and l1l3 in turn yields one row per combination, so a product with two
    // brands and two paths of each kind becomes eight rows.
    internalCatalogueData=catalogueAttributes.select("colorGroup_string","name_text_en","price_inr_double","brand_string_mv","l1l2category_en_string_mv","l1l3category_en_string_mv")
      .select(col("colorGroup_string"),col("name_text_en"),
        col("price_inr_double"),col("l1l2category_en_string_mv"),
        explode(col("brand_string_mv")).as("brand_string_mv"),
        col("l1l3category_en_string_mv"))
      .select(col("colorGroup_string"),col("name_text_en"),col("price_inr_double"),col("brand_string_mv"),
        explode(col("l1l2category_en_string_mv")).as("l1l2"),col("l1l3category_en_string_mv"))
      .select(col("colorGroup_string"),col("name_text_en"),col("price_inr_double"),col("brand_string_mv"),
        explode(col("l1l3category_en_string_mv")).as("l1l3"),col("l1l2"))
      .withColumn("l1",distinctUdf(array(split(col("l1l2")," - ").getItem(0),split(col("l1l3")," - ").getItem(0))))
      .withColumn("l1",concat_ws(", ",col("l1")))
      .withColumn("l2",split(col("l1l2")," - ").getItem(1))
      .withColumn("l3",split(col("l1l3")," - ").getItem(1))
      .withColumn("category",concat_ws(" - ",array(col("l1"),col("l2"),col("l3"))))

    // The inner join drops rows whose built category has no mapping, and the mapped category_match
    // then takes the category name.
    internalCatalogueData=internalCatalogueData.join(categoryMappings.select("category","category_match"),Seq("category"))
      .select("name_text_en","category_match","brand_string_mv","price_inr_double")
      .withColumn("price_ranges",price_ranges(col("price_inr_double")))
      .withColumnRenamed("category_match","category")

    //nonajio data
    var df= ParquetToDF.getDF(setInputPath("base_path", taskConfigs)+fileNames(0)+basePathExtension)
    df=df.select("name","category","mrp","brand").dropDuplicates()
    // A row is kept when at least one of category or brand is present.
    df=df.filter(!col("category").isNull ||  !col("brand").isNull)
    for(i <- fileNames.drop(1)){
      var df1= ParquetToDF.getDF(setInputPath("base_path", taskConfigs)+i+basePathExtension)
      df1=df1.select("name","category","mrp","brand").dropDuplicates()
      df1=df1.filter(!col("category").isNull ||  !col("brand").isNull)
      // The union matches columns by position, so every file's select must list the same columns
      // in the same order.
      df = df.union(df1)
    }

    df=df.withColumn("price_ranges",price_ranges(col("mrp")))

    externalCatalogueData=df.select(col("name").as("name_text_en"),col("category"),col("mrp").as("price_inr_double"),col("brand").as("brand_string_mv"))
      .withColumn("category",concat_ws(", ",col("category").getField("level"))).withColumn("price_ranges",price_ranges(col("price_inr_double"))).persist()

  }

  override def save(): Unit = {

    // The external data is written under "nonajio_brand_data" and the in-house data under
    // "ajio_brand_data".
    DFToParquet.putDF(setOutputPath("nonajio_brand_data","NonAjioBrandData",taskConfigs),externalCatalogueData)
    DFToParquet.putDF(setOutputPath("ajio_brand_data","AjioBrandData",taskConfigs),internalCatalogueData)

  }

}
