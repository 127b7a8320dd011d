/*
 * Builds column expressions that select nested attributes_struct fields for premium fruits rows
 * and rename each to a flat column. Of its 34 entries, combo_variants and product_code appear only
 * in this list among the three shown, and the content_info fields are left out.
 */
package ai.couture.obelisk.search.etl.jiomart.Constants

import org.apache.spark.sql.functions.col

/**
 * Like the other constant objects, it is initialised once, on first access.
 */
object PremiumFruitsConstants {

  /**
   * An entry that reads the same path as in the other lists uses the same alias; for example,
   * manufacture_product_info.logistics_info.hd_flag becomes high_demand_flag in all three, so a
   * column read under that name means the same source field whichever list produced it. A new
   * field needs an alias distinct from every other entry here, because two entries with one alias
   * give two same-named columns that a later reference by name cannot tell apart.
   */
  val PremiumFruitsVerticalAttributesStructImportantFields = {
    // is_food is still read from vertical_specific_product_info.attributes.is_food, and it is the
    // only entry taken from that branch in this list. The trailing comma after box_contents is
    // allowed because the closing parenthesis is on the next line.
    Seq(
      col("attributes_struct.additional_info").as("additional_info"),
      col("attributes_struct.brand.description").as("brand_description"),
      col("attributes_struct.combo_variants").as("combo_variants"),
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
      col("attributes_struct.product_code").as("product_code"),
      col("attributes_struct.specifications").as("specifications"),
      col("attributes_struct.vertical_specific_product_info.attributes.is_food").as("is_food"),
      col("attributes_struct.whats_in_the_box.components_count").as("box_components_count"),
      col("attributes_struct.whats_in_the_box.contents").as("box_contents"),
    )
  }

}
