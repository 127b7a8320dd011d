/*
 * Holds the search pipeline's settings as mutable fields of one singleton object, filled in top to
 * bottom the first time the object is used. The project string picks which classpath config is
 * loaded. Literal thresholds, word lists and column names are assigned next, then further names
 * and lists are read from that config. Arrays are built last, from fields already set. Two
 * category filters read the allowed and unallowed substring lists from the same config each time
 * they run.
 */
package ai.couture.obelisk.search

import ai.couture.obelisk.commons.Constants.REGEX_PATTERN
import ai.couture.obelisk.search.Schemas.entitiesSchema
import com.typesafe.config.{Config, ConfigFactory}
import org.apache.spark.sql.{Column, Row}
import org.apache.spark.sql.expressions.UserDefinedFunction

import scala.collection.JavaConverters._
import scala.collection.mutable.HashMap
import org.apache.spark.sql.functions._

/**
 * All configurations required to run the spark-logic.
 */

object Constants {
  /**
   * Every String field starts as an empty placeholder and is overwritten further down the object
   * body. Code that reads one during this object's own initialization, before its assignment line
   * has run, sees the empty value.
   */
  var PRODUCT_ID = ""
  var L1L2_CATEGORY = ""
  var L1L3_CATEGORY = ""
  var BRAND_COLUMN = ""
  var DUPLICATE_BRAND_COLUMN = ""
  var PRODUCT_NAME_COLUMN = ""
  var PATTERN_COLUMN = ""
  var PRICE_COLUMN = ""
  var PRICE_RANGE_COLUMN = ""
  var STORE_COLUMN = ""
  var PRODUCT_CODE = ""
  var SEARCH_ARCHIVE_PATH = ""
  var SEARCH_TERM_COLUMN = ""
  var PRODUCT_ID_HISTORY = ""
  var charSetBase36 = ""
  var ADDITIONAL_CATEGORY_COLUMN = ""
  var NEGATABLE_ENTITY_VALUE_FOR_DERIVING_CATEGORIES = ""
  var ENTITY_FILTER_REGEX = ""
  var BRAND_COLLECTIONS_FILTER_REGEX = ""
  var MATERIAL_COLUMN = ""
  var PRIMARY_COLOUR_COLUMN = ""
  var STYLE_COLUMN = ""
  var IMAGE_COLUMN = ""
  var project = ""

  //Spellcheck specialised configs
  var QUERY = ""
  var COUNT = ""
  var NORMALIZE_TEXT = ""
  var SPELL_CHECK = ""
  var MATCH_PHRASES = ""
  var NUM_CONVERSION = ""
  var TAGGED = ""
  var REWRITE_QUERY = ""
  var WEIGHTED_PREFERENCES = ""
  var OPEN_TOKENS = ""
  var CORRECTED_KEY_NAME = ""
  var NUMERICAL_KEY_NAME = ""
  var OPEN_KEY_NAME = ""

  var PRODUCT_CLICKS_MAPPING_COLUMN = ""
  var CLICKS_HISTORY = ""
  var UNIQUE_SESSION_COLUMN = ""
  var HISTORY_DATE_COLUMN = ""
  var UNIQUE_PRODUCT_HISTORY = ""
  var QUERY_COLUMN = ""
  var PRODUCT_COUNT = ""
  var CATALOGUE_PRODUCT_COLUMN = ""

