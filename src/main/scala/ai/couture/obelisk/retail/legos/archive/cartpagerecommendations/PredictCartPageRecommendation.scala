/*
 * Mines which L2 codes co-occur in the same user session among checkout, add-to-bag and
 * add-to-closet events in a date window, and scores each FPGrowth rule by PMI and normalised PMI.
 * For each scored rule, a second FPGrowth pass runs at mixed granularity: antecedent products
 * collapse to their L2 code while consequent products stay as item ids. Only rules that match the
 * first-pass L2 codes are kept, and these are written one output per antecedent. The object's vars
 * carry state between steps, so load must run before doTransformations, and doTransformations
 * before save.
 */
package ai.couture.obelisk.retail.legos.archive.cartpagerecommendations

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.BRICK_DETAILS_PATH
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.ml.fpm.FPGrowth
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame

object PredictCartPageRecommendation extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * load sets this and brickDetails and productAttributes; doTransformations narrows
   * userProductInteractions in place and sets attrValuesSimScore, which save writes.
   */
  var userProductInteractions: DataFrame = _
  var attrValuesSimScore: DataFrame = _
  var brickDetails: DataFrame = _
  var productAttributes: DataFrame = _

  // Loading data
  def load(): Unit = {
    val endDate = DateTimeUtil.getOldMonthDate(2)
    // Both bounds are yyyy-MM-dd strings, and Spark's between is inclusive, so rows dated exactly
    // beginDate or endDate are kept.
    val beginDate = DateTimeUtil.getOldDateFromHere(31, endDate, "yyyy-MM-dd")
    userProductInteractions = ParquetToDF.getDF(inputPath + "/MergedUPIRelatedSessions_*")
      .filter(col(Constants.STANDARD_COL_NAMES.DATE) between(beginDate, endDate))
    // Persisted because it is joined twice, into productAttributes here and into the interactions
    // in doTransformations.
    brickDetails = ParquetToDF.getDF(BRICK_DETAILS_PATH)
      .select(Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY,
        Constants.STANDARD_COL_NAMES.BRICKNAME, Constants.STANDARD_COL_NAMES.L2CODE).persist()
    // The inner join drops products whose hierarchy has no brick row, so every product here
    // carries an L2 code.
    productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_PATH)
      .select(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY)
      .join(brickDetails, Seq(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY),"inner")
  }

  def doTransformations(): Unit = {
    // Providing main logic of operation
    //extract valid events
    val validEvents = Seq("Checkout", "AddToBag", "AddToCloset")
    // The inner join on hierarchy adds the L2 code to each interaction; interactions with no
    // matching brick row are dropped.
    userProductInteractions = userProductInteractions
      .filter(col(Constants.STANDARD_COL_NAMES.INTERACTIONTYPE) isin (validEvents: _*))
        .join(brickDetails, Seq(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY), "inner")

    // Get Valid userSessions
    val validUPI = userProductInteractions.groupBy(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.MERGEDSESSIONID)
      .agg(collect_set(Constants.STANDARD_COL_NAMES.L2CODE) as "values")

    // Clears the directory that the per-rule loop below fills with one output per antecedent
    // string.
    HdfsUtils.delete("/Archive/testcode/")

    // This one configuration is reused for the second pass inside the loop. Partitions grow by one
    // per 71614 sessions, so 150000 sessions give 150000/71614 = 2, plus 1 = 3. Each
    // validUPI.count() call runs a separate Spark job.
    val fpg = new FPGrowth()
      .setItemsCol("values")
      .setMinSupport(0.001)
      .setMinConfidence(0.0001)
      .setNumPartitions((validUPI.count()/71614).toInt +1)

    val model = fpg.fit(validUPI)

    // Itemsets are sorted before joining into strings so they match rule sides sorted the same way
    // below; [B,A] and [A,B] both become "A,B".
    val freqAttrs = model.freqItemsets.withColumn("items", concat_ws(",",sort_array(col("items"))))
    var assocRules = model.associationRules

    assocRules = assocRules.withColumn("antesize", size(col("antecedent")))
      .withColumn("antecedent", concat_ws(",",sort_array(col("antecedent"))))
      .withColumn("consequent", concat_ws(",",sort_array(col("consequent"))))

    // The two left joins look up the support count of each rule side. Since confidence is
    // freq(A∪C)/freq(A), assocfreq recovers the joint count. Example: totalfreq 1000, antefreq
    // 100, consefreq 50, confidence 0.2 give assocprob 0.02, anteprob 0.1 and conseprob 0.05. Then
    // pmi = log10(0.02/0.005) = 0.60206 and npmi = -0.60206/log10(0.02) ≈ 0.354.
    assocRules = assocRules.join(freqAttrs, assocRules("antecedent") === freqAttrs("items"),"left")
      .drop("items")
      .withColumnRenamed("freq","antefreq")
      .join(freqAttrs, assocRules("consequent") === freqAttrs("items"),"left")
      .drop("items")
      .withColumnRenamed("freq","consefreq")
      .withColumn("totalfreq",lit(validUPI.count()))
      .withColumn("anteprob",col("antefreq")/col("totalfreq"))
      .withColumn("conseprob",col("consefreq")/col("totalfreq"))
      .withColumn("assocfreq",col("confidence")*col("antefreq"))
      .withColumn("assocprob",col("assocfreq")/col("totalfreq"))
      .withColumn("pmi",round(log10(col("assocprob")/(col("anteprob")*col("conseprob"))),5))
      .withColumn("npmi",round(col("pmi")*(-1)/log10(col("assocprob")),3))

    attrValuesSimScore = assocRules.select(col("antecedent"),col("consequent"),col("pmi"),col("npmi").as("simscore")).dropDuplicates.persist()

    // Rules are collected to the driver and keyed by antecedent string. Because of .par, the loop
    // body runs on several driver threads at once, each launching its own Spark jobs.
    val dataPointsMap = attrValuesSimScore.collect().map( x => (x.getString(0),x.getString(1))).toMap.par
    dataPointsMap.foreach { case (ante, cons) => {
      // Keeps only products whose L2 code appears on either side of the current rule.
      var filterdprds = productAttributes.filter(col(Constants.STANDARD_COL_NAMES.L2CODE).isin(ante
        .split(','): _*) ||
        col(Constants.STANDARD_COL_NAMES.L2CODE).isin(cons.split(','): _*))

      // Collected to the driver so that FetchValueUDF can look item ids up inside executors.
      val prdL2Map = filterdprds.select(Constants.STANDARD_COL_NAMES.ITEM_ID,Constants.STANDARD_COL_NAMES.L2CODE)
        .collect.map(x => (x.getString(0),x.getString(1))).toMap

      // Maps each item id to its L2 code ("0" when unknown), without duplicates
      val FetchValueUDF = udf { (str: Seq[String]) =>
        str.toArray.map(word => if (prdL2Map.keys.toList.contains(word)) prdL2Map(word) else "0").distinct
      }

      // Antecedent-side products are replaced by their L2 code, while consequent-side products
      // keep their item id. A session then becomes, for example, {A, item7, item9}.
      val UPIRule = userProductInteractions.join(filterdprds, Seq(Constants
        .STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY,Constants.STANDARD_COL_NAMES.L2CODE), "inner")
        .withColumn(Constants.STANDARD_COL_NAMES.ITEM_ID,
          when(col(Constants.STANDARD_COL_NAMES.L2CODE).isin(ante.split(','): _*), col(Constants
            .STANDARD_COL_NAMES.L2CODE)).otherwise(col(Constants.STANDARD_COL_NAMES.ITEM_ID)))
        .groupBy(Constants.STANDARD_COL_NAMES.USERID,Constants.STANDARD_COL_NAMES.MERGEDSESSIONID)
        .agg(collect_set(Constants.STANDARD_COL_NAMES.ITEM_ID) as "values")

      val model = fpg.fit(UPIRule)

      val freqAttrs = model.freqItemsets.withColumn("items", concat_ws(",", sort_array(col("items"))))
      val assocRules = model.associationRules

      val diff_udf = udf((a: Seq[String], b: Seq[String]) => a.diff(b))

      val ColsArray = Array("consequent")
      // Adds consequentset, the distinct L2 codes of the consequent items; any element not found
      // in prdL2Map becomes "0".
      var assocRulesNext = Seq(ColsArray: _*)
        .foldLeft(assocRules)((ds, c) => ds.withColumn(s"$c" + "set",
          FetchValueUDF(col(c)))).persist
      // Keeps a handle on the persisted frame so it can be unpersisted after the var is
      // reassigned.
      val cachedRulesNext = assocRulesNext

      // The two diff columns give the size of the symmetric difference. Both must be 0, so the
      // antecedent must equal the current ante codes exactly and the consequent items must map to
      // exactly the cons codes. Example: cons "C" and items {i1, i2}, both in C, give
      // consequentset [C] and diff2 0.
      assocRulesNext = assocRulesNext.withColumn("antesize", size(col("antecedent")))
                                    .withColumn("conssize", size(col("consequent")))
                                    .withColumn("antecedent", concat_ws(",", sort_array(col("antecedent"))))
                                    .withColumn("consequent", concat_ws(",", sort_array(col("consequent"))))
                                    .withColumn("set1",split(col("antecedent"),","))
                                    .withColumn("set2",lit(ante.split(",")))
                                    .withColumn("diff",size(diff_udf(col("set1"),col("set2")))+size(diff_udf(col("set2"),col("set1"))))
                                    .withColumn("set3",col("consequentset"))
                                    .withColumn("set4",lit(cons.split(",")))
                                    .withColumn("diff2",size(diff_udf (col("set3"),col("set4")))+size(diff_udf(col("set4"),col("set3"))))
                                    .filter(col("diff2") ===0 && col("diff")===0)

      // Same PMI scoring as the first pass, but totalfreq is still the session count of validUPI,
      // not of UPIRule.
      assocRulesNext = assocRulesNext.join(freqAttrs, assocRulesNext("antecedent") === freqAttrs("items"), "left")
        .drop("items")
        .withColumnRenamed("freq", "antefreq")
        .join(freqAttrs, assocRulesNext("consequent") === freqAttrs("items"), "left")
        .drop("items")
        .withColumnRenamed("freq", "consefreq")
        .withColumn("totalfreq", lit(validUPI.count()))
        .withColumn("anteprob", col("antefreq") / col("totalfreq"))
        .withColumn("conseprob", col("consefreq") / col("totalfreq"))
        .withColumn("assocfreq", col("confidence") * col("antefreq"))
        .withColumn("assocprob", col("assocfreq") / col("totalfreq"))
        .withColumn("pmi", round(log10(col("assocprob") / (col("anteprob") * col("conseprob"))), 5))
        .withColumn("npmi", round(col("pmi") * (-1) / log10(col("assocprob")), 3))

      val attrValuesSimScoreRule = assocRulesNext
        .select(col("antecedent"), col("consequent"), col("pmi"), col("npmi").as("simscore"))
        .dropDuplicates()
      // The path is named after the comma-joined antecedent codes, one directory per loop key.
      DFToParquet.putDF(s"/Archive/testcode/${ante}", attrValuesSimScoreRule)
      cachedRulesNext.unpersist()
    }
    }
  }

  def save(): Unit = {
    // attrValuesSimScore is only set by doTransformations; before it runs, the var holds null.
    DFToParquet.putDF(s"/Archive/testL2code", attrValuesSimScore)

  }
}
