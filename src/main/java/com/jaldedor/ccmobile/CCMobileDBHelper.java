/*
 * Keeps the device's local SQLite store for a driver's orders, packages, order and package
 * statuses, GPS snapshots, login and settings, and moves that data to and from the server's
 * pipe-delimited XML. Orders and their packages arrive through InsertOrdersFromServer. Driver
 * actions such as accept, pick up, deliver and reject change Orders.OrderStatus and append a row
 * to OrderStatus, which acts as an outgoing queue. SendorderStatusesToServer turns that queue and
 * the Snaphots table into one XML string and also returns key lists in the forms that
 * DeleteOrderStatus2 and DeleteSnapshotList take. Every method works on the SQLiteDatabase the
 * caller passes in, so the caller decides whether the database is open and whether a transaction
 * is used.
 */
package com.jaldedor.ccmobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The helper keeps no per-call state: the only fields are constants, and every public method takes
 * the database handle from its caller.
 */
public class CCMobileDBHelper extends SQLiteOpenHelper {

    /**
     * Log tag used only by the GetLastOrderStatus logging in InsertOrdersFromServer; the other log
     * calls pass the same text as a literal.
     */
    private static final String LogTAG = "ccMobile";

    // DB Specific Information
    private static final String DATABASE_NAME = "ccmobile.db";
    /**
     * Any change to this number makes SQLiteOpenHelper call onUpgrade on existing installs, and
     * onUpgrade drops every table, so all stored orders, statuses and snapshots are lost.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Table names shared by the DDL and most queries. Some raw SQL spells the names out instead
     * ("Orders", "OrderPackages", "Snaphots"), so renaming a constant also means editing those
     * strings.
     */
    public interface Tables {
        // Local Table Names
        String LOG_TABLE_NAME = "Log";
        String LOGIN_TABLE_NAME = "Login";
        String ORDERS_TABLE_NAME = "Orders";
        String ORDERS_VIEW_NAME = "OrderListView";
        String ORDERPACKAGES_TABLE_NAME = "OrderPackages";
        String ORDERSTATUS_TABLE_NAME = "OrderStatus";
        String PACKAGESTATUS_TABLE_NAME = "PackageStatus";
        String PACKAGETYPES_TABLE_NAME = "PackageTypes";
        /**
         * The value is spelled "Snaphots", and getPreviousGPS queries that literal name, so the
         * two must stay identical.
         */
        String SNAPSHOTS_TABLE_NAME = "Snaphots";
        String SETTINGS_TABLE_NAME = "DeviceSettings";
    }

