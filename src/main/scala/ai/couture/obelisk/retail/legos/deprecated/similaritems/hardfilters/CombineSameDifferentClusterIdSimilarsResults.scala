/*
 * Merges each item's same-cluster and different-cluster similars into one scored list. load splits
 * the input rows by scoretype and ranks the different-cluster rows by score. doTransformations
 * then lifts same-cluster scores so that none falls below the best different-cluster score, and
 * tops up short same-cluster lists to 64 entries with the best-ranked different-cluster rows.
 * Items that have only different-cluster rows are passed through whole. All frames live in shared
 * object vars, so load, doTransformations and save must run in that order.
 */
package ai.couture.obelisk.retail.legos.deprecated.similaritems.hardfilters

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object CombineSameDifferentClusterIdSimilarsResults extends ArgumentsSetterUtils with BaseBlocks {

    var similarsDF, sameClusterSimilarsDF, differentClusterSimilarsDF, sameClusterBrickIDDF: DataFrame = _
    var minScoresSameClusterSimilarsDF, maxScoresDifferentClusterSimilarsDF, minMaxDF: DataFrame = _
    var finalDF, uniqueDifferentClusterItemIds, uniqueSameClusterItemIds, reqDifferentSimilarsDF: DataFrame = _

    var embeddingColumnName: String = _
    var tempDir: String = _
    var smallerBricksBool = 0
    var reqBricksList, largerBricks, reqItemsList, uniqueItemIdsInDifferentNotInSame = Array[String]()
    var metrics_list: Seq[(String, Int)] = Seq()

    override def load(): Unit = {
        similarsDF = ParquetToDF.getDF(setInputPath("similars_path", taskConfigs))
        sameClusterSimilarsDF = similarsDF.filter(col("scoretype").contains("same"))
        // Rank 1 is the highest-scoring different-cluster similar within each group level and
        // item; the top-up step uses it later.
        differentClusterSimilarsDF = similarsDF.filter(col("scoretype").contains("different"))
            .withColumn("rank", row_number().over(Window.partitionBy(col("similargrouplevel"), col("itemid")).orderBy(desc("similarityscore"))))

        uniqueSameClusterItemIds = sameClusterSimilarsDF.select(col(STANDARD_COL_NAMES.ITEM_ID).as("same_cluster_itemid")).distinct()
        uniqueDifferentClusterItemIds = differentClusterSimilarsDF.select(col(STANDARD_COL_NAMES.ITEM_ID).as("different_cluster_itemid")).distinct()
        // An outer join followed by a filter on a null same-cluster id keeps only the items that
        // appear solely in different-cluster rows. These ids are collected to the driver.
        uniqueItemIdsInDifferentNotInSame = uniqueDifferentClusterItemIds.join(uniqueSameClusterItemIds, col("same_cluster_itemid") === col("different_cluster_itemid"), "outer")
            .filter(col("same_cluster_itemid").isNull)
            .select( "different_cluster_itemid").distinct().collect().map(x => x.getString(0))
        // These rows are appended unchanged in finalDF, so such items keep their whole
        // different-cluster list.
        reqDifferentSimilarsDF = differentClusterSimilarsDF.filter(col(STANDARD_COL_NAMES.ITEM_ID).isin(uniqueItemIdsInDifferentNotInSame: _*))
    }


    override def doTransformations(): Unit = {
        val windowSpec = Window.partitionBy(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.ITEM_ID).orderBy("similarityscore")

        sameClusterBrickIDDF = sameClusterSimilarsDF.groupBy(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.ITEM_ID)
            .count()

        // An item qualifies if it has at most 64 same-cluster similars at any group level.
        // Different-cluster rows of other items are dropped on the next line.
        reqItemsList = sameClusterBrickIDDF.filter(col("count") <= 64)
            .select(STANDARD_COL_NAMES.ITEM_ID)
            .distinct()
            .collect()
            .map(x => x.getString(0))
        differentClusterSimilarsDF = differentClusterSimilarsDF.filter(col(STANDARD_COL_NAMES.ITEM_ID).isin(reqItemsList: _*))

        minScoresSameClusterSimilarsDF = sameClusterSimilarsDF
            .filter(col(STANDARD_COL_NAMES.ITEM_ID).isin(reqItemsList: _*))
            .groupBy(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.ITEM_ID)
            .agg(min(col("similarityscore")).as("minScoreSameCluster"))
        maxScoresDifferentClusterSimilarsDF = differentClusterSimilarsDF
            .groupBy(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.ITEM_ID)
            .agg(max(col("similarityscore")).as("maxScoreDifferentCluster"))

        // The left join followed by the not-null filter keeps only group/item pairs that have both
        // same-cluster and different-cluster scores.
        minMaxDF = minScoresSameClusterSimilarsDF.join(maxScoresDifferentClusterSimilarsDF, Seq(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.ITEM_ID), "left")
            .filter(col("maxScoreDifferentCluster").isNotNull)
        // For example, a same-cluster minimum of 0.6 and a different-cluster maximum of 0.8 give
        // 0.2. Pairs already ordered, with a difference of zero or less, are dropped.
        minMaxDF = minMaxDF.withColumn("diff_min_max", col("maxScoreDifferentCluster") - col("minScoreSameCluster"))
            .filter(col("diff_min_max") > 0)

        // The na.fill(0) call zeroes nulls in every numeric column, not only diff_min_max. Pairs
        // without a shift therefore get 0 and keep their scores.
        sameClusterSimilarsDF = sameClusterSimilarsDF.join(minMaxDF.select(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.ITEM_ID, "diff_min_max")
            , Seq(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.ITEM_ID), "left")
            .na.fill(0)
        // In the example, every same-cluster score rises by 0.2, so the lowest one reaches 0.8,
        // level with the best different-cluster score.
        sameClusterSimilarsDF = sameClusterSimilarsDF.withColumn("similarityscore",col("similarityscore") + col("diff_min_max"))
            .drop("diff_min_max")

        // For example, 50 same-cluster similars need 14 more. Pairs with 64 or more need none and
        // are removed.
        sameClusterBrickIDDF = sameClusterBrickIDDF.withColumn("req_num_items",
            when(col("count") < 64, lit(64) - col("count")).otherwise(lit(0))
        ).filter(col("req_num_items") > 0)

        // Pairs with no req_num_items get null from the left join and fail the rank filter. Only
        // pairs short of 64 keep their top-ranked different-cluster rows.
        differentClusterSimilarsDF = differentClusterSimilarsDF.join(sameClusterBrickIDDF.select(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.ITEM_ID, "req_num_items")
            , Seq(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.ITEM_ID), "left")
            .filter(col("rank") <= col("req_num_items"))

        // Union matches columns by position, so both frames are first selected in
        // sameClusterSimilarsDF's column order. This also drops rank and req_num_items.
        finalDF = sameClusterSimilarsDF.union(differentClusterSimilarsDF.select(sameClusterSimilarsDF.columns.head, sameClusterSimilarsDF.columns.tail: _*))
            .union(reqDifferentSimilarsDF.select(sameClusterSimilarsDF.columns.head, sameClusterSimilarsDF.columns.tail: _*))
    }

    override def save(): Unit = {
        // Writes the combined similars to the configured save_path output.
        DFToParquet.putDF(setOutputPath("save_path", "imageSimilarsOutputAfterConsiderationOfSameDifferent",taskConfigs), finalDF)
    }


}
