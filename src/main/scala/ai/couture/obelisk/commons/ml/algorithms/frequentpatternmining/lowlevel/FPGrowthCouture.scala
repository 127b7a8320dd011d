/*
 * Wraps Spark ML's FPGrowth. Chained setters store the item column, thresholds, partition count
 * and an orders DataFrame, fit trains on those orders, and the getters read the fitted model, so
 * fit must run first. Item arrays are sorted and joined with the delimiter into strings, which
 * lets association rules be joined back to the frequent item sets for antecedent and consequent
 * counts. Those counts feed either a log-likelihood score or PMI and NPMI.
 */
package ai.couture.obelisk.commons.ml.algorithms.frequentpatternmining.lowlevel

import ai.couture.obelisk.commons.maths.evaluationmetrics.informationretrieval.MutualInformationMetrics._
import org.apache.spark.ml.fpm.{FPGrowth, FPGrowthModel}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

class FPGrowthCouture {
  private var support : Double = _
  private var confidence : Double = _
  private var itemsCol : String = ""
  private var itemDelimiter : String = ""
  /**
   * The initial -1, or any negative value, tells fit to derive the partition count from the number
   * of orders.
   */
  private var noOfPartitions : Int = -1
  /**
   * Written only by getFrequentItemSets; getAssociationRules builds its own local copy instead.
   */
  private var freqItemSets : DataFrame = _
  private var itemOrders : DataFrame = _
  private var fittedFPG : FPGrowthModel = _

  def setItemOrders(itemOrders: DataFrame): this.type = {
    this.itemOrders = itemOrders
    this
  }

  /**
   * The 0.3 default applies only when this is called without an argument; if it is never called,
   * support keeps its initial 0.0.
   */
  def setSupport(support: Double = 0.3): this.type = {
    this.support = support
    this
  }

  def setNoOfPartitions(noOfPartitions: Int): this.type = {
    this.noOfPartitions = noOfPartitions
    this
  }

  def setConfidence(confidence: Double): this.type = {
    this.confidence = confidence
    this
  }

  def setItemsCol(itemsCol: String): this.type = {
    this.itemsCol = itemsCol
    this
  }

  def setItemDelimiter(itemDelimiter: String): this.type = {
    this.itemDelimiter = itemDelimiter
    this
  }

  /**
   * Reads itemOrders and the settings captured by getFPM, so the orders and items column must be
   * set before this runs.
   */
  def fit(): Unit = {
    val fpg = getFPM()
    // without an explicit partition count, derive one from the number of orders (at least 20)
    if (this.noOfPartitions < 0) {
      // For example, 2,000,000 orders give 2000000 / 71614 = 27, plus 1 is 28, which beats 20, so
      // 28 partitions.
      this.noOfPartitions = math.max((this.itemOrders.count() / 71614).toInt + 1, 20)
    }
    this.fittedFPG = fpg.setNumPartitions(this.noOfPartitions).fit(this.itemOrders)
  }

  private def getFPM(): FPGrowth = {
    new FPGrowth()
      .setItemsCol(this.itemsCol)
      .setMinSupport(this.support)
      .setMinConfidence(this.confidence)
  }

  def getFrequentItemSets(): DataFrame = {
    // Sorting first makes each set map to one string, e.g. items [b, a] with delimiter "|" become
    // "a|b".
    this.freqItemSets = this.fittedFPG.freqItemsets.withColumn("items", concat_ws(this.itemDelimiter, sort_array(col("items"))))
    this.freqItemSets
  }

  def getAssociationRules(metric: String = "npmi"): DataFrame = {
    val pmiMetric = udf((associationProbability : Double, antecedentProbability : Double, consequentProbability : Double)
    => PMIMetric(associationProbability, antecedentProbability, consequentProbability))

    val logLikelyHoddMetric = udf((antecedentFrequency : Int, consequentFrequency : Int, associationFrequency : Int, noOfOrder : Long)
    => likelihoodRatio(antecedentFrequency, consequentFrequency, associationFrequency, noOfOrder))

    var assocRules : DataFrame = this.fittedFPG.associationRules
    val freqItemSets : DataFrame = this.fittedFPG.freqItemsets.withColumn("items", concat_ws(this.itemDelimiter, sort_array(col("items"))))
    // The same sort-and-join as item sets, so antecedent and consequent strings match item-set
    // strings by plain equality.
    assocRules = assocRules.withColumn("antecedent", concat_ws(this.itemDelimiter, sort_array(col("antecedent"))))
      .withColumn("consequent", concat_ws(this.itemDelimiter, sort_array(col("consequent"))))

    // Only the exact string "loglikelyhood" picks this branch. The rule's joint count is recovered
    // as round(confidence × antecedent count), e.g. 0.5 × 40 = 20.
    metric match {
      case "loglikelyhood" => assocRules = assocRules.join(freqItemSets, assocRules("antecedent") ===
        freqItemSets("items"), "left").drop("items").withColumnRenamed("freq", "antecedentfrequency").
        join(freqItemSets,assocRules("consequent") === freqItemSets("items"), "left")
        .drop("items")
        .withColumnRenamed("freq", "consequentfrequency")
        .withColumn("totalfrequency", lit(this.itemOrders.count()))
        .withColumn("associationfrequency", round(col("confidence") * col("antecedentfrequency")).cast("int"))
        .withColumn("loglikelyhoodscore", logLikelyHoddMetric(col("antecedentfrequency"), col("consequentfrequency"),
          col("associationfrequency"), col("totalfrequency")))
        .select("antecedent", "consequent", "confidence", "loglikelyhoodscore")

      // Every other metric, the default "npmi" included, lands here. With 1000 orders, antecedent
      // count 40 and confidence 0.5, the antecedent probability is 0.04 and the association
      // probability 0.02. PMIMetric returns a pair: the first element becomes pmi (5 decimals),
      // the second npmi (3 decimals).
      case _ => assocRules = assocRules.join(freqItemSets, assocRules("antecedent") ===
        freqItemSets("items"), "left").
        drop("items").
        withColumnRenamed("freq", "antecedentfrequency").
        join(freqItemSets,assocRules("consequent") === freqItemSets("items"), "left").
        drop("items").withColumnRenamed("freq", "consequentfrequency").
        withColumn("totalfrequency", lit(this.itemOrders.count())).
        withColumn("antecedentprobability", col("antecedentfrequency")/col("totalfrequency")).
        withColumn("consequentprobability", col("consequentfrequency")/col("totalfrequency")).
        withColumn("associationfrequency", col("confidence") * col("antecedentfrequency")).
        withColumn("associationprobability", col("associationfrequency")/col("totalfrequency")).
        withColumn("mutualinformation", pmiMetric(col("associationprobability"), col("antecedentprobability"), col("consequentprobability"))).
        withColumn("pmi", round(col("mutualinformation._1"), 5))
        .withColumn("npmi", round(col("mutualinformation._2"), 3))
        .select("antecedent", "consequent", "confidence", "pmi", "npmi")
    }

    assocRules
  }
}
