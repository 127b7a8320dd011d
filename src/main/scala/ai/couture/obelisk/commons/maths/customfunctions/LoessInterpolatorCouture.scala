package ai.couture.obelisk.commons.maths.customfunctions

import org.apache.commons.math3.analysis.interpolation.LoessInterpolator

/**
 * Loess smoothing (commons-math3) with the bandwidth, the fraction of points in each local fit,
 * capped at 1: callers ask for about three points (3 / n), which is more than all of a shorter series.
 */
class LoessInterpolatorCouture(bandwidth: Double, robustnessIters: Int)
  extends LoessInterpolator(math.min(bandwidth, 1.0), robustnessIters)
