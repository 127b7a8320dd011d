package ai.couture.obelisk.fmcg.predict.assortment.recommend.model.ltr

import ai.couture.obelisk.commons.utils.arrayutil.Array1D._
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.types.{ArrayType, IntegerType, LongType}
import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.sql.functions._

object Utils {

  /**
   * Create 'slates' of size 'size' (last slate may be smaller), within each group specified by 'groupCols'.
   * Items within the slate are ordered by 'orderByCol' (descending, nulls last)
   */
  def genRankedSlates(size: Int = 5, groupCols: Array[String], collectCols: Array[String], orderByCol: String)
                     (data: DataFrame): DataFrame = {
    val aggExpr: Array[Column] = collectCols.map(e => collect_list(e) as e)
    // Slate index is (row_number - 1) / size, truncated: with size 5, rows 1 to 5 form slate 0 and
    // rows 6 to 10 form slate 1. groupCols and collectCols must be non-empty because head is
    // taken.
    data
      .withColumn("_row_num", row_number() over Window.partitionBy(groupCols.head, groupCols.tail: _*).orderBy(desc_nulls_last(orderByCol)))
      .withColumn("slate", ((col("_row_num") - lit(1)) / lit(size)).cast(IntegerType))
      .groupBy(groupCols.head, groupCols.tail :+ "slate": _*)
      .agg(aggExpr.head, aggExpr.tail: _*)
  }

  /**
   * Create 'slates' of size 'size' (last slate may be smaller), within each group specified by 'groupCols'.
   * Items in the slate are randomly ordered
   */
  def genRandomSlates(size: Int = 5, groupCols: Array[String], collectCols: Array[String])
                     (data: DataFrame): DataFrame = {
    // Shuffled order differs on every run.
    val aggExpr: Array[Column] = collectCols.map(e => collect_list(e) as e)
    data
      .withColumn("_row_num", row_number() over Window.partitionBy(groupCols.head, groupCols.tail: _*).orderBy(rand()))
      .withColumn("slate", ((col("_row_num") - lit(1)) / lit(size)).cast(IntegerType))
      .groupBy(groupCols.head, groupCols.tail :+ "slate": _*)
      .agg(aggExpr.head, aggExpr.tail: _*)
  }

  /**
   * Pads the 'instance' array column with 'padValue' up to 'sizeValue' elements
   */
  def padInstances(sizeValue: Int, padValue: Int)(data: DataFrame): DataFrame =
    // Builds the padding as text, then parses it back: sizeValue 5, three elements and padValue 0
    // give "0 0 ", which becomes [0, 0] as Longs. A full array gets an empty pad instead.
    data
      .withColumn("_size", size(col("instance")))
      .withColumn(
        "_pad",
        when(col("_size") === sizeValue, lit(null))
          .otherwise(expr(s"repeat('$padValue ', $sizeValue - _size)"))
      )
      .withColumn("_pad", when(col("_pad").isNull, array()).otherwise(split(trim(col("_pad")), " ")))
      .withColumn("_pad", col("_pad").cast(ArrayType(LongType)))
      .withColumn("instance", concatArrayCols[Long].apply(col("instance"), col("_pad")))
      .drop("_size", "_pad")

  /**
   * Adds a row to the dataframe that corresponds to the padValue for the column 'featureName'
   */
  def addPadValueFeatures(featureName: String, padValue: Int)(data: DataFrame): DataFrame = {
    // Fails fast when featureName is not a column.
    require(data.columns.contains(featureName))
    // One row of data with featureName set to padValue is put before the rest. Casting against the
    // original column keeps the type union needs. Empty data adds no row.
    data
      .limit(1)
      .withColumn(featureName, when(lit(true), padValue).otherwise(col(featureName)))
      .union(data)
  }

  def makeSqrtFeat(feat: String, newName: Option[String] = None)(data: DataFrame): DataFrame = {
    val newColName: String = newName.getOrElse(feat + "_sqrt")
    data.withColumn(newColName, sqrt(col(feat)))
  }

  def makeSquaredFeat(feat: String, newName: Option[String] = None)(data: DataFrame): DataFrame = {
    val newColName: String = newName.getOrElse(feat + "_squared")
    data.withColumn(newColName, pow(col(feat), 2))
  }

  /**
   * Predicts multFactor * lag1 where the multiplication factor is stable, otherwise lag12
   */
  def makeHeuristicPrediction(multFactor: String, lag1: String, lag12: String,
                              prediction: String, isUnstable: Option[String] = None)
                             (data: DataFrame): DataFrame = {
    val isUnstableMultFac: String = isUnstable.getOrElse(multFactor + "_is_unstable")
    // A null stability flag makes the negation null, so lag12 is used.
    data.withColumn(
      prediction,
      when(!col(isUnstableMultFac), col(multFactor) * col(lag1))
        .otherwise(col(lag12))
    )
  }

}
