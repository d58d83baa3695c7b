package com.evrerel.sas.scala

import com.evrerel.snowpark.types.{
  ArrayType => SnowparkArrayType,
  MapType => SnowparkMapType,
  _
}

import java.util.concurrent.ConcurrentHashMap
import org.json4s._
import org.json4s.native.JsonMethods._

object SnowparkSchemaParser {
  /**
   * Keyed by the exact JSON text, so inputs differing only in whitespace are parsed and stored
   * separately. Entries are never removed.
   */
  private val cache = new ConcurrentHashMap[String, List[DataType]]()

  def fromJson(jsonString: String): List[DataType] = {
    // If parsing throws, computeIfAbsent records nothing, so an invalid string is parsed again on
    // every call.
    cache.computeIfAbsent(jsonString, parseJsonArr)
  }

  /**
   * Parses a JSON array string containing Snowpark DataType definitions
   *
   * @param jsonString
   *   JSON string representing an array of Snowpark schema types
   * @return
   *   List of corresponding Snowpark DataType objects
   */
  private def parseJsonArr(jsonString: String): List[DataType] = {
    parse(jsonString) match {
      case JArray(types) =>
        types.map(parseDataType)
      case other => throw new IllegalArgumentException(s"Expected JSON array, got: $other")
    }
  }

  /**
   * Recursively parses a JSON value representing a Snowpark DataType
   *
   * @param json
   *   JSON value representing a Snowpark schema type
   * @return
   *   Corresponding Snowpark DataType
   */
  private def parseDataType(json: JValue): DataType = {
    json match {
      // Handle simple types (strings)
      case JString(typeName) =>
        parseSimpleType(typeName)

      // Handle complex types (objects with "type" field)
      case JObject(fields) =>
        // With duplicate keys, the last occurrence wins.
        val fieldMap = fields.toMap
        fieldMap.get("type") match {
          case Some(JString("array")) =>
            // A missing key throws NoSuchElementException rather than IllegalArgumentException.
            val elementType = parseDataType(fieldMap("element_type"))
            SnowparkArrayType(elementType)

          case Some(JString("map")) =>
            val keyType = parseDataType(fieldMap("key_type"))
            val valueType = parseDataType(fieldMap("value_type"))
            SnowparkMapType(keyType, valueType)

          case Some(JString("struct")) =>
            // A "fields" value that is not an array fails with MatchError.
            val structFields = fieldMap("fields") match {
              case JArray(fieldDefs) =>
                fieldDefs.map(parseUnquotedStructField)
            }
            UnquotedStructType(structFields)

          case Some(JString(other)) =>
            throw new IllegalArgumentException(s"Unknown complex type: $other")
          case _ =>
            throw new IllegalArgumentException(s"Missing or invalid 'type' field in: $json")
        }

      // Numbers, booleans, arrays and JSON null are rejected as type descriptors.
      case other =>
        throw new IllegalArgumentException(s"Unexpected JSON value: $other")
    }
  }

  /**
   * Parses a JSON object representing a struct field
   *
   * @param json
   *   JSON object with "name", "type", and "nullable" fields
   * @return
   *   UnquotedStructField object
   */
  private def parseUnquotedStructField(json: JValue): UnquotedStructField = {
    // A non-object field definition throws ClassCastException, and a non-string "name" throws
    // MatchError.
    val fieldMap = json.asInstanceOf[JObject].obj.toMap
    val name = fieldMap("name") match {
      case JString(n) => n
    }
    val dataType = parseDataType(fieldMap("type"))
    val nullable = fieldMap.get("nullable") match {
      case Some(JBool(b)) => b
      // A non-boolean "nullable" value also falls through to true.
      case _              => true // default to nullable
    }

    UnquotedStructField(name, dataType, nullable)
  }

  // Patterns for parameterized types
  private val decimalPattern = """decimal\((\d+)\s*,\s*(\d+)\)""".r
  /**
   * Any start/end pair is accepted, including "interval month to year". The bounds are discarded
   * because every match maps to one shared type.
   */
  private val ymIntervalPattern = """interval (year|month)( to (year|month))?""".r
  private val dtIntervalPattern = """interval (day|hour|minute|second)( to (day|hour|minute|second))?""".r

  /**
   * Maps simple type names to their corresponding Snowpark DataType instances
   *
   * @param typeName
   *   String name of the simple type
   * @return
   *   Corresponding Snowpark DataType
   * @throws IllegalArgumentException
   *   if the type name is not recognized
   */
  private def parseSimpleType(typeName: String): DataType = {
    typeName match {
      case "long"          => LongType
      case "string"        => StringType
      case "integer"       => IntegerType
      case "boolean"       => BooleanType
      case "double"        => DoubleType
      case "float"         => FloatType
      case "short"         => ShortType
      case "byte"          => ByteType
      case "binary"        => BinaryType
      case "date"          => DateType
      case "timestamp"     => TimestampType
      case "timestamp_ntz" => SasTimestampNTZType
      case "time"          => TimeType
      case "variant"       => VariantType
      case "geography"     => GeographyType
      case "geometry"      => GeometryType
      case "null" =>
        // Null type is mapped to VariantType
        VariantType
      // A digit run beyond Int range makes toInt throw NumberFormatException.
      case decimalPattern(precision, scale)       => DecimalType(precision.toInt, scale.toInt)
      case ymIntervalPattern(_, _, _)             => SasYearMonthIntervalType
      case dtIntervalPattern(_, _, _)             => SasDayTimeIntervalType
      case other =>
        throw new IllegalArgumentException(s"Unknown simple type: $other")
    }
  }
}
