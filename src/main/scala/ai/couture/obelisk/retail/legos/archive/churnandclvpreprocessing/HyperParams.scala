/*
 * Holds shared constants for churn and CLV preprocessing: key, label and target column names, the
 * RFM feature list, and the date bounds for a training window and a validation window.
 */
package ai.couture.obelisk.retail.legos.archive.churnandclvpreprocessing

object HyperParams {
  val CATEGORICAL_COlUMNS: Array[String] =null
  val PRIMARY_COLUMNS: Array[String] =  Array("userid")
  val LABEL_COLUMN : Array[String]= Array("churn")
  val TARGET_COLUMN : Array[String]= Array("target_monetary")
  val USEFUL_RFM_FEATURES : Array[String]=Array("userid","recency","monetary_dnn","frequency_dnn","T","cnt_orders","avg_basket_value","avg_basket_size","time_between","target_monetary")
  val HOLDOUT_DATE = "2018-02-15"
  val MAX_OBSERVATION_DATE = "2018-10-15"
  val MIN_OBSERVATION_DATE = "2017-06-15"
  /**
   * The validation window starts at the training holdout date and holds out from the training
   * maximum date.
   */
  val V_HOLDOUT_DATE = "2018-10-15"
  val V_MAX_OBSERVATION_DATE = "2019-06-15"
  val V_MIN_OBSERVATION_DATE = "2018-02-15"
  val OUTLIER_PERCENTAGE =1
  val SIZE_MULTIPLIER = 3

}
