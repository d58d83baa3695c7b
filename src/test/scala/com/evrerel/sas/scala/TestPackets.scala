package com.evrerel.sas.scala

import com.evrerel.snowpark_java.types.Variant
import com.fasterxml.jackson.databind.ObjectMapper
import org.apache.spark.sql.catalyst.ScalaReflection
import org.apache.spark.sql.catalyst.encoders.AgnosticEncoder
import org.apache.spark.sql.connect.common.UdfPacket

import java.io.ObjectOutputStream
import java.nio.file.Files
import scala.reflect.runtime.universe.TypeTag

case class Order(item: String, price: Double)
case class Quote(item: String, total: Double)

// The user's object that a packet's closure captures, as the typed Dataset API's functions are.
class PriceCalculator extends Serializable {
  def call(order: Order, quantity: Long): Quote = Quote(order.item, order.price * quantity)
}

/** Builds packets and VARIANTs the way the client and the host do. */
object TestPackets {
  private val mapper = new ObjectMapper()

  def variant(json: String): Variant = new Variant(mapper.readTree(json))

  def encoder[T: TypeTag]: AgnosticEncoder[T] = ScalaReflection.encoderFor[T]

  def packet(function: AnyRef, inputs: AgnosticEncoder[_]*)(output: AgnosticEncoder[_]): UdfPacket =
    UdfPacket(function, inputs, output)

  /** The order-pricing packet: a closure over a PriceCalculator. */
  def pricingPacket: UdfPacket = {
    val calculator = new PriceCalculator
    packet((o: Order, q: Long) => calculator.call(o, q), encoder[Order], encoder[Long])(encoder[Quote])
  }

  /** Writes the packet into a fresh import directory, as the client does, and names the file. */
  def writeToImportDirectory(udfPacket: UdfPacket): String = {
    val directory = Files.createTempDirectory("udf-import")
    System.setProperty("com.evrerel.import_directory", directory.toString + java.io.File.separator)
    val out = new ObjectOutputStream(Files.newOutputStream(directory.resolve("udf.bin")))
    try out.writeObject(udfPacket) finally out.close()
    "udf.bin"
  }
}

// A Java bean: properties through getters and setters.
class Person {
  @scala.beans.BeanProperty var name: String = _
  @scala.beans.BeanProperty var age: Int = 0
}

// A Product that declares no case accessors.
class Pair(first: String, second: Int) extends Product {
  def productArity: Int = 2
  def productElement(n: Int): Any = if (n == 0) first else second
  def canEqual(that: Any): Boolean = that.isInstanceOf[Pair]
}
