/*
 * Narrows the comparison column, taken from each row's attribute_name values, to the values shared
 * by a base-date parquet dataset and every dataset listed in ct_dates, matched on one or two key
 * columns. setArguments fills the mutable fields before load reads them. load builds Corpusdf,
 * doTransformations derives three views from it, and save writes them, so the steps must run in
 * that order.
 */
package ai.couture.obelisk.search.analysis

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame
object GetStaticCorpuseValues
  extends ArgumentsSetterUtils
    with BaseBlocks {
  var Corpusdf: DataFrame = _
  var df1: DataFrame = _
  var df2: DataFrame = _
  var df3: DataFrame = _
  var df4: DataFrame = _
  var df5: DataFrame = _
  var ct_date1 :String="28092022"
  var data: String = _
  var ct_dates: Array[String] = _
  var w_entity_nonempty: DataFrame = _
  var w_entity_csv: DataFrame = _
  var w_entity: DataFrame = _
  var keyword1 : String = _
  var keyword2 : String = _
  var comparecolumn: String = _
  /**
   * Scala's Seq.intersect keeps array1's order and treats repeats as a multiset, e.g. [a, b, c]
   * with [c, a] gives [a, c].
   */
  var intersect = udf((array1: Seq[String], array2: Seq[String]) => array1.intersect(array2))


  override def setArguments(): Unit = {
    ct_dates = setArgument("ct_dates",  Array("28102022","28112022","19122022","04012023"))
    data=setArgument("data_name","WordEntities")
    keyword1=setArgument("key_column_1","rightword")
    keyword2=setArgument("key_column_2","rightword")
    comparecolumn=setArgument("comparision_column","all_entities")
  }

  override def load(): Unit = {
    // Keep only the values of the comparison column that are present on every date
    if(keyword1 != keyword2){
      // The base date's path has no "/V1/" segment, unlike the ct_dates paths.
      Corpusdf = ParquetToDF.getDF(setInputPath("base_path") + ct_date1 + "/" + data + "/")
        .select(col(keyword1),col(keyword2),col(comparecolumn).getField("attribute_name").as(comparecolumn))
      // Every date in ct_dates is read. The inner join drops keys absent on any date, and
      // repeated keys multiply rows.
      for (date_i <- ct_dates) {
      Corpusdf =  Corpusdf.join(
          ParquetToDF.getDF(
            setInputPath("base_path") + date_i + "/V1/" + data + "/"
          ).select(col(keyword1),col(keyword2),col(comparecolumn).getField("attribute_name").as(comparecolumn+"_temp")),Seq(keyword1,keyword2)
        )
          .withColumn(comparecolumn,intersect(col(comparecolumn),col(comparecolumn+"_temp")))
          .drop(comparecolumn+"_temp")
      }
    }else{
      Corpusdf = ParquetToDF.getDF(setInputPath("base_path") + ct_date1 + "/" + data + "/")
        .select(col(keyword1),col(comparecolumn).getField("attribute_name").as(comparecolumn))
      for (date_i <- ct_dates) {
        Corpusdf =  Corpusdf.join(
          ParquetToDF.getDF(
            setInputPath("base_path") + date_i + "/V1/" + data + "/"
          ).select(col(keyword1),col(comparecolumn).getField("attribute_name").as(comparecolumn+"_temp")),Seq(keyword1)
        )
          .withColumn(comparecolumn,intersect(col(comparecolumn),col(comparecolumn+"_temp")))
          .drop(comparecolumn+"_temp")
      }

    }
  }

  override def doTransformations(): Unit = {
      w_entity=Corpusdf
      w_entity_nonempty=
        // Rows whose intersection came out empty are dropped, e.g. [a] against [b] gives [].
        w_entity.filter(size(col(comparecolumn))>0)
       // CSV cannot hold array columns, so the array is joined into a string, e.g. [a, c] becomes
       // "a , c" under common_<column>.
       w_entity_csv= w_entity_nonempty.withColumn("common_"+comparecolumn,concat_ws(" , ",col(comparecolumn)))
         .drop(comparecolumn)

  }

  override def save(): Unit = {
    // coalesce(1) makes each output a single partition.
    DFToCSV.putDF(setOutputPath("csv_wordentity_path","WordEntityComparisionCSV"), w_entity_csv.coalesce(1))
    DFToParquet.putDF(setOutputPath("wordentity_path_nonempty","WordEntityComparision"), w_entity_nonempty.coalesce(1))
    DFToParquet.putDF(setOutputPath("all_wordentity_path","AllWordEntityComparision"), w_entity.coalesce(1))
  }

}
