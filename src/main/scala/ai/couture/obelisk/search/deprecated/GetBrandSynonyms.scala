/*
 * Builds, for each brand, a map from every brand with exactly the same set of L1L3 categories to
 * that brand's per-category count vector, and writes it to parquet. load fills brandsDF,
 * doTransformations derives brandSynonyms from it, and save writes it, so they must run in that
 * order.
 */
package ai.couture.obelisk.search.deprecated

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.collection.immutable.ListMap

object GetBrandSynonyms extends ArgumentsSetterUtils with BaseBlocks {

  // Initialize spark session
  val spark: SparkSession = SparkConfig.getSparkSession()
  var brandsDF: DataFrame = _
  var brandSynonyms: DataFrame = _

  override def load(): Unit = {
    brandsDF = ParquetToDF.getDF(setInputPath("brands_df", taskConfigs))
  }

  override def doTransformations(): Unit = {
    val array_map_to_map = udf((list_maps: Seq[Map[String, Seq[Int]]]) =>
      ListMap(list_maps.flatten.sortWith(_._1 < _._1): _*))

    val form_sorted_map = udf((cosine: Seq[Int], brandname: Seq[String]) => {
      // Repeated category names collapse here, the later count winning.
      val mapIm = brandname.zip(cosine).toMap
      ListMap(mapIm.toSeq.sortWith(_._2 < _._2): _*)
    })

    val get_vals = udf((map_a: Map[String, Int], arr: Seq[String]) => {
      var vec = Seq[Int]()
      // Counts follow arr's order, with 0 for a missing key, e.g. map {a->3,b->1} with arr [a,b]
      // gives [3,1].
      arr.foreach(k => vec :+= map_a.getOrElse(k, 0))
      vec
    })

    val brandsDFFull = brandsDF.drop("distinctproducts", "brand_string_mv_original", L1L2_CATEGORY, "count")
      .withColumn("l1l3_map", form_sorted_map(col(L1L3_CATEGORY).getField("count"), col(L1L3_CATEGORY).getField(L1L3_CATEGORY)))
      .withColumn("l1l3", col(L1L3_CATEGORY).getField(L1L3_CATEGORY)).withColumn("l1l3", sort_array(col("l1l3")))
      .withColumn("brand_score_map", map(col("brandname"), get_vals(col("l1l3_map"), col("l1l3")))).drop(L1L3_CATEGORY)

    // Grouping is on the sorted name array, so [b,a] and [a,b] match but [a] and [a,b] do not.
    val L1L3Similars = brandsDFFull.groupBy("l1l3").agg(collect_list(col("brand_score_map")).as("brand_syn_score_map_list"))
      .withColumn("brand_syn_score_map", array_map_to_map(col("brand_syn_score_map_list")))
      .withColumnRenamed("l1l3", "L1L3").drop("brand_syn_score_map_list")

    // Each brand row gets its group's merged map, itself included.
    brandSynonyms = brandsDFFull.join(L1L3Similars, brandsDFFull("l1l3") === L1L3Similars("L1L3")).drop("L1L3")
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("all_brand_synonyms", "AllBrandSynonyms", taskConfigs), brandSynonyms)
  }

}
