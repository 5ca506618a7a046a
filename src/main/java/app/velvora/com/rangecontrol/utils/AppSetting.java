/*
 * Keeps app settings in one SharedPreferences file behind a lazily created singleton, plus a
 * static in-memory string map for config values. Each setting is a CommonPreference subclass that
 * knows its key and default and reads or writes its own value type, and get() and set() go through
 * that subclass's getValue and setValue. Every settings field here is built with global set to
 * true and no cache, so each get() reads the file again and each set() commits synchronously.
 */
package app.velvora.com.rangecontrol.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Set;

public class AppSetting {
    public static String TEMP = "monitor_temp";
    private static volatile AppSetting INSTANCE;
    private static String SHARED_PREFERENCES_NAME = "app.velvora.com.rangecontrol";
    /**
     * In-memory only and guarded by synchronizing on the map itself; its contents are lost when
     * the process ends.
     */
    private static HashMap<String, String> globalConfig = new HashMap();
    /**
     * Each field uses the three-argument constructor, so cache stays false and get() never returns
     * a stale value written by another AppSetting path.
     */
    public CommonPreference<String> ACCOUNT = new StringPreference("account", "", true);
    public CommonPreference<String> GUID = new StringPreference("guid", "14F5244858CD80", true);
    public CommonPreference<String> PARTNUM = new StringPreference("partnum", "14F5244858CD80", true);
    public CommonPreference<String> INSPECTDAY = new StringPreference("inspectday", "", true);
    public CommonPreference<Integer> PASSWORD = new IntPreference("password", -1, true);
    public CommonPreference<String> APPSERVER = new StringPreference("appServer", "", true);
    public CommonPreference<String> APPLOGIN = new StringPreference("appLogin", "", true);
    public CommonPreference<String> APPHOME = new StringPreference("appHome", "", true);
    public CommonPreference<String> TRACKSERVER = new StringPreference("trackServer", "", true);
    public CommonPreference<Integer> TRACKPORT = new IntPreference("trackPort", 0, true);
    public CommonPreference<Integer> RUNSTATE = new IntPreference("runstate", 0, true);
    private SharedPreferences globalPreferences;
    private SharedPreferences profilePreferences;
    private SharedPreferences defaultProfilePreferences;
    private Application ctx;

    /**
     * Double-checked lazy init locking on the application context; INSTANCE is volatile, so a
     * thread that sees it set also sees its preferences.
     */
    public static AppSetting getAppSetting(Context ctx) {
        if (INSTANCE == null)
            synchronized (ctx.getApplicationContext()) {
                if (INSTANCE == null)
                    INSTANCE = new AppSetting((Application) ctx.getApplicationContext());
            }
        return INSTANCE;
    }

    /**
     * Returns the id itself when no value is mapped, so a lookup of "title" with no entry yields
     * "title".
     */
    public static String getConfigValue(String id) {
        synchronized (globalConfig) {
            if (AppSetting.globalConfig != null && AppSetting.globalConfig.containsKey(id))
                return AppSetting.globalConfig.get(id);
            return id;
        }
    }

    public static boolean findConfigValue(String id) {
        synchronized (globalConfig) {
            return AppSetting.globalConfig != null && AppSetting.globalConfig.containsKey(id);
        }
    }

    /**
     * Both branches leave value mapped to id, replacing any earlier value.
     */
    public static void putConfigValue(String id, String value) {
        synchronized (globalConfig) {
            if (!globalConfig.containsKey(id))
                globalConfig.put(id, value);
            else {
                globalConfig.remove(id);
                globalConfig.put(id, value);
            }
        }
    }

    /**
     * The global, profile and default-profile references all point to the same file, so
     * getPreferences returns the same object whatever the global flag is.
     */
    private AppSetting(Application app) {
        ctx = app;
        globalPreferences = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        defaultProfilePreferences = globalPreferences;
        profilePreferences = defaultProfilePreferences;
    }

