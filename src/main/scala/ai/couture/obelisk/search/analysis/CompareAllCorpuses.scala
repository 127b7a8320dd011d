/*
 * Compares five dated snapshots of one Parquet dataset by joining them on one or two key columns
 * and keeping, per key, the attribute names found in all five. setArguments fills the dates,
 * dataset name and column names, load reads the five snapshots into the df fields,
 * doTransformations builds three DataFrames in shared fields, and save writes them. Each step
 * reads fields set by the one before it, so they must run in that order.
 */
package ai.couture.obelisk.search.analysis
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.arrayutil.Array2D.flattenArrayUsingIntersect
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.catalyst.ScalaReflection
import org.apache.spark.sql.functions.{array, col, concat_ws, size}

object CompareAllCorpuses extends ArgumentsSetterUtils with BaseBlocks
{
  var df1,df2,df3,df4,df5: DataFrame = _
  var ct_date1 = "28092022"
  var ct_date2 = "28102022"
  var ct_date3 = "28112022"
  var ct_date4 = "19122022"
  var ct_date5 = "04012023"
  var data: String =_
  var w_entity_nonempty,w_entity_csv,w_entity: DataFrame = _
  var keyword1,keyword2,comparecolumn: String = _

  override def setArguments(): Unit = {
    ct_date2 = setArgument("ct_date2", "28102022")
    ct_date3 = setArgument("ct_date3", "28112022")
    ct_date4 = setArgument("ct_date4", "19122022")
    ct_date5 = setArgument("ct_date5", "04012023")
    data = setArgument("data_name","WordEntities")
    keyword1 = setArgument("key_column_1","rightword")
    keyword2 = setArgument("key_column_2","rightword")
    comparecolumn = setArgument("comparision_column", "all_entities")
  }

  override def load(): Unit = {
    // The first snapshot path has no "V1/" segment, unlike the other four.
    df1 = ParquetToDF.getDF(setInputPath("base_path")+ct_date1+"/"+data+"/")
    df2 = ParquetToDF.getDF(setInputPath("base_path")+ct_date2+"/"+"V1/"+data+"/")
    df3 = ParquetToDF.getDF(setInputPath("base_path")+ct_date3+"/"+"V1/"+data+"/")
    df4 = ParquetToDF.getDF(setInputPath("base_path")+ct_date4+"/"+"V1/"+data+"/")
    df5 = ParquetToDF.getDF(setInputPath("base_path")+ct_date5+"/"+"V1/"+data+"/")
  }

  override def doTransformations(): Unit = {
    // With the defaults, the key becomes "rightword_old" and the intersection column
    // "commonall_entities". Renaming the left-side keys keeps them distinct from each right side's
    // key names, so every join condition is unambiguous.
    val (keyword1_old,keyword2_old,commcol) = (keyword1+"_old",keyword2+"_old","common"+comparecolumn)
    // Distinct keys join on both columns. Equal keys take the else branch, which selects and joins
    // on the single column so it is not projected twice.
    if (keyword1 != keyword2) {
      // Each join is an inner join, so a key survives only if it appears in all five snapshots.
      // After each join, dropping the right-side key names leaves only the "_old" keys, so the
      // next join can reuse the same names.
      w_entity = df1.select(col(keyword1).as(keyword1_old), col(keyword2).as(keyword2_old),col(comparecolumn).getField("attribute_name").as(comparecolumn+"1")).
        join(df2.withColumn(comparecolumn+"2",col(comparecolumn).getField("attribute_name")).select(col(keyword1),col(keyword2), col(comparecolumn+"2")),
          col(keyword1_old) === col(keyword1) && col(keyword2_old) === col(keyword2)).drop(keyword1, keyword2).
        join(df3.withColumn(comparecolumn+"3",col(comparecolumn).getField("attribute_name")).select(col(keyword1),col(keyword2), col(comparecolumn+"3")),
          col(keyword1_old) === col(keyword1) && col(keyword2_old) === col(keyword2)).drop(keyword1, keyword2).
        join(df4.withColumn(comparecolumn+"4",col(comparecolumn).getField("attribute_name")).select(col(keyword1),col(keyword2), col(comparecolumn+"4")),
          col(keyword1_old) === col(keyword1) && col(keyword2_old) === col(keyword2)).drop(keyword1, keyword2).
        join(df5.withColumn(comparecolumn+"5",col(comparecolumn).getField("attribute_name")).select(col(keyword1),col(keyword2), col(comparecolumn+"5")),
          col(keyword1_old) === col(keyword1) && col(keyword2_old) === col(keyword2)).drop(keyword1, keyword2)
    }
    else {
      // Column N holds the attribute_name field of comparecolumn taken from snapshot N, for N from
      // 1 to 5.
      w_entity = df1.select(col(keyword1).as(keyword1_old),col(comparecolumn).getField("attribute_name").as(comparecolumn+"1")).
        join(df2.withColumn(comparecolumn+"2",col(comparecolumn).getField("attribute_name")).select(col(keyword1), col(comparecolumn+"2")),
          col(keyword1_old) === col(keyword1)).drop(keyword1)
      w_entity = w_entity.join(df3.withColumn(comparecolumn+"3",col(comparecolumn).getField("attribute_name")).select(col(keyword1), col(comparecolumn+"3")),
        col(keyword1_old) === col(keyword1)).drop(keyword1)
      w_entity = w_entity.join(df4.withColumn(comparecolumn+"4",col(comparecolumn).getField("attribute_name")).select(col(keyword1), col(comparecolumn+"4")),
        col(keyword1_old) === col(keyword1)).drop(keyword1)
      w_entity = w_entity.join(df5.withColumn(comparecolumn+"5",col(comparecolumn).getField("attribute_name")).select(col(keyword1), col(comparecolumn+"5")),
        col(keyword1_old) === col(keyword1)).drop(keyword1)
    }
    // values shared by all five snapshots
    w_entity = w_entity.withColumn(commcol,
      flattenArrayUsingIntersect(ScalaReflection.universe.typeTag[String])(array(col(comparecolumn+"1"),col(comparecolumn+"2"), col(comparecolumn+"3"),col(comparecolumn+"4"),col(comparecolumn+"5"))))

    // Keeps only keys whose five snapshots share at least one value; "common"+comparecolumn is the
    // same name as commcol.
    w_entity_nonempty = w_entity.filter(size(col("common"+comparecolumn))>0)
    // Joins the shared values into one string separated by " , " so the result fits in a CSV cell.
    // The array columns are dropped because CSV cannot hold arrays.
    w_entity_csv  = w_entity_nonempty.withColumn("common_"+comparecolumn,concat_ws(" , ",col(commcol))).
      drop(commcol,comparecolumn+"1",comparecolumn+"2",comparecolumn+"3",comparecolumn+"4", comparecolumn+"5")
  }

  override def save(): Unit = {
    // coalesce(1) makes each output a single partition, so each write produces one data file.
    DFToCSV.putDF(setOutputPath("csv_wordentity_path","WordEntityComparisionCSV"),w_entity_csv.coalesce(1))
    DFToParquet.putDF(setOutputPath("wordentity_path_nonempty","WordEntityComparision"),w_entity_nonempty.coalesce(1))
    DFToParquet.putDF(setOutputPath("all_wordentity_path","AllWordEntityComparision"),w_entity.coalesce(1))
  }
}
