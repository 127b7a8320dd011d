/*
 * Builds two dashboard CSVs from per-brick LDA topic-model output: one ranks each topic's words by
 * weight, the other lays out each topic's top products as a grid with names and image codes. load
 * fills the shared DataFrame vars from parquet, doTransformations must run next to derive
 * topicWordWeight and prodColRow from them, and save writes those two as CSVs and copies the
 * coherence scores beside them.
 */
package ai.couture.obelisk.retail.usecases.archive.recoanalysis

import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io.{DFToCSV, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.retail.usecases.BaseUseCases
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object AnalyseTextualFashionGroups extends BaseUseCases {

  /**
   * All of these stay null until load runs; topicWordWeight and prodColRow stay null until
   * doTransformations runs.
   */
  var prodImgURLs, prodAttributes, brickDetails, topicWordWeight, prodColRow, topicWordsDistribution, topicDocDistribution: DataFrame = _

  override def load(): Unit = {
    prodImgURLs = ParquetToDF.getDF(PRODUCTS_IMAGE_URLS_PATH).persist()
    prodAttributes = ParquetToDF.getDF(PRODUCTS_PATH).select(STANDARD_COL_NAMES.PRODUCTID, "name")
    brickDetails = ParquetToDF.getDF(BRICK_DETAILS_PATH).select(STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.BRICKNAME)

    topicWordsDistribution = ParquetToDF.getDF(inputPath + "/LDA_Analysis/TopicWordWDistribution").select(STANDARD_COL_NAMES.BRICKID, "topic", "termWeights", "topicWords")
    topicDocDistribution = ParquetToDF.getDF(inputPath + "/LDA_Analysis/TopicDocumentDistribution").withColumnRenamed("topicDistribution", "topics")
  }

  override def doTransformations(): Unit = {

    import org.apache.spark.ml.linalg.Vector

    // group 1 -> dashboard data for topic words

    val combineArr = udf((x: scala.collection.mutable.WrappedArray[String], y: scala.collection.mutable.WrappedArray[Double])
    => x.zip(y))
    val toArray = udf((v: Vector) => v.toArray)

    // Pairs each topic word with its weight by position, then explodes to one row per word.
    // Weights are scaled by 1000, so 0.0123 becomes 12.3.
    val topicWord = topicWordsDistribution.withColumn("temp", combineArr(col("topicWords"), col("termWeights")))
      .withColumn("temp", explode(col("temp")))
      .select(col(STANDARD_COL_NAMES.BRICKID), col("topic"), col("temp._1").as("words"), (col("temp._2") * 1000).as("value"))

    val topicValueWindow = Window.partitionBy(STANDARD_COL_NAMES.BRICKID, "topic").orderBy(desc("value"))
    // wordrank 1 is the heaviest word within a brick and topic. The label turns the zero-based
    // topic index into one-based, so topic 0 becomes "topic1". The left join keeps words whose
    // brick has no details, with null names.
    topicWordWeight = topicWord.withColumn("wordrank", row_number().over(topicValueWindow))
      .withColumn("fashion", concat(lit("topic"), col("topic") + 1))
      .join(broadcast(brickDetails), Seq(STANDARD_COL_NAMES.BRICKID), "left")
      .select(STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.BRICKNAME, "fashion", "words", "value", "wordrank")

    // group 2 -> dashboard data for product images

    val topicWeightWindow = Window.partitionBy(STANDARD_COL_NAMES.BRICKID, "topic").orderBy(desc("weight"))
    // posexplode gives one row per product per topic, and pos + 1 builds labels that match the
    // word dashboard. Rank 1 is the product with the highest weight for that topic in its brick.
    // The result is persisted because the joins below reuse it.
    val distributionData = topicDocDistribution.withColumn("distribution", toArray(col("topics")))
      .select(col(STANDARD_COL_NAMES.BRICKID), col(STANDARD_COL_NAMES.PRODUCTID), posexplode(col("distribution")))
      .withColumn("topic", concat(lit("topic"), col("pos") + 1)).withColumnRenamed("col", "weight")
      .select(STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.PRODUCTID, "topic", "weight")
      .withColumn("rank", row_number().over(topicWeightWindow)).persist()

    // Left joins keep products that have no name or image row; their columns are null.
    val prodNamesUrl = distributionData.join(broadcast(prodAttributes), Seq(STANDARD_COL_NAMES.PRODUCTID), "left")
      .join(broadcast(prodImgURLs), distributionData(STANDARD_COL_NAMES.PRODUCTID) === prodImgURLs("pcode"), "left")
      .select(STANDARD_COL_NAMES.BRICKID, "topic", STANDARD_COL_NAMES.PRODUCTID, "name", "imgcode", "rank")
      .orderBy("topic", "rank")

    // Keeps ranks up to 50 and maps them onto rows of five columns. Rank 7 gives row ceil(1.4) = 2
    // and 7 mod 5 = 2, so P2. Rank 10 gives row 2 with mod 0, which becomes P5.
    val prodColumn = prodNamesUrl.filter(col("rank") <= 50)
      .withColumn("RowInFashion", ceil(col("rank") / 5.0))
      .withColumn("ColNum", col("rank").mod(5)).drop("rank")
      .withColumn("ColNum", when(col("ColNum") === 0, 5).otherwise(col("ColNum")))
      .withColumn("index", concat(lit("P"), col("ColNum")))

    // Pivoting on P1 to P5 with three aggregates yields columns such as P1_ID, P1_N and P1_U, with
    // one product per cell.
    prodColRow = prodColumn.groupBy(STANDARD_COL_NAMES.BRICKID, "topic", "RowInFashion")
      .pivot("index")
      .agg(first(STANDARD_COL_NAMES.PRODUCTID).as("ID"), first("name").as("N"), first("imgcode").as("U"))
      .join(broadcast(brickDetails), Seq(STANDARD_COL_NAMES.BRICKID), "left")
      .select("topic", STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.BRICKNAME,
        "RowInFashion", "P1_ID", "P2_ID", "P3_ID", "P4_ID", "P5_ID", "P1_N", "P2_N", "P3_N", "P4_N", "P5_N", "P1_U", "P2_U", "P3_U", "P4_U", "P5_U")
  }

  override def save(): Unit = {
    // coalesce(1) makes each dashboard a single CSV part file.
    DFToCSV.putDF(outputPath + "/LDA_Analysis_Dashboards/TopicWords", topicWordWeight.coalesce(1))
    DFToCSV.putDF(outputPath + "/LDA_Analysis_Dashboards/TopicProducts", prodColRow.coalesce(1))
    HdfsUtils.copy(outputPath + "/LDA_Analysis/CoherenceScores", outputPath + "/LDA_Analysis_Dashboards/CoherenceScores")
  }

}
