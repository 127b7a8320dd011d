package ai.couture.obelisk.retail.legos.conform

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils._
import ai.couture.obelisk.retail.legos.HyperParams.UserBrickInteractions._
import ai.couture.obelisk.retail.legos.BaseBlocksSharded
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

/**
  * This block implements the logic which provides a clean set of UPIs
  * from the given input UPIs data. These cleaning steps are :
  * - Filter interactions where an user interacts with a brick less than `MIN_INTERACTIONS_PER_BRICK`
  * times on a given day
  * - Filter interactions where a user interacted with more than `MIN_BRICKS_INTERACTED_PER_DAY`
  * bricks in a given day
  * - Filter users who have interacted with less than `MIN_BRICKS_INTERACTED` UserLevelBricks
  */
object GetUserBrickInteractions extends ArgumentsSetterUtils with BaseBlocksSharded {

    /**
     * Persisted because every shard joins against this same frame. concat_ws skips nulls, so brick
     * "B1" with style "S2" becomes "B1_S2", and a null style yields just "B1".
     */
    val prodAttributes: DataFrame = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
        .select(SIMILAR_GROUP_LEVEL, ITEM_ID, "styletype")
        .withColumn("brickstyletype",
            concat_ws("_", array(col(SIMILAR_GROUP_LEVEL), col("styletype"))))
        .persist()

    /**
     * One slot per shard index; load fills it, doTransformations replaces it and save writes it,
     * so that order is required.
     */
    val coherentUPIs: Array[DataFrame] = Array.ofDim[DataFrame](shardsCount)

    override def load(i: Int): Unit = {
        val dateTwoMonthsAgo = DateTimeUtil.getOldMonthDate(NUM_PAST_MONTHS)
        // Rows dated on or after the cutoff are kept.
        coherentUPIs(i) = ParquetToDF.getDF(setInputPath("upiCoherentSessionsDaily", taskConfigs) + "_" + sKeys(i))
            .filter(col(DATE) >= dateTwoMonthsAgo)
    }

    override def doTransformations(i: Int): Unit = {
        val w1 = Window.partitionBy(USERID, SIMILAR_GROUP_LEVEL, DATE)
        val w2 = Window.partitionBy(USERID, DATE)

        // The per-brick filter runs first so that dropped bricks do not count toward the daily
        // distinct-brick total.
        coherentUPIs(i) = coherentUPIs(i)
            // check if the above conditions are met and filter
            .withColumn("brickinteractioncount", count(SIMILAR_GROUP_LEVEL) over w1)
            .filter(col("brickinteractioncount") >= MIN_INTERACTIONS_PER_BRICK)
            .drop("brickinteractioncount")
            .withColumn("bricksetcount", size(collect_set(SIMILAR_GROUP_LEVEL) over w2))
            .filter(col("bricksetcount") <= MIN_BRICKS_INTERACTED_PER_DAY)
            // map the brickIds with product attributes
            .join(broadcast(prodAttributes), Seq(SIMILAR_GROUP_LEVEL, ITEM_ID), "inner")
            .groupBy(USERID)
            .agg(collect_set("brickstyletype").as(BRICKSET), // set of bricks which go into building look for the user
                countDistinct(SIMILAR_GROUP_LEVEL).as("distintbricksuserlevel")) // total the bricks a user has interacted with
            // check if the above conditions are met and filter
            .filter(col("distintbricksuserlevel") >= MIN_BRICKS_INTERACTED)
            .drop("distintbricksuserlevel")
    }

    override def save(i: Int): Unit = {
        DFToParquet.putDF(setOutputPath("userBrickInteractions", default = "UserBrickInteractions", taskConfigs) + "_" +
            sKeys(i), coherentUPIs(i))
    }

}
