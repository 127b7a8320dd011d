/*
 * Holds three fixed lists of Spark column expressions that flatten nested catalog structs into
 * top-level columns with snake_case names. One list reads the facet struct under
 * algolia_facet_struct; the other two read attributes_struct, one for each catalog source. Each
 * entry follows a dotted path down the struct and renames the leaf, so a select over a list yields
 * one flat column per entry, in list order. The expressions are unresolved until used on a
 * DataFrame, so a path missing from that frame's schema fails only when the select is analysed,
 * not when this object loads.
 */
package ai.couture.obelisk.search.etl.jiomart.Constants

import org.apache.spark.sql.Column
import org.apache.spark.sql.functions.col

/**
 * Shares no state and runs no logic beyond building the lists. Every entry is created once, when
 * the object is first touched. The two attributes_struct lists use the same alias for the same
 * path, so downstream code can read matching field names from either source. Paths are
 * case-sensitive only as far as the Spark session's analyser makes them. A struct along a path
 * that is null yields a null value in the output column rather than an error.
 */
object HomeAndKitchenConstants {

  /**
   * Seven facet columns, all read from the `Item Specifications` struct. The backticks are needed
   * because those field names contain spaces and parentheses, which the dotted path syntax would
   * otherwise split or reject. Each alias replaces the awkward name with a plain one; for example
   * `Size (Length in Cm)` becomes size_length_cm and `No of Wheels` becomes no_of_wheels. The
   * value is built as a List but typed as Seq, so callers can rely only on Seq operations.
   */
  val HomeAndKitchenVerticalInfibeamCatalogSourceAlgoliaFacetFields: Seq[Column] = List(
    col("algolia_facet_struct.`Item Specifications`.Color").as("color"),
    col("algolia_facet_struct.`Item Specifications`.Material").as("material"),
    col("algolia_facet_struct.`Item Specifications`.`No of Wheels`").as("no_of_wheels"),
    col("algolia_facet_struct.`Item Specifications`.`Product Type`").as("product_type"),
    col("algolia_facet_struct.`Item Specifications`.`Size (Length in Cm)`").as("size_length_cm"),
    col("algolia_facet_struct.`Item Specifications`.`Type of Luggage`").as("type_of_luggage"),
    col("algolia_facet_struct.`Item Specifications`.`Water Resistant`").as("water_resistant")
  )

