/*
 * Reads product parquet data one vertical (and optionally one catalog source) at a time, keeps a
 * fixed list of search columns plus whichever attribute structs exist, drops columns that hold no
 * data, adds fields pulled out of nested structs, and writes the result as parquet. load must run
 * before doTransformations, because load fills the shared paths and column lists that
 * doTransformations passes to processVerticalFolderNewV2 for each folder. Each folder also gets a
 * remarks text file recording the columns at every stage. That file goes to HDFS or the local disk
 * depending on processOnHDFS.
 */
package ai.couture.obelisk.search.etl.jiomart

import ai.couture.obelisk.search.etl.jiomart.Constants.BeautyConstants.{BeautyVerticalAlgoliaFacetFields, BeautyVerticalAttributesStructImportantFields}
import ai.couture.obelisk.search.etl.jiomart.Constants.BooksConstants.BooksVerticalAttributesStructImportantFields
import ai.couture.obelisk.search.etl.jiomart.Constants.CraftsOfIndiaConstants.CraftsOfIndiaVerticalAttributesStructImportantFields
import ai.couture.obelisk.search.etl.jiomart.Constants.ElectronicsConstants.{ElectronicsVerticalHybrisCatalogSourceAlgoliaFacetFields, ElectronicsVerticalHybrisCatalogSourceAttributesStructImportantFields, ElectronicsVerticalInfibeamCatalogSourceAttributesStructImportantFields}
import ai.couture.obelisk.search.etl.jiomart.Constants.FashionConstants.{FashionVerticalAjioCatalogSourceAttributesStructImportantFields, FashionVerticalInfibeamCatalogSourceAttributesStructImportantFields}
import ai.couture.obelisk.search.etl.jiomart.Constants.FurnitureConstants.FurnitureVerticalAttributesStructImportantFields
import ai.couture.obelisk.search.etl.jiomart.Constants.GroceriesConstants.{GroceriesInfibeamAlgoliaFacetFields, GroceriesVerticalInfibeamCatalogSourceAttributesStructImportantFields}
import ai.couture.obelisk.search.etl.jiomart.Constants.HomeAndKitchenConstants.{HomeAndKitchenVerticalInfibeamCatalogSourceAlgoliaFacetFields, HomeAndKitchenVerticalInfibeamCatalogSourceAttributesStructImportantFields}
import ai.couture.obelisk.search.etl.jiomart.Constants.HomeImprovementConstants.HomeImprovementVerticalAttributesStructImportantFields
import ai.couture.obelisk.search.etl.jiomart.Constants.JewelleryConstants.JewelleryVerticalAttributesStructImportantFields
import ai.couture.obelisk.search.etl.jiomart.Constants.PremiumFruitsConstants.PremiumFruitsVerticalAttributesStructImportantFields
import ai.couture.obelisk.search.etl.jiomart.Constants.SportsToysLuggageConstants.SportsToysLuggageVerticalAttributesStructImportantFields
import ai.couture.obelisk.search.etl.jiomart.Constants.WellnessConstants.WellnessVerticalAttributesStructImportantFields
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.functions.{col, lit, struct}
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.{Column, DataFrame}

