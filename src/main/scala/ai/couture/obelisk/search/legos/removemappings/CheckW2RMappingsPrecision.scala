/*
 * Finds word-correction mappings that look harmful when checked against search history. `load`
 * reads the history, summed per query, and the wrong-to-right word mappings; it must run before
 * `doTransformations`. `doTransformations` rewrites frequent history queries through the mappings
 * and compares each rewritten query's frequency with that of the same text searched unchanged. It
 * then keeps, in `wrongMappingsDefinite`, mappings whose rewrites never reach a query that users
 * searched as-is. `save` writes that result.
 */
package ai.couture.obelisk.search.legos.removemappings

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.util.Persist
import ai.couture.obelisk.search.util.Postprocess.getWordPositions
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.IntegerType

object CheckW2RMappingsPrecision extends ArgumentsSetterUtils with BaseBlocks{

	var wrong2RightDF: DataFrame = _
	var historyQueries: DataFrame = _
	var wrongMappingsDefinite: DataFrame = _
	var wrongWordColumn: String = _
	var rightWordColumn: String = _
	var historyFreqColumn: String = _

	override def setArguments(): Unit = {
		wrongWordColumn = setArgument("wrong_word_column", "wrongword")
		rightWordColumn = setArgument("right_word_column", "rightword")
		historyFreqColumn = setArgument("history_freq_column", "freq")
	}

	def load(): Unit = {
		// Summing per query and normalised form collapses duplicate history rows, so each query
		// carries one total frequency.
		historyQueries = ParquetToDF.getDF(setInputPath("history_queries"))
			.groupBy("query", "query_normalised")
			.agg(sum(col(historyFreqColumn)).as(historyFreqColumn))
		try {
			wrong2RightDF = ParquetToDF.getDF(setInputPath("wrong_to_right_words"))
				.select(
					col(wrongWordColumn).as("wrongword"),
					col(rightWordColumn).as("rightword"),
					col("type")
				)
				.dropDuplicates
		}
		catch {case e: Exception =>
			// Input without a "type" column: tag every mapping as "test"
			wrong2RightDF = ParquetToDF.getDF(setInputPath("wrong_to_right_words"))
				.select(
					col(wrongWordColumn).as("wrongword"),
					col(rightWordColumn).as("rightword")
				)
				.dropDuplicates
				.withColumn("type", lit("test"))
		}
	}