    /**
     * Opens the same file name and mode that the constructor stores in globalPreferences.
     */
    private SharedPreferences getProfilePreferences() {
        return ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores an enum as its ordinal, so reordering the constants in E changes what stored values
     * mean.
     */
    private class EnumIntPreference<E extends Enum<E>> extends CommonPreference<E> {
        private final E[] values;

        private EnumIntPreference(String id, E defaultValue, boolean global, E[] values) {
            super(id, global, defaultValue);
            this.values = values;
        }

        private EnumIntPreference(String id, E defValue, boolean global, boolean cache, E[] values) {
            super(id, global, cache, defValue);
            this.values = values;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected E getValue(SharedPreferences prefs, E defaultValue) {
            // A missing key reads as -1 and an index outside values is rejected; with three
            // constants, a stored 5 returns defaultValue.
            int index = prefs.getInt(getId(), -1);
            if (index >= 0 && (index < values.length)) {
                return values[index];
            }
            return defaultValue;
        }

        @Override
        protected boolean setValue(SharedPreferences prefs, E val) {
            return prefs.edit().putInt(getId(), val.ordinal()).commit();
        }

        /**
         * The global argument is ignored here and in the other subclasses; each get(boolean) just
         * calls get().
         */
        public E get(boolean global) {
            return get();
        }
    }

    private class SetStringPreference extends CommonPreference<Set<String>> {

        private SetStringPreference(String id, Set<String> defaultValue, boolean global) {
            super(id, global, defaultValue);
        }

        @Override
        protected Set<String> getValue(SharedPreferences prefs, Set<String> defaultValue) {
            return prefs.getStringSet(getId(), defaultValue);
        }

        @Override
        protected boolean setValue(SharedPreferences prefs, Set<String> val) {
            return prefs.edit().putStringSet(getId(), val).commit();
        }

        @Override
        public Set<String> get(boolean global) {
            return get();
        }
    }

    private class StringPreference extends CommonPreference<String> {

        private StringPreference(String id, String defaultValue, boolean global) {
            super(id, global, defaultValue);
        }

        @Override
        protected String getValue(SharedPreferences prefs, String defaultValue) {
            return prefs.getString(getId(), defaultValue);
        }

        @Override
        protected boolean setValue(SharedPreferences prefs, String val) {
            return prefs.edit().putString(getId(), val).commit();
        }

        public String get(boolean global) {
            return get();
        }
    }

    private class FloatPreference extends CommonPreference<Float> {


        private FloatPreference(String id, Float defaultValue, boolean global) {
            super(id, global, defaultValue);
        }

        private FloatPreference(String id, Float defaultValue, boolean global, boolean cache) {
            super(id, global, cache, defaultValue);
        }

        @Override
        protected Float getValue(SharedPreferences prefs, Float defaultValue) {
            return prefs.getFloat(getId(), defaultValue);
        }

        @Override
        protected boolean setValue(SharedPreferences prefs, Float val) {
            return prefs.edit().putFloat(getId(), val).commit();
        }

        public Float get(boolean global) {
            return get();
        }
    }


    private class LongPreference extends CommonPreference<Long> {


        private LongPreference(String id, Long defaultValue, boolean global) {
            super(id, global, defaultValue);
        }

        private LongPreference(String id, Long defaultValue, boolean global, boolean cache) {
            super(id, global, cache, defaultValue);
        }

        @Override
        protected Long getValue(SharedPreferences prefs, Long defaultValue) {
            return prefs.getLong(getId(), defaultValue);
        }

        @Override
        protected boolean setValue(SharedPreferences prefs, Long val) {
            return prefs.edit().putLong(getId(), val).commit();
        }

        public Long get(boolean global) {
            return get();
        }
    }

    private class IntPreference extends CommonPreference<Integer> {


        private IntPreference(String id, int defaultValue, boolean global) {
            super(id, global, defaultValue);
        }

        private IntPreference(String id, int defaultValue, boolean global, boolean cache) {
            super(id, global, cache, defaultValue);
        }

        @Override
        protected Integer getValue(SharedPreferences prefs, Integer defaultValue) {
            return prefs.getInt(getId(), defaultValue);
        }

        @Override
        protected boolean setValue(SharedPreferences prefs, Integer val) {
            return prefs.edit().putInt(getId(), val).commit();
        }

        public Integer get(boolean global) {
            return get();
        }
    }

    private class BooleanPreference extends CommonPreference<Boolean> {


        private BooleanPreference(String id, boolean cache, boolean global, boolean defaultValue) {
            super(id, global, defaultValue);
        }

        private BooleanPreference(String id, boolean defaultValue, boolean global) {
            super(id, global, defaultValue);
        }

        @Override
        protected Boolean getValue(SharedPreferences prefs, Boolean defaultValue) {
            return prefs.getBoolean(getId(), defaultValue);
        }

        @Override
        protected boolean setValue(SharedPreferences prefs, Boolean val) {
            return prefs.edit().putBoolean(getId(), val).commit();
        }

        public Boolean get(boolean global) {
            return get();
        }
    }

    /**
     * Base of every setting: subclasses supply the typed read and write, and this class chooses
     * the file, the default and the optional cached value.
     */
    public abstract class CommonPreference<T> implements OsmandPreference<T> {
        /**
         * Only the four-argument constructor sets cache; the three-argument one leaves it false.
         */
        private boolean cache;
        private final String id;
        private final boolean global;
        private SharedPreferences cachedPreference;
        private T cachedValue;
        private T defaultValue;

        protected abstract T getValue(SharedPreferences prefs, T defaultValue);

        protected abstract boolean setValue(SharedPreferences prefs, T val);

        public CommonPreference(String id, boolean global, T defValue) {
            this.id = id;
            this.global = global;
            defaultValue = defValue;
        }

        public CommonPreference(String id, boolean global, boolean cache, T defValue) {
            this.id = id;
            this.global = global;
            this.cache = cache;
            this.defaultValue = defValue;
        }


        /**
         * Global settings use globalPreferences, others use profilePreferences; the constructor
         * makes these the same file.
         */
        protected SharedPreferences getPreferences() {
            return global ? globalPreferences : profilePreferences;
        }

        /**
         * A non-global setting first takes its default from the default-profile file when that
         * file holds the key, and otherwise uses the declared default.
         */
        protected T getDefaultValue() {
            if (global) {
                return defaultValue;
            }
            if (defaultProfilePreferences.contains(getId())) {
                return getValue(defaultProfilePreferences, defaultValue);
            }
            return defaultValue;
        }

        @Override
        public T get() {
            // The cache is used only when caching is on, a value is held and the file has not
            // changed; a null stored value is therefore always read again.
            if (cache && cachedValue != null && cachedPreference == getPreferences()) {
                return cachedValue;
            }
            cachedPreference = getPreferences();
            cachedValue = getValue(cachedPreference, getDefaultValue());
            return cachedValue;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public boolean set(T obj) {
            SharedPreferences prefs = getPreferences();
            // setValue commits synchronously, and the cache is refreshed only when the commit
            // reports success, so a failed write leaves the previous cached value.
            boolean update = setValue(prefs, obj);
            if (update) {
                cachedValue = obj;
                cachedPreference = prefs;
            }
            return update;
        }
    }

    /**
     * Common contract of every setting: a key, typed reads and a write that reports whether it was
     * stored.
     */
    public interface OsmandPreference<T> {
        public String getId();

        public T get();

        public T get(boolean global);

        public boolean set(T obj);
    }
}
