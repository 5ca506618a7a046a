/*
 * Checks AppSetting's typed preferences against the SharedPreferences file that holds them.
 * Defaults come back until a value is set, and a set value is written to the file. Only a
 * preference asked to cache keeps returning its own last value after the file changes under it.
 */
package app.velvora.com.rangecontrol.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import app.velvora.com.rangecontrol.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppSettingTest {
    private AppSetting settings;
    private SharedPreferences file;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        Application app = RuntimeEnvironment.getApplication();
        settings = AppSetting.getAppSetting(app);
        // The file named after the app package is where AppSetting keeps its values. The tests
        // read and write it directly to bypass AppSetting.
        file = app.getSharedPreferences("app.velvora.com.rangecontrol", Context.MODE_PRIVATE);
    }

    @Test
    public void valuesSetAreReadBackOverDefaults() {
        assertEquals("", settings.ACCOUNT.get());
        assertEquals(0, (int) settings.RUNSTATE.get());
        assertEquals("14F5244858CD80", settings.PARTNUM.get());
        settings.ACCOUNT.set("13800000000");
        settings.RUNSTATE.set(1);
        assertEquals("13800000000", settings.ACCOUNT.get());
        // RUNSTATE is stored as an int under the key runstate; the -1 default would show that it
        // is missing.
        assertEquals(1, file.getInt("runstate", -1));
    }

    @Test
    public void onlyAPreferenceAskedToCacheKeepsItsValue() {
        // The subclass supplies getValue, setValue and get(boolean) itself, so what the test
        // checks comes from the constructor flags and the base class's get and set.
        AppSetting.CommonPreference<String> cached = settings.new CommonPreference<String>("cached", false, true, "none") {
            @Override
            protected String getValue(SharedPreferences prefs, String defaultValue) {
                return prefs.getString(getId(), defaultValue);
            }

            @Override
            protected boolean setValue(SharedPreferences prefs, String val) {
                return prefs.edit().putString(getId(), val).commit();
            }

            @Override
            public String get(boolean global) {
                return get();
            }
        };
        assertEquals("none", cached.get());
        cached.set("one");
        settings.ACCOUNT.set("one");
        // Writing the file directly shows the difference. The cached preference still returns one
        // from memory, while ACCOUNT reads two from the file.
        file.edit().putString("cached", "two").putString("account", "two").commit();
        assertEquals("one", cached.get());
        assertEquals("two", settings.ACCOUNT.get());
    }
}
