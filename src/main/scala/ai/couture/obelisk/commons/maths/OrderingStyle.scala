package ai.couture.obelisk.commons.maths

/** The direction a ranking sorts its scores in. */
object OrderingStyle extends Enumeration {
  val ASC, DESC = Value
}
