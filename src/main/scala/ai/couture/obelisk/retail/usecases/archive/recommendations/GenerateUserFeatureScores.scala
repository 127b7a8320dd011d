package ai.couture.obelisk.retail.usecases.archive.recommendations

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{DFToCSV, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.usecases.BaseUseCases
import org.apache.spark.sql.{DataFrame, functions}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, sum}

/**
  * Generates a User - Feature Score (per bricks)
  *
  * Final Output Dataframe (userFeatureInteractions)
  * - userid, L1 Code, L1 Name, Brick id, brick name, feature name, feature value, score
  * - 1,      1,       Men,      1021,      Pants,       jeans,         slim fit,     12.6
  * - 1,      1,       Men,      1021,      Pants,       length,        full,         100
  * - 1,      1,       Men,      1021,      Pants,       Make,          Flying Machine, 45
  */

object GenerateUserFeatureScores extends BaseUseCases {

  var transposedProductKeyAttributes: DataFrame = _
  var userProductInteractions: DataFrame = _
  var productAttributes: DataFrame = _
  var brickDetails: DataFrame = _

  override def load(): Unit = {
    brickDetails = ParquetToDF.getDF(Constants.BRICK_DETAILS_PATH)
      .select(Constants.STANDARD_COL_NAMES.L1CODE, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.BRICKID, Constants.STANDARD_COL_NAMES.BRICKNAME).persist()
    productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_PATH)
    userProductInteractions = ParquetToDF.getDF(s"$inputPath/UserProductInteractionDaily")
      .filter(functions.col(Constants.STANDARD_COL_NAMES.DATE).between("2018-10-01","2018-10-30"))
  }

  override def doTransformations(): Unit = {

    // Names are sorted so that the position posexplode emits matches this array. head fails if
    // product id is the only column.
    val attributesList = productAttributes.columns.filterNot(_ == Constants.STANDARD_COL_NAMES.PRODUCTID).sorted

    // Maps a posexplode position back to its attribute name, so it relies on attributesList
    // keeping the same order used to build the array.
    val udfArrayIndexElement = functions.udf[String, Int](attributesList(_))

    // Every attribute column goes into one array, so all of them must share a common type. Null
    // values are dropped after the explode.
    transposedProductKeyAttributes = productAttributes.select(col(Constants.STANDARD_COL_NAMES.PRODUCTID),
      functions.posexplode(functions.array(attributesList.head, attributesList.tail:_*)))
      .withColumn(Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME, udfArrayIndexElement(col("pos")))
      .drop("pos")
      .withColumnRenamed("col", Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE)
      .filter(col(Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE).isNotNull)
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME, Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE)

    val excludeInteractions = Seq("Return", "RemoveFromCloset", "RemoveFromBag", "Exchange")

    userProductInteractions = userProductInteractions.filter(!col(Constants.STANDARD_COL_NAMES.USERID).startsWith("CT_"))
      .filter(!col(Constants.STANDARD_COL_NAMES.INTERACTIONTYPE).isin(excludeInteractions: _*))

    // Any interaction type other than these four gets a null score, which sum then ignores.
    userProductInteractions = userProductInteractions.withColumn(Constants.STANDARD_COL_NAMES.INTERACTION_SCORE, functions.when(col(Constants.STANDARD_COL_NAMES.INTERACTIONTYPE) === "PDPView", 1)
      .otherwise(functions.when(col(Constants.STANDARD_COL_NAMES.INTERACTIONTYPE) === "AddToCloset", 10)
        .otherwise(functions.when(col(Constants.STANDARD_COL_NAMES.INTERACTIONTYPE) === "AddToBag", 15)
          .otherwise(functions.when(col(Constants.STANDARD_COL_NAMES.INTERACTIONTYPE) === "Checkout", -30)))))

    // A left join keeps interactions whose product has no attributes, with a null attribute name
    // and value.
    userProductInteractions = userProductInteractions.join(transposedProductKeyAttributes, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "left").drop(Constants.STANDARD_COL_NAMES.PRODUCTID)

    // After this step, you will have a data-set which will have the aggregated feature score for each user

    userProductInteractions = userProductInteractions.groupBy(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME, Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE)
      .agg(sum(Constants.STANDARD_COL_NAMES.INTERACTION_SCORE).as(Constants.STANDARD_COL_NAMES.FEATURE_INSCORE), functions.first(Constants.STANDARD_COL_NAMES.BRICKID).as(Constants.STANDARD_COL_NAMES.BRICKID))

    // Scores are divided by the population variance across users for the same feature. For
    // example, scores 10 and 30 give a variance of 100, so they become 0.1 and 0.3. A variance of
    // 0, such as a feature seen by only one user, leaves the score unscaled.
    userProductInteractions = userProductInteractions.withColumn("variances", functions.var_pop(Constants.STANDARD_COL_NAMES.FEATURE_INSCORE).over(Window.partitionBy(Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME, Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE)))
      .withColumn(Constants.STANDARD_COL_NAMES.FEATURE_INSCORE, functions.when(col("variances") === 0, col(Constants.STANDARD_COL_NAMES.FEATURE_INSCORE))
        .otherwise(col(Constants.STANDARD_COL_NAMES.FEATURE_INSCORE)/col("variances"))).drop("variances")

    userProductInteractions = userProductInteractions.join(brickDetails, Seq(Constants.STANDARD_COL_NAMES.BRICKID), "left")

    userProductInteractions.show(false)
  }

  override def save(): Unit = {
    DFToParquet.putDF(s"$outputPath/userFeatureInteractions", userProductInteractions)
    // coalesce(1) writes the CSV as a single part file.
    DFToCSV.putDF(s"$outputPath/userFeatureInteractionsCSV", userProductInteractions.coalesce(1))
  }

}
