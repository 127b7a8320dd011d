/*
 * Builds per-user product recommendations for each user's top bricks from live, discounted
 * products on one recommendation date. setArguments resolves the price band and the date, and load
 * filters the inventory and discounts by that date, so it must run first. doTransformations splits
 * users by whether their brick has a rounded price. Priced users get the highest-discount products
 * whose discounted price lies in a band around that price; unpriced users get the brick's
 * highest-discount products. save writes the union and then removes the temp directory.
 */
package ai.couture.obelisk.retail.legos.widgets.userwidgets.topdealsforyou

import ai.couture.obelisk.commons.Constants.{LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH, PRODUCTS_LEGOS_PATH}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.storage.StorageLevel
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._

object GetProductRecomm extends ArgumentsSetterUtils with BaseBlocks{
  /**
   * Mutable state shared across the setArguments, load, doTransformations and save phases; each
   * phase reads what the earlier ones assigned.
   */
  var userBrickPriceMapping , productattributes , prodrecomm  , userbrickmapping,userbrickpricemappingrevised ,nullUserMap: DataFrame  = _
  var notnullUsermap , notnullProductRecomm  , nullProdRecomm , liveproducts, discountperday : DataFrame  = _
  var upperRangeInPercent , lowerRangeInPercent , brickCount , productCount : Int = _
  var baseDir,  userBrickMappingPath , recommDate : String = _
  var upperRange , lowerRange: Float = _

  override def setArguments(): Unit = {
    upperRangeInPercent = setArgument("upperRangeInPercent",30,args = taskConfigs)
    // Copying the Int percent into a Float makes the division below fractional, so the default of
    // 30 gives upperRange 1.3 and lowerRange 0.7.
    upperRange = upperRangeInPercent
    upperRange = 1 + (upperRange / 100)
    lowerRangeInPercent = setArgument("lowerRangeInPercent",30,args = taskConfigs)
    lowerRange = lowerRangeInPercent
    lowerRange = 1 - (lowerRange / 100)
    brickCount = setArgument("brickCount",5,args = taskConfigs)
    productCount = setArgument("productCount",5,args = taskConfigs)
    baseDir = setArgument("baseDir","/data/ecomm/storefront/processed/TopDealsForYou",args = taskConfigs)
    userBrickMappingPath = setArgument("userBrickMappingPath","/data/ecomm/storefront/processed/ProspectWidgets/ProspectBrickMapping",args = taskConfigs)
    recommDate = setArgument("recommDate","None",args = taskConfigs)
    // Without an explicit date, take the latest partition (name=date) of the inventory history, else the current date
    if (recommDate == "None") {
    try{
    // Partition names are sorted as strings in descending order, so the first entry is the
    // greatest name.
    val InventoryHistoryPaths = HdfsUtils.getListOfFiles(LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH).map(x => x.getName).sorted.reverse
      recommDate = InventoryHistoryPaths(0)
      // The part after "=" is the date. An empty listing or a name without "=" throws, and the
      // catch then falls back to currDate.
      recommDate = recommDate.split("=")(1)}
      catch {
        case e: Exception => recommDate = currDate
      }
    }
    // Stores the resolved date next to the outputs under baseDir.
    HdfsUtils.writeObject(recommDate , s"$baseDir/recommDate" , true)
  }

