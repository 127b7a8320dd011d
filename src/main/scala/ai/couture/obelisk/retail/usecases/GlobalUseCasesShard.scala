package ai.couture.obelisk.retail.usecases

/**
 * An object which holds the details regarding all details which are ecomm's domain specific, as well client specific
 */
object GlobalUseCasesShard {
  /**
   * keys to iterate over for shards
   */
  val shardKeys = Array[String]("8302", "8303", "8304", "8305", "8306")

  /**
   * Criteria to apply while sharding
   */
  val shardCriteria = "toplevelcategory"

  /**
   * Criteria on which shard is created
   */
  val shardCriteriaOn = "brickid"
}