	def doTransformations(): Unit = {
		// Only queries with frequency 50 or more and 2 to 4 normalised words are checked, and the
		// same set is the reference for `completelyCorrect`.
		val onlyRequired = historyQueries
			.filter(col(historyFreqColumn) >=50)
			.withColumn("size", size(col("query_normalised")))
			.filter(col("size")>=2 && col("size")<=4)
			.select("query", historyFreqColumn, "query_normalised")

		// Drops mappings that differ only in non-word characters, such as "t-shirt" to "tshirt",
		// unless their type is "rightword".
		wrong2RightDF = wrong2RightDF
			.filter(!(col("type") =!= "rightword" &&
				regexp_replace(col("wrongword"), "\\W+", "") === regexp_replace(col("rightword"), "\\W+", "")))

		val allQueries = onlyRequired
			.transform(getWordPositions("query_normalised", "wrongword"))
			.select("query", historyFreqColumn, "position", "wrongword")

		// The left join keeps words that have no mapping, with null rightword and type, so
		// `corrected` falls back to the word itself.
		var allQueriesMapped = allQueries
			.join(wrong2RightDF, Seq("wrongword"), "left")
			.select("query", historyFreqColumn, "position", "wrongword", "rightword", "type")

		allQueriesMapped = allQueriesMapped
			.withColumn("corrected", when(col("rightword").isNull, col("wrongword")).otherwise(col("rightword")))
		allQueriesMapped = allQueriesMapped.withColumn("pairs", array("wrongword", "rightword", "type"))
			.drop("wrongword", "rightword")

		// Sorting the structs orders them by their first field, `position`, so `getField` returns
		// the corrected words in query order.
		allQueriesMapped = allQueriesMapped
			.withColumn("corrected", struct(col("position").cast(IntegerType), col("corrected")))
			.drop("position")
			.groupBy("query", historyFreqColumn)
			.agg(collect_list("corrected").alias("corrected"),
				collect_list("type").alias("type"),
				collect_list("pairs").as("pairs")
			)

		val spellCorrectedQueries = allQueriesMapped
			.withColumn("corrected", sort_array(col("corrected")))
			.withColumn("corrected", col("corrected").getField("corrected"))
			.persist

		val correctedQueries = spellCorrectedQueries
			.withColumn("corrected", concat_ws(" ", col("corrected")))

		val completelyCorrect = correctedQueries
			.filter(col("query") === col("corrected"))
			.withColumnRenamed("query", "query1")
			.withColumnRenamed(historyFreqColumn, historyFreqColumn+"1")
			.drop("corrected")
		// If a word has several mappings, its position yields several entries, and the joined
		// string will not equal the query.
		val correctedByCouture = correctedQueries
			.filter(col("query") =!= col("corrected"))
		// Looks up the rewritten text among the unchanged queries: `freq1` is that query's
		// frequency, or null when no such query exists.
		var joined = correctedByCouture
			.join(
				broadcast(completelyCorrect.drop("type", "pairs")),
				col("corrected") === col("query1"),
				"left"
			)
			.drop("query1")

		joined = joined.transform(Persist.persistToHDFS)

		// Counted as wrong when the rewrite is absent from the history or less frequent than the
		// original, unless every mapping used is "category_corrected".
		val wronglyAffected = joined.filter(
			(col(historyFreqColumn + "1").isNull || col(historyFreqColumn) > col(historyFreqColumn + "1")) &&
			!checkCategoryCorrectionOnly(col("type"))
		)
		val rightlyAffected = joined.filter(
			col(historyFreqColumn) <= col(historyFreqColumn + "1") ||
				checkCategoryCorrectionOnly(col("type"))
		)

		wronglyAffected.transform(Persist.persistToHDFS)
		rightlyAffected.transform(Persist.persistToHDFS)

		// `cleanPairs` removes pairs for unmapped words, whose rightword is null.
		val wronglyAffectedFiltered = wronglyAffected
			.filter(!array_contains(col("type"), "category_corrected") && !array_contains(col("type"), "manually_tagged"))
			.withColumn("pairs", cleanPairs(col("pairs")))

		val waExploded = wronglyAffectedFiltered.withColumn("pairs", explode(col("pairs")))
		// `sum1` stays null only when none of the pair's queries rewrote to an existing query.
		val waPairs = waExploded
			.groupBy("pairs")
			.agg(
				sum(historyFreqColumn).as("sum"),
				sum(historyFreqColumn+"1").as("sum1")
			)
			.withColumn("wrongword", col("pairs").getItem(0))
			.withColumn("rightword", col("pairs").getItem(1))
			.withColumn("type", col("pairs").getItem(2))
			.drop("pairs")

		// Example: "red tshrt" (freq 80) becomes "red tshirt". No checked query has that text, so
		// `freq1` and `sum1` are null and tshrt→tshirt is kept.
		wrongMappingsDefinite = waPairs.filter(col("sum1").isNull).filter(col("wrongword")=!=col("rightword"))
	}

	private val checkCategoryCorrectionOnly: UserDefinedFunction = udf((types: Seq[String]) => {
		// collect_list can give an empty list but not null, so this branch guards only direct null
		// input.
		if(types == null)
			false
		else {
			val x = types.distinct
			x.size == 1 && x.head == "category_corrected"
		}
	})

	private val cleanPairs: UserDefinedFunction = udf((pairs: Seq[Seq[String]]) => {
		// Index 1 of each pair is the rightword.
		pairs.filter(_(1)!=null)
	})

	def save(): Unit = {
		DFToParquet.putDF(setOutputPath("wrong_mappings_definite", "WrongMappingsDefinite"), wrongMappingsDefinite)
	}
}
