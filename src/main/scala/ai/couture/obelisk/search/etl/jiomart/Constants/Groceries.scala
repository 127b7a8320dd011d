/*
 * Holds fixed lists of Spark column expressions that flatten nested fields of grocery catalog rows
 * into top-level snake_case columns. Each entry pairs a dotted path into algolia_facet_struct or
 * attributes_struct with an alias, so passing a list to a select gives one output column per
 * entry, in list order. Infibeam and Hybris each get a facet list and an attribute list, while IT
 * gets only an attribute list. The expressions stay unresolved until a DataFrame uses them, so the
 * input must already have every referenced path, or Spark rejects the select when it analyzes the
 * plan.
 */
package ai.couture.obelisk.search.etl.jiomart.Constants

import org.apache.spark.sql.Column
import org.apache.spark.sql.functions._

/**
 * The object has no methods and no state beyond these sequences, which callers read directly.
 * Scala builds the vals once, the first time the object is touched. The Infibeam attribute list is
 * a var, so each reader gets whatever Seq was last assigned to it, and a reassignment is seen by
 * every later reader in the same JVM. Each Column here is an unresolved expression, so the same
 * Seq can be passed to selects on different DataFrames.
 */
object GroceriesConstants {

  /**
   * Infibeam facet fields, read two levels into algolia_facet_struct: a group struct, then a field
   * inside it. Backticks keep each quoted segment as one field name, so `Item Specification`.`Pack
   * of` reads the field "Pack of" inside the "Item Specification" struct and emits it as
   * item_specification_pack_of. When the group and the field share a name, as in `Color
   * Family`.`Color Family`, the alias drops the repeat and becomes color_family. The "Item
   * Specification" and "Item Specifications" groups are read separately and get different
   * prefixes, so a field found in both, such as Age Group, comes out as two columns. If a group is
   * null for a row, the extracted column is null for that row.
   */
  val GroceriesInfibeamAlgoliaFacetFields: Seq[Column] = Seq(
    col("algolia_facet_struct.`Color Family`.`Color Family`").as("color_family"),
    col("algolia_facet_struct.Features.`Battery Type`").as("battery_type"),
    col("algolia_facet_struct.Fragrance.Fragrance").as("fragrance"),
    col("algolia_facet_struct.`General Information`.`Product Type`").as("general_information_product_type"),
    col("algolia_facet_struct.`Hair Type`.`Hair Type`").as("hair_type"),
    col("algolia_facet_struct.`Item Specification`.`Age Group`").as("item_specification_age_group"),
    col("algolia_facet_struct.`Item Specification`.Fragrance").as("item_specification_fragrance"),
    col("algolia_facet_struct.`Item Specification`.`Manufacturing Process`").as("item_specification_manufacturing_process"),
    col("algolia_facet_struct.`Item Specification`.`Pack of`").as("item_specification_pack_of"),
    col("algolia_facet_struct.`Item Specification`.`Packaging Type`").as("item_specification_packaging_type"),
    col("algolia_facet_struct.`Item Specification`.`Product Form`").as("item_specification_product_form"),
    col("algolia_facet_struct.`Item Specification`.`Product Type`").as("item_specification_product_type"),
    col("algolia_facet_struct.`Item Specification`.`Scalp Type`").as("item_specification_scalp_type"),
    col("algolia_facet_struct.`Item Specification`.`Skin Type`").as("item_specification_skin_type"),
    col("algolia_facet_struct.`Item Specification`.`Suitable For`").as("item_specification_suitable_for"),
    col("algolia_facet_struct.`Item Specification`.`Sun Protection`").as("item_specification_sun_protection"),
    col("algolia_facet_struct.`Item Specification`.`Target Gender`").as("item_specification_target_gender"),
    col("algolia_facet_struct.`Item Specification`.`Used On`").as("item_specification_used_on"),
    col("algolia_facet_struct.`Item Specification`.`Works Effectively On`").as("item_specification_works_effectively_on"),
    col("algolia_facet_struct.`Item Specifications`.`Age Description`").as("item_specifications_age_description"),
    col("algolia_facet_struct.`Item Specifications`.`Age Group`").as("item_specifications_age_group"),
    col("algolia_facet_struct.`Item Specifications`.`Alcohol Free`").as("item_specifications_alcohol_free"),
    col("algolia_facet_struct.`Item Specifications`.`Applied For`").as("item_specifications_applied_for"),
    col("algolia_facet_struct.`Item Specifications`.Color").as("item_specifications_color"),
    col("algolia_facet_struct.`Item Specifications`.Flavor").as("item_specifications_flavor"),
    col("algolia_facet_struct.`Item Specifications`.Flavour").as("item_specifications_flavour"),
    col("algolia_facet_struct.`Item Specifications`.`Floss Type`").as("item_specifications_floss_type"),
    col("algolia_facet_struct.`Item Specifications`.Fluorodine").as("item_specifications_fluorodine"),
    col("algolia_facet_struct.`Item Specifications`.`Hair Type`").as("item_specifications_hair_type"),
    col("algolia_facet_struct.`Item Specifications`.Material").as("item_specifications_material"),
    col("algolia_facet_struct.`Item Specifications`.`Maxiumum Age UOM`").as("item_specifications_maximum_age_uom"),
    col("algolia_facet_struct.`Item Specifications`.`Minimum Age UOM`").as("item_specifications_minimum_age_uom"),
    col("algolia_facet_struct.`Item Specifications`.`Net Quantity`").as("item_specifications_net_quantity"),
    col("algolia_facet_struct.`Item Specifications`.Organic").as("item_specifications_organic"),
    col("algolia_facet_struct.`Item Specifications`.`Packaging Type`").as("item_specifications_packaging_type"),
    col("algolia_facet_struct.`Item Specifications`.`Product Form`").as("item_specifications_product_form"),
    col("algolia_facet_struct.`Item Specifications`.`Product Type`").as("item_specifications_product_type"),
    col("algolia_facet_struct.`Item Specifications`.Reusable").as("item_specifications_reusable"),
    col("algolia_facet_struct.`Item Specifications`.`Scalp Type`").as("item_specifications_scalp_type"),
    col("algolia_facet_struct.`Item Specifications`.`Target Gender`").as("item_specifications_target_gender"),
    col("algolia_facet_struct.`Item Specifications`.`Teeth Wipe Flavor`").as("item_specifications_teeth_wipe_flavor"),
    col("algolia_facet_struct.`Item Specifications`.`Toothbrush Sanitizer Type`").as("item_specifications_toothbrush_sanitizer_type"),
    col("algolia_facet_struct.`Item Specifications`.Types").as("item_specifications_types"),
    col("algolia_facet_struct.`Item Specifications`.`Units Per Pack`").as("item_specifications_units_per_pack"),
    col("algolia_facet_struct.`Pack Type`.`Pack Type`").as("pack_type"),
    col("algolia_facet_struct.`Skin Type`.`Skin Type`").as("skin_type"),
    col("algolia_facet_struct.Specification.`Age Group`").as("specification_age_group"),
    col("algolia_facet_struct.Specification.`Finish Type`").as("specification_finish_type"),
    col("algolia_facet_struct.Specification.`Ideal Usage`").as("specification_ideal_usage"),
    col("algolia_facet_struct.Specification.`Sun Protection`").as("specification_sun_protection"),
    col("algolia_facet_struct.Specification.`Target Gender`").as("specification_target_gender"),
    col("algolia_facet_struct.Specification.`Used On`").as("specification_used_on"),
    col("algolia_facet_struct.`Unit Weight`.`Unit Weight`").as("unit_weight")
  )

