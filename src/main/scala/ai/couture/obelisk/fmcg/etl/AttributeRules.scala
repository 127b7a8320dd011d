package ai.couture.obelisk.fmcg.etl

object AttributeRules {

  /**
   * Matches "10" or "1.5"; a leading-dot value like ".5" only yields "5".
   */
  val decimal = "(?:\\d+\\.)?(?:\\d+)"

  def getWeightRegexp(filter: Option[String] = None): String = {
    // None and any category without its own case get the default pattern; the match below is exact
    // and case-sensitive.
    val category = filter.getOrElse("")
    // \d cannot be added in negative lookbehind (?<!) ''.
    // For ex: '10ml + 10ml', this will prevent ml from being detected
    val unit = "kg|gm|mg|g|ml|ltr|lt(?!n)|l"
    val multiPackPos = s"""\\d|(?:\\s?[x+]\\s?\\d)"""
    // The lookahead rejects a unit followed by a digit, or by "x"/"+" and a digit, so the first
    // part of a multipack is not read as the weight.
    var weightRegex = s"""(?i)(?<!^)(?<!\\d)($decimal\\s?(?:$unit))(?!$multiPackPos)"""
    // (?i)  -> Case insensitive search
    // (?<!) -> negative look behind
    // (?=)  -> positive look ahead
    // (?!)  -> negative look ahead
    // \s?   -> can have a space or not
    // [a-z]  -> alpha
    // (?<!^) not applying regex if the pattern start at the beginning of the string
    // for ex: "1 kg mataa" should not read the weight as 1kg since, the brand name is 1 kg mataa
    category match {
      case "beauty & grooming" => {
        // Removing 'l' from this regex since, values like brush (with m) are being derived as 1 L
        val unit = "kg|gm|mg|g|ml|ltr|lt(?!n)"
        weightRegex = s"""(?i)(?<!^)(?<!\\d)($decimal\\s?(?:$unit))(?!$multiPackPos)"""
      }
      case _ =>
    }
    weightRegex
  }

  def getSizeRegexp(filter: Option[String] = None): String = {
    val category = filter.getOrElse("")
    val unit = "inch|cm|mm|mtr?|in(?!(?:\\s?\\d)|(?:[a-z]+\\s))|(?:m(?![a-z]))"
    // \d cannot be added in negative lookbehind (?<!) ''.
    // For ex: '10ml + 10ml', this will prevent ml from being detected
    // \s?([x+])\s?\d - supporting "1m + 3m" or "1m x 2m"
    val multiPackPos = s"""\\s?(?:[x+])\\s?\\d"""
    // Unlike the weight pattern, a unit directly followed by a digit is still accepted here.
    var sizeRegex = s"""(?i)(?<!^)(?<!\\d)($decimal\\s?(?:$unit))(?!$multiPackPos)"""
    // (?i)  -> Case insensitive search
    // (?<!) -> negative look behind
    // (?=)  -> positive look ahead
    // (?!)  -> negative look ahead
    // \s?   -> can have a space or not
    // ()    -> Grouping
    // [a-z]  -> alpha
    category match {
      case "beauty & grooming" => {
        // there are chances where mtr would be used for metre, so not supporting just 'm'
        val unit = "inch|cm|mm|mtr?|in(?!(?:\\s?\\d)|(?:[a-z]+\\s))"
        sizeRegex = s"""(?i)(?<!^)(?<!\\d)($decimal\\s?(?:$unit))(?!$multiPackPos)"""
      }
      case _ =>
    }
    sizeRegex
  }

  def getPackQuantityRegexp(filter: Option[String] = None): String = {
    val category = filter.getOrElse("")
    val unit = "(?:(sntry)?\\s?(?:pad|pd)s?)|bags?|sheets?|sticks?|wipes?|swab|tablet|pieces?|units?|pkt|pc|tb|no?(?![a-z])|\\'?s(?![a-z])|p(\\s|\\b)|cbd|assrtd"
    // removing pkt, handled it in the unit
    val packTypes = "sets?|packs?|pcks?|pks?|(?<!sha?m)pof?"
    // Whitespace is required on both sides, so "15 in 1" at the very start or end of the text does
    // not match.
    val multiPacks = "((?<=\\s)\\d+\\s?in\\s?1)(?=\\s)"
    // Ex: 15 in 1 supplement (d -> digit)
    var quantityRegex = s"""(?i)(?<!^)((?:$decimal\\s?(?:$unit))|(?:(?:$packTypes)\\s?(o|of)?\\s?$decimal\\s?(?:$unit)?)|$multiPacks)"""
    // (?i) -> Case insensitive search
    // (?<!) -> negative look behind
    // (?=) -> positive look ahead
    // (?!) -> negative look ahead
    // \s? -> can have a space or not
    // () -> Grouping
    // [a-z] -> alpha

    category match {
      case "protein" => {
        // adds eggs and pack as units, and trays as a pack type
        val unit = "(?:(sntry)?\\s?(?:pad|pd)s?)|(table)?\\s?eggs?|bags?|sheets?|sticks?|wipes?|swab|tablet|pieces?|units?|pkt|pc|tb|no?(?![a-z])|(?:\\')?s(?![a-z])|p(\\s|\\b)|cbd|assrtd|pack"
        val packTypes1 = "trays?|sets?|packs?|pcks?|pks?|(?<!sha?m)pof?"

        // ? After / supports Ex: 10 egg/ 6 egg / 12 egg
        quantityRegex = s"""(?i)((?:$decimal\\s?\\/?(?:$unit))|(?:(?:$packTypes1)\\s?(o|of)?\\s?$decimal\\s?(?:$unit)?)|$multiPacks)"""
      }
      case _ =>
    }
    quantityRegex
  }

  def getComboPackRegexp: String = {
    //TODO: try to combine comboPack Regex + Weight Regex + quantityRegex to avoid dropping of columns
    val unit = "kg|gm|mg|g|ml|ltr|lt|l|inch|cm|mm|in|swab|tablet|pc|tb|n|m|s"
    // There is no (?i) here, so matching is case-sensitive. Both units are optional, so a bare "2
    // x 3" also matches.
    s"""$decimal\\s?($unit)?\\s?(?:x|\\+|\\*|(pls)|p)\\s?$decimal\\s?($unit)?"""
  }
}
