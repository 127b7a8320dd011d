package ai.couture.obelisk.commons.utils

import ai.couture.obelisk.commons.io.{ApplicationArgs, ArgumentsSetterUtils}

/**
 * The lifecycle of a task: setArguments, load, doTransformations, test (only when methodArgsDict
 * "test" is "true"), save. A task that sets _skipTask in setArguments or load skips the steps
 * after it.
 */
trait BaseBlocks extends ArgumentsSetterUtils {

  implicit var taskConfigs: ApplicationArgs = null
  var turnOnTesting: Boolean = false
  var _skipTask: Boolean = false
  var currDate: String = DateTimeUtil.getCurrentDate()

  def execute(taskConfigs: ApplicationArgs): Unit = {
    this.taskConfigs = taskConfigs
    turnOnTesting = taskConfigs.methodArgsDict != null &&
      taskConfigs.methodArgsDict.getOrElse("test", "false") == "true"
    _skipTask = false
    setArguments()
    if (!_skipTask) load()
    if (!_skipTask) {
      doTransformations()
      if (turnOnTesting) test()
      save()
    }
  }

  def setArguments(): Unit = {}

  def load(): Unit

  def doTransformations(): Unit

  def test(): Unit = {}

  def save(): Unit

  /**
   * Fails with a summary of every test case ("Success: " or "Failure: " and its message) when any
   * test case fails.
   */
  def runTestCases(testCases: Array[(Boolean, String)]): Unit = {
    val summary = testCases.map { case (passed, message) => (if (passed) "Success: " else "Failure: ") + message }
    val failedCount = testCases.count(!_._1)
    assert(failedCount == 0, s"$failedCount Testcases failed!\n" + summary.mkString("\n"))
  }
}