  /**
   * Fields declared with = _ start at the JVM default: 0 for Int, 0.0f for Float, and null for the
   * Seq, Map and Column fields. Each keeps that default until its assignment below runs.
   */
  var MAX_RIGHTWORD_LENGTH: Int = _
  var MAX_SPECIAL_RIGHTWORD_LENGTH: Int = _
  var MIN_RIGHTWORD_LENGTH_TO_GENERATE_VARIANTS: Int = _
  var MAX_CATEGORIES: Int = _
  var MIN_CATEGORY_PERCENTILE: Int = _
  var MIN_L1_PERCENTILE: Int = _
  var MIN_PRODUCT_COUNT_AS_RIGHTWORD: Int = _
  var MAX_MERCHANT_WORD_FREQ: Int = _
  var MIN_PRODUCT_COUNT_FOR_KNOWN_WORDS: Int = _
  var MIN_RIGHTWORD_CATEGORY_PERCENTAGE: Int = _
  var MAX_CHARS_IN_QUERY: Int = _
  var MAX_WORDS_IN_QUERY: Int = _
  var MAX_WORDS_IN_SHORT_QUERY: Int = _
  var MIN_HISTORY_QUERIES_CONSIDERATION: Int = _
  var MIN_HISTORY_PRODUCT_CLICKS_CONSIDERATION: Int = _
  var FREQUENCY_THRESHOLD_FOR_MISSED_WORDS: Int = _
  var FLOAT_PRECISION_DIGITS: Int = _
  var MIN_COUNT_FOR_BRAND_FAMILY_SIGNIFICANCE: Int = _
  var MERCHANT_CORRECTION_PRECISION_THRESHOLD: Float = _
  var MERCHANT_TOP_ONE_SCORE_THRESHOLD: Float = _
  var RIGHTWORD_PRECISION_THRESHOLD: Float = _
  var MIN_BRAND_PRESENCE_PERCENTAGE: Float = _
  var EDIT_DIST_WEIGHT: Float = _
  var SIGMA_2_PERCENTILE: Float = _
  var SIGMA_3_PERCENTILE: Float = _
  var NEXT_BEST_FRACTION: Float = _
  var CATALOGUE_ENTITY_WEIGHTAGE: Float = _
  var REVR_WEIGHTAGE: Float = _
  var ORDR_WEIGHTAGE: Float = _
  var CTR_WEIGHTAGE: Float = _
  var UNITS: Seq[String] = _
  var TENS: Seq[String] = _
  var SCALES_INTERNATIONAL: Seq[String] = _
  var SCALES_INDIAN: Seq[String] = _
  /**
   * Loaded once during initialization and kept private. After startup only the two category
   * filters read it, and they re-read their lists on every call rather than caching them.
   */
  private var config: Config = _
  var l1Percentile: Map[String, Float] = _
  var attributeTranslation: Column = _

  /**
   * Array fields start empty, so none of them is null before the config has been read.
   */
  var REJECTED_ENTITIES: Array[String] = Array()
  var META_ENTITIES: Array[String] = Array()
  var SOLR_ENTITIES: Array[String] = Array()
  var NUMERICAL_COLUMNS: Array[String] = Array()
  var NEGATABLE_NUMERICAL_COLUMNS: Array[String] = Array()
  var NEGATABLE_ENTITIES_FOR_DERIVING_CATEGORIES: Array[String] = Array()
  var REQ_COLUMNS_BRAND_SUB: Array[String] = Array()
  var NEGATE_WOMEN_L1L3_LIST: Array[String] = Array()
  var NEGATE_MEN_L1L3_LIST: Array[String] = Array()
  var WOMEN_L1L2_LIST: Array[String] = Array()
  var MEN_L1L2_LIST: Array[String] = Array()
  var TRANSPOSE_REQUIRED_ATTRIBUTES: Array[String] = Array()
  var SIGNIFICANT_ATTRIBUTES: Array[String] = Array()
  var SPECIFIC_ATTRIBUTES: Array[String] = Array()
  var NEGATE_PARENT_BRANDS: Array[String] = Array()
  var DESCRIPTIVE_ATTRIBUTES: Array[String] = Array()
  var MULTI_VALUE_COLUMNS: Array[String] = Array()
  var REWRITE_QUERY_KEYS: Array[String] = Array()
  var TOPN_STEPWISE_BASE_COLUMNS: Array[String] = Array()
  var ATTRIBUTE_VALUES: Array[String] = Array()

  //Load application configuration file
  project = "jiomart"
  // The branches test the lowercased project string with contains, in order, so a name containing
  // both markers picks the first file and any other name falls back to the last. resolve()
  // substitutes references inside the loaded config. A failed load here, or a missing key read
  // later in this body, aborts the object's initialization, and every later access to the object
  // then fails as well.
  config =
    if (project.toLowerCase.contains("b2b")) {
      ConfigFactory.load("b2b.conf").resolve()
    } else if (project.toLowerCase.contains("jiomart")) {
      ConfigFactory.load("jiomart.conf").resolve()
    } else {
      ConfigFactory.load("b2c.conf").resolve()
    }

  /**
   * Builds a Spark SQL predicate on colName. Each config list is joined with | into one regex
   * alternation, and a row passes when the lowercased value matches some allowed alternative and
   * none of the unallowed ones. Example: allowed [shirt, dress] and unallowed [kids] give lower(c)
   * rlike 'shirt|dress' and not lower(c) rlike 'kids', so "Men - Shirts" passes and "Kids -
   * Shirts" does not. Entries act as regular expressions, not literal text, and colName is spliced
   * into the SQL text as written.
   */
  def CATEGORY_FILTER_STRING(colName: String): Column = {
    // Read from the config on every call, so each call reflects the config's current contents.
    // getStringList throws if the key is missing or is not a list of strings.
    val allowedCategories = config.getStringList("ALLOWED_CATEGORIES_SUBSTRINGS").asScala.map(x => x).toArray.mkString("|")
    val unallowedCategories = config.getStringList("UNALLOWED_CATEGORIES_SUBSTRINGS").asScala.map(x => x).toArray.mkString("|")
    expr(s"lower($colName) rlike '$allowedCategories' and not lower($colName) rlike '$unallowedCategories'")
  }

