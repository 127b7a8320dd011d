package ai.couture.obelisk.search.etl.jiomart

import ai.couture.obelisk.commons.io.SparkConfig
import org.apache.spark.sql.{DataFrame, functions}
import org.apache.spark.sql.functions.{array, coalesce, col, first, lit, lower, regexp_replace, size, split, when}
import org.apache.spark.sql.types.{ArrayType, StringType, StructField}

/**
 * Holds every input and output as mutable fields, so load() must run before doTransformations();
 * until then each DataFrame field is null.
 */
object ReformatingVerticals {

  // Input and output DataFrames, assigned in load() and doTransformations()
  var categoryDF: DataFrame = _
  var ukToAmerican: DataFrame = _
  var allSpecsDFV9: DataFrame = _
  var vertical9: DataFrame = _
  var verticalGrocery: DataFrame = _
  var allSpecsDFGrocery: DataFrame = _
  var verticalElectronicsInfibeam: DataFrame = _
  var allSpecsDFElectronicsInfibeam: DataFrame = _
  var verticalElectronicsHybris: DataFrame = _
  var allSpecsDFElectronicsHybris: DataFrame = _
  var verticalFashion: DataFrame = _
  var allSpecsDFFashion: DataFrame = _
  var verticalHomeAndKitchen: DataFrame = _
  var allSpecsDFHomeAndKitchen: DataFrame = _
  var csvDFGrocery: DataFrame = _
  var csvDFV9: DataFrame = _
  var csvDFElectronicsInfibeam: DataFrame = _
  var csvDFElectronicsHybris: DataFrame = _
  var csvDFFashion: DataFrame = _
  var csvDFHomeAndKitchen: DataFrame = _
  var columnsDF: DataFrame = _
  var ProcessedElectronics: DataFrame = _

  val spark = SparkConfig.getSparkSession()
  // Import implicits for DataFrame operations
  import spark.implicits._

