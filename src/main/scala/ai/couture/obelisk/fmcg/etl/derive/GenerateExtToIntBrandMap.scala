/*
 * Builds a Spark mapping from external brand names to internal brand names. load fills the mutable
 * DataFrame fields from two manually curated CSV mappings and from the distinct brand names in the
 * internal and external parquet metadata. doTransformations then expands every brand into variants
 * and pairs internal and external brands that share any variant. It also adds the manual pairs
 * whose brands found no such match. Intermediate results go under a per-class temp directory,
 * which save deletes after writing the result, so the calls must run as load, doTransformations,
 * save.
 */
package ai.couture.obelisk.fmcg.etl.derive

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.DataFrameUtil.persistToHDFS
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.fmcg.utils.Commons.{cleanBrandName, getColumns, setTempDir}
import org.apache.spark.sql.{DataFrame, functions}
import org.apache.spark.sql.functions.{col, lit, regexp_replace, trim, when}
import org.apache.spark.sql.types.IntegerType

object GenerateExtToIntBrandMap extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir = setTempDir(this.getClass)
  /**
   * These fields stay unset until load assigns the inputs and doTransformations assigns
   * extToIntBrandMapping.
   */
  private var manuallyMappedTopBrands, manuallyMappedVariantBrands, intBrandMeta, extBrandMeta, extToIntBrandMapping: DataFrame = _
  /**
   * Name of the variant column, which is the join key between internal and external brands.
   */
  private val BRAND_NAME_VARIANT = STANDARD_COL_NAMES.BRAND_NAME + "_variant"

  override def setArguments(): Unit = {}

  def load(): Unit = {
    manuallyMappedTopBrands = CSVToDF.getDF(setInputPath("manually_mapped_top_brands")(taskConfigs))
      .transform(cleanBrandName(STANDARD_COL_NAMES.INT_BRAND_NAME))
      .transform(cleanBrandName(STANDARD_COL_NAMES.EXT_BRAND_NAME))
      .select(STANDARD_COL_NAMES.INT_BRAND_NAME, STANDARD_COL_NAMES.EXT_BRAND_NAME)

    manuallyMappedVariantBrands = CSVToDF.getDF(setInputPath("manually_mapped_variant_brands")(taskConfigs))
      .transform(cleanBrandName(STANDARD_COL_NAMES.INT_BRAND_NAME))
      .transform(cleanBrandName(STANDARD_COL_NAMES.EXT_BRAND_NAME))
      .select(STANDARD_COL_NAMES.INT_BRAND_NAME, STANDARD_COL_NAMES.EXT_BRAND_NAME)

    // isin on a null SBU gives null, and filter drops those rows as well as the three excluded
    // categories; na.drop after distinct removes null brand names.
    intBrandMeta = ParquetToDF.getDF(setInputPath("int_brand_meta")(taskConfigs))
      .transform(getColumns(STANDARD_COL_NAMES.SBU))
      .filter(!col(STANDARD_COL_NAMES.SBU).isin("livesmart fashion", "fruits", "vegetables"))
      .select(STANDARD_COL_NAMES.BRAND_NAME)
      .distinct()
      .na.drop()

    extBrandMeta = ParquetToDF.getDF(setInputPath("ext_brand_meta")(taskConfigs))
      .select(STANDARD_COL_NAMES.BRAND_NAME)
      .distinct()
      .na.drop()

  }

  def doTransformations(): Unit = {
    val intBrandMetaVariants = intBrandMeta.transform(creatBrandVariants)

    val intBrandPath = tempDir + "int_brand_number_variants"
    val intBrandVariants = intBrandMetaVariants.transform(persistToHDFS(intBrandPath))

    val extBrandMetaVariants = extBrandMeta.transform(creatBrandVariants)
    val extBrandPath = tempDir + "ext_brand_number_variants"
    val extBrandVariants = extBrandMetaVariants.transform(persistToHDFS(extBrandPath))

    // A pair matches when any variant of one name equals any variant of the other. For example,
    // internal "coca cola" yields the no-space variant "cocacola", which equals the identity
    // variant of external "cocacola".
    val mappedBrandsEqVariants = intBrandVariants.join(extBrandVariants, Seq(BRAND_NAME_VARIANT))
      .select(
        intBrandVariants(STANDARD_COL_NAMES.BRAND_NAME).as(STANDARD_COL_NAMES.INT_BRAND_NAME),
        extBrandVariants(STANDARD_COL_NAMES.BRAND_NAME).as(STANDARD_COL_NAMES.EXT_BRAND_NAME)
      ).distinct()
    val mappedEqPath = tempDir + "mappedBrandsEqVariants"
    val mappedBrandsEqVariantsFinal = mappedBrandsEqVariants.transform(persistToHDFS(mappedEqPath))

    // Manual mappings are only kept for brands not already matched through variants
    val mappedBrandsManualMerged = manuallyMappedTopBrands.union(manuallyMappedVariantBrands).distinct()
      .join(mappedBrandsEqVariantsFinal.select(STANDARD_COL_NAMES.INT_BRAND_NAME).distinct(), Seq(STANDARD_COL_NAMES.INT_BRAND_NAME), "left_anti")
      .join(mappedBrandsEqVariantsFinal.select(STANDARD_COL_NAMES.EXT_BRAND_NAME).distinct(), Seq(STANDARD_COL_NAMES.EXT_BRAND_NAME), "left_anti")
      .select(STANDARD_COL_NAMES.INT_BRAND_NAME, STANDARD_COL_NAMES.EXT_BRAND_NAME)

    val mergedPath = tempDir + "mappedBrandsManualMerged"
    val mappedBrandsManualMergedFinal = mappedBrandsManualMerged.transform(persistToHDFS(mergedPath))

    // union is by position, so both inputs must keep the internal-then-external column order
    // selected above.
    extToIntBrandMapping = mappedBrandsEqVariantsFinal.union(mappedBrandsManualMergedFinal).distinct()
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("ext_to_int_brand_mapping", "ExtToIntBrandMapping")(taskConfigs), extToIntBrandMapping)
    // Runs after the write because the results computed above come from data written under
    // tempDir.
    HdfsUtils.delete(tempDir)
  }

  /**
   * Unions three row sets of (brand, variant), so union's positional matching lines them up. These
   * are the name itself, which lets exact names match, the spelled-number form and the no-space
   * form.
   */
  private def creatBrandVariants(brandMeta: DataFrame): DataFrame = {
    brandMeta.select(col(STANDARD_COL_NAMES.BRAND_NAME), col(STANDARD_COL_NAMES.BRAND_NAME).as(BRAND_NAME_VARIANT))
      .union(brandMeta.transform(createBrandNumberVariant()))
      .union(brandMeta.transform(createBrandNoSpaceVariant())).distinct()
  }

  // Spells out the first number (up to 100) in the brand name, e.g. "7up" -> "seven up"
  private def createBrandNumberVariant(brandColumn: String = STANDARD_COL_NAMES.BRAND_NAME,
                                       brandVariantColumn: String = BRAND_NAME_VARIANT)
                                      (data: DataFrame): DataFrame = {
    // Skips names with a digit between two letters and names with no digit. It splits digit–letter
    // boundaries ("7up" -> "7 up"), takes the first run of digits and spells it out when it is at
    // most 100. Otherwise the spoken value is null and the row is removed, so such brands get no
    // number variant.
    data
      .filter(!col(brandColumn).rlike("(?i)([a-z])(\\d)([a-z])") && col(brandColumn).rlike("\\d"))
      .withColumn(brandVariantColumn, regexp_replace(col(brandColumn), """(\d)([a-z])""", """$1 $2"""))
      .withColumn(brandVariantColumn, regexp_replace(col(brandVariantColumn), """([a-z])(\d)""", """$1 $2"""))
      .withColumn("number1", functions.regexp_extract(col(brandVariantColumn), "(\\d+)", 1))
      .withColumn("number1_int", col("number1").cast(IntegerType))
      .withColumn("number1_spoken", when(col("number1_int") <= 100, Utils.speakUDF(col("number1_int"), lit(true))).otherwise(lit(null)))
      .withColumn("number1_spoken", trim(col("number1_spoken")))
      .filter(col("number1_spoken").isNotNull)
      .withColumn(brandVariantColumn, regexp_replace(col(brandVariantColumn), col("number1"), col("number1_spoken")))
      .select(brandColumn, brandVariantColumn)
  }

  // Brand name with all whitespace removed
  private def createBrandNoSpaceVariant(brandColumn: String = STANDARD_COL_NAMES.BRAND_NAME,
                                       brandVariantColumn: String = BRAND_NAME_VARIANT)
                                      (data: DataFrame): DataFrame = {
    // For example, "coca cola" becomes "cocacola"; names without whitespace just repeat their
    // identity variant, which distinct then collapses.
    data
      .withColumn(brandVariantColumn, regexp_replace(col(brandColumn), """\s+""", ""))
      .select(brandColumn, brandVariantColumn)
  }
}
