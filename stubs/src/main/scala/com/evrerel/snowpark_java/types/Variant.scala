// Stand-in for the type library's VARIANT value (com.evrerel.snowpark_java.types.Variant), which
// can't be had here: a value over a Jackson JsonNode, read with Jackson's own conversions.
package com.evrerel.snowpark_java.types

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.TextNode

class Variant(node: JsonNode) {
  // A string is held as a text value.
  def this(text: String) = this(TextNode.valueOf(text): JsonNode)

  def asJsonNode(): JsonNode = node

  def asMap(): java.util.Map[String, Variant] = {
    val map = new java.util.LinkedHashMap[String, Variant]()
    node.fields().forEachRemaining(e => map.put(e.getKey, new Variant(e.getValue)))
    map
  }

  def asList(): java.util.List[Variant] = {
    val list = new java.util.ArrayList[Variant]()
    node.elements().forEachRemaining(e => list.add(new Variant(e)))
    list
  }

  def asString(): String = if (node.isTextual) node.textValue() else node.toString

  def asBoolean(): Boolean = node.asBoolean()
  def asInt(): Int = node.asInt()
  def asShort(): Short = node.asInt().toShort
  def asLong(): Long = node.asLong()
  def asFloat(): Float = node.asDouble().toFloat
  def asDouble(): Double = node.asDouble()
  def asBigDecimal(): java.math.BigDecimal = node.decimalValue()
  def asBigInteger(): java.math.BigInteger = node.bigIntegerValue()
  def asBinary(): Array[Byte] = node.binaryValue()
}
