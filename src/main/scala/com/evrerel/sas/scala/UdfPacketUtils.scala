/*
 * Converts UDF arguments from their wire forms, either a Variant or native Java values, into the
 * Scala or Java types the user function takes, and flattens function results back into per-column
 * native arrays. Inputs enter through convertInput: Variants go to fromVariant and parseVariant,
 * single native values to fromNativeWithEncoder, and struct field arrays to
 * fromFieldsWithEncoderImpl. Results leave through convertOutput and toNativeFields. The encoders
 * carried in the UdfPacket choose the target type; when an argument has no encoder, the Snowpark
 * type parsed from the schema JSON decides instead. Reflection results and row schemas are
 * computed once and kept in shared ClassValue and ConcurrentHashMap caches, and session timezone
 * strings are resolved into cached ZoneIds.
 */
package com.evrerel.sas.scala

import com.fasterxml.jackson.databind.JsonNode
import com.evrerel.snowpark_java.types.Variant
import com.evrerel.snowpark.types.{ArrayType, BooleanType, ByteType, DateType, DoubleType, FloatType, IntegerType, LongType, MapType, ShortType, TimeType, TimestampType, VariantType, BinaryType => SnowparkBinaryType, DataType => SnowparkDataType, DecimalType => SnowparkDecimalType}

import org.apache.spark.sql.Row
import org.apache.spark.sql.catalyst.encoders.{AgnosticEncoder, AgnosticEncoders}
import org.apache.spark.sql.catalyst.util.DateTimeConstants.{MICROS_PER_SECOND, NANOS_PER_MICROS}
import org.apache.spark.sql.catalyst.encoders.AgnosticEncoders.{ArrayEncoder, BinaryEncoder, BoxedBooleanEncoder, BoxedByteEncoder, BoxedDoubleEncoder, BoxedFloatEncoder, BoxedIntEncoder, BoxedLongEncoder, BoxedShortEncoder, DateEncoder, DayTimeIntervalEncoder, IterableEncoder, JavaBigIntEncoder, JavaDecimalEncoder, JavaEnumEncoder, LocalDateEncoder, LocalDateTimeEncoder, MapEncoder, PrimitiveBooleanEncoder, PrimitiveByteEncoder, PrimitiveDoubleEncoder, PrimitiveFloatEncoder, PrimitiveIntEncoder, PrimitiveLongEncoder, PrimitiveShortEncoder, ProductEncoder, ScalaBigIntEncoder, ScalaDecimalEncoder, ScalaEnumEncoder, RowEncoder => AgnosticRowEncoder, SparkDecimalEncoder, StringEncoder, TimestampEncoder, UnboundRowEncoder, YearMonthIntervalEncoder, InstantEncoder}
import org.apache.spark.sql.connect.common.UdfPacket
import org.apache.spark.sql.types.{DataType => SparkDataType, DecimalType => SparkDecimalType, StructField, StructType => SparkStructType}

import java.beans.Introspector
import java.time.{Duration, Instant, LocalDate, LocalDateTime, Period, ZoneId}
import java.util
import java.util.concurrent.ConcurrentHashMap

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.reflect.ClassTag
import scala.util.Try

object UdfPacketUtils {

  /**
   * Read from the running Scala library's version string, so "2.13.x" gives true and "2.12.x"
   * gives false. The Scala-version-dependent collection branches test this flag before calling
   * wrapAsImmutableArraySeq.
   */
  private val isScala213: Boolean = scala.util.Properties.versionNumberString.startsWith("2.13")

  // immutable.ArraySeq.unsafeWrapArray, looked up reflectively; only used when isScala213.
  private lazy val (arraySeqModule, arraySeqWrapMethod) = {
    // Being lazy, this lookup runs only on the first wrap. On Scala 2.12, immutable.ArraySeq does
    // not exist and Class.forName would fail, so every caller guards the wrap with isScala213.
    val clazz = Class.forName("scala.collection.immutable.ArraySeq$")
    val module = clazz.getField("MODULE$").get(null)
    val method = clazz.getMethod("unsafeWrapArray", classOf[Object])
    (module, method)
  }

  private def wrapAsImmutableArraySeq(arr: Array[_]): Any =
    // The method is a static-style module method, so it is invoked on the MODULE$ singleton. The
    // resulting ArraySeq shares the passed array without copying it, so callers pass only arrays
    // they have just built and will not mutate.
    arraySeqWrapMethod.invoke(arraySeqModule, arr.asInstanceOf[AnyRef])

  private def epochMicrosToInstant(epochMicros: Long): Instant =
    // Splits microseconds into whole seconds and a nanosecond adjustment. For example, 1_500_000
    // gives 1 s plus 500_000 × 1000 ns. Negative inputs also work: -1 gives 0 s and -1000 ns,
    // which Instant normalises to one microsecond before the epoch.
    Instant.ofEpochSecond(
      epochMicros / MICROS_PER_SECOND,
      (epochMicros % MICROS_PER_SECOND) * NANOS_PER_MICROS
    )

  // Placeholder for the by-name Snowpark type where an encoder drives decoding; throws if forced.
  private def noSnowparkType: SnowparkDataType =
    // Because parseVariant takes the Snowpark type by name, passing this costs nothing unless a
    // branch forces it. Branches that wrap the access in Try treat the exception as "type
    // unknown"; an unguarded force would surface as this IllegalStateException.
    throw new IllegalStateException("snowparkDataType should not be evaluated when encoder is present")

  // --- Native-value conversion API ---
  // Converts native Java values using the encoders carried in the UdfPacket.

  def isNullNonNullable(udfPacket: UdfPacket, input: Variant, argIndex: Int): Boolean =
    (input == null || input.asJsonNode().isNull) &&
      encoderAt(udfPacket, argIndex).exists(_.isInstanceOf[AgnosticEncoders.PrimitiveLeafEncoder[_]])

  /**
   * True only when the value is null and the argument's encoder is a PrimitiveLeafEncoder, such as
   * a primitive Int, which cannot hold null. An argIndex with no encoder yields false.
   */
  def isNullNonNullableNative(udfPacket: UdfPacket, value: AnyRef, argIndex: Int): Boolean =
    value == null && encoderAt(udfPacket, argIndex).exists(_.isInstanceOf[AgnosticEncoders.PrimitiveLeafEncoder[_]])

  // True when the parameter's encoder is a product encoder (case class or tuple).
  def isNonNullableParam(udfPacket: UdfPacket, argIndex: Int): Boolean =
    // Only the outermost encoder is inspected, so an OptionEncoder wrapping a product, a Java Bean
    // encoder or a Row encoder all give false.
    encoderAt(udfPacket, argIndex).exists {
      case _: ProductEncoder[_] => true
      case _ => false
    }

  def fromNative(udfPacket: UdfPacket, value: AnyRef, argIndex: Int): Any =
    // Null returns null before the encoder is consulted, so here an Option-typed parameter
    // receives null rather than None. convertInput, by contrast, passes null into
    // fromNativeWithEncoder, which yields None.
    if (value == null) null else fromNativeWithEncoder(value, encoderAt(udfPacket, argIndex))

  private def fromNativeWithEncoder(value: AnyRef, encoder: Option[AgnosticEncoder[_]]): Any =
    encoder match {
      // An Option parameter wraps the converted inner value: 5 for Option[Int] gives Some(5), and
      // null gives None.
      case Some(o: AgnosticEncoders.OptionEncoder[_]) =>
        if (value == null) None else Some(fromNativeInner(value, o.elementEncoder))
      case _ =>
        if (value == null) null
        else encoder match {
          // With no encoder, the native value is returned exactly as delivered, without any
          // narrowing.
          case None      => value // no encoder
          case Some(enc) => fromNativeInner(value, enc)
        }
    }

  // Converts a native leaf value to the type the encoder expects. Numeric values go through
  // Number so that widened wire values narrow to the declared type.
  private def fromNativeInner(value: AnyRef, enc: AgnosticEncoder[_]): Any = enc match {
    // Handles nested Options recursively. For example, Option[Option[Int]] receiving 5 ends as
    // Some(Some(5)), because the outer layer is added by fromNativeWithEncoder.
    case o: AgnosticEncoders.OptionEncoder[_] => Some(fromNativeInner(value, o.elementEncoder))
    // A plain cast that unboxes a java.lang.Boolean; any other runtime type fails with
    // ClassCastException.
    case PrimitiveBooleanEncoder | BoxedBooleanEncoder => value.asInstanceOf[Boolean]
    // Narrowing through Number truncates instead of checking range, so a Long 300 sent for a Byte
    // parameter becomes 44.
    case PrimitiveByteEncoder    | BoxedByteEncoder    => value.asInstanceOf[Number].byteValue()
    case PrimitiveShortEncoder   | BoxedShortEncoder   => value.asInstanceOf[Number].shortValue()
    case PrimitiveIntEncoder     | BoxedIntEncoder     => value.asInstanceOf[Number].intValue()
    case PrimitiveLongEncoder    | BoxedLongEncoder    => value.asInstanceOf[Number].longValue()
    case PrimitiveFloatEncoder   | BoxedFloatEncoder   => value.asInstanceOf[Number].floatValue()
    case PrimitiveDoubleEncoder  | BoxedDoubleEncoder  => value.asInstanceOf[Number].doubleValue()
    case StringEncoder  => value.asInstanceOf[String]
    // Binary values are passed through by cast, so the returned array is the same array that
    // arrived.
    case BinaryEncoder  => value.asInstanceOf[Array[Byte]]
    case e: ScalaEnumEncoder[_, _] =>
      // The wire carries the enum's name as a string, and withName is called reflectively on the
      // enumeration's companion. An unknown name makes withName throw, and the reflective call
      // reports it as InvocationTargetException.
      val (companion, withNameMethod) = scalaEnumMetaCache.get(e.parent)
      withNameMethod.invoke(companion, value.asInstanceOf[String])
    case e: JavaEnumEncoder[_] =>
      // valueOf is static, so the receiver is null; the name must match the constant exactly.
      javaEnumValueOfCache.get(e.clsTag.runtimeClass).invoke(null, value.asInstanceOf[String])
    // Decimal, temporal, collection and struct encoders have no native branch here, so a single
    // native value for them ends in this exception. The message names the encoder class and the
    // value's runtime class.
    case other => throw new IllegalStateException(
      s"Unexpected encoder ${other.getClass.getSimpleName} for native value ${if (value == null) "null" else value.getClass.getName}")
  }

