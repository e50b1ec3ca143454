/*
 * Maps each schema version number to the policy that migrates a database into that version, and
 * applies those policies in ascending order to step a database from its current version up to a
 * target version.
 */
package com.galdaro.visor.database.upgrade;

import android.database.sqlite.SQLiteDatabase;

import com.galdaro.visor.database.DBVersions;
import com.galdaro.visor.database.upgrade.policies.AntDBUpgradePolicy;
import com.galdaro.visor.database.upgrade.policies.BeeDBUpgradePolicy;
import com.galdaro.visor.database.upgrade.policies.CatDBUpgradePolicy;
import com.galdaro.visor.database.upgrade.policies.InitialUpgradePolicy;

public class DBUpgrader {

    public static UpgradeDB createUpgrader(int versionDB) {
        UpgradeDB res;
        switch (versionDB) {
            case DBVersions.INITIAL:
                res = new InitialUpgradePolicy();
                break;
            case DBVersions.ANT:
                res = new AntDBUpgradePolicy();
                break;
            case DBVersions.BEE:
                res = new BeeDBUpgradePolicy();
                break;
            case DBVersions.CAT:
                res = new CatDBUpgradePolicy();
                break;
            default:
                // An unknown version aborts the upgrade loop at that step, after the policies for
                // lower versions have already run.
                throw new DataBaseVersionNotImplemented("Not found UpgradePolicy for version " + versionDB);
        }
        return res;
    }

    public static void upgrade(SQLiteDatabase db, int currentDBVersion, int finalVersion) {

        // Starts one past the current version because that version is already applied. For
        // example, going from 1 to 3 runs the policy for 2, then the one for 3. When finalVersion
        // is not above currentDBVersion, nothing runs.
        for (int i = currentDBVersion + 1; i <= finalVersion; i++) {
            UpgradeDB upgrader = createUpgrader(i);
            upgrader.onUpgrade(db);
        }

    }


}
