/*
 * Pulls a fixed set of nested product attributes out of the `attributes_struct` struct column as
 * flat, renamed top-level columns. The Column list is meant to be spread into a DataFrame
 * `select`. Each dotted path is resolved against that DataFrame's schema only when Spark analyses
 * the query.
 */
package ai.couture.obelisk.search.etl.jiomart.Constants

import org.apache.spark.sql._
import org.apache.spark.sql.functions.col

/**
 * Holds only constant expressions. Creating these Columns does not touch data or need a
 * SparkSession, since they stay unresolved until used in a query.
 */
object FurnitureConstants {
  /**
   * Each entry walks struct fields by dot path and renames the leaf. For example,
   * `attributes_struct.manufacture_product_info.warranty.window` becomes a column named
   * `warranty_window`. Some leaves get new names rather than their own: `hd_flag` becomes
   * `high_demand_flag` and `discontinued_by_manufacturer` becomes `manufacturer_discontinued`. No
   * casts are applied, so array or struct leaves such as `specifications` keep their original
   * types. The 37 aliases are all distinct, so a select with them yields no ambiguous names. Keep
   * new aliases unique. If any path is missing from the input schema, the whole select fails at
   * analysis rather than producing nulls.
   */
  val FurnitureVerticalAttributesStructImportantFields: Seq[Column] = Seq(
    col("attributes_struct.additional_info").as("additional_info"),
    col("attributes_struct.brand.description").as("brand_description"),
    col("attributes_struct.disclaimers").as("disclaimers"),
    col("attributes_struct.discovery.product_keywords").as("product_keywords"),
    col("attributes_struct.discovery.seo.keywords").as("seo_keywords"),
    col("attributes_struct.family.description").as("family_description"),
    col("attributes_struct.family.id").as("family_id"),
    col("attributes_struct.family.name").as("family_name"),
    col("attributes_struct.key_features").as("key_features"),
    col("attributes_struct.manufacture_product_info.cold_storage").as("cold_storage"),
    col("attributes_struct.manufacture_product_info.discontinued_by_manufacturer").as("manufacturer_discontinued"),
    col("attributes_struct.manufacture_product_info.installation.assembled_by").as("installation_assembled_by"),
    col("attributes_struct.manufacture_product_info.installation.assembly_required").as("installation_assembly_required"),
    col("attributes_struct.manufacture_product_info.is_adult_product").as("is_adult_product"),
    col("attributes_struct.manufacture_product_info.logistics_info.article_type.is_fragile").as("is_fragile"),
    col("attributes_struct.manufacture_product_info.logistics_info.article_type.is_hazmat").as("is_hazmat"),
    col("attributes_struct.manufacture_product_info.logistics_info.article_type.is_liquid").as("is_liquid"),
    col("attributes_struct.manufacture_product_info.logistics_info.hd_flag").as("high_demand_flag"),
    col("attributes_struct.manufacture_product_info.logistics_info.mode_of_transport").as("mode_of_transport"),
    col("attributes_struct.manufacture_product_info.logistics_info.package_label").as("package_label"),
    col("attributes_struct.manufacture_product_info.model").as("product_model"),
    col("attributes_struct.manufacture_product_info.packaging_type").as("package_type"),
    col("attributes_struct.manufacture_product_info.part_number").as("product_part_number"),
    col("attributes_struct.manufacture_product_info.warranty.allowed").as("warranty_allowed"),
    col("attributes_struct.manufacture_product_info.warranty.description").as("warranty_description"),
    col("attributes_struct.manufacture_product_info.warranty.window").as("warranty_window"),
    col("attributes_struct.manufacture_product_info.warranty.window_time_unit").as("warranty_window_time_unit"),
    col("attributes_struct.measure").as("measure"),
    col("attributes_struct.specifications").as("specifications"),
    col("attributes_struct.vertical_specific_product_info.attributes.content_info.binding").as("binding"),
    col("attributes_struct.vertical_specific_product_info.attributes.content_info.edition").as("edition"),
    col("attributes_struct.vertical_specific_product_info.attributes.content_info.languages").as("languages"),
    col("attributes_struct.vertical_specific_product_info.attributes.content_info.pages_count").as("pages_count"),
    col("attributes_struct.vertical_specific_product_info.attributes.content_info.publication_date").as("publication_date"),
    col("attributes_struct.vertical_specific_product_info.attributes.is_food").as("is_food"),
    col("attributes_struct.whats_in_the_box.components_count").as("box_components_count"),
    col("attributes_struct.whats_in_the_box.contents").as("box_contents")
  )

}
