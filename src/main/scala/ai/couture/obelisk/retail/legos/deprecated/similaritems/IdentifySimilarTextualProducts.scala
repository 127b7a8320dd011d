/*
 * Scores how alike products' text topics are within each brick. load reads per-product topic
 * distributions into shared state. doTransformations pairs every two distinct products of the same
 * brick, scores each pair with Jensen-Shannon distance and writes one Parquet folder per brick,
 * then reads them all back. save writes that union as one table. The calls must run in the order
 * load, doTransformations, save, since each reads the field the one before it set.
 */
package ai.couture.obelisk.retail.legos.deprecated.similaritems

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, udf}
import smile.math.distance.JensenShannonDistance

object IdentifySimilarTextualProducts extends ArgumentsSetterUtils with BaseBlocks {

  var prodImgURLs, prodAttributes, brickDetails,
  topicDocDistribution, textualSimilarProducts: DataFrame = _

  def load(): Unit = {
    topicDocDistribution = ParquetToDF.getDF(s"${inputPath}/LDA_Analysis/TopicDocumentDistribution")
      .withColumnRenamed("topicDistribution", "topics")
  }

  def doTransformations(): Unit = {

    val jsd = new JensenShannonDistance()
    // The Spark vectors are turned into plain arrays because the distance works on double arrays.
    val JSDistance = udf((v1: Vector, v2: Vector) => jsd.d(v1.toArray, v2.toArray))

    // Clearing the folder first keeps brick folders left by an earlier run out of the wildcard
    // read below.
    HdfsUtils.delete(s"$outputPath/ProductsTextualDistanceBrickWise")
    val bricksList = topicDocDistribution.select(STANDARD_COL_NAMES.ITEM_HIERARCHY).distinct().collect().map(_ (0).toString)

    // Pairwise topic-distribution distances are computed per brick and written to one folder per brick
    bricksList.foreach(brick => {

      val product_dist1 = topicDocDistribution.filter(col(STANDARD_COL_NAMES.ITEM_HIERARCHY) === brick)

      val product_dist2 = product_dist1.withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID)
        .withColumnRenamed("topics", "topics2").drop(STANDARD_COL_NAMES.ITEM_HIERARCHY)

      // Both orders of each pair are kept, so a brick of 3 products gives 6 rows.
      val pCrossP = product_dist1.crossJoin(product_dist2).filter(col(STANDARD_COL_NAMES.ITEM_ID) =!= col(STANDARD_COL_NAMES.SIMILAR_ITEM_ID)).persist()

      val jsdDistance = pCrossP.withColumn("distance", JSDistance(col("topics"), col("topics2"))).select(STANDARD_COL_NAMES.ITEM_HIERARCHY,
        STANDARD_COL_NAMES.ITEM_ID, "topics", STANDARD_COL_NAMES.SIMILAR_ITEM_ID, "topics2", "distance")

      DFToParquet.putDF(s"$outputPath/ProductsTextualDistanceBrickWise/${brick}", jsdDistance)
      pCrossP.unpersist()
    })

    textualSimilarProducts = ParquetToDF.getDF(s"$outputPath/ProductsTextualDistanceBrickWise/*")

  }

  def save(): Unit = {

    DFToParquet.putDF(s"${outputPath}/ProductsTextualDistance", textualSimilarProducts)
  }

}
