/*
 * Exercises each host-facing entry point once, mostly against the pricing packet from TestPackets.
 * It covers reading the argument types and the closure back from a packet file, converting VARIANT
 * and field arguments into the encoders' types, decoding and encoding results, parsing schema
 * JSON, reading string values by Spark type, group state, and forwarding Log4j events to a sink.
 * Tests that read a file depend on writeToImportDirectory setting the import-directory system
 * property first, so the write must precede the read. The log test changes the shared root logger
 * and removes its appender in a finally block.
 */
package com.evrerel.sas.scala

import com.evrerel.sas.scala.TestPackets._
import com.evrerel.sas.scala.handlers.InputTypesUdf
import com.evrerel.sas.scala.log.{PyLogSink, SnowparkConnectPythonBridgeAppender}
import com.evrerel.snowpark.types.{ArrayType, LongType, StringType}
import org.apache.logging.log4j.{Level, LogManager}
import org.apache.logging.log4j.core.LoggerContext
import org.apache.spark.sql.Row
import org.apache.spark.sql.scos.GroupStateUtils
import org.apache.spark.sql.types.{IntegerType, StructField, StructType}
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable.ArrayBuffer

/** One short test for each job in JOBS.md, called the way its caller calls it. */
class JobsTest {
  /**
   * One schema entry per UDF argument, in order: a struct for the Order at index 0 and a plain
   * long for the quantity at index 1. convertInput receives it together with the argument index.
   */
  private val orderSchema =
    """[{"type":"struct","fields":[{"name":"item","type":"string"},{"name":"price","type":"double"}]},"long"]"""

  @Test def reportsInputTypesFromThePacketFile(): Unit = {
    val fileName = writeToImportDirectory(pricingPacket)
    // The expected string lists the packet's two argument types in order, separated by a comma:
    // the Order class by its full name and the quantity as Long.
    assertEquals("com.evrerel.sas.scala.Order, Long", InputTypesUdf.getInputArgTypesWithReflection(fileName))
  }

  @Test def loadsTheFunctionFromThePacketFile(): Unit = {
    val fileName = writeToImportDirectory(pricingPacket)
    val function = Utils.deserializeFunc(fileName).asInstanceOf[(Order, Long) => Quote]
    // Traced: a price of 2.0 times a quantity of 3 gives a total of 6.0 and keeps the item, which
    // shows that the closure and its captured PriceCalculator survived serialization.
    assertEquals(Quote("pen", 6.0), function(Order("pen", 2.0), 3L))
  }

  @Test def convertsInputArguments(): Unit = {
    val udfPacket = pricingPacket
    // The VARIANT key is ITEM in capitals while the case class field is item, and the test still
    // expects an Order, so struct fields read from a VARIANT object are matched regardless of
    // case.
    val order = UdfPacketUtils.convertInput(
      udfPacket, Array(variant("""{"ITEM":"pen","price":1.5}""")), 0, isStruct = false, orderSchema, "UTC")
    assertEquals(Order("pen", 1.5), order)
    // With isStruct true, the array holds the struct's fields by position, item then price,
    // instead of one VARIANT.
    val fromFields = UdfPacketUtils.convertInput(
      udfPacket, Array[AnyRef]("ink", Double.box(2.5)), 0, isStruct = true, orderSchema, "UTC")
    assertEquals(Order("ink", 2.5), fromFields)
    // Index 1 is the Long argument, so a boxed Int 4 is expected to come back widened to 4L.
    assertEquals(4L, UdfPacketUtils.convertInput(udfPacket, Array[AnyRef](Int.box(4)), 1, isStruct = false, orderSchema, "UTC"))
    // A JSON null VARIANT at argument 1 is reported and a number there is not; the native check
    // below takes a plain null instead of a VARIANT.
    assertTrue(UdfPacketUtils.isNullNonNullable(udfPacket, variant("null"), 1))
    assertFalse(UdfPacketUtils.isNullNonNullable(udfPacket, variant("7"), 1))
    assertTrue(UdfPacketUtils.isNullNonNullableNative(udfPacket, null, 1))
    assertTrue(UdfPacketUtils.isNonNullableParam(udfPacket, 0))
    assertFalse(UdfPacketUtils.isNonNullableParam(udfPacket, 1))
  }

  @Test def decodesAVariantWithTheOutputEncoder(): Unit = {
    // The output encoder for Quote does the decoding, so the object's item and total become the
    // case class fields.
    assertEquals(Quote("pen", 3.0),
      UdfPacketUtils.fromVariantAsOutput(pricingPacket, variant("""{"item":"pen","total":3.0}"""), "UTC"))
  }

  @Test def turnsAResultIntoOutputColumns(): Unit = {
    // A product result gives one column value per field, in field order, with the Double total
    // boxed.
    assertArrayEquals(Array[AnyRef]("pen", Double.box(3.0)), UdfPacketUtils.convertOutput(Quote("pen", 3.0)))
    // An Option result that is None gives one null column value.
    assertArrayEquals(Array[AnyRef](null), UdfPacketUtils.convertOutput(None))
  }