  /**
   * Builds one vertical's catalogue. It pivots spec rows into one column per key listed in csvDF,
   * joins them to the vertical's direct columns, then writes the result under the suffix's
   * catalogue path and returns it. The verticalGrocery parameter takes any vertical's frame, not
   * only grocery.
   */
  def processData(
    csvDF: DataFrame,
    allSpecsDF: DataFrame,
    verticalGrocery: DataFrame,
    categoryDF: DataFrame,
    suffix: String,
    ukToAmerican: DataFrame
  ): DataFrame = {
    // Extract and process the list of display strings from the CSV DataFrame
    val displayStrings = csvDF
      .select("algolia_facet_processed_infibeam")
      .as[String]
      .collect()
      .filter(s => s != null && s.trim.nonEmpty)
      .distinct

    // alt_class_keywords and display_name are always taken as direct columns, so every vertical
    // frame must contain them.
    val directSchemaColumns = (csvDF
      .select("other columns (directly_present in schema)")
      .as[String]
      .collect()
      .filter(s => s != null && s.trim.nonEmpty) :+ "alt_class_keywords" :+ "display_name")
      .distinct

    // Convert arrays to sets for efficient operations
    val displayStringsSet = displayStrings.toSet
    val directSchemaColumnsSet = directSchemaColumns.toSet

    // Find and remove overlapping elements
    val overlappingColumns = displayStringsSet.intersect(directSchemaColumnsSet)
    // A key listed both as a display string and as a direct column is taken only from the vertical
    // frame, so the pivot cannot produce a second column of that name.
    val updatedDisplayStrings = displayStrings.filterNot(overlappingColumns.contains)

    // Regular expression pattern for matching specific prefixes
    val prefixPattern = "^(item_specification_|item_specifications_|specification_|specifications_)"

    // Normalize display strings by applying transformations and filtering
    val normalizedDisplayStrings = updatedDisplayStrings
      .map { str =>
        // Example: "Specification Net Weight" becomes "specification_net_weight" and then
        // "net_weight". "color" is excluded from the pivot, so only a "colour" spec column can
        // reach the merge below.
        str
          .toLowerCase()
          .replaceAll(" ", "_")
          .replaceFirst(prefixPattern, "")
      }
      .distinct
      .filterNot(_ == "color")
      .filterNot(s => directSchemaColumnsSet.exists(d => d.toLowerCase().replaceAll(" ", "_").replaceFirst(prefixPattern, "") == s))

    // Normalize the `allSpecsDF` DataFrame by adding a `normalized_display_string` column
    var normalizedDF = allSpecsDF.withColumn(
      "normalized_display_string",
      regexp_replace(
        lower(regexp_replace(col("display_string"), prefixPattern, "")),
        " ",
        "_"
      )
    )

    // Save and reload
    normalizedDF.write.mode("overwrite").parquet(s"/data1/archive/searchengine/normalizedDF_$suffix")
    // Reading back the written parquet makes the later steps start from stored files rather than
    // the full plan. The suffix keeps each vertical's files apart.
    normalizedDF = spark.read.parquet(s"/data1/archive/searchengine/normalizedDF_$suffix")

    // Filter and group the DataFrame based on normalized display strings
    val filteredDF = normalizedDF.filter(col("normalized_display_string").isin(normalizedDisplayStrings: _*))

    // When a product has several values for one key, one non-null value is kept and the others are
    // dropped. Which one is kept is not fixed.
    var groupedDF = filteredDF
      .groupBy("objectID", "normalized_display_string")
      .agg(first("value", ignoreNulls = true).as("value")) // Aggregate values

    // Save and reload grouped DataFrame
    groupedDF.write.mode("overwrite").parquet(s"/data1/archive/searchengine/groupedD_$suffix")
    // The explicit key list passed to pivot fixes the output columns: one per normalized key, null
    // where a product lacks that key. Spark also skips its own pass for finding distinct keys.
    groupedDF = spark.read.parquet(s"/data1/archive/searchengine/groupedD_$suffix")

    // Pivot the DataFrame to create separate columns for each unique `normalized_display_string`
    var pivotedDF = groupedDF
      .groupBy("objectID")
      .pivot("normalized_display_string", normalizedDisplayStrings.toSeq)
      .agg(first("value", ignoreNulls = true))

    // Save and reload pivoted DataFrame
    pivotedDF.write.mode("overwrite").parquet(s"/data1/archive/searchengine/pivotedDF_$suffix")
    pivotedDF = spark.read.parquet(s"/data1/archive/searchengine/pivotedDF_$suffix")

    // Extract direct columns from `verticalGrocery`
    val column: org.apache.spark.sql.Column = col("objectID")
    // Every direct schema column must exist in this frame, otherwise select fails. The right join
    // below keeps every row from here, even products with no specs.
    val directColumnsDF = verticalGrocery.select(column +: directSchemaColumns.map(col): _*)

    // Join pivoted DataFrame with direct columns on `objectID`
    val finalDF = pivotedDF.join(directColumnsDF, Seq("objectID"), "right").dropDuplicates()

    // Handle color and colour columns
    val finalColumns = finalDF.columns.toSet
    val hasColor = finalColumns.contains("color")
    val hasColour = finalColumns.contains("colour")

    var finalDFTransformed = finalDF
    // The pivoted "colour" wins, "color" fills its nulls, and a single "color" column remains.
    // With only "color", or neither, the frame is left unchanged.
    if (hasColor && hasColour) {
      finalDFTransformed = finalDF
        .withColumn("colour", when(col("colour").isNull, col("color")).otherwise(col("colour")))
        .drop("color")
        .withColumnRenamed("colour", "color")
    } else if (!hasColor && hasColour) {
      finalDFTransformed = finalDF
        .withColumnRenamed("colour", "color")
    }

    // Drop unnecessary columns
    finalDFTransformed = finalDFTransformed
      .drop("vertical_code_from_category_hierarchy", "search_keys", "high_demand_flag")

    // Transform `search_keywords` into an array by splitting on commas
    finalDFTransformed = finalDFTransformed
      .withColumn("search_keywords", split(col("search_keywords"), ","))

    // Runs before the category join, so only the catalogue's own columns are renamed here.
    finalDFTransformed = standardizeColumns(finalDFTransformed, ukToAmerican)

    // The inner join drops products that have no row in categoryDF.
    finalDFTransformed = finalDFTransformed.join(categoryDF, Seq("objectID"), "inner")
    // Runs after the join, so categoryDF's column names are cleaned as well.
    finalDFTransformed = cleanColumnNames(finalDFTransformed)
    // Save the final DataFrame and return it
    finalDFTransformed.write
      .mode("overwrite")
      .parquet(s"/data1/searchengine/processed/jiomart/05092024/catalogue/${suffix}_catalogue")
    finalDFTransformed
  }

