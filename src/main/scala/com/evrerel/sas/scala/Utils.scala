/*
 * Turns strings into Scala values that match a Spark DataType, reading arrays, maps, structs and
 * binary as JSON and recursing into their elements. It also loads a serialized UdfPacket through
 * WithContextClassloaderObjectInputStream, from a path built from a system property, and
 * deserializeFunc keeps only the packet's function. toVariant wraps any value as a Variant,
 * converting a schemaless Row with the packet's output schema.
 */
package com.evrerel.sas.scala

import com.fasterxml.jackson.databind.JsonNode
import net.snowflake.client.jdbc.internal.fasterxml.jackson.databind.ObjectMapper
import org.apache.spark.sql.Row
import org.apache.spark.sql.connect.common.UdfPacket
import org.apache.spark.sql.types._
import com.evrerel.snowpark_java.types.Variant

import java.io.{ByteArrayInputStream}
import java.math.BigDecimal
import java.nio.file.{Files, Path, Paths}
import java.sql.{Date, Timestamp}
import scala.collection.mutable.ArrayBuffer

object Utils {
  // runtime type to compile time type name
  def toScalaType(typeName: String): String = {
    // Only these exact names match, so a parameterised name such as DecimalType(10,2), or an array
    // of any other element type, throws.
    typeName match {
      case "LongType" => "Long"
      case "IntegerType" => "Int"
      case "ByteType" => "Byte"
      case "DoubleType" => "Double"
      case "TimestampType" => "java.sql.Timestamp"
      case "BooleanType" => "Boolean"
      case "FloatType" => "Float"
      case "ShortType" => "Short"
      case "ArrayType(VariantType)" => "Array[Variant]"
      case "VariantType" => "Variant"
      case "DecimalType" => "java.math.BigDecimal"
      case "StringType" => "String"
      case "ArrayType(StringType)" => "Array[String]"
      case "BinaryType" => "Array[Byte]"
      case "GeographyType" => "Geography"
      case "DateType" => "java.sql.Date"
      case _ => throw new IllegalArgumentException(s"Unsupported type: $typeName")
    }
  }

  /**
   * Consumes the iterator and keeps its order; an empty iterator gives an empty Seq.
   */
  def toScalaSeq[T](iterator: java.util.Iterator[T]): Seq[T] = {
    val buffer = ArrayBuffer[T]()
    while (iterator.hasNext) {
      buffer += iterator.next()
    }
    buffer.toSeq
  }

  /**
   * One mapper is built on first use and then shared by every parse below.
   */
  lazy private val objectMapper = new ObjectMapper()

  // The text form of a JSON value: a nested array or object as its JSON text, a JSON null as null.
  private def jsonText(node: JsonNode): String =
    if (node.isNull) null else if (node.isContainerNode) node.toString else node.asText()

  def stringToScalaValue(dataType: DataType, value: String): Any = {
    if (value == null) return null
    dataType match {
      // Each JSON element is turned back into text and converted by the element type, so
      // "[1,null]" with IntegerType elements gives Array(1, null); a nested array reaches the
      // recursion as its own JSON text.
      case ArrayType(elementType, _) =>
        val list = objectMapper.readTree(value)
        toScalaSeq(list.iterator).map(element => stringToScalaValue(elementType, jsonText(element))).toArray
      case BinaryType =>
        // Binary arrives as a JSON array of numbers, e.g. "[1,-2]" becomes bytes 1 and -2; numbers
        // outside -128..127 throw, and so does a null.
        stringToScalaValue(ArrayType(ByteType), value).asInstanceOf[Array[Any]].map(_.asInstanceOf[java.lang.Byte].byteValue)
      case BooleanType => value.toBoolean
      case ByteType => value.toByte
      case DateType => Date.valueOf(value)
      // Matches a decimal of any precision and scale; the string is parsed as given, with no
      // rescaling.
      case DecimalType() => new BigDecimal(value)
      case DoubleType => value.toDouble
      case FloatType => value.toFloat
      case IntegerType => value.toInt
      case LongType => value.toLong
      case MapType(keyType, valueType, _) =>
        val map = objectMapper.readTree(value)
        toScalaSeq(map.fields).map(entry => {
            // Keys come from JSON field names and are parsed by the key type, so {"7":"x"} as a
            // map of Int to String gives Map(7 -> "x"); if two keys convert to the same value,
            // toMap keeps the later one.
            stringToScalaValue(keyType, entry.getKey) -> stringToScalaValue(valueType, jsonText(entry.getValue))
        }).toMap
      case NullType => null
      case ShortType => value.toShort
      case StringType => value
      // A struct is read as a JSON object whose values reach RowFromMap as strings, or null.
      case structType: StructType => new RowFromMap(stringToScalaValue(MapType(StringType, StringType), value)
        .asInstanceOf[Map[String, String]], structType)
      // Timestamp.valueOf needs the form yyyy-[m]m-[d]d hh:mm:ss[.f...], and Date.valueOf above
      // needs yyyy-[m]m-[d]d; any other text throws IllegalArgumentException.
      case TimestampType => Timestamp.valueOf(value)
      case _ => throw new IllegalArgumentException(s"Unsupported type: $dataType")
    }
  }

  def deserializeFunc(fileName: String): Any = {
    deserializeUdfPacket(fileName).function
  }

  def deserializeUdfPacket(fileName: String): UdfPacket = {
    // Build the path inside the import directory
    val importDirectory = System.getProperty("com.evrerel.import_directory")
    // The file name is appended with no separator, so the property value must end with one; an
    // unset property makes the path start with null.
    val fPath = s"$importDirectory$fileName"

    // Deserialize the packet from the file
    deserializeUdfPacket(Paths.get(fPath))
  }

  def deserializeUdfPacket(path: Path): UdfPacket = {
    val bytes = Files.readAllBytes(path)
    // The whole file is read into memory first, and the stream is closed in finally even when
    // readObject or the cast throws.
    val ois = new WithContextClassloaderObjectInputStream(new ByteArrayInputStream(bytes))
    try {
      ois.readObject.asInstanceOf[UdfPacket]
    } finally {
      ois.close()
    }
  }

  def toVariant(obj: Any, udfPacket: UdfPacket): Variant = {
    obj match {
      case v: Variant => v
      // A Row that carries no schema of its own is serialized against the schema of the packet's
      // output encoder.
      case r: Row if r.schema == null => new Variant(JsonSerializer.rowToJsonNode(r, udfPacket.outputEncoder.schema))
      case _ => new Variant(JsonSerializer.toJsonNode(obj))
    }
  }
}