  // Native struct wire: convert each field using the encoder's own fields; the Snowpark schema
  // supplies field names for Java Beans and for the encoder-less fallback.
  private def fromNativeFields(
      udfPacket: UdfPacket,
      fields: Array[AnyRef],
      argIndex: Int,
      snowparkSchemaJson: String): Any = {
    // A null field array means the whole struct is null, regardless of the encoder.
    if (fields == null) return null
    // Non-mixed mode never calls parseVariant, so null is passed as the zone and is never read.
    fromFieldsWithEncoderImpl(fields, encoderAt(udfPacket, argIndex), argIndex, snowparkSchemaJson, false, null)
  }

  // Like fromNativeFields but also handles Variant fields.
  private def fromMixedFields(
      udfPacket: UdfPacket,
      fields: Array[AnyRef],
      argIndex: Int,
      snowparkSchemaJson: String,
      sessionTimezone: String): Any = {
    if (fields == null) return null
    // Mixed mode needs a real zone, because any Variant field is decoded by parseVariant, whose
    // LocalDateTime handling may consult it.
    fromFieldsWithEncoderImpl(fields, encoderAt(udfPacket, argIndex), argIndex, snowparkSchemaJson, true, zoneIdFor(sessionTimezone))
  }

  /**
   * Builds one struct-shaped value from a positional field array. The branch is chosen by encoder
   * kind: a Row encoder gives a row, a ProductEncoder gives a case class or tuple, a Java Bean
   * encoder gives a populated bean, and no encoder gives a row typed by the Snowpark schema or the
   * raw first field. Wire positions beyond the array's length, or null entries, become null, or
   * None for Option-typed product and bean fields.
   */
  private def fromFieldsWithEncoderImpl(
      fields: Array[AnyRef],
      encoder: Option[AgnosticEncoder[_]],
      argIndex: Int,
      snowparkSchemaJson: String,
      isMixed: Boolean,
      zone: ZoneId): Any = {
    // In mixed mode a field may arrive as a Variant; otherwise it is a native value.
    def resolveField(value: AnyRef, enc: AgnosticEncoder[_]): Any =
      // A Variant field is decoded with noSnowparkType, so a LocalDateTime field inside a struct
      // finds no Snowpark type through its Try and is read in UTC.
      if (isMixed) value match {
        case v: Variant => parseVariant(v, Some(enc), noSnowparkType, zone)
        case jv         => fromNativeInner(jv, enc)
      } else fromNativeInner(value, enc)

    // Used only when no encoder exists. A JSON-null Variant is mapped to null here, because
    // parseVariantFromSnowparkType does not check for null itself.
    def resolveFallback(value: AnyRef, dt: SnowparkDataType): Any =
      if (isMixed) value match {
        case v: Variant => if (v.asJsonNode().isNull) null else parseVariantFromSnowparkType(v, dt)
        case jv         => coerceNativeBySnowparkType(jv, dt)
      } else coerceNativeBySnowparkType(value, dt)

    encoder match {
      // A null or all-null field array makes the optional struct absent, giving None. Otherwise
      // the same fields are decoded with the element encoder and wrapped in Some.
      case Some(o: AgnosticEncoders.OptionEncoder[_]) =>
        if (fields == null || fields.forall(_ == null)) None
        else Some(fromFieldsWithEncoderImpl(fields, Some(o.elementEncoder), argIndex, snowparkSchemaJson, isMixed, zone))
      case _ =>
        // Because the all-null test comes first, a struct whose fields are all null comes out as
        // null, not as an instance holding null fields.
        if (fields == null || fields.forall(_ == null)) return null
        encoder match {
          // Row fields are matched purely by position against the encoder's fields. The schema is
          // the cached template from rowEncoderMetaFor, in which every field is nullable.
          case Some(AgnosticRowEncoder(encFields)) =>
            val meta = rowEncoderMetaFor(encFields)
            val values = new Array[Any](encFields.size)
            var i = 0
            encFields.foreach { f =>
              // Encoder fields with no wire counterpart, for example a third encoder field when
              // only two values arrived, are left null.
              values(i) = if (i >= fields.length || fields(i) == null) null
                          else resolveField(fields(i), f.enc)
              i += 1
            }
            // The template schema object is shared by every row built for the same encoder field
            // Seq.
            new ScosGenericRowWithSchema(values, meta.schemaTemplate)

          // Case classes and tuples take wire values in encoder field order and are built through
          // the constructor cached in caseClassMetaCache.
          case Some(p: ProductEncoder[_]) =>
            val encFields            = p.fields
            val meta                 = caseClassMetaCache.get(p.clsTag.runtimeClass)
            val fieldValues          = new Array[Any](encFields.size)
            var i = 0
            encFields.foreach { f =>
              // Option-typed fields receive None for a missing or null value so the constructor
              // argument stays a valid Option; every other type receives null.
              fieldValues(i) = if (i >= fields.length || fields(i) == null) {
                if (f.enc.isInstanceOf[AgnosticEncoders.OptionEncoder[_]]) None else null
              } else resolveField(fields(i), f.enc)
              i += 1
            }
            // The array is spread as constructor arguments, so its length and element types must
            // fit the cached constructor, or newInstance throws.
            meta.constructor.newInstance(fieldValues: _*)

          // The bean is created through its no-arg constructor first and then filled through
          // setters. Setter metadata is cached per class and per identity of the encoder field
          // Seq.
          case Some(AgnosticEncoders.JavaBeanEncoder(clsTag, encFields)) =>
            val cls      = clsTag.runtimeClass
            val instance = javaBeanCtorCache.get(cls).newInstance()
            val meta     = javaBeanFieldsMetaFor(encFields, cls)
            // Lowercased names allow a Snowpark field "AGE" to find the encoder field "age".
            val encByLowerName = encFields.map(f => f.name.toLowerCase -> f.enc).toMap

            // Parse failures and non-struct or empty schemas drop to the positional branch below.
            // The Try keeps a bad or short schema JSON from failing the call.
            Try(SnowparkSchemaParser.fromJson(snowparkSchemaJson)(argIndex)).toOption match {
              // Fields arrive in Snowpark schema order; setters are resolved by name.
              case Some(st: UnquotedStructType) if st.fields.nonEmpty =>
                var i = 0
                while (i < st.fields.size && i < fields.length) {
                  // An unmatched Snowpark name falls back to the encoder field at the same
                  // position, so the chosen encoder may differ from the one the setter expects.
                  val enc = encByLowerName.getOrElse(st.fields(i).name.toLowerCase, encFields(i).enc)

                  val value =
                    if (i >= fields.length || fields(i) == null) {
                      if (enc.isInstanceOf[AgnosticEncoders.OptionEncoder[_]]) None else null
                    } else resolveField(fields(i), enc)

                  // The setter is located by the Snowpark field's name, not by position. A name
                  // with no encoder field, or a field without a write method (a null setter), is
                  // skipped, so the bean keeps its default for it.
                  val idx = meta.lowerToIndex.get(st.fields(i).name.toLowerCase)
                  if (idx != null) {
                    val setter = meta.setters(idx.intValue())
                    if (setter != null) setter.invoke(instance, value)
                  }
                  i += 1
                }
                instance

              case _ =>
                // Without a usable schema, wire position i feeds encoder field i, and setters are
                // taken by that same index.
                var i = 0
                encFields.foreach { f =>
                  val value =
                    if (i >= fields.length || fields(i) == null) {
                      if (f.enc.isInstanceOf[AgnosticEncoders.OptionEncoder[_]]) None else null
                    } else resolveField(fields(i), f.enc)

                  // A null setter marks a property that has no write method, so its value is
                  // decoded but discarded.
                  val setter = meta.setters(i)
                  if (setter != null)
                    setter.invoke(instance, value)

                  i += 1
                }
                instance
            }

          // With no encoder, a non-empty Snowpark struct supplies both the Spark schema and the
          // per-field coercion. Wire fields beyond the schema's field count are ignored.
          case _ =>
            Try(SnowparkSchemaParser.fromJson(snowparkSchemaJson)(argIndex)).toOption match {
              case Some(st: UnquotedStructType) if st.fields.nonEmpty =>
                // Field names and nullability come from the Snowpark struct, and types are mapped
                // by snowparkTypeToSparkType.
                val sparkSchema = new SparkStructType(
                  st.map(f => org.apache.spark.sql.types.StructField(f.name, snowparkTypeToSparkType(f.dataType), f.nullable)).toArray
                )
                val values = new Array[Any](st.fields.size)
                var i = 0
                while (i < values.length) {
                  // A missing or null wire field gives null. Otherwise, for example, a Long 7
                  // under an IntegerType field becomes Int 7.
                  values(i) = if (i >= fields.length || fields(i) == null) null
                              else resolveFallback(fields(i), st.fields(i).dataType)
                  i += 1
                }
                new ScosGenericRowWithSchema(values, sparkSchema)
              // When no struct schema is available, the first wire field is returned unconverted.
              case _ => if (fields.nonEmpty) fields(0) else null
            }
        }
    }
  }

