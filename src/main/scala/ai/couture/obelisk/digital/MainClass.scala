package ai.couture.obelisk.digital

import ai.couture.obelisk.commons.io.{ApplicationArgs, ArgumentParserUtils}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.digital
import org.apache.log4j.LogManager

/**
  * The main Class used as an entry point for the registered tasks
  */

object MainClass {

  private var taskMap = Map.empty[String, BaseBlocks]

  /**
   * Keys get rootUri plus a dot as prefix, so "eval" with "score" becomes "eval.score"; an empty
   * rootUri adds none.
   */
  private def registerTasks(taskMap: Map[String, BaseBlocks], rootUri: String = ""): Unit = {

    val taskPrefix = if (rootUri.nonEmpty) rootUri + "." else ""
    val additionalTasks = taskMap.map(task => (taskPrefix + task._1, task._2))

    val duplicateTasks = additionalTasks.keySet.intersect(this.taskMap.keySet)

    // A clash throws before anything is merged, so the map stays unchanged.
    if (duplicateTasks.nonEmpty)
      throw new Exception(s"Found duplicate tasks: ${duplicateTasks.mkString(", ")} while registering $rootUri")

    this.taskMap ++= additionalTasks
  }

  private def execute(methodId: String, taskAttributes: ApplicationArgs): Unit = {
    MainClass.taskMap.getOrElse(methodId,
      throw new Exception(s"Method id: $methodId not found. Available methods are ${taskMap.keySet.mkString(",")}")
    ).execute(taskAttributes)
  }

  def main(args: Array[String]): Unit = {

    val parser = new ArgumentParserUtils()
    // Only the first argument is parsed; an empty args array throws here.
    val taskArgs = parser.getArgs(args(0))
    val logManager = LogManager.getRootLogger
    logManager.debug(println(taskArgs))
    val objPicker = taskArgs.methodID
    logManager.debug(s"objPicker is: ", objPicker, " objPicker size is: ", objPicker.length)

    // Registration must happen before execute, which looks ids up by exact string; a second run in
    // the same JVM finds the tasks registered already.
    if (taskMap.isEmpty) {
      registerTasks(digital.demandforecast.evaluation.taskMap, digital.demandforecast.evaluation.rootURI)
      registerTasks(digital.demandforecast.data.taskMap, digital.demandforecast.data.rootURI)
    }

    execute(objPicker, taskArgs)
  }
}
