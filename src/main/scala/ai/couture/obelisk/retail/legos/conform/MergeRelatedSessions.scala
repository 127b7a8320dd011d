/*
 * Groups each user's dated interactions into merged sessions for one shard at a time. Consecutive
 * dates that are close in time and whose brick-styletype sets are related through association
 * rules are folded into one start-to-end date range. Every interaction is then tagged with that
 * range's id. For shard i, load reads the inputs into the shard arrays, doTransformations builds
 * the related-types map, computes the ranges and rewrites the interactions in place, and save
 * writes them, so the three calls must run in that order.
 */
package ai.couture.obelisk.retail.legos.conform

import ai.couture.obelisk.commons.Constants.PRODUCTS_LEGOS_PATH
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.{BaseBlocksSharded, HyperParams}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

import scala.collection.mutable

/**
  * Merges a user's sessions on nearby dates whose brick-styletype sets are related,
  * tagging each user-product interaction with the merged session it belongs to.
  */
object MergeRelatedSessions extends ArgumentsSetterUtils with BaseBlocksSharded {

  /**
   * Indexed by shard: load fills slot i, and doTransformations replaces it with the tagged frame
   * that save writes.
   */
  val userProductInteractions: Array[DataFrame] = Array.ofDim[DataFrame](shardsCount)
  val assocRulesRelatedBricks: Array[DataFrame] = Array.ofDim[DataFrame](shardsCount)

  // brickstyletype => brickstyletypes frequently related to it, from association rules
  var relatedBrickStyletypeMap: Map[String, mutable.WrappedArray[String]] = _

  override def load(i: Int): Unit = {

    // brickstyletype is the group level and styletype joined with "_". Because the join below is a
    // left join, interactions whose product has no attributes keep a null type.
    val prodAttributes = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH).select(SIMILAR_GROUP_LEVEL, ITEM_ID, "styletype")
      .withColumn("brickstyletype", concat_ws("_",array(col(SIMILAR_GROUP_LEVEL), col("styletype")))).drop("styletype")

    assocRulesRelatedBricks(i) = ParquetToDF.getDF(setInputPath("associateRulesInteractedBricks", taskConfigs) + "_" + sKeys(i))

    userProductInteractions(i) = ParquetToDF.getDF(setInputPath("upiCoherentSessionsDaily", taskConfigs) + "_" + sKeys(i))
      .join(broadcast(prodAttributes),Seq(SIMILAR_GROUP_LEVEL,ITEM_ID),"left")

  }

  override def doTransformations(i: Int): Unit = {

    // Collected to the driver and overwritten for each shard. The udf built below captures the map
    // as it stands at that moment.
    relatedBrickStyletypeMap = assocRulesRelatedBricks(i)
      .groupBy("brickstyletype1")
      .agg(collect_set("brickstyletype2").as("relstyletypes"))
      .collect().map(x => x.getString(0) -> x.getAs[mutable.WrappedArray[String]](1)).toMap

    val userDateWindow = Window.partitionBy(USERID).orderBy(asc(DATE))
    val shouldMerge = datediff(col("nextDate"),col(DATE)) <= HyperParams.MergeSession.SESSION_MAX_DAYS_DIFF &&
      udf(isMergeable(relatedBrickStyletypeMap) _).apply(col(BRICKSET), col("nextDateBrickSet"))

    var userBrickInteractions = userProductInteractions(i)
      .select(USERID,DATE,"brickstyletype")
      .dropDuplicates()
      .groupBy(USERID,DATE)
      .agg(collect_set("brickstyletype").as(BRICKSET))
      .withColumn("nextDateBrickSet",lead(BRICKSET,1).over(userDateWindow))
      .withColumn("nextDate",lead(DATE,1).over(userDateWindow))
      .withColumn("isMergeable",lag(shouldMerge,1,false).over(userDateWindow))
      // keep only dates that start a merged range, plus each user's last date
      .filter(!col("isMergeable") || col("nextDate").isNull)

    // The window now runs over the kept rows only. Example: for dates D1, D2, D3 where D2 joins D1
    // but D3 does not join D2, D2 is dropped, D1 ends the day before D3, and D3 ends on itself. If
    // D3 had joined instead, D1 ends on D3, and D3's row gets a null endDate and is filtered out.
    userBrickInteractions = userBrickInteractions
      .withColumn("endDate", when(lead("nextDate",1).over(userDateWindow).isNull && lead("isMergeable",1).over(userDateWindow),
        lead(DATE,1).over(userDateWindow)) otherwise date_sub(lead(DATE,1).over(userDateWindow),1))
      .withColumn("endDate", when(col("nextDate").isNull && !col("isMergeable"), col(DATE)) otherwise col("endDate")).filter(col("endDate").isNotNull)
      .drop(BRICKSET,"nextDateBrickSet","nextDate","isMergeable")
      .withColumnRenamed(DATE,"startDate")
      // adding merged session ID
      .withColumn(MERGEDSESSIONID,concat(col("startDate"),lit("_"),col("endDate")))
      .withColumnRenamed(USERID, "leftUserID")

    // USERID was renamed so the join columns are not ambiguous. Interactions outside every range
    // keep a null MERGEDSESSIONID.
    userProductInteractions(i) = userProductInteractions(i)
      .join(broadcast(userBrickInteractions), userProductInteractions(i)(USERID) === userBrickInteractions("leftUserID")
        && userProductInteractions(i)(DATE).between(userBrickInteractions("startDate"),userBrickInteractions("endDate")), "left")
      .drop("leftUserID", "startDate", "endDate")


  }

  override def save(i: Int): Unit = {
    DFToParquet
      .putDF(setOutputPath("mergedUPIRelatedSessions","MergedUPIRelatedSessions", taskConfigs) + "_" + sKeys(i), userProductInteractions(i))
  }

  // Check if two row's array is mergeable, using "frequently related next styletype-s" of each other
  private def isMergeable(relatedBrickStyletypeMap: Map[String, mutable.WrappedArray[String]])(l: mutable.WrappedArray[String], r: mutable.WrappedArray[String]): Boolean = {
    try {
      // Missing or empty sets never merge, and arrays equal element for element always merge.
      if (l == null || r == null || l.isEmpty || r.isEmpty) false
      else if (l == r) true
      else {
        // lc is the share of l's types found in r, either directly or through a related type; rc
        // is the same share from r's side. Example: l={a,b}, r={a,c}, with b related to c, gives
        // lc=1, rc=0.5 and a harmonic mean of about 0.67.
        val lc: Double = l.map(x =>
          if (r.contains(x) || relatedBrickStyletypeMap.get(x).exists(_.intersect(r).nonEmpty)) true else false)
          .count(_ == true).toDouble / l.length
        val rc: Double = r.map(x =>
          if (l.contains(x) || relatedBrickStyletypeMap.get(x).exists(_.intersect(l).nonEmpty)) true else false)
          .count(_ == true).toDouble / r.length
        // When both shares are zero this is 0/0, which is NaN, so the threshold test below is
        // false.
        val harmonicMean: Double = 2 * lc * rc / (lc + rc)
        if (harmonicMean >= HyperParams.MergeSession.TH_MERGE_BRICK_SCORE) true else false
      }
    } catch {
      case _: java.lang.NullPointerException | _: NoSuchElementException => false
    }
  }
}
