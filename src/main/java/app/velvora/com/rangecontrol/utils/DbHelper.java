/*
 * Lazily opens one shared xUtils database for the app and returns it on later calls.
 */
package app.velvora.com.rangecontrol.utils;

import org.xutils.DbManager;
import org.xutils.db.table.TableEntity;
import org.xutils.x;

public class DbHelper {
    private static DbManager db;

    public static DbManager getDb() {
        // The DbManager is built on the first call only; later calls return the same instance.
        if (db == null) {
            db = x.getDb(new DbManager.DaoConfig()
                    .setDbName("range")
                    // 不设置dbDir时, 默认存储在app的私有目录.
                    .setDbVersion(18)
                    .setAllowTransaction(true)
                    .setTableCreateListener(new DbManager.TableCreateListener() {
                        @Override
                        public void onTableCreated(DbManager db, TableEntity<?> table) {

                        }
                    })
                    .setDbOpenListener(new DbManager.DbOpenListener() {
                        @Override
                        public void onDbOpened(DbManager db) {
                            // 开启WAL
                            db.getDatabase().enableWriteAheadLogging();
                        }
                    })
                    .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                        @Override
                        public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                        }
                    }));
        }
        return db;
    }
}
