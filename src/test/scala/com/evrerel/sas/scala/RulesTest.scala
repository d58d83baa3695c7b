/*
 * Checks the rules beneath the jobs case by case. These include the FromVariantConverter instances
 * on null, narrowing and strings, the schema parser's accepted and rejected forms, and VARIANT
 * decoding into options, times, arrays, maps, tuples, beans and schema-driven rows. It also covers
 * encoder arity, output widening, JSON serialization, string parsing by Spark type, the empty
 * group state, the appender's naming and sink failures, and the argument types reported for a
 * closure without captures. Most cases build a small packet with TestPackets.packet, with the
 * encoder under test as input 0 and an Int encoder as output.
 */
package com.evrerel.sas.scala

import com.evrerel.sas.scala.TestPackets._
import com.evrerel.sas.scala.log.{PyLogSink, SnowparkConnectPythonBridgeAppender}
import com.evrerel.snowpark.types.{ArrayType, DecimalType, IntegerType, MapType, StringType}
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.core.impl.Log4jLogEvent
import org.apache.logging.log4j.message.SimpleMessage
import org.apache.spark.sql.Row
import org.apache.spark.sql.catalyst.JavaTypeInference
import org.apache.spark.sql.catalyst.encoders.AgnosticEncoders.ProductEncoder
import org.apache.spark.sql.scos.GroupStateUtils
import org.apache.spark.sql.types.{StructField, StructType, IntegerType => SparkIntegerType}
import org.junit.Assert._
import org.junit.Test

