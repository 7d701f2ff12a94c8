/*
 * Checks that toJavaClass turns the Kotlin classes of the primitives int and boolean into the
 * boxed Integer and Boolean classes, and returns an ordinary class such as String unchanged.
 */
package app.jvm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kotlin.jvm.JvmClassMappingKt;

public class JavaClassMappingTest {
    @Test
    public void primitivesMapToTheirWrappersAndOtherClassesPassThrough() {
        assertEquals(Integer.class, JavaClassMappingKt.toJavaClass(JvmClassMappingKt.getKotlinClass(int.class)));
        assertEquals(Boolean.class, JavaClassMappingKt.toJavaClass(JvmClassMappingKt.getKotlinClass(boolean.class)));
        assertEquals(String.class, JavaClassMappingKt.toJavaClass(JvmClassMappingKt.getKotlinClass(String.class)));
    }
}
