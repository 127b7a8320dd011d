package ai.couture.obelisk.commons.maths.evaluationmetrics.rankingsystem

import org.apache.spark.sql.DataFrame

/**
 * The settings shared by the ranking metrics: the columns that form a group and the columns that
 * hold relevance and ranks. Each setter returns the metric, so calls chain.
 */
abstract class RankingMetric[M <: RankingMetric[M]] { self: M =>
  protected var groups: Seq[String] = Seq.empty
  protected var relevanceColumn: String = "relevance"
  protected var predictedRankColumn: String = "rank"
  protected var idealRankColumn: String = "idealrank"
  protected var persisted: Seq[DataFrame] = Seq.empty

  def setGroups(columns: String*): M = { groups = columns; this }

  def setRelevanceColumn(column: String): M = { relevanceColumn = column; this }

  def setPredictedRankColumn(column: String): M = { predictedRankColumn = column; this }

  def setIdealRankColumn(column: String): M = { idealRankColumn = column; this }

  def calculate(df: DataFrame): DataFrame

  /** Frees what calculate kept in memory. */
  def cleanup(): Unit = { persisted.foreach(_.unpersist()); persisted = Seq.empty }
}
