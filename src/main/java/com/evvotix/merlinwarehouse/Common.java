/*
 * Keeps the app's session settings in static fields, several of them mirrored into the default
 * SharedPreferences, and supplies shared helpers: pack/unit quantity encoding, Base64-wrapped
 * encryption, tolerant value conversions, error reports, shift-time arithmetic, SQL text for
 * barcode and sales-order lookups, and ZPL label text. Setters for persisted settings update the
 * field first and then commit the preference. Their getters read the preference and fall back to
 * the field when the key is absent or the preferences cannot be reached. WriteLog gathers these
 * settings, appends a report to a private file and hands it to WebService on a worker thread. The
 * SQL builders quote values through DBStr and DBInt, and GetSalesOrderListQuery appends clauses in
 * an order the SQL grammar depends on.
 */
package com.evvotix.merlinwarehouse;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * All members are static, so every value here is shared by the whole process and any thread, and
 * nothing synchronises access to the fields.
 */
public class Common {

    /**
     * Single quote used by DBStr to open and close SQL string literals.
     */
    public static final String QuoteValue = "'";

    /**
     * Barcode format names kept as one comma-separated string, so a caller wanting single formats
     * has to split it on commas.
     */
    public static final String BAR_FORMATS = "CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR,EAN_13,EAN_8,QR_CODE";

    /**
     * Held only in memory: unlike the company, depot and user settings, these credentials are not
     * written to SharedPreferences and start empty in every process.
     */
    public static String AuthUser = "";
    public static String AuthPassword = "";
    /**
     * In-memory only; getDepotName returns it directly, whereas getDepot reads the stored depot
     * code.
     */
    public static String DepotName = "";

    /**
     * Both a cache and the fallback default: getCompanyName returns the "current_companyname"
     * preference when present and this field otherwise.
     */
    public static String CompanyName = "";

    /**
     * Fallback for "bin_transfer_allowed", so bin transfers are allowed until a false value has
     * been stored.
     */
    public static boolean BinTransferAllowed = true;

    /**
     * Fallback for "wms_enabled"; false until setWMSEnabled stores a value.
     */
    public static boolean WMSEnabled = false;

    /**
     * Null until setMessengerService is called; kept only in memory.
     */
    public static Messenger MessengerService = null;

    /**
     * Company 1 is what getCompany returns before any company has been stored.
     */
    public static int Company = 1;
    public static String Depot = "";
    /**
     * URL and DSN live only in memory and are read again by WriteLog for each error report and its
     * upload.
     */
    public static String URL = "";
    public static String DSN = "";
    public static String Username = "";
    /**
     * Fallback for the stored user number; getUsernum prefers the "merlin_user" preference.
     */
    public static int Usernum = 0;
    public static int LastReportsid = 0;
    /**
     * Persisted as a float, so values needing more than float precision are rounded when stored.
     */
    public static double BuildVersion = 0;
    /**
     * Kept so WriteLog can put the most recent query text into the report and the WebService
     * upload.
     */
    public static String LastQuery = "";

    public static String getAuthUser() {
        return AuthUser;
    }

    public static void setAuthUser(String authUser) {
        AuthUser = authUser;
    }

    public static String getAuthPassword() {
        return AuthPassword;
    }

    public static void setAuthPassword(String authPassword) {
        AuthPassword = authPassword;
    }

