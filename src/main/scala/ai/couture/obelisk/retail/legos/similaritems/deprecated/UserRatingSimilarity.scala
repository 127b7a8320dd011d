/*
 * Computes item-to-item similarity from user ratings within each similargrouplevel. Ratings become
 * one maximum rating per user, item and week number, and a self-join pairs distinct items rated by
 * the same user in the same week. Each pair gets a weekly cosine score where enough users share
 * it, the scores are averaged over enough weeks, and each item keeps only its best neighbours.
 * doTransformations reads the vars filled by setArguments and load, and save writes the output it
 * sets, so they must run in that order.
 */
package ai.couture.obelisk.retail.legos.similaritems.deprecated

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{avg, col, count, lit, row_number, _}

object UserRatingSimilarity extends ArgumentsSetterUtils with BaseBlocks {

  // READING ARGUMENTS

  var ratingstable: DataFrame = _
  var prodAttrs: DataFrame = _

  var output: DataFrame = _

  /**
   * Thresholds read in setArguments; mindate counts distinct weeks, not calendar dates.
   */
  var minusers: Integer = _
  var topmany: Integer = _
  var mindate: Integer = _

  /**
   * This method extracts all the arguments that are required for the block from arguments
   * variable / config file
   */
  override def setArguments(): Unit = {
    minusers = setArgument("minimum_common_users", default = 50)
    mindate = setArgument("minimum_common_dates", default = 7)
    topmany = setArgument("top_many_items", default = 64)
  }

  /**
   * This method loads the input(s) as Dataframe(s)
   */
  override def load(): Unit = {
    // LOADING INPUTS

    ratingstable = ParquetToDF.getDF(setInputPath(key = "ratings_table"))
      .withColumn("date", weekofyear(col("date")))
      .groupBy("similargrouplevel", "userid", "itemid", "date")
      .agg(max("rating").as("rating"))

    prodAttrs = ParquetToDF.getDF(setInputPath(key = "prod_attributes"))
  }

  /**
   * This method performs all the transformations for the block on the DataFrame(s) and produces
   * a transformed DataFrame.
   */
  override def doTransformations(): Unit = {
    // TRANSFORMING INPUTS

    val ratingsnew = ratingstable.withColumnRenamed("itemid", "similaritemid").withColumnRenamed("rating", "similarrating")

    // Both orders of a pair appear, (a,b) and (b,a). After the load aggregation a user has one row
    // per item and week, so the window count equals the number of users sharing that pair in that
    // week.
    val joinedtable = ratingstable.join(ratingsnew, Seq("userid", "similargrouplevel", "date")).filter(col("itemid") =!= col("similaritemid"))
      .withColumn("count", count("userid").over(Window.partitionBy("similargrouplevel", "itemid", "similaritemid", "date"))).filter(col("count") >= minusers).drop("count")
    val elemstable = joinedtable.withColumn("product", col("rating") * col("similarrating"))
      .withColumn("itemweight", col("rating") * col("rating"))
      .withColumn("similaritemweight", col("similarrating") * col("similarrating"))

    // Worked example: two users rating (a,b) as (3,4) and (4,3) give numerator 24, l2item 25 and
    // l2similar 25, so the score is 24 / (5 × 5) = 0.96.
    val cosinetable = elemstable.groupBy("similargrouplevel", "itemid", "similaritemid", "date")
      .agg(sum("product").as("numerator"), sum("itemweight").as("l2item"), sum("similaritemweight").as("l2similar"))
      .withColumn("similarityscore", col("numerator") / (sqrt("l2item") * sqrt("l2similar")))
      .select("similargrouplevel", "date", "itemid", "similaritemid", "similarityscore")

    // Keeps only pairs that have a score in at least mindate weeks.
    val datelevelfiter = cosinetable
      .withColumn("datecount", count("date").over(Window.partitionBy("similargrouplevel", "itemid", "similaritemid"))).filter(col("datecount") >= mindate).drop("datecount")

    output = datelevelfiter.groupBy("similargrouplevel", "itemid", "similaritemid").agg(avg("similarityscore").as("similarityscore"))

    output = filtertoprank(output)

  }

  /**
   * This method persists the transformed Dataframe to the filesystem
   */
  override def save(): Unit = {
    // SAVING OUTPUT
    DFToParquet.putDF(setOutputPath(key = "latent_recommended_products", default = "Latent_similar_items"), output)
  }

  def filtertoprank(df: org.apache.spark.sql.DataFrame) = {
    // row_number gives distinct ranks, so each item keeps at most topmany neighbours even when
    // scores tie.
    val df_toprank = df.withColumn("rank", row_number() over (Window.partitionBy("similargrouplevel", "itemid").orderBy(col("similarityscore").desc)))
      .filter(col("rank") <= topmany).withColumn("scoretype", lit("LatentCosineSimilarity")).drop("rank")
    df_toprank
  }
}