  // These settings are literals, not config reads, so they hold the same values whichever config
  // file was chosen above.
  PRODUCT_CODE = "product_code"
  SEARCH_ARCHIVE_PATH = "/data1/archive/searchengine/jiomart/v7/"
  MAX_RIGHTWORD_LENGTH = 17
  MAX_SPECIAL_RIGHTWORD_LENGTH = 20
  MIN_RIGHTWORD_LENGTH_TO_GENERATE_VARIANTS = 3
  MERCHANT_CORRECTION_PRECISION_THRESHOLD = 0.1f
  MERCHANT_TOP_ONE_SCORE_THRESHOLD = 0.5f
  RIGHTWORD_PRECISION_THRESHOLD = 0.2f
  MIN_HISTORY_QUERIES_CONSIDERATION = 100
  MIN_HISTORY_PRODUCT_CLICKS_CONSIDERATION = 10
  MAX_MERCHANT_WORD_FREQ = 250
  MIN_BRAND_PRESENCE_PERCENTAGE = 0.9f
  EDIT_DIST_WEIGHT = 0.5f
  MAX_CATEGORIES = 50
  MIN_CATEGORY_PERCENTILE = 1
  MIN_L1_PERCENTILE = 25
  // 0.9545 and 0.9973 are the shares of a normal distribution that lie within two and three
  // standard deviations of the mean.
  SIGMA_2_PERCENTILE = 0.9545f
  SIGMA_3_PERCENTILE = 0.9973f
  NEXT_BEST_FRACTION = 0.5f
  MIN_PRODUCT_COUNT_AS_RIGHTWORD = 100
  MIN_PRODUCT_COUNT_FOR_KNOWN_WORDS = 30
  MIN_RIGHTWORD_CATEGORY_PERCENTAGE = 1
  MIN_COUNT_FOR_BRAND_FAMILY_SIGNIFICANCE = 10
  CATALOGUE_ENTITY_WEIGHTAGE = 0.5f
  FLOAT_PRECISION_DIGITS = 3
  // Each word's index equals the number it names, from zero at index 0 to nineteen at index 19, so
  // UNITS.indexOf(word) gives its value directly.
  UNITS = Seq("zero",
    "one",
    "two",
    "three",
    "four",
    "five",
    "six",
    "seven",
    "eight",
    "nine",
    "ten",
    "eleven",
    "twelve",
    "thirteen",
    "fourteen",
    "fifteen",
    "sixteen",
    "seventeen",
    "eighteen",
    "nineteen")
  // TENS starts at twenty, so the word at index i stands for (i + 2) * 10. For example, forty sits
  // at index 2 and gives 40.
  TENS = Seq("twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety")
  // Each scale word appears in both its singular and its plural form. SCALES_INDIAN below follows
  // the same pairing and is declared as a List, which satisfies the Seq type.
  SCALES_INTERNATIONAL = Seq("hundred", "hundreds", "thousand", "thousands", "million", "millions", "billion", "billions", "trillion", "trillions")
  SCALES_INDIAN = List("lakh", "lakhs", "crore", "crores")
  SEARCH_TERM_COLUMN = "search_term"
  PRODUCT_ID_HISTORY = "objectID"
  PRODUCT_CLICKS_MAPPING_COLUMN = "product_clicks"
  CLICKS_HISTORY = "clicks"
  UNIQUE_SESSION_COLUMN = "unique_session_seen"
  HISTORY_DATE_COLUMN = "date"
  UNIQUE_PRODUCT_HISTORY = "unique_products"
  MAX_CHARS_IN_QUERY = 350
  MAX_WORDS_IN_QUERY = 20
  MAX_WORDS_IN_SHORT_QUERY = 3
  FREQUENCY_THRESHOLD_FOR_MISSED_WORDS = 1000
  // The three weightages add up to 0.2 + 0.3 + 0.5 = 1.0.
  REVR_WEIGHTAGE = 0.2f
  ORDR_WEIGHTAGE = 0.3f
  CTR_WEIGHTAGE = 0.5f
  // Each character's index is its digit value in base 36: '0' to '9' are 0 to 9 and 'a' to 'z' are
  // 10 to 35, 36 characters in all.
  charSetBase36 = "0123456789abcdefghijklmnopqrstuvwxyz"
  // Anchored at the start, two negative lookaheads reject a whole string that is digits followed
  // by cm, mm, m or ml ("500ml"), or digits, letters, digits and optional letters ("2x4cm"). A
  // string that gets past them must then match REGEX_PATTERN.ATLEAST_ONE_ALPHABET up to the end.
  // The lookaheads list lowercase letters only, so "500ML" is not rejected by them.
  BRAND_COLLECTIONS_FILTER_REGEX = "^(?!^[0-9]+(cm|mm|m|ml)$)(?!^[0-9]+[a-z]+[0-9]+[a-z]*$)" +REGEX_PATTERN.ATLEAST_ONE_ALPHABET+"$"
  // This choice compares project exactly and case-sensitively, unlike the config choice above,
  // which lowercases and tests containment. Keys in the first map take a "top level: sub level"
  // form. Map.apply on an unlisted key throws NoSuchElementException, while get returns None.
  l1Percentile =
    if (project == "jiomart") {
      Map("Groceries: School, Office & Stationery" -> 0.742f, "Groceries: Beverages" -> 0.0002f, "Precious Jewellery: Fine Jewellery" -> 0.0163f
        , "Groceries: Staples" -> 0.001f, "Furniture: Living Room" -> 0.1106f, "Electronics: Smart Bands" -> 0.0001f
        , "Groceries: Snacks & Branded Foods" -> 0.0007f, "Home & Lifestyle: Bags & Travel Luggage" -> 0.2687f, "Beauty: Devices" -> 0.0f
        , "Electronics: Cameras" -> 0.0001f, "Groceries: Pets" -> 0f, "Premium Fruits: Banana, Melons & Coconut" -> 0.0004f
        , "Beauty: Men's Grooming" -> 0.0017f, "Beauty: Tools & Appliances" -> 0.0011f, "Home & Lifestyle: Sports & Fitness" -> 0.3279f
        , "Premium Fruits: Cherries, Berries & Exotic Fruits" -> 0.0011f, "Groceries: Crafts of India" -> 0.2941f, "Fashion: Toys & Baby Care" -> 0.0023f
        , "Groceries: Toys, Games & Fitness" -> 0.0176f, "Groceries: Books" -> 0.0f, "Industrial & Professional Supplies: Building Supplies & Tools" -> 0.2859f
        , "Wellness: Treatments" -> 0.0022f, "Fashion: Men" -> 20.8773f, "Electronics: Car Accessories" -> 0.0f
        , "Premium Fruits: Dates" -> 0.0001f, "Beauty: Personal Care" -> 0.0152f, "Industrial & Professional Supplies: Auto Care" -> 0.7974f
        , "Electronics: 1 ton Air Conditioners" -> 0.0006f, "Home & Lifestyle: Toys & Games" -> 0.3034f, "Home & Lifestyle: Books" -> 0.073f
        , "Groceries: Dairy & Bakery" -> 0.0179f, "Books, Music & Stationery: Fiction Books" -> 0.2828f, "Electronics: Multimedia Speakers" -> 0f
        , "Home & Lifestyle: Furnishing" -> 0.0001f, "Electronics: Large Appliances" -> 0.0133f, "Wellness: Hair" -> 0.0026f
        , "Wellness: Mom & Baby" -> 0.0051f, "Groceries: Home Care" -> 0.7976f, "Home & Lifestyle: DIY" -> 1.3874f
        , "Home & Lifestyle: Handloom & Handicraft" -> 0.0017f, "Fashion: Crafts of India" -> 0.7838f, "Wellness: Devices" -> 0.0033f
        , "Wellness: Covid Essentials" -> 0.0008f, "Home & Lifestyle: Home Care" -> 0.031f, "Furniture: Outdoor Furniture" -> 0.0047f
        , "Electronics: Computers & Accessories" -> 0.6045f, "Home & Lifestyle: Tableware" -> 0.4626f, "Groceries: Kitchenware" -> 0.1939f
        , "Electronics: Mobiles & Tablets" -> 15.5834f, "Beauty: Mom & Baby" -> 0.0086f, "Fashion: Girls" -> 5.2506f
        , "Industrial & Professional Supplies: Hardware & Plumbing" -> 0.0014f, "Wellness: Tools & Appliances" -> 0.0002f
        , "Books, Music & Stationery: Exam Central" -> 0.0131f, "Groceries: Personal Care" -> 2.1161f, "Furniture: Dining Room & Bar" -> 0.0065f
        , "Electronics: Kitchen Appliances" -> 0.0432f, "Electronics: Computers" -> 0.002f
        , "Premium Fruits: Pomegranate, Papaya & Pineapple" -> 0.0002f, "Wellness: Surgical" -> 0.0037f, "Beauty: Ayush" -> 0.0047f
        , "Electronics: Personal Care & Grooming" -> 0.0034f, "Fashion: Infants" -> 0.4685f, "Sports, Toys & Luggage: Bags & Travel Luggage" -> 0.0707f
        , "Fashion: Tech" -> 0.0005f, "Furniture: Home Enhancement" -> 0.0002f, "Premium Fruits: Apples & Pears" -> 0.0022f
        , "Beauty: Treatments" -> 0.0001f, "Premium Fruits: Citrus, Mango & Grapes" -> 0.0021f
        , "Premium Fruits: Gift, Assorted & XL Packs" -> 0.0003f, "Groceries: Disposables" -> 0.0275f, "Beauty: Skin Care" -> 0.0105f
        , "Industrial & Professional Supplies: Security, Safety & Automation" -> 0.0403f, "Home & Lifestyle: Prayer & Spiritual Needs" -> 0.1079f
        , "Industrial & Professional Supplies: Electrical" -> 0.0012f, "Home & Lifestyle: Garden & Outdoor" -> 1.1926f
        , "Home & Lifestyle: Disposables" -> 0.1728f, "Sports, Toys & Luggage: Sporting Goods & Fitness Equipment" -> 0.0f, "Home & Lifestyle: Home Furnishing" -> 2.6581f
        , "Wellness: Skin Care" -> 0.0021f, "Electronics: Smart Watch Accessories" -> 0.0008f, "Wellness: Fitness" -> 0.0129f
        , "Home & Lifestyle: Furniture" -> 0.0477f, "Crafts of India: Fashion Accessories" -> 0.0317f
        , "Electronics: Home Appliances" -> 0.0611f, "Wellness: Personal Care" -> 0.0061f, "Electronics: Camera & Musical Instruments" -> 0.094f
        , "Groceries: Mom & Baby Care" -> 0.3458f, "Beauty: Fitness" -> 0.0063f, "Groceries: Apparel" -> 0.0003f
        , "Groceries: Beauty" -> 0.3861f, "Home & Lifestyle: Pet Care" -> 0.203f, "Wellness: Ayush" -> 0.0175f
        , "Electronics: Office Products" -> 0.0001f, "Beauty: Eyewear" -> 0.0f, "Books, Music & Stationery: Textbooks" -> 0.032f
        , "Books, Music & Stationery: Non Fiction Books" -> 0.0016f, "Groceries: Personal Care & Beauty" -> 0.0418f
        , "Industrial & Professional Supplies: Industrial Supplies" -> 0.2314f, "Electronics: Wearables & Smart Tech" -> 0.0972f
        , "Fashion: Junior Girls" -> 0.0125f, "Furniture: Work & Study" -> 0.0167f, "Electronics: Audio, Speaker Stands" -> 0.0001f
        , "Groceries: Tableware" -> 0.1011f, "Industrial & Professional Supplies: Home Cleaning & Organisation" -> 0.0903f
        , "Fashion: Women" -> 29.2481f, "Wellness: Diabetes Support" -> 0.0001f, "Electronics: resQ Services" -> 0.0f
        , "Electronics: Electronic Musical Instruments" -> 0.0003f, "Wellness: Sexual Wellness" -> 0.0015f
        , "Beauty: Hair" -> 0.0106f, "Electronics: Gaming" -> 0.0008f, "Home & Lifestyle: Crafts of India" -> 0.4523f
        , "Wellness: Make-Up" -> 0.0001f, "Premium Fruits: Avocado, Peach, Plum" -> 0.0008f
        , "Groceries: Biscuits, Drinks & Packaged Foods" -> 0.1883f, "Furniture: Bedroom" -> 0.0809f
        , "Wellness: Fragrances" -> 0.0004f, "Beauty: Fragrances" -> 0.0068f, "Industrial & Professional Supplies: Carpentry" -> 0.0631f
        , "Beauty: Sexual Wellness" -> 0.0f, "Furniture: Kids Room" -> 0.0028f, "Electronics: Accessories" -> 0.0017f
        , "Wellness: Men's Grooming" -> 0.0001f, "Beauty: Covid Essentials" -> 0.0001f, "Groceries: Gifts & Hampers" -> 0.0022f
        , "Books, Music & Stationery: Stationery" -> 0.0486f, "Electronics: SALES" -> 0.0f, "Electronics: TV & Home Entertainment" -> 0.1756f
        , "Precious Jewellery: Jewellery" -> 0.0061f, "Fashion: Junior Boys" -> 0.0161f
        , "Premium Fruits: Organic & Residue Certified" -> 0.0003f, "Sports, Toys & Luggage: Toys & Games" -> 0.0068f
        , "Home & Lifestyle: Kitchenware" -> 1.3574f, "Fashion: Home & Kitchen" -> 0.0496f, "Fashion: Boys" -> 5.2383f
        , "Beauty: Make-Up" -> 0.0411f, "Electronics: Audio & Smart Home" -> 0.1616f, "Groceries: Fashion Jewellery" -> 2.3075f
        , "Groceries: Fruits & Vegetables" -> 0.0123f, "Beauty: Wellness" -> 0.0006f
        , "Industrial & Professional Supplies: Building Supplies & Measuring Tools" -> 0.0002f
        , "Crafts of India: Home, Kitchen & Furniture" -> 0.0002f, "Premium Fruits: Seasonal & Minor Fruits" -> 0.0003f
        , "Groceries: Home & Kitchen" -> 0.0406f, "Electronics: Personal Care & Grooming Appliances" -> 0.0532f
        , "Wellness: Veterinary" -> 0.0013f, "Groceries: Cooking Essentials" -> 0.2785f
        , "Industrial & Professional Supplies: Electrical & Electronic Components" -> 0.0409f, "Electronics: TV & Speaker" -> 0.0018f
        , "Wellness: Wellness" -> 0.0001f, "Electronics: Feature Phones" -> 0.0f, "Home & Lifestyle: Bathroom & Laundry Accessories" -> 0.1057f
        , "Home & Lifestyle: Home Decor" -> 1.6277f)
    } else {
      // Keys are matched exactly, so case and HTML-escaped variants ("HOME & KITCHEN", "Home &amp;
      // Kitchen") need their own entries.
      Map("Women" -> 38.099f, "Men" -> 26.308f, "Girls" -> 9.753f, "Boys" -> 8.548f, "Infants" -> 6.347f, "Junior Girls" -> 5.588f,
        "Junior Boys" -> 3.691f, "Toys & Baby Care" -> 0.922f, "Home & Kitchen" -> 0.680f, "HOME & KITCHEN" -> 0.680f, "Tech" -> 0.056f, "Home &amp; Kitchen" -> 0.010f)
    }
  // typedLit turns the one-entry Scala map into a map-typed literal column, so it can be combined
  // with other columns inside Spark expressions.
  attributeTranslation = typedLit(HashMap[String, String]("print" -> "pattern"))

