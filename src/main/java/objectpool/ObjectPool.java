/*
 * Keeps up to maxSize released objects in an array used as a stack. acquire returns the most
 * recently released object, or null when the pool is empty.
 */
package objectpool;

public class ObjectPool<T> {
    private final Object[] pool;
    private int size;

    public ObjectPool(int maxSize) {
        if (maxSize <= 0)
            throw new IllegalArgumentException("The max pool size must be > 0");
        pool = new Object[maxSize];
    }

    private boolean contains(T item) {
        for (int i = 0; i < size; i++)
            if (pool[i] == item)
                return true;
        return false;
    }

    public T acquire() {
        if (size > 0) {
            int idx = size - 1;
            Object item = pool[idx];
            // Clearing the slot keeps the pool from holding a reference to an object it has handed
            // out.
            pool[idx] = null;
            size--;
            return (T) item;
        }
        return null;
    }

    /**
     * The duplicate check compares by identity over filled slots only. With maxSize 2, releasing a
     * and b returns true and releasing c returns false. Releasing a again then throws, because a
     * is still pooled.
     */
    public boolean release(T item) {
        if (contains(item))
            throw new IllegalStateException("Already in the pool!");
        if (size < pool.length) {
            pool[size] = item;
            size++;
            return true;
        }
        return false;
    }
}
