/*
 * Checks that setArgument with a character check returns an allowed value such as "GLR_v2", falls
 * back to the default "x" when the argument is absent, and throws IllegalArgumentException for
 * values holding a slash, space or tab.
 */
package ai.couture.obelisk.commons

import ai.couture.obelisk.commons.io.{ApplicationArgs, ArgumentsSetterUtils}
import org.junit.Assert._
import org.junit.Test

class ArgumentChecksTest extends ArgumentsSetterUtils {

  private def args(value: String) = new ApplicationArgs("m", null, null, null, null, Map("algoName" -> value))

  @Test def invalidCharactersAreRejected(): Unit = {
    val check = checkInvalidCharacters('/', ' ', '\t', '\n')
    assertEquals("GLR_v2", setArgument("algoName", "x", check, args("GLR_v2")))
    assertEquals("x", setArgument("algoName", "x", check, new ApplicationArgs("m", null, null, null, null, Map.empty)))
    Seq("GLR/v2", "GLR v2", "GLR\tv2").foreach { bad =>
      try { setArgument("algoName", "x", check, args(bad)); fail(s"'$bad' was accepted") }
      catch { case _: IllegalArgumentException => }
    }
  }
}
