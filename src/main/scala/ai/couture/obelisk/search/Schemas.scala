/*
 * Spark SQL schemas for nested columns, most of them arrays of (attribute_value, attribute_name)
 * structs whose value is typed Int, Float or Long. The case classes repeat a schema's field names,
 * types and order, so rows can be read as typed objects. All members are plain, unchanging
 * definitions with no shared state.
 */
package ai.couture.obelisk.search

import org.apache.spark.sql.types._

object Schemas {

  case class categorySchemaClass(count: Int, name: String)

  val categorySchema = ArrayType(StructType(List(
    StructField("count", IntegerType),
    StructField("name", StringType))
  ))

  case class categorySchemaIntClass(attribute_value: Int, attribute_name: String)

  val categorySchemaInt = ArrayType(StructType(List(
    StructField("attribute_value", IntegerType),
    StructField("attribute_name", StringType))
  ))

  case class categorySchemaFloatClass(attribute_value: Float, attribute_name: String)

  /**
   * The float struct is declared on its own so it can be the element type of categorySchemaFloat,
   * which fills both fields of combinedCategories.
   */
  val categoryStructFloat = StructType(List(
    StructField("attribute_value", FloatType),
    StructField("attribute_name", StringType))
  )

  val categorySchemaFloat = ArrayType(categoryStructFloat)

  /**
   * Spark names a Scala Tuple2's fields "_1" and "_2", so this struct lines up with a pair of
   * float arrays.
   */
  val combinedCategories = StructType(List(
    StructField("_1", categorySchemaFloat),
    StructField("_2", categorySchemaFloat))
  )

  /**
   * Three fields with attribute_score between value and name, so the two-field case classes here
   * do not match it.
   */
  val entitiesSchema = ArrayType(StructType(
    List(
      StructField("attribute_value", FloatType),
      StructField("attribute_score", FloatType),
      StructField("attribute_name", StringType))
  ))

  case class synonymsSchemaIntClass(attribute_value: Int, attribute_name: String)

  val synonymsSchemaInt = ArrayType(StructType(List(
    StructField("attribute_value", IntegerType),
    StructField("attribute_name", StringType))
  ))

  case class synonymsSchemaFloatClass(attribute_value: Float, attribute_name: String)

  val synonymsSchemaFloat = ArrayType(StructType(List(
    StructField("attribute_value", FloatType),
    StructField("attribute_name", StringType))
  ))

  val synonymsSchemaLong = ArrayType(StructType(List(
    StructField("attribute_value", LongType),
    StructField("attribute_name", StringType))
  ))

  /**
   * Same structure as categorySchemaInt and synonymsSchemaInt, so an array of the same element
   * type fits all three.
   */
  val storeBrandMappingSchema = ArrayType(StructType(List(
    StructField("attribute_value", IntegerType),
    StructField("attribute_name", StringType))
  ))

  /**
   * hard_filters and weighted_preferences map each string key to lists of string lists, while
   * categories maps to a flat string list.
   */
  val intentSchema = StructType(List(
    StructField("hard_filters", MapType(StringType, ArrayType(ArrayType(StringType)))),
    StructField("weighted_preferences", MapType(StringType, ArrayType(ArrayType(StringType)))),
    StructField("open_tokens", ArrayType(StringType)),
    StructField("tagged", ArrayType(ArrayType(StringType))),
    StructField("categories", MapType(StringType, ArrayType(StringType)))
  ))

  val expansionSchema = StructType(List(
    StructField("totalcount", IntegerType),
    StructField("attributeexpansion",
      ArrayType(StructType(List(
        StructField("productcount", IntegerType),
        StructField("attributevalue", StringType)
      ))))
  ))

  /**
   * Has no matching StructType in this object; Spark encodes the Seq field as an array of strings.
   */
  case class phraseKeyReplacementClass(oldPhraseKey: String, oldPhrase: String, newPhraseKeys: Seq[String])
}