  /**
   * Narrows numbers through Number to the declared Snowpark type, so a Long 7 under IntegerType
   * becomes Int 7. Booleans are unboxed. Strings, decimals, dates and other types are returned
   * exactly as delivered.
   */
  private def coerceNativeBySnowparkType(value: AnyRef, dt: SnowparkDataType): Any = dt match {
    case com.evrerel.snowpark.types.IntegerType => value.asInstanceOf[Number].intValue()
    case com.evrerel.snowpark.types.ShortType   => value.asInstanceOf[Number].shortValue()
    case com.evrerel.snowpark.types.ByteType    => value.asInstanceOf[Number].byteValue()
    case com.evrerel.snowpark.types.LongType    => value.asInstanceOf[Number].longValue()
    case com.evrerel.snowpark.types.FloatType   => value.asInstanceOf[Number].floatValue()
    case com.evrerel.snowpark.types.DoubleType  => value.asInstanceOf[Number].doubleValue()
    // A non-Boolean value under BooleanType fails with ClassCastException.
    case com.evrerel.snowpark.types.BooleanType => value.asInstanceOf[java.lang.Boolean].booleanValue()
    case _                                        => value
  }

  /**
   * Flattens a function result into one native value per output column. Options are unwrapped,
   * Rows and Products are split by position, and other objects are read through their bean
   * getters. Each element is widened by toNativeFieldValue.
   */
  def toNativeFields(obj: Any): Array[AnyRef] = obj match {
    case null             => null
    // None becomes a null array, which convertOutput turns into a single null column.
    case None             => null
    // Some(Some(x)) unwraps step by step until a non-Option value is reached.
    case wrapped: Some[_] => toNativeFields(wrapped.get)
    // Row values are taken by ordinal, not by schema name.
    case row: Row         =>
      Array.tabulate(row.size)(i => toNativeFieldValue(row.get(i)))
    // Covers case classes and tuples: a (1, "a") result becomes [Long 1, "a"].
    case p: Product       =>
      Array.tabulate(p.productArity)(i => toNativeFieldValue(p.productElement(i)))
    case other            =>
      // Java Bean fallback. Getters come from a ClassValue-backed cache
      // so repeated emits of the same bean class skip BeanInfo introspection.
      val beanGetters = javaBeanOutputGetterCache.get(other.getClass)
      // Getter order is the name-sorted order from the cache; a bean with getName and getAge emits
      // [age, name].
      if (beanGetters.nonEmpty) {
        beanGetters.map(m => toNativeFieldValue(m.invoke(other)))
      } else {
        // An object with no readable properties, other than class and declaringClass, is emitted
        // as the single column value itself, without widening.
        Array[AnyRef](other.asInstanceOf[AnyRef])
      }
  }

  // ClassValue-cached read-method array per Java Bean output class. Getters are
  // sorted by property name so the emitted field order is stable for a given class.
  private val javaBeanOutputGetterCache: ClassValue[Array[java.lang.reflect.Method]] =
    // ClassValue computes the getter array once per class and returns the same array afterwards.
    // "class" is excluded because every object has getClass, and "declaringClass" because enums
    // expose getDeclaringClass.
    new ClassValue[Array[java.lang.reflect.Method]] {
      override def computeValue(c: Class[_]): Array[java.lang.reflect.Method] = {
        try {
          Introspector.getBeanInfo(c).getPropertyDescriptors
            .filterNot(_.getName == "class")
            .filterNot(_.getName == "declaringClass")
            .filter(_.getReadMethod != null)
            .sortBy(_.getName)
            .map(_.getReadMethod)
        } catch {
          // Introspection errors are rethrown with the class name, so the failing output type is
          // identified.
          case e: Exception =>
            throw new RuntimeException(
              s"Failed to introspect Java Bean output class ${c.getName}: ${e.getMessage}", e)
        }
      }
    }

  // Integral values are widened to Long and floating values to Double.
  private def toNativeFieldValue(value: Any): AnyRef = value match {
    // JSON-like nulls and None both become a null column value.
    case null | None => null
    // Nested Somes unwrap recursively, so Some(Some(3)) becomes Long 3.
    case w: Some[_] => toNativeFieldValue(w.get)
    // Scala enumeration values are emitted as strings through toString, which fromNativeInner
    // later feeds to withName.
    case e: Enumeration#Value => e.toString
    // Java enums are emitted by name, matching the valueOf lookup in fromNativeInner.
    case e: java.lang.Enum[_] => e.name()
    // Every integral width is widened to a java.lang.Long: Short 3 and Int 3 both become Long 3.
    case b: Byte   => java.lang.Long.valueOf(b.toLong)
    case s: Short  => java.lang.Long.valueOf(s.toLong)
    case i: Int    => java.lang.Long.valueOf(i.toLong)
    case l: Long   => java.lang.Long.valueOf(l)
    // A Float widens to Double, so 1.5f becomes 1.5. Floats that are not exactly representable
    // keep their float rounding after widening.
    case f: Float  => java.lang.Double.valueOf(f.toDouble)
    case d: Double => java.lang.Double.valueOf(d)
    // Strings, decimals, temporal values, collections and nested products pass through unchanged,
    // so nested structs are not flattened.
    case other    => other.asInstanceOf[AnyRef]
  }

  /**
   * Every lookup of an input encoder goes through here. An index outside inputEncoders yields
   * None, which every caller treats as "no encoder".
   */
  private def encoderAt(udfPacket: UdfPacket, argIndex: Int): Option[AgnosticEncoder[_]] = {
    val encoders = udfPacket.inputEncoders
    if (argIndex >= 0 && argIndex < encoders.size) Some(encoders(argIndex))
    else None
  }

  /**
   * Decodes one Variant input argument. The argument's encoder drives the decoding when present;
   * otherwise the argument's Snowpark type from the schema JSON does.
   */
  def fromVariant(
      udfPacket: UdfPacket,
      input: Variant,
      argIndex: Int,
      snowparkSchemaJson: String,
      sessionTimezone: String): Any = {
    // The lazy val is handed to parseVariant's by-name parameter. The schema JSON is therefore
    // parsed at most once, and only if a branch actually needs the type; a parse failure surfaces
    // only in branches that force it.
    lazy val snowparkType = SnowparkSchemaParser.fromJson(snowparkSchemaJson)(argIndex)
    val inputEncoder: Option[AgnosticEncoder[_]] = encoderAt(udfPacket, argIndex)
    // The session timezone string becomes a cached ZoneId before decoding begins.
    parseVariant(input, inputEncoder, snowparkType, zoneIdFor(sessionTimezone))
  }

  /**
   * Decodes a Variant into the UDF's declared output type. The output encoder is always passed, so
   * the schema-driven fallback is never taken.
   */
  def fromVariantAsOutput(
      udfPacket: UdfPacket,
      input: Variant,
      sessionTimezone: String): Any = {
    val outputEncoder = udfPacket.outputEncoder
    // noSnowparkType means a LocalDateTime output finds no Snowpark type and is read in UTC.
    parseVariant(input, Some(outputEncoder), noSnowparkType, zoneIdFor(sessionTimezone))
  }

  /**
   * Shared across all calls and threads; it maps each distinct timezone string to its ZoneId.
   */
  private val zoneIdCache = new ConcurrentHashMap[String, ZoneId]()

  /** Caches the ZoneId per session-timezone string. */
  private def zoneIdFor(tz: String): ZoneId =
    // computeIfAbsent stores nothing when ZoneId.of throws for an unknown id, and
    // ConcurrentHashMap rejects a null string with NullPointerException.
    zoneIdCache.computeIfAbsent(tz, k => ZoneId.of(k))