  def cleanColumnNames(df: DataFrame): DataFrame = {
    // Function to clean individual column names
    def cleanName(colName: String): String = {
      // Example: "Size (cm) & Fit" becomes "Size cm and Fit" and then "Size_cm_and_Fit".
      colName
        .replaceAll("[\\[\\](){}]", "")  // Remove brackets: [], (), {}
        .replaceAll("&", "and")          // Replace & with 'and'
        .replaceAll(" ", "_")            // Replace spaces with underscores
        .replaceAll("[^a-zA-Z0-9_]", "_")// Replace any other special characters with underscores
        .replaceAll("_+", "_")           // Replace multiple underscores with a single one
        .stripPrefix("_")                // Remove leading underscores
        .stripSuffix("_")                // Remove trailing underscores
    }

    // Apply the cleaning function to all column names
    val newColumnNames = df.columns.map(cleanName)

    // Rename columns in the DataFrame
    val renamedDF = df.toDF(newColumnNames: _*)

    // Return the DataFrame with cleaned column names
    renamedDF
  }
  def standardizeColumns(df: DataFrame, ukToAmericanDF: DataFrame): DataFrame = {
    // Collect the UK to American term mapping into a Map
    val ukToAmericanMap = ukToAmericanDF.collect().map { row =>
      // Uses the first two CSV columns by position, whatever their headers. With a repeated UK
      // term, toMap keeps the last row.
      row.getString(0) -> row.getString(1)
    }.toMap

    // Rename columns based on the UK to American mapping
    val renamedColumns = df.columns.map { colName =>
      // Only one term is applied per column name, but replace changes every occurrence of it, e.g.
      // "colour_family" becomes "color_family". If several terms match, Map iteration order
      // decides which one is applied.
      val newColName = ukToAmericanMap.collectFirst {
        case (uk, american) if colName.contains(uk) => colName.replace(uk, american)
      }.getOrElse(colName)
      colName -> newColName
    }

    // Group columns by their new names
    val groupedColumns = renamedColumns.groupBy(_._2).mapValues(_.map(_._1))

    // Merge columns that now have the same name
    val mergedColumns = groupedColumns.map { case (newColName, oldColNames) =>
      // Within a group, old columns keep df's order, so coalesce takes the first non-null in that
      // order. The output columns follow the map's iteration order, not df's column order.
      if (oldColNames.size == 1) {
        col(oldColNames.head).as(newColName)
      } else {
        coalesce(oldColNames.map(col): _*).as(newColName)
      }
    }.toSeq

    // Select the merged columns to form the final DataFrame
    df.select(mergedColumns: _*)
  }

  /**
   * Array columns whose longest array has at most one element become their element type. Each
   * array column runs its own Spark job to find that maximum.
   */
  def convertArrayColumns(df: DataFrame): DataFrame = {
    // Identify array columns in the DataFrame
    val arrayColumns = df.schema.fields.collect {
      case StructField(name, ArrayType(_, _), _, _) => name
    }

    // Initialize the updated DataFrame
    val updatedDF = arrayColumns.foldLeft(df) { (tempDF, colName) =>
      // Find the maximum size of the array in the column
      val maxSize = tempDF.select(functions.max(size(col(colName))).as("max_size")).first().getAs[Int]("max_size")

      // If max size is 1 or less, convert the column
      if (maxSize <= 1) {
        tempDF.withColumn(
          colName,
          when(col(colName).isNull, null) // If null, leave as null
            .otherwise(col(colName).getItem(0)) // Otherwise, extract the element
        )
      } else {
        tempDF // Otherwise, return the DataFrame unchanged
      }
    }

    updatedDF
  }

