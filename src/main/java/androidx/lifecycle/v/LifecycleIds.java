/*
 * Holds one int constant, assigned in a static block rather than inline, in a class that cannot be
 * instantiated.
 */
package androidx.lifecycle.v;

public final class LifecycleIds {
    public static final int view_tree_lifecycle_owner;

    static {
        view_tree_lifecycle_owner = 2131296998;
    }

    private LifecycleIds() {

    }

}
