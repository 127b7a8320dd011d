/*
 * Lists, as Spark column expressions, the nested fields to read from a struct column named
 * attributes_struct for home improvement rows, each aliased to a flat top-level name so that a
 * select over the sequence turns the nested record into plain columns. The object holds this one
 * sequence and no other state. Its Column values are unresolved expressions, so they are only
 * checked against a schema when a DataFrame uses them, and a path absent from that schema then
 * fails analysis. The order of the sequence is the order the columns come out in.
 */
package ai.couture.obelisk.search.etl.jiomart.Constants

import org.apache.spark.sql.functions.col

/**
 * Being an object, the list is built once, on first access, and the same Column instances are
 * handed to every caller, so it can be reused across any number of DataFrames.
 */
object HomeImprovementConstants {

  /**
   * Holds 61 expressions: the 37 also found in the jewellery list, plus 24 size and weight fields.
   * When attributes_struct, or any struct along a path, is null for a row, Spark gives null for
   * that column instead of failing, so every alias still exists for sparse records. Renaming an
   * alias changes the output column name that downstream code reads.
   */
  val HomeImprovementVerticalAttributesStructImportantFields = {
    // The item_dimensions and package_dimensions branches share leaf names such as depth.unit, and
    // the item_ and package_ prefixes keep them apart: dimensions.item_dimensions.depth.unit
    // becomes item_depth_unit and dimensions.package_dimensions.depth.unit becomes
    // package_depth_unit, where dropping the prefix would give two depth_unit columns. Some
    // aliases rename rather than just flatten, for example hd_flag to high_demand_flag,
    // discontinued_by_manufacturer to manufacturer_discontinued, and packaging_type to
    // package_type. The comma after the last element is allowed because the closing parenthesis
    // sits on its own line.
    Seq(
      col("attributes_struct.additional_info").as("additional_info"),
      col("attributes_struct.brand.description").as("brand_description"),
      col("attributes_struct.dimensions.item_dimensions.depth.unit").as("item_depth_unit"),
      col("attributes_struct.dimensions.item_dimensions.depth.value").as("item_depth_value"),
      col("attributes_struct.dimensions.item_dimensions.height.unit").as("item_height_unit"),
      col("attributes_struct.dimensions.item_dimensions.height.value").as("item_height_value"),
      col("attributes_struct.dimensions.item_dimensions.length.unit").as("item_length_unit"),
      col("attributes_struct.dimensions.item_dimensions.length.value").as("item_length_value"),
      col("attributes_struct.dimensions.item_dimensions.net_weight.unit").as("item_net_weight_unit"),
      col("attributes_struct.dimensions.item_dimensions.net_weight.value").as("item_net_weight_value"),
      col("attributes_struct.dimensions.item_dimensions.volume.unit").as("item_volume_unit"),
      col("attributes_struct.dimensions.item_dimensions.volume.value").as("item_volume_value"),
      col("attributes_struct.dimensions.item_dimensions.width.unit").as("item_width_unit"),
      col("attributes_struct.dimensions.item_dimensions.width.value").as("item_width_value"),
      col("attributes_struct.dimensions.package_dimensions.depth.unit").as("package_depth_unit"),
      col("attributes_struct.dimensions.package_dimensions.depth.value").as("package_depth_value"),
      col("attributes_struct.dimensions.package_dimensions.gross_weight.unit").as("package_gross_weight_unit"),
      col("attributes_struct.dimensions.package_dimensions.gross_weight.value").as("package_gross_weight_value"),
      col("attributes_struct.dimensions.package_dimensions.height.unit").as("package_height_unit"),
      col("attributes_struct.dimensions.package_dimensions.height.value").as("package_height_value"),
      col("attributes_struct.dimensions.package_dimensions.length.unit").as("package_length_unit"),
      col("attributes_struct.dimensions.package_dimensions.length.value").as("package_length_value"),
      col("attributes_struct.dimensions.package_dimensions.volumetric_weight.unit").as("package_volumetric_weight_unit"),
      col("attributes_struct.dimensions.package_dimensions.volumetric_weight.value").as("package_volumetric_weight_value"),
      col("attributes_struct.dimensions.package_dimensions.width.unit").as("package_width_unit"),
      col("attributes_struct.dimensions.package_dimensions.width.value").as("package_width_value"),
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
      col("attributes_struct.whats_in_the_box.contents").as("box_contents"),
    )
  }

}