  MEN_L1L2_LIST = Array("Men - Fusion Wear", "Men - Western Wear", "Men - Footwear", "Men - Night & Lounge Wear", "Men - Ethnic Wear", "Men - Inner Wear")
  WOMEN_L1L2_LIST = Array("Women - Night & Lounge Wear", "Women - Western Wear", "Women - Ethnic Wear", "Women - Fusion Wear", "Women - Lingerie & Innerwear", "Women - Footwear")
  // The negate lists use the same "Gender - Name" form at the finer L1L3 level, while the two
  // lists above hold L1L2 values.
  NEGATE_MEN_L1L3_LIST = Array("Men - Shirt Pieces", "Men - Rainwear and Windcheaters", "Men - Safety & Protective wear", "Men - Tracksuits", "Men - Suit Sets", "Men - Shoe Accessories", "Men - Sneakers", "Men - Suit Pieces", "Men - Inner Wear Sets", "Men - Swimwear", "Men - Suitings & Shirtings", "Men - 3P-Suit Sets", "Men - 3P-Suit Sets", "Men - Rompers & Jumpsuits", "Men - 2P-Suit Sets", "Men - Boots", "Men - Chappals")
  NEGATE_WOMEN_L1L3_LIST = Array("Women - Bellies", "Women - Ethnic Bottoms", "Women - Panties", "Women - Suit Sets", "Women - Suit Sets", "Women - Accessories", "Women - Fusion Wear Sets", "Women - Shoe Accessories", "Women - Kurta-Bottom Set", "Women - SKD Set", "Women - Rainwear and Windcheaters", "Women - Sneakers", "Women - Lingerie Sets", "Women - Blouses", "Women - Boots")
  NEGATE_PARENT_BRANDS = Array("and", "only", "even", "with", "of", "n", "trends", "lee", "unlimited", "frendz", "sg", "peacock", "rare", "loreal", "fusion", "princess", "smart", "games", "excel", "kora", "simba", "best", "mega", "mattel", "frog", "frank", "marvel", "mega", "hob", "pratap", "disney", "fisher price", "elle", "disney", "gear", "frozen", "moschino", "pratap", "faber", "jadu", "dickie")
  // Column names are kept exactly as spelled, mixing lowercase and camelCase, for example
  // brickMaterial_en_string_mv beside brickpattern_en_string_mv.
  REQ_COLUMNS_BRAND_SUB = Array("brand_string_mv", "brickblousefabric_en_string_mv", "brickcfsclass_en_string_mv", "brickdupattafabric_en_string_mv", "bricklength_en_string_mv", "brickneckline_en_string_mv", "bricksolematerial_en_string_mv", "exactdiscount_int", "genderfilter_en_string_mv", "segmentcharacter_en_string_mv", "size_en_string", "verticalcolorfamily_en_string_mv", "verticaldialcolor_en_string_mv", "verticalstrapcolor_en_string_mv", "brickbottomwearfabric_en_string_mv", "brickbottomweartype_en_string_mv", "brickCharacter_en_string_mv", "brickdesign_en_string_mv", "brickembroiderytype_en_string_mv", "brickfittype_en_string_mv", "brickframefeature_en_string_mv", "brickheel_en_string_mv", "brickMaterial_en_string_mv", "brickpattern_en_string_mv", "brickprimarycolor_en_string_mv", "bricksecondarycolor_en_string_mv", "bricksize_en_string_mv", "brickskirtlength_en_string_mv", "bricksleeve_en_string_mv", "bricksport_en_string_mv", "brickstyletype_en_string_mv", "bricktraditionalweave_en_string_mv", "brickuppermaterial_en_string_mv", "fabricdescription_en_string_mv", "l1l2category_en_string_mv", "l1l3category_en_string_mv", "l3CategoryCode_Name_string_mv", "occasion_en_string_mv", "toysverticalagegroup_en_string_mv", "toysVerticalCharacter_en_string_mv", "toysverticalskills_en_string_mv", "verticalbodytype_en_string_mv", "verticalcolorshade_en_string_mv", "verticaldialheight_en_string_mv", "verticaldialshape_en_string_mv", "verticalfabrictype_en_string_mv", "verticalmaterialtype_en_string_mv", "verticalstonetype_en_string_mv", "verticalstrapmaterial_en_string_mv", "verticalstyletype_en_string_mv", "dod_tradeDiscountedValue_double", "dod_price_inr_double", "segmenttrendtheme_text_en_mv", "name_text_en", "colorGroup_string", "mrp_double", "pricerange_inr_string")
  // This is one string, not an array. Its alternatives are separated by |, and some of them begin
  // with a comma or an ampersand, such as ",tshirts" and "&tshirts".
  NEGATABLE_ENTITY_VALUE_FOR_DERIVING_CATEGORIES = "well with|pair with|pair this with|pairs well with|pair well with|paired with|pairs with|,tshirts|&tshirts|shirts,tops"

