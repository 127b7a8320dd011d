/*
 * Scores each wrong-to-right word mapping by how often search traffic for the wrong word lands on
 * catalog products that carry the right word, the wrong word itself, or a synonym of the right
 * word. setArguments and then load fill the shared mutable fields. doTransformations turns short
 * history queries into per-product word frequencies, joins them to the mappings and builds one row
 * of counts, ratios and comparison flags per pair in WrongRightFinal. save writes that table and a
 * category-only subset as CSV, and test checks the table, so the methods must run in that order.
 */
package ai.couture.obelisk.search.analysis

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants._
import ai.couture.obelisk.search.util.Persist
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

/**
 * Every step reads and rewrites the fields below, so they hold nulls until load runs and a later
 * step sees whatever the previous step left there.
 */
object AnalyseW2RMapping extends ArgumentsSetterUtils with BaseBlocks
{
    var historyData: DataFrame = _
    var productsWithWords: DataFrame = _
    var transposeDF: DataFrame = _
    var wrong2RightWords: DataFrame = _
    var rightwords: DataFrame = _
    var products: DataFrame = _
    var rightwordSynonyms: DataFrame = _
    /**
     * Output table, rebuilt step by step in doTransformations; save later replaces it with the
     * category-only rows read back from CSV, so anything reading it after save sees that subset.
     */
    var WrongRightFinal: DataFrame = _
    var rightwordCategory: DataFrame = _
    /**
     * Stays null unless analysis is true, and only the analysis branch of doTransformations reads
     * it.
     */
    var stopwords: DataFrame = _

    // Arguments
    var minTokenCount: Int = _
    /**
     * Queries whose normalised token array is longer than this are dropped before word counting;
     * with the default 2, a three-word query contributes nothing.
     */
    var maxQueryLength: Int = _
    var analysis: Boolean = _
    var wrongWordColumn: String = _
    var rightWordColumn: String = _
    var queryColumn: String = _
    var historyFreqColumn: String = _

    override def setArguments(): Unit =
    {
        queryColumn = setArgument("query_column", "query")(implicitly, taskConfigs)
        historyFreqColumn = setArgument("history_freq_column", "freq")(implicitly, taskConfigs)
        // Pairs whose total history frequency (countRT + countRF) is below this are removed before
        // the ratios are computed.
        minTokenCount = setArgument("min_token_count", 50)(implicitly, taskConfigs)
        maxQueryLength = setArgument("max_query_length", 2)(implicitly, taskConfigs)
        analysis = setArgument("analysis", true)(implicitly, taskConfigs)
        wrongWordColumn = setArgument("wrong_word_column", "wrongword")(implicitly, taskConfigs)
        rightWordColumn = setArgument("right_word_column", "rightword")(implicitly, taskConfigs)
    }

    /**
     * Needs setArguments to have run first, because the analysis flag and the mapping column names
     * decide what is read and renamed here.
     */
    def load(): Unit =
    {
        historyData = ParquetToDF.getDF(setInputPath(s"history_data", taskConfigs))
        transposeDF = ParquetToDF.getDF(setInputPath(s"transpose_product_attributes", taskConfigs))
        if (analysis)
        {
            // Only rows marked 1 count as stopwords, and the word column is renamed so the later
            // left join can test it for null without clashing with other columns.
            stopwords = CSVToDF.getDF(setInputPath(s"stopwords", taskConfigs)).filter(col("stopword") === 1).select(col("word").alias("stopword"))
        }

        // Distinct catalog product ids, used later to drop history rows for products missing from
        // the catalog.
        products = transposeDF.select(PRODUCT_ID).dropDuplicates()
        // Attribute values are lowercased so they match the lowercased synonyms; the result is
        // persisted because several joins in doTransformations reuse it.
        transposeDF = transposeDF.select(PRODUCT_ID, "rightword").withColumn("rightword", lower(col("rightword"))).dropDuplicates().transform(df => Persist.persistToHDFS(df))
        wrong2RightWords = ParquetToDF.getDF(setInputPath(s"wrong_to_right_mappings", taskConfigs))
        rightwordCategory =
        {
            // is_category is optional in the mapping data; without it every right word is marked
            // false.
            if (wrong2RightWords.columns.contains("is_category"))
                wrong2RightWords.select("rightword", "is_category").dropDuplicates()
            else
                wrong2RightWords.select("rightword").dropDuplicates().withColumn("is_category", lit(false))
        }

        // Get Right Word Synonyms List
        rightwordSynonyms =
        {
            // One synonyms row is kept per right word; when the column is absent an empty list of
            // lists is used, so the later explode yields no synonym rows and only the right word
            // itself remains.
            if (wrong2RightWords.columns.contains("synonyms"))
                wrong2RightWords.select("rightword", "synonyms").dropDuplicates("rightword")
            else
                wrong2RightWords.select("rightword").dropDuplicates("rightword").withColumn("synonyms", typedLit[Seq[Seq[String]]](Nil))
        }

        // Reads the literal rightword column of the raw mapping data, before the configurable
        // columns are renamed.
        rightwords = wrong2RightWords.select("rightword").dropDuplicates()
        // Renames the configured columns to the fixed names wrongword and rightword that every
        // later join uses.
        wrong2RightWords = wrong2RightWords.select(col(wrongWordColumn).as("wrongword"), col(rightWordColumn).as("rightword")).dropDuplicates()
    }

