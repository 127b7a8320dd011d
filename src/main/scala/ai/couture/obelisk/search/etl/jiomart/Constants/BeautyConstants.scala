/*
 * Holds two fixed lists of Spark Column expressions that turn nested struct fields of a product
 * row into flat, snake_case top-level columns. One list reads facet values from
 * algolia_facet_struct and mostly falls back between a general and a General key through coalesce.
 * The other reads plain paths under attributes_struct. Both are unresolved expressions built once,
 * when the object is first used. They bind to a schema only when passed to a select on a
 * DataFrame, and analysis fails there if any path they name is absent from that schema.
 */
package ai.couture.obelisk.search.etl.jiomart.Constants

import org.apache.spark.sql.functions.col
import org.apache.spark.sql.Column
import org.apache.spark.sql.functions._

/**
 * Stateless holder: the two sequences are immutable vals, so the same Column objects can be reused
 * in selects over any number of DataFrames.
 */
object BeautyConstants {

  /**
   * Each coalesce yields the first non-null of its two paths, so the lowercase general key wins
   * whenever both hold a value. For example, if general.Benefits is null and General.Benefits is
   * "Hydrating", benefits becomes "Hydrating"; if both are null the result is null. Both paths in
   * a coalesce must resolve against the input schema for the expression to analyse. Fragrance
   * Application is read only from the general key, with no fallback. Field names containing
   * spaces, such as Hair Type, are used exactly as the source struct spells them.
   */
  val BeautyVerticalAlgoliaFacetFields: Seq[Column] = Seq(
    coalesce(col("algolia_facet_struct.general.Benefits"), col("algolia_facet_struct.General.Benefits")).as("benefits"),
    coalesce(col("algolia_facet_struct.general.Fragrance"), col("algolia_facet_struct.General.Fragrance")).as("fragrance"),
    col("algolia_facet_struct.general.Fragrance Application").as("fragrance_application"),
    coalesce(col("algolia_facet_struct.general.Hair Concern"), col("algolia_facet_struct.General.Hair Concern")).as("hair_concern"),
    coalesce(col("algolia_facet_struct.general.Hair Type"), col("algolia_facet_struct.General.Hair Type")).as("hair_type"),
    coalesce(col("algolia_facet_struct.general.Make up Finish"), col("algolia_facet_struct.General.Make up Finish")).as("make_up_finish"),
    coalesce(col("algolia_facet_struct.general.Product Characteristic"), col("algolia_facet_struct.General.Product Characteristic")).as("product_characteristic"),
    coalesce(col("algolia_facet_struct.general.Skin Concern"), col("algolia_facet_struct.General.Skin Concern")).as("skin_concern"),
    coalesce(col("algolia_facet_struct.general.Skin Tone"), col("algolia_facet_struct.General.Skin Tone")).as("skin_tone"),
    coalesce(col("algolia_facet_struct.general.Skin Type"), col("algolia_facet_struct.General.Skin Type")).as("skin_type")
  )

  /**
   * Selecting this sequence flattens attributes_struct and its nested groups into one column per
   * entry, named by the alias. Source paths such as additionalInformation, dimensions,
   * genericDetails and seoContent must match the input schema character for character, including
   * their existing spelling. Only the alias on the right is free to rename. Changing an alias
   * renames the output column that later steps will see.
   */
  val BeautyVerticalAttributesStructImportantFields: Seq[Column] = Seq(
    col("attributes_struct.activeStatus").as("active_status"),
    col("attributes_struct.additionalInformation.directionsToUse").as("directions_to_use"),
    col("attributes_struct.additionalInformation.guaranteesOrWarranties").as("guarantees_or_warranties"),
    col("attributes_struct.additionalInformation.ingredients").as("ingredients"),
    col("attributes_struct.additionalInformation.netQty").as("net_qty"),
    col("attributes_struct.additionalInformation.nutritionInfo").as("nutrition_info"),
    col("attributes_struct.additionalInformation.productsInsideKit").as("products_inside_kit"),
    col("attributes_struct.additionalInformation.safetyPrecaution").as("safety_precaution"),
    col("attributes_struct.additionalInformation.shelfLife").as("shelf_life"),
    col("attributes_struct.additionalInformation.unitsInKit").as("units_in_kit"),
    col("attributes_struct.additionalInformation.vegOrNonVeg").as("veg_or_non_veg"),
    col("attributes_struct.boxQty").as("box_qty"),
    col("attributes_struct.cimisCateogryDetails.cimsCategoryName").as("cims_category_name"),
    col("attributes_struct.cimisCateogryDetails.cimsClassification").as("cims_classification"),
    col("attributes_struct.cimisCateogryDetails.cimsSubCategoryName").as("cims_subcategory_name"),
    col("attributes_struct.dimensions.productHeight").as("product_height"),
    col("attributes_struct.dimensions.productLength").as("product_length"),
    col("attributes_struct.dimensions.productRating").as("product_rating"),
    col("attributes_struct.dimensions.productSize").as("product_size"),
    col("attributes_struct.dimensions.productWeight").as("product_weight"),
    col("attributes_struct.dimensions.productWidth").as("product_width"),
    col("attributes_struct.dosage").as("dosage"),
    col("attributes_struct.dosageUnit").as("dosage_unit"),
    col("attributes_struct.genericDetails.genericDosage").as("generic_dosage"),
    col("attributes_struct.genericDetails.genericName").as("generic_name"),
    col("attributes_struct.genericDetails.genericNameWithDosage").as("generic_name_with_dosage"),
    col("attributes_struct.itemContent").as("item_content"),
    col("attributes_struct.itemType").as("item_type"),
    col("attributes_struct.manufactureDetails").as("manufacture_details"),
    col("attributes_struct.marketerDetails").as("marketer_details"),
    col("attributes_struct.onlineSaleStatus").as("online_sale_status"),
    col("attributes_struct.packSize").as("pack_size"),
    col("attributes_struct.packSizeUnit").as("pack_size_unit"),
    col("attributes_struct.packageType").as("package_type"),
    col("attributes_struct.productCategory").as("product_category"),
    col("attributes_struct.productImageUrl").as("product_image_url"),
    col("attributes_struct.productVariant").as("product_variant"),
    col("attributes_struct.requestBy").as("request_by"),
    col("attributes_struct.searchKeys").as("search_keys"),
    col("attributes_struct.searchVisibility").as("search_visibility"),
    col("attributes_struct.seoContent.seoMetaDescription").as("seo_meta_description"),
    col("attributes_struct.seoContent.seoMetaKeywords").as("seo_meta_keywords"),
    col("attributes_struct.seoContent.seoTittle").as("seo_title"),
    col("attributes_struct.unitCount").as("unit_count"),
    col("attributes_struct.unitSaleFlag").as("unit_sale_flag"),
    col("attributes_struct.verticalSpecification").as("vertical_specification")
  )
}
