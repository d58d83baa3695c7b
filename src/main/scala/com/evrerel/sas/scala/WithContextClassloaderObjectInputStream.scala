/*
 * Deserializes objects while looking classes up first in this class's loader, then in the thread
 * context loader, then through the default lookup, and builds proxy classes in the context loader.
 * It also swaps any object whose class name contains SerializationProxy for the value its
 * readResolve returns.
 */
package com.evrerel.sas.scala

import java.io.{InputStream, ObjectInputStream, ObjectStreamClass}
import java.lang.reflect.Proxy

class WithContextClassloaderObjectInputStream(in: InputStream) extends ObjectInputStream(in) {
  // Without this call ObjectInputStream never invokes resolveObject below.
  enableResolveObject(true)

  /**
   * Each lookup passes false so static initializers do not run while resolving; a class missing
   * from both loaders gets the parent's resolution, whose failure propagates.
   */
  override protected def resolveClass(desc: ObjectStreamClass): Class[_] = {
    try {
      // scalastyle:off classforname
      Class.forName(desc.getName, false, this.getClass.getClassLoader)
      // scalastyle:on classforname
    } catch {
      case e: ClassNotFoundException =>
        try {
          // scalastyle:off classforname
          Class.forName(desc.getName, false, Thread.currentThread().getContextClassLoader)
          // scalastyle:on classforname
        } catch {
          case _: ClassNotFoundException =>
            super.resolveClass(desc)
        }
    }
  }

  override protected def resolveProxyClass(interfaces: Array[String]): Class[_] = {
    try {
      // Every interface must load in the context loader; any exception, including one from
      // getProxyClass, falls back to the parent's lookup.
      val loader = Thread.currentThread().getContextClassLoader

      // scalastyle:off classforname
      val classes = interfaces.map(Class.forName(_, false, loader))
      // scalastyle:on classforname

      Proxy.getProxyClass(loader, classes: _*)
    } catch {
      case _: Exception =>
        // Fallback to default behavior
        super.resolveProxyClass(interfaces)
    }
  }

  override protected def resolveObject(obj: Any): AnyRef = {
    // Try to resolve SerializationProxy objects
    val result = obj.asInstanceOf[Object]
    if (result == null) return result

    val className = result.getClass.getName
    // If it's a SerializationProxy, try to get the replacement object via readResolve
    if (className.contains("SerializationProxy")) {
      var currentClass: Class[_] = result.getClass

      // Walks from the object's class up to but not including Object; the first non-null
      // readResolve result wins, and a class lacking the method or failing to invoke it moves the
      // search to its superclass.
      while (currentClass != null && currentClass != classOf[Object]) {
        try {
          val readResolveMethod = currentClass.getDeclaredMethod("readResolve")
          readResolveMethod.setAccessible(true)
          val resolved = readResolveMethod.invoke(result)
          if (resolved != null) {
            return resolved
          }
          currentClass = currentClass.getSuperclass
        } catch {
          case _: Exception =>
            currentClass = currentClass.getSuperclass
        }
      }
    }
    // A name without the marker, or a null from every readResolve, returns the object unchanged.
    result
  }
}
