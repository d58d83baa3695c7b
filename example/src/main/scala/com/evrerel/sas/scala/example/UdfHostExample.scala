package com.evrerel.sas.scala.example

import com.evrerel.sas.scala.{UdfPacketUtils, Utils}
import com.evrerel.sas.scala.handlers.InputTypesUdf
import com.evrerel.sas.scala.log.{PyLogSink, SnowparkConnectPythonBridgeAppender}
import com.evrerel.snowpark_java.types.Variant
import com.fasterxml.jackson.databind.ObjectMapper
import org.apache.logging.log4j.{Level, LogManager}
import org.apache.logging.log4j.core.LoggerContext
import org.apache.spark.sql.catalyst.ScalaReflection
import org.apache.spark.sql.catalyst.encoders.AgnosticEncoders
import org.apache.spark.sql.connect.common.UdfPacket

import java.io.{File, ObjectOutputStream}
import java.nio.file.Files

case class Order(item: String, price: Double)
case class Quote(item: String, quantity: Long, total: Double)

// The user's function object; the packet's closure captures it, as the typed Dataset API does.
class QuoteFunction extends Serializable {
  def call(order: Order, quantity: Long): Quote = Quote(order.item, quantity, order.price * quantity)
}

/**
 * Plays the host's part: the Python side's log sink, the client's packet file, the UDF runtime's
 * handler call and the generated UDF code's conversions.
 *
 * Arguments: the order as VARIANT JSON (an object with item and price) and the quantity as VARIANT
 * JSON (a number).
 */
object UdfHostExample {
  private val schemaJson =
    """[{"type":"struct","fields":[{"name":"item","type":"string"},{"name":"price","type":"double"}]},"long"]"""

  def main(args: Array[String]): Unit = {
    require(args.length == 2, "arguments: <order JSON> <quantity JSON>")
    attachLogSink()
    val log = LogManager.getLogger(getClass)
    log.info("host started")
    log.debug("below the appender's threshold, so the sink never sees it")

    val fileName = writePacket()
    println(s"input types: ${InputTypesUdf.getInputArgTypesWithReflection(fileName)}")

    val udfPacket = Utils.deserializeUdfPacket(fileName)
    val mapper = new ObjectMapper()
    val inputs = args.indices.map { i =>
      val variant = new Variant(mapper.readTree(args(i)))
      UdfPacketUtils.convertInput(udfPacket, Array[AnyRef](variant), i, false, schemaJson, "UTC")
    }
    val function = Utils.deserializeFunc(fileName).asInstanceOf[(Order, Long) => Quote]
    val result = function(inputs(0).asInstanceOf[Order], inputs(1).asInstanceOf[Long])
    println(s"result: $result")
    println(s"output fields: ${UdfPacketUtils.convertOutput(result).mkString(", ")}")
    println(s"variant: ${Utils.toVariant(result, udfPacket).asJsonNode()}")
  }

  private def attachLogSink(): Unit = {
    val sink: PyLogSink = (level, logger, message, _, _, thread) =>
      println(s"log sink: $level $logger: $message [$thread]")
    val appender = SnowparkConnectPythonBridgeAppender.create(null, null, sink)
    appender.start()
    val context = LogManager.getContext(false).asInstanceOf[LoggerContext]
    val root = context.getConfiguration.getRootLogger
    root.getAppenders.keySet.forEach(name => root.removeAppender(name))
    root.addAppender(appender, null, null)
    root.setLevel(Level.ALL)
    context.updateLoggers()
  }

  // Writes the packet as the client does, into a fresh import directory.
  private def writePacket(): String = {
    val directory = Files.createTempDirectory("udf-import")
    System.setProperty("com.evrerel.import_directory", directory.toString + File.separator)
    val quoteFunction = new QuoteFunction
    val packet = UdfPacket(
      (order: Order, quantity: Long) => quoteFunction.call(order, quantity),
      Seq(ScalaReflection.encoderFor[Order], AgnosticEncoders.PrimitiveLongEncoder),
      ScalaReflection.encoderFor[Quote])
    val out = new ObjectOutputStream(Files.newOutputStream(directory.resolve("quote-udf.bin")))
    try out.writeObject(packet) finally out.close()
    "quote-udf.bin"
  }
}