  /**
   * Central Variant decoder. It turns a Variant into the value the encoder describes, recursing
   * into Options, arrays, iterables, maps, products, beans and rows. Without an encoder it defers
   * to the Snowpark type. The zone is consulted only by the LocalDateTime branch.
   */
  private def parseVariant(
      variant: Variant,
      encoder: Option[AgnosticEncoder[_]],
      snowparkDataType: => SnowparkDataType,
      sessionTimezone: ZoneId): Any = {
    // A missing or JSON-null Variant becomes None for Option encoders and null for everything
    // else, including primitive encoders.
    if (variant == null || variant.asJsonNode().isNull) {
      return encoder match {
        case Some(_: AgnosticEncoders.OptionEncoder[_]) => None
        case _ => null
      }
    }

    // Forces the by-name Snowpark type; if the caller passed noSnowparkType, this throws
    // IllegalStateException.
    if (encoder.isEmpty) return parseVariantFromSnowparkType(variant, snowparkDataType)

    encoder.get match {
      // A non-null value under an OptionEncoder is decoded with the element encoder and wrapped in
      // Some. The Snowpark type is forwarded unchanged.
      case AgnosticEncoders.OptionEncoder(elementEncoder) =>
        Some(parseVariant(variant, Some(elementEncoder), snowparkDataType, sessionTimezone))

      case PrimitiveBooleanEncoder => variant.asBoolean()
      // Small integral types are read as Long and truncated, so 200 for a Byte becomes -56.
      case PrimitiveByteEncoder => variant.asLong().toByte
      case PrimitiveShortEncoder => variant.asLong().toShort
      case PrimitiveIntEncoder => variant.asLong().toInt
      case PrimitiveLongEncoder => variant.asLong()
      // Floats are read as Double and narrowed, which can lose precision.
      case PrimitiveFloatEncoder => variant.asDouble().toFloat
      case PrimitiveDoubleEncoder => variant.asDouble()

      case BoxedBooleanEncoder => variant.asBoolean()
      case BoxedByteEncoder => variant.asLong().toByte
      case BoxedShortEncoder => variant.asLong().toShort
      case BoxedIntEncoder => variant.asLong().toInt
      case BoxedLongEncoder => variant.asLong()
      case BoxedFloatEncoder => variant.asDouble().toFloat
      case BoxedDoubleEncoder => variant.asDouble()

      case StringEncoder => variant.asString()
      case BinaryEncoder => variant.asBinary()
      // Decimals and big integers are parsed from the Variant's string form, so every digit is
      // kept, for example "12.345" exactly.
      case _: ScalaDecimalEncoder => BigDecimal(variant.asString())
      case _: JavaDecimalEncoder => new java.math.BigDecimal(variant.asString())
      case _: SparkDecimalEncoder => new java.math.BigDecimal(variant.asString())
      case ScalaBigIntEncoder => BigInt(variant.asString())
      case JavaBigIntEncoder => new java.math.BigInteger(variant.asString())

      case _: DateEncoder =>
        // The Variant holds days since the epoch, so 0 decodes to 1970-01-01.
        java.sql.Date.valueOf(LocalDate.ofEpochDay(variant.asLong()))
      case _: LocalDateEncoder =>
        LocalDate.ofEpochDay(variant.asLong())
      case _: TimestampEncoder =>
        // The Variant holds microseconds since the epoch; the Instant is built through
        // epochMicrosToInstant.
        java.sql.Timestamp.from(epochMicrosToInstant(variant.asLong()))
      case _: InstantEncoder =>
        epochMicrosToInstant(variant.asLong())
      case LocalDateTimeEncoder =>
        // TIMESTAMP_NTZ: UTC wall-clock semantics. TIMESTAMP_LTZ: session-timezone semantics.
        val isLtz = Try(snowparkDataType).toOption.contains(TimestampType)
        val tz = if (isLtz) sessionTimezone else java.time.ZoneOffset.UTC
        LocalDateTime.ofInstant(epochMicrosToInstant(variant.asLong()), tz)
      case YearMonthIntervalEncoder =>
        // The Variant holds a month count, and normalized() folds it into years: 14 becomes 1 year
        // 2 months.
        Period.ofMonths(variant.asLong().toInt).normalized()
      case DayTimeIntervalEncoder =>
        // The Variant holds microseconds, so 1_500_000 becomes PT1.5S.
        Duration.of(variant.asLong(), java.time.temporal.ChronoUnit.MICROS)

      // The element type expression is passed by name to each recursive call, so the cast to
      // ArrayType runs only if an element decode actually needs the type.
      case ArrayEncoder(elementEncoder, _) =>
        val elements = variant
          .asList()
          .asScala
          .map(
            v =>
              parseVariant(
                v,
                Some(elementEncoder),
                snowparkDataType.asInstanceOf[ArrayType].elementType,
                sessionTimezone))

        // The result array's component type is the element encoder's runtime class, so the user
        // function receives a typed Java array rather than Array[Any]. Array.set unboxes values
        // when that class is primitive.
        val array = java.lang.reflect.Array
          .newInstance(elementEncoder.clsTag.runtimeClass, elements.size)
        // Elements keep the Variant list's order.
        elements.zipWithIndex.foreach { case (elem, idx) =>
          java.lang.reflect.Array.set(array, idx, elem)
        }
        array

      // Elements are decoded in list order and then shaped into the declared collection class by
      // convertToCollection.
      case IterableEncoder(clsTag, elementEncoder, _, _) =>
        val elements: Seq[Any] = variant
          .asList()
          .asScala
          .map(
            v =>
              parseVariant(
                v,
                Some(elementEncoder),
                snowparkDataType.asInstanceOf[ArrayType].elementType,
                sessionTimezone))
          .toSeq

        // The target collection is chosen from clsTag, for example ArrayList for java.util.List or
        // Vector for immutable Vector.
        convertToCollection(elements, clsTag)

      // Variant object keys are always strings, so they are converted with the key encoder; keys
      // that convert to the same value, such as "1" and "01" for Int, collapse into one entry.
      case MapEncoder(clsTag, keyEncoder, valueEncoder, _) =>
        val scalaMap: mutable.Map[Any, Any] = {
          variant
            .asMap()
            .asScala
            .map {
              case (keyStr, valueVariant) =>
                // Keys with a non-primitive encoder are wrapped in a new Variant and decoded
                // through parseVariant.
                val key = parseStringAsType(keyStr, keyEncoder, sessionTimezone)
                val value = parseVariant(
                  valueVariant,
                  Some(valueEncoder),
                  snowparkDataType.asInstanceOf[MapType].valueType,
                  sessionTimezone)
                key -> value
            }
        }

        // A java.util.Map target, or any interface it implements, gets a HashMap copy.
        if (classOf[java.util.Map[_, _]].isAssignableFrom(clsTag.runtimeClass)) {
          val javaMap = new util.HashMap[Any, Any]()
          scalaMap.foreach { case (k, v) => javaMap.put(k, v) }
          javaMap
        } else {
          // Every other map class receives an immutable Scala Map.
          scalaMap.toMap // immutable Scala Map
        }

      // Reflection (case accessor names, constructor, tuple detection) is cached per
      // runtime class in [[caseClassMetaCache]].
      case p: ProductEncoder[_] =>
        // The Snowpark type stays by-name, so parseStruct decides whether to force it.
        parseStruct(variant, p.fields, p.clsTag, snowparkDataType, sessionTimezone)

      case AgnosticEncoders.JavaBeanEncoder(clsTag, fields) =>
        parseJavaBean(variant, fields, clsTag, sessionTimezone)

      case UnboundRowEncoder =>
        // Row parameters without field encoders are typed by the Snowpark struct, or by inference
        // from the Variant when no struct is available.
        parseUnboundRow(variant, snowparkDataType, sessionTimezone)

      case AgnosticRowEncoder(fields) =>
        parseRow(variant, fields, sessionTimezone)

      case ScalaEnumEncoder(parent, _) =>
        val (companion, withNameMethod) = scalaEnumMetaCache.get(parent)
        withNameMethod.invoke(companion, variant.asString())

      case JavaEnumEncoder(clsTag) =>
        javaEnumValueOfCache.get(clsTag.runtimeClass).invoke(null, variant.asString())

      // Any unlisted encoder kind receives the Variant's string form.
      case _ =>
        // Default to string for unknown encoders
        variant.asString()
    }
  }

  /** Companion object and `withName` method per Scala Enumeration class. */
  private val scalaEnumMetaCache = new ClassValue[(AnyRef, java.lang.reflect.Method)] {
    // Computed once per enumeration class and reused by both the native and the Variant decoding
    // paths.
    override def computeValue(c: Class[_]): (AnyRef, java.lang.reflect.Method) = {
      val companion = try {
        // Enumerations declared as Scala objects expose their singleton through the static MODULE$
        // field.
        c.getField("MODULE$").get(null)
      } catch {
        case _: NoSuchFieldException =>
          // A class without MODULE$ is instantiated through its no-arg constructor, so withName
          // runs on that fresh instance.
          c.getDeclaredConstructor().newInstance()
      }
      // getMethod finds only public methods and throws NoSuchMethodException when withName(String)
      // is absent.
      val method = c.getMethod("withName", classOf[String])
      (companion.asInstanceOf[AnyRef], method)
    }
  }

  /** Cache for Java enum `valueOf` methods. */
  private val javaEnumValueOfCache = new ClassValue[java.lang.reflect.Method] {
    // Looks up the enum's public static valueOf(String) once per enum class.
    override def computeValue(c: Class[_]): java.lang.reflect.Method =
      c.getMethod("valueOf", classOf[String])
  }

  /**
   * Holds the reflection facts needed to build a case class or tuple from decoded field values.
   */
  private final case class CaseClassMeta(
    constructor: java.lang.reflect.Constructor[_],
    arity: Int,
    isTupleEncoder: Boolean,
    fieldNameLowerToIndex: java.util.HashMap[String, Integer])

  // Case-class reflection results per runtime class: constructor, case-accessor count,
  // tuple flag and lowercase accessor name -> index. The count uses case-accessor symbols
  // (in declaration order) so same-name methods on parent traits cannot inflate it.
  private val caseClassMetaCache = new ClassValue[CaseClassMeta] {
    // Runs once per runtime class.
    override def computeValue(c: Class[_]): CaseClassMeta = {
      // The mirror uses the case class's own class loader, so classes from the UDF's loader can be
      // reflected.
      val mirror = scala.reflect.runtime.universe.runtimeMirror(c.getClassLoader)
      val accessorNames: List[String] =
        // decls lists only members declared on this class, and the filter keeps only case
        // accessors, in declaration order.
        mirror.classSymbol(c).toType.decls
          .collect { case m: scala.reflect.runtime.universe.MethodSymbol if m.isCaseAccessor => m.name.toString.trim }
          .toList
      val n = accessorNames.size
      // The first public constructor whose parameter count equals the accessor count is chosen; a
      // two-field case class gets its two-argument constructor.
      val constructor = c.getConstructors
        .find(_.getParameterCount == n)
        .getOrElse(throw new RuntimeException(s"Could not find constructor with $n parameters for $c"))
      // Sized at twice the field count, with at least 4 slots.
      val idxMap = new java.util.HashMap[String, Integer](Math.max(n * 2, 4))
      accessorNames.zipWithIndex.foreach { case (name, i) => idxMap.put(name.toLowerCase, i) }
      // A tuple is recognised only by a runtime class name beginning with "scala.Tuple".
      CaseClassMeta(
        constructor,
        n,
        isTupleEncoder = c.getName.startsWith("scala.Tuple"),
        fieldNameLowerToIndex = idxMap)
    }
  }

