/*
 * Opens the app's opldb.db through SQLiteAssetHelper, which supplies a prebuilt database from the
 * app's assets, and patches it in onUpgrade when the stored version is lower than the one passed
 * to super. The upgrade loop steps one version at a time and runs each step's SQL in order, so a
 * jump from 1 to 3 would run case 1 and then case 2. The brand, brandModels, moduleAdresses and
 * modelsModuleAdresses tables written here are the ones DtcDbAccess joins in getBrands, getModels
 * and getModuleInfo.
 */
package com.garnetia.opldtcreader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garnetia.bluetooth.AppLog;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class ModulesDbHelper extends SQLiteAssetHelper {
    private Context context;


    public ModulesDbHelper(Context context) {
        // Raising this number is what triggers onUpgrade. While it is 2, only case 1 below is
        // reached.
        super(context, "opldb.db", null, 2);
        this.context = context;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        AppLog.error("ModulesDBOH Upgread", "onUpgrade() oldVersion= "+oldVersion+", newVersion = "+newVersion);

        // Case N holds the scripts from version N to N+1, so an upgrade from 1 to 2 runs case 1
        // only. Cases run in ascending order, so later ones may rely on tables made earlier.
        for (int currentVersion = oldVersion; currentVersion < newVersion; currentVersion++) {
            AppLog.error("onUpgrade", String.format("%s %d", "From", currentVersion));

            switch (currentVersion){
                case 1:
                    AppLog.error("onUpgrade", "Scripts for 1->2 BEGIN");

                    // BrandID 118 is given explicitly because brandModels row 13 below points at
                    // it.
                    db.execSQL("INSERT INTO `brand` (BrandID,WMI,name,cons,diag,pattern_from,pattern_len) VALUES  " +
                            "(118,'','GM','GM','GM','','');");


                    db.execSQL("INSERT INTO `brand` (WMI,name,cons,diag,pattern_from,pattern_len) VALUES  " +
                            "('KL1','Chevrolet','GM','GM','','');");

                    // Brands with WMI 1GC get cons and diag set to 'GM'; getDtcDescription matches
                    // brands on cons.
                    db.execSQL("UPDATE `brand` SET `cons` = 'GM', `diag` = 'GM' where brand.WMI = '1GC';");

                    // Dropping first lets the CREATE replace a table that the asset database
                    // already holds instead of failing on it.
                    db.execSQL("DROP TABLE IF EXISTS `brandModels` ;");
                    db.execSQL("CREATE TABLE `brandModels` (\n" +
                            "\t`modelID`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,\n" +
                            "\t`brandID`\tINTEGER NOT NULL,\n" +
                            "\t`ModelName`\tTEXT NOT NULL\n" +
                            ");");

                    // The line starting with -- is an SQL comment that runs to its newline, so
                    // models 4 to 7 are not inserted. Ids 1–3, 8–9 and 12 go to brandID 1, ids
                    // 10–11 to 31 and id 13 to 118, and getBrands lists a brand only when it has
                    // rows here.
                    db.execSQL("INSERT INTO `brandModels` (modelID,brandID,ModelName) VALUES  \n" +
                            "(1,1,'Insignia'),  (2,1,'Astra-J'),  (3,1,'Zafira-C'),  \n" +
                            "--(4,1,'Combo-D'),(5,1,'Mokka'), (6,1,'Antara'),(7,1,'Meriva-B'), \n" +
                            " (8,1,'Vectra-C'), (9,1,'Astra-H'), (12,1,'Zafira-B'), \n" +
                            " (10,31,'Orlando'),  (11,31,'Cruze'),  \n" +
                            " (13,118,'All Others');");

                    db.execSQL("DROP TABLE IF EXISTS `moduleAdresses`;");
                    db.execSQL("CREATE TABLE `moduleAdresses` (\n" +
                            "\t`moduleID` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,\n" +
                            "\t`moduleType` INTEGER NOT NULL,\n" +
                            "\t`moduleAddress` INTEGER NOT NULL\n" +
                            ");");

                    // getModuleInfo reads moduleAddress and moduleType for each module; for
                    // example, module 1 gives address 2024 with type 1.
                    db.execSQL("INSERT INTO `moduleAdresses` (`moduleID`, `moduleType`, `moduleAddress`) " +
                            "VALUES (1,1,2024), (2,2,2026), (3,2,2025), (4,7,1601), (5,4,1603); ");

                    db.execSQL("DROP TABLE IF EXISTS `modelsModuleAdresses` ;");
                    db.execSQL("CREATE TABLE `modelsModuleAdresses` (" +
                            "\t`modelID`\tINTEGER NOT NULL," +
                            "\t`moduleID`\tINTEGER NOT NULL);");


                    // Each row links one model to one module, so Insignia (model 1) gets modules
                    // 1, 2, 4 and 5, and getModuleInfo returns addresses 2024, 2026, 1601 and
                    // 1603.
                    db.execSQL("INSERT INTO `modelsModuleAdresses` (`modelID`, `moduleID`) " +
                            "VALUES (1, 1), (1, 2), (1, 4),(1,5), " +
                            "(2, 1), (2, 2), (2, 4), (2, 5), " +
                            "(3, 1), (3, 2), (3, 4), (3,5);");

                    db.execSQL("INSERT INTO `modelsModuleAdresses` (`modelID`, `moduleID`) " +
                            "VALUES (10, 1), (10, 2), (10, 4), (10,5), " +
                            "(11, 1), (11, 2), (11, 4),(11,5);");

                    // Models 8, 9 and 12 take module 3 (address 2025) in place of module 2 and get
                    // no module 5.
                    db.execSQL("INSERT INTO `modelsModuleAdresses` (`modelID`, `moduleID`) " +
                            "VALUES (8, 1), (8, 3), (8, 4), " +
                            "(9, 1), (9, 3), (9, 4), (12, 1), (12, 3), (12, 4);");

                    // 'All Others' under brand 118 gets module 1 alone.
                    db.execSQL("INSERT INTO `modelsModuleAdresses` (`modelID`, `moduleID`) " +
                            "VALUES (13, 1);");


                    break;
                case 2:
                    AppLog.error("onUpgrade", "Scripts for 2->3 BEGIN");

                    db.execSQL("DROP TABLE IF EXISTS `modulesParams` ;");
                    db.execSQL("CREATE TABLE `modulesParams` ( \n" +
                            "    `ParamID`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, \n" +
                            "    `moduleID`\tINTEGER NOT NULL,\n" +
                            "    `ModuleParam`\tTEXT NOT NULL );");

                    // This second DROP and CREATE replace the table made just above, so
                    // modulesParams ends with only ParamID and RequestID columns.
                    db.execSQL("DROP TABLE IF EXISTS `modulesParams`;");
                    db.execSQL("CREATE TABLE `modulesParams` (\n" +
                            "    `ParamID`  INTEGER NOT NULL,\n" +
                            "    `RequestID`   INTEGER NOT NULL);");

                    db.execSQL("DROP TABLE IF EXISTS `modulesParamsRequests` ;");
                    db.execSQL("CREATE TABLE `modulesParamsRequests` ( \n" +
                            "`RequestID` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, \n" +
                            "`RequestType` INTEGER NOT NULL, \n" +
                            "`Type` INTEGER NOT NULL, \n" +
                            "`Mode` INTEGER NOT NULL, \n" +
                            "`Request`  TEXT NOT NULL, \n" +
                            "`Units` TEXT NOT NULL, \n" +
                            "`Formula` TEXT NOT NULL );");

                    AppLog.error("onUpgrade", "Scripts for 2->3 END");
                    break;
                case 3:
                    AppLog.error("onUpgrade", "Scripts for ->3 BEGIN");
                    // Adds brand rows for more WMI prefixes, which the WMI comparison in
                    // getVehicleData can then match; pattern_from and pattern_len are left empty.
                    db.execSQL("INSERT INTO `brand` (WMI,name,cons,diag,pattern_from,pattern_len) VALUES  \n" +
                            "('1G0','Opel','GM','GM','',''),\n" +
                            "('1G1','Chevrolet','GM','GM','',''),\n" +
                            "('3G1','Chevrolet','GM','GM','',''),\n" +
                            "('1GN','Chevrolet','GM','GM','',''),\n" +
                            "('2GN','Chevrolet','GM','GM','',''),\n" +
                            "('3GN','Chevrolet','GM','GM','',''),\n" +
                            "('KL7','Chevrolet','GM','GM','',''),\n" +
                            "('KL8','Chevrolet','GM','GM','',''),\n" +
                            "('1G6','Cadillac','GM','GM','',''),\n" +
                            "('2G6','Cadillac','GM','GM','',''),\n" +
                            "('1GY','Cadillac','GM','GM','',''),\n" +
                            "('W04','Buick','GM','GM','',''),\n" +
                            "('KL4','Buick','GM','GM','',''),\n" +
                            "('2G4','Buick','GM','GM','',''),\n" +
                            "('5GA','Buick','GM','GM','',''),\n" +
                            "('1G4','Buick','GM','GM','','')\n" +
                            ";");

                    AppLog.error("onUpgrade", "Scripts for ->3 END");
                    break;
                default:
                    break;
            }
        }

    }



}
