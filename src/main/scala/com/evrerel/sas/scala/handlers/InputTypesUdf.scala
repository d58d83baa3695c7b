/*
 * Deserializes a UDF packet and returns its input argument types as one comma-separated string.
 */
package com.evrerel.sas.scala.handlers

import com.evrerel.sas.scala.{ReflectionUtils, Utils}

object InputTypesUdf {

  def getInputArgTypesWithReflection(udfBinFile: String): String = {
    // Deserialize Java object
    val udfPacket = Utils.deserializeUdfPacket(udfBinFile)
    // Two types come out as "X, Y", in the order getInputTypes returns them.
    ReflectionUtils.getInputTypes(udfPacket).mkString(", ")
  }

}