    /**
     * Reads the stored value first, so a user number saved in an earlier process is returned even
     * while the field still holds 0. Any exception while reaching the preferences falls back to
     * the field instead of propagating.
     */
    public static int getUsernum() {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.GetInstance().getApplicationContext());
            return settings.getInt("merlin_user", Usernum);
        } catch (Exception e) {
            return Usernum;
        }
    }

    /**
     * The in-memory value is set before the preferences are touched, so the field is still updated
     * when the preference write throws and the exception is swallowed.
     */
    public static void setUsernum(int usernum) {
        Common.Usernum = usernum;

        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.GetInstance().getApplicationContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("merlin_user", usernum);
            // commit() writes to storage before returning, so the next read sees the new value;
            // the calling thread is blocked while it writes.
            editor.commit();
        } catch (Exception e) {

        }
    }

    /**
     * Same read-then-fallback pattern as getUsernum, using the "merlin_username" key; GetLabelData
     * prints this value on labels.
     */
    public static String getUsername() {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.GetInstance().getApplicationContext());
            return settings.getString("merlin_username", Username);
        } catch (Exception e) {
            return Username;
        }
    }

    public static void setUsername(String username) {
        Common.Username = username;

        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.GetInstance().getApplicationContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("merlin_username", username);
            editor.commit();
        } catch (Exception e) {

        }
    }

    /**
     * Returns the stored "current_company" value, or the field (default 1) when none is stored or
     * the preferences cannot be reached.
     */
    public static int getCompany() {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.GetInstance().getApplicationContext());
            return settings.getInt("current_company", Company);
        } catch (Exception e) {
            return Company;
        }
    }

    /**
     * Like setUsernum: the field is set first, then the preference is committed and any failure
     * ignored.
     */
    public static void setCompany(int company) {
        Common.Company = company;

        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.GetInstance().getApplicationContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("current_company", company);
            editor.commit();
        } catch (Exception e) {

        }
    }

    public static String getCompanyName() {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.GetInstance().getApplicationContext());
            return settings.getString("current_companyname", CompanyName);
        } catch (Exception e) {
            return CompanyName;
        }
    }

    public static void setCompanyName(String companyName) {
        Common.CompanyName = companyName;

        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.GetInstance().getApplicationContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("current_companyname", companyName);
            editor.commit();
        } catch (Exception e) {

        }
    }

    /**
     * Returns the stored "current_depot" code, or the field's empty default when nothing is stored
     * or the preferences cannot be reached.
     */
    public static String getDepot() {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.GetInstance().getApplicationContext());
            return settings.getString("current_depot", Depot);
        } catch (Exception e) {
            return Depot;
        }
    }

    public static void setDepot(String depot) {
        Common.Depot = depot;

        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.GetInstance().getApplicationContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("current_depot", depot);
            editor.commit();
        } catch (Exception e) {

        }
    }

    public static int getLastReportsid() {
        return LastReportsid;
    }

    public static void setLastReportsid(int lastReportsid) {
        Common.LastReportsid = lastReportsid;
    }

    public static String getDepotName() {
        return DepotName;
    }

    public static void setDepotName(String depotName) {
        Common.DepotName = depotName;
    }

    public static double getBuildVersion() {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.GetInstance().getApplicationContext());
            return Common.ToDouble(settings.getFloat("build_version", (float) BuildVersion));
        } catch (Exception e) {
            return BuildVersion;
        }
    }

    public static void setBuildVersion(double buildVersion) {
        Common.BuildVersion = buildVersion;

        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.GetInstance().getApplicationContext());
            SharedPreferences.Editor editor = settings.edit();
            // Narrowing to float keeps only about seven significant digits; getBuildVersion
            // removes the float-to-double noise but cannot restore digits lost here.
            editor.putFloat("build_version", (float) buildVersion);
            editor.commit();
        } catch (Exception e) {

        }
    }

    public static String getURL() {
        return URL;
    }

    public static void setURL(String URL) {
        Common.URL = URL;
    }

    public static String getDSN() {
        return DSN;
    }

    public static void setDSN(String DSN) {
        Common.DSN = DSN;
    }

    public static void setLastQuery(String lastQuery) {
        LastQuery = lastQuery;
    }

    public static String getLastQuery() {
        return LastQuery;
    }

    /**
     * Returns true through the BinTransferAllowed default when the key has never been written.
     */
    public static boolean isBinTransferAllowed() {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.GetInstance().getApplicationContext());
            return settings.getBoolean("bin_transfer_allowed", BinTransferAllowed);
        } catch (Exception e) {
            return BinTransferAllowed;
        }
    }

    public static void setBinTransferAllowed(boolean binTransferAllowed) {
        BinTransferAllowed = binTransferAllowed;

        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.GetInstance().getApplicationContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("bin_transfer_allowed", binTransferAllowed);
            editor.commit();
        } catch (Exception e) {

        }
    }

    public static boolean isWMSEnabled() {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.GetInstance().getApplicationContext());
            return settings.getBoolean("wms_enabled", WMSEnabled);
        } catch (Exception e) {
            return WMSEnabled;
        }
    }

    public static void setWMSEnabled(boolean wmsEnabled) {
        WMSEnabled = wmsEnabled;

        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.GetInstance().getApplicationContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("wms_enabled", wmsEnabled);
            editor.commit();
        } catch (Exception e) {

        }
    }

    public static Messenger getMessengerService() {
        return Common.MessengerService;
    }

    public static void setMessengerService(Messenger messengerService) {
        Common.MessengerService = messengerService;
    }

    // Converts units into packs.units, with the units held in the decimal places
    public static Double setQty(Double Qty, int UOI, int PackSize, int DecimalPlaces) {
        Double ConQty;
        int NegativeValue;
        double Packs;
        int Units;

        // The sign is removed before splitting and restored at the end, because flooring a
        // negative quotient rounds away from zero: -27 with PackSize 12 would give -3 packs and 9
        // units instead of 2 packs and 3 units.
        NegativeValue = 0;
        // Only UOI 1 is converted; any other UOI returns Qty unchanged, sign included.
        if (UOI == 1) {
            if (Qty < 0) {
                Qty = Qty * -1;
                NegativeValue = 1;
            }
            // Worked example with PackSize 12 and DecimalPlaces 2: Qty 27 gives Packs =
            // floor(2.25) = 2, Units = 27 - 24 = 3 and a result of 2 + 3/100 = 2.03; Qty -27
            // returns -2.03.
            Packs = Math.floor(Qty / (double) PackSize);
            // Formatting with %.0f rounds floating noise in the remainder, such as 2.9999999 to 3,
            // before it is parsed. PackSize must not be 0: the remainder then becomes NaN, formats
            // as "NaN" and parseInt throws NumberFormatException.
            Units = Integer.parseInt(String.format("%.0f", (Qty - (Packs * PackSize))));
            // The result can only be read back while the largest remainder, PackSize - 1, fits in
            // DecimalPlaces digits: PackSize 12 needs at least 2, since with 1 a remainder of 11
            // would add 1.1 and spill into the pack count.
            ConQty = Packs + (double) Units / Math.pow(10, DecimalPlaces);
            if (NegativeValue != 0) {
                Qty = ConQty * -1;
            } else {
                Qty = ConQty;
            }
        }

        return Qty;
    }

    // Converts packs.units back into units
    public static Double getQty(Double Qty, int UOI, int PackSize, int DecimalPlaces) {
        Double ConQty;
        int NegativeValue;
        double Packs;

        // As in setQty the sign is stripped so Math.floor takes the pack count toward zero, and it
        // is put back on the result.
        NegativeValue = 0;

        if (UOI == 1) {
            if (Qty < 0) {
                Qty = Qty * -1;
                NegativeValue = 1;
            }
            switch (DecimalPlaces) {
                case 0:
                    Packs = Math.floor(Qty);
                    ConQty = Common.ToDouble(String.format("%.0f", Packs * PackSize + (Qty - Math.floor(Qty)) * 1.0));
                    break;
                case 1:
                    Packs = Math.floor(Qty);
                    ConQty = Common.ToDouble(String.format(Locale.US, "%.1f", Packs * PackSize + (Qty - Math.floor(Qty)) * 10.0));
                    break;
                case 2:
                    Packs = Math.floor(Qty);
                    ConQty = Common.ToDouble(String.format(Locale.US, "%.2f", Packs * PackSize + (Qty - Math.floor(Qty)) * 100.0));
                    break;
                case 3:
                    Packs = Math.floor(Qty);
                    ConQty = Common.ToDouble(String.format(Locale.US, "%.3f", Packs * PackSize + (Qty - Math.floor(Qty)) * 1000.0));
                    break;
                case 4:
                    Packs = Math.floor(Qty);
                    ConQty = Common.ToDouble(String.format(Locale.US, "%.4f", Packs * PackSize + (Qty - Math.floor(Qty)) * 10000.0));
                    break;
                case 5:
                    Packs = Math.floor(Qty);
                    ConQty = Common.ToDouble(String.format(Locale.US, "%.5f", Packs * PackSize + (Qty - Math.floor(Qty)) * 100000.0));
                    break;
                case 6:
                    Packs = Math.floor(Qty);
                    ConQty = Common.ToDouble(String.format(Locale.US, "%.6f", Packs * PackSize + (Qty - Math.floor(Qty)) * 1000000.0));
                    break;
                // DecimalPlaces outside 0 to 6 leaves the magnitude as given, so only those seven
                // widths round-trip with setQty.
                default:
                    ConQty = Qty;
                    break;
            }
            if (NegativeValue != 0) {
                Qty = ConQty * -1;
            } else {
                Qty = ConQty;
            }
        }

        return Qty;
    }

    /**
     * Encrypts the UTF-8 bytes of Value with an Encryption built from Key and returns the result
     * as Base64 text. An empty Value yields "" without encryption, and a null Value throws
     * NullPointerException from isEmpty.
     */
    public static String Encrypt(String Value, String Key) throws UnsupportedEncodingException, GeneralSecurityException {
        if (Value.isEmpty()) {
            return "";
        }
        Encryption ME = new Encryption(Key);
        String value = Base64.encodeToString(ME.encrypt(Value.getBytes("UTF-8")), Base64.DEFAULT);
        // Base64.DEFAULT wraps output at 76 characters and ends it with a newline; only that final
        // newline is trimmed, so longer results keep their inner line breaks, which the DEFAULT
        // decoding in Decrypt accepts.
        if (value.endsWith("\n")) {
            value = value.substring(0, value.length() - 1);
        }

        return value;
    }

    /**
     * Reverses Encrypt: Base64-decodes the text, decrypts it with an Encryption built from the
     * same Key and reads the bytes as UTF-8. Empty input returns "", so an empty value round-trips
     * as empty.
     */
    public static String Decrypt(String Value, String Key) throws UnsupportedEncodingException, GeneralSecurityException {
        if (Value.isEmpty()) {
            return "";
        }
        Encryption ME = new Encryption(Key);
        byte[] bytes = ME.decrypt(Base64.decode(Value, Base64.DEFAULT));
        String value = new String(bytes, "UTF-8");

        return value;
    }

    /**
     * Builds one plain-text error report, appends it to the app's private "log.txt", uploads it
     * through WebService.ErrorLogInsert and returns it; an empty result means no report was made.
     * A call can block its caller for up to five seconds while waiting for the upload thread.
     */
    public static String WriteLog(Throwable Ex, Context context) {
        String VersionName = "";
        String VersionCode;
        String LogText;
        final String logErrorText;
        Thread logError;

        // A null context falls back to the application context, so callers without one, such as
        // GetLoggedTime, can pass null; if that also fails nothing is logged.
        if (context == null) {
            try {
                context = MyApplication.GetInstance().getApplicationContext();
            } catch (Exception misc) {
                misc.printStackTrace();
            }
        }

        if (context == null) {
            return "";
        }

        // Interrupted I/O and interrupted threads produce no report and return an empty string.
        if (Ex instanceof InterruptedIOException) {
            return "";
        }

        if (Ex instanceof InterruptedException) {
            return "";
        }

        // Each report opens with the current time in ISO 8601 style, the zone offset written as
        // +hh:mm.
        LogText = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH).format(new Date()) + "\n";

        // If the package lookup fails the version name stays empty and the code is reported as -1.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            VersionName = pInfo.versionName;
            VersionCode = Integer.toString(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            VersionCode = "-1";
        }

        LogText += "VersionName: " + VersionName + "\n";
        LogText += "VersionCode: " + VersionCode + "\n";

        // Each field is added in its own try block so a failure in one getter still leaves the
        // rest of the report intact.
        try {
            LogText = LogText + "ThreadName: " + Thread.currentThread().getName() + "\n";
        } catch (Exception misc) {
            misc.printStackTrace();
        }
        // The persisted getters are used rather than the fields, so the report shows what is
        // stored in preferences.
        try {
            LogText = LogText + "MerlinVersion: " + getBuildVersion() + "\n";
        } catch (Exception misc) {
            misc.printStackTrace();
        }
        try {
            LogText = LogText + "Company: " + getCompany() + "\n";
        } catch (Exception misc) {
            misc.printStackTrace();
        }
        try {
            LogText = LogText + "Depot: " + getDepot() + "\n";
        } catch (Exception misc) {
            misc.printStackTrace();
        }
        try {
            LogText += "User: " + getUsernum() + "\n";
        } catch (Exception misc) {
            misc.printStackTrace();
        }
        try {
            LogText += "DSN: " + getDSN() + "\n";
        } catch (Exception misc) {
            misc.printStackTrace();
        }
        try {
            LogText += "URL: " + getURL() + "\n";
        } catch (Exception misc) {
            misc.printStackTrace();
        }
        try {
            LogText = LogText + "LastQuery: " + getLastQuery() + "\n";
        } catch (Exception misc) {
            misc.printStackTrace();
        }
        // With a null Ex, getMessage throws, is caught here, and the message and stack trace are
        // left out of the report.
        try {
            LogText = LogText + Ex.getMessage();
            LogText = LogText + "\n" + Log.getStackTraceString(Ex);
        } catch (Exception misc) {
            misc.printStackTrace();
        }
        // Appends every entry of LastActivityManager.ActivityLog in list order, with no separator
        // added between entries.
        try {
            LogText = LogText + "ActivityLog:\n";
            for (int i = 0; i < LastActivityManager.ActivityLog.size(); i++) {
                LogText = LogText + LastActivityManager.ActivityLog.get(i);
            }
            LogText += "\n";
        } catch (Exception misc) {
            misc.printStackTrace();
        }

        // The dashed and blank lines keep reports apart, since the file is opened in append mode
        // and holds every earlier report.
        logErrorText = LogText + "-------------------------------------------------------------------------------------------\n\n";

        try {
            // MODE_APPEND creates log.txt in the app's private files directory on first use and
            // adds to its end afterwards; write errors are printed and do not stop the upload.
            FileOutputStream fos = context.openFileOutput("log.txt", Context.MODE_APPEND);
            try {
                fos.write(logErrorText.getBytes());
            } finally {
                fos.close();
            }
        } catch (Exception fileException) {
            fileException.printStackTrace();
        }

        try {
            // The upload runs on its own thread because Android does not allow network calls on
            // the main thread; the runnable reads URL, DSN, company, user, depot and last query
            // again when it runs.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        WebService WS = new WebService();
                        WS.ErrorLogInsert(getURL(), getDSN(), getCompany(), getUsernum(), getDepot(), "AndroidWarehouse", getLastQuery(), logErrorText);
                    } catch (Exception threadException) {
                        threadException.printStackTrace();
                    }
                }
            };
            logError = new Thread(r, "LogErrorThread");
            logError.start();

            try {
                // join(5000) waits at most five seconds; after that WriteLog returns while the
                // upload thread may still be running, and the report is already in the file either
                // way.
                logError.join(5000);
            } catch (Exception threadException) {
                threadException.printStackTrace();
            }
        } catch (Exception threadException) {
            threadException.printStackTrace();
        }

        return logErrorText;
    }

    /**
     * Parses value.toString(); null or text that is not a number gives 0 rather than an exception,
     * so 0 cannot tell a real zero from a failed parse. Examples: "12.5" gives 12.5, a Long 7
     * gives 7.0, "abc" gives 0 and "1,5" gives 0 because only '.' is accepted as a separator.
     */
    public static double ToDouble(Object value) {
        double val = 0;

        try {
            val = Double.parseDouble(value.toString());
        } catch (NullPointerException | NumberFormatException convertException) {
        }

        return val;
    }

    public static Integer ToInteger(Object value) {
        int val = 0;

        try {
            val = Integer.parseInt(value.toString());
        } catch (NullPointerException | NumberFormatException convertException) {
        }

        return val;
    }

    /**
     * Trims surrounding whitespace and maps null to "", so callers can use the result without null
     * checks.
     */
    public static String ToString(Object value) {
        if (value != null) {
            return value.toString().trim();
        }

        return "";
    }

    /**
     * Only the exact upper-case strings "T", "1", "Y" and "YES", after trimming, count as true;
     * "y", "true", "Yes" and null all give false.
     */
    public static Boolean ToBoolean(Object value) {
        String val = "";

        val = ToString(value);

        try {
            switch (val) {
                case "T":
                case "1":
                case "Y":
                case "YES":
                    return true;
                default:
                    return false;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Makes no call on the thread: it logs and returns false while the thread is alive, and true
     * when it has finished or is null, so true means no thread is still running.
     */
    public static boolean InterruptThread(Thread run) {
        if (run != null) {
            if (run.isAlive()) {
                Log.d("MerlinWarehouse", run.getName() + " would be interrupted");
                return false;
            } else {
                Log.d("MerlinWarehouse", run.getName() + " is dead");
            }
            return true;
        } else {
            Log.d("MerlinWarehouse", "Null thread");
        }

        return true;
    }

    /**
     * Produces a PostgreSQL escape-string literal: single quotes and backslashes are doubled
     * inside E'...', so it's\x becomes E'it''s\\x'. Null and empty both give '' so the result is a
     * literal either way.
     */
    public static String DBStr(String value) {
        String ESCAPE_SINGLE_QUOTE = "''";
        String ESCAPE_BACKSLASH = "\\\\";

        if (value == null || value.equals("")) {
            return QuoteValue + QuoteValue;
        }

        // Neither replacement inserts the other's character, so their order does not change the
        // result.
        value = value.replace("'", ESCAPE_SINGLE_QUOTE).replace("\\", ESCAPE_BACKSLASH);
        value = "E" + QuoteValue + value + QuoteValue;

        return value;
    }

    /**
     * Prefixes a space so the number stays apart from the SQL token before it: 5 becomes " 5".
     */
    public static String DBInt(int value) {
        return " " + Integer.toString(value);
    }

    //replace one whole id in a comma separated list of ids with 0
    public static String replaceId(String ids, int id) {
        // ids must not be null, since split is called on it directly.
        String target = String.valueOf(id);
        StringBuilder sb = new StringBuilder();
        // A limit of -1 keeps trailing empty entries, so the output has as many commas as the
        // input, e.g. "4,," stays three entries.
        String[] parts = ids.split(",", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            // Entries are compared after trimming but copied untrimmed, and only whole matches are
            // replaced: with id 4, "4, 14, 4" becomes "0, 14,0".
            sb.append(parts[i].trim().equals(target) ? "0" : parts[i]);
        }
        return sb.toString();
    }

    /**
     * Returns the time between two "dd/MM/yyyy HH:mm:ss" strings in hours or minutes; with a shift
     * pattern whose id is non-zero, time overlapping its eight breaks is subtracted. Any parse
     * failure is written with WriteLog and the method returns 0.
     */
    public static double GetLoggedTime(String startTime, String endTime, com.evvotix.merlinwarehouse.StructShiftPattern shiftPattern, boolean inHours) {
        // No locale or time zone is given, so parsing uses the device defaults for both ends and
        // the breaks.
        SimpleDateFormat dfDateTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        SimpleDateFormat dfDate = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm:ss");
        Date start;
        Date finish;
        long diff;
        double dbValue1 = 0.0;
        ArrayList breaksStart = new ArrayList();
        ArrayList breaksFinish = new ArrayList();

        if (shiftPattern != null && shiftPattern.getShiftpatternid() != 0) {
            try {
                start = (Date) dfDateTime.parse(startTime);
                finish = (Date) dfDateTime.parse(endTime);
                // Raw span in milliseconds: 08:00:00 to 12:00:00 on the same day gives 14,400,000.
                diff = finish.getTime() - start.getTime();
                diff = TimeUnit.MILLISECONDS.toMillis(diff);
                dbValue1 += Common.ToDouble(diff);
            } catch (Exception e) {
                Common.WriteLog(e, null);
                dbValue1 = 0.0;

                return dbValue1;
            }

            try {
                // Characters 11 to 18 are the HH:mm:ss part of the 19-character input, so start
                // and finish are re-parsed as times of day on the formatter's base date and become
                // comparable with the break times, which are parsed the same way.
                start = (Date) dfTime.parse(startTime.toString().substring(11, 19));
                finish = (Date) dfTime.parse(endTime.toString().substring(11, 19));
                // Every break end is parsed on each pass and a break start whenever the end check
                // passes, so a break value that is not HH:mm:ss text, or is null, makes the result
                // 0.
                breaksStart.add(shiftPattern.getBreak1Start());
                breaksStart.add(shiftPattern.getBreak2Start());
                breaksStart.add(shiftPattern.getBreak3Start());
                breaksStart.add(shiftPattern.getBreak4Start());
                breaksStart.add(shiftPattern.getBreak5Start());
                breaksStart.add(shiftPattern.getBreak6Start());
                breaksStart.add(shiftPattern.getBreak7Start());
                breaksStart.add(shiftPattern.getBreak8Start());
                breaksFinish.add(shiftPattern.getBreak1End());
                breaksFinish.add(shiftPattern.getBreak2End());
                breaksFinish.add(shiftPattern.getBreak3End());
                breaksFinish.add(shiftPattern.getBreak4End());
                breaksFinish.add(shiftPattern.getBreak5End());
                breaksFinish.add(shiftPattern.getBreak6End());
                breaksFinish.add(shiftPattern.getBreak7End());
                breaksFinish.add(shiftPattern.getBreak8End());
            } catch (Exception e) {
                Common.WriteLog(e, null);
                dbValue1 = 0.0;

                return dbValue1;
            }

            // Only breaks ending after the start time are considered; each check below handles one
            // way a break can overlap the interval.
            for (int i = 0; i < 8; i++) {
                try {
                    if (start.getTime() < dfTime.parse(breaksFinish.get(i).toString()).getTime()) {
                        // Break wholly inside the interval: its full length is removed. For 08:00
                        // to 12:00 with a 10:00 to 10:15 break, 14,400,000 - 900,000 = 13,500,000
                        // ms.
                        if (start.getTime() < dfTime.parse(breaksStart.get(i).toString()).getTime()) {
                            if (dfTime.parse(breaksFinish.get(i).toString()).getTime() < finish.getTime()) {
                                diff = dfTime.parse(breaksFinish.get(i).toString()).getTime() - dfTime.parse(breaksStart.get(i).toString()).getTime();
                                diff = TimeUnit.MILLISECONDS.toMillis(diff);
                                dbValue1 -= Common.ToDouble(diff);
                            }
                        }

                        // Interval starts during the break and runs past its end: only the part of
                        // the break after the start is removed.
                        if (start.getTime() > dfTime.parse(breaksStart.get(i).toString()).getTime() && start.getTime() < dfTime.parse(breaksFinish.get(i).toString()).getTime()) {
                            if (dfTime.parse(breaksFinish.get(i).toString()).getTime() < finish.getTime()) {
                                diff = dfTime.parse(breaksFinish.get(i).toString()).getTime() - start.getTime();
                                diff = TimeUnit.MILLISECONDS.toMillis(diff);
                                dbValue1 -= Common.ToDouble(diff);
                            }
                        }
                        // Interval starts and ends inside the same break, so no working time is
                        // counted and the total is set to 0.
                        if (start.getTime() > dfTime.parse(breaksStart.get(i).toString()).getTime() && start.getTime() < dfTime.parse(breaksFinish.get(i).toString()).getTime()) {
                            if (dfTime.parse(breaksFinish.get(i).toString()).getTime() > finish.getTime()) {
                                dbValue1 = 0.0d;
                            }
                        }
                        // Interval starts before the break and ends during it: time from the break
                        // start to the finish is removed.
                        if (start.getTime() < dfTime.parse(breaksStart.get(i).toString()).getTime()) {
                            if (finish.getTime() > dfTime.parse(breaksStart.get(i).toString()).getTime() && dfTime.parse(breaksFinish.get(i).toString()).getTime() > finish.getTime()) {
                                diff = finish.getTime() - dfTime.parse(breaksStart.get(i).toString()).getTime();
                                diff = TimeUnit.MILLISECONDS.toMillis(diff);
                                dbValue1 -= Common.ToDouble(diff);
                            }
                        }
                    }
                } catch (Exception e) {
                    Common.WriteLog(e, null);
                    dbValue1 = 0.0;

                    return dbValue1;
                }
            }
        } else {
            // Without a shift pattern, or with id 0, the plain span is used and no breaks are
            // deducted.
            try {
                start = (Date) dfDateTime.parse(startTime);
                finish = (Date) dfDateTime.parse(endTime);
                diff = finish.getTime() - start.getTime();
                diff = TimeUnit.MILLISECONDS.toMillis(diff);
                dbValue1 += Common.ToDouble(diff);
            } catch (Exception e) {
                Common.WriteLog(e, null);
                dbValue1 = 0.0d;
            }
        }

        // Milliseconds to hours or minutes: 13,500,000 ms is 3.75 hours or 225 minutes.
        if (inHours) {
            dbValue1 = (dbValue1 / 1000) / 3600;
        } else {
            dbValue1 = (dbValue1 / 1000) / 60;
        }

        return dbValue1;
    }

    /**
     * Returns the installed package's versionCode, or -1 when the package lookup fails; the
     * context lookup sits outside the try, so its exceptions reach the caller.
     */
    public static int GetVersionCode() {
        int VersionCode = -1;
        Context context = MyApplication.GetInstance().getApplicationContext();

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            VersionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return VersionCode;
    }

    /**
     * Same lookup for versionName; returns "" when the package is not found.
     */
    public static String GetVersionName() {
        String VersionName = "";
        Context context = MyApplication.GetInstance().getApplicationContext();

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            VersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return VersionName;
    }

    /**
     * Returns extra " OR barcode.barcode = ..." conditions to append to an existing barcode match,
     * or "" when BarcodeType is not 1324 or the barcode fits neither prefix form. The two prefix
     * checks exclude each other, so at most one form adds conditions.
     */
    public static String GetBarcodeQuery(String Barcode, int BarcodeType) {
        String Query = "";

        if (BarcodeType == 1324) {
            // Plain form: after a two-character 01 or 02 prefix, a 15-character code yields its 13
            // remaining characters both as they are and with a '0' prepended through SQL
            // concatenation; longer codes yield characters 2 to 15, so "0112345678901234567" gives
            // barcode.barcode = E'12345678901234'.
            if (Barcode.length() > 14 && (Barcode.startsWith("01") || Barcode.startsWith("02"))) {
                if (Barcode.length() == 15) {
                    Query += " OR barcode.barcode = " + Common.DBStr(Barcode.substring(2));
                    Query += " OR barcode.barcode = '0' || " + Common.DBStr(Barcode.substring(2));
                } else {
                    Query += " OR barcode.barcode = " + Common.DBStr(Barcode.substring(2, 16));
                }
            }
            // Bracketed form: the same rules with the four-character (01) or (02) prefix, so
            // lengths from 17 and characters 4 to 17.
            if (Barcode.length() > 16 && (Barcode.startsWith("(01)") || Barcode.startsWith("(02)"))) {
                if (Barcode.length() == 17) {
                    Query += " OR barcode.barcode = " + Common.DBStr(Barcode.substring(4));
                    Query += " OR barcode.barcode = '0' || " + Common.DBStr(Barcode.substring(4));
                } else {
                    Query += " OR barcode.barcode = " + Common.DBStr(Barcode.substring(4, 18));
                }
            }
        }

        return Query;
    }

    /**
     * Builds one PostgreSQL SELECT returning one row per sales order with allocated lines in the
     * given company and depot; the flags narrow, group and order the rows. FilterDeliveries,
     * FilterSalesmen, WMSRoutesList, ExcludeDueMoreThanDays, ExcludeLiveFlagBins and SortField
     * must not be null because equals is called on each, and all but ExcludeLiveFlagBins are
     * inserted as SQL text without quoting.
     */
    public static String GetSalesOrderListQuery(int CurrentCompany, String CurrentDepot, boolean ShowDetails, boolean Allocated, boolean QtyGreaterThanZero, boolean DiscrepancyMode, boolean IncludeHHTOrders, boolean ExcludeNSU, boolean ExcludeSalesFlagPrintOnlyPick, String FilterDeliveries, String FilterSalesmen, boolean ExcludeStoppedAccounts, boolean ExcludeHeldOrders, String ExcludeDueMoreThanDays, boolean ExcludePrecheckFailures, boolean OpenDiscrepancies, int CollectionLocation, boolean ShowAll, boolean OnlyShowPriority, boolean OnlyShowNormal, boolean ForcePriority, boolean ShowCollected, int SortOrder, boolean BarcodeMode, boolean BinScanMode, String CurrentBin, String SortField, int WMSWave, boolean ShowRouteValue, String WMSRoutesList, boolean SortByRouteSequence, String ExcludeLiveFlagBins) {
        String Query = "";
        // Counts HAVING conditions already written, so a later one knows whether to start with
        // HAVING or AND.
        int whereClausesCount = 0;

        // Both SELECT variants return the same columns in the same order, so readers of the result
        // need not know which was used. With details, total_locations counts distinct locations
        // among lines with either pick quantity non-zero and picked_locations those with a
        // non-zero qty_pick2, a line without a bin counting as location 0; without details both
        // are 0.
        if (ShowDetails) {
            Query = "SELECT sophead.company,sophead.sales_order,sophead.del_account,sophead.del_name,sophead.del_add1, sophead.del_add2, sophead.del_city,  sophead.del_county, sophead.del_postcode, TO_CHAR(sophead.due_date,'DD-MM-YYYY') AS due_date, sophead.delivery_code, sophead.sldeliveryid, sophead.sopheadid, sophead.due_date , sophead.order_notes, sophead.delivery_notes, sophead.flag_hold, sophead.hht_flag, MAX(CASE WHEN dc.userchk10 THEN 1 ELSE 0 END) AS pallet_details , ROUND(SUM((sopaloc.qty_pick1 * sopdet.weight) / sopdet.uoi), 2) AS total_weight, SUM(sopaloc.qty_pick1) AS total_qty, MAX(COALESCE(route.name, '')) AS route_name , MAX(COALESCE(delivery.name, '')) AS delivery, MAX(UPPER(COALESCE(combo.combo_value, ''))) AS combo_value, MAX(COALESCE(route.code, '')) AS route_code, COALESCE((SELECT COUNT(DISTINCT(COALESCE(bins.locationid, 0))) FROM sopaloc  INNER JOIN sopdet ON sopaloc.sopdetid=sopdet.sopdetid LEFT OUTER JOIN bins ON CASE WHEN (sopdet.flag_nsu = 1 OR COALESCE(sopaloc.bin, '') = '') THEN sopdet.bin ELSE sopaloc.bin END = bins.bin AND sopaloc.company = bins.company AND sopaloc.depot = bins.depot LEFT OUTER JOIN location ON bins.locationid = location.locationid WHERE sopdet.sopheadid = sophead.sopheadid AND sopaloc.flag_delete=0 AND sopdet.flag_direct='N' AND ((sopdet.flag_kit = 1 AND sopdet.order_line_link = 'B') OR (sopdet.flag_kit = 2 AND sopdet.order_line_link = 'C') OR sopdet.order_line_link NOT IN ('B','C')) AND (sopaloc.qty_pick1 <> 0 OR sopaloc.qty_pick2 <> 0)), 0) AS total_locations, COALESCE((SELECT COUNT(DISTINCT(COALESCE(bins.locationid, 0))) FROM sopaloc  INNER JOIN sopdet ON sopaloc.sopdetid=sopdet.sopdetid LEFT OUTER JOIN bins ON CASE WHEN (sopdet.flag_nsu = 1 OR COALESCE(sopaloc.bin, '') = '') THEN sopdet.bin ELSE sopaloc.bin END = bins.bin AND sopaloc.company = bins.company AND sopaloc.depot = bins.depot LEFT OUTER JOIN location ON bins.locationid = location.locationid WHERE sopdet.sopheadid = sophead.sopheadid AND sopaloc.flag_delete=0 AND sopdet.flag_direct='N' AND ((sopdet.flag_kit = 1 AND sopdet.order_line_link = 'B') OR (sopdet.flag_kit = 2 AND sopdet.order_line_link = 'C') OR sopdet.order_line_link NOT IN ('B','C')) AND sopaloc.qty_pick2 <> 0), 0) AS picked_locations";
        } else {
            Query = "SELECT sophead.company,sophead.sales_order,sophead.del_account,sophead.del_name,sophead.del_add1, sophead.del_add2, sophead.del_city,  sophead.del_county, sophead.del_postcode, TO_CHAR(sophead.due_date,'DD-MM-YYYY') AS due_date, sophead.delivery_code, sophead.sldeliveryid, sophead.sopheadid, sophead.due_date , sophead.order_notes, sophead.delivery_notes, sophead.flag_hold, sophead.hht_flag, MAX(CASE WHEN dc.userchk10 THEN 1 ELSE 0 END) AS pallet_details , ROUND(SUM((sopaloc.qty_pick1 * sopdet.weight) / sopdet.uoi), 2) AS total_weight, SUM(sopaloc.qty_pick1) AS total_qty, MAX(COALESCE(route.name, '')) AS route_name , MAX(COALESCE(delivery.name, '')) AS delivery, MAX(UPPER(COALESCE(combo.combo_value, ''))) AS combo_value, MAX(COALESCE(route.code, '')) AS route_code, 0 AS total_locations, 0 AS picked_locations";
        }

        // rate_cost is present either way; ShowRouteValue only decides whether it holds the
        // delivery's rate or 0.
        if (ShowRouteValue) {
            Query = Query + ", MAX(COALESCE(delivery.rate_cost, 0)) AS rate_cost";
        } else {
            Query = Query + ", 0 AS rate_cost";
        }

        // skipped_sopaloc lists, comma-separated, the ids of this order's lines in the wave with
        // flag_status 35, which the WHERE clause below removes from the main rows.
        if (WMSWave != 0) {
            Query = Query + ", COALESCE((SELECT STRING_AGG(sa.sopalocid::TEXT, ',') FROM sopaloc sa WHERE sa.pick_batch = " + Common.DBInt(WMSWave) + " AND sa.flag_status = 35 AND sa.sales_order = sophead.sales_order), '') AS skipped_sopaloc";
        } else {
            Query = Query + ", '' AS skipped_sopaloc";
        }

        // Each line's bin is sopdet.bin when flag_nsu is 1 or the allocation's bin is blank,
        // otherwise sopaloc.bin; the detail subqueries use the same expression so their counts
        // match the joined rows. Orders pass the account check when neither the invoice nor the
        // delivery customer has stop_flag 2 or above, or when the order's flag_stop is 1.
        Query = Query + " FROM sopaloc INNER JOIN sopdet ON sopaloc.sopdetid=sopdet.sopdetid INNER JOIN sophead ON sopdet.sopheadid = sophead.sopheadid INNER JOIN stock ON sopdet.stockid = stock.stockid INNER JOIN customer ON sophead.company=customer.company AND sophead.inv_account=customer.account INNER JOIN customer dc ON sophead.company = dc.company AND sophead.del_account = dc.account LEFT OUTER JOIN combo ON sophead.company = combo.company AND comboid = 200 AND sophead.flag_hold = combo.itemdata LEFT OUTER JOIN delivery ON sophead.company = delivery.company AND sophead.delivery_code = delivery.code LEFT OUTER JOIN bins ON CASE WHEN (sopdet.flag_nsu = 1 OR COALESCE(sopaloc.bin, '') = '') THEN sopdet.bin ELSE sopaloc.bin END = bins.bin AND sopaloc.company = bins.company AND sopaloc.depot = bins.depot LEFT OUTER JOIN location ON bins.locationid = location.locationid LEFT OUTER JOIN routedet ON sophead.sales_order = routedet.sales_order AND sophead.sales_order_suffix = routedet.sales_order_suffix LEFT OUTER JOIN routehead ON routedet.routeheadid = routehead.routeheadid LEFT OUTER JOIN route ON routehead.code = route.code AND routehead.company = route.company WHERE sopaloc.company = " + Common.DBInt(CurrentCompany) + " AND sopaloc.depot = " + Common.DBStr(CurrentDepot)
                + " AND sopaloc.flag_delete=0 AND sophead.flag_lock IN (0, 10) AND sopdet.flag_direct='N' AND sophead.flag_ordertype <> 2 AND sophead.order_type = 'O'"
                + " AND ((customer.stop_flag < 2 AND dc.stop_flag < 2) OR sophead.flag_stop=1)";

        if (Allocated) {
            Query = Query + " AND sopaloc.flag_status = 20";
        }

        // Within a wave, lines come only from that pick batch and only while the wave's
        // flag_active is 0 or no wmshead row exists; without a wave only lines with pick_batch 0
        // or below are listed.
        if (WMSWave != 0) {
            Query = Query + " AND COALESCE((SELECT flag_active FROM wmshead WHERE wmsheadid = " + Common.DBInt(WMSWave) + " LIMIT 1), 0) = 0 AND ";
            Query += "sopaloc.pick_batch = " + Common.DBInt(WMSWave);
            Query = Query + " AND sopaloc.flag_status <> 35";
        } else {
            Query += " AND sopaloc.pick_batch <= 0";
        }

        // The parenthesis opened here is closed by whichever branch of the next block runs; a new
        // branch there must close it too or the SQL will not parse.
        if (QtyGreaterThanZero) {
            Query = Query + " AND (sopaloc.qty_pick1>0";
        } else {
            Query = Query + " AND (sopaloc.qty_pick1<>0";
        }

        if (DiscrepancyMode) {
            Query = Query + " OR sopaloc.qty_pick2 <> 0)";
        } else {
            if (IncludeHHTOrders) {
                // Lines with a non-zero qty_pick2 also count when the order's hht_flag has the 4
                // or the 8 bit set.
                Query = Query + " OR (sopaloc.qty_pick2 <> 0 AND ((sophead.hht_flag & 4) = 4 OR (sophead.hht_flag & 8) = 8)))";
            } else {
                Query = Query + ")";
            }
        }

        if (ExcludeNSU) {
            Query = Query + " AND sopdet.flag_nsu = 0";
        }

        if (ExcludeSalesFlagPrintOnlyPick) {
            Query = Query + " AND sopaloc.flag_print_only_pick > 0";
        }

        // These lists go inside IN (...) as given, so callers pass ready-made SQL list text such
        // as 'A1','B2'; salesmen in FilterSalesmen are excluded rather than selected.
        if (!FilterDeliveries.equals("")) {
            Query = Query + " AND sophead.delivery_code IN (" + FilterDeliveries + ")";
        }

        if (!WMSRoutesList.equals("")) {
            Query += " AND routehead.routeheadid IN (" + WMSRoutesList + ")";
        }

        if (!FilterSalesmen.equals("")) {
            Query = Query + " AND sophead.salesman NOT IN (" + FilterSalesmen + ")";
        }

        if (ExcludeStoppedAccounts) {
            Query = Query + " AND customer.stop_flag <> 1";
            Query = Query + " AND dc.stop_flag <> 1";
        }

        // Held orders are kept in discrepancy mode even when ExcludeHeldOrders is set.
        if (ExcludeHeldOrders && !DiscrepancyMode) {
            Query = Query + " AND sophead.flag_hold = '0'";
        }

        // The text is added as a day count to the current date, so "3" keeps orders due no later
        // than three days from today.
        if (!ExcludeDueMoreThanDays.equals("")) {
            Query = Query + " AND sophead.due_date <= current_date::date + " + ExcludeDueMoreThanDays;
        }

        // Orders whose fn_despatchprecheck result starts with '2' are dropped; the function runs
        // per line before grouping.
        if (ExcludePrecheckFailures) {
            Query = Query + " AND LEFT(fn_despatchprecheck(sopdet.sopheadid), 1) <> '2'";
        }

        // Discrepancy mode outside a wave lists only orders whose hold value maps to the combo
        // text PICKDISCREPANCY; outside discrepancy mode those orders are hidden unless
        // OpenDiscrepancies is set.
        if (DiscrepancyMode) {
            if (WMSWave == 0) {
                Query = Query + " AND UPPER(COALESCE(combo.combo_value, '')) = 'PICKDISCREPANCY'";
            }
        } else if (!OpenDiscrepancies) {
            Query = Query + " AND UPPER(COALESCE(combo.combo_value, '')) <> 'PICKDISCREPANCY'";
        }

        // Only whether this string is empty matters; any non-empty value adds the same
        // bins.live_flag condition.
        if (!ExcludeLiveFlagBins.equals("")) {
            Query = Query + " AND COALESCE(bins.live_flag, 0) <> 6";
        }

        // Grouping by the order's header columns gives one row per order; delivery.flag_collected
        // is grouped as well because the HAVING and ORDER BY clauses below use it outside an
        // aggregate.
        Query = Query + " GROUP BY sophead.company,sophead.sales_order,sophead.del_account,sophead.del_name,sophead.del_add1, sophead.del_add2, sophead.del_city,";
        Query = Query + " sophead.del_county, sophead.del_postcode, TO_CHAR(sophead.due_date,'DD-MM-YYYY'), sophead.delivery_code, sophead.sldeliveryid,";
        Query = Query + " sophead.sopheadid, sophead.due_date, sophead.order_notes, sophead.delivery_notes, delivery.flag_collected";

        // With a collection location, ShowAll keeps orders whose every line is in that location,
        // otherwise orders with at least one line there; lines without a bin count as location 0.
        if (CollectionLocation > 0) {
            if (ShowAll) {
                Query = Query + " HAVING SUM(CASE WHEN " + CollectionLocation + " = COALESCE(bins.locationid, 0) THEN 0 ELSE 1 END) = 0";
            } else {
                Query = Query + " HAVING SUM(CASE WHEN " + CollectionLocation + " = COALESCE(bins.locationid, 0) THEN 1 ELSE 0 END) > 0";
            }
            whereClausesCount++;
        } else if (!DiscrepancyMode && !OnlyShowPriority && (SortOrder == 1053)) {
            if (ShowCollected) {
                Query = Query + " HAVING (COUNT(DISTINCT(COALESCE(bins.locationid, 0))) > 1 OR COALESCE(delivery.flag_collected, FALSE) = TRUE OR MAX(COALESCE(bins.locationid, 0)) = 0 OR '17:30'::TIME < CURRENT_TIME)";
            } else {
                Query = Query + " HAVING (COUNT(DISTINCT(COALESCE(bins.locationid, 0))) > 1 OR MAX(COALESCE(bins.locationid, 0)) = 0 OR '17:30'::TIME < CURRENT_TIME)";
            }
            whereClausesCount++;
        }

        // Applies only with OnlyShowNormal set and neither ForcePriority nor DiscrepancyMode;
        // OnlyShowPriority then keeps orders with any priority flag on their line locations or
        // delivery, and otherwise only orders with none.
        if (OnlyShowNormal && !ForcePriority && !DiscrepancyMode) {
            Query = Query + ((whereClausesCount > 0) ? (" AND ") : (" HAVING "))
                 + (OnlyShowPriority ?
                 " SUM(COALESCE(location.flag_priority_picking, 0) + COALESCE(delivery.flag_priority_picking, 0)) > 0" :
                 " SUM(COALESCE(location.flag_priority_picking, 0) + COALESCE(delivery.flag_priority_picking, 0)) = 0");
        }

        // Route sequence leads the ordering, highest first, only when SortByRouteSequence is set
        // and exactly one route id is listed. Every key added from here until SortField ends in a
        // comma, because the SortField key that closes the clause has none.
        if (!WMSRoutesList.equals("") && SortByRouteSequence) {
            String[] routes = WMSRoutesList.split(",");
            if (routes.length == 1) {
                Query += " ORDER BY  COALESCE(routedet.sequence, 0) DESC, ";
            } else {
                Query += " ORDER BY ";
            }
        } else {
            Query += " ORDER BY ";
        }

        if (DiscrepancyMode) {
            // Discrepancy orders are ordered by a code 51 SOP syslog entry for the order, using
            // the current timestamp when there is none.
            Query += " COALESCE((SELECT sysdate FROM syslog WHERE package = 'SOP' AND code = 51 AND company = sophead.company AND recordkey = sophead.sales_order ORDER BY sysdate::DATE LIMIT 1), CURRENT_TIMESTAMP),";
        }

        if (ShowCollected) {
            // Collected deliveries get 0 and sort ahead of the rest.
            Query = Query + " CASE WHEN COALESCE(delivery.flag_collected, FALSE) = TRUE THEN 0 ELSE 1 END, ";
        }

        if (SortOrder == 1053) {
            // Orders with more than five distinct lines come first, largest first: 8 lines gives
            // -8 and sorts before 6 lines at -6, and both before any order with five or fewer,
            // which all get 0.
            Query += " CASE WHEN COUNT(DISTINCT(sopaloc.sopdetid)) > 5 THEN COUNT(DISTINCT(sopaloc.sopdetid)) * -1 ELSE 0 END, ";
        }

        // Orders from the current bin onwards come first, then the ones before it
        if (CollectionLocation > 0 && BarcodeMode && BinScanMode) {
            // Each order's key is its lowest pick_sequence, or bin code when that is blank,
            // compared as text with the current bin's key. The first key sorts orders at or after
            // the current bin ascending and puts the rest behind them with a high filler; the
            // second sorts those earlier ones descending. With current bin B10 and orders at B12,
            // B15, B03 and B08 the order is B12, B15, B08, B03.
            Query += " CASE WHEN COALESCE(MIN(CASE WHEN bins.pick_sequence = '' THEN bins.bin ELSE bins.pick_sequence END), '') >= "
                    + "COALESCE((SELECT CASE WHEN pick_sequence = '' THEN bin ELSE pick_sequence END FROM bins WHERE company = " + Common.DBInt(CurrentCompany) + " AND depot = " + Common.DBStr(CurrentDepot) + " AND bin = " + Common.DBStr(CurrentBin) + "), '')"
                    + " THEN COALESCE(MIN(CASE WHEN bins.pick_sequence = '' THEN bins.bin ELSE bins.pick_sequence END), '')"
                    + " ELSE 'ZZZZZZZZZZZZZZZZZZZZZ' END ASC, ";

            Query += " CASE WHEN COALESCE(MIN(CASE WHEN bins.pick_sequence = '' THEN bins.bin ELSE bins.pick_sequence END), '') < "
                    + "COALESCE((SELECT CASE WHEN pick_sequence = '' THEN bin ELSE pick_sequence END FROM bins WHERE company = " + Common.DBInt(CurrentCompany) + " AND depot = " + Common.DBStr(CurrentDepot) + " AND bin = " + Common.DBStr(CurrentBin) + "), '')"
                    + " THEN COALESCE(MIN(CASE WHEN bins.pick_sequence = '' THEN bins.bin ELSE bins.pick_sequence END), '')"
                    + " ELSE ''"
                    + " END DESC, ";
        }

        // Empty SortField sorts by due date then order number. "picking_list_date" sorts by one
        // code 15 SOP syslog time per order: today's earliest when one exists, otherwise the most
        // recent earlier one. Any other value is taken as a sophead column name.
        if (SortField.equals("")) {
            Query = Query + " sophead.due_date, sophead.sales_order";
        } else {
            if (SortField.equals("picking_list_date")) {
                Query = Query + " (SELECT sysdate FROM syslog WHERE package = 'SOP' AND code = 15 AND company = sophead.company AND recordkey = sophead.sales_order ORDER BY CASE WHEN sysdate::DATE = CURRENT_DATE THEN sysdate ELSE '2200-12-31'::DATE END ASC, sysdate DESC LIMIT 1)";
            } else {
                Query = Query + " sophead." + SortField + " ASC";
            }
        }

        // In bin scan mode only the first order of this ordering is returned.
        if (BinScanMode) {
            Query += " LIMIT 1";
        }

        return Query;
    }

    /**
     * Builds ZPL text for an order label: ^XA starts the format and the ^XZ added on return ends
     * it for both layouts. Template 1097 prints only the order number as text and as a Code 128
     * barcode without a human-readable line; any other template adds delivery account, delivery
     * name, the stored user name and a status line.
     */
    public static String GetLabelData(StructSophead SO, String SORESTRIC, int ZPL, int labelTemplate) {
        String LabelData = "";

        if (labelTemplate == 1097) {
            // ^FO places each field at x,y in printer dots, ^A0 uses the scalable font at the
            // given height, and ^BY3 sets the narrow bar width to three dots.
            LabelData += "^XA"
                    + "^FO20,50^A0,50^FD" + SO.getSalesOrder() + "^FS"
                    + "^FO20,110^BY3^BCN,120,N,,,A^FD" + SO.getSalesOrder() + "^FS";
        } else {
            LabelData += "^XA"
                    + "^FO20,30^A0,40^FD" + SO.getSalesOrder() + "^FS"
                    + "^FO20,70^BY3^BCN,90,N,,,A^FD" + SO.getSalesOrder() + "^FS"
                    + "^FO20,170^A0,30^FD" + SO.getDelAccount() + "^FS"
                    + "^FO20,203^A0,30^FD" + SO.getDelName() + "^FS"
                    + "^FO20,246^A0,30^FD" + getUsername() + "^FS";
            // With ZPL 2 and a part-picked order the status line reads DISCREPANCY; otherwise it
            // shows SORESTRIC.
            if ((ZPL == 2) && (SO.getPartPicked() == 1)) {
                LabelData += "^FO20,285^A0,30^FDDISCREPANCY^FS";
            } else {
                LabelData += "^FO20,285^A0,30^FD" + SORESTRIC + "^FS";
            }
            // LabelFields is read by position: from two entries, index 0 as the parts count and
            // index 1 as an extra line; from three, index 2 as the value; from five, index 4 at
            // the top right.
            if (SO.getLabelFields() != null) {
                if (SO.getLabelFields().size() > 1) {
                    LabelData += "^FO420,90^A0,30^FDParts: " + SO.getLabelFields().get(0) + "^FS";
                    // An empty second field adds no field block for that line.
                    if (!SO.getLabelFields().get(1).equals("")) {
                        LabelData += "^FO20,325^A0,30^FD" + SO.getLabelFields().get(1) + "^FS";
                    }
                }
                if (SO.getLabelFields().size() > 2) {
                    LabelData += "^FO420,130^A0,25^FDValue: " + SO.getLabelFields().get(2) + "^FS";
                }
                if (SO.getLabelFields().size() > 4) {
                    LabelData += "^FO325,30^A0,30^FD" + SO.getLabelFields().get(4) + "^FS";
                }
            }
        }
        return LabelData + "^XZ";
    }
}
