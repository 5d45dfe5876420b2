/*
 * Runs acquire and release under one private lock, so calls through them on the same pool do not
 * interleave. This includes the duplicate scan inside release.
 */
package objectpool;

public class SynchronizedObjectPool<T> extends ObjectPool<T> {
    private final Object lock = new Object();

    public SynchronizedObjectPool(int maxSize) {
        super(maxSize);
    }

    @Override
    public T acquire() {
        synchronized (lock) {
            return super.acquire();
        }
    }

    @Override
    public boolean release(T item) {
        synchronized (lock) {
            return super.release(item);
        }
    }
}
