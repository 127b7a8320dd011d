package ai.couture.obelisk.search.etl.jiomart.Constants

import org.apache.spark.sql.Column

/**
 * Select list for the wellness vertical. Its records come from the same pharmacy catalogue as the
 * beauty vertical (dosage, generic details, CIMS categories), so the flattened attributes_struct
 * fields are the beauty ones.
 */
object WellnessConstants {

  val WellnessVerticalAttributesStructImportantFields: Seq[Column] =
    BeautyConstants.BeautyVerticalAttributesStructImportantFields
}
