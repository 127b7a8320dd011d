/*
 * Acts as the entry point that runs exactly one ETL task per launch. The first command-line
 * argument goes to ArgumentParserUtils.getArgs, and the task name is read from the parsed result's
 * methodID. That name is matched against a fixed list of task names, and the matching object's
 * execute gets the same parsed arguments. Arguments after the first are never read, and no state
 * is shared between tasks.
 */
package ai.couture.obelisk.search

import ai.couture.obelisk.commons.io.ArgumentParserUtils
import ai.couture.obelisk.search.etl.conform._
import ai.couture.obelisk.search.etl.fetch.{DeriveL1LevelCatalogueData, PreProcessCatalogueData, TransposeCatalogueAttributes, TransposeCatalogueNumericalAttributes}
import ai.couture.obelisk.search.etl.jiomart.conform._
import ai.couture.obelisk.search.etl.summarise.GenerateCatalogueSummary
import org.apache.log4j.LogManager

object MainClass {

  def main(args: Array[String]): Unit = {
    // The root logger is fetched up front so the fallback branch can log before it throws.
    val logManager = LogManager.getRootLogger
    val parser = new ArgumentParserUtils
    // Only args(0) is read, and an empty array throws ArrayIndexOutOfBoundsException before
    // anything is logged.
    val taskArgs = parser.getArgs(args(0))
    val methodID = taskArgs.methodID()
    methodID match {
      // Each branch passes the whole parsed taskArgs, so every task receives the parameter set it
      // was launched with.
      case "PreProcessCatalogueData" => PreProcessCatalogueData.execute(taskArgs)
      case "DeriveCategoryAssociations" => DeriveCategoryAssociations.execute(taskArgs)
      case "ExtractBrandsAndSpecialBrands" => ExtractBrandsAndSpecialBrands.execute(taskArgs)
      case "GenerateCatalogueSummary" => GenerateCatalogueSummary.execute(taskArgs)
      case "TransposeCatalogueAttributes" => TransposeCatalogueAttributes.execute(taskArgs)
      case "TransposeCatalogueNumericalAttributes" => TransposeCatalogueNumericalAttributes.execute(taskArgs)
      case "DeriveL1LevelCatalogueData" => DeriveL1LevelCatalogueData.execute(taskArgs)
      case "TransformWordVectors" => TransformWordVectors.execute(taskArgs)
      case "GenerateColourSynonyms" => GenerateColourSynonyms.execute(taskArgs)
      case "TransformStaticTokens" => TransformStaticTokens.execute(taskArgs)
      case "ProcessAttributeSynonyms" => ProcessAttributeSynonyms.execute(taskArgs)
      case "ExtractBrandAcronyms" => ExtractBrandAcronyms.execute(taskArgs)
      case "ExtractExternalVariants" => ExtractExternalVariants.execute(taskArgs)
      case "ExtractExternalVocabularyWords" => ExtractExternalVocabularyWords.execute(taskArgs)
      case "ExtractHinglish" => ExtractHinglish.execute(taskArgs)
      case "ExtractSynonymsExternal" => ExtractSynonymsExternal.execute(taskArgs)
      case "ExtractUKAndUSTerminology" => ExtractUKAndUSTerminology.execute(taskArgs)
      // An unknown or misspelled ID, matched case-sensitively, is logged and then thrown, so the
      // caller sees the run fail.
      case _ =>
        logManager.error("CTR102: No valid process selected")
        throw new IllegalArgumentException("CTR102: No valid process selected: " + taskArgs.methodID)
    }
  }
}