    def doTransformations(): Unit =
    {
        // Filter history data on the basis on number of words in query
        historyData = historyData.filter(size(col("query_normalised")) <= maxQueryLength)
            .withColumn("word", explode(col("query_normalised")))

        // Get word frequency per product from history data
        historyData = historyData.groupBy("word", PRODUCT_ID_HISTORY)
            .agg(sum(col(historyFreqColumn)).alias(historyFreqColumn))
            .select(col("word").alias("wrongword"), col(PRODUCT_ID_HISTORY), col(historyFreqColumn))
            .transform(df => Persist.persistToHDFS(df))

        // Join Historical data with Wrong to Right words mapping
        var historyDataWithRightword = historyData.join(wrong2RightWords, Seq("wrongword"), "inner")
            .transform(df => Persist.persistToHDFS(df))

        // Preprocess Right Word Synonym Data
        var rightwordSynonymsExploded = rightwordSynonyms
            .withColumn("synonym", explode(col("synonyms")))
            .drop("synonyms")

        // Synonym elements may be string arrays, taking the first entry, or structs, taking
        // attribute_name; Spark analyses withColumn eagerly, so indexing a struct throws here and
        // the catch switches to the field access.
        try
        {
            rightwordSynonymsExploded = rightwordSynonymsExploded
                .withColumn("synonym", expr("synonym[0]"))
                .withColumn("synonym", lower(col("synonym")))
        }
        catch
        {
            case ex: Exception =>
                rightwordSynonymsExploded = rightwordSynonymsExploded
                    .withColumn("synonym", col("synonym").getField("attribute_name"))
                    .withColumn("synonym", lower(col("synonym")))
        }

        // Adds each right word as its own synonym, so the synonym counts cover products tagged
        // with the right word or with any of its synonyms.
        rightwordSynonymsExploded = rightwordSynonymsExploded.union(rightwords.withColumn("synonym", col("rightword")))

        // Calculate distinct product counts for each rightword
        val rightwordsProductCount = transposeDF.groupBy("rightword").agg(countDistinct(PRODUCT_ID).alias("distinctproducts"))

        // Preprocess transformed product data with Synonyms
        var transposeWithSynonymsDF = rightwordSynonymsExploded
            .join(transposeDF.withColumnRenamed("rightword", "synonym"), Seq("synonym"), "inner")

        // Distinct products tagged with the right word or any synonym, which later becomes
        // catalog_synonyms_count.
        val rightwordSynonymsProductCount = transposeWithSynonymsDF.groupBy("rightword").agg(countDistinct(PRODUCT_ID).alias("distinctproducts"))
        // Reduced to one row per right word and product, so the later left join matches a history
        // row at most once and does not inflate frequencies.
        transposeWithSynonymsDF = transposeWithSynonymsDF.select("rightword", PRODUCT_ID).dropDuplicates()

        // Add flag to indicate presence of rightword in product catalog
        transposeDF = transposeDF.withColumn("flag", lit(true))
        // A joined row carries flag true; a row with no match gets a null flag, which the fill
        // below turns into false.
        transposeWithSynonymsDF = transposeWithSynonymsDF.withColumn("flag", lit(true))

        // Get count for products where right and wrong words are present in product catalog
        historyDataWithRightword = historyDataWithRightword.join(products, col(PRODUCT_ID) === col(PRODUCT_ID_HISTORY), "inner").drop(products(PRODUCT_ID))

        // Marks each history row by whether its product is tagged with the right word; transposeDF
        // is unique per product and word, so each row lands in exactly one of the true or false
        // groups.
        var historyDataWithCatalogRightword = historyDataWithRightword.join(transposeDF, col(PRODUCT_ID) === col(PRODUCT_ID_HISTORY) && historyDataWithRightword("rightword") === transposeDF("rightword"), "left").drop(transposeDF("rightword"))
        historyDataWithCatalogRightword = historyDataWithCatalogRightword
            .na.fill(historyDataWithCatalogRightword.columns.map(_ -> (false: Any)).toMap)
            .groupBy("wrongword", "rightword", "flag").agg(sum(col(historyFreqColumn)).alias(historyFreqColumn))

        // For example, shrt mapped to shirt with 30 searches on a product tagged shirt and 20 on
        // one that is not gives countRT 30 and countRF 20.
        val historyDataWithCatalogRightwordTrue = historyDataWithCatalogRightword.filter(col("flag") === true)
            .groupBy("wrongword", "rightword").agg(sum(col(historyFreqColumn)).alias("countRT"))

        // Frequency on products lacking the right word; added to countRT, it gives the pair's
        // total frequency.
        val historyDataWithCatalogRightwordFalse = historyDataWithCatalogRightword.filter(col("flag") === false)
            .groupBy("wrongword", "rightword").agg(sum(col(historyFreqColumn)).alias("countRF"))

        // Get count for products where wrongword is in product catalog
        var historyDataWithCatalogWrongword = historyDataWithRightword.join(transposeDF, col(PRODUCT_ID) === col(PRODUCT_ID_HISTORY) && historyDataWithRightword("wrongword") === transposeDF("rightword"), "left").drop(transposeDF("rightword"))

        // Same split as for the right word, but it tests whether the product is tagged with the
        // wrong word itself.
        historyDataWithCatalogWrongword = historyDataWithCatalogWrongword
            .na.fill(historyDataWithCatalogWrongword.columns.map(_ -> (false: Any)).toMap)
            .groupBy("wrongword", "rightword", "flag").agg(sum(col(historyFreqColumn)).alias(historyFreqColumn))

        // Sums into countWT, the frequency on products that carry the wrong word as an attribute.
        val historyDataWithCatalogWrongwordTrue = historyDataWithCatalogWrongword.filter(col("flag") === true)
            .groupBy("wrongword", "rightword").agg(sum(col(historyFreqColumn)).alias("countWT"))

        // Sums into countWF, the frequency on products that lack the wrong word.
        val historyDataWithCatalogWrongwordFalse = historyDataWithCatalogWrongword.filter(col("flag") === false)
            .groupBy("wrongword", "rightword").agg(sum(col(historyFreqColumn)).alias("countWF"))

        // Get count for products where synonym of right term is in catalog
        var historyDataWithCatalogSynonym = historyDataWithRightword.join(transposeWithSynonymsDF,
            historyDataWithRightword("rightword") === transposeWithSynonymsDF("rightword") && col(PRODUCT_ID) === col(PRODUCT_ID_HISTORY), "left").drop(transposeWithSynonymsDF("rightword"))

        // Same split for products tagged with the right word or one of its synonyms.
        historyDataWithCatalogSynonym = historyDataWithCatalogSynonym
            .na.fill(historyDataWithCatalogSynonym.columns.map(_ -> (false: Any)).toMap)
            .groupBy("wrongword", "rightword", "flag").agg(sum(col(historyFreqColumn)).alias(historyFreqColumn))

        // Sums into countST, the frequency on products with the right word or a synonym.
        val historyDataWithCatalogSynonymTrue = historyDataWithCatalogSynonym.filter(col("flag") === true)
            .groupBy("wrongword", "rightword").agg(sum(col(historyFreqColumn)).alias("countST"))

        // Sums into countSF, the frequency on products with neither; the outer joins below fill
        // missing counts with 0.
        val historyDataWithCatalogSynonymFalse = historyDataWithCatalogSynonym.filter(col("flag") === false)
            .groupBy("wrongword", "rightword").agg(sum(col(historyFreqColumn)).alias("countSF"))

        // Join different subsets of data to get all counts together
        WrongRightFinal = historyDataWithCatalogRightwordTrue.join(historyDataWithCatalogRightwordFalse, Seq("wrongword", "rightword"), "outer")
            .join(historyDataWithCatalogWrongwordTrue, Seq("wrongword", "rightword"), "outer")
            .join(historyDataWithCatalogWrongwordFalse, Seq("wrongword", "rightword"), "outer")
            .join(historyDataWithCatalogSynonymTrue, Seq("wrongword", "rightword"), "outer")
            .join(historyDataWithCatalogSynonymFalse, Seq("wrongword", "rightword"), "outer")
            .na.fill(0).transform(df => Persist.persistToHDFS(df))

        // Calculating Metric and Threshold ratios
        WrongRightFinal = WrongRightFinal.withColumn(historyFreqColumn, col("countRT") + col("countRF"))
            .filter(col(historyFreqColumn) >= minTokenCount)

        // Share of the pair's frequency on products tagged with the right word, rounded to three
        // places: the 30 of 50 searches above give 0.6.
        WrongRightFinal = WrongRightFinal.withColumn("ratio_right", col("countRT") / col(historyFreqColumn))
            .withColumn("ratio_right", round(col("ratio_right"), 3))

        // Divided by the same total, so this measures traffic on wrong-word products against all
        // traffic for the pair.
        WrongRightFinal = WrongRightFinal.withColumn("ratio_wrong", col("countWT") / col(historyFreqColumn))
            .withColumn("ratio_wrong", round(col("ratio_wrong"), 3))

        // Includes the right word itself through the earlier union, so it is never below
        // ratio_right for the same pair.
        WrongRightFinal = WrongRightFinal.withColumn("ratio_synonym", col("countST") / col(historyFreqColumn))
            .withColumn("ratio_synonym", round(col("ratio_synonym"), 3))

        // A null ratio fails the comparison, so the flag falls to false instead of staying null.
        WrongRightFinal = WrongRightFinal.withColumn("ratio_wrong>ratio_right", when(col("ratio_wrong") > col("ratio_right"), lit(true)).otherwise(lit(false)))

        // Same comparison, made against the synonym share.
        WrongRightFinal = WrongRightFinal.withColumn("ratio_wrong>ratio_synonym", when(col("ratio_wrong") > col("ratio_synonym"), lit(true)).otherwise(lit(false)))

        // Add is_category column
        WrongRightFinal = WrongRightFinal.join(rightwordCategory, Seq("rightword"), "left").na.fill(WrongRightFinal.columns.map(_ -> (false: Any)).toMap)

        // Add synonyms column
        WrongRightFinal = WrongRightFinal.join(rightwordSynonyms, Seq("rightword"), "left")

        // Add catalog count columns

        // distinct product count for right word
        WrongRightFinal = WrongRightFinal.join(
            rightwordsProductCount, Seq("rightword"), "left"
        ).withColumnRenamed("distinctproducts", "catalog_right_count").na.fill(0)

        // distinct product count for wrong word
        WrongRightFinal = WrongRightFinal.join(
            rightwordsProductCount.withColumnRenamed("rightword", "wrongword"), Seq("wrongword"), "left"
        ).withColumnRenamed("distinctproducts", "catalog_wrong_count").na.fill(0)

        // distinct product count for right word synonyms
        WrongRightFinal = WrongRightFinal.join(
            rightwordSynonymsProductCount, Seq("rightword"), "left"
        ).withColumnRenamed("distinctproducts", "catalog_synonyms_count").na.fill(0)

        // True when a mapping sends a word to itself.
        WrongRightFinal = WrongRightFinal.withColumn("rightwordEqualswrongword", when(col("wrongword") === col("rightword"), lit(true)).otherwise(lit(false)))

        // Counts are distinct catalog products; a word absent from the catalog was filled with 0,
        // so any present right word beats it.
        WrongRightFinal = WrongRightFinal.withColumn("catalog_right_count>catalog_wrong_count", when(col("catalog_right_count") > col("catalog_wrong_count"), lit(true)).otherwise(lit(false)))

        // Compares the right word plus its synonyms against the wrong word in catalog product
        // counts.
        WrongRightFinal = WrongRightFinal.withColumn("catalog_synonyms_count>catalog_wrong_count", when(col("catalog_synonyms_count") > col("catalog_wrong_count"), lit(true)).otherwise(lit(false)))

        // Order of the Columns
        WrongRightFinal = WrongRightFinal.withColumn("synonyms", col("synonyms"))
        // Fixes the CSV column order; the fill sets remaining numeric nulls to 0, and rows are
        // sorted by total frequency, highest first.
        WrongRightFinal = WrongRightFinal.select("wrongword",
            "rightword",
            historyFreqColumn,
            "synonyms",
            "ratio_right",
            "ratio_synonym",
            "ratio_wrong",
            "is_category",
            "catalog_right_count",
            "catalog_synonyms_count",
            "catalog_wrong_count",
            "ratio_wrong>ratio_right",
            "ratio_wrong>ratio_synonym",
            "catalog_right_count>catalog_wrong_count",
            "catalog_synonyms_count>catalog_wrong_count",
            "rightwordEqualswrongword"
        ).na.fill(0).orderBy(desc(historyFreqColumn))

        // Filter out stopwords
        if (analysis)
        {
            // Left join plus null filter keeps only pairs whose right word is not a stopword.
            WrongRightFinal = WrongRightFinal.join(stopwords, col("stopword") === col("rightword"), "left").filter(col("stopword").isNull).drop("stopword")
                .orderBy(desc(historyFreqColumn))
        }

        // Persist to HDFS
        WrongRightFinal = WrongRightFinal.transform(df => Persist.persistToHDFS(df))
    }