  /**
   * Sixty-eight attribute columns for the Infibeam catalog source. Many leaves share a name such
   * as unit or value, so every alias carries its parent path as a prefix. For example,
   * dimensions.package_dimensions.gross_weight.value becomes package_gross_weight_value. This
   * keeps the aliases unique, since flattening would otherwise create several columns called
   * value. Whole sub-structs such as specifications, additional_info and key_features are kept as
   * single columns and are not expanded further.
   */
  val HomeAndKitchenVerticalInfibeamCatalogSourceAttributesStructImportantFields: Seq[Column] = Seq(
    col("attributes_struct.additional_info").as("additional_info"),
    col("attributes_struct.brand.description").as("brand_description"),
    col("attributes_struct.classification.category").as("classification_category"),
    col("attributes_struct.classification.others.product_group.id").as("product_group_id"),
    col("attributes_struct.classification.others.product_group.name").as("product_group_name"),
    col("attributes_struct.compliance.safety.instructions").as("safety_instructions"),
    col("attributes_struct.compliance.safety.rating").as("safety_rating"),
    col("attributes_struct.compliance.safety.warning").as("safety_warning"),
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
    col("attributes_struct.product_code").as("product_code"),
    col("attributes_struct.seller_product_code").as("seller_product_code"),
    col("attributes_struct.key_features").as("key_features"),
    col("attributes_struct.manufacture_product_info.cold_storage").as("cold_storage"),
    col("attributes_struct.manufacture_product_info.discontinued_by_manufacturer").as("manufacturer_discontinued"),
    col("attributes_struct.manufacture_product_info.installation.assembled_by").as("installation_assembled_by"),
    col("attributes_struct.manufacture_product_info.installation.assembly_required").as("installation_assembly_required"),
    col("attributes_struct.manufacture_product_info.is_adult_product").as("is_adult_product"),
    col("attributes_struct.manufacture_product_info.logistics_info.article_type.is_fragile").as("is_fragile"),
    col("attributes_struct.manufacture_product_info.logistics_info.article_type.is_hazmat").as("is_hazmat"),
    col("attributes_struct.manufacture_product_info.logistics_info.article_type.is_liquid").as("is_liquid"),
    col("attributes_struct.manufacture_product_info.logistics_info.hd_flag").as("hd_flag"),
    col("attributes_struct.manufacture_product_info.logistics_info.mode_of_transport").as("mode_of_transport"),
    col("attributes_struct.manufacture_product_info.logistics_info.package_label").as("package_label"),
    col("attributes_struct.manufacture_product_info.model").as("product_model"),
    col("attributes_struct.manufacture_product_info.packaging_type").as("packaging_type"),
    col("attributes_struct.manufacture_product_info.part_number").as("part_number"),
    col("attributes_struct.manufacture_product_info.warranty.allowed").as("warranty_allowed"),
    col("attributes_struct.manufacture_product_info.warranty.description").as("warranty_description"),
    col("attributes_struct.manufacture_product_info.warranty.window").as("warranty_window"),
    col("attributes_struct.manufacture_product_info.warranty.window_time_unit").as("warranty_window_time_unit"),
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
/**
 * Same paths and aliases as the Infibeam list, in the same order, but with six entries left out:
 * brand_description, safety_rating, safety_warning, seller_product_code and the two installation
 * fields. That leaves sixty-two columns. Code that unions or compares the outputs of the two lists
 * therefore has to allow for those missing columns. The value is declared with var, so other code
 * can assign a new list. Any select that reads it gets whatever was last assigned.
 */
var HomeAndKitchenVerticalITCatalogSourceAttributesStructImportantFields: Seq[Column] = Seq(
  col("attributes_struct.additional_info").as("additional_info"),
  col("attributes_struct.classification.category").as("classification_category"),
  col("attributes_struct.classification.others.product_group.id").as("product_group_id"),
  col("attributes_struct.classification.others.product_group.name").as("product_group_name"),
  col("attributes_struct.compliance.safety.instructions").as("safety_instructions"),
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
  col("attributes_struct.product_code").as("product_code"),
  col("attributes_struct.key_features").as("key_features"),
  col("attributes_struct.manufacture_product_info.cold_storage").as("cold_storage"),
  col("attributes_struct.manufacture_product_info.discontinued_by_manufacturer").as("manufacturer_discontinued"),
  col("attributes_struct.manufacture_product_info.is_adult_product").as("is_adult_product"),
  col("attributes_struct.manufacture_product_info.logistics_info.article_type.is_fragile").as("is_fragile"),
  col("attributes_struct.manufacture_product_info.logistics_info.article_type.is_hazmat").as("is_hazmat"),
  col("attributes_struct.manufacture_product_info.logistics_info.article_type.is_liquid").as("is_liquid"),
  col("attributes_struct.manufacture_product_info.logistics_info.hd_flag").as("hd_flag"),
  col("attributes_struct.manufacture_product_info.logistics_info.mode_of_transport").as("mode_of_transport"),
  col("attributes_struct.manufacture_product_info.logistics_info.package_label").as("package_label"),
  col("attributes_struct.manufacture_product_info.model").as("product_model"),
  col("attributes_struct.manufacture_product_info.packaging_type").as("packaging_type"),
  col("attributes_struct.manufacture_product_info.part_number").as("part_number"),
  col("attributes_struct.manufacture_product_info.warranty.allowed").as("warranty_allowed"),
  col("attributes_struct.manufacture_product_info.warranty.description").as("warranty_description"),
  col("attributes_struct.manufacture_product_info.warranty.window").as("warranty_window"),
  col("attributes_struct.manufacture_product_info.warranty.window_time_unit").as("warranty_window_time_unit"),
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
