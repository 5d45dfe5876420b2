/*
 * Exercises the pool contract with JUnit 4: a pool of size 2 gives null when empty, accepts two
 * releases and refuses a third with false, then hands items back last released first; the second
 * test expects IllegalStateException when one item is released twice and IllegalArgumentException
 * for size 0.
 */
package objectpool;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ObjectPoolTest {

    @Test
    public void acquiresLastReleasedUpToItsSize() {
        ObjectPool<Object> pool = new SynchronizedObjectPool<>(2);
        assertNull(pool.acquire());
        Object a = new Object(), b = new Object(), c = new Object();
        assertTrue(pool.release(a));
        assertTrue(pool.release(b));
        assertFalse(pool.release(c));
        // c was refused, so the pool holds a then b, and b comes out first.
        assertSame(b, pool.acquire());
        assertSame(a, pool.acquire());
        assertNull(pool.acquire());
    }

    @Test
    public void refusesTheSameItemTwiceAndAnEmptySize() {
        ObjectPool<Object> pool = new ObjectPool<>(3);
        Object a = new Object();
        pool.release(a);
        try {
            pool.release(a);
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            new ObjectPool<>(0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