  /**
   * For each display_string that is an array column of mainDF, keeps only the first element as a
   * string. Names missing from mainDF are ignored.
   */
  def processColumns(mainDF: DataFrame, columnsDF: DataFrame): DataFrame = {
    // Extract column names from columnsDF to check in mainDF
    val columnNamesToCheck: Set[String] = columnsDF.select("display_string").rdd.map(r => r.getString(0)).collect().toSet

    // Get the schema of mainDF to determine the data types of columns
    val mainColumnsSchema = mainDF.schema.fields

    // Use foldLeft to iteratively update mainDF
    val updatedDF = columnNamesToCheck.foldLeft(mainDF) { (tempDF, colName) =>
      if (tempDF.columns.contains(colName)) {
        // Get the data type of the column in mainDF
        val columnSchema = mainColumnsSchema.find(_.name == colName).get
        columnSchema.dataType match {
          case ArrayType(_, _) =>
            // Update the column if it is of ArrayType
            tempDF.withColumn(
              colName,
              when(col(colName).isNull, null)  // Leave as null if the value is null
                .otherwise(col(colName).getItem(0))  // Extract the single item otherwise
            ).withColumn(colName, col(colName).cast(StringType))  // Ensure the column is cast as StringType
          case _ =>
            tempDF  // Column is not of ArrayType, leave as is
        }
      } else {
        tempDF  // Column does not exist in mainDF, leave as is
      }
    }

    updatedDF
  }

