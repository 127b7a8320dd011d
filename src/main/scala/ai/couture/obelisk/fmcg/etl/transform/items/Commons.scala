package ai.couture.obelisk.fmcg.etl.transform.items

import ai.couture.obelisk.fmcg.etl.TableColumnMaps
import ai.couture.obelisk.fmcg.utils.Commons.{cleanBrandName, extractArticleId, removeSpaceVariants}
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES.{ARTICLE_ID, BRAND_NAME}
import ai.couture.obelisk.Utils.{applyFunction, mapEmptyStringsToNull, removeExtraSpaces}
import ai.couture.obelisk.Utils.selectAndRename
import org.apache.spark.sql.functions.{lower, regexp_replace, trim}
import org.apache.spark.sql.DataFrame

/**
 * Shared item-data cleaning. Empty strings become null only after all string steps, so values that
 * clean down to empty also become null, and distinct then drops rows that cleaning made identical.
 */
object Commons {

  /**
   * cleaned up article master data
   *
   * @param rawDF                        raw article master table data
   * @param rawToProcessedColMap         column name mappings
   * @param removeZeroPrefixFromArticleId <code>true</code> if leading zeros need to be removed from article IDs
   * @return cleaned article-master data
   */
  def transformRawData(rawDF: DataFrame,
                       rawToProcessedColMap: Map[String, String] = TableColumnMaps.ITEM_MASTER_COL_MAP,
                       removeZeroPrefixFromArticleId: Boolean = true): DataFrame = {
    // No-op stage, so the chain keeps one shape when leading zeros on article IDs are kept.
    val identityFn = (e: DataFrame) => e

    // These are the names after selectAndRename, so every later step uses them; the article ID is
    // kept out of lower-casing.
    val processedColumns = rawToProcessedColMap.values.toSeq

    /*
      string column operations are applied first:
      removing surrounding quotes, removing extra spaces, trimming, lower-case.
     */
    rawDF.transform(selectAndRename(rawToProcessedColMap))
      .transform(applyFunction(c => regexp_replace(c, "^\"+|\"+$", ""), processedColumns))
      .transform(applyFunction(c => trim(removeExtraSpaces(c)), processedColumns))
      .transform(applyFunction(lower, processedColumns.filterNot(_ == ARTICLE_ID)))
      .transform(if (removeZeroPrefixFromArticleId) extractArticleId() else identityFn)
      .transform(cleanBrandName())
      .transform(removeSpaceVariants(BRAND_NAME))
      .transform(mapEmptyStringsToNull(processedColumns))
      .distinct()
  }
}
