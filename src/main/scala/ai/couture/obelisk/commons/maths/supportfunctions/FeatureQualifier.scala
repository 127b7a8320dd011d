package ai.couture.obelisk.commons.maths.supportfunctions

import org.apache.spark.sql.functions.{col, count, countDistinct, when}
import org.apache.spark.sql.DataFrame

object FeatureQualifier {

  /**
   * Shared by every caller of this object and unset until the setters run, so getKeyFeatures needs
   * all three setters called first.
   */
  private var idColumn,brickColumn,featureKeyColumn,featureValueColumn:String = _
  val ATTRIBUTE_EXISTENCE_RATIO = 0.15
  val MAX_DISTINCT_ATTRIBUTES_FRACTION = 0.90
  val MIN_DISTINCT_ATTRIBUTES_FRACTION = 0.05

  /**
   * The item identifier column that is present in the data frame.
   * @param id item identifier column name
   * @return this object
   */
  def setItemColumn(id:String): this.type ={

    this.idColumn = id

    this

  }

  /**
   * The brick column that is to be considered in the data frame
   * @param brick brick column name
   * @return this object
   */
  def setBrickColumn(brick:String): this.type ={
    this.brickColumn = brick
    this
  }

  /**
   * The feature key and feature value column names that are to be considered
   * @param featureKey feature key column name
   * @param featureValue feature value column name
   * @return this object
   */
  def setFeaturesColumn(featureKey: String,featureValue: String): this.type ={

    this.featureKeyColumn = featureKey
    this.featureValueColumn = featureValue

    this
  }

  /**
   * This is to get the valid key attributes of the item set as defined by the rule book.
   * RB1 : The number of distinct values of the attribute K should not be greater than 90% of the number of values of K in the brick.
   * RB2 : The attribute K should exist in at least 15% of the items in the brick.
   *
   * @param df data frame with brick, item, feature key and feature value columns
   * @return the brick and feature key pairs that pass the rules
   */
  def getKeyFeatures(df: DataFrame): DataFrame = {

    /**
     * To calculate the number of items in a brick
     */
    val brickLevelNumberOfItems = df.groupBy(brickColumn)
      .agg(countDistinct(idColumn).as("itemcount"))

    // RB1 compares distinct values with the non-null row count of the key, not with the item
    // count. For example, 95 distinct values over 100 rows is above 90 and drops the key. RB2 asks
    // for at least 15% of the brick's distinct items. With 200 items, the key needs at least 30
    // rows.
    df.groupBy(brickColumn, featureKeyColumn)
      .agg(countDistinct(featureValueColumn).as("distinctcount"), count(featureValueColumn).as("count"))
      .join(brickLevelNumberOfItems, brickColumn)
      .withColumn("isGood",
        //here we define the rulebook for filtering
        when(col("distinctcount") > (col("count") * MAX_DISTINCT_ATTRIBUTES_FRACTION), 0) /*apply RB1*/
          .when(col("count") < col("itemcount") * ATTRIBUTE_EXISTENCE_RATIO, 0) // apply RB2
          .otherwise(1))
      .filter(col("isGood") === 1).select(brickColumn, featureKeyColumn)

  }

}
