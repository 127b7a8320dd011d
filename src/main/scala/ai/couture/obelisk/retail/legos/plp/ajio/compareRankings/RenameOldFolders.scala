/*
 * Moves an existing baseDir aside under a numbered name, then deletes two derived subfolders
 * inside each archived dashboard folder; load and save do nothing.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.compareRankings

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, HdfsUtils}
import ai.couture.obelisk.retail.legos.BaseBlocksRevised

object RenameOldFolders extends ArgumentsSetterUtils with BaseBlocksRevised {

  var baseDir: String = _

  override def setArguments(): Unit = {
    baseDir = setArgument("baseDir", "")

  }

  override def load(): Unit = {}

  override def doTransformations(): Unit = {
    // Counts entries in baseDir's parent whose path contains baseDir, e.g. "/x/r" and "/x/r_1"
    // give 2, so the rename below targets "/x/r_2".
    val foldersWithSameDate = HdfsUtils.getListOfFiles(baseDir.split("/").dropRight(1).mkString("/")).filter(_.toString.contains(baseDir))
    if (HdfsUtils.existPath(baseDir))
      HdfsUtils.rename(baseDir, s"${baseDir}_${foldersWithSameDate.length}")
    val folders = HdfsUtils.getListOfFiles("/data/Archive/ajioplp/solrDashBoard")
    folders.foreach(i => {
      // The date is the folder name's text before its first underscore.
      val date = i.toString.split("/").last.split("_")(0)
      HdfsUtils.delete(s"${i}/Combined/PLPHistory/$date/prospectclustermapping")
      HdfsUtils.delete(s"${i}/Combined/output/plp")
    })
  }

  override def save(): Unit = {}

}
