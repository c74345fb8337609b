// Stand-in for androidx.annotation.OptIn (annotation-experimental, not on Maven Central): it only
// marks code that uses an API flagged as unstable.
package androidx.annotation

import kotlin.reflect.KClass

annotation class OptIn(vararg val markerClass: KClass<out Annotation>)
