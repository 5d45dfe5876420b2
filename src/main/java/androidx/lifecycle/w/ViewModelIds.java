/*
 * Holds one int constant, assigned at class initialization rather than inline, in a class that
 * cannot be instantiated.
 */
package androidx.lifecycle.w;

public final class ViewModelIds {
    public static final int view_tree_view_model_store_owner;

    static {
        view_tree_view_model_store_owner = 2131297000;
    }

    private ViewModelIds() {

    }

}
