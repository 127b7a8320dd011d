package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.commons.io.{ApplicationArgs, ArgumentsSetterUtils}

trait BaseOperation extends ArgumentsSetterUtils {

  var taskConfigs: ApplicationArgs

  def execute(taskConfigsP: ApplicationArgs): Unit

  /**
   * The default does nothing, so only operations with config-driven fields need to override it.
   */
  def setArguments(): Unit = {
    // will be overridden by LEAF to set local variables to config variables
    // local variable may or maynot be named the same as their corresponding config variables
  }

  def load(): Unit

  def doTransformations(): Unit

  def test(): Unit = {
    // can be overridden to unit test this module
  }

  def save(): Unit

}
