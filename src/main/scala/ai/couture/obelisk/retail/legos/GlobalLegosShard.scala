/*
 * Fixed shard settings: five shard keys, a criteria name, and the column it applies to.
 */
package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.commons.Constants

object GlobalLegosShard {
  val shardKeys = Array("8302", "8303", "8304", "8305", "8306")
  val shardCriteria = "toplevelcategory"
  val shardCriteriaOn = Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY
}
