/*
 * Turns interactions into one summed rating per brick, user and product, then trains a separate
 * implicit-feedback ALS model for each brick on string-indexed users and products. Each brick's
 * item factors are mapped back to product ids and written to their own folder; all folders are
 * then read back as one frame. The column setters must be called before getLatentFeatures. The
 * ratings stay cached through the brick loop and are released after it.
 */
package ai.couture.obelisk.commons.ml.customtemplates

import ai.couture.obelisk.commons.io.{DFToParquet, HdfsUtils, ParquetToDF, SparkConfig}
import org.apache.spark.ml.feature.StringIndexer
import org.apache.spark.ml.recommendation.ALS
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, first, lit, sum}

/**
 * Product latent features from implicit feedback, one ALS model per brick. A user's rating of a
 * product is taken once per date (the first row of that date) and summed over the dates.
 */
class LatentFeaturesCouture {
  private var userColumn: String = _
  private var productColumn: String = _
  private var brickColumn: String = _
  private var dateColumn: String = _
  private var ratingColumn: String = _
  private var predictionColumn: String = "features"

  def setUserColumn(userColumn: String): this.type = { this.userColumn = userColumn; this }

  def setProductColumn(productColumn: String): this.type = { this.productColumn = productColumn; this }

  def setBrickColumn(brickColumn: String): this.type = { this.brickColumn = brickColumn; this }

  def setDateColumn(dateColumn: String): this.type = { this.dateColumn = dateColumn; this }

  def setRatingColumn(ratingColumn: String): this.type = { this.ratingColumn = ratingColumn; this }

  def setPredictionColumn(predictionColumn: String): this.type = { this.predictionColumn = predictionColumn; this }

  /**
   * Writes every brick's product factors (product, brick, factors as array<float>) under
   * perBrickPath/brick and returns all of them.
   */
  def getLatentFeatures(interactions: DataFrame, perBrickPath: String): DataFrame = {
    // A user rating one product 3 on one date and 2 on another gets rating 5. Several rows on the
    // same date count once, as whichever row first returns.
    val ratings = interactions
      .groupBy(brickColumn, userColumn, productColumn, dateColumn)
      .agg(first(col(ratingColumn)).cast("float").as("dailyrating"))
      .groupBy(brickColumn, userColumn, productColumn)
      .agg(sum("dailyrating").cast("float").as("rating"))
      .persist()

    // Cleared first so that folders of bricks from an earlier run are not picked up by the final
    // wildcard read.
    HdfsUtils.delete(perBrickPath)
    val bricks = ratings.select(brickColumn).distinct().collect().map(_.get(0).toString)
    bricks.foreach { brick =>
      val brickRatings = ratings.filter(col(brickColumn) === brick)
      // Indexes are fitted per brick, so an index means something only together with that brick's
      // indexer.
      val users = new StringIndexer().setInputCol(userColumn).setOutputCol("userindex").fit(brickRatings)
      val products = new StringIndexer().setInputCol(productColumn).setOutputCol("productindex").fit(brickRatings)
      val indexed = products.transform(users.transform(brickRatings))
      val model = new ALS()
        .setImplicitPrefs(true)
        .setUserCol("userindex")
        .setItemCol("productindex")
        .setRatingCol("rating")
        .fit(indexed)
      val spark = SparkConfig.getSparkSession()
      import spark.implicits._
      // The labels are in index order, so a label's position equals the ALS item id that the join
      // on "id" matches.
      val productIds = products.labelsArray(0).zipWithIndex.toSeq.toDF(productColumn, "id")
      val factors = model.itemFactors
        .join(productIds, "id")
        .select(col(productColumn), lit(brick).as(brickColumn), col("features").as(predictionColumn))
      DFToParquet.putDF(s"$perBrickPath/$brick", factors)
    }
    ratings.unpersist()
    ParquetToDF.getDF(s"$perBrickPath/*")
  }
}