  @Test def turnsAResultIntoAVariant(): Unit = {
    // A product serializes to a JSON object keyed by field name, and a Map keeps its own keys.
    assertEquals("""{"item":"pen","total":3.0}""", Utils.toVariant(Quote("pen", 3.0), pricingPacket).asJsonNode().toString)
    assertEquals("""{"a":1}""", Utils.toVariant(Map("a" -> 1), pricingPacket).asJsonNode().toString)
    // A row without its own schema is named by the packet's output schema.
    assertEquals("""{"item":"ink","total":2.0}""", Utils.toVariant(Row("ink", 2.0), pricingPacket).asJsonNode().toString)
  }

  @Test def parsesASchemaGivenAsJson(): Unit = {
    // The schema is a JSON array with one entry per type: a string names a scalar, and an object
    // of type array carries its element_type.
    assertEquals(List(LongType, ArrayType(StringType)),
      SnowparkSchemaParser.fromJson("""["long", {"type":"array","element_type":"string"}]"""))
  }

  @Test def readsAValueGivenAsAString(): Unit = {
    val schema = StructType(Seq(StructField("id", IntegerType), StructField("tags", org.apache.spark.sql.types.ArrayType(org.apache.spark.sql.types.StringType))))
    // Every leaf arrives as a string. IntegerType parses id's "7" to 7, and tags' string holds a
    // JSON array that is parsed again into an Array.
    val row = Utils.stringToScalaValue(schema, """{"id":"7","tags":"[\"a\",\"b\"]"}""").asInstanceOf[Row]
    assertEquals(7, row.getInt(0))
    assertEquals(Seq("a", "b"), row.getAs[Array[Any]](1).toSeq)
    // Nested arrays and objects keep their JSON, and a JSON null is null.
    val nested = Utils.stringToScalaValue(schema, """{"id":null,"tags":["a",null]}""").asInstanceOf[Row]
    assertTrue(nested.isNullAt(0))
    assertEquals(Seq("a", null), nested.getAs[Array[Any]](1).toSeq)
    val grid = org.apache.spark.sql.types.ArrayType(org.apache.spark.sql.types.ArrayType(IntegerType))
    // In an array of arrays, the inner [1,2] becomes an Array of Int, and a null element stays
    // null instead of becoming an empty array.
    val rows = Utils.stringToScalaValue(grid, "[[1,2],null]").asInstanceOf[Array[Any]]
    assertEquals((Seq(1, 2), null), (rows(0).asInstanceOf[Array[Any]].toSeq, rows(1)))
  }

  @Test def namesTheScalaType(): Unit = {
    // DecimalType maps to Java's BigDecimal, while a name with no mapping, here CharType, throws
    // IllegalArgumentException instead of returning a default.
    assertEquals("java.math.BigDecimal", Utils.toScalaType("DecimalType"))
    assertThrows(classOf[IllegalArgumentException], () => Utils.toScalaType("CharType"))
  }

  @Test def convertsLooseValuesThroughImplicits(): Unit = {
    // The compiler resolves the implicit FromVariantConverter for T at each call. For Seq[Int],
    // the string "1" and the Long 2 both become Int, and a value that is already an Order passes
    // through.
    def convert[T](value: Any)(implicit converter: FromVariantConverter[T]): T = converter(value)
    assertEquals(Seq(1, 2), convert[Seq[Int]](ArrayBuffer[Any]("1", 2L)))
    assertEquals(Order("pen", 1.0), convert[Order](Order("pen", 1.0)))
  }

  @Test def givesBatchGroupState(): Unit = {
    // The empty state holds no value, so exists is false, while groupStateWithInitial returns the
    // given 5.
    assertFalse(GroupStateUtils.emptyGroupState[Int].exists)
    val state = GroupStateUtils.groupStateWithInitial(5)
    assertEquals(5, state.get)
  }

  @Test def forwardsLog4jEventsToTheSink(): Unit = {
    val events = ArrayBuffer[String]()
    // The sink receives six arguments, and only the level, logger name and message are recorded.
    val sink: PyLogSink = (level, logger, message, _, _, _) => events += s"$level $logger $message"
    val appender = SnowparkConnectPythonBridgeAppender.create(null, null, sink)
    appender.start()
    val context = LogManager.getContext(false).asInstanceOf[LoggerContext]
    val root = context.getConfiguration.getRootLogger
    root.addAppender(appender, null, null)
    // The root level ALL lets debug through the logger, so the single expected event means the
    // appender itself drops the debug message.
    root.setLevel(Level.ALL)
    // updateLoggers makes existing loggers pick up the new appender and level.
    context.updateLoggers()
    try {
      val logger = LogManager.getLogger("jobs")
      logger.info("kept")
      logger.debug("dropped")
    } finally {
      // Runs even if logging throws, so later tests in the same JVM don't write into this sink.
      root.removeAppender(appender.getName)
      context.updateLoggers()
    }
    assertEquals(Seq("INFO jobs kept"), events.toSeq)
  }

  @Test def readsNumbersLeniently(): Unit = {
    val schema = StructType(Seq(StructField("a", IntegerType), StructField("b", IntegerType)))
    // A stored Long 7 and String "8" come back as an Int and a Long: the getters convert the
    // values instead of casting them.
    val row = new ScosGenericRowWithSchema(Array[Any](7L, "8"), schema)
    assertEquals(7, row.getInt(0))
    assertEquals(8L, row.getLong(1))
  }
}
