package ai.couture.obelisk.retail.usecases

/**
 * Generic Usecases trait.
 * Handles the complete flow of load transform and save for Usecases
 *
 */
trait BaseOperation {

  /**
   * Mutable so that execute can assign it from the program arguments before load runs.
   */
  var inputPath: String
  var outputPath: String

  def execute(args: Array[String]): Unit

  /**
   * Loads all the required input data, reference data and hyper params for particular use case
   */
  def load(): Unit

  /**
   * Performs the sequence of transformations for the use case
   */
  def doTransformations(): Unit

  /**
   * Saves the usecases dataframes to destination paths
   */
  def save(): Unit
}
