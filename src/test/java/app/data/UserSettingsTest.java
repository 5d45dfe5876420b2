/*
 * Checks under Robolectric that UserSettings keys the unlock-shape flag, the user photo and the
 * saved card packages by the account number last passed to setAccNum. Switching accounts hides one
 * account's data, and switching back restores it.
 */
package app.data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The settings the app keeps through the greenDAO tables (the application opens the database). */
@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {

    /**
     * Builds one package record with the EPID, EPName and IsSelf keys; loadPackage looks records
     * up by the EPID value.
     */
    private static HashMap<String, String> pack(String epId, String name) {
        HashMap<String, String> map = new HashMap<>();
        map.put("EPID", epId);
        map.put("EPName", name);
        map.put("IsSelf", "1");
        return map;
    }

    @Test
    public void keepsDataPerAccount() {
        UserSettings.setAccNum("1001");
        UserSettings.setUnlockShape(true);
        UserSettings.setUserPhoto("1001", "photo1");
        UserSettings.setAccNum("1002");
        // Account 1002 has set nothing, so it reads the unset values: false and null.
        assertFalse(UserSettings.isUnlockShape());
        assertNull(UserSettings.getUserPhoto("1002"));
        UserSettings.setAccNum("1001");
        assertTrue(UserSettings.isUnlockShape());
        assertEquals("photo1", UserSettings.getUserPhoto("1001"));
    }

    @Test
    public void keepsCardPackagesByAccount() {
        UserSettings.setAccNum("1001");
        ArrayList<HashMap<String, String>> packages = new ArrayList<>();
        packages.add(pack("3", "饭卡"));
        packages.add(pack("5", "水卡"));
        UserSettings.savePackages(packages);
        UserSettings.setAccNum("1002");
        assertTrue(UserSettings.loadPackages().isEmpty());
        UserSettings.setAccNum("1001");
        // Both packages come back, and loadPackage("5") finds the second one by its EPID.
        assertEquals(2, UserSettings.loadPackages().size());
        assertEquals("水卡", UserSettings.loadPackage("5").get("EPName"));
    }
}
