/*
 * Pipeline step whose load phase deletes each existing delete_paths entry, then throws
 * ObeliskException if any file_paths entry is missing; the transformation and save phases do
 * nothing.
 */
package ai.couture.obelisk.search.analysis

import ai.couture.obelisk.commons.ObeliskException
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, HdfsUtils}
import ai.couture.obelisk.commons.utils.BaseBlocks

object CheckFilePresence extends ArgumentsSetterUtils with BaseBlocks {

  var file_paths: Array[String] = _
  var delete_paths: Array[String] = _

  override def setArguments(): Unit = {
    file_paths = setArgument("file_paths", Array())
    delete_paths = setArgument("delete_paths", Array())
  }

  override def load(): Unit = {
    // Deletion runs before the check, so a path listed in both arrays always fails it.
    for (f <- delete_paths){
      if(HdfsUtils.existPath(f))
        HdfsUtils.delete(f)
    }

    var check: Boolean = true

    for (f <- file_paths){
      // Every path is queried even after one is missing, and an empty file_paths leaves check
      // true.
      check &= HdfsUtils.existPath(f)
    }
    if(!check){
      throw new ObeliskException("All files don't exist", null)
    }
  }

  override def doTransformations(): Unit = {

  }

  override def save(): Unit = {

  }

}
