package ai.couture.obelisk.retail.usecases

object Params {

  /**
   * Shared mutable settings; any reassignment is seen by every later reader.
   */
  object PLP {
    var minStockToMarkAvailable = 1
    /**
      * Path of the history data
      */
    var ajioHistoryPath: String = "/data/ecomm/ajio/processed/history/"
    /**
      * PLP-Results File Name
      */
    var plpResultsFileName = "ResultPLP"
  }

}
