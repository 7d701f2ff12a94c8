/*
 * Converts a Kotlin class reference to its Java class, swapping a primitive Java class for its
 * boxed wrapper so the result can describe object instances.
 */
package app.jvm

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass

fun <T : Any> KClass<T>.toJavaClass(): Class<T> {
  var javaClass = (this as ClassBasedDeclarationContainer).jClass
  if (!javaClass.isPrimitive) return javaClass as Class<T>

  // Matches on the primitive's JVM name; for example int becomes java.lang.Integer and void
  // becomes java.lang.Void.
  javaClass = when (javaClass.name) {
    "boolean" -> Boolean::class.javaObjectType
    "byte" -> Byte::class.javaObjectType
    "char" -> Char::class.javaObjectType
    "short" -> Short::class.javaObjectType
    "int" -> Int::class.javaObjectType
    "float" -> Float::class.javaObjectType
    "long" -> Long::class.javaObjectType
    "double" -> Double::class.javaObjectType
    "void" -> Void::class.javaObjectType
    else -> javaClass
  }
  return javaClass as Class<T>
}