    /**
     * Opens or creates the ccmobile.db file at schema version 2. The database is only created when
     * getReadableDatabase or getWritableDatabase is first called, and onCreate or onUpgrade runs
     * at that point.
     */
    public CCMobileDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new database gets every table from CreateTables, the same routine that ClearDB and
        // onUpgrade run after their drops.
        CreateTables(db);
    }

    /**
     * Every statement uses IF NOT EXISTS, so running this over tables that already exist leaves
     * them and their rows as they are. A changed column list therefore only takes effect after the
     * table has been dropped.
     */
    private void CreateTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.LOG_TABLE_NAME + " (_id integer primary key autoincrement, " +
                "TimeStamp TIMESTAMP not null, " +
                "operation text not null, " +
                "message text not null) ");
        
        // LoginInsert empties this table before each insert, so it holds at most one driver row.
        // Mode is 1 or 2, as chosen in LoginInsert.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.LOGIN_TABLE_NAME + " (DriverNo text not null, " +
                "DriverName text not null," +
                "Password text not null, " +
                "AllowTransfer BOOLEAN not null," +
                "AllowReject BOOLEAN not null, " +
                "AllowWaiting BOOLEAN not null," +
                "AllowPackageAdd BOOLEAN not null, " +
                "RequireWaybill BOOLEAN not null," +
                "ScanOnPickup BOOLEAN not null, " +
                "ScanOnDelivery BOOLEAN not null, " +
                "Mode INTEGER not null) ");

        // The autoincrement id records insertion order. getPreviousGPS takes the highest id as the
        // newest fix, and SendorderStatusesToServer sends rows in id order.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.SNAPSHOTS_TABLE_NAME + " (id INTEGER primary key autoincrement," +
                "latitude FLOAT not null, " +
                "longitude FLOAT not null," +
                "speed INTEGER not null, " +
                "direction INTEGER not null," +
                "timestamp TIMESTAMP not null, " +
                "satellites INTEGER not null," +
                "distance FLOAT not null, " +
                "HDOP FLOAT not null)");

        // OrderNo is the primary key, so the INSERT OR REPLACE in InsertOrdersFromServer replaces
        // the whole row. Columns left out of that insert fall back to NULL, or to 999 for
        // SortOrder. OrderStatus holds the codes set by the action methods: 1 pending, 2 accepted,
        // 4 picked up, 5 delivered, 8 rejected.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.ORDERS_TABLE_NAME + " (OrderNo INTEGER primary key," +
                "OrderStatus INTEGER not null, " +
                "SortOrder INTEGER DEFAULT 999 not null," +
                "PickupCompanyName TEXT not null, " +
                "PickupContact TEXT not null," +
                "PickupStreet TEXT not null, " +
                "PickupCity TEXT not null," +
                "PickupClose TEXT not null, " +
                "DeliveryCompanyName TEXT not null," +
                "DeliveryContact TEXT not null, " +
                "DeliveryStreet TEXT not null," +
                "DeliveryCity TEXT not null, " +
                "DeliveryClose TEXT not null," +
                "PickupTime TIMESTAMP not null, " +
                "DeliveryTime TIMESTAMP not null," +
                "Instructions TEXT not null, " +
                "WaybillNumber TEXT not null," +
                "CODAmount DECIMAL not null, " +
                "Service TEXT not null," +
                "NotificationStatus INTEGER not null, " +
                "Reference text not null," +
                "CustomScan TEXT, " +
                "ReceivedFromEnsenda BOOLEAN," +
                "CustomField1 TEXT, " +
                "CustomField2 TEXT," +
                "ClientCustomField1 TEXT, " +
                "ClientCustomField2 TEXT," +
                "AccountNumber TEXT, " +
                "AccountName TEXT)");


        // Rebuilt in full by PackageTypesInsert. SortOrder drives the order of the list returned
        // by GetPackageTypes.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.PACKAGETYPES_TABLE_NAME + " (PackageTypeID INTEGER primary key," +
                "Description TEXT, " +
                "StdWidth INTEGER," +
                "StdHeight INTEGER, " +
                "StdLength INTEGER," +
                "StdWeight INTEGER, " +
                "SortOrder INTEGER)");

        // PackageID is the only key, so a package ID that repeats under another order replaces the
        // earlier row. ManualPackage receives the text 'true' from InsertIntoOrderPackages and
        // 'false' from the server import, and RemovePackagesOnSyncRemovedFromOrder uses it to keep
        // manually added rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.ORDERPACKAGES_TABLE_NAME + " (PackageID FLOAT primary key," +
                "PackageTypeID INTEGER not null, " +
                "Weight REAL not null," +
                "Length REAL not null, " +
                "Width REAL not null," +
                "Height REAL not null, " +
                "PieceNo INTEGER not null," +
                "PackageTypeName TEXT not null, " +
                "OrderNo INTEGER not null," +
                "Barcode TEXT, " +
                "ManualPackage BOOLEAN DEFAULT '0' not null)");


        // No key: each driver action appends one row, so one order can have several rows with
        // different StatusID values. Rows stay until DeleteOrderStatus, DeleteOrderStatus2,
        // ClearDB or onUpgrade removes them.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.ORDERSTATUS_TABLE_NAME + " (OrderNo INTEGER not null, " +
                "StatusID INTEGER not null," +
                "WaybillNumber TEXT not null, " +
                "POD TEXT not null," +
                "Signature TEXT not null, " +
                "Scanned BOOLEAN not null," +
                "StatusDate TIMESTAMP not null, " +
                "HasPackageStatuses BOOLEAN," +
                "Latitude FLOAT, " +
                "Longitude FLOAT)");

        // Keyed by PackageID, so InsertIntoPackageStatus keeps one status per package and
        // overwrites it on each call. Package lists join to this table on OrderNo, PieceNo and
        // PackageTypeID, not on PackageID.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.PACKAGESTATUS_TABLE_NAME + " (PackageID FLOAT primary key," +
                "OrderNo INTEGER not null, " +
                "OrderStatusID INTEGER not null," +
                "PieceNo INTEGER not null, " +
                "Scanned BOOLEAN not null," +
                "Exception INTEGER not null, " +
                "Condition INTEGER not null," +
                "Barcode TEXT not null," +
                "PackageTypeID INTEGER," +
                "Width INTEGER, " +
                "Height INTEGER, " +
                "Length INTEGER, " +
                "Weight INTEGER)");

        // Like Login, LoginInsert empties this table before writing, so it holds at most one
        // settings row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.SETTINGS_TABLE_NAME + " (ClientID INTEGER not null, " +
                "GPSInterval INTEGER not null," +
                "GPSDistance INTEGER not null, " +
                "GPSDirection INTEGER not null," +
                "TransmitInterval INTEGER not null, " +
                "ScanOnPickup BOOLEAN not null," +
                "ScanOnDelivery BOOLEAN not null, " +
                "SecondaryScanDisplay BOOLEAN not null," +
                "ServerDateTime TIMESTAMP, " +
                "ScanPackages BOOLEAN not null)");

    }

    /**
     * Drops and recreates every table, which gives the same empty schema that a new install gets.
     * All orders, statuses, snapshots and log rows are lost.
     */
    public void ClearDB(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.LOG_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.LOGIN_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.ORDERS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.ORDERPACKAGES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.ORDERSTATUS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.PACKAGESTATUS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.PACKAGETYPES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SNAPSHOTS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SETTINGS_TABLE_NAME);
        CreateTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.LOG_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.LOGIN_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.ORDERS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.ORDERPACKAGES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.ORDERSTATUS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.PACKAGESTATUS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.PACKAGETYPES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SNAPSHOTS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SETTINGS_TABLE_NAME);
        CreateTables(db);
    }

    public void LogInsert(SQLiteDatabase db, String operation, String message) {
        // The timestamp uses the device's current time zone. The format gives zero-padded
        // year-month-day hour:minute:second text, so sorting it as text (as cursorSelectAll does)
        // is also chronological order.
        Time pickup = new Time(Time.getCurrentTimezone());
        pickup.setToNow();
        // String.valueOf turns a null operation or message into the text "null", so the not-null
        // columns never reject a row.
        db.execSQL("INSERT INTO " + Tables.LOG_TABLE_NAME + "('TimeStamp','operation', " + "'message') values (?, ?, ?)",
                new Object[]{pickup.format("%Y-%m-%d %H:%M:%S"), String.valueOf(operation), String.valueOf(message)});
    }

    public void LoginInsert(SQLiteDatabase db, String[] loginVars, String driverNo, String password, boolean previousLogin) {
        // The old login row is deleted first. If loginVars has fewer than 16 entries, the array
        // access below throws after this delete and the Login table is left empty.
        db.execSQL("DELETE FROM " + Tables.LOGIN_TABLE_NAME);

        //mode is whether we are in companion or standalone
        int mode;
        String[] nameCompanion = null;
        String DriverName;

        // The first entry may carry a second part after "~". For "Driver~X", the split gives two
        // parts, so DriverName is "Driver" and mode is 2. A plain "Driver" gives mode 1. "Driver~"
        // also gives mode 1, because split drops the trailing empty part.
        nameCompanion = loginVars[0].split("~");
        if (nameCompanion.length > 1) {
            DriverName = nameCompanion[0];
            mode = 2;
        } else {
            mode = 1;
            DriverName = nameCompanion[0];
        }

        // The order of loginVars is fixed by this mapping: [1] AllowTransfer, [2] AllowReject, [3]
        // AllowWaiting, [5] AllowPackageAdd, [4] RequireWaybill, [11] ScanOnPickup, [12]
        // ScanOnDelivery. Entries 4 and 5 are swapped compared with the column order.
        db.execSQL("INSERT INTO " + Tables.LOGIN_TABLE_NAME +
                " ('DriverNo', 'DriverName', 'Password', 'AllowTransfer', 'AllowReject', 'AllowWaiting', 'AllowPackageAdd', 'RequireWaybill', 'ScanOnPickup', 'ScanOnDelivery', 'Mode') VALUES " +
                "(?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{String.valueOf(driverNo), DriverName, String.valueOf(password), String.valueOf(loginVars[1]),
                        String.valueOf(loginVars[2]), String.valueOf(loginVars[3]), String.valueOf(loginVars[5]),
                        String.valueOf(loginVars[4]), String.valueOf(loginVars[11]), String.valueOf(loginVars[12]),
                        String.valueOf(mode)});

        // The settings row is replaced in the same call, so Login and DeviceSettings always come
        // from the same loginVars array.
        db.execSQL("DELETE FROM " + Tables.SETTINGS_TABLE_NAME);

        // loginVars[6] through [15] map in order to ClientID through ScanPackages. Entries 11 and
        // 12 are also written into the Login row.
        db.execSQL("INSERT INTO " + Tables.SETTINGS_TABLE_NAME +
                " ('ClientID', 'GPSInterval', 'GPSDistance', 'GPSDirection', 'TransmitInterval', 'ScanOnPickup', 'ScanOnDelivery', 'SecondaryScanDisplay', 'ServerDateTime', 'ScanPackages') VALUES " +
                "(?,?,?,?,?,?,?,?,?,?)",
                new Object[]{String.valueOf(loginVars[6]), String.valueOf(loginVars[7]), String.valueOf(loginVars[8]),
                        String.valueOf(loginVars[9]), String.valueOf(loginVars[10]), String.valueOf(loginVars[11]),
                        String.valueOf(loginVars[12]), String.valueOf(loginVars[13]), String.valueOf(loginVars[14]),
                        String.valueOf(loginVars[15])});
    }

    public void PackageTypesInsert(SQLiteDatabase db, String packageTypeXml) {
        // Input is records separated by ";" with fields separated by ",": id, description, width,
        // height, length, weight and an optional sort order. For
        // "1,Box,10,10,10,5,2;2,Bag,1,1,1,1", Box gets SortOrder 2 and Bag gets SortOrder 2, taken
        // from its id. A comma inside a description shifts every later field.
        String[] packageTypes = packageTypeXml.split(";");
        String[] packageType;

        // The table is emptied before parsing. A record with fewer than six fields, including the
        // single empty record that an empty input string gives, throws partway through and leaves
        // only the types inserted before it.
        db.execSQL("DELETE FROM " + Tables.PACKAGETYPES_TABLE_NAME);
        for (int i = 0; i < packageTypes.length; i++) {
            packageType = packageTypes[i].split(",");
            // More than six fields means a seventh field is present, and it is used as SortOrder.
            // Any fields after the seventh are ignored.
            if (packageType.length > 6) {
                db.execSQL("INSERT INTO " + Tables.PACKAGETYPES_TABLE_NAME +
                        " ('PackageTypeID', 'Description', 'StdWidth', 'StdHeight', 'StdLength', 'StdWeight', 'SortOrder') VALUES " +
                        "(?,?,?,?,?,?,?)",
                        new Object[]{packageType[0], packageType[1], packageType[2], packageType[3],
                                packageType[4], packageType[5], packageType[6]});
            } else {
                // without a sort order the package type id is used instead
                db.execSQL("INSERT INTO " + Tables.PACKAGETYPES_TABLE_NAME +
                        " ('PackageTypeID', 'Description', 'StdWidth', 'StdHeight', 'StdLength', 'StdWeight', 'SortOrder') VALUES " +
                        "(?,?,?,?,?,?,?)",
                        new Object[]{packageType[0], packageType[1], packageType[2], packageType[3],
                                packageType[4], packageType[5], packageType[0]});
            }
        }
    }

    public String[] GetDriverInfo(SQLiteDatabase db) {
        // With no login row both values stay empty, so the caller receives {"", ""} instead of an
        // exception.
        String DriverNo = "", Password = "";
        StringBuilder sql = new StringBuilder()
                .append("SELECT DriverNo,Password from " + Tables.LOGIN_TABLE_NAME + " ")
                .append("order by DriverNo DESC limit 1");

        // The ORDER BY and LIMIT pick one row, but LoginInsert never leaves more than one.
        Cursor c = db.rawQuery(sql.toString(), null);

        if (c != null && c.moveToFirst()) {
            DriverNo = c.getString(c.getColumnIndex("DriverNo"));
            Password = c.getString(c.getColumnIndex("Password"));
        }
        c.close();
        return new String[]{DriverNo, Password};
    }

    public Cursor GetPackageTypes(SQLiteDatabase db) {
        // The rowid is aliased _id because Android's CursorAdapter needs an _id column. Rows come
        // back in SortOrder order.
        return db.query(Tables.PACKAGETYPES_TABLE_NAME, new String[]{"rowid _id", "PackageTypeID", "Description", "StdWidth", "StdHeight", "StdLength", "StdWeight", "SortOrder"},
                null, null, null, null, "SortOrder");
    }

    public int GetPackageTypeByName(SQLiteDatabase db, String packageTypeName) {
        // The first match by description is used, and PackageTypeID ordering makes that the lowest
        // id when descriptions repeat.
        Cursor c = db.query(Tables.PACKAGETYPES_TABLE_NAME, new String[]{"PackageTypeID", "Description", "StdWidth", "StdHeight", "StdLength", "StdWeight"},
                "Description = ?", new String[]{String.valueOf(packageTypeName)}, null, null, "PackageTypeID");

        // If no type has this description, the cursor is empty and getInt throws, so callers must
        // pass a description that exists.
        c.moveToFirst();
        int packageType = c.getInt(c.getColumnIndex("PackageTypeID"));
        c.close();
        return packageType;
    }

    public Cursor cursorSelectOrdersMulti(SQLiteDatabase db, int OrderStatus) {
        // Lists every order with one status for display. "0 selected" adds a constant column for
        // the caller's selection state, and PackageCount is text built by a subquery, such as "3
        // pcs", or "0 pcs" for an order with no packages.
        return db.rawQuery("SELECT o.rowid _id,o.OrderNo OrderNo,o.OrderStatus,o.SortOrder," +
                        "o.PickupCompanyName PickupCompanyName," +
                        "o.PickupContact," +
                        "o.PickupStreet PickupStreet," +
                        "o.PickupCity," +
                        "o.PickupClose," +
                        "o.DeliveryCompanyName," +
                        "o.DeliveryContact," +
                        "o.DeliveryStreet," +
                        "o.DeliveryCity," +
                        "o.DeliveryClose," +
                        "o.PickupTime," +
                        "o.DeliveryTime," +
                        "o.Instructions," +
                        "o.WaybillNumber," +
                        "o.CODAmount," +
                        "o.Service," +
                        "o.NotificationStatus," +
                        "o.Reference," +
                        "o.CustomScan," +
                        "o.ReceivedFromEnsenda," +
                        "o.CustomField1," +
                        "o.CustomField2," +
                        "o.ClientCustomField1," +
                        "o.ClientCustomField2," +
                        "o.AccountNumber," +
                        "0 selected," +
                        "o.AccountName," +
                        "(Select Count(1) from OrderPackages p WHERE o.OrderNo=p.OrderNo) || ' pcs' PackageCount" +
                        " FROM Orders o" +
                        " WHERE o.OrderStatus=?" +
                        " ORDER BY o.SortOrder",
                new String[]{String.valueOf(OrderStatus)});
    }

    /**
     * Returns the whole Log table, oldest first, because LogInsert's timestamp text sorts
     * chronologically.
     */
    public Cursor cursorSelectAll(SQLiteDatabase db) {
        return db.query(Tables.LOG_TABLE_NAME, new String[]{"TimeStamp", "operation", "message"},
                null, null, null, null, "TimeStamp");
    }

    /**
     * Returns the single DeviceSettings row written by LoginInsert, or no rows before the first
     * login.
     */
    public Cursor getSettings(SQLiteDatabase db) {
        return db.query(Tables.SETTINGS_TABLE_NAME, new String[]{"ClientID", "GPSInterval", "GPSDistance", "GPSDirection",
                        "TransmitInterval", "ScanOnPickup", "ScanOnDelivery", "SecondaryScanDisplay", "ServerDateTime",
                        "ScanPackages"}, null, null, null, null,
                null);
    }

    /**
     * Returns the single Login row; the Mode column is not included.
     */
    public Cursor getDriverSettings(SQLiteDatabase db) {
        return db.query(Tables.LOGIN_TABLE_NAME, new String[]{"DriverNo", "DriverName", "Password",
                        "AllowTransfer", "AllowReject", "AllowWaiting", "AllowPackageAdd", "RequireWaybill", "ScanOnPickup", "ScanOnDelivery"}, null, null, null, null,
                null);
    }

    public Cursor GetOrderCounts(SQLiteDatabase db) {
        // Gives one row per status that has orders, with its count, ordered by status code; for
        // example (3, 1) and (1, 2) mean three pending orders and one accepted. Statuses with no
        // orders do not appear.
        return db.query(Tables.ORDERS_TABLE_NAME, new String[]{"Count(OrderStatus) Count", "OrderStatus"},
                null, null, "OrderStatus", null, "OrderStatus");
    }

    public Cursor cursorSelectOrders(SQLiteDatabase db, int OrderStatus, int sort, int order) {
        String sSortField;
        String sSortOrder;

        // Codes for the sort column: 2 pickup time, 3 delivery time, 4 order number, and any other
        // value the manual SortOrder. Only these fixed column names ever reach the SQL text.
        switch (sort) {
            case 2:
                sSortField = "o.PickupTime";
                break;
            case 3:
                sSortField = "o.DeliveryTime";
                break;
            case 4:
                sSortField = "o.OrderNo";
                break;
            default:
                sSortField = "o.SortOrder";
        }

        // Only 2 gives descending order; any other value gives ascending.
        if (order == 2) {
            sSortOrder = "DESC";
        } else {
            sSortOrder = "ASC";
        }

        // The chosen sort field is also returned as the SortBy column. PickupTime and DeliveryTime
        // are stored as text, so sorting by them compares text, not dates.
        return db.rawQuery("SELECT o.rowid _id,o.OrderNo OrderNo,o.OrderStatus,o.SortOrder," +
                        "o.PickupCompanyName PickupCompanyName," +
                        "o.PickupContact," +
                        "o.PickupStreet PickupStreet," +
                        "o.PickupCity," +
                        "o.PickupClose," +
                        "o.DeliveryCompanyName," +
                        "o.DeliveryContact," +
                        "o.DeliveryStreet," +
                        "o.DeliveryCity," +
                        "o.DeliveryClose," +
                        sSortField + " SortBy," +
                        "o.PickupTime," +
                        "o.DeliveryTime," +
                        "o.Instructions," +
                        "o.WaybillNumber," +
                        "o.CODAmount," +
                        "o.Service," +
                        "o.NotificationStatus," +
                        "o.Reference," +
                        "o.CustomScan," +
                        "o.ReceivedFromEnsenda," +
                        "o.CustomField1," +
                        "o.CustomField2," +
                        "o.ClientCustomField1," +
                        "o.ClientCustomField2," +
                        "o.AccountNumber," +
                        "o.AccountName," +
                        "(Select Count(1) from OrderPackages p WHERE o.OrderNo=p.OrderNo) || ' pcs' PackageCount" +
                        " FROM Orders o" +
                        " WHERE o.OrderStatus=?" +
                        " ORDER BY " + sSortField + " " + sSortOrder,
                new String[]{String.valueOf(OrderStatus)});
    }

    public Cursor GetOrderDetails(SQLiteDatabase db, String OrderNo) {
        // OrderNo is placed into the WHERE text without quotes, so it must be numeric text; an
        // empty value makes the SQL invalid and the query throws. InsertIntoOrderStatus relies on
        // this cursor for the current status and waybill.
        return db.query(Tables.ORDERS_TABLE_NAME,
                new String[]{"OrderNo", "OrderStatus", "SortOrder",
                        "PickupCompanyName", "PickupContact", "PickupStreet", "PickupCity", "PickupClose",
                        "DeliveryCompanyName", "DeliveryContact", "DeliveryStreet", "DeliveryCity", "DeliveryClose",
                        "PickupTime", "DeliveryTime", "Instructions", "WaybillNumber",
                        "CODAmount", "Service", "NotificationStatus", "Reference",
                        "CustomScan", "ReceivedFromEnsenda",
                        "CustomField1", "CustomField2",
                        "ClientCustomField1", "ClientCustomField2",
                        "AccountNumber", "AccountName"}, "OrderNo = " + OrderNo, null, null, null,
                "OrderNo");
    }

    /**
     * Lists only order numbers and statuses, sorted by order number.
     */
    public Cursor GetCurrentOrders(SQLiteDatabase db) {
        return db.query(Tables.ORDERS_TABLE_NAME,
                new String[]{"OrderNo", "OrderStatus"}, null, null, null, null,
                "OrderNo");
    }

    public Cursor GetPackageDetail(SQLiteDatabase db, String OrderNo, String PackageID) {
        db.query(Tables.ORDERPACKAGES_TABLE_NAME,
                new String[]{"PackageID", "PackageTypeID", "Weight", "Length",
                        "Width", "Height", "PieceNo", "PackageTypeName", "OrderNo",
                        "Barcode"},
                "OrderNo = " + OrderNo + " AND PackageID = " + PackageID, null, null, null, null).close();

        // Returns one package with its Exception and Condition values. A package with no
        // PackageStatus row gets 0 for both through IFNULL.
        return db.rawQuery("SELECT p.PackageID _id," +
                        "p.PackageID PackageID," +
                        "p.PackageTypeID PackageTypeID," +
                        "p.Weight Weight," +
                        "p.Length Length," +
                        "p.Width Width," +
                        "p.Height Height," +
                        "p.PieceNo PieceNo," +
                        "p.PackageTypeName PackageTypeName," +
                        "p.OrderNo OrderNo," +
                        "p.Barcode Barcode," +
                        "IFNULL(s.Exception,0) Exception, " +
                        "IFNULL(s.Condition,0) Condition " +
                        " FROM OrderPackages p LEFT OUTER JOIN PackageStatus s " +
                        " ON p.OrderNo=s.OrderNo AND p.PieceNo = s.PieceNo AND p.PackageTypeID=s.PackageTypeID" +
                        " WHERE p.OrderNo=?" +
                        " AND p.PackageID=?" +
                        " ORDER BY PieceNo",
                new String[]{String.valueOf(OrderNo), String.valueOf(PackageID)});
    }

    public Cursor GetOrderPackages(SQLiteDatabase db, String OrderNo) {
        // The LEFT OUTER JOIN keeps packages that have no status row, and IFNULL gives them 0 for
        // Exception, Condition and Scanned. Rows are grouped by type and then by piece number.
        return db.rawQuery("SELECT p.PackageID _id," +
                        "p.PackageID PackageID," +
                        "p.PackageTypeID PackageTypeID," +
                        "p.Weight Weight," +
                        "p.Length Length," +
                        "p.Width Width," +
                        "p.Height Height," +
                        "p.PieceNo PieceNo," +
                        "p.PackageTypeName PackageTypeName," +
                        "p.OrderNo OrderNo," +
                        "p.Barcode Barcode," +
                        "IFNULL(s.Exception,0) Exception, " +
                        "IFNULL(s.Condition,0) Condition, " +
                        "IFNULL(s.Scanned,0) Scanned " +
                        " FROM OrderPackages p LEFT OUTER JOIN PackageStatus s " +
                        " ON p.OrderNo=s.OrderNo AND p.PieceNo = s.PieceNo AND p.PackageTypeID=s.PackageTypeID" +
                        " WHERE p.OrderNo=?" +
                        " ORDER BY p.PackageTypeID, p.PieceNo",
                new String[]{String.valueOf(OrderNo)});
    }

    public Cursor GetOrderPackagesMulti(SQLiteDatabase db, ArrayList<String> orderList) {
        String[] orderNoArray = orderList.toArray(new String[orderList.size()]);
        // The list must not be empty: makePlaceholders throws for zero length. Each order number
        // is bound as a parameter, so order numbers need no quoting.
        String orderNos = " WHERE p.OrderNo IN (" + makePlaceholders(orderNoArray.length) + ")";

        return db.rawQuery("SELECT p.PackageID _id," +
                        "p.PackageID PackageID," +
                        "p.PackageTypeID PackageTypeID," +
                        "p.Weight Weight," +
                        "p.Length Length," +
                        "p.Width Width," +
                        "p.Height Height," +
                        "p.PieceNo PieceNo," +
                        "p.PackageTypeName PackageTypeName," +
                        "p.OrderNo OrderNo," +
                        "p.Barcode Barcode," +
                        "IFNULL(s.Exception,0) Exception, " +
                        "IFNULL(s.Condition,0) Condition, " +
                        "IFNULL(s.Scanned,0) Scanned  " +
                        " FROM OrderPackages p LEFT OUTER JOIN PackageStatus s " +
                        " ON p.OrderNo=s.OrderNo AND p.PieceNo = s.PieceNo AND p.PackageTypeID=s.PackageTypeID" +
                        orderNos +
                        " ORDER BY p.OrderNo, p.PackageTypeID, p.PieceNo",
                orderNoArray);
    }

    public float GetTotalOrderWeights(SQLiteDatabase db, ArrayList<String> orderList) {
        String[] orderNoArray = orderList.toArray(new String[orderList.size()]);
        String orderNos = " WHERE p.OrderNo IN (" + makePlaceholders(orderNoArray.length) + ")";

        // SUM over all packages of the listed orders; an empty list throws in makePlaceholders
        // before the query runs.
        Cursor c = db.rawQuery("SELECT SUM(p.Weight) Weight FROM OrderPackages p" + orderNos, orderNoArray);
        c.moveToFirst();
        float weight = c.getFloat(c.getColumnIndex("Weight"));
        c.close();
        return weight;
    }

    public int GetTotalOrderPackages(SQLiteDatabase db, ArrayList<String> orderList) {
        String[] orderNoArray = orderList.toArray(new String[orderList.size()]);
        String orderNos = " WHERE p.OrderNo IN (" + makePlaceholders(orderNoArray.length) + ")";

        // Counts package rows for the listed orders. Count always returns one row, so moveToFirst
        // succeeds even when the count is 0.
        Cursor c = db.rawQuery("SELECT Count(p.PackageID) Packages FROM OrderPackages p" + orderNos, orderNoArray);

        c.moveToFirst();
        int packages = c.getInt(c.getColumnIndex("Packages"));
        c.close();
        return packages;
    }

    public String GetOrderNoForPackage(SQLiteDatabase db, String PackageID) {
        // PackageID goes into the WHERE text without quotes and must be numeric. If no package
        // matches, the cursor is empty and getString throws.
        Cursor c = db.query(Tables.ORDERPACKAGES_TABLE_NAME,
                new String[]{"OrderNo"}, "PackageID = " + PackageID, null, "OrderNo", null, null);
        c.moveToFirst();
        String orderNo = c.getString(c.getColumnIndex("OrderNo"));
        c.close();
        return orderNo;
    }

    public int GetOrderStatus(SQLiteDatabase db, String OrderNo) {
        // OrderNo goes in unquoted. With no matching order, getInt on the empty cursor throws.
        // InsertIntoPackageStatus and AcceptPendingOrderSingle call this method, so they throw in
        // that case too.
        Cursor c = db.query(Tables.ORDERS_TABLE_NAME,
                new String[]{"OrderNo", "OrderStatus"}, "OrderNo = " + OrderNo, null, "OrderNo", null, null);

        c.moveToFirst();
        int status = c.getInt(c.getColumnIndex("OrderStatus"));
        c.close();
        return status;
    }

    public int GetLastOrderStatus(SQLiteDatabase db, String OrderNo) {
        Cursor c = null;
        Integer statusID = 0;

        try {
            // The selection is bound as a parameter. The query returns at most one row because of
            // the limit of "1".
            c = db.query(Tables.ORDERSTATUS_TABLE_NAME,
                    new String[]{"OrderNo", "StatusID"}, "OrderNo = ?", new String[]{String.valueOf(OrderNo)}, "OrderNo", null, "StatusDate desc", "1");
            // With no status rows, moveToFirst fails and getInt throws. The catch below turns that
            // into 0, and InsertOrdersFromServer reads 0 as "keep the server's status".
            if (c != null) {
                c.moveToFirst();

                statusID = c.getInt(c.getColumnIndex("StatusID"));
            } else {
                statusID = 0;
            }
        } catch (Exception ex) {
            // Any failure, including an empty cursor, returns 0 instead of propagating; the
            // finally block still closes the cursor.
            statusID = 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return statusID;
    }

    public int UpdatePackageInfo(SQLiteDatabase db, String OrderNo, String PackageID, String weight, String length, String width, String height, String barcode, int PackageType) {
        ContentValues values = new ContentValues();
        // Only the Barcode column is written, for the row matching both PackageID and OrderNo. The
        // return value is the number of rows changed, 0 or 1.
        values.put("Barcode", barcode);
        return db.update(Tables.ORDERPACKAGES_TABLE_NAME, values, "PackageID=?" + " and " + "OrderNo=?",
                new String[]{String.valueOf(PackageID), String.valueOf(OrderNo)});
    }

    public boolean HasPackageStatuses(SQLiteDatabase db, String OrderNo) {
        // Grouping by OrderNo gives no row at all when the order has no package statuses. getInt
        // then throws, and the catch leaves the count at 0.
        Cursor c = db.query(Tables.PACKAGESTATUS_TABLE_NAME,
                new String[]{"Count(1) Count", "OrderNo", "OrderStatusID"},
                "OrderNo = " + OrderNo, null, "OrderNo", null, null);

        c.moveToFirst();
        int iCount = 0;

        try {
            // An order with two package status rows returns 2 here, so the method returns true.
            iCount = c.getInt(c.getColumnIndex("Count"));
        } catch (Exception ex) {
        }
        c.close();
        return iCount > 0;
    }

    public boolean IsScanned(SQLiteDatabase db, String PackageID) {
        // Only one row can match, because PackageID is the key of PackageStatus. A missing row
        // makes the read throw, and the method returns false.
        Cursor c = db.query(Tables.PACKAGESTATUS_TABLE_NAME,
                new String[]{"Scanned"},
                "PackageID = " + PackageID, null, null, null, null);

        c.moveToFirst();
        boolean bCount = false;

        try {
            String sScanned = c.getString(c.getColumnIndex("Scanned"));
            // InsertIntoPackageStatus stores String.valueOf(boolean), that is "true" or "false".
            // "1" is also accepted as scanned.
            bCount = sScanned.equalsIgnoreCase("true") || sScanned.equalsIgnoreCase("1");
        } catch (Exception ex) {
        }
        c.close();
        return bCount;
    }

    public int GetNextPieceno(SQLiteDatabase db, String OrderNo, int PackageTypeID) {
        // Returns the highest PieceNo already used for this order and type, not the next free one.
        // For pieces 1, 2 and 3 the result is 3. When there are none, the grouped query has no
        // row, getInt throws, and 0 is returned.
        Cursor c = db.query(Tables.ORDERPACKAGES_TABLE_NAME,
                new String[]{"Max(PieceNo) PieceNo", "PackageTypeID"},
                "OrderNo = " + OrderNo + " AND PackageTypeID = " + PackageTypeID, null, "PackageTypeID", null, null);
        int iCount = 0;
        c.moveToFirst();

        try {
            iCount = c.getInt(c.getColumnIndex("PieceNo"));
        } catch (Exception ex) {
        }
        c.close();
        return iCount;
    }

    public void InsertIntoOrderPackages(SQLiteDatabase db, String OrderNo, String PackageID, int PackageTypeID, int Pieceno, String PackageTypeName,
                                        String Barcode, String Weight, String Length, String Width, String Height) {
        // The row is stored with ManualPackage 'true', so RemovePackagesOnSyncRemovedFromOrder
        // keeps it after a server sync. A repeated PackageID replaces the earlier row, even one
        // that belongs to another order.
        db.execSQL("INSERT OR REPLACE " + " INTO " + Tables.ORDERPACKAGES_TABLE_NAME +
                " ('PackageID', 'PackageTypeID', 'Weight', " +
                " 'Length', 'Width', 'Height', 'PieceNo','PackageTypeName','OrderNo'," +
                "'Barcode', 'ManualPackage') " +
                "VALUES (?,?,?,?,?,?,?,?,?,?,'true')",
                new Object[]{String.valueOf(PackageID), String.valueOf(PackageTypeID), String.valueOf(Weight),
                        String.valueOf(Length), String.valueOf(Width), String.valueOf(Height), String.valueOf(Pieceno),
                        String.valueOf(PackageTypeName), String.valueOf(OrderNo), String.valueOf(Barcode)});
    }

    public void InsertIntoPackageStatus(SQLiteDatabase db, String OrderNo, boolean Scanned, String PackageID, int PieceNo,
                                        int Exception, int Condition, String Weight, String Length, String Width, String Height, String Barcode, int PackageType) {
        // OrderStatusID is the order's status at the time of this call, read through
        // GetOrderStatus, so the order must exist. Scanned is stored as "true" or "false", which
        // BuildPackageStatusXML later sends as 1 or 0.
        db.execSQL("INSERT OR REPLACE " + " INTO " + Tables.PACKAGESTATUS_TABLE_NAME +
                " ('PackageID', 'OrderNo', 'OrderStatusID', " +
                " 'PieceNo', 'Scanned', 'Exception', 'Condition','Barcode','PackageTypeID'," +
                "'Width','Height','Length','Weight') " +
                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{String.valueOf(PackageID), String.valueOf(OrderNo), String.valueOf(GetOrderStatus(db, OrderNo)),
                        String.valueOf(PieceNo), String.valueOf(Scanned), String.valueOf(Exception),
                        String.valueOf(Condition), String.valueOf(Barcode), String.valueOf(PackageType),
                        String.valueOf(Width), String.valueOf(Height), String.valueOf(Length), String.valueOf(Weight)});

    }

    /**
     * Counts package rows for one order. An order with no packages gives no grouped row, the read
     * throws, and 0 is returned.
     */
    public int GetPackageCounts(SQLiteDatabase db, String OrderNo) {
        Cursor c = db.query(Tables.ORDERPACKAGES_TABLE_NAME,
                new String[]{"Count(1) Count", "OrderNo"},
                "OrderNo = " + OrderNo, null, "OrderNo", null, null);
        int iCount = 0;
        c.moveToFirst();

        try {
            iCount = c.getInt(c.getColumnIndex("Count"));
        } catch (Exception ex) {
        }
        c.close();
        return iCount;
    }

    public Cursor GetPackageCountsExt(SQLiteDatabase db, String OrderNo) {
        // Counts an order's packages per type description, for example "Box" with "2 pcs".
        // Packages whose type id has no PackageTypes row are grouped under an empty description.
        return db.rawQuery("SELECT ifnull(p.Description,'') Description," +
                        "Count(o.PackageID) || ' pcs' PackageCount" +
                        " FROM " + Tables.ORDERPACKAGES_TABLE_NAME + " o" + " LEFT OUTER JOIN " + Tables.PACKAGETYPES_TABLE_NAME + " p" +
                        " ON o.PackageTypeID = p.PackageTypeID" +
                        " WHERE o.OrderNo=?" +
                        " GROUP By ifnull(p.Description,'')" +
                        " ORDER BY p.Description",
                new String[]{String.valueOf(OrderNo)});
    }

    /**
     * Moves an order from 1 to 2 and logs a status row. The update matches only status 1, and the
     * return value is the number of orders changed.
     */
    public int AcceptPendingOrderSingle(SQLiteDatabase db, String OrderNo, float[] GPSLocation) {
        ContentValues values = new ContentValues();
        values.put("OrderStatus", "2");
        // The status row is inserted even when the update changed nothing. It then records
        // whatever status the order already has, so an order already at 2 gets a second row with
        // StatusID 2.
        int i = db.update(Tables.ORDERS_TABLE_NAME, values, "OrderStatus=1" + " and " + "OrderNo='" + OrderNo + "'", null);
        GetOrderStatus(db, OrderNo);
        InsertIntoOrderStatus(db, OrderNo, "", "", GPSLocation);
        return i;
    }

    /**
     * Moves an order from 2 to 4; an order in any other status is left as it is.
     */
    public int PickUpOrderSingle(SQLiteDatabase db, String OrderNo, float[] GPSLocation) {
        ContentValues values = new ContentValues();
        values.put("OrderStatus", "4");
        int i = db.update(Tables.ORDERS_TABLE_NAME, values, "OrderStatus=2" + " and " + "OrderNo='" + OrderNo + "'", null);
        // Must run after the update: InsertIntoOrderStatus reads the order's current status, so
        // the new row carries StatusID 4.
        InsertIntoOrderStatus(db, OrderNo, "", "", GPSLocation);
        return i;
    }

    /**
     * Moves an order from 4 to 5. Signature and POD go only into the new status row, never into
     * Orders.
     */
    public int DeliverOrderSingle(SQLiteDatabase db, String OrderNo, float[] GPSLocation, String Signature, String POD) {
        ContentValues values = new ContentValues();
        values.put("OrderStatus", "5");
        int i = db.update(Tables.ORDERS_TABLE_NAME, values, "OrderStatus=4" + " and " + "OrderNo='" + OrderNo + "'", null);
        InsertIntoOrderStatus(db, OrderNo, Signature, POD, GPSLocation);
        return i;
    }

    /**
     * Takes the statusList format built by SendorderStatusesToServer, for example
     * "101|2,101|4,102|5". For each pair it deletes the order's package statuses and the one
     * status row with that StatusID, and it returns the number of OrderStatus rows removed.
     */
    public int DeleteOrderStatus2(SQLiteDatabase db, String orderNoList) {
        int iDeletes = 0;
        try {
            String[] orderList = orderNoList.split(",");
            String[] orderNoValues = null;

            // each entry is "OrderNo|StatusID"
            for (int iCounter = 0; iCounter < orderList.length; iCounter++) {
                // The pipe is escaped because split takes a regular expression. An entry with no
                // "|" yields one value for two placeholders, which throws; the catch below then
                // stops the loop.
                orderNoValues = orderList[iCounter].split("\\|");
                // Package statuses are removed for the whole order, not only for this StatusID.
                db.delete(Tables.PACKAGESTATUS_TABLE_NAME, "OrderNo=?", new String[]{String.valueOf(orderNoValues[0])});
                // The split pair is passed directly as the bound arguments, in the order OrderNo
                // and then StatusID.
                iDeletes += db.delete(Tables.ORDERSTATUS_TABLE_NAME, "OrderNo=? AND StatusID=?", orderNoValues);

            }
        } catch (Exception ex) {
            // Deletes done before the failure stay in place, and the count so far is returned.
            Log.e("ccMobile", "Status Delete Error: " + ex.getMessage());
        }

        return iDeletes;
    }

    /**
     * Takes plain comma-separated order numbers and removes every status row and package status
     * for each order that still has status rows. The return value is the number of OrderStatus
     * rows deleted.
     */
    public int DeleteOrderStatus(SQLiteDatabase db, String orderNoList) {
        int iDeletes = 0;
        try {
            String[] orderList = orderNoList.split(",");
            String orderNos = " WHERE OrderNo IN (" + makePlaceholders(orderList.length) + ")";
            // One row comes back per status row, so an order with three statuses appears three
            // times. The first pass deletes all of its rows and the later passes delete 0.
            Cursor c = db.rawQuery("Select OrderNo " + " FROM " + Tables.ORDERSTATUS_TABLE_NAME + orderNos, orderList);
            c.moveToFirst();

            String strOrderNo = "";
            while (!c.isAfterLast()) {
                strOrderNo = c.getString(c.getColumnIndex("OrderNo"));
                db.delete(Tables.PACKAGESTATUS_TABLE_NAME, "OrderNo=?", new String[]{String.valueOf(strOrderNo)});
                // Status rows are deleted while the cursor over them is still open; the deleted
                // count is added to iDeletes.
                iDeletes += db.delete(Tables.ORDERSTATUS_TABLE_NAME, "OrderNo=?", new String[]{String.valueOf(strOrderNo)});
                c.moveToNext();
            }
            c.close();

        } catch (Exception ex) {
            Log.e("ccMobile", "Status Delete Error: " + ex.getMessage());

        }
        return iDeletes;
    }

    /**
     * The order must exist, because its row supplies OrderNo, the current OrderStatus used as
     * StatusID, and WaybillNumber. The action methods call this after their update so that the new
     * status is the one recorded.
     */
    public void InsertIntoOrderStatus(SQLiteDatabase db, String OrderNo, String Signature, String POD, float[] GPSLocation) {
        Cursor c = GetOrderDetails(db, OrderNo);
        c.moveToFirst();

        // GPSLocation must have at least two entries: latitude first, then longitude.
        float GPSLat = GPSLocation[0];
        float GPSLong = GPSLocation[1];

        Time pickup = new Time(Time.getCurrentTimezone());
        pickup.setToNow();
        // Local time, in the same text format as LogInsert. Snapshots, by contrast, use UTC.
        String currDateTime = pickup.format("%Y-%m-%d %H:%M:%S");

        // Scanned and HasPackageStatuses are always written as 'false' here. BuildOrderStatusXML
        // checks the PackageStatus table instead of this column.
        db.execSQL("INSERT INTO " + Tables.ORDERSTATUS_TABLE_NAME +
                " ('OrderNo', 'StatusID', " +
                " 'WaybillNumber', 'POD', 'Signature', 'Scanned','StatusDate','HasPackageStatuses','Latitude','Longitude') " +
                "VALUES (?,?,?,?,?,'false',?,'false',?,?)",
                new Object[]{String.valueOf(c.getString(c.getColumnIndex("OrderNo"))),
                        String.valueOf(c.getString(c.getColumnIndex("OrderStatus"))),
                        String.valueOf(c.getString(c.getColumnIndex("WaybillNumber"))),
                        String.valueOf(POD), String.valueOf(Signature), currDateTime,
                        String.valueOf(GPSLat), String.valueOf(GPSLong)});

        c.close();
    }

    /**
     * Counts every row in OrderStatus. Rows leave only through the delete methods, so this number
     * is how many status rows are still queued.
     */
    public int UnsentOrderStatusCount(SQLiteDatabase db) {
        Cursor c = db.query(Tables.ORDERSTATUS_TABLE_NAME,
                new String[]{"Count(1) Count"},
                null, null, null, null
                , null);
        int iCount = 0;
        c.moveToFirst();

        try {
            iCount = c.getInt(c.getColumnIndex("Count"));
        } catch (Exception ex) {
        }
        c.close();
        return iCount;
    }

    /**
     * Moves a pending order, status 1, to 8 and records the result like the other actions.
     */
    public int RejectPendingOrderSingle(SQLiteDatabase db, String OrderNo, float[] GPSLocation) {
        ContentValues values = new ContentValues();
        values.put("OrderStatus", "8");
        int i = db.update(Tables.ORDERS_TABLE_NAME, values, "OrderStatus=1" + " and " + "OrderNo='" + OrderNo + "'", null);
        InsertIntoOrderStatus(db, OrderNo, "", "", GPSLocation);
        return i;
    }

    /**
     * Removes the order and its packages but not its OrderStatus or PackageStatus rows, so status
     * rows already queued are still sent.
     */
    public void DeleteTransferedOrder(SQLiteDatabase db, String OrderNo) {
        db.delete(Tables.ORDERS_TABLE_NAME, "OrderNo=?", new String[]{String.valueOf(OrderNo)});
        db.delete(Tables.ORDERPACKAGES_TABLE_NAME, "OrderNo=?", new String[]{String.valueOf(OrderNo)});
    }

    /**
     * Builds "<trns><orderStatusList>…</orderStatusList><ss>…</ss></trns>". It returns that XML,
     * the snapshot ids joined by commas (for example "7,8,9"), and the status pairs as
     * "OrderNo|StatusID" joined by commas. Nothing is deleted here.
     */
    public String[] SendorderStatusesToServer(SQLiteDatabase db) {
        StringBuffer sbXML = new StringBuffer();
        StringBuilder statusList = new StringBuilder();
        String strStatusID;
        String strOrderNo = "";

        Cursor c = db.query(Tables.ORDERSTATUS_TABLE_NAME,
                new String[]{"OrderNo", "StatusID"},
                null, null, null, null, "OrderNo");

        sbXML.append("<trns>");
        sbXML.append("<orderStatusList>");

        c.moveToFirst();

        // Status rows are taken in OrderNo order, and each row adds its own XML element and one
        // pair to statusList.
        while (!c.isAfterLast()) {
            strOrderNo = c.getString(c.getColumnIndex("OrderNo"));
            strStatusID = c.getString(c.getColumnIndex("StatusID"));
            // Re-selects the status rows matching this OrderNo and StatusID and renders them,
            // together with the order's package statuses if it has any.
            sbXML.append(BuildOrderStatusXML(db, strOrderNo, strStatusID));

            if ((statusList).length() > 0)
                statusList.append(",");

            // Builds the same "OrderNo|StatusID" pairs that DeleteOrderStatus2 splits on "," and
            // "|".
            statusList.append(strOrderNo).append("|").append(strStatusID);
            c.moveToNext();
        }

        c.close();
        sbXML.append("</orderStatusList>");

        // Snapshots are sent oldest first, by id. The collected ids go back to the caller and are
        // not deleted here.
        Cursor cSnapShots = db.query(Tables.SNAPSHOTS_TABLE_NAME, new String[]{"id", "latitude", "longitude", "speed",
                        "direction", "timestamp", "satellites", "distance", "HDOP"},
                null, null, null, null, "id");

        String strID;
        StringBuilder sbSnapShotXML = new StringBuilder();
        StringBuilder snapshotList = new StringBuilder();
        sbSnapShotXML.append("<ss>");

        cSnapShots.moveToFirst();

        while (!cSnapShots.isAfterLast()) {
            strID = cSnapShots.getString(cSnapShots.getColumnIndex("id"));
            // Each fix becomes <s
            // v='timestamp|lat|long|speed|direction|satellites|distance|HDOP'></s>. This field
            // order differs from the table's column order.
            sbSnapShotXML.append("<s v='");
            sbSnapShotXML.append(cSnapShots.getString(cSnapShots.getColumnIndex("timestamp")) + "|");
            sbSnapShotXML.append(cSnapShots.getString(cSnapShots.getColumnIndex("latitude")) + "|");
            sbSnapShotXML.append(cSnapShots.getString(cSnapShots.getColumnIndex("longitude")) + "|");
            sbSnapShotXML.append(cSnapShots.getString(cSnapShots.getColumnIndex("speed")) + "|");
            sbSnapShotXML.append(cSnapShots.getString(cSnapShots.getColumnIndex("direction")) + "|");
            sbSnapShotXML.append(cSnapShots.getString(cSnapShots.getColumnIndex("satellites")) + "|");
            sbSnapShotXML.append(cSnapShots.getString(cSnapShots.getColumnIndex("distance")) + "|");
            sbSnapShotXML.append(cSnapShots.getString(cSnapShots.getColumnIndex("HDOP")));
            sbSnapShotXML.append("'>");
            sbSnapShotXML.append("</s>");

            if ((snapshotList).length() > 0)
                snapshotList.append(",");

            snapshotList.append(strID);
            cSnapShots.moveToNext();
        }

        cSnapShots.close();
        sbSnapShotXML.append("</ss>");

        sbXML.append(sbSnapShotXML);

        sbXML.append("</trns>");
        // Index 0 is the XML, 1 the snapshot ids and 2 the status pairs. With nothing queued, the
        // XML still has both empty wrappers and the two lists are empty strings.
        return new String[]{sbXML.toString(), snapshotList.toString(), statusList.toString()};
    }

    /**
     * Deletes one snapshot by id, bound as a parameter. Failures are only logged.
     */
    public void DeleteSnapshot(SQLiteDatabase db, String snapShotID) {
        try {
            db.delete(Tables.SNAPSHOTS_TABLE_NAME, "id=?", new String[]{String.valueOf(snapShotID)});

        } catch (Exception ex) {
            Log.e("ccMobile", "SS Delete Error: " + ex.getMessage());
        }
    }

    public void DeleteSnapshotList(SQLiteDatabase db, String[] orderNoList) {
        try {
            // An empty array makes makePlaceholders throw; the catch below logs it and nothing is
            // deleted.
            String orderNos = " WHERE id IN (" + makePlaceholders(orderNoList.length) + ")";
            db.execSQL("DELETE  FROM " + Tables.SNAPSHOTS_TABLE_NAME + orderNos, orderNoList);
        } catch (Exception ex) {
            Log.e("ccMobile", "SS Delete Error: " + ex.getMessage());
        }
    }

    /**
     * Stores one fix, stamped with the current UTC time. GPSLocation holds latitude in [0] and
     * longitude in [1]; GPSHEading goes into the direction column and GPSPrecision into HDOP.
     */
    public void InsertIntoSnapshots(SQLiteDatabase db, float[] GPSLocation, int GPSspeed, int GPSHEading, int GPSSats, float GPSDistance, float GPSPrecision) {
        try {
            float GPSLat = GPSLocation[0];
            float GPSLong = GPSLocation[1];

            Time pickup = new Time("UTC");

            pickup.setToNow();

            Log.i("ccMobile", "Snapshot Inserted - Lat:" + String.valueOf(GPSLat) + "," +
                    "Long:" + String.valueOf(GPSLong) + "," +
                    "Satellites:" + String.valueOf(GPSSats) + "," +
                    "Distance:" + String.valueOf(GPSDistance) + "," +
                    "Speed:" + String.valueOf(GPSspeed) + "," +
                    "HDOP:" + String.valueOf(GPSPrecision));
            // Numbers are written into the SQL text as quoted literals. Any failure, including a
            // GPSLocation that is too short, is caught and logged, so callers never see an
            // exception.
            db.execSQL("INSERT INTO " + Tables.SNAPSHOTS_TABLE_NAME +
                    " ('latitude', 'longitude', " +
                    " 'speed', 'direction', 'timestamp', 'satellites','distance','HDOP') " +
                    "VALUES ('" + GPSLat + "','" + GPSLong + "','" + GPSspeed + "','" +
                    GPSHEading + "','" + pickup.format("%Y-%m-%d %H:%M:%S") +
                    "','" + GPSSats + "','" + GPSDistance + "','" + GPSPrecision + "')");
        } catch (Exception ex) {
            Log.e("ccMobile", "SS Insert Error: " + ex.getMessage());
        }
    }

    public float[] getPreviousGPS(SQLiteDatabase db) {
        Cursor c;
        // Stays {0, 0} when the table is empty, so callers get a zero position instead of an
        // exception.
        float[] prevGPS = {0, 0};
        StringBuilder sql = new StringBuilder()
                .append("SELECT id,latitude,longitude from Snaphots ")
                .append("order by id DESC limit 1");

        // The highest id is the most recently inserted fix, whatever its timestamp says.
        c = db.rawQuery(sql.toString(), null);

        if (c != null && c.moveToFirst()) {
            prevGPS[0] = c.getFloat(c.getColumnIndex("latitude"));
            prevGPS[1] = c.getFloat(c.getColumnIndex("longitude"));
        }

        c.close();
        return prevGPS;
    }

    public String BuildOrderStatusXML(SQLiteDatabase db, String OrderNo, String OrderStatusID) {
        Cursor c;
        StringBuilder sbXML = new StringBuilder();
        // OrderNo and StatusID go into the selection unquoted, so both must be numeric text.
        c = db.query(Tables.ORDERSTATUS_TABLE_NAME,
                new String[]{"OrderNo", "StatusID", "WaybillNumber", "POD", "Signature",
                        "Scanned", "StatusDate", "HasPackageStatuses", "Latitude", "Longitude"},
                "OrderNo = " + OrderNo + " AND " + "StatusID = " + OrderStatusID, null, null, null, "StatusID");

        c.moveToFirst();

        while (!c.isAfterLast()) {
            // Each row becomes <os
            // v='OrderNo|StatusID|StatusDate|Waybill|POD|Signature|Scanned|Lat|Long|' …>, with a
            // pipe after the last field as well.
            sbXML.append("<os v='");
            sbXML.append(c.getString(c.getColumnIndex("OrderNo")) + "|");
            sbXML.append(c.getString(c.getColumnIndex("StatusID")) + "|");
            sbXML.append(c.getString(c.getColumnIndex("StatusDate")) + "|");
            sbXML.append(c.getString(c.getColumnIndex("WaybillNumber")) + "|");
            // POD and Signature are HTML-encoded because they are free text placed inside a
            // single-quoted attribute. A null value is first turned into the text "null".
            sbXML.append(TextUtils.htmlEncode(String.valueOf(c.getString(c.getColumnIndex("POD")))) + "|");
            sbXML.append(TextUtils.htmlEncode(String.valueOf(c.getString(c.getColumnIndex("Signature")))) + "|");
            sbXML.append(c.getString(c.getColumnIndex("Scanned")) + "|");
            sbXML.append(c.getString(c.getColumnIndex("Latitude")) + "|");
            sbXML.append(c.getString(c.getColumnIndex("Longitude")) + "|");
            // The element closes itself when the order has no package statuses, and otherwise
            // wraps them in <psl>. This depends only on the order, so every status row of that
            // order carries the same package list.
            if (!HasPackageStatuses(db, OrderNo))
                sbXML.append("' />");
            else {
                sbXML.append("' ><psl>");
                sbXML.append(BuildPackageStatusXML(db, OrderNo));
                sbXML.append("</psl></os>");
            }

            c.moveToNext();
        }

        c.close();
        return sbXML.toString();
    }

    /**
     * Renders every PackageStatus row of the order, ordered by piece, as <ps
     * v='PieceNo|Scanned|Exception|Condition|Barcode|TypeID|Width|Height|Length|Weight|' />.
     */
    public String BuildPackageStatusXML(SQLiteDatabase db, String OrderNo) {
        StringBuilder b = new StringBuilder();
        Cursor c = db.query(Tables.PACKAGESTATUS_TABLE_NAME,
                new String[]{"OrderNo", "OrderStatusID", "PieceNo",
                        "Scanned", "Exception", "Condition", "Barcode", "PackageTypeID", "Width", "Height", "Length", "Weight"},
                "OrderNo = " + OrderNo, null, null, null, "PieceNo");

        c.moveToFirst();

        while (!c.isAfterLast()) {
            b.append("<ps v='");
            b.append(c.getString(c.getColumnIndex("PieceNo")) + "|");
            // Stored "true" is sent as 1 and anything else as 0; a row stored with "1" would
            // therefore be sent as 0.
            b.append(String.valueOf((c.getString(c.getColumnIndex("Scanned")).equalsIgnoreCase("true") ? 1 : 0)) + "|");
            b.append(c.getString(c.getColumnIndex("Exception")) + "|");
            b.append(c.getString(c.getColumnIndex("Condition")) + "|");
            b.append(c.getString(c.getColumnIndex("Barcode")) + "|");
            b.append(c.getString(c.getColumnIndex("PackageTypeID")) + "|");
            b.append(c.getString(c.getColumnIndex("Width")) + "|");
            b.append(c.getString(c.getColumnIndex("Height")) + "|");
            b.append(c.getString(c.getColumnIndex("Length")) + "|");
            b.append(c.getString(c.getColumnIndex("Weight")) + "|");
            b.append("' />");
            c.moveToNext();
        }

        c.close();

        return b.toString();
    }

    public String BuildSnapshotXML(SQLiteDatabase db) {
        return new StringBuilder().toString();
    }

    /**
     * Keeps only the orders listed and deletes every other order and its packages. An empty list
     * throws in makePlaceholders, which is why InsertOrdersFromServer clears the tables directly
     * in that case.
     */
    public void RemoveOrders(SQLiteDatabase db, ArrayList<String> orderList) {
        String[] orderNoArray = orderList.toArray(new String[orderList.size()]);
        String orderNos = " WHERE OrderNo NOT IN (" + makePlaceholders(orderNoArray.length) + ")";
        // NOT IN removes orders absent from the sync. For the list {"101","102"}, order 99 and its
        // packages are removed.
        db.execSQL("DELETE  FROM " + Tables.ORDERS_TABLE_NAME + orderNos, orderNoArray);
        orderNos = " WHERE OrderNo NOT IN (" + makePlaceholders(orderNoArray.length) + ")";
        db.execSQL("DELETE  FROM " + Tables.ORDERPACKAGES_TABLE_NAME + orderNos, orderNoArray);
    }

    public void RemovePackagesOnSyncRemovedFromOrder(SQLiteDatabase db, ArrayList<String> packageList) {
        // Removes packages missing from the latest sync unless they were added by hand. An empty
        // list throws from makePlaceholders.
        String[] packageIDArray = packageList.toArray(new String[packageList.size()]);
        // manually added packages are kept
        String packages = " WHERE (ManualPackage=0 OR ManualPackage='false') AND PackageID NOT IN (" + makePlaceholders(packageIDArray.length) + ")";
        // Rows stored by InsertIntoOrderPackages carry ManualPackage 'true', which neither test
        // matches, so they survive. The column default '0' and server rows stored as 'false' are
        // both removed when their id is not listed.
        db.execSQL("DELETE  FROM " + Tables.ORDERPACKAGES_TABLE_NAME + packages, packageIDArray);
    }


    /**
     * Parses server XML whose <o v='…'> elements carry an order and whose <p v='…'> elements carry
     * packages, upserts them, and then optionally removes anything the server did not send. It
     * returns the accepted order numbers joined by commas, for example "101,102", or "" when
     * anything throws.
     */
    public String InsertOrdersFromServer(SQLiteDatabase db, String strXML, boolean clearOldOrders) {

//        *** ALL FIELD NUMBERS ARE 0 BASED ***
        String[] ServerOrders;
        String orderNo = "";
        ArrayList<String> orderList = new ArrayList<String>();
        ArrayList<String> packageList = new ArrayList<String>();

        String[] Packages;
        StringBuilder orderNoList = new StringBuilder();

        try {

            // The pull parser reads the string element by element; only start tags named "o" or
            // "p" (in any case) are acted on.
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(strXML));

            int parserEvent = parser.getEventType();

            Log.i("ccMobile", "Start Insert");

            // Parsing is a single pass, so a <p> is stored under whichever <o> was read most
            // recently. Packages therefore have to follow their order in the XML.
            while (parserEvent != XmlPullParser.END_DOCUMENT) {
                switch (parserEvent) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equalsIgnoreCase("o")) {
                            // Single quotes are doubled because the order values are joined
                            // directly into the SQL text below, where a value containing an
                            // apostrophe would otherwise end its literal. Every "?" is removed
                            // from every field.
                            ServerOrders = parser.getAttributeValue("", "v").replace("'", "''").replace("?", "").split("\\|");
                            // Only 25 or 29 fields are accepted. Any other count skips the order
                            // silently: it is not stored, not added to the returned list, and,
                            // when clearOldOrders is set, treated as removed.
                            if (ServerOrders.length == 25) {
                                orderNo = ServerOrders[0];
                                if (orderNoList.length() > 0)
                                    orderNoList.append(",");

                                orderNoList.append(orderNo);
                                orderList.add(orderNo);
                                Integer tmpLastOrderStatus = 0;

                                try
                                {
                                    // A local status newer than the server's wins. For example,
                                    // the server sends status 1 but the driver has already picked
                                    // up, so OrderStatus holds a row with 4, and 4 is stored.
                                    tmpLastOrderStatus = GetLastOrderStatus(db, orderNo);
                                }
                                catch (Exception ex)
                                {
                                    Log.i(LogTAG, "GetLastOrderStatus Exception: " + ex.getMessage());
                                    tmpLastOrderStatus = 0;
                                }

                                //get the last updated status (from orderstatus table) for the
                                //current order and use that. If there is no status then use
                                //what it sent in the XML
                                if (!tmpLastOrderStatus.equals(null) && tmpLastOrderStatus > 0)
                                {
                                    // Field 2 is overwritten only when a local status row exists;
                                    // otherwise the server's status is kept.
                                    ServerOrders[2] = tmpLastOrderStatus.toString();
                                }

                                // In the 25-field layout: [0] OrderNo, [2] status, [23] SortOrder,
                                // [4]–[18] the pickup, delivery, time, instruction, waybill and
                                // COD columns in order, [1] Service, [3] NotificationStatus, [19]
                                // Reference, [22] CustomScan, [24] the boolean after it, [20]
                                // AccountNumber and [21] AccountName. The replace leaves the four
                                // custom fields NULL.
                                db.execSQL("INSERT OR REPLACE INTO " + Tables.ORDERS_TABLE_NAME +
                                        " ('OrderNo', 'OrderStatus', 'SortOrder', " +
                                        " 'PickupCompanyName', 'PickupContact', 'PickupStreet', 'PickupCity'," +
                                        "'PickupClose','DeliveryCompanyName','DeliveryContact'," +
                                        "'DeliveryStreet','DeliveryCity','DeliveryClose'," +
                                        "'PickupTime','DeliveryTime', 'Instructions'," +
                                        "'WaybillNumber','CODAmount','Service'," +
                                        "'NotificationStatus','Reference','CustomScan','ReceivedFromEnsenda', " +
                                        "'AccountNumber','AccountName') VALUES " +
                                        "('" + ServerOrders[0] + "','" + ServerOrders[2] + "','" + ServerOrders[23] + "'," +
                                        "'" + ServerOrders[4] + "','" + ServerOrders[5] + "','" + ServerOrders[6] + "'," +
                                        "'" + ServerOrders[7] + "','" + ServerOrders[8] + "','" + ServerOrders[9] + "'," +
                                        "'" + ServerOrders[10] + "','" + ServerOrders[11] + "','" + ServerOrders[12] + "'," +
                                        "'" + ServerOrders[13] + "','" + ServerOrders[14] + "','" + ServerOrders[15] + "'," +
                                        "'" + ServerOrders[16] + "','" + ServerOrders[17] + "','" + ServerOrders[18] + "'," +
                                        "'" + ServerOrders[1] + "','" + ServerOrders[3] + "','" + ServerOrders[19] + "'," +
                                        "'" + ServerOrders[22] + "','" + ServerOrders[24] + "','" + ServerOrders[20] + "'," +
                                        "'" + ServerOrders[21] + "')");

                            }
                            else if (ServerOrders.length == 29) {

                                // The 29-field layout adds the custom fields: [20]–[23] go to
                                // CustomField1, CustomField2, ClientCustomField1 and
                                // ClientCustomField2. SortOrder moves to [27], CustomScan to [26],
                                // the boolean to [28], and the account fields to [24] and [25].
                                orderNo = ServerOrders[0];
                                if (orderNoList.length() > 0)
                                    orderNoList.append(",");

                                orderNoList.append(orderNo);
                                orderList.add(orderNo);
                                Integer tmpLastOrderStatus = 0;

                                try
                                {
                                    tmpLastOrderStatus = GetLastOrderStatus(db, orderNo);
                                }
                                catch (Exception ex)
                                {
                                    Log.i(LogTAG, "GetLastOrderStatus Exception: " + ex.getMessage());
                                    tmpLastOrderStatus = 0;
                                }

                                //get the last updated status (from orderstatus table) for the
                                //current order and use that. If there is no status then use
                                //what it sent in the XML
                                if (!tmpLastOrderStatus.equals(null) && tmpLastOrderStatus > 0)
                                {
                                    ServerOrders[2] = tmpLastOrderStatus.toString();
                                }

                                // As in the shorter layout, the status chosen above replaces the
                                // whole row keyed by OrderNo.
                                db.execSQL("INSERT OR REPLACE  INTO " + Tables.ORDERS_TABLE_NAME +
                                        " ('OrderNo', 'OrderStatus', 'SortOrder', " +
                                        " 'PickupCompanyName', 'PickupContact', 'PickupStreet', 'PickupCity'," +
                                        "'PickupClose','DeliveryCompanyName','DeliveryContact'," +
                                        "'DeliveryStreet','DeliveryCity','DeliveryClose'," +
                                        "'PickupTime','DeliveryTime', 'Instructions'," +
                                        "'WaybillNumber','CODAmount','Service'," +
                                        "'NotificationStatus','Reference','CustomScan','ReceivedFromEnsenda'," +
                                        "'CustomField1', 'CustomField2','ClientCustomField1','ClientCustomField2'," +
                                        "'AccountNumber','AccountName') VALUES " +
                                        "('" + ServerOrders[0] + "','" + ServerOrders[2] + "','" + ServerOrders[27] + "'," +
                                        "'" + ServerOrders[4] + "','" + ServerOrders[5] + "','" + ServerOrders[6] + "'," +
                                        "'" + ServerOrders[7] + "','" + ServerOrders[8] + "','" + ServerOrders[9] + "'," +
                                        "'" + ServerOrders[10] + "','" + ServerOrders[11] + "','" + ServerOrders[12] + "'," +
                                        "'" + ServerOrders[13] + "','" + ServerOrders[14] + "','" + ServerOrders[15] + "'," +
                                        "'" + ServerOrders[16] + "','" + ServerOrders[17] + "','" + ServerOrders[18] + "'," +
                                        "'" + ServerOrders[1] + "','" + ServerOrders[3] + "','" + ServerOrders[19] + "'," +
                                        "'" + ServerOrders[26] + "','" + ServerOrders[28] + "','" + ServerOrders[20] + "'," +
                                        "'" + ServerOrders[21] + "','" + ServerOrders[22] + "','" + ServerOrders[23] + "'," +
                                        "'" + ServerOrders[24] + "','" + ServerOrders[25] + "')");
                            }

                        } else if (parser.getName().equalsIgnoreCase("p")) {

                            // Package values are bound as parameters, so unlike order values they
                            // are neither quote-doubled nor stripped of "?".
                            Packages = parser.getAttributeValue("", "v").split("\\|");
                            String Barcode = "";

                            // A ninth field is the barcode. With exactly eight fields the barcode
                            // is stored as an empty string.
                            if (Packages.length > 8) {
                                Barcode = Packages[8];
                            }
                            // a line short of the eight package fields is skipped, not the rest
                            if (Packages.length < 8) {
                                // The break ends only the switch, so parser.next still runs and
                                // parsing continues with the next element.
                                Log.e("ccMobile", "Package skipped: " + parser.getAttributeValue("", "v"));
                                break;
                            }

                            // The id is recorded before the insert so that
                            // RemovePackagesOnSyncRemovedFromOrder keeps this package.
                            packageList.add(Packages[0]);

                            // packages belong to the order parsed last
                            db.execSQL("INSERT OR REPLACE  INTO " + Tables.ORDERPACKAGES_TABLE_NAME +
                                    " ('PackageID', 'PackageTypeID', 'PackageTypeName', " +
                                    " 'Weight','Length', 'Width', 'Height', 'PieceNo','OrderNo'," +
                                    "'Barcode','ManualPackage') VALUES " +
                                    "(?,?,?,?,?,?,?,?,?,?,'false')",
                                    new Object[]{Packages[0], Packages[1], Packages[2],
                                            Packages[3], Packages[4], Packages[5],
                                            Packages[6], Packages[7], orderNo,
                                            Barcode});


                        }


                        // Events other than START_TAG, and start tags other than "o" and "p", fall
                        // through to here and are ignored.
                        break;
                }
                // Advances to the next event. A malformed document throws here, which lands in the
                // catch below after the earlier rows have already been written.
                parserEvent = parser.next();
            }

            // Clearing runs only after the whole document has been read, so orders that were just
            // inserted count as current.
            if (clearOldOrders) {
                // With no accepted orders, both order tables are emptied directly, because
                // RemoveOrders cannot build a query from an empty list.
                if (orderList.isEmpty()) {
                    Log.i("ccMobile", "Clear Order Tables");
                    db.execSQL("DELETE FROM " + Tables.ORDERS_TABLE_NAME);
                    db.execSQL("DELETE FROM " + Tables.ORDERPACKAGES_TABLE_NAME);
                } else {
                    Log.i("ccMobile", "Remove Old Orders");
                    // Orders run first, then packages. If orders were accepted but no package was
                    // listed, the package call throws from makePlaceholders after the order
                    // cleanup, and the method returns "".
                    RemoveOrders(db, orderList);
                    RemovePackagesOnSyncRemovedFromOrder(db, packageList);
                }
            }

        } catch (Exception e) {
            // The message is passed through String.valueOf because getMessage may be null.
            Log.e("ccMobile", String.valueOf(e.getMessage()));
            // a failed import confirms nothing, so the server sends its orders again
            return "";
        }

        // Order numbers appear in document order, and a number repeats if the XML repeats the
        // order.
        return orderNoList.toString();
    }

    /**
     * Builds a placeholder list for an IN clause: 1 gives "?" and 3 gives "?,?,?", which has
     * capacity 3*2-1 = 5 characters. Zero or a negative length throws.
     */
    String makePlaceholders(int len) {
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            throw new RuntimeException("No placeholders");
        } else {
            // len*2-1 is exactly the final length, one "?" per item plus a comma between each
            // pair.
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

}