import java.io.{File, FileWriter, PrintWriter}
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object VerticalCatalogSourceFieldSelector {
  var processOnHDFS: Boolean = false
  var base_path: String = _
  var store_path: String = _
  var remarks_path: String = _
  var searchMainDfImpCols: Array[String] = Array.empty[String]
  var jsonExtStructImportantFields: Seq[Column] = Seq.empty[Column]
  // Column names that differ only in case are kept apart
  JioMartUtils.spark.conf.set("spark.sql.caseSensitive", "true")

  /**
   * Fills the shared fields in place; calling it again just reassigns the same values.
   */
  def load(): Unit = {
    base_path = "/data/jiomart/processedNew/rawJsonsInParquetAcrossCatalogsV2"
    store_path = "/data/jiomart/processedNew/v3/verticalsWithAttributesInMainDf"
    remarks_path = "/data/jiomart/processedNew/v3/remarksDuringAttributesExtraction"

    // Selected by name from every input folder, so each name must exist in every vertical read, or
    // the select raises an analysis error.
    searchMainDfImpCols = Array(
      "objectID",
      "vertical_code",
      "vertical_id",
      "option_code",
      "algolia_facet",
      "brand",
      "brand_id",
      "c_ids",
      "display_name",
      "level1_search_keys",
      "level2_search_keys",
      "level3_search_keys",
      "search_keywords",
      "alt_class_keywords",
      "availability_status",
      "available_at_3p_seller",
      "colour",
      "size",
      "url_path",
      "food_type",
      "formulation_type",
      "image_path",
      "manufacturer_id",
      "manufacturer_name",
      "mart_availability",
      "product_description",
      "product_type",
      "classdesc",
      "colour_family",
      "distress",
      "dresslength",
      "fabrictype",
      "fit",
      "mood",
      "neckline",
      "pattern",
      "seasonyear",
      "sizegroup",
      "skirtlength",
      "sleeve",
      "sport",
      "style",
      "traditionalweave",
      "waistrise",
      "washcare"
    )

    // Each entry lifts one nested field of json_ext_struct to a top-level column. json_ext_struct
    // is dropped before saving, so these aliases are the only part of it that reaches the output.
    jsonExtStructImportantFields = Seq(
      col("json_ext_struct.available_at_1p_kirana").as("available_at_1p_kirana"),
      col("json_ext_struct.available_at_3p_kirana").as("available_at_3p_kirana"),
      col("json_ext_struct.available_at_rrl_fc").as("available_at_rrl_fc"),
      col("json_ext_struct.available_at_rrl_store").as("available_at_rrl_store"),
      col("json_ext_struct.expiry_detail").as("expiry_detail"),
      col("json_ext_struct.origin_country").as("origin_country"),
      col("json_ext_struct.seller_name").as("seller_name"),
      col("json_ext_struct.status").as("status"),
      col("json_ext_struct.weight_in_grams").as("weight_in_grams")
    )
  }

  /**
   * Runs the folders one after another. An exception in any call stops every later vertical, while
   * folders already written keep their output. The extracted columns for a folder are the shared
   * json_ext_struct fields plus that vertical's attribute columns, sometimes preceded by a struct
   * of facet fields.
   */
  def doTransformations(): Unit = {
    //Fashion
    val FashionVerticalAjioCatalogSourceExtractedFields = jsonExtStructImportantFields ++ FashionVerticalAjioCatalogSourceAttributesStructImportantFields
    processVerticalFolderNewV2("vertical=fashion", base_path, store_path, remarks_path, searchMainDfImpCols, FashionVerticalAjioCatalogSourceExtractedFields, "catalog_source=AJIO")

    val FashionVerticalInfibeamCatalogSourceExtractedFields = jsonExtStructImportantFields ++ FashionVerticalInfibeamCatalogSourceAttributesStructImportantFields
    processVerticalFolderNewV2("vertical=fashion", base_path, store_path, remarks_path, searchMainDfImpCols, FashionVerticalInfibeamCatalogSourceExtractedFields, "catalog_source=INFIBEAM")

    //Electronics
    val ElectronicsVerticalHybrisCatalogSourceExtractedFields = Seq(struct(ElectronicsVerticalHybrisCatalogSourceAlgoliaFacetFields:_*).as("algolia_facet_processed_hybris")) ++ jsonExtStructImportantFields ++ ElectronicsVerticalHybrisCatalogSourceAttributesStructImportantFields
    // The facet struct is built in the same select as the other extracted columns. Its fields are
    // therefore read before algolia_facet and the source structs are dropped, and they survive in
    // the single algolia_facet_processed_hybris column.
    processVerticalFolderNewV2("vertical=electronics", base_path, store_path, remarks_path, searchMainDfImpCols, ElectronicsVerticalHybrisCatalogSourceExtractedFields, "catalog_source=HYBRIS")

    val ElectronicsVerticalInfibeamCatalogSourceExtractedFields = jsonExtStructImportantFields ++ ElectronicsVerticalInfibeamCatalogSourceAttributesStructImportantFields
    processVerticalFolderNewV2("vertical=electronics", base_path, store_path, remarks_path, searchMainDfImpCols, ElectronicsVerticalInfibeamCatalogSourceExtractedFields, "catalog_source=INFIBEAM")

    //HomeAndKitchen
    val HomeAndKitchenVerticalInfibeamCatalogSourceExtractedFields = Seq(struct(HomeAndKitchenVerticalInfibeamCatalogSourceAlgoliaFacetFields:_*).as("algolia_facet_processed_infibeam")) ++ jsonExtStructImportantFields ++ HomeAndKitchenVerticalInfibeamCatalogSourceAttributesStructImportantFields
    processVerticalFolderNewV2("vertical=homeandkitchen", base_path, store_path, remarks_path, searchMainDfImpCols, HomeAndKitchenVerticalInfibeamCatalogSourceExtractedFields, "catalog_source=INFIBEAM")

    val HomeAndKitchenVerticalInhouseCatalogSourceExtractedFields = jsonExtStructImportantFields
    // INHOUSE sources add only the json_ext_struct fields, with no vertical-specific attribute
    // list.
    processVerticalFolderNewV2("vertical=homeandkitchen", base_path, store_path, remarks_path, searchMainDfImpCols, HomeAndKitchenVerticalInhouseCatalogSourceExtractedFields, "catalog_source=INHOUSE")

    //Groceries
    val GroceriesVerticalInhouseCatalogSourceExtractedFields = jsonExtStructImportantFields
    processVerticalFolderNewV2("vertical=groceries", base_path, store_path, remarks_path, searchMainDfImpCols, GroceriesVerticalInhouseCatalogSourceExtractedFields, "catalog_source=INHOUSE")

    val GroceriesVerticalInfiBeamCatalogSourceExtractedFields = Seq(struct(GroceriesInfibeamAlgoliaFacetFields:_*).as("algolia_facet_processed_infibeam")) ++ jsonExtStructImportantFields ++ GroceriesVerticalInfibeamCatalogSourceAttributesStructImportantFields
    processVerticalFolderNewV2("vertical=groceries", base_path, store_path, remarks_path, searchMainDfImpCols, GroceriesVerticalInfiBeamCatalogSourceExtractedFields, "catalog_source=INFIBEAM")

    //HomeImprovement
    val HomeImprovementVerticalExtractedFields = jsonExtStructImportantFields ++ HomeImprovementVerticalAttributesStructImportantFields
    // With no catalog source argument the default "" applies, so the whole vertical folder is read
    // and no vertical_code or catalog_source literal columns are added.
    processVerticalFolderNewV2("vertical=homeimprovement", base_path, store_path, remarks_path, searchMainDfImpCols, HomeImprovementVerticalExtractedFields)

    //Furniture
    val FurnitureVerticalExtractedFields = jsonExtStructImportantFields ++ FurnitureVerticalAttributesStructImportantFields
    processVerticalFolderNewV2("vertical=furniture", base_path, store_path, remarks_path, searchMainDfImpCols, FurnitureVerticalExtractedFields)

    //Beauty
    val BeautyVerticalExtractedFields = Seq(struct(BeautyVerticalAlgoliaFacetFields:_*).as("algolia_facet_beauty_processed")) ++ jsonExtStructImportantFields ++ BeautyVerticalAttributesStructImportantFields
    processVerticalFolderNewV2("vertical=beauty", base_path, store_path, remarks_path, searchMainDfImpCols, BeautyVerticalExtractedFields)

    //Wellness
    val WellnessVerticalExtractedFields = jsonExtStructImportantFields ++ WellnessVerticalAttributesStructImportantFields
    processVerticalFolderNewV2("vertical=wellness", base_path, store_path, remarks_path, searchMainDfImpCols, WellnessVerticalExtractedFields)

    //Books
    val BooksVerticalExtractedFields = jsonExtStructImportantFields ++ BooksVerticalAttributesStructImportantFields
    processVerticalFolderNewV2("vertical=books", base_path, store_path, remarks_path, searchMainDfImpCols, BooksVerticalExtractedFields)

    //CraftsOfIndia
    val CraftsOfIndiaVerticalExtractedFields = jsonExtStructImportantFields ++ CraftsOfIndiaVerticalAttributesStructImportantFields
    processVerticalFolderNewV2("vertical=craftsofindia", base_path, store_path, remarks_path, searchMainDfImpCols, CraftsOfIndiaVerticalExtractedFields)

    //Jewellery
    val JewelleryVerticalExtractedFields = jsonExtStructImportantFields ++ JewelleryVerticalAttributesStructImportantFields
    processVerticalFolderNewV2("vertical=jewellery", base_path, store_path, remarks_path, searchMainDfImpCols, JewelleryVerticalExtractedFields)

    //PremiumFruits
    val PremiumFruitsVerticalExtractedFields = jsonExtStructImportantFields ++ PremiumFruitsVerticalAttributesStructImportantFields
    processVerticalFolderNewV2("vertical=premiumfruits", base_path, store_path, remarks_path, searchMainDfImpCols, PremiumFruitsVerticalExtractedFields)

    //SportsToysLuggage
    val SportsToysLuggageVerticalExtractedFields = jsonExtStructImportantFields ++ SportsToysLuggageVerticalAttributesStructImportantFields
    processVerticalFolderNewV2("vertical=sportstoysluggage", base_path, store_path, remarks_path, searchMainDfImpCols, SportsToysLuggageVerticalExtractedFields)

  }

  /**
   * Example: vertical_folder "vertical=fashion" with "catalog_source=AJIO" reads
   * base_path/vertical=fashion/vertical_code=FASHION/catalog_source=AJIO, logs to
   * remarks_path/vertical_fashion_AJIO_remarks.txt and writes to
   * store_path/vertical=fashion/catalog_source=AJIO. Without a catalog source it reads
   * base_path/vertical=fashion and logs to vertical_fashion_remarks.txt.
   */
  def processVerticalFolderNewV2(vertical_folder : String, base_path : String, store_path : String, remarks_path : String, searchMainDfImpCols : Array[String], extractedColumns: Seq[Column], catalog_source_folder: String = ""): Unit = {
    var remarksFilePath = s"${remarks_path}/${vertical_folder}_remarks.txt".replace("=", "_")
    var df: DataFrame = null
    // "vertical=fashion" splits to ("vertical", "fashion"), and the last part is upper-cased to
    // "FASHION". An empty catalog source splits to a single "" element, so catalogSourceName is
    // "".
    val verticalCodeInUpperCase = vertical_folder.split("=").last.toUpperCase
    val catalogSourceName = catalog_source_folder.split("=").last
    if(catalog_source_folder != "") {
      // Reading a leaf partition directory directly does not infer the vertical_code and
      // catalog_source partition values from the path above it, so they are added back as
      // literals.
      df = JioMartUtils.spark.read.parquet(s"file://${base_path}/${vertical_folder}/vertical_code=${verticalCodeInUpperCase}/${catalog_source_folder}")
        .withColumn("vertical_code", lit(verticalCodeInUpperCase))
        .withColumn("catalog_source", lit(catalogSourceName))
      remarksFilePath = remarksFilePath.replace("_remarks.txt", s"_${catalogSourceName}_remarks.txt")
    }
    else{
      df = JioMartUtils.spark.read.parquet(s"file://${base_path}/${vertical_folder}")
    }
    if(processOnHDFS) {
      val fs = org.apache.hadoop.fs.FileSystem.get(JioMartUtils.spark.sparkContext.hadoopConfiguration)
      // Cleared before the first append so each run starts a fresh remarks file. The call is
      // non-recursive and does not fail when the file is absent.
      fs.delete(new Path(remarksFilePath), false)
    } else {
      deleteFileIfExists(remarksFilePath)
    }
    appendToFile(remarksFilePath, "Columns in df after reading the parquet folder", df.columns.toSeq)

    val requiredCols = Seq("algolia_facet_struct", "attributes_struct")
    // Keeps only the structs this folder actually has. For example, a folder with only
    // attributes_struct gives Seq("attributes_struct"), so the select below does not fail on the
    // missing algolia_facet_struct.
    val existingCols = df.columns.toSeq.intersect(requiredCols)
    // json_ext_struct is always requested, so every folder must contain it.
    val final_cols = searchMainDfImpCols ++ existingCols ++ Seq("json_ext_struct")
    appendToFile(remarksFilePath, "Columns Selected for search modelling", final_cols.toSeq)
    df = df.select(final_cols.map(col): _*)

    println(s"Number of columns in df: " + df.columns.size)
    // First pruning pass. It removes base columns that are all null (or all empty strings) before
    // the extracted fields are added.
    val columnsToDrop = getColumnsWhichAreAllNullOrEmptyStrings(df)
    println(s"For ${vertical_folder}, the columns to drop are:")
    appendToFile(remarksFilePath, "Columns from above are dropped based on whether all the records are either null or empty", columnsToDrop.toSeq)
    columnsToDrop.foreach(println)
    df = df.drop(columnsToDrop:_*)

    // Appends the extracted expressions to the surviving columns. An extracted alias equal to an
    // existing column name yields two columns with that name.
    var df_ext = df.select(df.columns.map(col) ++ extractedColumns: _*)
    println("df columns count is " + df.columns.size + ", df_ext columns count is " + df_ext.columns.size)
    // diff against the distinct names leaves only the extra occurrences: columns a, b, a give a.
    // These are printed, not removed.
    val duplicatesCols = df_ext.columns.diff(df_ext.columns.toSet.toSeq)
    duplicatesCols.foreach(println)

    // Second pruning pass. It catches extracted fields that came out entirely null or empty for
    // this folder.
    val columnsToDropInDfExtracted = getColumnsWhichAreAllNullOrEmptyStrings(df_ext)
    println(s"For ${vertical_folder}, columnsToDropInDfExtracted are:")
    columnsToDropInDfExtracted.foreach(println)
    appendToFile(remarksFilePath, "Columns that can be dropped after extraction of fields from attributes_struct and json_ext_struct", columnsToDropInDfExtracted.toSeq)
    df_ext = df_ext.drop(columnsToDropInDfExtracted:_*)

    // The raw facet and source structs are removed now that their fields live in extracted
    // columns. Dropping a name that is not present is a no-op in Spark, so names already pruned
    // above cause no error.
    df_ext = df_ext.drop(Seq("algolia_facet", "json_ext_struct") ++ existingCols:_*)

    val save_path = if(catalog_source_folder != "") s"file://${store_path}/${vertical_folder}/${catalog_source_folder}" else s"file://${store_path}/${vertical_folder}"
    // catalog_source is dropped because the save path already carries it as a folder name;
    // vertical_code stays in the data.
    if(catalog_source_folder != ""){
      df_ext = df_ext.drop("catalog_source")
    }
    // Overwrite replaces any earlier output in the target folder.
    df_ext.write
      .mode("overwrite")
      .parquet(save_path)
    println(s"Schema for ${vertical_folder} processed and saved.")
  }

  /**
   * Adds one entry per call in the form "[yyyy-MM-dd HH:mm:ss] stage: a, b", surrounded by blank
   * lines. Missing parent directories are created first. An empty columns list still writes the
   * stage with nothing after the colon.
   */
  def appendToFile(filePath: String, stage: String, columns: Seq[String]): Unit = {
    if(processOnHDFS) {
      val fs = org.apache.hadoop.fs.FileSystem.get(JioMartUtils.spark.sparkContext.hadoopConfiguration)
      val path = new Path(filePath)
      val parentPath = path.getParent
      if (!fs.exists(parentPath)) {
        fs.mkdirs(parentPath)
      }
      // Appends when the file already exists, otherwise creates it, so entries from the stages of
      // one folder accumulate in order.
      val outputStream = if (fs.exists(path)) fs.append(path) else fs.create(path)
      val printWriter = new PrintWriter(outputStream)
      try {
        val timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        printWriter.println(s"\n[${timestamp}] ${stage}: ${columns.mkString(", ")}\n")
        printWriter.flush()
      } finally {
        printWriter.close()
        outputStream.close()
      }
    }
    else{
      val fileObj = new File(filePath)
      val parentDir = fileObj.getParentFile
      // getParentFile is null for a bare file name, which means the file sits in the working
      // directory and no directory needs creating.
      if (parentDir != null && !parentDir.exists()) {
        parentDir.mkdirs()
      }

      // The true flag opens in append mode, so earlier stage entries are kept.
      val file = new FileWriter(filePath, true)
      val printWriter = new PrintWriter(file)
      try {
        val timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        printWriter.println(s"\n[${timestamp}] ${stage}: ${columns.mkString(", ")}\n")
        printWriter.flush()
      } finally {
        printWriter.close()
        file.close()
      }
    }
  }

  /**
   * Runs one Spark count job per column, and each job rescans df. A string column counts as empty
   * when every value is null or "". Any other type counts as empty only when every value is null.
   * An empty DataFrame therefore reports every column.
   */
  def getColumnsWhichAreAllNullOrEmptyStrings(df: DataFrame): Seq[String] = {
    df.columns.filter { c =>
      df.schema(c).dataType match {
        case StringType =>
          df.select(col(c)).where(col(c).isNotNull && col(c) =!= "").count() == 0
        case _ =>
          df.select(col(c)).where(col(c).isNotNull).count() == 0
      }
    }.toSeq
  }

  /**
   * Local-disk counterpart of the HDFS delete. It only prints the outcome and never throws on a
   * missing or undeletable file.
   */
  def deleteFileIfExists(filePath: String): Unit = {
    val file = new File(filePath)
    if (file.exists()) {
      val deleted = file.delete()
      if (deleted) {
        println(s"File $filePath successfully deleted.")
      } else {
        println(s"Failed to delete file $filePath.")
      }
    } else {
      println(s"File $filePath does not exist.")
    }
  }
}
