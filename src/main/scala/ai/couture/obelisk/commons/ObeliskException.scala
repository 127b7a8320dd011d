package ai.couture.obelisk.commons

/** A failure that a task raises on purpose, with its message and the cause (or null). */
class ObeliskException(message: String, cause: Throwable) extends Exception(message, cause)