import java.sql.Timestamp
import java.time.{DayOfWeek, Instant, LocalDate, LocalDateTime}

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest {
  private def decode(udfPacket: org.apache.spark.sql.connect.common.UdfPacket, json: String,
                     schema: String = "[]", zone: String = "UTC"): Any =
    // Decodes argument 0 from a VARIANT parsed from json. The schema defaults to an empty array
    // and the zone to UTC, so only tests whose result depends on them pass either.
    UdfPacketUtils.fromVariant(udfPacket, variant(json), 0, schema, zone)

  @Test def fromVariantConverterRules(): Unit = {
    // A primitive converter gives 0 for null, while the boxed Integer converter keeps null. Int
    // 300 narrowed to a byte wraps to 300 - 256 = 44, strings are parsed with TRUE in capitals
    // read as true, and a Boolean given to the int converter throws IllegalArgumentException.
    assertEquals(0, FromVariantConverter.intConverter(null))
    assertNull(FromVariantConverter.integerConverter(null))
    assertEquals(44.toByte, FromVariantConverter.byteConverter(Int.box(300)))
    assertEquals(12L, FromVariantConverter.longConverter("12"))
    assertTrue(FromVariantConverter.booleanConverter("TRUE"))
    assertThrows(classOf[IllegalArgumentException], () => FromVariantConverter.intConverter(true))
  }

  @Test def schemaParserRules(): Unit = {
    // Covers one entry of each kind: decimal with precision and scale, both interval forms,
    // timestamp_ntz, and a map of arrays of structs. The struct field names keep their case, and
    // nullable defaults to true unless set to false.
    val parsed = SnowparkSchemaParser.fromJson(
      """["decimal(10, 2)", "interval year to month", "interval day to second", "timestamp_ntz",
        |{"type":"map","key_type":"string","value_type":{"type":"array","element_type":
        |{"type":"struct","fields":[{"name":"Id","type":"integer"},{"name":"n","type":"string","nullable":false}]}}}]""".stripMargin)
    assertEquals(List(DecimalType(10, 2), SasYearMonthIntervalType, SasDayTimeIntervalType, SasTimestampNTZType,
      MapType(StringType, ArrayType(UnquotedStructType(Seq(
        UnquotedStructField("Id", IntegerType, nullable = true), UnquotedStructField("n", StringType, nullable = false)))))),
      parsed)
    // An unknown type name and a top-level object in place of an array both throw
    // IllegalArgumentException.
    assertThrows(classOf[IllegalArgumentException], () => SnowparkSchemaParser.fromJson("""["char"]"""))
    assertThrows(classOf[IllegalArgumentException], () => SnowparkSchemaParser.fromJson("""{"type":"long"}"""))
  }

  @Test def variantScalarsAndTimes(): Unit = {
    // An Option encoder turns JSON null into None and a value into Some.
    val optional = packet(null, encoder[Option[Int]])(encoder[Int])
    assertEquals(None, decode(optional, "null"))
    assertEquals(Some(5), decode(optional, "5"))
    // One microsecond before the epoch.
    assertEquals(Timestamp.from(Instant.parse("1969-12-31T23:59:59.999999Z")),
      decode(packet(null, encoder[Timestamp])(encoder[Int]), "-1"))
    val localDateTime = packet(null, encoder[LocalDateTime])(encoder[Int])
    // Epoch 0 is shifted by the +02:00 zone to 02:00 when the schema says timestamp and stays at
    // midnight for timestamp_ntz, so the schema entry, not the encoder, chooses the zone handling.
    assertEquals(LocalDateTime.parse("1970-01-01T02:00"), decode(localDateTime, "0", """["timestamp"]""", "+02:00"))
    assertEquals(LocalDateTime.parse("1970-01-01T00:00"), decode(localDateTime, "0", """["timestamp_ntz"]""", "+02:00"))
    // A JSON array decodes into a primitive Int array, compared element by element.
    val ints = decode(packet(null, encoder[Array[Int]])(encoder[Int]), "[4, 5]")
    assertArrayEquals(Array(4, 5), ints.asInstanceOf[Array[Int]])
  }

  @Test def variantMapKeysFollowTheKeyEncoder(): Unit = {
    // JSON object keys are strings, and the map's key encoder converts each one, so "5" becomes 5L
    // and "1" becomes epoch day 1, which is 1970-01-02.
    assertEquals(Map(5L -> "a"), decode(packet(null, encoder[Map[Long, String]])(encoder[Int]), """{"5":"a"}"""))
    assertEquals(Map(LocalDate.ofEpochDay(1) -> 2),
      decode(packet(null, encoder[Map[LocalDate, Int]])(encoder[Int]), """{"1":2}"""))
  }

  @Test def variantTuplesByPositionOrByName(): Unit = {
    val tuple = packet(null, encoder[(Int, String)])(encoder[Int])
    val named = """[{"type":"struct","fields":[{"name":"a","type":"integer"},{"name":"b","type":"string"}]}]"""
    // With a struct schema, fields are matched by the schema's names a and b regardless of JSON
    // order; with the default empty schema, the tuple's own _1 and _2 names are used.
    assertEquals((1, "x"), decode(tuple, """{"b":"x","a":1}""", named))
    assertEquals((2, "y"), decode(tuple, """{"_2":"y","_1":2}"""))
  }

  @Test def javaBeansThroughTheirSetters(): Unit = {
    val bean = packet(null, JavaTypeInference.encoderFor(classOf[Person]))(encoder[Int])
    // The VARIANT's NAME in capitals is expected to reach the bean's name property through its
    // setter.
    val fromVariant = decode(bean, """{"NAME":"ann","age":30}""").asInstanceOf[Person]
    assertEquals(("ann", 30), (fromVariant.getName, fromVariant.getAge))
    // Struct fields arrive in the schema's order and are set by name; a VARIANT field mixes in.
    val schema = """[{"type":"struct","fields":[{"name":"name","type":"string"},{"name":"age","type":"integer"}]}]"""
    // The second field value is itself a VARIANT holding 41, which is converted to the Int age.
    val fromFields = UdfPacketUtils.convertInput(bean, Array[AnyRef]("bob", variant("41")), 0, isStruct = true, schema, "UTC")
      .asInstanceOf[Person]
    assertEquals(("bob", 41), (fromFields.getName, fromFields.getAge))
  }

  @Test def nativeValuesWithNoEncoderFollowTheSchema(): Unit = {
    val noEncoders = packet(null)(encoder[Int])
    // With no input encoders, the schema alone decides the type, so a Long 5 becomes an Int 5 for
    // integer.
    assertEquals(5, UdfPacketUtils.convertInput(noEncoders, Array[AnyRef](Long.box(5L)), 0, isStruct = false, """["integer"]""", "UTC"))
    val schema = """[{"type":"struct","fields":[{"name":"n","type":"short"}]}]"""
    // An Int 3 becomes a Short 3 inside a Row whose schema carries the field name n.
    val row = UdfPacketUtils.convertInput(noEncoders, Array[AnyRef](Int.box(3)), 0, isStruct = true, schema, "UTC").asInstanceOf[Row]
    assertEquals((3.toShort, "n"), (row.get(0), row.schema.fieldNames.head))
  }

  @Test def encoderArityMustMatchTheClass(): Unit = {
    val orderEncoder = encoder[Order].asInstanceOf[ProductEncoder[Order]]
    // Copies the Order encoder but keeps only one of its two fields, so decoding must fail with a
    // message that names an arity mismatch.
    val short = packet(null, orderEncoder.copy(fields = orderEncoder.fields.take(1)))(encoder[Int])
    val error = assertThrows(classOf[RuntimeException], () => decode(short, """{"item":"pen"}"""))
    assertTrue(error.getMessage.contains("arity mismatch"))
  }

  @Test def outputWidensIntegersAndNamesEnums(): Unit = {
    // A Short widens to Long, an enum gives its name, a Float 2.5 widens to Double, and None gives
    // null. 2.5 is exact in both float and double, so the comparison holds.
    assertArrayEquals(Array[AnyRef](Long.box(1L), "MONDAY", Double.box(2.5), null),
      UdfPacketUtils.convertOutput((1.toShort, DayOfWeek.MONDAY, 2.5f, None)))
  }

  @Test def jsonSerializerRules(): Unit = {
    def json(value: Any): String = JsonSerializer.toJsonNode(value).toString
    // Timestamps are written as strings with milliseconds and a Z zone. The tuple and Pair, which
    // declares no case accessors, are both keyed _1 and _2 by position, and the bean puts age
    // before name, with the unset age as 0.
    assertEquals("\"2020-01-02 03:04:05.678 Z\"", json(Timestamp.from(Instant.parse("2020-01-02T03:04:05.678Z"))))
    assertEquals("""{"_1":"a","_2":[1,2]}""", json(("a", Seq(1, 2))))
    assertEquals("""{"_1":"b","_2":3}""", json(new Pair("b", 3)))
    val person = new Person
    person.setName("ann")
    assertEquals("""{"age":0,"name":"ann"}""", json(person))
  }

  @Test def stringValuesByTheirSparkType(): Unit = {
    // BinaryType reads a JSON array of numbers as bytes, and map values follow the value type, so
    // the string "2" becomes Int 2 just as the number 1 does.
    assertArrayEquals(Array[Byte](1, -2),
      Utils.stringToScalaValue(org.apache.spark.sql.types.BinaryType, "[1,-2]").asInstanceOf[Array[Byte]])
    val mapType = org.apache.spark.sql.types.MapType(org.apache.spark.sql.types.StringType, SparkIntegerType)
    assertEquals(Map("a" -> 1, "b" -> 2), Utils.stringToScalaValue(mapType, """{"a":1,"b":"2"}"""))
  }

  @Test def emptyGroupStateRefusesATimeout(): Unit = {
    // Calling setTimeoutDuration on the empty state throws UnsupportedOperationException.
    assertThrows(classOf[UnsupportedOperationException], () => GroupStateUtils.emptyGroupState[Int].setTimeoutDuration(1000))
  }

  @Test def appenderNamesAndSinkFailures(): Unit = {
    val failing: PyLogSink = (_, _, _, _, _, _) => throw new IllegalStateException("sink down")
    // An empty name falls back to DEFAULT_NAME, while a given name is kept.
    assertEquals(SnowparkConnectPythonBridgeAppender.DEFAULT_NAME, SnowparkConnectPythonBridgeAppender.create("", null, failing).getName)
    val appender = SnowparkConnectPythonBridgeAppender.create("bridge", Level.WARN, failing)
    assertEquals("bridge", appender.getName)
    // ERROR is above the WARN threshold, so the throwing sink is called. The test has no assertion
    // and passes only if append keeps the sink's exception from escaping.
    appender.append(Log4jLogEvent.newBuilder().setLevel(Level.ERROR).setMessage(new SimpleMessage("lost")).build())
  }

  @Test def rowGettersNarrowAndParse(): Unit = {
    // The schema names one field but the row holds three values, and the getters go by position.
    // Int 300 narrows to byte 44 and "1.5" parses as a double, but getFloat on an Int 2 throws
    // ClassCastException.
    val row = new ScosGenericRowWithSchema(Array[Any](300, "1.5", 2), StructType(Seq(StructField("a", SparkIntegerType))))
    assertEquals(44.toByte, row.getByte(0))
    assertEquals(1.5, row.getDouble(1), 0.0)
    assertThrows(classOf[ClassCastException], () => row.getFloat(2))
  }

  @Test def closuresWithoutCapturesReportApplyTypes(): Unit = {
    // For a closure that captures nothing, both String arguments are expected to be reported as
    // java.lang.Object.
    val fileName = writeToImportDirectory(packet((a: String, b: String) => a + b, encoder[String], encoder[String])(encoder[String]))
    assertEquals("java.lang.Object, java.lang.Object", handlers.InputTypesUdf.getInputArgTypesWithReflection(fileName))
  }
}