  /**
   * Decodes a Variant object into a case class or tuple. It matches Variant keys to fields by
   * name, or, for tuples whose Snowpark struct names do not match, by struct position, then calls
   * the cached constructor.
   */
  private def parseStruct(
      variant: Variant,
      fields: Seq[AgnosticEncoders.EncoderField],
      clsTag: ClassTag[_],
      snowparkDataType: => SnowparkDataType,
      sessionTimezone: ZoneId): Any = {

    // All reflection comes from the ClassValue cache; only the field decoding is repeated per
    // call.
    val meta = caseClassMetaCache.get(clsTag.runtimeClass)
    val n = fields.size
    // The encoder and the class must agree on field count; a 3-field encoder against a class with
    // 2 case accessors throws.
    if (meta.arity != n)
      throw new RuntimeException(
        s"Encoder arity mismatch for ${clsTag.runtimeClass}: " +
        s"encoder has $n fields, class has ${meta.arity} case accessors")

    // Tuples fall back to positional lookup against the Snowpark struct unless the struct
    // has the tuple's arity and every field name matches a tuple accessor. Everything
    // else is matched by name.
    val useNameBasedLookup: Boolean =
      // A Tuple2 paired with struct fields "A" and "B" finds no "a" among {_1, _2}, so it goes
      // positional. Struct fields "_1" and "_2" keep name matching. A non-struct or unavailable
      // type also keeps name matching.
      if (meta.isTupleEncoder) Try(snowparkDataType).toOption match {
        case Some(st: UnquotedStructType) =>
          st.fields.size == n && st.fields.forall(f => meta.fieldNameLowerToIndex.containsKey(f.name.toLowerCase))
        case _ => true
      } else true

    val fieldValues = new Array[Any](n)

    // Fields absent from the Variant stay null. Case-class fields receive no None here, because
    // the constructor takes the array exactly as filled.
    if (useNameBasedLookup) {
      // Single forward pass over the VARIANT; only keys matching a case-class field
      // (case-insensitively) are parsed.
      val variantMap = variant.asMap()
      val it = variantMap.entrySet().iterator()
      while (it.hasNext) {
        val entry = it.next()
        // Keys are lowercased before lookup, so "UserId" feeds the accessor userId. Keys that
        // match no field are skipped without being decoded.
        val idx = meta.fieldNameLowerToIndex.get(entry.getKey.toLowerCase)
        if (idx != null) {
          val i = idx.intValue()
          // Nested values are decoded with noSnowparkType, so they depend on their encoders alone.
          fieldValues(i) = parseVariant(entry.getValue, Some(fields(i).enc), noSnowparkType, sessionTimezone)
        }
      }
    } else {
      // Positional: the i-th Snowpark struct field feeds the i-th tuple element. VARIANT keys
      // are looked up case-insensitively through a lowercase overlay.
      val st = snowparkDataType.asInstanceOf[UnquotedStructType]
      // st is struct field i's source for tuple element i; with struct (A, B), element _1 comes
      // from key "a" or "A".
      val variantMap = variant.asMap()
      val ciMap = new java.util.HashMap[String, Variant](Math.max(variantMap.size() * 2, 4))
      val it = variantMap.entrySet().iterator()
      while (it.hasNext) {
        val e = it.next()
        ciMap.put(e.getKey.toLowerCase, e.getValue)
      }
      // Loops over the tuple's arity, so the struct must have at least that many fields.
      var i = 0
      while (i < n) {
        val sasField = st.fields(i)
        // A missing key leaves the element null. Unlike the name-based branch, the struct field's
        // own type is passed down.
        val v = ciMap.get(sasField.name.toLowerCase)
        if (v != null)
          fieldValues(i) = parseVariant(v, Some(fields(i).enc), sasField.dataType, sessionTimezone)
        i += 1
      }
    }

    // Array elements become constructor arguments in accessor order.
    meta.constructor.newInstance(fieldValues: _*)
  }

  // No-arg constructor per Java Bean class, made accessible.
  private val javaBeanCtorCache = new ClassValue[java.lang.reflect.Constructor[_]] {
    override def computeValue(c: Class[_]): java.lang.reflect.Constructor[_] = {
      // getDeclaredConstructor also finds non-public no-arg constructors; it throws when the class
      // has none.
      val ctor = c.getDeclaredConstructor()
      // Makes non-public constructors callable through newInstance.
      ctor.setAccessible(true)
      ctor
    }
  }

  /**
   * Holds, per bean and encoder field list, the lowercase name to field index map and the setter
   * at each index (null when the field has no write method).
   */
  private final case class JavaBeanFieldsMeta(
    arity: Int,
    lowerToIndex: java.util.HashMap[String, Integer],
    setters: Array[java.lang.reflect.Method]
  )

  /** Cache key: the bean class plus the identity of the encoder's field Seq. */
  private final case class JavaBeanFieldsKey(cls: Class[_], fields: IdentityKey)

  /**
   * Keyed by the bean class together with the identity of the encoder's field Seq, so equal but
   * distinct Seqs get separate entries.
   */
  private val javaBeanFieldsCache: ConcurrentHashMap[JavaBeanFieldsKey, JavaBeanFieldsMeta] =
    new ConcurrentHashMap[JavaBeanFieldsKey, JavaBeanFieldsMeta]()

  /**
   * Builds setter metadata once per key through computeIfAbsent, so concurrent first calls compute
   * it a single time.
   */
  private def javaBeanFieldsMetaFor(fields: Seq[AgnosticEncoders.EncoderField], cls: Class[_]): JavaBeanFieldsMeta = {
    // IdentityKey avoids element-wise equality on the field Seq for every lookup.
    val key = JavaBeanFieldsKey(cls, new IdentityKey(fields))
    javaBeanFieldsCache.computeIfAbsent(key, _ => {
      val n = fields.size
      val lowerToIndex = new java.util.HashMap[String, Integer](Math.max(n * 2, 4))
      val setters = new Array[java.lang.reflect.Method](n)
      var i = 0
      fields.foreach { f =>
        lowerToIndex.put(f.name.toLowerCase, i)
        setters(i) = f.writeMethod match {
          // The setter must be public and take exactly the field encoder's runtime class;
          // otherwise getMethod throws NoSuchMethodException.
          case Some(name) => cls.getMethod(name, f.enc.clsTag.runtimeClass)
          case None       => null
        }
        i += 1
      }
      JavaBeanFieldsMeta(n, lowerToIndex, setters)
    })
  }

  /**
   * Decodes a Variant object into a Java Bean. It creates the bean through its cached no-arg
   * constructor and calls the setter of each field whose key appears in the Variant.
   */
  private def parseJavaBean(
      variant: Variant,
      fields: Seq[AgnosticEncoders.EncoderField],
      clsTag: ClassTag[_],
      sessionTimezone: ZoneId): Any = {
    val cls  = clsTag.runtimeClass
    // A new instance is created for every call, so properties never named in the Variant keep
    // their constructor defaults.
    val inst = javaBeanCtorCache.get(cls).newInstance()
    // Meta is shared per bean class and per field Seq identity.
    val meta = javaBeanFieldsMetaFor(fields, cls)
    // Single forward pass over the VARIANT. Keys are matched case-insensitively;
    // null values and fields without a setter are skipped.
    val variantMap = variant.asMap()
    val it = variantMap.entrySet().iterator()
    while (it.hasNext) {
      val entry = it.next()
      val idx = meta.lowerToIndex.get(entry.getKey.toLowerCase)
      if (idx != null) {
        val setter = meta.setters(idx.intValue())
        val fieldVariant = entry.getValue
        // Skipping null means a JSON-null property leaves the bean's default in place, instead of
        // calling the setter with null.
        if (setter != null && fieldVariant != null && !fieldVariant.asJsonNode().isNull) {
          val v = parseVariant(fieldVariant, Some(fields(idx.intValue()).enc), noSnowparkType, sessionTimezone)
          setter.invoke(inst, v)
        }
      }
    }
    // Returned even when no key matched any property.
    inst
  }

  // UnboundRowEncoder: with a known UnquotedStructType the row follows its fields; otherwise
  // the schema is inferred from the VARIANT itself.
  private def parseUnboundRow(variant: Variant, snowparkDataType: => SnowparkDataType, sessionTimezone: ZoneId): Row = {
    // The Try absorbs a missing or failing Snowpark type, such as noSnowparkType, and selects
    // inference instead.
    Try(snowparkDataType).toOption match {
      case Some(st: UnquotedStructType) if st.fields.nonEmpty =>
        // Meta is cached per identity of this UnquotedStructType instance and supplies names,
        // types and the reusable schema.
        val meta      = unquotedStructMetaFor(st)
        val n         = meta.arity
        val values    = new Array[Any](n)
        // Single forward pass over the VARIANT. Keys are matched case-insensitively
        // against the schema's fields; when a key's case differs from the schema name,
        // the schema label follows the key.
        val variantMap = variant.asMap()
        // Stays null in the common case where every key matches its schema name exactly, so the
        // cached template schema can be reused.
        var renames: Array[String] = null
        val it = variantMap.entrySet().iterator()
        while (it.hasNext) {
          val entry = it.next()
          val origKey = entry.getKey
          val idx = meta.lowerToIndex.get(origKey.toLowerCase)
          if (idx != null) {
            val i = idx.intValue()
            val v = entry.getValue
            if (v != null && !v.asJsonNode().isNull) {
              // Row fields have no encoder, so each value is decoded from its Snowpark field type
              // through parseVariantFromSnowparkType.
              values(i) = parseVariant(v, None, st.fields(i).dataType, sessionTimezone)
            }
            // Schema field "NAME" with key "name" labels that column "name" in this row's schema.
            // The rename is recorded even when the value is null.
            if (origKey != meta.origNames(i)) {
              if (renames == null) renames = new Array[String](n)
              renames(i) = origKey
            }
          }
        }
        // Only rows that saw a differently cased key pay for a new schema.
        val sparkSchema =
          if (renames == null) meta.schemaTemplate
          else buildSchemaFromOverrides(meta, renames)
        new ScosGenericRowWithSchema(values, sparkSchema)

      case _ =>
        // No schema to project: the VARIANT's keys become the schema and its values the row.
        val variantMap = variant.asMap().asScala
        // Each key becomes a nullable column whose type is inferred from its value. Column order
        // follows the Variant map's iteration order.
        val fieldsAndValues = variantMap.toList.map { case (fieldName, fieldVariant) =>
          val (value, dataType) = inferSchemaAndParseVariant(fieldVariant)
          (StructField(fieldName, dataType, nullable = true), value)
        }
        // The inferred schema belongs to this one row; nothing is cached.
        val schema = SparkStructType(fieldsAndValues.map(_._1))
        val values = fieldsAndValues.map(_._2).toArray
        new ScosGenericRowWithSchema(values, schema)
    }
  }