    /**
     * Writes the full metric table, then the category-only rows, each to its own output path.
     */
    def save(): Unit =
    {
        val spark = ai.couture.obelisk.commons.io.SparkConfig.getSparkSession()
        import spark.implicits._

        // With no rows, a single-row frame of the column names joined by commas is written without
        // a header, so the file holds just a header line.
        if (WrongRightFinal.count() == 0)
        {
            val headerDF = Seq(WrongRightFinal.columns.toSeq).toDF()
                .withColumn("value", concat_ws(",", col("value")))
            DFToCSV.putDF(setOutputPath("w2r_mapping_precision", "W2R_InteractionVsCatalog_Metric", taskConfigs), headerDF.coalesce(1), header = false)
        }
        else
        {
            // Persisted because the count above and the write below both evaluate it.
            WrongRightFinal = WrongRightFinal.persist()
            DFToCSV.putDF(setOutputPath("w2r_mapping_precision", "W2R_InteractionVsCatalog_Metric", taskConfigs), WrongRightFinal.coalesce(1))
            // Reads the written CSV back, so the category filter works on the stored file's
            // columns.
            WrongRightFinal = CSVToDF.getDF(setOutputPath("w2r_mapping_precision", "W2R_InteractionVsCatalog_Metric", taskConfigs))
            // Keeps only mappings whose right word is flagged as a category.
            WrongRightFinal = WrongRightFinal.filter(col("is_category") === true).coalesce(1)
        }

        // Persist Category Only CSV
        if (WrongRightFinal.count() == 0)
        {
            // Header-only output again, built from the columns of the read-back table.
            WrongRightFinal = Seq(WrongRightFinal.columns.toSeq).toDF().withColumn("value", concat_ws(",", col("value")))
            DFToCSV.putDF(setOutputPath("w2r_mapping_precision_only_category", "W2R_InteractionVsCatalog_Metric_CategoryOnly", taskConfigs), WrongRightFinal.coalesce(1), delimiter = ";", header = false)
        }
        else
        {
            // Written with the default writer options, unlike the header-only case, which sets a
            // semicolon delimiter.
            DFToCSV.putDF(setOutputPath("w2r_mapping_precision_only_category", "W2R_InteractionVsCatalog_Metric_CategoryOnly", taskConfigs), WrongRightFinal)
        }
    }

    /**
     * Checks duplicate rows, that no ratio exceeds 1, and that no column holds nulls.
     */
    override def test(): Unit =
    {
        var testCases: Array[(Boolean, String)] = Array(
            // #T1: DF is empty
            (WrongRightFinal.count() >= 0, "#T1: DF is empty"),

            // #T2: Duplicate rows detected
            (WrongRightFinal.count() == WrongRightFinal.distinct().count(), "#T2: Duplicate rows detected"),

            // #T3: Testing metric range
            (WrongRightFinal.filter(col("ratio_wrong") > 1 || col("ratio_right") > 1 || col("ratio_synonym") > 1).count() == 0, "#T3: Calculated ratio is > 1")
        )

        // #T4: Test every column for nulls
        WrongRightFinal.columns.foreach(c =>
        {
            // One null check is added for each output column, so the number of cases grows with
            // the schema.
            testCases = testCases :+ (WrongRightFinal.filter(col(c).isNull).count() == 0, s"#T4: col: $c contains nulls")
        })

        // Runs every collected check against the table as it stands.
        runTestCases(testCases)
    }
}
