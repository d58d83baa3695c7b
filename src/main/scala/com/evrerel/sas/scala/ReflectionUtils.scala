package com.evrerel.sas.scala

import org.apache.spark.sql.connect.common.UdfPacket

object ReflectionUtils {
  /**
   * Returns the type names of the wrapped lambda's parameters. The Scala-reflection path yields
   * Scala type strings, while the Java fallback yields JVM class names, so the same type can be
   * spelled differently depending on which path succeeds.
   */
  def getInputTypes(packet: UdfPacket): Seq[String] = {
    // Access 'function' field (scala closure)
    val functionField = packet.getClass.getDeclaredField("function")
    functionField.setAccessible(true)
    val function = functionField.get(packet)

    // Captured fields of the lambda closure
    val lambdaFields = function.getClass.getDeclaredFields
    // No captured fields means the closure is called directly, so its own apply signature
    // describes the inputs.
    if (lambdaFields.length < 1) {
      // get input values from the 'apply' method
      function.getClass.getMethods
        .find(_.getName == "apply")
        .get
        .getParameters
        .map(_.getType.getName)
        .toSeq
    } else {
      // get input value from the field with name starting with 'arg'
      val argField = lambdaFields
        .find(_.getName.startsWith("arg"))
        .get
      argField.setAccessible(true)
      val arg = argField.get(function)
      try {
        val mirror = scala.reflect.runtime.universe.runtimeMirror(arg.getClass.getClassLoader)
        val symbol = mirror.reflect(arg).symbol
        // If no non-synthetic call method exists, .get throws NoSuchElementException, which is
        // caught below and sends control to the Java fallback.
        val callMethod = symbol.typeSignature.members
          .filter(_.isMethod)
          .map(_.asMethod)
          .find(method => method.name.toString == "call" && !method.isSynthetic)
          .get

        // Get the parameter types of the call method
        callMethod.paramLists.flatten.map(param => param.typeSignature.toString)
      } catch {
        // AssertionError extends Error rather than Exception, so it has to be named separately for
        // Scala reflection failures to reach the fallback.
        case _: AssertionError | _: Exception =>
          // Fallback to Java reflection
          val argClass = arg.getClass
          val callMethods = argClass.getMethods.filter(_.getName == "call")

          // we must filter out bridge methods, which have Object in their input, instead of Long
          val realCallMethods = callMethods.filterNot(_.isBridge)
          // Throws NoSuchElementException when every call method is a bridge; nothing catches it
          // here.
          val method = realCallMethods.head

          // Get parameter types
          method.getParameterTypes.map(_.getName).toSeq
      }
    }
  }
}