  // Infers a Spark type from the JSON node and parses the value accordingly.
  private def inferSchemaAndParseVariant(variant: Variant): (Any, SparkDataType) = {
    // A missing or JSON-null value infers NullType with a null value.
    if (variant == null || variant.asJsonNode().isNull) {
      return (null, org.apache.spark.sql.types.NullType)
    }

    val jsonNode: JsonNode = variant.asJsonNode()

    // Jackson distinguishes short, int and long nodes, so a value held as an IntNode gives
    // IntegerType and a LongNode gives LongType. The first matching test decides the type.
    if (jsonNode.isBoolean) (variant.asBoolean(), org.apache.spark.sql.types.BooleanType)
    else if (jsonNode.isShort) (variant.asShort(), org.apache.spark.sql.types.ShortType)
    else if (jsonNode.isInt) (variant.asInt(), org.apache.spark.sql.types.IntegerType)
    else if (jsonNode.isLong) (variant.asLong(), org.apache.spark.sql.types.LongType)
    else if (jsonNode.isFloat) (variant.asFloat(), org.apache.spark.sql.types.FloatType)
    else if (jsonNode.isDouble) (variant.asDouble(), org.apache.spark.sql.types.DoubleType)
    else if (jsonNode.isBinary) (variant.asBinary(), org.apache.spark.sql.types.BinaryType)
    else if (jsonNode.isTextual) (variant.asString(), org.apache.spark.sql.types.StringType)
    else if (jsonNode.isBigDecimal) (variant.asBigDecimal(), SparkDecimalType.SYSTEM_DEFAULT)
    else if (jsonNode.isBigInteger) (variant.asBigInteger(), SparkDecimalType(38, 0))
    else if (jsonNode.isArray) {
      // For arrays, recursively parse each element and use the first element's type
      val list = variant.asList().asScala
      // An empty array infers ArrayType(NullType) with an empty Seq.
      if (list.isEmpty) {
        (Seq.empty, org.apache.spark.sql.types.ArrayType(org.apache.spark.sql.types.NullType, true))
      } else {
        val elementsWithTypes = list.map(inferSchemaAndParseVariant)
        val values = elementsWithTypes.map(_._1)
        // Only the first element sets the element type, so [1, "a"] is typed
        // ArrayType(IntegerType) while its values stay 1 and "a".
        val elementType = elementsWithTypes.head._2 // infer from first element
        (values.toSeq, org.apache.spark.sql.types.ArrayType(elementType, true))
      }
    } else if (jsonNode.isObject) {
      // For objects, recursively parse each value and create a StructType
      val map = variant.asMap().asScala
      // Nested objects become a Scala Map of name to value, typed by a StructType whose field
      // order follows the map's iteration.
      val fieldsWithValues = map.toSeq.map {
        case (key, value) =>
          val (parsedValue, dataType) = Option(value)
            .filter(v => !v.asJsonNode().isNull)
            .map(inferSchemaAndParseVariant)
            .getOrElse((null, org.apache.spark.sql.types.NullType))
          (parsedValue, StructField(key, dataType, nullable = true))
      }
      // Duplicate names would collapse in toMap, with the later entry kept.
      val value = fieldsWithValues.map { case (value, sf) => sf.name -> value }.toMap
      val structType = SparkStructType(fieldsWithValues.map(_._2))
      (value, structType)
    } else if (jsonNode.isNull) {
      (null, org.apache.spark.sql.types.NullType)
    } else {
      // Fallback
      (variant.asString(), org.apache.spark.sql.types.StringType)
    }
  }

  // Used by parseVariant to convert map keys, which arrive as strings, to the key encoder's type
  private def parseStringAsType(
      str: String,
      encoder: AgnosticEncoder[_],
      sessionTimezone: ZoneId): Any = {
    encoder match {
      // Numeric and boolean keys are parsed from the string, so "42" becomes Int 42, while "abc"
      // for an Int key throws NumberFormatException.
      case AgnosticEncoders.PrimitiveIntEncoder | AgnosticEncoders.BoxedIntEncoder => str.toInt
      case AgnosticEncoders.PrimitiveLongEncoder | AgnosticEncoders.BoxedLongEncoder => str.toLong
      case AgnosticEncoders.PrimitiveDoubleEncoder | AgnosticEncoders.BoxedDoubleEncoder => str.toDouble
      case AgnosticEncoders.PrimitiveFloatEncoder | AgnosticEncoders.BoxedFloatEncoder => str.toFloat
      case AgnosticEncoders.PrimitiveBooleanEncoder | AgnosticEncoders.BoxedBooleanEncoder => str.toBoolean
      case AgnosticEncoders.PrimitiveByteEncoder | AgnosticEncoders.BoxedByteEncoder => str.toByte
      case AgnosticEncoders.PrimitiveShortEncoder | AgnosticEncoders.BoxedShortEncoder => str.toShort
      case AgnosticEncoders.StringEncoder => str
      // For other types, fall back to full parsing
      case _ => parseVariant(new Variant(str), Some(encoder), noSnowparkType, sessionTimezone)
    }
  }

  // Decodes a Variant by its declared Snowpark type when no encoder is available.
  private def parseVariantFromSnowparkType(
      variant: Variant,
      dataType: SnowparkDataType): Any = {
    // Schema-driven decoder used when no encoder exists. It reads each Snowpark type from the same
    // Variant encodings as parseVariant (epoch days, epoch micros, month counts) and builds Rows
    // for unquoted structs.
    dataType match {
      case BooleanType => variant.asBoolean()
      case ByteType => variant.asLong().toByte
      case ShortType => variant.asLong().toShort
      case IntegerType => variant.asLong().toInt
      case LongType => variant.asLong()
      case FloatType => variant.asDouble().toFloat
      case DoubleType => variant.asDouble()

      case com.evrerel.snowpark.types.StringType => variant.asString()
      case SnowparkBinaryType => variant.asBinary()

      // Epoch days, so 0 decodes to 1970-01-01.
      case DateType =>
        java.sql.Date.valueOf(LocalDate.ofEpochDay(variant.asLong()))
      case TimestampType =>
        java.sql.Timestamp.from(epochMicrosToInstant(variant.asLong()))
      // SasTimestampNTZType is read as a UTC wall clock, so micros 0 becomes 1970-01-01T00:00.
      case SasTimestampNTZType =>
        LocalDateTime.ofInstant(epochMicrosToInstant(variant.asLong()), java.time.ZoneOffset.UTC)
      case SasYearMonthIntervalType =>
        Period.ofMonths(variant.asLong().toInt).normalized()
      case SasDayTimeIntervalType =>
        Duration.of(variant.asLong(), java.time.temporal.ChronoUnit.MICROS)
      case TimeType =>
        // TimeType values are returned as the Variant's string form.
        variant.asString() // LocalTime not directly supported

      // Parsed from the string form so precision and scale are kept.
      case _: SnowparkDecimalType => new java.math.BigDecimal(variant.asString())

      // VARIANT columns hand the Variant itself to the user function.
      case VariantType => variant

      // Elements are decoded recursively with no encoder, so each one is typed by elementType
      // alone.
      case ArrayType(elementType) =>
        // Without an encoder the zone is not consulted; UTC is passed.
        val elements = variant.asList().asScala.map { v =>
          parseVariant(v, None, elementType, java.time.ZoneOffset.UTC)
        }
        // Wrap without defensive copy: `elements.toArray` is already a fresh materialization.
        // Scala 2.13 has ArraySeq.unsafeWrapArray; 2.12 gets the mutable equivalent.
        if (isScala213) wrapAsImmutableArraySeq(elements.toArray)
        else scala.collection.mutable.WrappedArray.make[Any](elements.toArray)

      // Map keys are parsed by the Snowpark key type, and values are decoded recursively; keys
      // that parse to the same value collapse.
      case MapType(keyType, valueType) =>
        variant.asMap().asScala.map {
          case (keyStr, valueVariant) =>
            // Without an encoder the zone is not consulted; UTC is passed.
            val key = parseStringFromSnowparkType(keyStr, keyType)
            val value = parseVariant(valueVariant, None, valueType, java.time.ZoneOffset.UTC)
            key -> value
        }.toMap

      case unquotedStruct: UnquotedStructType =>
        // Case-insensitive lookups of struct fields among the VARIANT keys; the schema
        // labels keep the keys' original case where present.
        val variantMap = variant.asMap().asScala
        // Keys that collide after lowercasing, such as "id" and "ID", keep whichever entry the map
        // produces last.
        val ciMap: scala.collection.Map[String, Variant] =
          variantMap.map { case (k, v) => k.toLowerCase -> v }
        // Remembers each key's original spelling, used for the output schema labels.
        val originalKeyMap: Map[String, String] =
          variantMap.keys.map(k => k.toLowerCase -> k).toMap
        // One value per struct field, in struct order; missing keys and JSON nulls give null.
        val values: Seq[Any] = unquotedStruct.map { field =>
          ciMap.get(field.name.toLowerCase)
            .filter(v => !v.asJsonNode().isNull)
            .map(v => parseVariant(v, None, field.dataType, java.time.ZoneOffset.UTC))
            .orNull
        }
        // Schema field "NAME" with a Variant key "name" is labelled "name". Fields with no key
        // keep their schema spelling.
        val sparkSchema = new SparkStructType(unquotedStruct.map { f =>
          val originalName = originalKeyMap.getOrElse(f.name.toLowerCase, f.name)
          org.apache.spark.sql.types.StructField(originalName, snowparkTypeToSparkType(f.dataType), f.nullable)
        }.toArray)
        new ScosGenericRowWithSchema(values.toArray, sparkSchema)

      // Only UnquotedStructType is accepted for struct decoding; the plain StructType always
      // throws.
      case _: com.evrerel.snowpark.types.StructType =>
        throw new IllegalArgumentException(
          "StructType is not a valid convertable. Please use UnquotedStructType.")

      // Unknown / fallback
      case _ => variant.asString()
    }
  }