  //Filter and processing configs of Entities
  PRODUCT_ID = config.getString("PRODUCT_ID")
  // These reads run only after config has been loaded above. Each getString throws
  // ConfigException.Missing when its key is absent, which stops the object's initialization.
  L1L2_CATEGORY = config.getString("L1L2_CATEGORY")
  L1L3_CATEGORY = config.getString("L1L3_CATEGORY")
  ADDITIONAL_CATEGORY_COLUMN = config.getString("ADDITIONAL_CATEGORY_COLUMN")
  BRAND_COLUMN = config.getString("BRAND_COLUMN")
  DUPLICATE_BRAND_COLUMN = config.getString("DUPLICATE_BRAND_COLUMN")
  PRODUCT_NAME_COLUMN = config.getString("PRODUCT_NAME_COLUMN")
  PATTERN_COLUMN = config.getString("PATTERN_COLUMN")
  MATERIAL_COLUMN = config.getString("MATERIAL_COLUMN")
  STYLE_COLUMN = config.getString("STYLE_COLUMN")
  PRIMARY_COLOUR_COLUMN = config.getString("PRIMARY_COLOUR_COLUMN")
  IMAGE_COLUMN = config.getString("IMAGE_COLUMN")
  PRICE_COLUMN = config.getString("PRICE_COLUMN")
  PRICE_RANGE_COLUMN = config.getString("PRICE_RANGE_COLUMN")
  STORE_COLUMN = config.getString("STORE_COLUMN")
  // getStringList returns a Java list; asScala wraps it, the identity map copies it into a Scala
  // collection, and toArray produces the Array the field is declared as.
  MULTI_VALUE_COLUMNS = config.getStringList("MULTI_VALUE_COLUMNS").asScala.map(x => x).toArray
  ENTITY_FILTER_REGEX = config.getString("ENTITY_FILTER_REGEX")
  NEGATABLE_ENTITIES_FOR_DERIVING_CATEGORIES = config.getStringList("NEGATABLE_ENTITIES_FOR_DERIVING_CATEGORIES").asScala.map(x => x).toArray
  REJECTED_ENTITIES = config.getStringList("REJECTED_ENTITIES").asScala.map(x => x).toArray
  META_ENTITIES = config.getStringList("META_ENTITIES").asScala.map(x => x).toArray
  SOLR_ENTITIES = config.getStringList("SOLR_ENTITIES").asScala.map(x => x).toArray
  NUMERICAL_COLUMNS = config.getStringList("NUMERICAL_COLUMNS").asScala.map(x => x).toArray
  NEGATABLE_NUMERICAL_COLUMNS = config.getStringList("NEGATABLE_NUMERICAL_COLUMNS").asScala.map(x => x).toArray
  SPECIFIC_ATTRIBUTES = config.getStringList("SPECIFIC_ATTRIBUTES").asScala.map(x => x).toArray
  DESCRIPTIVE_ATTRIBUTES = config.getStringList("DESCRIPTIVE_ATTRIBUTES").asScala.map(x => x).toArray
  ATTRIBUTE_VALUES = config.getStringList("ATTRIBUTE_VALUES").asScala.map(x => x).toArray
  // Built only after the three names have been read from the config; placed above those reads, it
  // would capture the empty placeholders. The array copies the current strings, so a later
  // reassignment of PRODUCT_ID or the category fields does not change it.
  TRANSPOSE_REQUIRED_ATTRIBUTES = Array(PRODUCT_ID, L1L2_CATEGORY, L1L3_CATEGORY)
  // The same ordering rule applies: BRAND_COLUMN and both category fields must already hold their
  // config values when this line runs.
  SIGNIFICANT_ATTRIBUTES = Array(BRAND_COLUMN, L1L2_CATEGORY, L1L3_CATEGORY)

