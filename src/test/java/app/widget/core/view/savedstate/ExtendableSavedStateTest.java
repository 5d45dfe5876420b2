/*
 * Round-trips an ExtendableSavedState holding two named Bundles through a Parcel, and checks that
 * the copy keeps both names and their values.
 */
package app.widget.core.view.savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.view.AbsSavedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ExtendableSavedStateTest {

    @Test
    public void survivesAParcel() {
        // EMPTY_STATE serves as the superclass state, so only the named Bundles are under test.
        ExtendableSavedState state = new ExtendableSavedState(AbsSavedState.EMPTY_STATE);
        Bundle first = new Bundle();
        first.putString("text", "hello");
        state.states.put("first", first);
        Bundle second = new Bundle();
        second.putInt("count", 7);
        state.states.put("second", second);

        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewinds the parcel to the start; without this, createFromParcel would read from the end
        // of the written data.
        parcel.setDataPosition(0);
        ExtendableSavedState copy = ExtendableSavedState.CREATOR.createFromParcel(parcel);

        assertEquals(2, copy.states.size());
        assertEquals("hello", copy.states.get("first").getString("text"));
        assertEquals(7, copy.states.get("second").getInt("count"));
    }
}
