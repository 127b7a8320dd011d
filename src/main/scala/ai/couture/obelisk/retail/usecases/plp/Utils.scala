/*
 * Re-exports two shared GA data paths from Constants for PLP code.
 */
package ai.couture.obelisk.retail.usecases.plp

import ai.couture.obelisk.commons.Constants

object Utils {

  val gaClusterPathPLP: String = Constants.GA_COHORT_VISIBILITY_LEGOS
  val gaGlobalPathPLP: String = Constants.PROCESSED_GA_DATA
}