  def load(): Unit = {
    categoryDF = spark.read.parquet("file:///data/jiomart/processedNew/objectIdCategoryHierarchyList")
    ukToAmerican = spark.read.option("header", "true").csv("file:///app/notebooks/analyst/jiomart/vertical_processing_for_guardrails_and_phase1/UK_to_US_English.csv")

    allSpecsDFV9 = spark.read.parquet("/data1/searchengine/processed/jiomart/miscelleneous/uniofied_9_verticals_specs_transposed_key_value")
    vertical9 = spark.read.parquet("file:///data/jiomart/processed/v4/NineSmallVerticalsUnifiedDataFrame")

    verticalGrocery = spark.read.parquet("file:///data/jiomart/processedNew/v3/verticalsWithAttributesInMainDf/vertical=groceries/catalog_source=INFIBEAM")
    allSpecsDFGrocery = spark.read.parquet("/data1/searchengine/processed/jiomart/miscelleneous/grocery_INFIBEAM_specs_transposed_key_value")

    verticalElectronicsInfibeam = spark.read.parquet("file:///data/jiomart/processedNew/v3/verticalsWithAttributesInMainDf/vertical=electronics/catalog_source=INFIBEAM")
    allSpecsDFElectronicsInfibeam = spark.read.parquet("/data1/searchengine/processed/jiomart/miscelleneous/electronics_INFIBEAM_specs_transposed_key_value")

    verticalElectronicsHybris = spark.read.parquet("file:///data/jiomart/processedNew/v3/verticalsWithAttributesInMainDf/vertical=electronics/catalog_source=HYBRIS")
    allSpecsDFElectronicsHybris = spark.read.parquet("/data1/searchengine/processed/jiomart/miscelleneous/electronics_HYBRIS_specs_transposed_key_value")

    // Fashion and home-and-kitchen inputs are spread over 200 partitions. The other verticals keep
    // their file partitioning.
    verticalFashion = spark.read.parquet("file:///data/jiomart/processedNew/v3/verticalsWithAttributesInMainDf/vertical=fashion/catalog_source=INFIBEAM").repartition(200)
    allSpecsDFFashion = spark.read.parquet("/data1/searchengine/processed/jiomart/miscelleneous/fashion_INFIBEAM_specs_transposed_key_value").repartition(200)

    verticalHomeAndKitchen = spark.read.parquet("file:///data/jiomart/processedNew/v3/verticalsWithAttributesInMainDf/vertical=homeandkitchen/catalog_source=INFIBEAM").repartition(200)
    allSpecsDFHomeAndKitchen = spark.read.parquet("/data1/searchengine/processed/jiomart/miscelleneous/home_and_kitchen_INFIBEAM_specs_transposed_key_value").repartition(200)

    csvDFGrocery = spark.read.option("header", "true").csv("file:///app/notebooks/analyst/jiomart/vertical_processing_for_guardrails_and_phase1/jiomart_display_string_keys - groceries.csv")
    csvDFV9 = spark.read.option("header", "true").csv("file:///app/notebooks/analyst/jiomart/vertical_processing_for_guardrails_and_phase1/jiomart_display_string_keys - 9_unified_verticals.csv")
    csvDFElectronicsInfibeam = spark.read.option("header", "true").csv("file:///app/notebooks/analyst/jiomart/vertical_processing_for_guardrails_and_phase1/jiomart_display_string_keys - electronics_infibeam.csv")
    csvDFElectronicsHybris = spark.read.option("header", "true").csv("file:///app/notebooks/analyst/jiomart/vertical_processing_for_guardrails_and_phase1/jiomart_display_string_keys - electronics_hybris.csv")
    csvDFFashion= spark.read.option("header", "true").csv("file:///app/notebooks/analyst/jiomart/vertical_processing_for_guardrails_and_phase1/jiomart_display_string_keys - fashion.csv")
    csvDFHomeAndKitchen = spark.read.option("header", "true").csv("file:///app/notebooks/analyst/jiomart/vertical_processing_for_guardrails_and_phase1/jiomart_display_string_keys - homeandkitchen.csv")

    columnsDF = spark.read.parquet("/data1/searchengine/processed/jiomart/miscelleneous/hybris_e_ectrnoics_single_value_array_columns")

  }
  def doTransformations(): Unit = {
    // Each call writes its own catalogue. Only the two electronics results are used further on.
    processData(csvDFV9, allSpecsDFV9, vertical9, categoryDF, "9_unified_verticals_processed", ukToAmerican)
    processData(csvDFGrocery, allSpecsDFGrocery, verticalGrocery, categoryDF, "vertical_grocery_processed", ukToAmerican)
    val ProcessedElectrnonicsInfibeam = processData(
      csvDFElectronicsInfibeam,
      allSpecsDFElectronicsInfibeam,
      verticalElectronicsInfibeam,
      categoryDF,
      "vertical_electronics_electronics_processed",
      ukToAmerican
    )
    val processedElectrnonicsHybris = processData(csvDFElectronicsHybris, allSpecsDFElectronicsHybris, verticalElectronicsHybris, categoryDF, "vertical_electronics_hybris_processed", ukToAmerican)
    processData(csvDFFashion, allSpecsDFFashion, verticalFashion, categoryDF, "vertical_fashion_processed", ukToAmerican)
    processData(csvDFHomeAndKitchen, allSpecsDFHomeAndKitchen, verticalHomeAndKitchen, categoryDF, "vertical_home_kitchen_processed", ukToAmerican)
    val resultDF = processColumns(processedElectrnonicsHybris, columnsDF)
    val columnsToConvert = Seq("features", "cable_type", "compatible_with")
    // Wraps scalar values into one-element arrays, e.g. "usb" becomes ["usb"]. Nulls stay null but
    // are typed array<string>.
    val updatedElectronicsDF = columnsToConvert.foldLeft(ProcessedElectrnonicsInfibeam) { (df, colName) =>
      df.withColumn(colName, when(col(colName).isNull, lit(null).cast("array<string>")).otherwise(array(col(colName))))
    }
    // split turns a null search_keywords into null, so nulls are replaced with an empty array
    // here.
    val finalElectronicsDF = updatedElectronicsDF.withColumn(
      "search_keywords",
      when(col("search_keywords").isNull, array()).otherwise(col("search_keywords"))
    )
    val finalColumns = finalElectronicsDF.columns.toSet
    val resultColumns = resultDF.columns.toSet

    // Columns present in resultDF but not in finalElectronicsDF
    val missingInFinal = resultColumns.diff(finalColumns)

    // Columns present in finalElectronicsDF but not in resultDF
    val missingInResult = finalColumns.diff(resultColumns)

    // Add missing columns to finalElectronicsDF
    val finalElectronicsDFWithNulls = missingInFinal.foldLeft(finalElectronicsDF) { (df, colName) =>
      df.withColumn(colName, lit(null).cast(StringType))
    }

    // Add missing columns to resultDF
    val resultDFWithNulls = missingInResult.foldLeft(resultDF) { (df, colName) =>
      df.withColumn(colName, lit(null).cast(StringType))
    }

    // unionByName matches columns by name, not by position, so both sides must list the same
    // columns, in any order.
    ProcessedElectronics = finalElectronicsDFWithNulls.unionByName(resultDFWithNulls)
    ProcessedElectronics.write.mode("overwrite").parquet(s"/data1/searchengine/processed/jiomart/05092024/catalogue/Vertical_Electronics_HybirsAndInfineam_catalogue_filtered")
  }
}
