/*
 * Carries a view's parent saved state together with named Bundles, so several pieces of state can
 * be saved and restored under string keys. writeToParcel writes the parent state, the entry count,
 * the keys and then the Bundles in matching order. The Parcel constructor reads them back in
 * exactly that order.
 */
package app.widget.core.view.savedstate;

import androidx.collection.SimpleArrayMap;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 自定义的 View 状态，使其在 Activity 被销毁后能保存和恢复数据
 */
public class ExtendableSavedState extends androidx.customview.view.AbsSavedState {
    /**
     * Filled by callers before saving and read by them after restore.
     */
    public final SimpleArrayMap<String, Bundle> states;

    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        this.states = new SimpleArrayMap<>();
    }

    /**
     * Reads must mirror writeToParcel. Keys and values are presized to the count because the
     * array-filling Parcel reads fill an array of that length.
     */
    private ExtendableSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
        final int keysCount = source.readInt();
        final String[] keys = new String[keysCount];
        source.readStringArray(keys);
        final Bundle[] values = new Bundle[keysCount];
        source.readTypedArray(values, Bundle.CREATOR);

        this.states = new SimpleArrayMap<>(keysCount);
        for (int i = 0; i < keysCount; i++) {
            this.states.put(keys[i], values[i]);
        }
    }

    /**
     * A ClassLoaderCreator, so the loader given by the framework reaches the parent state; the
     * one-argument form passes null.
     */
    public static final Creator<ExtendableSavedState> CREATOR = new ClassLoaderCreator<ExtendableSavedState>() {
        @Override
        public ExtendableSavedState createFromParcel(Parcel in) {
            return new ExtendableSavedState(in, null);
        }

        @Override
        public ExtendableSavedState createFromParcel(Parcel in, ClassLoader loader) {
            return new ExtendableSavedState(in, loader);
        }

        @Override
        public ExtendableSavedState[] newArray(int size) {
            return new ExtendableSavedState[size];
        }
    };

    @Override
    public String toString() {
        return "ExtendableSavedState{" + Integer.toHexString(System.identityHashCode(this))
                + " states=" + states + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        final int stateCount = this.states.size();
        dest.writeInt(stateCount);
        final String[] keys = new String[stateCount];
        final Bundle[] values = new Bundle[stateCount];
        // Copies out by index, so keys[i] and values[i] belong to the same entry, which the reader
        // relies on when pairing them.
        for (int i = 0; i < stateCount; i++) {
            keys[i] = this.states.keyAt(i);
            values[i] = this.states.valueAt(i);
        }

        dest.writeStringArray(keys);
        dest.writeTypedArray(values, 0);
    }
}