  //Spellcheck specialised configs
  QUERY = "query"
  COUNT = "count"
  NORMALIZE_TEXT = "normalize_text"
  SPELL_CHECK = "spell_check"
  MATCH_PHRASES = "match_phrases"
  NUM_CONVERSION = "num_conversion"
  TAGGED = "tagged"
  REWRITE_QUERY = "rewrite_query"
  WEIGHTED_PREFERENCES = "weighted_preferences"
  OPEN_TOKENS = "open_tokens"
  CORRECTED_KEY_NAME = "corrected"
  NUMERICAL_KEY_NAME = "numerical"
  OPEN_KEY_NAME = "open"
  // The three key names must be assigned before this line. The array holds their values as they
  // are now, in the order corrected, numerical, open.
  REWRITE_QUERY_KEYS = Array(CORRECTED_KEY_NAME, NUMERICAL_KEY_NAME, OPEN_KEY_NAME)
  // The first entry is the literal "query", which equals QUERY's value here but would not follow a
  // later change to QUERY. The other entries are copied from the fields set just above.
  TOPN_STEPWISE_BASE_COLUMNS = Array("query", COUNT, NORMALIZE_TEXT, SPELL_CHECK, MATCH_PHRASES, NUM_CONVERSION, TAGGED, REWRITE_QUERY, WEIGHTED_PREFERENCES, OPEN_TOKENS)
  QUERY_COLUMN = "query_string"
  PRODUCT_COUNT = "product_count"

  // Keeps entities whose category (field 2) contains an allowed substring and no unallowed one
  def CATEGORY_FILTER_STRUCT: UserDefinedFunction = udf((values: Seq[Row]) => {
    // Because this is a def, each access builds a new UDF. Field 2 of each struct is tested with
    // String.contains, so matching is literal and case-sensitive: allowed [Shirt] keeps "Men -
    // Shirts" but drops "men - shirts". reduce needs a non-empty list, so an empty config list
    // throws UnsupportedOperationException, and a null field 2 throws NullPointerException. Both
    // lists are re-read for every struct. An empty input array yields an empty array, typed as
    // entitiesSchema.
    values.filter(v => config.getStringList("ALLOWED_CATEGORIES_SUBSTRINGS").asScala.map(x => x).toArray.map(c =>
      v.getString(2).contains(c)).reduce(_ || _) && !config.getStringList("UNALLOWED_CATEGORIES_SUBSTRINGS").asScala.map(x => x).toArray.map(c =>
      v.getString(2).contains(c)).reduce(_ || _))
  }, entitiesSchema)
}
