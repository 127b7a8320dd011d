package ai.couture.obelisk.commons.ml.algorithms.frequentpatternmining.highlevel

import ai.couture.obelisk.commons.ml.algorithms.frequentpatternmining.lowlevel.FPGrowthCouture

/**
 * Entry point to the frequent pattern mining algorithms; each call gives a new, unconfigured one.
 */
class FrequentPatternMining {
  def FPGrowth(): FPGrowthCouture = new FPGrowthCouture()
}
