package ai.couture.obelisk.commons.ml.customtemplates

import java.util.regex.Pattern

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{array_contains, col, explode, monotonically_increasing_id, row_number, split, sum, udf}

object RulesBasedRecommendations {

  /**
   * Recommends items for every row of baskets from association rules (antecedent and consequent
   * as delimiter-joined sorted items, with their confidence). Every combination of up to
   * maxCombinations basket items is looked up as an antecedent; each item of a matching
   * consequent that is not already in the basket scores the rule's confidence, summed over all
   * matching rules. A row per recommended item is returned, with the basket's columns and
   * sumconsequent (the item), sumscore (its summed confidence) and recommendedpos (1 for the best,
   * up to numRecommendations). Baskets that match no rule give no rows.
   */
  def generateRecommendations(baskets: DataFrame, productsColumn: String, rules: DataFrame, maxCombinations: Int,
                              delimiter: String, numRecommendations: Int): DataFrame = {
    val combinationsUDF = udf((items: Seq[String]) => antecedents(items, maxCombinations, delimiter))
    val withId = baskets.withColumn("basketid", monotonically_increasing_id()).persist()

    val scored = withId
      .select(col("basketid"), col(productsColumn), explode(combinationsUDF(col(productsColumn))).as("antecedent"))
      .join(rules.select("antecedent", "consequent", "confidence"), Seq("antecedent"))
      .withColumn("sumconsequent", explode(split(col("consequent"), Pattern.quote(delimiter))))
      .filter(!array_contains(col(productsColumn), col("sumconsequent")))
      .groupBy("basketid", "sumconsequent")
      .agg(sum("confidence").as("sumscore"))
      .withColumn("recommendedpos", row_number().over(
        Window.partitionBy("basketid").orderBy(col("sumscore").desc, col("sumconsequent"))))
      .filter(col("recommendedpos") <= numRecommendations)

    withId.join(scored, Seq("basketid")).drop("basketid")
  }

  /**
   * Every combination of 1 to maxCombinations distinct items, each sorted and joined by the
   * delimiter, as the rule antecedents are written.
   */
  def antecedents(items: Seq[String], maxCombinations: Int, delimiter: String): Seq[String] = {
    if (items == null) return Seq.empty
    val distinctItems = items.distinct.sorted
    (1 to math.min(maxCombinations, distinctItems.size)).flatMap(n => distinctItems.combinations(n).map(_.mkString(delimiter)))
  }
}
