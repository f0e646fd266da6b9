package android.support.v4.b;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SparseMapTest {

    @Test
    public void keepsValuesOrderedByKeyThroughInsertLookupAndRemoval() {
        l<String> map = new l<String>();
        map.b(5, "five");
        map.b(1, "one");
        map.b(3, "three");
        assertEquals(3, map.b());
        assertEquals("three", map.a(3));
        assertEquals("none", map.a(7, "none"));
        assertEquals("{1=one, 3=three, 5=five}", map.toString());

        map.b(3);
        map.c(42);
        assertNull(map.a(3));
        assertEquals(2, map.b());
        assertEquals(1, map.f(5));
        assertTrue(map.f(3) < 0);
        assertEquals("{1=one, 5=five}", map.toString());

        // a removed key comes back into its own slot; a present key is replaced
        map.b(3, "three again");
        map.b(5, "FIVE");
        assertEquals("{1=one, 3=three again, 5=FIVE}", map.toString());
    }

    @Test
    public void growsPastItsCapacityAndCopiesApart() {
        l<Integer> map = new l<Integer>(0);
        for (int key = 40; key > 0; key -= 2) {
            map.b(key, key * 10);
        }
        for (int i = 0; i < 20; i += 3) {
            map.b(i * 2 + 2);
        }
        assertEquals(13, map.b());
        int previous = Integer.MIN_VALUE;
        for (int i = 0; i < map.b(); i++) {
            assertTrue(map.d(i) > previous);
            previous = map.d(i);
            assertEquals(Integer.valueOf(previous * 10), map.e(i));
        }

        l<Integer> copy = map.a();
        copy.b(100, 1);
        map.c();
        assertEquals(0, map.b());
        assertEquals("{}", map.toString());
        assertEquals(14, copy.b());
    }

    @Test
    public void printsItselfAsThisMap() {
        l<Object> map = new l<Object>();
        map.b(1, map);
        assertEquals("{1=(this Map)}", map.toString());
    }

    @Test
    public void arrayHelpers() {
        assertEquals(1, ContainerHelpers.idealIntArraySize(1));
        assertEquals(5, ContainerHelpers.idealIntArraySize(5));
        assertEquals(13, ContainerHelpers.idealIntArraySize(10));
        int[] keys = {2, 4, 8, 0};
        assertEquals(1, ContainerHelpers.binarySearch(keys, 3, 4));
        assertEquals(~2, ContainerHelpers.binarySearch(keys, 3, 5));
        assertEquals(~3, ContainerHelpers.binarySearch(keys, 3, 9));
        assertEquals(~0, ContainerHelpers.binarySearch(keys, 0, 2));
    }
}
