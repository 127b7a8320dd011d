package ai.couture.obelisk.retail.legos.similaritems.variant

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.retail.legos.similaritems.Utils
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col

/**
 * This legos filters the candidate data down to the products of a set of variant-ids
 * <br><br>
 * Input(s): <br>
 * <b>product_varint_map</b>: Every product id and the variant-id it belongs to
 * <b>candidate_data</b>: Contains metadata for each products eligible to be in any group
 * <br><br>
 * Output(s): <br>
 * <b>filtered_candidates</b>: Filtered product candidates
 * <br><br>
 * Parameter(s): <br>
 * <b>variants_to_filter</b>: Variant-ids whose products are to be kept
 * <b>join_by</b>: Columns used to match the variant products with the candidates
 * <b>variant_base_path</b>: Entire variant base path to be deleted from the storage
 * <b>delete_base_path</b>: Binary flag indicating if the variant base path has to be deleted or not
 * <br><br>
 * Logic: <br>
 * If the delete flag is set, the variant base path gets deleted from the storage first.
 * The products belonging to the given variant-ids are then taken from the variant mapping,
 * and only the candidates matching them on the join columns are kept.
 */

object FilterProductsByVariant extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir = Utils.setTempDir(getClass)

  /**
   * Unset until setArguments, load and doTransformations have run in that order.
   */
  private var productVariantMap: DataFrame = _
  private var candidatesToFilter: DataFrame = _
  private var filteredCandidates: DataFrame = _
  private var variantsToFilter: Array[String] = _
  private var joinBy: Array[String] = _
  private var variantBasePath: String = _
  private var deleteBaseVariantPath: Boolean = _
  private val VariantId = "variantId"

  /**
   * This function sets the arguments passed in the config
   */
  override def setArguments(): Unit = {
    // The empty default fails the check below, so this parameter must always be configured.
    variantsToFilter = setArgument(
      name = "variants_to_filter",
      default = Array(),
      args = taskConfigs
    )
    joinBy = setArgument(
      name = "join_by",
      default = Array(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
        Constants.STANDARD_COL_NAMES.ITEM_ID),
      args = taskConfigs
    )
    variantBasePath = setArgument(
      name = "variant_base_path",
      default = "",
      args = taskConfigs
    )
    deleteBaseVariantPath = setArgument(
      name = "delete_base_path",
      default = true,
      args = taskConfigs
    )
    require(variantsToFilter.nonEmpty,"Parameter `variantsToFilter` must not be empty.")
    require(variantsToFilter.length == variantsToFilter.distinct.length,"Parameter `variantsToFilter` must have distinct values.")
    require(joinBy.nonEmpty,"Parameter `joinBy` must not be empty.")
    require(joinBy.length == joinBy.distinct.length,"Parameter `joinBy` must have distinct values.")
  }

  /**
   * This function loads argument and input to the object from the drive to perform the operation
   */
  override def load(): Unit = {
    // With the default of true, the variant base path is deleted before any input is read, so the
    // inputs must not sit under it.
    if(deleteBaseVariantPath) HdfsUtils.delete(variantBasePath)
    val productVariantMapPath = setInputPath(
      key = "product_varint_map"
    )
    productVariantMap = ParquetToDF.getDF(
      path = productVariantMapPath
    )
    val candidateDataPath = setInputPath(
      key = "candidate_data"
    )
    candidatesToFilter = ParquetToDF.getDF(
      path = candidateDataPath
    )
  }

  /**
   * This function contains main logic of transformation for the legos
   */
  override def doTransformations(): Unit = {
    // distinct keeps one row per join key, so the inner join keeps each matching candidate once.
    // Without it, a key listed under several variants would duplicate that candidate.
    val filteredProducts = productVariantMap
      .filter(col(VariantId).isin(variantsToFilter:_*))
      .select(joinBy.head, joinBy.tail: _*)
      .distinct()
      .transform(DataFrameUtil.persistToHDFS((tempDir + "filteredProducts")))

    filteredCandidates = candidatesToFilter
      .join(filteredProducts,joinBy.toSeq,"inner")
    // Runs the join eagerly and fails the task when none of the given variants' products are among
    // the candidates.
    assert(!filteredCandidates.rdd.isEmpty(),"Filtered candidates must be non-empty!")
  }

  /**
   * This function saves the legos output to specified location in the drive
   */
  override def save(): Unit = {
    val filteredCandidatePath = setOutputPath(
      key = "filtered_candidates",
      default = "FilteredCandidates"
    )
    DFToParquet
      .putDF(
        path = filteredCandidatePath,
        df = filteredCandidates
      )
    // Cleared only after the output is written, because filteredCandidates is built from the
    // products persisted under tempDir.
    HdfsUtils.delete(tempDir)
  }
}
