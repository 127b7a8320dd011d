package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.commons.io.{ApplicationArgs, ArgumentsSetterUtils}

/**
  * the execute method is called in the drivers to perform the logic/methods. Template(abstract) shared by all the
  * components. Each components run their logic in their own way.
  */
trait BaseOperationRevised extends ArgumentsSetterUtils {

  var taskConfigs: ApplicationArgs

 def execute(taskConfigsP: ApplicationArgs): Unit

  // Unlike BaseOperation, this has no default body, so every implementation must define it.
  def setArguments(): Unit

  def load() : Unit

  def doTransformations() : Unit

  def save() : Unit

}