  /**
   * Infibeam attribute fields, read up to six levels into attributes_struct and mostly named after
   * their leaf. Dimension paths become paired unit and value columns, so
   * dimensions.item_dimensions.depth.unit and .value give item_depth_unit and item_depth_value.
   * Some leaves are renamed rather than copied: hd_flag becomes high_demand_flag,
   * discontinued_by_manufacturer becomes manufacturer_discontinued, packaging_type becomes
   * package_type, and the whats_in_the_box fields become box_components_count and box_contents.
   * Entries such as specifications, key_features and measure take whatever sits at that path as a
   * single column, with no flattening. Because this is a var, a caller can swap the whole Seq at
   * runtime, but code that already holds the earlier Seq keeps using it.
   */
  var GroceriesVerticalInfibeamCatalogSourceAttributesStructImportantFields: Seq[Column] = Seq(
    col("attributes_struct.additional_info").as("additional_info"),
    col("attributes_struct.brand.description").as("brand_description"),
    col("attributes_struct.classification.category").as("classification_category"),
    col("attributes_struct.classification.others.product_group.id").as("product_group_id"),
    col("attributes_struct.classification.others.product_group.name").as("product_group_name"),
    col("attributes_struct.combo_variants").as("combo_variants"),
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

  /**
   * Hybris facet list with a single column, operation_mode. It is read from the Operation Mode
   * field inside the `Kettle Usage Details` facet group.
   */
  val GroceriesHybrisAlgoliaFacetFields: Seq[Column] =
    // Prepending onto Nil builds a List, which satisfies the declared Seq[Column] type. To add
    // another facet, prepend a further Column with :: ahead of this one. That puts the new facet
    // first in select order.
    col("algolia_facet_struct.`Kettle Usage Details`.`Operation Mode`").as("operation_mode") :: Nil

  /**
   * Hybris attributes are mostly flat: each entry lifts a direct child of attributes_struct and
   * keeps its name, so attributes_struct.mrp becomes mrp. Only package_dimension and
   * item_dimension are nested, and their fields take a prefix instead, so
   * package_dimension.height_uom becomes package_height_uom. That naming differs from the Infibeam
   * list, which emits package_height_unit and package_height_value for a path of the same shape.
   * hd_flag also keeps its name here but becomes high_demand_flag in the Infibeam list. Columns
   * from the two lists therefore line up by name only after the names are mapped.
   */
  val GroceriesVerticalHybrisCatalogSourceAttributesStructImportantFields: Seq[Column] = Seq(
    col("attributes_struct.advertisable").as("advertisable"),
    col("attributes_struct.back_to_back").as("back_to_back"),
    col("attributes_struct.bajaj_finserv_enabled").as("bajaj_finserv_enabled"),
    col("attributes_struct.brand_code").as("brand_code"),
    col("attributes_struct.brand_name").as("brand_name"),
    col("attributes_struct.code").as("code"),
    col("attributes_struct.brick_code").as("brick_code"),
    col("attributes_struct.brick_description").as("brick_description"),
    col("attributes_struct.category").as("category"),
    col("attributes_struct.master_category_code").as("master_category_code"),
    col("attributes_struct.strategic_business_unit").as("strategic_business_unit"),
    col("attributes_struct.deal").as("deal"),
    col("attributes_struct.deal_price_limit").as("deal_price_limit"),
    col("attributes_struct.mrp").as("mrp"),
    col("attributes_struct.offer_price").as("offer_price"),
    col("attributes_struct.description").as("description"),
    col("attributes_struct.summary").as("summary"),
    col("attributes_struct.ean").as("ean"),
    col("attributes_struct.keywords").as("keywords"),
    col("attributes_struct.end_of_life_date").as("end_of_life_date"),
    col("attributes_struct.offline_date").as("offline_date"),
    col("attributes_struct.online_date").as("online_date"),
    col("attributes_struct.feature_groups").as("feature_groups"),
    col("attributes_struct.hazmat").as("hazmat"),
    col("attributes_struct.hd_flag").as("hd_flag"),
    col("attributes_struct.mode_of_transport").as("mode_of_transport"),
    col("attributes_struct.multi_box").as("multi_box"),
    col("attributes_struct.package_count").as("package_count"),
    col("attributes_struct.package_dimension.height").as("package_height"),
    col("attributes_struct.package_dimension.height_uom").as("package_height_uom"),
    col("attributes_struct.package_dimension.length").as("package_length"),
    col("attributes_struct.package_dimension.length_uom").as("package_length_uom"),
    col("attributes_struct.package_dimension.weight").as("package_weight"),
    col("attributes_struct.package_dimension.weight_uom").as("package_weight_uom"),
    col("attributes_struct.package_dimension.width").as("package_width"),
    col("attributes_struct.package_dimension.width_uom").as("package_width_uom"),
    col("attributes_struct.package_quantity").as("package_quantity"),
    col("attributes_struct.item_dimension.height").as("item_height"),
    col("attributes_struct.item_dimension.height_uom").as("item_height_uom"),
    col("attributes_struct.item_dimension.length").as("item_length"),
    col("attributes_struct.item_dimension.length_uom").as("item_length_uom"),
    col("attributes_struct.item_dimension.weight").as("item_weight"),
    col("attributes_struct.item_dimension.weight_uom").as("item_weight_uom"),
    col("attributes_struct.item_dimension.width").as("item_width"),
    col("attributes_struct.item_dimension.width_uom").as("item_width_uom"),
    col("attributes_struct.cod").as("cod"),
    col("attributes_struct.free_shippable").as("free_shippable"),
    col("attributes_struct.giftwrap_available").as("giftwrap_available"),
    col("attributes_struct.header_product").as("header_product"),
    col("attributes_struct.installation_required").as("installation_required"),
    col("attributes_struct.pay_at_store").as("pay_at_store"),
    col("attributes_struct.pick_at_store").as("pick_at_store"),
    col("attributes_struct.pre_order_enabled").as("pre_order_enabled"),
    col("attributes_struct.return_pickup_available").as("return_pickup_available"),
    col("attributes_struct.ship_from_store").as("ship_from_store"),
    col("attributes_struct.transactable").as("transactable"),
    col("attributes_struct.hsn_sac_code").as("hsn_sac_code"),
    col("attributes_struct.imei_required").as("imei_required"),
    col("attributes_struct.imei_validation_required").as("imei_validation_required"),
    col("attributes_struct.is_tradein").as("is_tradein"),
    col("attributes_struct.jio_device_imeivalidation_required").as("jio_device_imeivalidation_required"),
    col("attributes_struct.linked_message_code").as("linked_message_code"),
    col("attributes_struct.manufacturer_code").as("manufacturer_code"),
    col("attributes_struct.manufacturer_name").as("manufacturer_name"),
    col("attributes_struct.manufacturer_part_number").as("manufacturer_part_number"),
    col("attributes_struct.media_urls").as("media_urls"),
    col("attributes_struct.max_order_qty").as("max_order_qty"),
    col("attributes_struct.name").as("name"),
    col("attributes_struct.pos_msg").as("pos_msg"),
    col("attributes_struct.product_family").as("product_family"),
    col("attributes_struct.product_order_limit").as("product_order_limit"),
    col("attributes_struct.product_return_window").as("product_return_window"),
    col("attributes_struct.references").as("references"),
    col("attributes_struct.return_window").as("return_window"),
    col("attributes_struct.sales_tree").as("sales_tree"),
    col("attributes_struct.searchable").as("searchable"),
    col("attributes_struct.serialized").as("serialized"),
    col("attributes_struct.site_code").as("site_code"),
    col("attributes_struct.status").as("status"),
    col("attributes_struct.tenure_for_bajaj_finserv").as("tenure_for_bajaj_finserv"),
    col("attributes_struct.total_serial_numbers").as("total_serial_numbers"),
    col("attributes_struct.type").as("type"),
    col("attributes_struct.uom").as("uom"),
    col("attributes_struct.warranty").as("warranty"),
    col("attributes_struct.warranty_description").as("warranty_description"),
    col("attributes_struct.percentage_for_loyalty_points").as("percentage_for_loyalty_points"),
    col("attributes_struct.btb_replenish_time_days").as("btb_replenish_time_days")
  )

  /**
   * The IT attribute list mixes fully flattened leaves with whole subtrees kept as one column. For
   * example, brand.external_references.urls.logo_url becomes brand_logo_url and tax.cgst becomes
   * cgst. manufacture_product_info and vertical_specific_product_info, which the Infibeam list
   * splits into separate fields, are selected here as single columns. The product_availablity
   * dates drop their parent and come out as start_date, launch_date and end_date. The
   * whats_in_the_box fields give components_count and contents, without the box_ prefix the
   * Infibeam list adds. Each path segment is matched against the input schema as written, when
   * Spark resolves the select.
   */
  val GroceriesVerticalITCatalogSourceAttributesStructImportantFields: Seq[Column] = Seq(
    col("attributes_struct.additional_info").as("additional_info"),
    col("attributes_struct.approval_date").as("approval_date"),
    col("attributes_struct.article_code").as("article_code"),
    col("attributes_struct.article_source").as("article_source"),
    col("attributes_struct.brand.code").as("brand_code"),
    col("attributes_struct.brand.description").as("brand_description"),
    col("attributes_struct.brand.external_references.urls.image_url").as("brand_image_url"),
    col("attributes_struct.brand.external_references.urls.logo_url").as("brand_logo_url"),
    col("attributes_struct.brand.external_references.urls.url").as("brand_url"),
    col("attributes_struct.brand.id").as("brand_id"),
    col("attributes_struct.brand.name").as("brand_name"),
    col("attributes_struct.brand.status").as("brand_status"),
    col("attributes_struct.buying_options.payment.allowed_payment_options").as("allowed_payment_options"),
    col("attributes_struct.buying_options.payment.is_sodexo_eligible").as("is_sodexo_eligible"),
    col("attributes_struct.catalog_version").as("catalog_version"),
    col("attributes_struct.data_format").as("data_format"),
    col("attributes_struct.description.main").as("description_main"),
    col("attributes_struct.disclaimers").as("disclaimers"),
    col("attributes_struct.discovery.product_keywords").as("product_keywords"),
    col("attributes_struct.discovery.seo.keywords").as("seo_keywords"),
    col("attributes_struct.family.description").as("family_description"),
    col("attributes_struct.family.id").as("family_id"),
    col("attributes_struct.family.name").as("family_name"),
    col("attributes_struct.id").as("id"),
    col("attributes_struct.importer").as("importer"),
    col("attributes_struct.is_rrl_exclusive").as("is_rrl_exclusive"),
    col("attributes_struct.key_features").as("key_features"),
    col("attributes_struct.manufacture_product_info").as("manufacture_product_info"),
    col("attributes_struct.manufacturer").as("manufacturer"),
    col("attributes_struct.marketed_by").as("marketed_by"),
    col("attributes_struct.measure").as("measure"),
    col("attributes_struct.product_availablity.end_date").as("end_date"),
    col("attributes_struct.product_availablity.launch_date").as("launch_date"),
    col("attributes_struct.product_availablity.start_date").as("start_date"),
    col("attributes_struct.product_code").as("product_code"),
    col("attributes_struct.returns").as("returns"),
    col("attributes_struct.snippet").as("snippet"),
    col("attributes_struct.source_debug").as("source_debug"),
    col("attributes_struct.source_id").as("source_id"),
    col("attributes_struct.specifications").as("specifications"),
    col("attributes_struct.status").as("status"),
    col("attributes_struct.tags").as("tags"),
    col("attributes_struct.tax.cgst").as("cgst"),
    col("attributes_struct.tax.hsn").as("hsn"),
    col("attributes_struct.tax.igst").as("igst"),
    col("attributes_struct.tax.sgst").as("sgst"),
    col("attributes_struct.title").as("title"),
    col("attributes_struct.type").as("type"),
    col("attributes_struct.uom_for_price_compare").as("uom_for_price_compare"),
    col("attributes_struct.variants").as("variants"),
    col("attributes_struct.vertical_specific_product_info").as("vertical_specific_product_info"),
    col("attributes_struct.video_url").as("video_url"),
    col("attributes_struct.whats_in_the_box.components_count").as("components_count"),
    col("attributes_struct.whats_in_the_box.contents").as("contents")
  )
}