  // Used to convert map keys according to the Snowpark key type.
  private def parseStringFromSnowparkType(
      str: String,
      dataType: SnowparkDataType): Any = {
    // Converts map keys by Snowpark type: "7" under IntegerType gives 7. Unparseable numeric keys
    // throw NumberFormatException, and unlisted types keep the string.
    dataType match {
      case IntegerType => str.toInt
      case LongType => str.toLong
      case DoubleType => str.toDouble
      case FloatType => str.toFloat
      case BooleanType => str.toBoolean
      case ByteType => str.toByte
      case ShortType => str.toShort
      case com.evrerel.snowpark.types.StringType => str
      // For other types, just return the string (lenient fallback)
      case _ => str
    }
  }
  /**
   * Derives Spark column types for Row encoder metadata; any encoder kind not listed becomes
   * StringType.
   */
  private def encoderToSparkType(enc: AgnosticEncoder[_]): SparkDataType = enc match {
    case PrimitiveBooleanEncoder | BoxedBooleanEncoder => org.apache.spark.sql.types.BooleanType
    case PrimitiveByteEncoder | BoxedByteEncoder => org.apache.spark.sql.types.ByteType
    case PrimitiveShortEncoder | BoxedShortEncoder => org.apache.spark.sql.types.ShortType
    case PrimitiveIntEncoder | BoxedIntEncoder => org.apache.spark.sql.types.IntegerType
    case PrimitiveLongEncoder | BoxedLongEncoder => org.apache.spark.sql.types.LongType
    case PrimitiveFloatEncoder | BoxedFloatEncoder => org.apache.spark.sql.types.FloatType
    case PrimitiveDoubleEncoder | BoxedDoubleEncoder => org.apache.spark.sql.types.DoubleType
    case StringEncoder => org.apache.spark.sql.types.StringType
    case BinaryEncoder => org.apache.spark.sql.types.BinaryType
    case _: DateEncoder | _: LocalDateEncoder => org.apache.spark.sql.types.DateType
    // All three timestamp encoders, including LocalDateTimeEncoder, map to TimestampType here.
    case _: TimestampEncoder | _: InstantEncoder | LocalDateTimeEncoder => org.apache.spark.sql.types.TimestampType
    case YearMonthIntervalEncoder => org.apache.spark.sql.types.YearMonthIntervalType()
    case DayTimeIntervalEncoder => org.apache.spark.sql.types.DayTimeIntervalType()
    // Decimal encoders carry no precision here, so they all map to SYSTEM_DEFAULT, which is
    // DECIMAL(38, 18).
    case _: ScalaDecimalEncoder | _: JavaDecimalEncoder | _: SparkDecimalEncoder => SparkDecimalType.SYSTEM_DEFAULT
    case AgnosticRowEncoder(fields) =>
      // Nested Row fields use StructField's default nullability, which is nullable.
      new SparkStructType(fields.map { f => org.apache.spark.sql.types.StructField(f.name, encoderToSparkType(f.enc)) }.toArray)
    case IterableEncoder(_, elemEnc, _, _) => org.apache.spark.sql.types.ArrayType(encoderToSparkType(elemEnc))
    case ArrayEncoder(elemEnc, _) => org.apache.spark.sql.types.ArrayType(encoderToSparkType(elemEnc))
    case MapEncoder(_, kEnc, vEnc, _) => org.apache.spark.sql.types.MapType(encoderToSparkType(kEnc), encoderToSparkType(vEnc))
    // Product, bean, enum, Option and big-integer encoders fall through to StringType.
    case _ => org.apache.spark.sql.types.StringType
  }

  /**
   * Maps Snowpark column types to Spark types for row schemas. Unlisted types become StringType,
   * and the plain StructType throws.
   */
  private def snowparkTypeToSparkType(dt: SnowparkDataType): SparkDataType = dt match {
    case BooleanType              => org.apache.spark.sql.types.BooleanType
    case ByteType                 => org.apache.spark.sql.types.ByteType
    case ShortType                => org.apache.spark.sql.types.ShortType
    case IntegerType              => org.apache.spark.sql.types.IntegerType
    case LongType                 => org.apache.spark.sql.types.LongType
    case FloatType                => org.apache.spark.sql.types.FloatType
    case DoubleType               => org.apache.spark.sql.types.DoubleType
    case com.evrerel.snowpark.types.StringType => org.apache.spark.sql.types.StringType
    case SnowparkBinaryType       => org.apache.spark.sql.types.BinaryType
    case DateType                 => org.apache.spark.sql.types.DateType
    case TimestampType            => org.apache.spark.sql.types.TimestampType
    // Unlike the encoder mapping, SasTimestampNTZType keeps its no-time-zone meaning as
    // TimestampNTZType.
    case SasTimestampNTZType      => org.apache.spark.sql.types.TimestampNTZType
    case SasYearMonthIntervalType => org.apache.spark.sql.types.YearMonthIntervalType()
    case SasDayTimeIntervalType   => org.apache.spark.sql.types.DayTimeIntervalType()
    case TimeType                 => org.apache.spark.sql.types.StringType
    // Decimal precision and scale carry over, so DECIMAL(10, 2) stays (10, 2).
    case d: SnowparkDecimalType   => SparkDecimalType(d.precision, d.scale)
    case VariantType              => org.apache.spark.sql.types.StringType
    case t: ArrayType             => org.apache.spark.sql.types.ArrayType(snowparkTypeToSparkType(t.elementType))
    case t: MapType               => org.apache.spark.sql.types.MapType(snowparkTypeToSparkType(t.keyType), snowparkTypeToSparkType(t.valueType))
    case t: UnquotedStructType    => SparkStructType(t.map(f => org.apache.spark.sql.types.StructField(f.name, snowparkTypeToSparkType(f.dataType), f.nullable)))
    case _: com.evrerel.snowpark.types.StructType =>
      throw new IllegalArgumentException("StructType is not a valid convertable. Please use UnquotedStructType.")
    // Any unlisted Snowpark type, including ones added later, becomes StringType.
    case _ => org.apache.spark.sql.types.StringType
  }

  // ================================================================
  // == Input/output conversion orchestration ====================
  // ================================================================

  /**
   * Convert one input column to the Scala type the user function expects.
   * Both VARIANT-wrapped Variants and directly-shipped native Java values are handled.
   *
   * @param argIndex   parameter position (0-based)
   * @param isStruct   true when args holds the fields of one struct value
   * @param schemaJson Snowpark schema JSON
   * @param sessionTz  session timezone (for VARIANT timestamps)
   */
  def convertInput(
      udfPacket: UdfPacket,
      args: Array[AnyRef],
      argIndex: Int,
      isStruct: Boolean,
      schemaJson: String,
      sessionTz: String): Any = {
    // A non-struct column carries its value in args(0); an empty args array is read as null.
    if (!isStruct) {
      // Only the first element is read; any further elements are ignored.
      val value = if (args.nonEmpty) args(0) else null
      value match {
        // Variant-wrapped values follow the encoder-or-schema Variant path.
        case v: Variant => fromVariant(udfPacket, v, argIndex, schemaJson, sessionTz)
        case _          =>
          val encoder = encoderAt(udfPacket, argIndex)
          // Unlike fromNative, null goes into fromNativeWithEncoder here, so an Option parameter
          // receives None and other parameters receive null.
          if (encoder.isDefined) fromNativeWithEncoder(value, encoder)
          else {
            // No encoder: coerce the native value to the Snowpark-declared type.
            Try(SnowparkSchemaParser.fromJson(schemaJson)(argIndex)).toOption match {
              // Coercion runs only for non-null values with a parsed schema; a schema parse
              // failure passes the value through unchanged.
              case Some(dt) if value != null => coerceNativeBySnowparkType(value, dt)
              case _                         => value
            }
          }
      }
    } else {
      // Any Variant among the fields routes through the mixed conversion path.
      val hasMixed = args != null && args.exists(_.isInstanceOf[Variant])
      // A single Variant field is enough to select mixed mode, which resolves the timezone. A null
      // args array reaches fromNativeFields and returns null.
      if (hasMixed) fromMixedFields(udfPacket, args, argIndex, schemaJson, sessionTz)
      else fromNativeFields(udfPacket, args, argIndex, schemaJson)
    }
  }

