/*
 * Reads a SQLite database of trouble codes, VIN decoding rules and module addresses through one
 * shared instance. getInstance builds the single object around a ModulesDbHelper. open must then
 * set the database handle that every query method reads, and close releases it. Each lookup runs a
 * raw query, walks its cursor from the first row and closes it before returning, filling plain
 * strings and lists or the nested DtcInfo and VehicleInfo holders. getVehicleData is the
 * multi-stage path: it matches the VIN to parameter rows, cuts a key out of the VIN for each
 * parameter, resolves each key to a value and then adds a model year.
 */
package com.garnetia.opldtcreader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garnetia.bluetooth.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DtcDbAccess {
    /**
     * Created once by getInstance and kept for the life of the process; close does not reset it.
     */
    private static DtcDbAccess instance;
    private SQLiteOpenHelper helper;
    /**
     * Null until open succeeds, and every query method uses it directly, so open must be called
     * before any lookup.
     */
    private SQLiteDatabase database;
    private String logTag = "DTCDbAccess";
    /**
     * Kept so getModuleInfo can hand it to each ModuleInfo it builds.
     */
    private Context context;

    private DtcDbAccess(Context context){
        this.helper = new ModulesDbHelper(context);
        this.context = context;

    }

    /**
     * Only the context from the first call is used; once instance is set, later arguments are
     * ignored.
     */
    public static DtcDbAccess getInstance(Context context){
        if( instance == null ){
            instance = new DtcDbAccess(context);
        }
        return instance;
    }

    /**
     * Returns true only when the first getWritableDatabase call succeeds. If that call throws, it
     * is made once more outside any try, so a second failure reaches the caller and a success
     * still returns false.
     */
    public Boolean open() {
        Boolean answer = false;
        try {
            database = helper.getWritableDatabase();
            answer = true;
        } catch (Exception e) {
            database = helper.getWritableDatabase();
        }
        return answer;
    }

    /**
     * Returns the filled DtcInfo for the first matching row, or null when the brand and hex code
     * match nothing. Because the code is compared with LIKE, % and _ in hexCode act as wildcards
     * and ASCII letters match regardless of case.
     */
    public DtcInfo getDtcInfo(int brandId, String hexCode){
        DtcInfo result = null;
        DtcInfo dtcInfo = new DtcInfo(brandId, hexCode);
        String query = dtcInfo.buildQuery();

        Cursor cursor = database.rawQuery(query, new String[]{ String.valueOf(dtcInfo.hexCode) });
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            dtcInfo.setCategoryResource(cursor.getString(cursor.getColumnIndex("dtcCategoryResource")));
            dtcInfo.setCategoryName(cursor.getString(cursor.getColumnIndex("dtcCategoryName")));

            dtcInfo.setResource(cursor.getString(cursor.getColumnIndex("dtcResource")));
            dtcInfo.setTypeDesc(cursor.getString(cursor.getColumnIndex("dtcTypeDesc")));
            result = dtcInfo;
        }
        cursor.close();

        return result;
    }

    /**
     * Holds the lookup key plus the four texts read back from the joined category and type rows;
     * each text stays an empty string until a setter runs.
     */
    class DtcInfo{
        private int brandId = 0;
        private String hexCode = "";

        private String categoryResource = "";
        private String categoryName = "";
        private String resource = "";
        private String typeDesc = "";

        public DtcInfo(int brandId, String hexCode){
            this.brandId = brandId;
            this.hexCode = hexCode;
        }

        // The hex code is bound as the single query argument
        public String buildQuery(){
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("SELECT  C.dtcCategoryName, C.dtcCategoryResource, ");
            queryBuilder.append("T.dtcTypeDesc, T.dtcResource FROM dtcCategory C INNER JOIN dtcType T ");
            queryBuilder.append("ON C.dtcCategoryID = T.dtcCategoryID ");
            queryBuilder.append("WHERE T.dtcTypeHex LIKE ");
            queryBuilder.append("? ");
            // The brand id goes into the SQL text as a number, so brandId 5 yields "AND C.BrandID
            // = 5".
            queryBuilder.append("AND C.BrandID = "+this.brandId);

            return queryBuilder.toString();
        }

        public String getCategoryResource() {
            return categoryResource;
        }

        public void setCategoryResource(String categoryResource) {
            this.categoryResource = categoryResource;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public void setCategoryName(String categoryName) {
            this.categoryName = categoryName;
        }

        public String getResource() {
            return resource;
        }

        public void setResource(String resource) {
            this.resource = resource;
        }

        public String getTypeDesc() {
            return typeDesc;
        }

        public void setTypeDesc(String typeDesc) {
            this.typeDesc = typeDesc;
        }
    }



    /**
     * brand and diagnostic hold the values from the last row read, while params keeps one entry
     * per decoded parameter plus any model year.
     */
    class VehicleInfo {
        String brand;
        String diagnostic;
        String label = "";

        ArrayList<ParamInfo> params = new ArrayList<>();

        public VehicleInfo(){
        }

        /**
         * Overwrites brand on every call, so a later addModelYear uses the most recently added
         * brand.
         */
        public void addParam(String brand, String name, int id){

            this.brand = brand;

            params.add(new ParamInfo(brand, name, id));
        }

        /**
         * Stores the value directly with no ParamID, so paramId stays 0; brand must already be set
         * or the entry carries null.
         */
        public void addModelYear(String modelYear){
            params.add(new ParamInfo(this.brand, "modelyear", modelYear));
        }

        /**
         * The id constructor makes an entry whose key and value getVehicleData fills in later, and
         * the value constructor makes a finished entry.
         */
        class ParamInfo{
            String brand;
            String paramName;
            int paramId;
            String paramKey = "";
            String paramValue;

            public ParamInfo(String brand, String paramName, int paramId){
                this.brand = brand;
                this.paramName = paramName;
                this.paramId = paramId;
            }

            public ParamInfo(String brand, String paramName, String paramValue){
                this.brand = brand;
                this.paramName = paramName;
                this.paramValue = paramValue;
            }
        }
    }

    /**
     * On the pattern path vin needs at least 10 characters, since the model year lookup takes
     * index 9. With no matching rows at all, the result has no params and a null brand.
     */
    public VehicleInfo getVehicleData(String vin){
        VehicleInfo vehicleInfo = new VehicleInfo();

        // SQLite SUBSTR is 1-based, so SUBSTR(?,1,3) is the first three VIN characters (the WMI),
        // and pattern_from acts as a 0-based offset: pattern_from 3 with pattern_len 5 compares
        // characters 4 to 8.
        String query =
                "SELECT distinct p.Brand, pp.ParamID, pp.name, b.diag FROM brand b\n" +
                        "INNER JOIN vindecode v ON b.BrandID = v.BrandID\n" +
                        "INNER JOIN vindecodePatterns p ON v.vindecodeID = p.vindecodeID\n" +
                        "INNER JOIN vindecodePatternsParams pp ON p.PatternID = pp.PatternID\n" +
                        "WHERE \n" +
                        "\tb.WMI = SUBSTR(?,1,3) AND\n" +
                        "\tV.Pattern = SUBSTR(?, b.pattern_from+1, pattern_len)";
        // The VIN is bound twice because each ? placeholder takes its own argument.
        Cursor cursor = database.rawQuery(query, new String[]{ String.valueOf(vin), String.valueOf(vin) });
        AppLog.error(logTag, "selectVehicleData(), STEP 1 - get params values");
        AppLog.error(logTag, "query: "+query);
        AppLog.error(logTag, "count: "+cursor.getCount());

        if(cursor.getCount() <= 0){
            // No VIN pattern matched: fall back to the brand by WMI and the model year
            String querySimple =
                    "SELECT DISTINCT b.name  AS Brand, p.ParamValue FROM brand b\n" +
                            "LEFT JOIN brandparams p\n" +
                            " WHERE b.WMI = SUBSTR(?,1,3)\n" +
                            " AND p.ParamName = 'modelyear' AND p.ParamKey = SUBSTR(?,10,1)";
            Cursor cursorSimple = database.rawQuery(querySimple, new String[]{ String.valueOf(vin), String.valueOf(vin) });
            AppLog.error(logTag, "query: "+querySimple);
            AppLog.error(logTag, "count: "+cursorSimple.getCount());
            cursorSimple.moveToFirst();
            if(cursorSimple.getCount() > 0) {
                // brand is set before addModelYear so the model year entry carries it; diagnostic
                // stays null on this path.
                vehicleInfo.brand = cursorSimple.getString(cursorSimple.getColumnIndex("Brand"));
                vehicleInfo.addModelYear(cursorSimple.getString(cursorSimple.getColumnIndex("ParamValue")));
            }
            cursorSimple.close();
        } else {
            cursor.moveToFirst();
            // A do-while is used because count is above zero here, so the first row exists.
            do {
                vehicleInfo.diagnostic = cursor.getString(cursor.getColumnIndex("diag"));
                vehicleInfo.addParam(cursor.getString(cursor.getColumnIndex("Brand")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getInt(cursor.getColumnIndex("ParamID")));
                AppLog.error(logTag,"Param: "+cursor.getString(cursor.getColumnIndex("name")) );
            } while (cursor.moveToNext());


            for (VehicleInfo.ParamInfo paramInfo : vehicleInfo.params) {
                AppLog.error(logTag, "Get Pattern for: "+vehicleInfo.brand+", param: "+paramInfo.paramName);
                String queryParamsKeys = "SELECT * FROM vindecodePatternsParamsVinChar vc WHERE vc.ParamID = " + paramInfo.paramId;
                Cursor cursor1 = database.rawQuery(queryParamsKeys, null);
                AppLog.error(logTag, "selectVehicleData(), STEP 2 - get params patterns");
                AppLog.error(logTag, "query: "+queryParamsKeys);
                AppLog.error(logTag, "count: "+cursor1.getCount());
                cursor1.moveToFirst();

                if(cursor1.getCount() > 0){
                    do{
                        // Rows with a null charfrom or charlen add nothing to the key.
                        if((!cursor1.isNull(cursor1.getColumnIndex("charfrom"))) &&
                                (!cursor1.isNull(cursor1.getColumnIndex("charlen")))) {
                            // Java substring is 0-based and end-exclusive, so rows (3,2) then
                            // (7,1) take the characters at indexes 3, 4 and 7 and join them, in
                            // cursor order, into a three-character key. A range past the VIN's end
                            // throws StringIndexOutOfBoundsException.
                            paramInfo.paramKey += vin.substring(cursor1.getInt(cursor1.getColumnIndex("charfrom")),
                                    cursor1.getInt(cursor1.getColumnIndex("charfrom")) + cursor1.getInt(cursor1.getColumnIndex("charlen")));
                        }
                    }while(cursor1.moveToNext());
                }
                cursor1.close();

                // Resolves the built key by brand name, parameter name and key. Only the first
                // row's value is taken, and paramValue stays as it was when nothing matches or
                // ParamValue is null.
                String querySelectValue =
                        "select p.* from brandparams p, brand b "+
                        "WHERE b.BrandID = p.BrandID AND b.name = ? "+
                        "AND p.ParamName = ? AND p.ParamKey = ?";
                Cursor cursor2 = database.rawQuery(querySelectValue, new String[]{
                        String.valueOf(paramInfo.brand), String.valueOf(paramInfo.paramName), String.valueOf(paramInfo.paramKey) });
                AppLog.error(logTag, "selectVehicleData(), STEP 2 - get params patterns");
                AppLog.error(logTag, "query: "+querySelectValue);
                AppLog.error(logTag, "count: "+cursor2.getCount());
                cursor2.moveToFirst();
                if(cursor2.getCount() > 0){
                    if(!cursor2.isNull(cursor2.getColumnIndex("ParamValue"))) {
                        paramInfo.paramValue = cursor2.getString(cursor2.getColumnIndex("ParamValue"));
                    }
                }
                cursor2.close();
                AppLog.error(logTag, paramInfo.paramName +": "+paramInfo.paramKey+", value: "+paramInfo.paramValue );
            }

            // On this path the model year comes from the BrandID 0 rows, keyed by the character at
            // index 9, the same tenth character the fallback query uses.
            String querySimple =
                    "SELECT  p.* FROM brandparams p WHERE BrandID = 0 "+
                            "AND p.ParamName = 'modelyear' AND p.ParamKey = ?";
            Cursor cursorSimple = database.rawQuery(querySimple, new String[]{ vin.substring(9,10) });
            AppLog.error(logTag, "selectVehicleData(), STEP 2 - get params patterns");
            AppLog.error(logTag, "query: "+querySimple);
            AppLog.error(logTag, "count: "+cursorSimple.getCount());
            cursorSimple.moveToFirst();
            if(cursorSimple.getCount() > 0) {
                vehicleInfo.addModelYear(cursorSimple.getString(cursorSimple.getColumnIndex("ParamValue")));
            }
            cursorSimple.close();

        }
        // Closed here so the first cursor is released on both paths.
        cursor.close();


        return vehicleInfo;
    }

    /**
     * Leaves the singleton in place; open must be called again before further queries.
     */
    public void close(){
        if (database != null){
            database.close();
        }
    }

    /**
     * Brands are matched on the cons column, not on name. Returns null when nothing matches;
     * otherwise it returns every matching description, each followed by a newline, so two rows
     * give "a\nb\n". Rows for the 'default' language and for the device's language are both
     * included.
     */
    public String getDtcDescription(String brandName, String dtcCode){

        String query = "SELECT desc FROM dtcDesc, dtcCodes, brand WHERE " +
                "dtcDesc.DTCCodeID = dtcCodes.DTCCodeID AND " +
                "dtcCodes.BrandID = brand.BrandID AND " +
                "brand.cons = ? AND " +
                "dtcCodes.DTCCode = ? AND " +
                "(dtcDesc.langCode = 'default' OR dtcDesc.langCode = '"+Locale.getDefault().getLanguage()+"')";
        AppLog.error(logTag, query);
        Cursor cursor = database.rawQuery(query, new String[]{ String.valueOf(brandName), String.valueOf(dtcCode) });
        cursor.moveToFirst();
        String answer = "";
        if(cursor.getCount() <= 0){
            answer = null;
        }else if (cursor.getCount() > 0){
            do {
                answer += cursor.getString(cursor.getColumnIndex("desc")) + "\n";
            }while (cursor.moveToNext());
        }
        cursor.close();
        return answer;
    }


    /**
     * Lists only brands that have at least one brandModels row, one entry per matching brand row.
     */
    public List<String> getBrands(){
        String query = "SELECT name FROM brand\n" +
                "where (select count(*) from brandModels where brandModels.brandID = brand.BrandID) > 0;";

        List<String> brands = new ArrayList<>();

        AppLog.error(logTag, query);
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        if(cursor.getCount() > 0){
            do {
                AppLog.error(logTag, "brand: " + cursor.getString(cursor.getColumnIndex("name")));
                brands.add(cursor.getString(cursor.getColumnIndex("name")));
            }while (cursor.moveToNext());
        }
        cursor.close();
        return brands;
    }

    /**
     * Matches the brand by name and returns its model names sorted by ModelName, or an empty list
     * when there are none.
     */
    public List<String> getModels(String brand){
        List<String> models = new ArrayList<>();
        String query = "SELECT brandModels.ModelName from brandModels, brand\n" +
                "where brandModels.brandID = brand.BrandID AND " +
                "brand.name = ?\n" +
                "order by ModelName";
        AppLog.error(logTag, "getModels() "+ query);
        Cursor cursor = database.rawQuery(query, new String[]{ String.valueOf(brand) });
        cursor.moveToFirst();
        if(cursor.getCount() > 0) {
            do {
                AppLog.error(logTag, "ModelName: " + cursor.getString(cursor.getColumnIndex("ModelName")));
                models.add(cursor.getString(cursor.getColumnIndex("ModelName")));
            }while (cursor.moveToNext());
        }
        cursor.close();
        return models;
    }

    /**
     * Brand and model are always set on the result; modules are added only when the pair has rows,
     * so an unknown model returns one with none added.
     */
    public ModuleInfo getModuleInfo(String brand, String model){

        ModuleInfo moduleInfo = new ModuleInfo("GM", context);
        moduleInfo.setBrand(brand);
        moduleInfo.setModel(model);
        String query =
                "SELECT moduleAdresses.moduleAddress, moduleAdresses.moduleType FROM moduleAdresses\n" +
                "INNER JOIN modelsModuleAdresses on moduleAdresses.moduleID = modelsModuleAdresses.moduleID\n" +
                "INNER JOIN brandModels on modelsModuleAdresses.modelID = brandModels.modelID\n" +
                "INNER JOIN brand on brandModels.brandID = brand.BrandID\n" +
                "WHERE brand.name = ? AND brandModels.ModelName = ?";
        AppLog.error(logTag, "getModels() "+ query);
        Cursor cursor = database.rawQuery(query, new String[]{ String.valueOf(brand), String.valueOf(model) });

        // Here moveToFirst follows the count check, so an empty cursor is never moved.
        if (cursor.getCount() > 0){
            cursor.moveToFirst();
            do{
                moduleInfo.addModule(cursor.getInt(cursor.getColumnIndex("moduleAddress")),
                        cursor.getInt(cursor.getColumnIndex("moduleType")));
            }while (cursor.moveToNext());

            // Reads back the map from getModules, logging each module address with the type stored
            // under it.
            for(int moduleAddress : moduleInfo.getModules().keySet()){
                AppLog.error(logTag, "moduleAddress: "+moduleAddress+", moduleType: "+moduleInfo.getModules().get(moduleAddress));
            }
        }
        cursor.close();


        return moduleInfo;
    }

}