  override def load(): Unit = {
    userBrickPriceMapping = ParquetToDF.getDF(s"$baseDir/ProspectBrickPriceMapping")
    userbrickmapping = ParquetToDF.getDF(s"$userBrickMappingPath")
    // Distinct item ids live on recommDate, persisted because the discount join below reuses them.
    liveproducts = ParquetToDF.getDF(LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH).where(col(DATE) === recommDate).select(ITEM_ID).distinct().persist(StorageLevel.MEMORY_AND_DISK)
    discountperday = ParquetToDF.getDF(s"/data/ecomm/storefront/processed/DiscountPerDay/")
      .where(col(DATE) === recommDate
        && col(PRODUCTID).isNotNull
        && col("discount").isNotNull)
      .withColumnRenamed("discount" , "Discount")
      .select(PRODUCTID,"Discount")
      .distinct()
    // The inner join drops discounts for products that are not live on that date.
    discountperday = discountperday.join(liveproducts , discountperday(PRODUCTID) === liveproducts(ITEM_ID) , "inner")
      .select(PRODUCTID , "Discount")
    // Rows missing an item id, brick or MRP are dropped. Below, PRICE = MRP minus Discount
    // percent; for example, MRP 1000 with Discount 20 gives 800. row_number gives rank 1 to the
    // brick's highest discount and breaks ties arbitrarily.
    productattributes = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH)
      .select(ITEM_ID,SIMILAR_GROUP_LEVEL,MRP)
      .where(col(ITEM_ID).isNotNull && col(SIMILAR_GROUP_LEVEL).isNotNull && col(MRP).isNotNull)
    // Discounted price per product, ranked by discount within each brick
    productattributes = discountperday.join(productattributes , discountperday(PRODUCTID) === productattributes(ITEM_ID),"inner")
      .select(ITEM_ID,"Discount",SIMILAR_GROUP_LEVEL,MRP)
      .withColumn(PRICE , col(MRP) - (col(MRP) * ( col("Discount") / 100)))
      .withColumn("rank", row_number().over(Window.partitionBy(SIMILAR_GROUP_LEVEL).orderBy(desc("Discount"))))
      .select(ITEM_ID,SIMILAR_GROUP_LEVEL,PRICE,"Discount","rank")
  }

  override def doTransformations(): Unit = {
    userbrickmapping = userbrickmapping.withColumnRenamed(USERID,"uid")
    // The left join keeps user-brick pairs with no price row; their roundedPrice, minRange and
    // maxRange are null. A roundedPrice of 1000 gives a band of 700 to 1300. The rank filter also
    // removes rows whose rank is null.
    userbrickpricemappingrevised = userbrickmapping.join(userBrickPriceMapping, userbrickmapping("uid") === userBrickPriceMapping(USERID) && userbrickmapping(SIMILAR_GROUP_LEVEL) === userBrickPriceMapping(BRICKID),"left")
      .select("uid",SIMILAR_GROUP_LEVEL,"rank","avgPrice","roundedPrice")
      .withColumnRenamed("uid",USERID).withColumnRenamed(SIMILAR_GROUP_LEVEL,BRICKID).withColumnRenamed("rank" ,"brickidRank")
      .withColumn("minRange",lit(lowerRange) * col("roundedPrice"))
      .withColumn("maxRange",lit(upperRange) * col("roundedPrice"))
      .where(col("brickidRank") <= brickCount)
      .persist(StorageLevel.MEMORY_AND_DISK)
    DFToParquet.putDF(s"$baseDir/temp/userbrickpricemappingrevised" , userbrickpricemappingrevised)
    // Rows are split by whether a rounded price exists: unpriced rows use the brick-level
    // fallback, priced rows use band matching.
    nullUserMap = userbrickpricemappingrevised.where(col("roundedPrice").isNull).persist(StorageLevel.MEMORY_AND_DISK)
    notnullUsermap = userbrickpricemappingrevised.where(col("roundedPrice").isNotNull).persist(StorageLevel.MEMORY_AND_DISK)
    // Write intermediates to temp and read them back to cut the lineage
    DFToParquet.putDF(s"$baseDir/temp/nullUserMap" , nullUserMap)
    DFToParquet.putDF(s"$baseDir/temp/notnullUsermap" , notnullUsermap)
    DFToParquet.putDF(s"$baseDir/temp/productattributes" , productattributes)
    nullUserMap = ParquetToDF.getDF(s"$baseDir/temp/nullUserMap")
    notnullUsermap = ParquetToDF.getDF(s"$baseDir/temp/notnullUsermap")
    productattributes = ParquetToDF.getDF(s"$baseDir/temp/productattributes")
    // Distinct brick and band combinations, so price matching runs once per band rather than once
    // per user.
    val gbdf = notnullUsermap.select(BRICKID,"minRange","maxRange").distinct().persist(StorageLevel.MEMORY_AND_DISK)
    var res  = gbdf.join(productattributes , gbdf(BRICKID) === productattributes(SIMILAR_GROUP_LEVEL) && gbdf("minRange") <= productattributes(PRICE) && gbdf("maxRange") >= productattributes(PRICE),"inner")
      .select(BRICKID,"minRange","maxRange",ITEM_ID,"Discount").persist(StorageLevel.MEMORY_AND_DISK)
    // Keeps up to productCount of the highest-discount in-band products per band.
    res = res.withColumn("revisedRank",row_number().over(Window.partitionBy(BRICKID,"minRange", "maxRange").orderBy(desc("Discount")))).where(col("revisedRank") <= productCount)
      .select(BRICKID,"minRange", "maxRange", ITEM_ID)
      .persist(StorageLevel.MEMORY_AND_DISK)
    // Fans each band's products back out to every user who shares that brick and band.
    notnullProductRecomm = notnullUsermap.join(res, Seq(BRICKID,
      "minRange", "maxRange"), "inner")
      .select(USERID,BRICKID,"brickidRank",ITEM_ID).persist(StorageLevel.MEMORY_AND_DISK)
    DFToParquet.putDF(s"$baseDir/temp/notnullProductRecomm" , notnullProductRecomm)
    // Users without a price for a brick get the brick's top discounted products
    nullProdRecomm = nullUserMap.join(productattributes , nullUserMap(BRICKID) === productattributes(SIMILAR_GROUP_LEVEL)  && productattributes("rank") <= productCount,"inner")
      .select(USERID,BRICKID,"brickidRank",ITEM_ID).persist(StorageLevel.MEMORY_AND_DISK)
    // Intermediates are read back from disk before the union.
    DFToParquet.putDF(s"$baseDir/temp/nullProdRecomm" , nullProdRecomm)
    nullProdRecomm = ParquetToDF.getDF(s"$baseDir/temp/nullProdRecomm")
    notnullProductRecomm = ParquetToDF.getDF(s"$baseDir/temp/notnullProductRecomm")
    // union matches columns by position; both inputs select the user, brick, brickidRank and item
    // columns in the same order.
    prodrecomm = notnullProductRecomm.union(nullProdRecomm).persist(StorageLevel.MEMORY_AND_DISK)
  }

  override def save(): Unit = {
    DFToParquet.putDF(s"$baseDir/ProductRecomm" , prodrecomm)
    // Temp is deleted only after the write, because prodrecomm is evaluated lazily from the temp
    // parquet files.
    HdfsUtils.delete(s"$baseDir/temp")
  }
}
