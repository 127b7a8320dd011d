package ai.couture.obelisk.search.etl.jiomart.Constants

import org.apache.spark.sql.Column

/**
 * Select list for the sports, toys and luggage vertical. Its records share the home improvement
 * attributes_struct layout, item and package dimensions included (luggage and equipment sizes).
 */
object SportsToysLuggageConstants {

  val SportsToysLuggageVerticalAttributesStructImportantFields: Seq[Column] =
    HomeImprovementConstants.HomeImprovementVerticalAttributesStructImportantFields
}
