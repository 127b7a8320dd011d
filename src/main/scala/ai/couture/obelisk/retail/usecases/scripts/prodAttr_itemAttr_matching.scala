/*
 * Cross-checks attribute names between a product-attribute Parquet file and an item-attribute ORC
 * table, writing one CSV for each direction. Each direction starts from a one-row seed DataFrame,
 * unions in one Y or N row per name, drops the seed by filtering on the flag, and writes a single
 * overwritten CSV.
 */
package ai.couture.obelisk.retail.usecases.scripts
import org.apache.spark.sql.functions.col

object prodAttr_itemAttr_matching extends BaseScript {

  import spark.implicits._
  val pl_attributes = spark.read.parquet("/data/ecomm/storefront/processed/productAttributesLegos/part-00001-a1da6ff9-e132-4523-8598-ab52d98890cf-c000.snappy.parquet")
  /**
   * collect pulls every distinct lowercased name onto the driver, so both loops below run locally.
   */
  val ia_attributes = spark.read.orc("/user/analyst/R_ITEM_ATTRIBUTES").select(org.apache.spark.sql.functions.lower(col("ATTRIBUTE_NAME")).alias("ia_attributes")).distinct().collect
  val res = ia_attributes.map(attribute => attribute.get(0))
  val col_list = pl_attributes.columns

  //comparing prod attributes columns with item attributes values
 var df = Seq(("prodAttrcolumnName", "iaColumnName", "matchingValue")).toDF("prodAttrColumnName", "iaColumnName", "Matched")

  pl_attributes.schema.fields.foreach((field) => {
    // res holds lowercased attribute names, so the column name is lowercased before comparing.
    if (res.contains(field.name.toLowerCase)) {
      df = df.union(Seq((field.name, field.name, "Y")).toDF("prodAttrColumnName", "iaColumnName", "Matched"))
    }
    else {
      df = df.union(Seq((field.name, "", "N")).toDF("prodAttrColumnName", "iaColumnName", "Matched"))
    }
  }
  )
  // The seed row's flag is 'matchingValue', so this filter removes it; repartition(1) yields one
  // output file.
  df.where("Matched in('Y','N')").repartition(1).write.format("csv").mode("overwrite").save("/user/analyst/ia_prodattr_matching")

  //comparing item attributes values column with prod attributes columns
 var df2 = Seq(("item-attr-column", "isMatched", "product-attr-column")).toDF("item-attr-column", "isMatched", "product-attr-column")
  res.foreach (x => {
    // Item names are lowercased but compared against column names unchanged, so 'color' matches
    // only a column named exactly 'color'.
    if (col_list.contains(x)) {
      df2 = df2.union(Seq((x.toString, "Y", x.toString)).toDF("item-attr-column", "isMatched", "product-attr-column"))
    }
    else {
      df2 = df2.union(Seq((x.toString, "N", "")).toDF("item-attr-column", "isMatched", "product-attr-column"))
    }
  }
  )
  df2.where("isMatched in('Y','N')").repartition(1).write.format("csv").mode("overwrite").save("/user/analyst/prodattr_ia_matching")

}
