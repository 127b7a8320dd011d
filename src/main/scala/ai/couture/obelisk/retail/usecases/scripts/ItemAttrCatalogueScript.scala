/*
 * Builds a product catalogue that joins storefront product attributes to per-SKU item attributes,
 * running as the object's body when it is first accessed. Product rows with livestatus 1 are
 * deduplicated and saved. Item attributes are pivoted into one row per SKU and joined to the
 * product option mapper by SKU. The result is then reduced to one row per product. Each step reads
 * what the previous step wrote, so the order matters. The bare count calls start Spark jobs whose
 * results are not kept.
 */
package ai.couture.obelisk.retail.usecases.scripts

import org.apache.spark.sql.functions.first

import scala.collection.mutable
import scala.collection.mutable.ListBuffer

object ItemAttrCatalogueScript extends BaseScript {
  val pl_attributes = spark.read.parquet("/data/ecomm/storefront/processed/productAttributes")

  import spark.implicits._

  pl_attributes.count()
  pl_attributes.dropDuplicates().count()
  pl_attributes.select($"productid").dropDuplicates().count()
  pl_attributes.select($"productid", $"brickid").dropDuplicates().count()

  /**
   * The filtered rows are persisted because the counts and the write below all reuse them.
   */
  val ab = pl_attributes.where("livestatus=1").persist()
  ab.count()
  ab.dropDuplicates().count()

  ab.dropDuplicates().write.format("parquet").mode("overwrite").save("/data/ecomm/storefront/processed/productAttributesLegos")

  /**
   * These names become the pivot values. ATTRIBUTE_NAME entries that are not columns of the
   * product attributes produce no column.
   */
  val cols_list: mutable.Seq[String] = ListBuffer(pl_attributes.columns: _*) - "productid"


  val ia = spark.read.orc("/data/fnl-ecomm/apps/fnlce/raw/R_ITEM_ATTRIBUTES/t=0")

  ia.count()
  ia.dropDuplicates().count()
  ia.select($"SKU", $"ATTRIBUTE_NAME", $"ATTRIBUTE_VALUE").dropDuplicates().count()
  ia.select($"SKU").dropDuplicates().count()

  var prodOptionMapper = spark.read.format("parquet").load("/data/ecomm/storefront/processed/productoptionmapperLegos")
  prodOptionMapper.count()
  prodOptionMapper.dropDuplicates().count()
  prodOptionMapper.select($"productskucode").dropDuplicates().count()
  prodOptionMapper.select($"productid").dropDuplicates().count()

  // Gives one row per SKU with one column per listed name. If a SKU has several values for the
  // same name, first keeps one of them.
  ia.groupBy("SKU").pivot("ATTRIBUTE_NAME", cols_list)
    .agg(first("ATTRIBUTE_VALUE"))
    .write
    .format("orc")
    .mode("overwrite")
    .save("/data/ecomm/storefront/processed/ia_pivoted")

  val ia_pivoted = spark.read.orc("/data/ecomm/storefront/processed/ia_pivoted")

  prodOptionMapper = prodOptionMapper.drop("size", "l1code")
  ia_pivoted
    .join(prodOptionMapper, ia_pivoted("SKU") === prodOptionMapper("productskucode"), "inner").write.format("parquet")
    .mode("overwrite")
    .save("/data/ecomm/storefront/processed/prodAttr_itemAttr_Catalog")

  val prodItemCatalog = spark.read.parquet("/data/ecomm/storefront/processed/prodAttr_itemAttr_Catalog")

  prodItemCatalog.count()
  prodItemCatalog.dropDuplicates().count()
  prodItemCatalog.select($"productid").dropDuplicates().count()

  // Any productid spread over several SKU rows keeps just one of those rows, and which row
  // survives is not fixed.
  prodItemCatalog
    .dropDuplicates("productid")
    .write.format("parquet").mode("overwrite").save("/data/ecomm/storefront/processed/dedup_prodAttr_itemAttr_Catalog")
}
