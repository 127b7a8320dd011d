/*
 * Rotates iteration snapshots on HDFS: second-last is replaced by last and last by current, then
 * current becomes a copy of the final output plus the word, phrase, numerical and entity corpora.
 * Every path comes from a taskConfigs key, and load and save do nothing.
 */
package ai.couture.obelisk.search.analysis

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, HdfsUtils}
import ai.couture.obelisk.commons.utils.BaseBlocks

object CopyLastIterationFiles extends ArgumentsSetterUtils with BaseBlocks {
  override def load(): Unit = {

  }

  override def doTransformations(): Unit = {
    // Rotate iterations (last -> second last, current -> last), then snapshot final and the corpora into current
    if (HdfsUtils.existPath(setInputPath("last_iteration",taskConfigs)) && HdfsUtils.existPath(setInputPath("final",taskConfigs))){
      // The old second-last snapshot is deleted first so the rename has a free target path.
      HdfsUtils.delete(setInputPath("second_last_iteration",taskConfigs))
      HdfsUtils.rename(setInputPath("last_iteration",taskConfigs),setInputPath("second_last_iteration",taskConfigs))
    }
    // This runs after the first rotation, so an existing last_iteration has already moved away;
    // with no final output, current stays in place.
    if (HdfsUtils.existPath(setInputPath("current_iteration",taskConfigs)) && HdfsUtils.existPath(setInputPath("final",taskConfigs)))
      HdfsUtils.rename(setInputPath("current_iteration",taskConfigs),setInputPath("last_iteration",taskConfigs))
    if (HdfsUtils.existPath(setInputPath("final",taskConfigs))){
      // The copies run only after both renames, so they fill the vacated current_iteration path,
      // with each corpus in its own subfolder.
      HdfsUtils.copy(setInputPath("final",taskConfigs) , setInputPath("current_iteration",taskConfigs))
      HdfsUtils.copy(setInputPath("word_corpus",taskConfigs) , setInputPath("current_iteration",taskConfigs) + "/WordCorpus")
      HdfsUtils.copy(setInputPath("phrase_corpus",taskConfigs) , setInputPath("current_iteration",taskConfigs) + "/PhraseCorpus")
      HdfsUtils.copy(setInputPath("numerical_corpus",taskConfigs) , setInputPath("current_iteration",taskConfigs) + "/NumericalCorpus")
      HdfsUtils.copy(setInputPath("entity_corpus",taskConfigs) , setInputPath("current_iteration",taskConfigs) + "/EntityCorpus")
    }
  }

  override def save(): Unit = {

  }

}
