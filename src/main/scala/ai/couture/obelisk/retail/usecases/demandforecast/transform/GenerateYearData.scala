/*
 * Builds weekly and quarterly demand totals per product attribute value from checkout
 * interactions. The steps run in order: setArguments fills the date range, load reads the sources,
 * doTransformations builds finalDF and save writes it as Parquet. Each load step fills a shared
 * field that a later step reads, so skipping or reordering a step leaves a later one reading an
 * unset field. Each interaction row is joined to its product attributes and fanned out into one
 * row per attribute, summed, then enriched with brick names and location columns.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.transform

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.PRODUCTID
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.functions.{
  array,
  broadcast,
  col,
  explode,
  lit,
  lower,
  quarter,
  struct,
  sum,
  to_date,
  weekofyear,
  when
}
import org.apache.spark.sql.DataFrame

import scala.reflect.runtime.universe.typeTag

object GenerateYearData extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Both bounds are inclusive and are compared against the parsed date column in load, so they
   * must already be set by setArguments.
   */
  var startDate: String = _
  var endDate: String = _

  var interaction: DataFrame = _
  var productAttributes: DataFrame = _
  var brickDetail: DataFrame = _
  var stateZone: DataFrame = _
  var pincodeCity: DataFrame = _

  var completeDF: DataFrame = _
  var explodedDF: DataFrame = _
  var finalDF: DataFrame = _

  var url = "jdbc:postgresql://db.example:5432/fastfashiondb?user=<db-user>&password=<db-password>"
  var tableName = "analysis"
  var saveMode = "overwrite"

  override def setArguments(): Unit = {
    startDate = setArgument("startDate", "")(typeTag[String], taskConfigs)
    endDate = setArgument("endDate", "")(typeTag[String], taskConfigs)
  }

  override def load(): Unit = {
    // DateTime is parsed into date, replacing the source date column. Price is cast to string so
    // it can share the attributevalue field with the text attributes.
    interaction = ParquetToDF
      .getDF(setInputPath("interactionDBPath", taskConfigs))
      .select(
        "DateTime",
        PRODUCTID,
        "quantity",
        "price",
        "pincode",
        "date",
        "size"
      )
      .withColumn(
        "date",
        to_date(col("DateTime"), "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
      )
      .withColumn("price", col("price").cast("string"))
      .filter(
        col("date") >= startDate &&
          col("date") <= endDate
      )
      .filter(col("event").===("Checkout"))

    // Renamed to productid so the inner join in doTransformations can match interaction rows on
    // that column.
    productAttributes = ParquetToDF
      .getDF(setInputPath("productAttributePath", taskConfigs))
      .select(
        "itemid",
        "similargrouplevel",
        "colorfamily",
        "fabrictype",
        "materialtype",
        "pattern",
        "sleevelength",
        "brandname",
        "occasion"
      )
      .withColumnRenamed("itemid", "productid")

    brickDetail = ParquetToDF
      .getDF(setInputPath("brickDetailPath", taskConfigs))
      .select("similargrouplevel", "l1name", "l2name", "brickname")

    stateZone = CSVToDF
      .getDF(setInputPath("stateZoneMappingPath", taskConfigs))
      .withColumn("state", lower(col("state")))

    // States are lower-cased on both sides before the inner join, so a pincode row whose state has
    // no zone entry is dropped.
    pincodeCity = CSVToDF
      .getDF(setInputPath("pincodeCityMappingPath", taskConfigs))
      .withColumnRenamed("City", "city")
      .withColumnRenamed("DistrictsName", "districtsName")
      .withColumnRenamed("State", "state")
      .withColumn("state", lower(col("state")))
      .join(stateZone, "state")
  }

  override def doTransformations(): Unit = {
    // This is an inner join, so interactions for products without an attribute row are dropped.
    completeDF = interaction
      .join(
        productAttributes,
        "productid"
      )

    // One (attributename, attributevalue) struct per attribute, exploded into rows below
    val attributeStructs = array(
      struct(
        lit("price").alias("attributename"),
        col("price").alias("attributevalue")
      ),
      struct(
        lit("size").alias("attributename"),
        col("size").alias("attributevalue")
      ),
      struct(
        lit("colorfamily").alias("attributename"),
        col("colorfamily").alias("attributevalue")
      ),
      struct(
        lit("fabrictype").alias("attributename"),
        col("fabrictype").alias("attributevalue")
      ),
      struct(
        lit("materialtype").alias("attributename"),
        col("materialtype").alias("attributevalue")
      ),
      struct(
        lit("pattern").alias("attributename"),
        col("pattern").alias("attributevalue")
      ),
      struct(
        lit("sleevelength").alias("attributename"),
        col("sleevelength").alias("attributevalue")
      ),
      struct(
        lit("brandname").alias("attributename"),
        col("brandname").alias("attributevalue")
      ),
      struct(
        lit("occasion").alias("attributename"),
        col("occasion").alias("attributevalue")
      )
    )

    // Each joined row becomes nine rows, one per attribute struct, and each copy keeps the full
    // quantity.
    explodedDF = completeDF
      .withColumn("attributes", explode(attributeStructs))
      .select(
        "date",
        "productid",
        "similargrouplevel",
        "attributes.attributename",
        "attributes.attributevalue",
        "pincode",
        "quantity"
      )

    // Quantities are summed per date, group, attribute value and pincode. For example, two red
    // checkouts on one date and pincode with quantities 2 and 3 give one colorfamily=red row with
    // quantity 5. Null pincodes become -1 before the left join, and na.drop then removes every row
    // with any null, including rows whose pincode found no city.
    finalDF = explodedDF
      .groupBy(
        "date",
        "similargrouplevel",
        "attributename",
        "attributevalue",
        "pincode"
      )
      .agg(sum("quantity").as("quantity"))
      .join(
        broadcast(brickDetail),
        "similargrouplevel"
      )
      .withColumn("date", to_date(col("date"), "yyyy-MM-dd"))
      .withColumn("week_of_year", weekofyear(col("date")))
      .withColumn("quarter_of_year", quarter(col("date")))
      .drop("date")
      .withColumn(
        "pincode",
        when(col("pincode").isNull, -1).otherwise(col("pincode"))
      )
      .join(broadcast(pincodeCity), Seq("pincode"), "left")
      .na
      .drop()
  }

  /**
   * The output path is resolved from the resultPath config with an empty default, and finalDF is
   * written there.
   */
  override def save(): Unit = {
    DFToParquet
      .putDF(setOutputPath("resultPath", "", taskConfigs), finalDF)
  }
}
