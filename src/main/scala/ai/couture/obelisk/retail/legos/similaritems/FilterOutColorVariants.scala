package ai.couture.obelisk.retail.legos.similaritems

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{ITEM_ID, RANK, SIMILAR_GROUP_LEVEL, SIMILAR_ITEM_ID}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{asc_nulls_last, col, lit, row_number, split, when}

/** This object is intended to do the postprocessing required to move the color variants to the end of
  * the ranked similars recommendations and re-rank them.
  * It requires the {{{ranked_similars_output}}} and generates the
  * {{{filtered_out_color_variants}}}.
  *
  */

object FilterOutColorVariants extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir = Utils.setTempDir(this.getClass)

  private var rankedSimilarsOutput: DataFrame = _
  private var filteredOutput: DataFrame = _
  private var appendColorVariants: Boolean = _
  private var overwriteInput: Boolean = _
  private var rankedSimilarsPath: String = _

  /**
    * Specific implementation of setArguments for each task.
    * To get the value of arguments, each task need to call setArguments function of
    * argument Utils class (which setArguments needs to be called here)
    */
  override def setArguments(): Unit = {
    appendColorVariants = setArgument("append_color_variants_at_end", true)
    overwriteInput = setArgument("overwrite_input", false)
    rankedSimilarsPath = setInputPath("ranked_similars_output", taskConfigs)
  }

  /**
    * Copies the ranked similars output to a temp dir and loads it into a dataframe.
    */
  def load(): Unit = {
    // The input is copied first so that save can overwrite the original path while the lazily read
    // dataframe still reads from the copy.
    HdfsUtils.copy(rankedSimilarsPath, tempDir + "rankedSimilarsPath")
    rankedSimilarsOutput = ParquetToDF.getDF(tempDir + "rankedSimilarsPath")
  }

  /**
    * This function contains the actual data transformations logic for the task.
    */
  def doTransformations(): Unit = {
    // The base id is the part of the id before the first underscore
    val getBaseId: Column => Column = (x: Column) => split(x, "_").getItem(0)

    // Non-variants (partition 1) come before color variants (partition 2), and the old rank is
    // kept within each. If ranks 1, 2, 3 have rank 1 as a variant, they become 3, 1, 2.
    val rankWindow = Window
      .partitionBy(SIMILAR_GROUP_LEVEL, ITEM_ID, "mapped_store")
      .orderBy(asc_nulls_last("colorVariantPartition"), asc_nulls_last(RANK))

    // Ids split on "_", so "A_red" and "A_blue" count as variants. A null id makes the comparison
    // null, so the row falls into partition 1.
    filteredOutput =
      if (!appendColorVariants) rankedSimilarsOutput
      else rankedSimilarsOutput
        .withColumn("isColorVariant", getBaseId(col(ITEM_ID)) === getBaseId(col(SIMILAR_ITEM_ID)))
        .withColumn(
          "colorVariantPartition",
          when(col("isColorVariant") === true, lit(2))
            .otherwise(lit(1))
        )
        .withColumn(RANK, row_number().over(rankWindow))
        .drop("isColorVariant", "colorVariantPartition")
  }

  /**
    * The write function materializes the dataframe by saving it in a location.
    */
  def save(): Unit = {
    val outPath =
      if (overwriteInput) rankedSimilarsPath
      else setOutputPath("filtered_out_color_variants", "FilteredOutColorVariants", taskConfigs)
    DFToParquet.putDF(outPath, filteredOutput)

    // This must stay after putDF, because filteredOutput is only computed during the write and
    // reads from this copy.
    HdfsUtils.delete(tempDir)
  }

}
