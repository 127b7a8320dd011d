package ai.couture.obelisk.retail.legos.archive.crosssellrecom

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

/**
  * Entrypoint object to generate bricks to recommend
  * This generates a distribution of the brick combinations and task also calculates the brick combination scores
  * Further inputs are taken for no of recommendation needs to be provided for every brick for every brickgroup
  * This generates output recommendations of bricks to highlight for cross sell
  *
  */

object GenerateBricksToRecommend extends ArgumentsSetterUtils with BaseBlocks {

  var bricktotals: DataFrame = _
  var brickpartials: DataFrame = _
  var scoretable: DataFrame = _
  var recombricklist: DataFrame = _
  var brickdetails: DataFrame = _

  var recombrickcount: Int = _

  /**
    * Gets the number of bricks to recommend per brick
    */
  override def setArguments() = {
    recombrickcount = setArgument("bricks_to_recom_count", 5)
  }

  /**
    * Loads inputs of bricktotals, brickpartials and brickdetails
    */
  override def load() = {

    bricktotals = ParquetToDF.getDF(setInputPath("bricktotals"))

    brickpartials =
      ParquetToDF.getDF(setInputPath("brickpartials"))

    brickdetails = ParquetToDF
      .getDF(setInputPath("brickdetails"))
      .select(SIMILAR_GROUP_LEVEL, L1NAME, L2NAME, BRICKNAME)

  }

  /**
	  * Task logic which combines bricktotals and brickpartials data and joins with brickdetails data to enrich to
	  * generate scoretable which has all the data on distribution of brick combinations and task also assigns scores
	  * for brick combination pairs
	  */
  override def doTransformations() = {

    val completetable = bricktotals
      .join(brickpartials, Seq(SIMILAR_GROUP_LEVEL, PRODUCTID))

    val allbrickscores = completetable
      .filter(col(SIMILAR_GROUP_LEVEL) =!= col("sp_brickid"))
      .withColumn("fraction_score", col("sp_count").cast("float") / col("productsum"))
      .groupBy(SIMILAR_GROUP_LEVEL, "sp_brickid")
      .agg(sum("fraction_score").as("brickscore"))

    val topw =
      Window.partitionBy(SIMILAR_GROUP_LEVEL).orderBy(desc("brickscore"))

    recombricklist = allbrickscores
      .withColumn("rank", row_number.over(topw))
      .filter(col("rank") <= recombrickcount)
      .select(SIMILAR_GROUP_LEVEL, "sp_brickid")
      .distinct()

    scoretable = allbrickscores
      .join(brickdetails, SIMILAR_GROUP_LEVEL)
      .join(
        brickdetails
          .withColumnRenamed(SIMILAR_GROUP_LEVEL, "sp_brickid")
          .withColumnRenamed(L1NAME, "sp_l1name")
          .withColumnRenamed(L2NAME, "sp_l2name")
          .withColumnRenamed(BRICKNAME, "sp_brickname"),
        "sp_brickid"
      )

  }

	/**
	  * Saves scoretable as parquet and recombricklist as CSV to output path
	  */
  override def save() =  {

    DFToParquet
      .putDF(
        setOutputPath("scoretable", "scoretable"),
        scoretable
      )

    DFToCSV
      .putDF(setOutputPath("recombricklist", "recombricklist"),
        recombricklist)

  }

}