  /**
   * Convert user function output to native field values for Arrow serialization.
   * Returns Array[AnyRef] with one element per output column.
   */
  def convertOutput(result: AnyRef): Array[AnyRef] = {
    // A null result gives a null array, not an array holding one null.
    if (result == null) return null
    // Splits Rows, Products and beans into columns.
    val fields = toNativeFields(result)
    // Only None, or Some wrapping None, produces a null field array, so other results return their
    // field array directly.
    if (fields != null) fields
    // Only None, or Some holding None, gets here; it is one null column value.
    else Array[AnyRef](toNativeFieldValue(result))
  }

  /**
   * Builds the collection type an IterableEncoder declares from already-decoded elements. Java
   * interfaces are tested first, then well-known Scala class names, then a generic default.
   */
  private def convertToCollection(seq: Seq[Any], clsTag: ClassTag[_]): Any = {
    // Any java.util.List implementation receives a new ArrayList.
    if (classOf[java.util.List[_]].isAssignableFrom(clsTag.runtimeClass)) {
      new util.ArrayList[Any](seq.asJava)
    } else if (classOf[java.util.Set[_]].isAssignableFrom(clsTag.runtimeClass)) {
      // A LinkedHashSet keeps first-seen order and drops duplicate elements.
      new util.LinkedHashSet[Any](seq.asJava)
    } else clsTag.runtimeClass.getName match {
      // Matching is on the exact runtime class name, so only these concrete classes take these
      // branches.
      case "scala.collection.immutable.Vector" => seq.toVector
      case "scala.collection.immutable.List"   => seq.toList
      case s if s.startsWith("scala.collection.mutable.WrappedArray") =>
        scala.collection.mutable.WrappedArray.make(seq.toArray)
      case s if s.startsWith("scala.collection.mutable.ArraySeq") =>
        scala.collection.mutable.WrappedArray.make(seq.toArray)
      // Any other class under scala.collection.immutable, for example Seq, receives an immutable
      // sequence for the running Scala version.
      case s if s.startsWith("scala.collection.immutable") =>
        // Other immutable collections: immutable ArraySeq on 2.13, List on 2.12.
        if (isScala213) wrapAsImmutableArraySeq(seq.toArray)
        else seq.toList
      // Remaining classes, such as scala.collection.Seq, receive an array-backed sequence.
      case _ =>
        if (isScala213) wrapAsImmutableArraySeq(seq.toArray)
        else scala.collection.mutable.WrappedArray.make(seq.toArray)
    }
  }

  // Cache key compared by reference identity of the wrapped object (an encoder's field Seq
  // or an UnquotedStructType), avoiding element-wise equality on every lookup.
  private final class IdentityKey(val ref: AnyRef) {
    /**
     * Two keys are equal only when they wrap the very same object, so structurally equal Seqs or
     * types do not share a cache entry.
     */
    override def equals(other: Any): Boolean = other match {
      case o: IdentityKey => o.ref eq ref
      case _              => false
    }
    /**
     * The hash is consistent with reference equality, so identical references always land in the
     * same bucket.
     */
    override def hashCode(): Int = System.identityHashCode(ref)
  }

  /**
   * Per-index column facts (original and lowercase names, Spark types, nullability) plus a ready
   * schema that rows reuse when no rename is needed.
   */
  private final case class RowMeta(
      arity: Int,
      origNames: Array[String],
      lowerNames: Array[String],
      lowerToIndex: java.util.HashMap[String, Integer],
      dataTypes: Array[org.apache.spark.sql.types.DataType],
      nullables: Array[Boolean],
      schemaTemplate: SparkStructType)

  /**
   * Two caches are kept because the sources differ: encoder fields map their types through
   * encoderToSparkType and are all nullable, while Snowpark structs map through
   * snowparkTypeToSparkType and keep their own nullability.
   */
  private val rowEncoderMetaCache   = new ConcurrentHashMap[IdentityKey, RowMeta]()
  private val unquotedStructMetaCache = new ConcurrentHashMap[IdentityKey, RowMeta]()

  /**
   * Builds RowMeta for a Row encoder's fields once per field Seq identity.
   */
  private def rowEncoderMetaFor(fields: Seq[AgnosticEncoders.EncoderField]): RowMeta = {
    // computeIfAbsent computes the metadata atomically, so concurrent first rows for the same
    // encoder compute it once.
    rowEncoderMetaCache.computeIfAbsent(new IdentityKey(fields), _ => {
      val n = fields.size
      val origNames = new Array[String](n)
      val lowerNames = new Array[String](n)
      val dataTypes = new Array[org.apache.spark.sql.types.DataType](n)
      val nullables = new Array[Boolean](n)
      val lowerToIndex = new java.util.HashMap[String, Integer](Math.max(n * 2, 4))
      var i = 0
      fields.foreach { f =>
        origNames(i) = f.name
        lowerNames(i) = f.name.toLowerCase
        // Encoder kinds without a listed Spark mapping are typed as StringType in the schema.
        dataTypes(i) = encoderToSparkType(f.enc)
        // Encoder fields carry no nullability here, so every column is nullable.
        nullables(i) = true
        // With encoder fields "id" and "ID", the later index overwrites the earlier one, so key
        // lookups never reach index 0.
        lowerToIndex.put(lowerNames(i), i)
        i += 1
      }
      // The template is built once and shared by every row that needs no key renames.
      val template = new SparkStructType(Array.tabulate(n)(j =>
        org.apache.spark.sql.types.StructField(origNames(j), dataTypes(j), nullables(j))))
      RowMeta(n, origNames, lowerNames, lowerToIndex, dataTypes, nullables, template)
    })
  }

  /**
   * Same construction as rowEncoderMetaFor, but sourced from an UnquotedStructType and cached per
   * struct instance.
   */
  private def unquotedStructMetaFor(st: UnquotedStructType): RowMeta = {
    unquotedStructMetaCache.computeIfAbsent(new IdentityKey(st), _ => {
      val n = st.fields.size
      val origNames = new Array[String](n)
      val lowerNames = new Array[String](n)
      val dataTypes = new Array[org.apache.spark.sql.types.DataType](n)
      val nullables = new Array[Boolean](n)
      val lowerToIndex = new java.util.HashMap[String, Integer](Math.max(n * 2, 4))
      var i = 0
      st.fields.foreach { f =>
        origNames(i) = f.name
        lowerNames(i) = f.name.toLowerCase
        dataTypes(i) = snowparkTypeToSparkType(f.dataType)
        // Nullability comes from the Snowpark struct field rather than being forced to true.
        nullables(i) = f.nullable
        lowerToIndex.put(lowerNames(i), i)
        i += 1
      }
      val template = new SparkStructType(Array.tabulate(n)(j =>
        org.apache.spark.sql.types.StructField(origNames(j), dataTypes(j), nullables(j))))
      RowMeta(n, origNames, lowerNames, lowerToIndex, dataTypes, nullables, template)
    })
  }

  /** Precondition: overrides.length == meta.arity. */
  private def buildSchemaFromOverrides(meta: RowMeta, overrides: Array[String]): SparkStructType = {
    // Copies types and nullability from meta and replaces only the names that were overridden.
    val arr = new Array[org.apache.spark.sql.types.StructField](meta.arity)
    var i = 0
    while (i < meta.arity) {
      // A null entry keeps the original field name, so only differently cased keys change their
      // labels.
      val name = if (overrides(i) != null) overrides(i) else meta.origNames(i)
      arr(i) = org.apache.spark.sql.types.StructField(name, meta.dataTypes(i), meta.nullables(i))
      i += 1
    }
    new SparkStructType(arr)
  }

  // Row output: matches Variant keys case-insensitively; CI collisions (e.g. "id" and "ID" in the
  // same VARIANT) are last-wins.
  private def parseRow(
      variant: Variant,
      fields: Seq[AgnosticEncoders.EncoderField],
      sessionTimezone: ZoneId): Row = {
    // Field order, types and the key lookup table come from the cached metadata for this encoder
    // field Seq.
    val meta = rowEncoderMetaFor(fields)
    val n = meta.arity
    val values = new Array[Any](n)
    val variantMap = variant.asMap()
    // Allocated only on the first key whose case differs from its field name.
    var renames: Array[String] = null
    val it = variantMap.entrySet().iterator()
    while (it.hasNext) {
      val entry = it.next()
      val origKey = entry.getKey
      // A key matching no encoder field is skipped without being decoded.
      val idx = meta.lowerToIndex.get(origKey.toLowerCase)
      if (idx != null) {
        val i = idx.intValue()
        val v = entry.getValue
        // Null or JSON-null values leave the slot null. Each value is decoded by its field encoder
        // with no Snowpark type.
        if (v != null && !v.asJsonNode().isNull)
          values(i) = parseVariant(v, Some(fields(i).enc), noSnowparkType, sessionTimezone)
        // Encoder field "userId" read from key "USERID" labels the column "USERID" in this row's
        // schema.
        if (origKey != meta.origNames(i)) {
          if (renames == null) renames = new Array[String](n)
          renames(i) = origKey
        }
      }
    }
    // Rows whose keys all match exactly share the cached template schema object.
    val sparkSchema = if (renames == null) meta.schemaTemplate else buildSchemaFromOverrides(meta, renames)
    new ScosGenericRowWithSchema(values, sparkSchema)
  }

}
