package ai.couture.obelisk.retail.legos.archive.crosssellrecom

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.DataFrame

/**
 * ::MetaDataStart::
 * id: calculateExpectedCrossSellTrain
 * slug: calculate-expected-values-cross-sell-train
 * name: CalculateExpected
 * description: computes expected support for association
 *   a. this block requires 4 files all_user_count,
 *   b. all_item_count
 *   c. all_similar_count
 *   d. actual_counts
 * category: model
 * tags: ["cross-sell-retail","cross-sell-train"]
 * inputs:
 *   - name: all_user_count
 *     label: all_user_count
 *     help: "User count purchased same/similar items"
 *     schema: { type: "data-file", "fileType":["parquet"]  }
 *     validation:
 *       required: true
 *   - name: all_item_count
 *     label: all_item_count
 *     help: "Total distinct user count by item"
 *     schema: { type: "data-file",  "fileType":["parquet"]  }
 *     validation:
 *       required: true
 *   - name: all_similar_count
 *     label: all_similar_count
 *     help: "Total distinct user count by Similar item"
 *     schema: { type: "data-file",  "fileType":["parquet"]  }
 *     validation:
 *       required: true
 *   - name: actual_counts
 *     label: actual_counts
 *     help: "Actual Support from Association"
 *     schema: { type: "data-file",  "fileType":["parquet"]  }
 *     validation:
 *       required: true
 * outputs:
 *   - name: expected_values
 *     label: expected_values
 *     help: "Expected Support for Asociation"
 *     schema: { type: "data-folder",  "fileType":["parquet"]  }
 * parameters:
 *   - name: task_configs
 *     label: Task configs for each block to object path mapping
 *     help:  Task configs for each block to object path mapping
 *     schema: { "type":"string", "subtype":"textarea" }
 *     validation:
 *       required: true
 * ::MetaDataEnd::
 */
object CalculateExpected extends ArgumentsSetterUtils  with BaseBlocks {

  /**
   * These stay null until load runs, so load must precede doTransformations, and doTransformations
   * must precede save.
   */
  var allusercount:DataFrame=_
  var itemusercount:DataFrame=_
  var similarusercount:DataFrame=_
  var actual:DataFrame=_
  var expected:DataFrame=_

  override def load(): Unit = {
    // All four inputs must share the SIMILAR_GROUP_LEVEL and sp_brickid key columns used in the
    // joins.
    allusercount = ParquetToDF.getDF(setInputPath("all_user_count",taskConfigs))
    itemusercount = ParquetToDF.getDF(setInputPath("all_item_count",taskConfigs))
    similarusercount = ParquetToDF.getDF(setInputPath("all_similar_count",taskConfigs))
    actual = ParquetToDF.getDF(setInputPath("actual_counts",taskConfigs))
  }

  override def doTransformations(): Unit = {
    // Expected count = similaritemusercount * itemusercount / brickallusers; e.g. 40 * 50 / 1000 =
    // 2.0 users. Inner joins drop any pair missing from a count table, and a zero brickallusers
    // gives null when Spark's ANSI mode is off. Narrowing actual to its keys first means none of
    // its other columns can clash with the joined count names.
    expected = actual
      .select(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,STANDARD_COL_NAMES.PRODUCTID,"sp_brickid","sp_productid")
      .join(itemusercount, Seq(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "sp_brickid", STANDARD_COL_NAMES.PRODUCTID))
      .join(similarusercount, Seq(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "sp_brickid", "sp_productid"))
      .join(allusercount, Seq(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "sp_brickid"))
      .withColumn("expectedcount", col("similaritemusercount") * col("itemusercount") / col("brickallusers"))
      .select(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.PRODUCTID, "sp_brickid", "sp_productid", "expectedcount")
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("expected_values","expected_values",taskConfigs),expected)
  }
}
