/*
 * Wraps a SOAP web service so the warehouse app can run SQL text against a named datasource and
 * read back result rows, plus three service operations that answer with a status element. Most
 * public methods build a SQL string and pass it to runSQL. runSQL posts a GetSql request and
 * returns every row element of the raw reply, and GetNode then reads the columns, usually keeping
 * the value from the last row. Failures are mostly logged through Common.WriteLog and turned into
 * a default return value rather than thrown, so callers tell success from failure by sentinels
 * such as "", 0, -1, "**" or an empty list. Several SQL argument lists depend on
 * Common.getBuildVersion(), so the build value Common holds decides which argument list the server
 * receives.
 */
package com.evvotix.merlinwarehouse;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.kobjects.base64.Base64;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WebService
{
    /**
     * SOAP action and method-name pairs for the four service operations. Each action is NAMESPACE
     * plus "/" plus the method name. runSQL, checkStatus, ValidateFeature and setPOD each pass one
     * action to HttpTransportSE.call, which sends it as the SOAPAction header, and put the
     * matching method name on the request body element, so an action and its method name must
     * change together.
     */
    private static final String SOAP_ACTION_GETSQL = "CCBS/GetSql";
    private static final String METHOD_NAME_GETSQL = "GetSql";
    private static final String SOAP_ACTION_CHECKSTATUS = "CCBS/CheckStatus";
    private static final String METHOD_NAME_CHECKSTATUS = "CheckStatus";
    private static final String SOAP_ACTION_SETPOD = "CCBS/SetPOD";
    private static final String METHOD_NAME_SETPOD = "SetPOD";
    private static final String SOAP_ACTION_VALIDATEFEATURE = "CCBS/ValidateFeature";
    private static final String METHOD_NAME_VALIDATEFEATURE = "ValidateFeature";
    private static final String NAMESPACE = "CCBS";
    /**
     * Separator used in the diagnostic trailer that runSQL appends; System.lineSeparator() gives
     * "\n" on Android.
     */
    private static final String NEWLINE = System.lineSeparator();

    /**
     * Shows a dialog with the exception's message and a "Retry?" prompt. Both the Yes and the No
     * handlers only cancel the dialog, so nothing is retried here and the caller cannot learn
     * which button was pressed. The Context must be able to host a dialog, and the call must
     * happen on the UI thread.
     */
    public void ShowRetry(Context context, Exception ex) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Error");
        alert.setMessage(ex.getMessage() + "\n Retry?");
        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton){
                dialog.cancel();
            }});
        alert.setNegativeButton("No", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton){
                dialog.cancel();
            }});
        alert.show();
    }

    // ----------------------------------------------------------------------------------------------------------------
    // CREATE AND SEND DOM OBJECT
    // ----------------------------------------------------------------------------------------------------------------
    public NodeList runSQL(String serverURL, String datasource, String sql ) {
        try {
            sql += NEWLINE + "/*" +GetExtraInfo()+"*/";
        } catch (Exception e) {
            // Do nothing
        }
        // Stays null until a reply is parsed; any failure leaves it null, and the end of the
        // method turns null into an empty list.
        NodeList rowDetails = null;
        try {
            // The GetSql request carries two properties, the datasource name and the SQL text,
            // which become child elements of the request body.
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_GETSQL);

            request.addProperty("datasource", datasource);
            request.addProperty("query",sql);
            // Records the full query, trailer included, in Common before sending, so it is kept
            // even when the call then fails.
            Common.setLastQuery(sql);
            // SOAP 1.1 envelope; dotNet = true switches ksoap2 to the serialization style it uses
            // for .NET-style services.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            // 40-second timeout. debug = true is required because the reply is read from
            // responseDump, the raw XML text kept by the transport, rather than from the
            // envelope's parsed body.
            HttpTransportSE httpTransport = new HttpTransportSE(serverURL, 40000);
            httpTransport.debug = true;

            // GetHeaders() supplies a Basic Authorization header, or null when no credentials are
            // set. A network error, a timeout or an HTTP failure throws here and lands in the
            // outer catch.
            httpTransport.call(SOAP_ACTION_GETSQL, envelope,GetHeaders());

            // Parses the raw reply as XML and collects every element named row at any depth, in
            // document order. The children of each row element are the result columns that callers
            // read with GetNode. A statement that returns no rows yields a list of length 0, not
            // an exception.
            try {
                String dump = httpTransport.responseDump;

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(dump));

                Document doc = db.parse(is);
                doc.getDocumentElement().normalize();

                rowDetails = doc.getElementsByTagName("row");
            } catch (final Exception e) {
                // A reply that cannot be parsed is logged and reported with a long Toast. The
                // Handler on the main Looper is needed because this method can run on a worker
                // thread, where a Toast cannot be shown directly.
                Common.WriteLog(e, null);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(MyApplication.GetInstance().getBaseContext(), "Connection issue\n " + e.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        } catch (final Exception e) {
            // Request and transport failures are handled the same way as parse failures: logged,
            // shown as a Toast on the main thread, and turned into an empty result instead of
            // being thrown.
            Common.WriteLog(e, null);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(MyApplication.GetInstance().getBaseContext(), "Connection issue \n" + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
            });
        }
        // runSQL never returns null. On any failure it returns an anonymous NodeList whose
        // getLength() is 0, so callers can loop over the result without a null check. A failed
        // call therefore looks the same as a query that matched no rows.
        if (rowDetails==null) { return new NodeList() { @Override public int getLength() { return 0; } public Node item(int index) { return null; }}; }
        return rowDetails;
    }

    private String GetExtraInfo() {
        String ret = NEWLINE;
        ret += "AppName: StockApp" + NEWLINE;
        ret += "VersionCode: " + Common.GetVersionCode() + NEWLINE;
        ret += "VersionName: " + Common.GetVersionName() + NEWLINE;
        ret += "User: " + Common.getUsernum()+ NEWLINE;
        ret += "Model: " + Build.MODEL + NEWLINE;
        ret += "SDK: " + Build.VERSION.SDK_INT + NEWLINE;
        ret += "MessageID: " + UUID.randomUUID() + NEWLINE;
        return ret;
    }

    /**
     * Returns the value of the first child of the first descendant element named fieldname. It
     * returns "" when element is null, no such element exists, or that element has no children.
     * For <row><build>156.010</build></row>, GetNode(row, "build") returns "156.010".
     * getElementsByTagName searches all descendants, so a nested element with the same name that
     * comes earlier in document order would win. When the first child is not a text-like node,
     * DOM's getNodeValue returns null, which is why some callers check for null.
     */
    public String GetNode(Element element, String fieldname) {
        String result ="";

        if (element==null) return "";
        NodeList nodes1 = element.getElementsByTagName(fieldname);
        if (nodes1==null) return result;
        Element element1 = (Element) nodes1.item(0);
        // item(0) is null when no descendant has that name; this is the usual path for a missing
        // column.
        if (element1==null) return result;
        NodeList nodes2 = element1.getChildNodes();
        if (nodes2 == null) return result;
        // Only the first child is read. The callers' parse step has already called normalize(),
        // which merges adjacent text nodes, so a plain text value arrives in one piece.
        if (nodes2.item(0) != null) {
            result = nodes2.item(0).getNodeValue();
        }
        return result;
    }

    /**
     * Runs fn_execupdatereturn with spid quoted by Common.DBStr and returns its rows. The result
     * is read through SELECT * ... AS (...), so cols_str must be a column definition list such as
     * "id integer, name character varying", which PostgreSQL requires for functions that return
     * untyped records. The names in that list are the tags later read with GetNode.
     */
    public NodeList fn_execupdatereturn(String serverURL, String database, String spid, String cols_str) {
        NodeList info;
        String sql = "SELECT * from fn_execupdatereturn("+ Common.DBStr(spid)+") AS ("+cols_str+");";
        // runSQL handles its own failures, so this catch runs only for exceptions raised outside
        // it, and info is then null.
        try {
            info = runSQL(serverURL,database,sql);
        } catch (Exception e) {
            Common.WriteLog(e,null);
            info = null;
        }
        return info;
    }

    /**
     * Reads the build column of one machine row whose machine_type is 'S' and returns it as text.
     * It returns "" when serverURL or database is null or empty, when no row matches, or when the
     * call fails.
     */
    public String getBuildVersion(String serverURL, String database)
    {
        String result = "";
        String query;
        NodeList info;
        // No request is sent unless both a URL and a datasource name are present.
        if (serverURL==null) return "";
        if (serverURL.equals("")) return "";
        if (database==null) return "";
        if (database.equals("")) return "";
        try {
            query = "SELECT build FROM machine WHERE machine.machine_type = 'S' LIMIT 1;";
            info = runSQL(serverURL,database,query);
            // Each element row overwrites result; with LIMIT 1 there is at most one row.
            for (int i=0; i<info.getLength(); i++)
            {
                Node nd = info.item(i);
                if (nd.getNodeType()== Node.ELEMENT_NODE) {
                    Element el = (Element) nd;
                    result = GetNode(el,"build");
                }
            }
        } catch (Exception e) {
            Common.WriteLog(e,null);
        }
        return result;
    }

    /**
     * Calls the CheckStatus operation for the datasource and returns the text of code inside the
     * status element. A code of "0" is then confirmed with ValidateFeature, first for "ANDROID"
     * and, if that does not return "0", for "ANDROID-WAREHOUSE". So "0" comes back only when the
     * status check and one of the two feature checks both return "0". When the call fails and an
     * HTTP status line is available, such as "HTTP/1.1 401 Unauthorized", that line is returned
     * instead.
     */
    public String checkStatus(String serverURL, String database) {
        String result = "";
        if (serverURL==null) return "";
        if (serverURL.equals("")) return "";
        if (database==null) return "";
        if (database.equals("")) return "";

        HttpTransportSE httpTransport=null;
        SoapObject request;
        try {
            request = new SoapObject(NAMESPACE, METHOD_NAME_CHECKSTATUS);

            request.addProperty("datasource", database);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            // No timeout argument is given, so the transport's default applies, unlike runSQL's 40
            // seconds.
            httpTransport = new HttpTransportSE(serverURL);
            httpTransport.debug = true;

            httpTransport.call(SOAP_ACTION_CHECKSTATUS, envelope,GetHeaders());

            Log.v("","");

            try {
                String dump = httpTransport.responseDump;

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(dump));

                Document doc = db.parse(is);
                doc.getDocumentElement().normalize();

                // Reads code from each status element; when there are several, the last one wins.
                NodeList information = doc.getElementsByTagName("status");
                for (int i=0; i<information.getLength(); i++)
                {
                    Node nd = information.item(i);
                    if (nd.getNodeType()== Node.ELEMENT_NODE) {
                        Element el = (Element) nd;
                        result = GetNode(el,"code");
                    }
                }
            } catch (Exception e) {
                Common.WriteLog(e,null);
            }
        } catch (Exception ex) {
            // On failure, the first response header of the HTTP connection is inspected. When its
            // value starts with "HTTP/" it is the status line, and it replaces both the logged
            // exception and the result. If the failure happened before httpTransport was built,
            // the resulting NullPointerException is swallowed by the inner catch, and result stays
            // "".
            try {
                List headers = httpTransport.getConnection().getResponseProperties();
                if (headers!=null) {
                    if (headers.size()>0) {
                        HeaderProperty hp = (HeaderProperty)headers.get(0);
                        if (hp.getValue().startsWith("HTTP/")) {
                            ex = new Exception(hp.getValue());
                            try {
                                result = hp.getValue();
                            } catch (Exception ex2) { }
                        }
                    }
                }
            } catch (Exception ex2) { }
            Common.WriteLog(ex, null);
        }
        // Only an exact "0" triggers the feature checks. Any other result, including an HTTP
        // status line or "", is returned as it is.
        Log.v("StockApp","checkStatus '"+result+"'");
        if (result.equals("0")) {
            result = ValidateFeature(serverURL,database,"ANDROID");
            // The second check runs only when the first did not return "0". Example: "ANDROID"
            // returns "1" and "ANDROID-WAREHOUSE" returns "0", so checkStatus returns "0"; if both
            // return "1", the caller gets "1".
            if (!result.equals("0")) result = ValidateFeature(serverURL,database,"ANDROID-WAREHOUSE");
        }
        return result;
    }

    /**
     * Builds the HTTP headers for every SOAP call. It returns null, so no Authorization header is
     * sent, only when Common.AuthUser and Common.AuthPassword are both empty. Otherwise it returns
     * one header whose value is "Basic " plus Base64 of "user:password"; user "u" and password "p"
     * give "Basic dTpw". If only one of the two is empty, a header is still sent, for example with
     * ":p". Both fields must be non-null, because equals is called on them.
     */
    private List GetHeaders() {
        String auth_user = Common.AuthUser;
        String auth_password = Common.AuthPassword;
        if (auth_user.equals("") && auth_password.equals("")) return null;

        StringBuffer tmp = new StringBuffer(auth_user);
        tmp.append(':').append(auth_password);
        // getBytes() uses the platform default charset, UTF-8 on Android. The same buffer is then
        // emptied and reused, and Base64.encode appends the encoded text after the "Basic "
        // prefix.
        byte[] base64 = tmp.toString().getBytes();
        tmp.setLength(0);  // Reset StringBuffer
        tmp.append("Basic ");
        Base64.encode(base64, 0, base64.length, tmp);

        List headerList = new ArrayList();
        headerList.add(new HeaderProperty("Authorization", tmp.toString()));
        return headerList;
    }

    /**
     * Checks a PIN and password against the sysuser row whose usernum equals PIN. On success it
     * stores the PIN and the user's name in Common as the current user. It returns false when no
     * row comes back, so a network failure reads as a rejected login. reset_date decides the
     * comparison: when it equals the fixed string tested below, the password is compared as plain
     * text; otherwise the typed password is encrypted, Base64-encoded and compared with passwd.
     */
    public boolean ValidateUser(String serverURL, String database, int PIN, String password) {
        boolean result = false;
        // These starting values are replaced from the row when one is found. When none is found,
        // encrypted stays -1 and the method returns before any comparison uses them.
        String dbPass = "c5fdacc6-10a3-4cfe-9ef7-8172ea472516";
        String query ="SELECT sysuserid,usernum,name,passwd,reset_date FROM sysuser WHERE usernum="+ PIN +" LIMIT 1;";
        NodeList info =runSQL(serverURL,database,query);
        String name = "55c527b0-752d-403d-b748-96f71e1348f9";
        // Three-state flag: -1 means no row was seen, 0 selects the plain-text comparison, and 1
        // selects the encrypted comparison.
        int encrypted = -1;
        try
        {
            for (int i = 0; i < info.getLength(); ++i)
            {
                Node nd = info.item(i);
                if (nd.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element el = (Element)nd;
                    dbPass = GetNode(el,"passwd");
                    name = GetNode(el,"name");
                    String resetDate = GetNode(el,"reset_date");
                    // Plain string comparison. Any other reset_date, including "" for a missing
                    // column, selects the encrypted comparison.
                    if (resetDate.equals("18991230"))
                       encrypted = 0;
                    else
                       encrypted = 1;
                }
            }
        }
        catch (Exception e)
        {
            Common.WriteLog(e,null);
        }
        if (encrypted == -1) return false; // Not found!
        if (encrypted == 1)
        {
            // Encryption and Base64 of password
            Encryption encryption = new Encryption("ENCRYPTION_KEY_PLACEHOLDER");
            try
            {
                // The password is encrypted as UTF-8 bytes, then Base64-encoded with flags 0
                // (DEFAULT), which ends the output with a newline. One trailing "\n" is removed so
                // that the string can equal the stored passwd exactly.
                byte[] encrypted1 = encryption.encrypt(password.getBytes("UTF-8"));

                String enc = android.util.Base64.encodeToString(encrypted1, 0);
                if (enc.endsWith("\n"))
                {
                    enc = enc.substring(0,enc.length()-1);
                }
                // Only an exact, case-sensitive match logs the user in. Encryption or encoding
                // exceptions are logged and leave result false.
                if (dbPass.equals(enc))
                {
                    result = true;
                    // Common's current user changes only on success, so a failed attempt leaves
                    // any earlier login in place.
                    Common.setUsernum(PIN);
                    Common.setUsername(name);
                }
            }
            catch (UnsupportedEncodingException uee)
            {
                Common.WriteLog(uee,null);
            }
            catch (GeneralSecurityException gse)
            {
                Common.WriteLog(gse,null);
            }
        }
        else
        {
            // Plain-text branch: the typed password must equal passwd exactly.
            if (dbPass.equals(password))
            {
                result = true;
                Common.setUsernum(PIN);
                Common.setUsername(name);
            }
        }
        return result;
    }

    /**
     * Asks the ValidateFeature operation whether the feature code is valid for the datasource. It
     * returns the code text from the status element, or "" on any failure; checkStatus accepts
     * only "0". Like checkStatus, it uses the transport's default timeout.
     */
    public String ValidateFeature(String serverURL, String database, String feature) {
        String result = "";
        try{
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_VALIDATEFEATURE);

            request.addProperty("datasource", database);
            // The company is fixed at 1 for every feature check.
            request.addProperty("company",1);
            request.addProperty("code",feature);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(serverURL);
            httpTransport.debug = true;

            httpTransport.call(SOAP_ACTION_VALIDATEFEATURE, envelope,GetHeaders());

            try {
                String dump = httpTransport.responseDump;

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(dump));

                Document doc = db.parse(is);
                doc.getDocumentElement().normalize();

                NodeList information = doc.getElementsByTagName("status");
                for (int i=0; i<information.getLength(); i++)
                {
                    Node nd = information.item(i);
                    if (nd.getNodeType()== Node.ELEMENT_NODE) {
                        Element el = (Element) nd;
                        result = GetNode(el,"code");
                    }
                }
            } catch (Exception e) {
                Common.WriteLog(e,null);
            }
        } catch (Exception e) {
            Common.WriteLog(e,null);
        }
        return result;
    }

    /**
     * Calls syscontrolincrementvalue with company, user, depot, account type and number, and
     * returns its result as text, or "" when no row comes back. The column is read under the
     * function's own name because PostgreSQL names an unaliased function-call column after the
     * function.
     */
    public String SyscontrolIncrementValue(String serverURL, String database, int company, int userNum, String depot,
                                           String accType, int accNumber) {
        String sql;
        NodeList info;
        String value = "";
        sql = "SELECT syscontrolincrementvalue(" + company + "," + userNum + "," + Common.DBStr(depot) + "," +
                Common.DBStr(accType) + "," + accNumber + ");";
        info = runSQL(serverURL,database,sql);
        for (int i=0; i<info.getLength(); i++)
        {
            Node nd = info.item(i);
            if (nd.getNodeType()== Node.ELEMENT_NODE)
            {
                Element el = (Element) nd;
                value = GetNode(el,"syscontrolincrementvalue");
            }
        }
        return value;
    }

    /**
     * Follows the same pattern as SyscontrolIncrementValue, but calls syscontrolgetvalue with its
     * result aliased as result. It returns "" when no row comes back.
     */
    public String SyscontrolGetValue(String serverURL, String database, int company, int userNum,
                                    String depot, String accType, int accNumber) {
        String sql;
        NodeList info;
        String value = "";
        sql = "SELECT syscontrolgetvalue(" + company + "," + userNum + "," + Common.DBStr(depot) + "," +
                Common.DBStr(accType) + "," + accNumber + ") AS result;";
        info = runSQL(serverURL,database,sql);
        if (info != null) {
            for (int i = 0; i < info.getLength(); i++) {
                Node nd = info.item(i);
                if (nd.getNodeType() == Node.ELEMENT_NODE) {
                    Element el = (Element) nd;
                    value = GetNode(el, "result");
                }
            }
        }
        // Turns a null from GetNode into "", so callers such as POPCreateBarcode can safely call
        // equals on the result.
        if (value == null) return "";
        return value;
    }

    /**
     * Asks stbatchselectlot for a lot that covers qty_required of the part at the site, using ref
     * and silo. It returns the text result, or "" when no row comes back.
     */
    public String StockGetLot(String serverURL, String database, int company, int site, String part,
                                    int qty_required, String ref, String silo) {
        String sql;
        NodeList info;
        String value = "";
        sql = "SELECT stbatchselectlot(" + company + "," + site + "," +
                Common.DBStr(part) + "," + qty_required + "," + Common.DBStr(ref) + "," +
                Common.DBStr(silo) + ");";
        info = runSQL(serverURL,database,sql);
        for (int i=0; i<info.getLength(); i++)
        {
            Node nd = info.item(i);
            if (nd.getNodeType()== Node.ELEMENT_NODE)
            {
                Element el = (Element) nd;
                value = GetNode(el,"stbatchselectlot");
            }
        }
        return value;
    }

    /**
     * Posts one goods-received line through fn_popgrnline and returns true when the reply holds at
     * least one row. The argument list grows with Common.getBuildVersion(). Serial data, then
     * labels, then a manufacture timestamp are added only for the build ranges tested below, and
     * the audit fields are added only when non-empty. The function's arguments are positional, so
     * the order of these blocks matters. Expiry and manufacture must be dd/mm/yyyy strings,
     * because reformatDate runs before the try and its exception reaches the caller.
     */
    public boolean POPGrnLine(String serverURL, String database, int userNum, String depot,
                              int grnNo, StructGRNReceipt receipt, String manufacture_master) {
        NodeList info;
        String sql = "SELECT fn_popgrnline(" + grnNo + "," +
                receipt.getPopdetid() + "," +
                receipt.getQty().toString() + "," +
                receipt.getCost() + "," +
                Common.DBStr(receipt.getLot()) + "," +
                Common.DBStr(receipt.getBin()) + "," +
                Common.DBStr(reformatDate(receipt.getExpiry())) + "," +
                Common.DBStr(receipt.getSuppRef()) + "," +
                String.valueOf(receipt.getDekit()) + "," +
                Common.DBStr(receipt.getBatch()) + "," +
                receipt.getAFR() + "," +
                Common.DBStr(receipt.getRef()) + "," +
                Common.DBStr(reformatDate(receipt.getManufacture())) + "," +
                Common.DBStr(receipt.getGRNRef());
        // A literal 0, the serial numbers and their quantities are sent for builds in (155.022,
        // 156.0), (156.016, 157.0] or above 157.006. Example: a build of 157.5 passes the last
        // test and sends them; 156.010 fails all three tests and does not.
        if ((Common.getBuildVersion() > 155.022 && Common.getBuildVersion() < 156.0) || (Common.getBuildVersion() > 156.016 && Common.getBuildVersion() <= 157.0) || (Common.getBuildVersion() > 157.006))
            sql = sql + ",0," + Common.DBStr(receipt.getSerials()) + "," + Common.DBStr(receipt.getSerialQtys());
        // For builds in (158.011, 159.0] or above 159.002, the labels are wrapped in commas before
        // quoting, so "A,B" is sent as ',A,B,'.
        if ((Common.getBuildVersion() > 158.011 && Common.getBuildVersion() <= 159.0) || (Common.getBuildVersion() > 159.002))
            sql = sql + ", " + Common.DBStr("," + receipt.getLabels() + ",");
        // A literal 0 and manufacture_master cast to TIMESTAMP WITH TIME ZONE are sent for builds
        // in (159.046, 160.0], (160.036, 161.0], (161.030, 162.0] or (162.019, 163.0], or above
        // 163.010. Example: 160.5 sends them; 160.020 does not.
        if ((Common.getBuildVersion() > 159.046 && Common.getBuildVersion() <= 160.0) || (Common.getBuildVersion() > 160.036 && Common.getBuildVersion() <= 161.0) || (Common.getBuildVersion() > 161.030 && Common.getBuildVersion() <= 162.0) || (Common.getBuildVersion() > 162.019 && Common.getBuildVersion() <= 163.0) || (Common.getBuildVersion() > 163.010))
            sql = sql + ", 0, " + Common.DBStr(manufacture_master) + "::TIMESTAMP WITH TIME ZONE";
        // Audit fields are the optional last argument; an empty string leaves the argument out
        // instead of sending ''.
        if (!receipt.getAuditFields().equals("")) sql = sql + "," + Common.DBStr(receipt.getAuditFields());
        sql = sql + ");";
        boolean retVal = false;
        try {
            info = runSQL(serverURL,database,sql);
            // A call that fails inside runSQL returns an empty list, so both a failure and "the
            // function returned no row" give false.
            retVal = info!=null && info.getLength() != 0;
        } catch (Exception e) {
            Common.WriteLog(e,null);
        }
        return retVal;
    }

    /**
     * Posts several receipt lines in one request. One SELECT fn_popgrnline(...) statement per
     * receipt is joined into a single script, which shares the one trailer comment that runSQL
     * adds. Unlike POPGrnLine, the serial, label and consignment arguments are always sent, the
     * shared expiry argument follows the manufacture date, and only the trailing CURRENT_TIMESTAMP
     * depends on the build. It returns true when the reply holds any row element. An empty
     * receipts list sends only the trailer comment.
     */
    public boolean POPGrnLines(String serverURL, String database, int userNum, String depot, int orderNo, List<StructGRNReceipt> receipts, String expiry, String manufacture) {
        String sql = "";
        for (int i=0;i<receipts.size();i++)
        {
            StructGRNReceipt receipt = receipts.get(i);
            // Each receipt's statement ends with ");", so the statements are separated correctly
            // when joined.
            sql = sql + "SELECT fn_popgrnline("+ orderNo + "," +
                    receipt.getPopdetid() + "," +
                    receipt.getQty().toString() + "," +
                    receipt.getCost() + "," +
                    Common.DBStr(receipt.getLot()) + "," +
                    Common.DBStr(receipt.getBin()) + "," +
                    Common.DBStr(reformatDate(receipt.getExpiry())) + "," +
                    Common.DBStr(receipt.getSuppRef()) + "," +
                    String.valueOf(receipt.getDekit()) + "," +
                    Common.DBStr(receipt.getBatch()) + "," +
                    receipt.getAFR() + "," +
                    Common.DBStr(receipt.getRef()) + "," +
                    Common.DBStr(reformatDate(receipt.getManufacture())) + "," +
                    Common.DBStr(expiry) + "," +
                    "0,"+
                    Common.DBStr(receipt.getSerials())+","+Common.DBStr(receipt.getSerialQtys())+
                    ", " + Common.DBStr("," + receipt.getLabels() + ",")+
                    ","+receipt.getConsignmentid();
            // Uses the same build ranges as the manufacture_master test in POPGrnLine, but sends
            // the server's CURRENT_TIMESTAMP.
            if ((Common.getBuildVersion() > 159.046 && Common.getBuildVersion() <= 160.0) || (Common.getBuildVersion() > 160.036 && Common.getBuildVersion() <= 161.0) || (Common.getBuildVersion() > 161.030 && Common.getBuildVersion() <= 162.0) || (Common.getBuildVersion() > 162.019 && Common.getBuildVersion() <= 163.0) || (Common.getBuildVersion() > 163.010))
                sql = sql + ", CURRENT_TIMESTAMP";
            if (!receipt.getAuditFields().equals("")) sql = sql + "," + Common.DBStr(receipt.getAuditFields());
            sql = sql + ");";
        }
        boolean ret = false;
        try {
            NodeList info = runSQL(serverURL,database,sql);
            ret = info!=null && info.getLength() != 0;
        } catch (Exception e) {
            Common.WriteLog(e,null);
        }
        return ret;
    }

    /**
     * Runs fn_soppackagecheck once for each soppackagehead row whose sales_order and reference
     * match. soppackageheadid is passed as a column reference rather than a literal, so the server
     * supplies each package's id. It returns the integer from the last row, or 0 when no package
     * matches.
     */
    public int SOPPackageCheck(String serverURL, String database, int userNum, String depot, int po_No_Key, String soalocIDs, double totalDekit, double totalQty, String po_No, String ref) {
        String sql = "SELECT fn_soppackagecheck("+Common.DBInt(po_No_Key)+"," +
                Common.DBInt(userNum) + "," + Common.DBStr(depot) + ", 0, soppackageheadid,"+
                Common.DBStr(soalocIDs)+
                ","+totalDekit+","+totalQty+", CURRENT_TIMESTAMP, 0)  FROM soppackagehead WHERE sales_order = "+Common.DBStr(po_No)+" AND reference = "+Common.DBStr(ref)+";";
        int result = 0;

        NodeList info;
        try {
            info = runSQL(serverURL, database, sql);

            for (int i = 0; i < info.getLength(); i++) {
                Node nd = info.item(i);
                if (nd.getNodeType() == Node.ELEMENT_NODE) {
                    Element el = (Element) nd;
                    // A non-numeric or empty value makes Integer.valueOf throw. The exception is
                    // logged, and result keeps the value from any earlier row.
                    result = Integer.valueOf(GetNode(el, "fn_soppackagecheck"));
                }
            }
        } catch(Exception e){
            Common.WriteLog(e, null);
        }
        return result;
    }

    /**
     * Converts dd/mm/yyyy to yyyy-mm-dd by fixed character positions: characters 0–1 are the day,
     * 3–4 the month and 6–9 the year. The separators are not checked, and anything after position
     * 9, such as a time, is dropped. Input shorter than 10 characters, including "", throws
     * StringIndexOutOfBoundsException. Several callers build their SQL before their try block, so
     * that exception reaches their own callers.
     */
    private String reformatDate(String frDate) {
        // dd/mm/yyyy = frDate
        // yyyy-mm-dd = toDate
        String frDay = frDate.substring(0,2);
        String frMonth = frDate.substring(3,5);
        String frYear = frDate.substring(6,10);
        String toDate = frYear+"-"+frMonth+"-"+frDay;

        return toDate;
    }

    /**
     * Counts the purchase order's stock lines ('S') that are not direct and have flag_delete 0 or
     * 2, and returns false only when that count is 0. selectedDB is passed to runSQL as the server
     * URL and authDatabase as the datasource. A failed query gives an empty list, the loop never
     * runs, and the method returns true, so a failure reads as "lines remain". A non-integer count
     * throws NumberFormatException to the caller.
     */
    public boolean POPGRNLinesRemaining(String selectedDB, String authDatabase, int userNum, int orderNo) {
        String sql = "SELECT count(*) FROM popdet WHERE pophead_keyfield="+orderNo+" AND popdet.line_type='S' AND popdet.flag_direct<>'Y' AND (popdet.flag_delete=0 OR popdet.flag_delete=2)";
        NodeList info;
        boolean result = true;
        info = runSQL(selectedDB,authDatabase,sql);
        for (int i=0; i<info.getLength(); i++)
        {
            Node nd = info.item(i);
            if (nd.getNodeType()== Node.ELEMENT_NODE)
            {
                Element el = (Element) nd;

                int value = Integer.valueOf(GetNode(el,"count"));
                if (value == 0) result = false;
            }
        }
        return result;
    }

    /**
     * Applies the same rule across several orders. orderNos is inserted unchanged inside IN (...),
     * so it must already be a valid SQL list such as "'P1','P2'". userNum is used as the company
     * filter.
     */
    public boolean POPGRNLinesRemaining(String selectedDB, String authDatabase, int userNum, String orderNos) {
        String sql = "SELECT count(*) FROM popdet WHERE sales_order IN ("+orderNos+") AND company = "+ Common.DBInt(userNum)+" AND popdet.line_type='S' AND popdet.flag_direct<>'Y' AND (popdet.flag_delete=0 OR popdet.flag_delete=2)";
        NodeList info;
        boolean result = true;
        info = runSQL(selectedDB,authDatabase,sql);
        for (int i=0; i<info.getLength(); i++)
        {
            Node nd = info.item(i);
            if (nd.getNodeType()== Node.ELEMENT_NODE)
            {
                Element el = (Element) nd;

                int value = Integer.valueOf(GetNode(el,"count"));
                if (value == 0) result = false;
            }
        }
        return result;
    }

    public HashMap<String, StructExchange> getExchangeRates(String serverURL, String database, int company)
    {
        HashMap<String, StructExchange> exchangeRates;
        NodeList info;
        String query = "SELECT exchangeid, company, code, name, sell_rate, buy_rate, nom_rate, dp, flag_visible from exchange where company ="+Common.DBInt(company);
        info = runSQL(serverURL,database,query);
        exchangeRates = new HashMap<String, StructExchange>();
        for (int i = 0; i < info.getLength(); i++)
        {
            Node nd = info.item(i);
            if (nd.getNodeType() == Node.ELEMENT_NODE) {
                Element el = (Element) nd;
                StructExchange struct = new StructExchange();
                struct.exchangeid = Common.ToInteger(GetNode(el, "exchangeid"));
                struct.company = Common.ToInteger(GetNode(el, "company"));
                struct.code = GetNode(el, "code");
                struct.name = GetNode(el, "name");
                struct.sell_rate = Common.ToDouble(GetNode(el, "sell_rate"));
                struct.buy_rate = Common.ToDouble(GetNode(el, "buy_rate"));
                struct.nom_rate = Common.ToDouble(GetNode(el, "nom_rate"));
                struct.dp = Common.ToInteger(GetNode(el, "dp"));
                struct.flag_visible = Common.ToBoolean(GetNode(el, "flag_visible"));
                exchangeRates.put(struct.code,struct);
            }
        }
        return exchangeRates;
    }

    /**
     * Sets hht_flag = 1 on every pophead linked to the plhist batch, then checks whether any
     * linked order still has another value. It repeats this up to 10 times, sleeping 1500 ms
     * between attempts. It returns true as soon as the check returns no rows, and false after the
     * tenth attempt or on any Throwable. The sleeps block the calling thread: ten unsuccessful
     * attempts spend 13.5 seconds sleeping, plus twenty round trips.
     */
    public boolean POPGRNMarkComplete(String serverURL, String database, String purchaseOrder) {
        int attempt = 0;
        boolean result = false;
        try {
            int attempts = 10;
            String query = "SELECT keyfield FROM pophead WHERE (company, sales_order) IN (SELECT company, purchase_order FROM plhist WHERE batch = "+ Common.DBStr(purchaseOrder)+") and hht_flag<>1;";
            NodeList info;
            int keyfield = -1;
            // keyfield is only ever -1 or a non-zero key, so the first condition always holds;
            // only the attempt count and the early return end the loop.
            while ((keyfield == -1 || keyfield != 0) && attempt < attempts) {
                if (attempt > 0){
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
               // The UPDATE is sent again on every attempt, so each check follows a fresh update.
               String result2 = "SELECT TRUE; UPDATE pophead SET hht_flag=1 WHERE (company, sales_order) IN (SELECT company, purchase_order FROM plhist WHERE batch = "+ Common.DBStr(purchaseOrder)+");";
               runSQL(serverURL,database,result2);
                 info = runSQL(serverURL, database, query);
                if (info == null) continue;
                // An empty result is the only path that returns true. A failed query also returns
                // an empty list, so it takes this path too.
                if (info.getLength() == 0) return true;
                for (int i = 0; i < info.getLength(); i++) {

                    Node nd = info.item(i);
                    if (nd.getNodeType() == Node.ELEMENT_NODE) {
                        Element el = (Element) nd;
                        // A row whose keyfield is 0 leaves keyfield unchanged.
                        if (Common.ToInteger(GetNode(el, "keyfield")) != 0)
                            keyfield = Common.ToInteger(GetNode(el, "keyfield"));
                        if (keyfield != 0) break;
                    }
                }
                attempt++;
            }

        } catch (Throwable e)
        {
            result = false;
        }
        return result;
    }

    /**
     * Creates a barcode for a stock item through fn_barcodecreate and, when saveLog is set, writes
     * a syslog entry of type "Stock" and number 32. It returns false only when an exception
     * reaches this method, such as a malformed syscontrol value. runSQL reports its own failures
     * and returns an empty list, which leaves result true.
     */
    public boolean POPCreateBarcode(String serverURL, String databaseName, int company, String depot, int site, String barcode, String stock,Double packSize, boolean saveLog) {
        boolean result = true;
        int barcodeCompany;
        String barcodeDepot;
        try {
            String query = "SELECT fn_barcodecreate(";
            String accType = "Stock";
            int accNumber = 22;
            // If a different depotid is returned in syscontrolgetvalue then use that - set depotNo and companyNo from the syscontrol value as well
            String barCodeDepotId = SyscontrolGetValue(serverURL, databaseName, company, site, depot, accType, accNumber);
            // "" means either no value is set or the lookup failed; both fall back to the caller's
            // company and depot.
            if (barCodeDepotId.equals("")){
                barcodeCompany = company;
                barcodeDepot = depot;
            }
            else{
                // A non-empty value is read as "company,depot", and a company of 0 or a depot of
                // "0" keeps the caller's value. Examples: "3,D2" gives company 3 and depot D2;
                // "0,D2" gives the caller's company and depot D2. A value with no comma throws
                // ArrayIndexOutOfBoundsException and a non-numeric company throws
                // NumberFormatException; both are caught below.
                String[] details = barCodeDepotId.split(",");
                barcodeCompany = Integer.valueOf(details[0]);
                if (barcodeCompany == 0) {
                    barcodeCompany = company;
                }
                if (!details[1].equals("0")){
                    barcodeDepot = details[1];
                }else{
                    barcodeDepot = depot;
                }
            }
            // packSize is a Double concatenated as it is, so null becomes the text null and 12
            // prints as 12.0.
            query = query + barcodeCompany + "," + Common.DBStr(barcodeDepot) + "," + Common.DBStr(barcode) + "," + Common.DBStr(stock) + "," +packSize + ");";
            runSQL(serverURL, databaseName, query);
            // The log entry uses the resolved company and depot, not the values the caller passed.
            if(saveLog){
                String settings = "Barcode created via Android - Barcode: " + stock + "  Pack Size: " + packSize;
                SyslogCreate(serverURL,databaseName,barcodeCompany,site,barcodeDepot,"Stock",32 , barcode, settings);
            }
        }
        catch(Exception e)
        {
            Common.WriteLog(e,null);
            result = false;
        }
        return result;
    }

    /**
     * Records a pick quantity against an allocation through sopupdatepick2line and returns the
     * integer it reports. It returns 0 when no row comes back, and -1 when an exception reaches
     * here, such as a non-numeric reply. Extra arguments depend on the server build and on flag.
     */
    public int SOPUpdatePick2Line(String serverURL, String database, int company, String userNum, int site, int soalocId, double qty, int keyfield, int packageRef, double packageQty, boolean saveLog, String lot,int flag){
        int result = 0;
        NodeList info;
        String sql = "SELECT sopupdatepick2line("+soalocId +", "+qty+", "+keyfield+", "+packageRef;
        // The current user number and company are appended for builds above 154.009 or in
        // (153.019, 154.0]. Example: 154.5 and 153.5 both send them; 154.005 does not.
        if ((Common.getBuildVersion() > 154.009) || ((Common.getBuildVersion() > 153.019) && (Common.getBuildVersion() <= 154.0)))
            sql = sql + "," + Common.getUsernum() + "," + company;
        // The lot is appended when flag equals 1455, or for builds above 169.001 or in (168.006,
        // 169.0], so flag can force the argument outside those ranges.
        if ((flag == 1455) || (Common.getBuildVersion() > 169.001) || ((Common.getBuildVersion() > 168.006) && (Common.getBuildVersion() <= 169.0))) sql = sql+", "+ Common.DBStr(lot);
        sql = sql +");";
        try {
            info = runSQL(serverURL, database, sql);
            for (int i=0; i<info.getLength(); i++)
            {
                Node nd = info.item(i);
                if (nd.getNodeType()== Node.ELEMENT_NODE)
                {
                    Element el = (Element) nd;
                    // An empty or non-numeric reply makes Integer.valueOf throw, which sets -1 and
                    // skips the log entry below.
                    result = Integer.valueOf(GetNode(el, "sopupdatepick2line"));
                }
            }
            if (saveLog) {
                // The log entry is written only after the reply was read without error; it uses
                // type "SOP", number 50 and packageQty.
                SyslogCreateOrderPick(serverURL, database, company, site, userNum, "SOP", 50, packageQty, keyfield, soalocId);
            }
        } catch(Exception e){
                Common.WriteLog(e, null);
                result = -1;
        }
        return result;
    }

    /**
     * Passes a set of serials for a pick to fn_sopaloc_pick_serials and returns the text it
     * reports. "**" marks failure: it remains when no row comes back or an exception reaches here,
     * so callers must compare with "**" before using the result. The two booleans are concatenated
     * as the SQL literals true or false.
     */
    public String SopalocPickSerials(String serverURL, String database, int company, String userNum, int site, int soPickId, String stock, String serials, String lot, int serialqty, String bin, boolean packageNoLabel, boolean mixedPick){
        NodeList info;
        String sql = "SELECT fn_sopaloc_pick_serials("+soPickId +", "+Common.DBStr(stock)+", "+Common.DBStr(serials)+", "+Common.DBStr(lot)+", "+serialqty+", "+Common.DBStr(bin)+", "+packageNoLabel +", "+site+", "+company+", "+mixedPick+");";
        String result = "**";
        try {
            info = runSQL(serverURL, database, sql);
            for (int i=0; i<info.getLength(); i++)
            {
                Node nd = info.item(i);
                if (nd.getNodeType()== Node.ELEMENT_NODE)
                {
                    Element el = (Element) nd;
                    result = GetNode(el, "fn_sopaloc_pick_serials");
                }
            }
        } catch(Exception e){
            Common.WriteLog(e, null);
            result = "**";
        }
        return result;
    }

    /**
     * Picks from a specific stbatch line through fn_sopaloc_pick_stbatch and returns its text,
     * with "**" marking failure as in SopalocPickSerials.
     */
    public String SopalocPickStbatch(String serverURL, String database, int company, String userNum, int site, int soPickId, int stockId, String bin, int lineId, String lot, double qty, boolean addToLastPick, String serialNumbers){
        NodeList info;
        String sql = "SELECT fn_sopaloc_pick_stbatch("+soPickId +", "+Common.DBInt(stockId)+", "+Common.DBStr(bin)+", "+lineId+", "+Common.DBStr(lot)+", "+qty+", "+site+", "+company+", "+addToLastPick;
        // Serial numbers are appended only when serialNumbers is non-empty, so the server receives
        // either nine or ten arguments. serialNumbers must not be null.
        if (!serialNumbers.equals("")) sql = sql+","+ Common.DBStr(serialNumbers);
        sql = sql +  ");";
        String result = "**";
        try {
            info = runSQL(serverURL, database, sql);
            for (int i=0; i<info.getLength(); i++)
            {
                Node nd = info.item(i);
                if (nd.getNodeType()== Node.ELEMENT_NODE)
                {
                    Element el = (Element) nd;
                    result = GetNode(el, "fn_sopaloc_pick_stbatch");
                }
            }
        } catch(Exception e){
            Common.WriteLog(e, null);
            result = "**";
        }
        return result;
    }

    /**
     * Moves qty of stock from fromBin to toBin within fromDepot through fn_stockbintransfer and
     * returns the number it reports. 0.0 stands for no row, a non-numeric reply or an exception.
     * The false and the 0 are fixed in the SQL, so overrideStatus is the only caller-controlled
     * value after qty.
     */
    public double StockBinTransfer(String serverURL, String database, int company, String userNum, int site, String fromBin, String toBin, String stock, int overrideStatus, double qty, int fromDepot){
        double result = 0.0;
        String sql = "SELECT fn_stockbintransfer("+site+", "+fromDepot+", "+ Common.DBStr(fromBin) +", "+Common.DBStr(toBin)+", "+Common.DBStr(stock)+", false, "+qty+", 0, "+overrideStatus+");";
        NodeList info;
        try {
            info = runSQL(serverURL, database, sql);
            for (int i = 0; i < info.getLength(); i++) {
                Node nd = info.item(i);
                if (nd.getNodeType() == Node.ELEMENT_NODE) {
                    Element el = (Element) nd;
                    result = Double.valueOf(GetNode(el, "fn_stockbintransfer"));
                }
            }
        }catch(Exception e) {
            Common.WriteLog(e, null);
            result = 0.0;
        }
        return result;
    }

    /**
     * Creates an allocation through fn_sopaloccreate and returns its integer: 0 when no row comes
     * back, -1 when the reply is not numeric or another exception reaches here.
     */
    public int Sopaloccreate(String serverURL, String database, int userNum, int company, int stockId, int lineId, double qty, double totalQty){
        String result;
        String sql = "SELECT fn_sopaloccreate("+userNum+", "+company+", "+stockId+", "+lineId+", "+qty+", "+totalQty+");";
        NodeList info;
        int aloc_return = 0;
        try {
            info = runSQL(serverURL, database, sql);
            for (int i=0; i<info.getLength(); i++)
            {
                Node nd = info.item(i);
                if (nd.getNodeType()== Node.ELEMENT_NODE)
                {
                    Element el = (Element) nd;
                    result = GetNode(el, "fn_sopaloccreate");
                    aloc_return = Integer.valueOf(result);
                }
            }
        }catch(Exception e){
            Common.WriteLog(e, null);
            aloc_return = -1;
        }
        return aloc_return;
    }

    /**
     * Runs fn_allocateorderlinelinks for the company with a fixed first argument of 1. The reply
     * is not read, so a caller cannot tell whether the call succeeded.
     */
    public void AllocateOrderLineLinks(String serverURL, String database, int company){

        String sql = "SELECT fn_allocateorderlinelinks(1, "+company+");";
        NodeList info;
        try {
            info = runSQL(serverURL, database, sql);
        }catch(Exception e){
            Common.WriteLog(e, null);
        }
    }

    /**
     * Creates allocation lines for the order lines linked to a parent line. Each sopdet row
     * qualifies when its linked_sopdetid equals sopalocid, order_line_link is 'B' and line_type is
     * 'S', excluding the parent row itself. Each gets fn_sopaloccreateline with qty scaled by its
     * own qty_order over the parent's and rounded to 2 places. Example: parent qty_order 4, linked
     * qty_order 8 and qty 3 give ROUND((8 / 4) * 3, 2) = 6.00. parent is the third argument, and
     * replies are not read.
     */
    public void Sopaloccreatelinekits(String serverURL, String database, int sopalocid, double qty, int parent){
        String sql = "SELECT fn_sopaloccreateline( sopdet.sopheadid,  sopdet.sopdetid, "+parent+", ROUND((sopdet.qty_order / t.qty_order) * "+qty+", 2),  false, 1, '') " +
                "FROM sopdet " +
                "INNER JOIN sopdet t ON sopdet.linked_sopdetid = t.sopdetid " +
                "WHERE sopdet.linked_sopdetid = "+sopalocid+" AND sopdet.order_line_link = 'B' AND sopdet.line_type = 'S' AND sopdet.sopdetid <> sopdet.linked_sopdetid;";
        NodeList info;
        try {
            info = runSQL(serverURL, database, sql);
        }catch(Exception e){
            Common.WriteLog(e, null);
        }
    }

    /**
     * Returns qty_remain minus qty_aloc for one stbatch row, which is its unallocated quantity. It
     * returns 0.0 when the row is missing or the call fails, so 0.0 does not prove the batch
     * exists. Over-allocation gives a negative value: 5 remaining and 7 allocated return -2.0.
     */
    public double StbatchFreeStock(String serverURL, String database, int stbatchId){
        String sql = "SELECT qty_remain - qty_aloc as free_stock FROM stbatch WHERE stbatchid = "+stbatchId+";";
        NodeList info;
        double result = 0.0;
        try {
            info = runSQL(serverURL, database, sql);
            for (int i=0; i<info.getLength(); i++)
            {
                Node nd = info.item(i);
                if (nd.getNodeType()== Node.ELEMENT_NODE)
                {
                    Element el = (Element) nd;
                    result = Double.valueOf(GetNode(el, "free_stock"));
                }
            }
        }catch(Exception e){
            Common.WriteLog(e, null);
            result = 0.0;
        }
        return result;
    }


    /**
     * Updates the sales order that owns sopdet line keyfield and sets user_picked to the current
     * user. When not completed, 2 is added to hht_flag only if that bit is clear: 0 becomes 2, 1
     * becomes 3, and 2 or 3 are left unchanged. When completed, hht_flag becomes 3. No result is
     * read back.
     */
    public void SOPUpdateStatus(String serverURL, String database, int keyfield, boolean completed, int username){
        NodeList info;
        String status = "SELECT true; UPDATE sophead SET hht_flag = CASE WHEN (hht_flag & 2) = 0 THEN hht_flag + 2 ELSE hht_flag END, user_picked = "+Common.getUsernum()+" WHERE sopheadid = (SELECT sopheadid FROM sopdet WHERE sopdetid = "+keyfield+" LIMIT 1);";

        if (completed){
            status =  "SELECT true; UPDATE sophead SET hht_flag = 3, user_picked = "+Common.getUsernum()+" WHERE sopheadid = (SELECT sopheadid FROM sopdet WHERE sopdetid = "+keyfield+" LIMIT 1);";
        }
        // When username equals 1147, a second UPDATE that writes the current user number into the
        // same order's webref1 is appended after the first statement's semicolon, so both run in
        // one request.
        if (username == 1147){
            int usernumi = Common.getUsernum();
            status = status + "UPDATE sophead SET webref1 = "+usernumi+" WHERE sopheadid = (SELECT sopheadid FROM sopdet WHERE sopdetid = "+keyfield+" LIMIT 1);";
        }
        try {
            info = runSQL(serverURL, database, status);
        }catch(Exception e){
            Common.WriteLog(e, null);
        }
    }

    /**
     * Returns 1 when the pick line has a positive allocated quantity, with qty_pick1 above zero,
     * sitting in bins whose effective live flag is 0; otherwise it returns 0. A bin missing from
     * the bins table counts as 0 if it is the stock item's own bin and 1 if not, and a listed bin
     * uses its live_flag. userNum is compared with sopaloc.company. Failures also give 0.
     */
    public int CheckPrimeBin(String serverURL, String database, int userNum, String depot, int pickId, String stock){
        String sql = "SELECT sum(sopaloc.qty_aloc) AS qty_avail " +
                "FROM sopaloc INNER JOIN stock ON stock.company = sopaloc.company AND stock.depot = sopaloc.depot AND stock.part = sopaloc.part " +
                "LEFT OUTER JOIN bins ON bins.company = sopaloc.company AND bins.depot = sopaloc.depot AND bins.bin = sopaloc.bin " +
                "WHERE sopaloc.company = " +
                userNum + " AND sopaloc.depot = " + Common.DBStr(depot) + " AND sopaloc.part = " + Common.DBStr(stock) + " AND sopaloc.sopdetid = " + pickId + " AND sopaloc.qty_pick1 > 0 AND CASE WHEN bins.bin IS NULL " +
                "THEN CASE WHEN stock.bin = sopaloc.bin THEN 0 ELSE 1 END " +
                "ELSE bins.live_flag END = 0;";
        double result;
        NodeList info;
        try{
            info = runSQL(serverURL, database, sql);
            for (int i=0; i<info.getLength(); i++)
            {
                Node nd = info.item(i);
                if (nd.getNodeType()== Node.ELEMENT_NODE)
                {
                    Element el = (Element) nd;
                    String value = GetNode(el, "qty_avail");
                    // An empty value, as a sum over no rows can produce, is skipped. Any positive
                    // sum returns 1 at once without reading further rows.
                    if (!value.equals("")) {
                        result = Double.valueOf(GetNode(el, "qty_avail"));
                        if (result > Double.valueOf("0.00"))
                            return 1;
                    }
                }
            }
        } catch(Exception e){
            Common.WriteLog(e, null);
        }
        return 0;
    }

    // Returns the passed allocation quantity if the call fails
    public double BinAllocation(String serverURL, String mDatabase, int binId, double alocQty){
        NodeList info;
        double result = alocQty;
        // The user, company and depot come from Common, not from the arguments. result changes
        // only when a reply value parses, so the caller cannot tell an unchanged answer from a
        // failed call.
        String sqlBinAloc = "SELECT fn_bins_allocation("+Common.getUsernum()+","+Common.getCompany()+","+Common.DBStr(Common.getDepot())+","+ binId +","+alocQty+");";
        try {
            info = runSQL(serverURL,mDatabase,sqlBinAloc);
            if (info!=null) {
                for (int i = 0; i < info.getLength(); i++) {
                    Node nd = info.item(i);
                    if (nd.getNodeType() == Node.ELEMENT_NODE) {
                        Element el = (Element) nd;
                        result = Double.valueOf(GetNode(el, "fn_bins_allocation"));
                    }
                }
            }
        } catch (Exception e) {
            Common.WriteLog(e,null);
        }
        return result;
    }

    /**
     * Lists the bin codes of the company and depot whose live_flag is 0, 1, 2, 3 or 7, sorted by
     * bin. The barcode, type and route variants below accept only 0, 1, 2 and 7, so bins with flag
     * 3 appear here but not there. A failed query gives an empty list.
     */
    public ArrayList<String> GetAllBins (String serverURL, String mDatabase, int company, String depot)
    {
        NodeList bin_rs;
        ArrayList<String> binlist = new ArrayList<>();
        String query = "SELECT bin FROM bins WHERE company =" + company + " AND depot = " + Common.DBStr(depot) + " AND live_flag IN (0, 1, 2, 3, 7) ORDER BY bin";
        bin_rs = runSQL(serverURL, mDatabase, query);
        for (int i = 0; i < bin_rs.getLength(); i++)
        {
            Node nd = bin_rs.item(i);
            if (nd.getNodeType() == Node.ELEMENT_NODE)
            {
                Element el = (Element) nd;
                String bin = GetNode(el, "bin");
                binlist.add(bin);
            }
        }
        return binlist;
    }

    /**
     * Returns (bin, barcode) pairs for the depot's bins with live_flag 0, 1, 2 or 7, in bin order;
     * a failed query gives an empty list.
     */
    public List<Pair<String, String>> GetAllBinsWithBarcode (String serverURL, String database, int company, String depot)
    {
        NodeList resultSet;
        String query = "SELECT bin, barcode FROM bins WHERE company =" + company + " AND depot = " + Common.DBStr(depot) + " AND live_flag IN (0, 1, 2, 7) ORDER BY bin";
        resultSet = runSQL(serverURL, database, query);
        List<Pair<String, String>> binlist = new ArrayList<>();
        for (int i = 0; i < resultSet.getLength(); i++)
        {
            Node nd = resultSet.item(i);
            if (nd.getNodeType() == Node.ELEMENT_NODE)
            {
                Element el = (Element) nd;
                String bin = GetNode(el, "bin");
                String barcode = GetNode(el, "barcode");
                binlist.add(new Pair(bin, barcode));
            }
        }
        return binlist;
    }

    /**
     * Finds at most one bin whose code or barcode equals searchByString; ORDER BY CASE puts an
     * exact bin-code match first. Example: if "A1" is both bin A1's code and bin B7's barcode, the
     * pair for A1 is returned. An empty list means no match or a failed call.
     */
    public List<Pair<String, String>> GetAllBinsWithBarcode (String serverURL, String database, int company, String depot, String searchByString)
    {
        NodeList info;
        String query = "SELECT bin, barcode FROM bins WHERE company =" + company + " AND depot = " + Common.DBStr(depot) + " AND (bin = "+ Common.DBStr(searchByString) +" OR barcode = "+Common.DBStr(searchByString)+") AND live_flag IN (0, 1, 2, 7) ORDER BY CASE WHEN bin = "+ Common.DBStr(searchByString) +" THEN 0 ELSE 1 END LIMIT 1";
        info = runSQL(serverURL, database, query);
        List<Pair<String, String>> binlist = new ArrayList<>();
        for (int i = 0; i < info.getLength(); i++)
        {
            Node nd = info.item(i);
            if (nd.getNodeType() == Node.ELEMENT_NODE)
            {
                Element el = (Element) nd;
                String bin = GetNode(el, "bin");
                String barcode = GetNode(el, "barcode");
                binlist.add(new Pair(bin, barcode));
            }
        }
        return binlist;
    }

    /**
     * Returns (bin, bin type name) pairs for live_flag 0, 1, 2 or 7. COALESCE turns a missing or
     * unmatched bintype into "", so untyped bins pair with "".
     */
    public List<Pair<String, String>> GetAllBinsWithType(String serverURL, String database, int company, String depot)
    {
        NodeList resultSet;
        String query = "SELECT bins.bin, COALESCE(bintype.name, '') AS bintype FROM bins LEFT OUTER JOIN bintype ON bins.bintypeid = bintype.bintypeid WHERE bins.company =" + company + " AND bins.depot = " + Common.DBStr(depot) + " AND bins.live_flag IN (0, 1, 2, 7) ORDER BY bins.bin";
        resultSet = runSQL(serverURL, database, query);
        List<Pair<String, String>> binlist = new ArrayList<>();
        for (int i = 0; i < resultSet.getLength(); i++)
        {
            Node nd = resultSet.item(i);
            if (nd.getNodeType() == Node.ELEMENT_NODE)
            {
                Element el = (Element) nd;
                String bin = GetNode(el, "bin");
                String bintype = GetNode(el, "bintype");
                binlist.add(new Pair(bin, bintype));
            }
        }
        return binlist;
    }

    /**
     * Finds at most one bin by code or barcode, preferring a code match as GetAllBinsWithBarcode
     * does, and pairs it with its route code. The route must match on both company and code;
     * otherwise the second element is "".
     */
    public List<Pair<String, String>> GetBinWithRoute(String serverURL, String database, int company, String depot, String searchByString)
    {
        NodeList resultSet;
        String query = "SELECT bin, COALESCE(route.code, '') AS route_code FROM bins LEFT OUTER JOIN route ON bins.company = route.company AND bins.route_code = route.code WHERE bins.company =" + company + " AND bins.depot = " + Common.DBStr(depot) + " AND (bins.bin = "+ Common.DBStr(searchByString) +" OR bins.barcode = "+Common.DBStr(searchByString)+") AND bins.live_flag IN (0, 1, 2, 7) ORDER BY CASE WHEN bins.bin = "+ Common.DBStr(searchByString) +" THEN 0 ELSE 1 END LIMIT 1";
        resultSet = runSQL(serverURL, database, query);
        List<Pair<String, String>> binlist = new ArrayList<>();
        for (int i = 0; i < resultSet.getLength(); i++)
        {
            Node nd = resultSet.item(i);
            if (nd.getNodeType() == Node.ELEMENT_NODE)
            {
                Element el = (Element) nd;
                String bin = GetNode(el, "bin");
                String routecode = GetNode(el, "route_code");
                binlist.add(new Pair(bin, routecode));
            }
        }
        return binlist;
    }

    /**
     * Returns live_flag of the bin whose code equals searchByString exactly (barcodes are not
     * searched), converted with Common.ToInteger. It returns -1 when no bin matches or the call
     * fails.
     */
    public int GetBinFlag(String serverURL, String database, int company, String depot, int minmaxId, String searchByString)
    {
        NodeList resultSet;
        String query = "SELECT live_flag FROM bins WHERE company = " + Common.DBInt(company) + " AND depot = " + Common.DBStr(depot) + " AND bin = " + Common.DBStr(searchByString) + " LIMIT 1;";
        int bin = -1;
        try {
            resultSet = runSQL(serverURL, database, query);
            if ((resultSet != null) && (resultSet.getLength() > 0))
            {
                for (int i = 0; i < resultSet.getLength(); i++)
                {
                    Node nd = resultSet.item(i);
                    if (nd.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element el = (Element) nd;
                        bin = Common.ToInteger(GetNode(el, "live_flag"));
                    }
                }
            }
        } catch (Exception e) {
            Common.WriteLog(e, null);
        }
        return bin;
    }

    /**
     * Calls fn_load_bins, which returns records, so the AS (type integer, bin character varying)
     * list is needed to name and type its columns; only bin is read. The bin parameter is sent as
     * an argument and then reused inside the loop. Each list entry is a bin from the reply, in the
     * order the function returns them.
     */
    public ArrayList<String> LoadBinCombo(String serverURL, String database, int company, String depot, int site, int stockid, String bin, int flags)
    {
        NodeList resultSet;
        String query = "SELECT * FROM fn_load_bins(" + Common.DBInt(site) + "," + Common.DBInt(company) + "," + Common.DBStr(depot) + "," + Common.DBInt(flags) + "," + Common.DBInt(stockid) + "," + Common.DBStr(bin) + ") AS (type integer, bin character varying);";
        resultSet = runSQL(serverURL, database, query);
        ArrayList<String> binlist = new ArrayList<>();
        for (int i = 0; i < resultSet.getLength(); i++)
        {
            Node nd = resultSet.item(i);
            if (nd.getNodeType() == Node.ELEMENT_NODE)
            {
                Element el = (Element) nd;
                bin = GetNode(el, "bin");
                binlist.add(bin);
            }
        }
        return binlist;
    }

    /**
     * Lists each distinct bin that holds stbatch rows of stockid whose flag is not 'M', sorted by
     * bin; DISTINCT ON (stbatch.bin) keeps one row per bin.
     */
    public ArrayList<String> LoadStockAdjustBins(String serverURL, String database, int company, String depot, int site, int stockid)
    {
        NodeList resultSet;
        String query = "SELECT DISTINCT ON (stbatch.bin) stbatch.bin FROM stbatch LEFT OUTER JOIN bins b ON stbatch.bin = b.bin AND stbatch.depot = b.depot AND stbatch.company = b.company WHERE stbatch.stockid = " + Common.DBInt(stockid) + " AND stbatch.flag <> 'M' ORDER BY stbatch.bin";
        resultSet = runSQL(serverURL, database, query);
        ArrayList<String> binlist = new ArrayList<>();
        for (int i = 0; i < resultSet.getLength(); i++)
        {
            Node nd = resultSet.item(i);
            if (nd.getNodeType() == Node.ELEMENT_NODE)
            {
                Element el = (Element) nd;
                String bin = GetNode(el, "bin");
                binlist.add(bin);
            }
        }
        return binlist;
    }

    /**
     * Lists every bin of the company and depot, sorted, with no live_flag filter, unlike
     * GetAllBins.
     */
    public ArrayList<String> LoadAllBins(String serverURL, String database, int company, String depot, int site)
    {
        NodeList resultSet;
        String query = "SELECT bin FROM bins WHERE company = " + Common.DBInt(company) + " AND depot = "+Common.DBStr(depot)+ "ORDER BY bin;";
        resultSet = runSQL(serverURL, database, query);
        ArrayList<String> binlist = new ArrayList<>();
        for (int i = 0; i < resultSet.getLength(); i++)
        {
            Node nd = resultSet.item(i);
            if (nd.getNodeType() == Node.ELEMENT_NODE)
            {
                Element el = (Element) nd;
                String bin = GetNode(el, "bin");
                binlist.add(bin);
            }
        }
        return binlist;
    }

    /**
     * Sets stock.check_required to checkFlag for one item. Nothing is returned, and runSQL reports
     * any failure itself.
     */
    public void FlagStockCheck(String serverURL, String mDatabase, int stockId, int checkFlag)
    {
        String query = "SELECT TRUE; UPDATE stock SET check_required = " + checkFlag + " WHERE stockid = " + stockId + ";";
        try {
            runSQL(serverURL, mDatabase, query);
        }
        catch (Exception e)
        {
            Common.WriteLog(e, null);
        }
    }

    /**
     * Writes an error-log row through fn_errloginsert and returns the value it reports. It returns
     * -4 for an empty serverURL, -3 for an empty database, -1 when no row comes back, and -2 when
     * an exception reaches here. serverURL and database must be non-null.
     */
    public int ErrorLogInsert(String serverURL, String database, int user, int machine, String depot, String dateandtime, String message, String type)
    {
        if (serverURL.equals("")) return -4;
        if (database.equals("")) return -3;
        int result = -1;
        NodeList info;
        String sql = "SELECT fn_errloginsert("+user+","+machine+","+ Common.DBStr(dateandtime)+","+Common.DBStr(message)+","+Common.DBStr(type)+");";
        try {
            // Uses runSQLNoLogging, which neither calls Common.WriteLog nor shows a Toast and adds
            // no trailer comment.
            info = runSQLNoLogging(serverURL, database, sql);
            for (int i=0; i<info.getLength(); i++)
            {
                Node nd = info.item(i);
                if (nd.getNodeType()== Node.ELEMENT_NODE)
                {
                    Element el = (Element) nd;
                    result = (int) Common.ToDouble(GetNode(el,"fn_errloginsert"));
                }
            }
        } catch(Exception e){
            Log.d("E",e.getMessage());
            result = -2;
        }
        return result;
    }

    /**
     * Sends a GetSql request the way runSQL does, with the same envelope, 40-second timeout and
     * headers. It adds no trailer comment, does not call Common.setLastQuery, and turns every
     * failure silently into an empty NodeList, so it too never returns null.
     */
    public NodeList runSQLNoLogging(String serverURL, String datasource, String sql) {
        NodeList rowDetails;
        try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_GETSQL);
            rowDetails = null;

            request.addProperty("datasource", datasource);
            request.addProperty("query",sql);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(serverURL, 40000);
            httpTransport.debug = true;

            httpTransport.call(SOAP_ACTION_GETSQL, envelope,GetHeaders());
            // getResponse() throws when the server's reply is a SOAP error response, which sends
            // such replies down the catch path before the raw text is parsed.
            envelope.getResponse();

            String dump = httpTransport.responseDump;

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(dump));

            Document doc = db.parse(is);
            doc.getDocumentElement().normalize();

            rowDetails = doc.getElementsByTagName("row");
        } catch (Exception e) {
            rowDetails = null;
        }
        if (rowDetails==null) { return new NodeList() { @Override public int getLength() { return 0; } public Node item(int index) { return null; }}; }
        return rowDetails;
    }

    /**
     * Adds one syslog row through fn_syslogcreate, with an empty string as the seventh argument.
     * It returns true only when the reply text is "true" in any letter case; Boolean.parseBoolean
     * gives false for any other text, including "" from a failed call.
     */
    public boolean SyslogCreate(String serverURL, String database, int company, int user, String depot, String type, int number, String accounts, String settings){
        String sql = "SELECT fn_syslogcreate("+company+", "+user+", "+Common.DBStr(depot)+", "+Common.DBStr(type)+", "+number+", "+Common.DBStr(accounts)+", '', "+Common.DBStr(settings)+");";
        boolean result = false;
        NodeList info;
        try{
            info = runSQL(serverURL, database, sql);
            for (int i=0; i<info.getLength(); i++)
            {
                Node nd = info.item(i);
                if (nd.getNodeType()== Node.ELEMENT_NODE)
                {
                    Element el = (Element) nd;
                    result = Boolean.parseBoolean(GetNode(el, "fn_syslogcreate"));
                }
            }
        } catch(Exception e){
            Common.WriteLog(e, null);
        }
        return result;
    }

    /**
     * Logs one syslog row per order in keys, using each order's sales_order as the account. keys
     * are pophead.keyfield values when ordType is "POP" and sophead.sopheadid values for any other
     * ordType. keys goes unquoted inside IN (...), so it must be a comma-separated list such as
     * "12,15,20". The result reflects only the last row returned.
     */
    public boolean SyslogCreateOrderRange(String serverURL, String database, int company, int user, String depot, String ordType, int   number, String keys, String settings){
        String sql;
        if (ordType.equals("POP")) {
            sql = "SELECT fn_syslogcreate(" + company + ", " + user + ", " + Common.DBStr(depot) + ", " + Common.DBStr(ordType) + ", " + number + ", s.sales_order, '', " + Common.DBStr(settings) + ") FROM pophead s WHERE s.keyfield IN (" + keys + ");";
        }
        else {
            sql = "SELECT fn_syslogcreate(" + company + ", " + user + ", " + Common.DBStr(depot) + ", " + Common.DBStr(ordType) + ", " + number + ", s.sales_order, '', " + Common.DBStr(settings) + ") FROM sophead s WHERE s.sopheadid IN (" + keys + ");";
        }
        boolean result = false;
        NodeList info;
        try{
            info = runSQL(serverURL, database, sql);
            for (int i=0; i<info.getLength(); i++)
            {
                Node nd = info.item(i);
                if (nd.getNodeType()== Node.ELEMENT_NODE)
                {
                    Element el = (Element) nd;
                    result = Boolean.parseBoolean(GetNode(el, "fn_syslogcreate"));
                }
            }
        } catch(Exception e){
            Common.WriteLog(e, null);
        }
        return result;
    }

    /**
     * Logs a pick for sopdet line keyfield. The server assembles the message with || from the
     * line's order_line and part, the qty given here, and the bin and lot of allocation sopalocid.
     * The LEFT OUTER JOIN keeps the sopdet row even when sopalocid does not belong to that line.
     */
    public boolean SyslogCreateOrderPick(String serverURL, String database, int company, int user, String depot, String type, int number, double qty, int keyfield, int sopalocid){
        boolean result = false;
        NodeList info;
        String sql = "SELECT fn_syslogcreate("+company+", "+user+", "+Common.DBStr(depot)+", "+Common.DBStr(type)+", "+number+", s.sales_order, '', 'Picked via Android - Line:' || s.order_line  || '  Part: ' || s.part || '  Qty: ' || " +
                qty+ " || '  Bin: ' || a.bin || '  Lot: ' || a.lot" +
                ") FROM sopdet s  LEFT OUTER JOIN sopaloc a ON s.sopdetid = a.sopdetid AND a.sopalocid = "+sopalocid+" WHERE s.sopdetid = "+keyfield+";";
        try{
            info = runSQL(serverURL, database, sql);
            for (int i=0; i<info.getLength(); i++)
            {
                Node nd = info.item(i);
                if (nd.getNodeType()== Node.ELEMENT_NODE)
                {
                    Element el = (Element) nd;
                    result = Boolean.parseBoolean(GetNode(el, "fn_syslogcreate"));
                }
            }
        } catch(Exception e){
            Common.WriteLog(e, null);
        }
        return result;
    }

    /**
     * Logs one syslog row per soppackagehead id in keys, using each package's reference as the
     * account. keys is an unquoted, comma-separated id list, as in SyslogCreateOrderRange.
     */
    public boolean SyslogLoadPackages(String serverURL, String database, int company, int user, String depot, String ordType, int   number, String keys, String settings){
        String sql = "SELECT fn_syslogcreate("+company+", "+user+", "+Common.DBStr(depot)+", "+Common.DBStr(ordType)+", "+number+", s.reference, '', "+Common.DBStr(settings)+") FROM soppackagehead s WHERE s.soppackageheadid IN ("+keys+");";
        boolean result = false;
        NodeList info;
        try{
            info = runSQL(serverURL, database, sql);
            for (int i=0; i<info.getLength(); i++)
            {
                Node nd = info.item(i);
                if (nd.getNodeType()== Node.ELEMENT_NODE)
                {
                    Element el = (Element) nd;
                    result = Boolean.parseBoolean(GetNode(el, "fn_syslogcreate"));
                }
            }
        } catch(Exception e){
            Common.WriteLog(e, null);
        }
        return result;
    }

    /**
     * Runs fn_binminmaxdelete for the stock item in the depot, taking the user from Common. It
     * returns the integer reply, 0 when no row comes back, or -1 on an exception such as a
     * non-numeric reply.
     */
    public int BinminmaxDelete(String serverURL, String database, int company, String depot, int stockid){
        String sql = "SELECT fn_binminmaxdelete("+Common.getUsernum()+", "+company+", "+Common.DBStr(depot)+", "+stockid+");";
        int result = 0;
        NodeList info;
        try{
            info = runSQL(serverURL, database, sql);
            for (int i=0; i<info.getLength(); i++)
            {
                Node nd = info.item(i);
                if (nd.getNodeType()== Node.ELEMENT_NODE)
                {
                    Element el = (Element) nd;
                    result = Integer.valueOf(GetNode(el, "fn_binminmaxdelete"));
                }
            }
        } catch(Exception e){
            Common.WriteLog(e, null);
            result = -1;
        }
        return result;
    }

    /**
     * Starts a stock-take snapshot through fn_stbatch_snapshot and returns the batch number it
     * reports; -2 also stands for no row. part and description are each sent twice, filling two
     * adjacent argument pairs, and blank strings and zeros fill the remaining positions.
     */
    public int StbatchSnapshot(String serverURL, String database, int user, int machine, String depot, String part, String description, boolean flagActive, boolean exclude, int userID) {
        int batchno = -2; // setting default to -2 if there is an error.
        NodeList info;
        String sql = "SELECT fn_stbatch_snapshot("+machine+", "+user+", "+Common.DBStr(depot)+", "+Common.DBStr(part)+", "+Common.DBStr(part)+", "+Common.DBStr(description)+", "+Common.DBStr(description)+",'', '', 0, 0, 0, "+flagActive;
        // Builds from 156 on receive timestamps and older builds receive dates; for example, 155.9
        // sends current_date twice.
        if(Common.getBuildVersion() >= 156) sql = sql + ", current_timestamp, current_timestamp";
        else sql = sql + ", current_date, current_date";
        sql = sql + ", "+userID+", "+exclude+",'', '', 0, 0, 0);";
        try{
        	info = runSQL(serverURL, database, sql);
            for (int i=0; i<info.getLength(); i++)
            {
                Node nd = info.item(i);
                if (nd.getNodeType()== Node.ELEMENT_NODE)
                {
                    Element el = (Element) nd;
                    // A non-numeric reply makes parseInt throw, which is caught and sets -2.
                    batchno = Integer.parseInt(GetNode(el, "fn_stbatch_snapshot"));
                }
            }
        } catch(Exception e){
            Common.WriteLog(e, null);
            batchno = -2;
        }
        return batchno;
    }

    /**
     * Adds a part to snapshot batch batchno through fn_stbatch_snapshot_add_part and returns true
     * when any row comes back. revFlag is set for builds above 166.004 or in (165.012, 166.0],
     * (164.021, 165.0] or (163.048, 164.0]. Example: 165.5 sets it; 165.005 does not.
     */
    public boolean StbatchSnapshotAddPart(String serverURL, String database, int user, int machine, String depot, int snapid, String part, int batchno, String lot, String binfrom, double qtytot, String rev, String expiry){
        NodeList info;
        boolean result = false;
        boolean revFlag = false;
        if((Common.getBuildVersion() > 166.004) || ((Common.getBuildVersion() > 165.012) && (Common.getBuildVersion() <= 166.0)) || ((Common.getBuildVersion() > 164.021) && (Common.getBuildVersion() <= 165.0)) || ((Common.getBuildVersion() > 163.048) && (Common.getBuildVersion() <= 164.0))) revFlag = true;

        String sql = "SELECT fn_stbatch_snapshot_add_part("+machine+", "+user+", "+Common.DBStr(depot)+", "+batchno+", 0, "+snapid+", "+Common.DBStr(part)+",0, ''";
        // With revFlag the lot is always sent, even if empty; without it, the lot is sent only
        // when non-empty.
        if ((!lot.equals(""))||(revFlag)) sql = sql+","+Common.DBStr(lot);
        // With revFlag set, the bin, revision, quantity and expiry cast to DATE follow.
        // reformatDate runs before the try, so an expiry shorter than 10 characters throws to the
        // caller.
        if (revFlag) sql = sql+","+Common.DBStr(binfrom)+"," + Common.DBStr(rev)+"," + qtytot +","+Common.DBStr(reformatDate(expiry))+"::DATE";
        sql = sql +  ");";

        try{
            info = runSQL(serverURL, database, sql);
            for (int i=0; i<info.getLength(); i++)
            {
                Node nd = info.item(i);
                if (nd.getNodeType()== Node.ELEMENT_NODE)
                {
                    Element el = (Element) nd;
                    result = true;
                }
            }
        } catch(Exception e){
            Common.WriteLog(e, null);
        }
        return result;
    }

    /**
     * Counts the stbatch rows of the company (passed as user) and depot that are assigned to
     * stock-take batch, narrowed to one part when part is non-empty. It returns -1 when no row
     * comes back or the call fails, so -1 and a real 0 mean different things.
     */
    public int StocktakeBatchCount(String serverURL, String database, int user, String depot, int batch, String part){
        String sql = "SELECT count(*) AS lots FROM stbatch WHERE company = "+user+" AND depot = "+Common.DBStr(depot)+" AND sttake_batch = "+batch;
        if (!part.equals("")) sql = sql+" AND part = "+Common.DBStr(part);
        sql = sql + ";";
        int count = -1;
        NodeList info;
        try{
            info = runSQL(serverURL,database,sql);
            for (int i=0; i<info.getLength(); i++)
            {
                Node nd = info.item(i);
                if (nd.getNodeType()== Node.ELEMENT_NODE)
                {
                    Element el = (Element) nd;
                    count = Integer.parseInt(GetNode(el, "lots"));
                }
            }
        } catch(Exception e){
            Common.WriteLog(e, null);
            count = -1;
        }
        return count;
    }

    /**
     * Posts a stock take in three steps. First a guard: when syscontrol value ('Stock', 26) is
     * true and some stbatch row of the batch has sttake_counted 99999999, it returns -99 without
     * posting. Next, fn_sttake_update posts the batch, using a reference built on the server from
     * 'STADJ' plus the next ('Stock', 5) increment. If that returns 1, the batch's rows are
     * released. It returns -100 when an exception reaches here or the posting returns no row.
     */
    public int StocktakeUpdateCounts(String serverURL, String database, int user, String depot, int batch){
        String valSql = "SELECT CASE WHEN syscontrolgetvalue("+user+","+Common.getUsernum()+","+Common.DBStr(depot)+",'Stock', 26)::BOOLEAN AND EXISTS(SELECT stbatchid FROM stbatch WHERE sttake_batch = "+batch+" AND company = "+user+" AND depot = "+Common.DBStr(depot)+" AND sttake_counted = 99999999) THEN 'TRUE' ELSE 'FALSE' END AS result;";
        NodeList info;
        boolean invalid = false;
        try{
            info = runSQL(serverURL, database, valSql);
            for (int i=0; i<info.getLength(); i++)
            {
                Node nd = info.item(i);
                if (nd.getNodeType()== Node.ELEMENT_NODE)
                {
                    Element el = (Element) nd;
                    invalid = Boolean.parseBoolean(GetNode(el, "result"));
                }
            }
        } catch(Exception e){
            Common.WriteLog(e, null);
            return -100;
        }
        // A guard query that returns nothing leaves invalid false, so posting continues.
        if (invalid) return -99;
        // The reference is built entirely in SQL, so the increment is taken on the server as part
        // of this one call; the description is 'STOCK TAKE ' followed by the batch number.
        String sql = "SELECT fn_sttake_update("+Common.getUsernum()+","+user+","+Common.DBStr(depot)+","+batch+",'STADJ' || " +
                        "syscontrolincrementvalue("+user+","+Common.getUsernum()+","+Common.DBStr(depot)+",'Stock', 5)::CHARACTER VARYING, 'STOCK TAKE "+batch+"');";
        int result = -100;
        try{
            info = runSQL(serverURL, database, sql);
            for (int i=0; i<info.getLength(); i++)
            {
                Node nd = info.item(i);
                if (nd.getNodeType()== Node.ELEMENT_NODE)
                {
                    Element el = (Element) nd;
                    result = Integer.parseInt(GetNode(el, "fn_sttake_update"));
                }
            }
        } catch(Exception e){
            Common.WriteLog(e, null);
            return -100;
        }
        // Only a result of exactly 1 sets sttake_batch back to 0; any other result leaves the rows
        // assigned to the batch.
        if (result == 1){
            sql = "SELECT TRUE; UPDATE stbatch SET sttake_batch = 0 WHERE sttake_batch = "+batch+" AND company = "+user+" AND depot = "+Common.DBStr(depot)+";";
            try{
                runSQL(serverURL, database, sql);
            } catch(Exception e){
                Common.WriteLog(e, null);
                return 1; // Stocktake posted but stbatch not updated
            }
        }
        return result;
    }

    /**
     * Runs one server-side script for a stock item in a bin. A DO block finds the bin, inserts it
     * with bintypeid type when it is missing, and calls fn_binminmax with minmax. When the
     * company's companyaddress serial equals 1116, it also updates the bin's type. A trailing
     * SELECT returns the binminmax ids for the item and bin. The method returns 1 when any row
     * comes back and 0 otherwise.
     */
    public int Binminmax(String serverURL, String database, int user, String depot, String bin, int stockid, int type, int minmax){
        String sql = "SELECT TRUE; DO $$ " +
                " DECLARE m_Binsid INTEGER; m_Serial INTEGER; BEGIN " +
                " SELECT binsid INTO m_Binsid FROM bins WHERE company = "+user+" AND depot = "+Common.DBStr(depot)+" AND bin = "+Common.DBStr(bin)+" LIMIT 1; " +
                "IF NOT FOUND THEN INSERT INTO bins (company,depot,bin,bintypeid) VALUES ("+user+","+Common.DBStr(depot)+","+Common.DBStr(bin)+","+type+") RETURNING binsid INTO m_Binsid; END IF; " +
                "PERFORM fn_binminmax("+Common.getUsernum()+","+user+","+Common.DBStr(depot)+","+minmax+","+stockid+",m_Binsid,0,0); " +
                "SELECT serial INTO m_Serial FROM companyaddress WHERE company = "+user+" LIMIT 1; " +
                "IF m_Serial = 1116 THEN " +
                "UPDATE bins SET bintypeid = "+type+" WHERE binsid = m_Binsid AND bintypeid <> "+type+"; END IF; " +
                "END $$; " +
                "SELECT binminmaxid AS newid FROM binminmax INNER JOIN bins ON binminmax.binsid = bins.binsid WHERE stockid = "+stockid+" AND bin = "+Common.DBStr(bin)+";";
        int scrollID = 0;
        NodeList info;
        try{
            info = runSQL(serverURL, database, sql);
            if ((info!=null)&&(info.getLength()!=0)){
                for (int i=0; i<info.getLength(); i++)
                {
                    Node nd = info.item(i);
                    if (nd.getNodeType()== Node.ELEMENT_NODE)
                    {
                        Element el = (Element) nd;
                        scrollID = 1;
                    }
                }
            }
        } catch(Exception e){
            Common.WriteLog(e, null);
        }
        return scrollID;
    }

    /**
     * Calls fn_wms_pick_batch and returns its text reply. The default "0~,~0~,~0", three fields
     * separated by "~,~", is returned when no row comes back or on failure. The supplier reference
     * and an expiry cast to DATE are appended for builds above 166.005 or in (163.049, 164.0],
     * (164.022, 165.0] or (165.013, 166.0]. Example: 164.5 sends them; 164.010 does not. Expiry
     * then goes through reformatDate before the try.
     */
    public String WMSPickBatch(String serverURL, String database, int user, int machine, String depot, String part, String silo, int qty, int status, String lot, String batch, String supRef, String expiry) {
        String value = "0~,~0~,~0", sqlPickBatch = "SELECT fn_wms_pick_batch ("+machine +"," + user + "," + Common.DBStr(depot) + "," + Common.DBStr(part) + "," + Common.DBStr(silo) + "," + qty + "," + status + "," + Common.DBStr(lot) + "," +  Common.DBStr(batch) + ", 1";
        if ((Common.getBuildVersion() > 163.049 && Common.getBuildVersion() <= 164.0) || (Common.getBuildVersion() > 164.022 && Common.getBuildVersion() <= 165.0) || (Common.getBuildVersion() > 165.013 && Common.getBuildVersion() <= 166.0) || (Common.getBuildVersion() > 166.005)) sqlPickBatch = sqlPickBatch + ","+Common.DBStr(supRef)+","+Common.DBStr(reformatDate(expiry))+"::DATE";
        sqlPickBatch = sqlPickBatch + ");";
        NodeList info;
        try {
            info = runSQL(serverURL, database, sqlPickBatch);
            if ((info!=null)&&(info.getLength()!=0)){
                for (int i=0; i<info.getLength(); i++)
                {
                    Node nd = info.item(i);
                    if (nd.getNodeType()== Node.ELEMENT_NODE)
                    {
                        Element el = (Element) nd;
                        value = GetNode(el, "fn_wms_pick_batch");
                    }
                }
            }
        } catch (Exception e){
            Common.WriteLog(e,null);
            value = "0~,~0~,~0";
        }
        return value;

    }

    /**
     * Clears down batch through fn_wms_cleardown_batch. overrideQty is sent as a fifth argument
     * only when it is positive, so 0 or a negative value uses the four-argument call. It returns
     * true when any row comes back.
     */
    public boolean WMSCleardownBatch(String serverURL, String database, int user, int machine, String depot, int batch, int overrideQty){
        String sql = "SELECT fn_wms_cleardown_batch ("+machine+"," + user + "," + Common.DBStr(depot) + "," + batch;
        if (overrideQty > 0) sql = sql + ", "+overrideQty+");";
        else sql = sql + ");";
        boolean output = false;
        NodeList info;
        try{
            info = runSQL(serverURL, database, sql);
            if ((info!=null)&&(info.getLength()!=0)){
                output = false;
                for (int i=0; i<info.getLength(); i++)
                {
                    Node nd = info.item(i);
                    if (nd.getNodeType()== Node.ELEMENT_NODE)
                    {
                        Element el = (Element) nd;
                        output = true;
                    }
                }
            }

        } catch (Exception e) {
            Common.WriteLog(e, null);
        }
        return output;
    }

    /**
     * Sets pophead.flag_lock for the order whose keyfield is orderNo. The UPDATE sits between two
     * SELECT 0 AS tmp statements, and nothing is read back, so success is not reported.
     */
    public void setPurchaseOrderLockStatus(String serverURL, String database, int orderNo, int value)
    {
        String PTSQuery = "SELECT 0 AS tmp; UPDATE pophead SET flag_lock="+Common.DBInt(value)+" WHERE keyfield="+orderNo+"; SELECT 0 AS tmp;";
        runSQL(serverURL, database, PTSQuery);
    }

    /**
     * Performs the same lock update, but picks the order by company and sales_order text instead
     * of keyfield.
     */
    public void setPurchaseOrderLockStatus(String serverURL, String database, int company, String orderNo, int value)
    {
        String PTSQuery = "SELECT 0 AS tmp; UPDATE pophead SET flag_lock="+Common.DBInt(value)+" WHERE company ="+Common.DBInt(company)+" AND sales_order ="+Common.DBStr(orderNo)+"; SELECT 0 AS tmp;";
        runSQL(serverURL, database, PTSQuery);
    }

    /**
     * Writes the min and max stock of one binminmax row. The values are concatenated as the
     * getters return them, and nothing is read back.
     */
    public void updateBinminmax(String serverURL, String database, StructBinMinMax binMinMax)
    {
        String sql = "SELECT true; UPDATE binminmax SET min_stock = "+binMinMax.getMinStock()+", max_stock = "+binMinMax.getMaxStock()+" WHERE binminmaxid = " + Common.DBInt(binMinMax.getBinminmaxid());
        runSQL(serverURL, database, sql);
    }

    /**
     * Sets flag_lock on one popconsignmenthead row; nothing is read back.
     */
    public void setPOPConsignmentLockStatus(String serverURL, String database, int orderNo, int value)
    {
        String PTSQuery = "SELECT 0 AS tmp; UPDATE popconsignmenthead SET flag_lock = "+Common.DBInt(value)+" WHERE popconsignmentheadid = "+orderNo+"; SELECT 0 AS tmp;";
        runSQL(serverURL, database, PTSQuery);
    }

    /**
     * UPDATE ... FROM joins the container's lines to their order lines, so every pophead with at
     * least one line in container containerid gets the new flag_lock.
     */
    public void setPOPContainerLockStatus(String serverURL, String database, int containerid, int value)
    {
        String PTSQuery = "SELECT 0 AS tmp; UPDATE pophead SET flag_lock = "+Common.DBInt(value)+" FROM popcontainerdet INNER JOIN popdet ON popcontainerdet.popdetid = popdet.keyfield WHERE popcontainerdet.popcontainerid = "+Common.DBInt(containerid)+" AND pophead.keyfield = popdet.pophead_keyfield; SELECT 0 AS tmp;";
        runSQL(serverURL, database, PTSQuery);
    }

    /**
     * Returns false only when no line of consignment orderNo still has qty_advised above
     * qty_received. As in POPGRNLinesRemaining, a failed query returns true.
     */
    public boolean POPGRNConsignmentLinesRemaining(String selectedDB, String authDatabase, int userNum, int orderNo) {
        String sql = "SELECT count(*) FROM popconsignmentdet WHERE popconsignmentheadid = "+orderNo+" AND qty_advised > qty_received";
        NodeList info;
        boolean result = true;
        info = runSQL(selectedDB,authDatabase,sql);
        for (int i=0; i<info.getLength(); i++)
        {
            Node nd = info.item(i);
            if (nd.getNodeType()== Node.ELEMENT_NODE)
            {
                Element el = (Element) nd;

                int value = Integer.valueOf(GetNode(el,"count"));
                if (value == 0) result = false;
            }
        }
        return result;
    }

    /**
     * Applies the same rule to container lines, comparing quantity with qty_received; a failed
     * query returns true.
     */
    public boolean POPGRNContainerLinesRemaining(String selectedDB, String authDatabase, int userNum, int containerId) {
        String sql = "SELECT count(*) FROM popcontainerdet WHERE popcontainerid = "+ Common.DBInt(containerId)+" AND quantity > qty_received";
        NodeList info;
        boolean result = true;
        info = runSQL(selectedDB,authDatabase,sql);
        for (int i=0; i<info.getLength(); i++)
        {
            Node nd = info.item(i);
            if (nd.getNodeType()== Node.ELEMENT_NODE)
            {
                Element el = (Element) nd;

                int value = Integer.valueOf(GetNode(el,"count"));
                if (value == 0) result = false;
            }
        }
        return result;
    }

    // Creates a package and returns its reference
    public String SOPPackageCreate(String serverURL, String database, int company, String depot, int site, int order){
        // fn_sophead_create_package receives the current user from Common, the order key and the
        // fixed arguments 'P' and 13; "" means no reference came back.
        String sql = "SELECT fn_sophead_create_package("+Common.getUsernum()+","+company+","+Common.DBStr(depot)+","+site+","+order+",'P', 13);";
        NodeList info;
        String result = "";
        try{
            info = runSQL(serverURL, database, sql);
            if ((info!=null)&&(info.getLength()!=0)){
                for (int i=0; i<info.getLength(); i++)
                {
                    Node nd = info.item(i);
                    if (nd.getNodeType()== Node.ELEMENT_NODE)
                    {
                        Element el = (Element) nd;
                        result = GetNode(el, "fn_sophead_create_package");
                    }
                }
            }
        } catch(Exception e){
            Common.WriteLog(e, null);
            result = "";
        }
        return result;
    }

    // Returns 0 if it fails
    public double SOPPackagedetCreate(String serverURL, String database, int company, String depot, int site, String reference){
        // Expects a package reference such as the one SOPPackageCreate returns, and returns the
        // number fn_sophead_create_package_details reports.
        String sql = "SELECT fn_sophead_create_package_details("+Common.getUsernum()+","+company+","+Common.DBStr(depot)+","+site+","+Common.DBStr(reference)+");";
        NodeList info;
        double result = 0.0;
        try{
            info = runSQL(serverURL, database, sql);
            if ((info!=null)&&(info.getLength()!=0)){
                for (int i=0; i<info.getLength(); i++)
                {
                    Node nd = info.item(i);
                    if (nd.getNodeType()== Node.ELEMENT_NODE)
                    {
                        Element el = (Element) nd;
                        result = Double.parseDouble(GetNode(el, "fn_sophead_create_package_details"));
                    }
                }
            }
        } catch(Exception e){
            Common.WriteLog(e, null);
            result = 0.0;
        }
        return result;
    }

    /**
     * Replaces wipempdet row wipEmpid with a new row built from the arguments, in two separate
     * requests: the delete first, then the insert. It returns -1 only when an exception reaches
     * this method in either step. A server-side failure inside runSQL is shown as a Toast and
     * still gives 0. start and end are sent as text and cast to TIMESTAMP WITH TIME ZONE.
     */
    public int UpdateWipempdet(String serverURL, String databaseName, int company, String depot, int userno, String start, String end, String downCode, String wipOrder, int wipEmpid, double bookedTime){
        String query = "SELECT TRUE; DELETE FROM wipempdet WHERE wipempid = "+Common.DBInt(wipEmpid)+";";
        try{
            runSQL(serverURL, databaseName, query);
        } catch(Exception e){
            Common.WriteLog(e, null);
            e.printStackTrace();
            return -1;
        }
        String sqlDep = "SELECT TRUE; INSERT INTO wipempdet (company,depot,emp_number,start_date,end_date,downtime_code,wip_order,complete_flag, booked_time) values ("
                +Common.DBInt(company)+","+Common.DBStr(depot)+","+Common.DBInt(userno)+","+Common.DBStr(start)+"::TIMESTAMP WITH TIME ZONE,"+Common.DBStr(end)+"::TIMESTAMP WITH TIME ZONE,"+Common.DBStr(downCode)+
                ","+Common.DBStr(downCode)+","+Common.DBStr(wipOrder)+","+bookedTime+");";
        try{
            runSQL(serverURL, databaseName, sqlDep);
        } catch(Exception e){
            Common.WriteLog(e, null);
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    // Returns a map of "code: description" labels to downtime codes.
    public HashMap<String, String> GetDowntimeCodes(String serverURL, String database){
        NodeList info;
        HashMap<String, String> output = new HashMap<>();
        // A blank label mapped to a blank code is always present, even when the query fails. Being
        // a HashMap, the result does not keep the ORDER BY order.
        output.put("","");
        String sql = "SELECT downtime_code, description FROM downtime ORDER BY downtime_code;";
        try{
            info = runSQL(serverURL, database, sql);
            if ((info!=null)&&(info.getLength()!=0)) {
                for (int i = 0; i < info.getLength(); i++) {
                    Node nd = info.item(i);
                    if (nd.getNodeType() == Node.ELEMENT_NODE) {
                        Element el = (Element) nd;
                        // Key is "code: description" and value is the code; for example, code BRK
                        // with description Break gives "BRK: Break" mapped to "BRK". When two rows
                        // produce the same label, the later one wins.
                        output.put(GetNode(el, "downtime_code") + ": " + GetNode(el, "description"), GetNode(el, "downtime_code"));
                    }
                }
            }

        }catch(Exception e) {
            Common.WriteLog(e, null);
        }
        return output;
    }

    /**
     * Closes the user's latest open downtime record. It finds the newest wipempdet row with a
     * non-blank downtime code, sequence 0 and complete_flag other than 'Y'. It then works out the
     * booked time up to dateTime, or up to now, with Common.GetLoggedTime and the user's shift
     * breaks. Finally it deletes that row and inserts a completed copy in one request. Nothing is
     * written when no such row exists.
     */
    public void LogoffDowntime(String serverURL, String databaseName, int company, String depot, int userNo, String dateTime){
        NodeList info;
        int wipEmpId = 0;
        String downCode = "", downStart = "";
        StructShiftPattern sp = new StructShiftPattern();
        // The shift pattern is joined on dayno equal to the day-of-week number of CURRENT_DATE +
        // 1, as PostgreSQL's EXTRACT(dow) gives it. Each break time that is NULL becomes 00:00:00
        // through COALESCE with a fixed midnight timestamp, and start_date is returned as text in
        // dd/mm/yyyy HH24:MI:SS form.
        String query = "SELECT wipempid, BTRIM(wipempdet.downtime_code) AS downtime_code, TO_CHAR(wipempdet.start_date, 'dd/mm/yyyy HH24:MI:SS') AS start_date, u.name, COALESCE(s.shiftpatternid, 0) AS shiftpatternid, TO_CHAR(COALESCE(break1_start, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break1_start, TO_CHAR(COALESCE(break1_end, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break1_end, TO_CHAR(COALESCE(break2_start, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break2_start, TO_CHAR(COALESCE(break2_end, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break2_end, TO_CHAR(COALESCE(break3_start, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break3_start, TO_CHAR(COALESCE(break3_end, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break3_end, TO_CHAR(COALESCE(break4_start, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break4_start, TO_CHAR(COALESCE(break4_end, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break4_end, TO_CHAR(COALESCE(break5_start, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break5_start, TO_CHAR(COALESCE(break5_end, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break5_end, TO_CHAR(COALESCE(break6_start, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break6_start, TO_CHAR(COALESCE(break6_end, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break6_end, TO_CHAR(COALESCE(break7_start, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break7_start, TO_CHAR(COALESCE(break7_end, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break7_end, TO_CHAR(COALESCE(break8_start, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break8_start, TO_CHAR(COALESCE(break8_end, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break8_end FROM wipempdet LEFT OUTER JOIN sysuser u ON wipempdet.emp_number = u.usernum AND (wipempdet.company = u.company OR u.company = 0) LEFT OUTER JOIN shiftpattern s ON u.shift = s.shift AND u.company = s.company AND s.dayno = EXTRACT(dow FROM CURRENT_DATE + 1) WHERE wipempdet.company = "+Common.DBInt(company)+" AND wipempdet.depot = "+Common.DBStr(depot)+" AND wipempdet.emp_number = "+Common.ToInteger(userNo)+" AND BTRIM(wipempdet.downtime_code) <> '' AND wipempdet.sequence = 0 AND wipempdet.complete_flag <> 'Y' ORDER BY wipempdet.start_date DESC LIMIT 1";
        try {
            info = runSQL(serverURL, databaseName, query);
            if ((info!=null)&&(info.getLength()!=0)){
                for (int i=0; i<info.getLength(); i++)
                {
                    Node nd = info.item(i);
                    if (nd.getNodeType()== Node.ELEMENT_NODE)
                    {
                        Element el = (Element) nd;
                        wipEmpId = Common.ToInteger(GetNode(el, "wipempid"));
                        downStart = GetNode(el, "start_date");
                        downCode = GetNode(el, "downtime_code");
                        int spid = Common.ToInteger(GetNode(el, "shiftpatternid"));
                        if (spid > 0) {
                            sp.setShiftpatternid(spid);
                            sp.setBreak1Start(GetNode(el, "break1_start"));
                            sp.setBreak1End(GetNode(el, "break1_end"));
                            sp.setBreak2Start(GetNode(el, "break2_start"));
                            sp.setBreak2End(GetNode(el, "break2_end"));
                            sp.setBreak3Start(GetNode(el, "break3_start"));
                            sp.setBreak3End(GetNode(el, "break3_end"));
                            sp.setBreak4Start(GetNode(el, "break4_start"));
                            sp.setBreak4End(GetNode(el, "break4_end"));
                            sp.setBreak5Start(GetNode(el, "break5_start"));
                            sp.setBreak5End(GetNode(el, "break5_end"));
                            sp.setBreak6Start(GetNode(el, "break6_start"));
                            sp.setBreak6End(GetNode(el, "break6_end"));
                            sp.setBreak7Start(GetNode(el, "break7_start"));
                            sp.setBreak7End(GetNode(el, "break7_end"));
                            sp.setBreak8Start(GetNode(el, "break8_start"));
                            sp.setBreak8End(GetNode(el, "break8_end"));
                        }
                    }
                }
            }else{
                downStart = "";
                downCode = "";
            }
        } catch(Exception e){
            Common.WriteLog(e, null);
        }
        // All three values must be present; otherwise nothing is written.
        if(wipEmpId != 0 && !downStart.equals("") && !downCode.equals("")) {
            String dateEnd = dateTime;
            if (dateTime.equals("")){
                // The default end time uses the same dd/MM/yyyy HH:mm:ss form in which start_date
                // was read.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                Date date = new Date();
                dateEnd = dateFormat.format(date);
            }
            // sp keeps its default state when the user has no matching shift pattern
            // (shiftpatternid 0).
            double bookedTime = Common.GetLoggedTime(downStart, dateEnd, sp, false);
            String sqlDel = "SELECT 'dppa<a{;d6Y];DsF'; DELETE FROM wipempdet WHERE wipempid = " + Common.DBInt(wipEmpId) + ";";
            // The delete and the insert go in one request. The new row repeats company, depot,
            // user, start time and code, sets the end time and booked time, writes the code into
            // both downtime_code and wip_order, and sets complete_flag to 'Y'.
            String sqlDep = sqlDel + "SELECT TRUE; INSERT INTO wipempdet (company,depot,emp_number,start_date,end_date,downtime_code,wip_order,complete_flag, booked_time) values (" + Common.DBInt(company) + "," + Common.DBStr(depot) + "," + Common.DBInt(userNo) + "," + Common.DBStr(downStart) + "::TIMESTAMP WITH TIME ZONE," + Common.DBStr(dateEnd) + "::TIMESTAMP WITH TIME ZONE," +
                    Common.DBStr(downCode) + "," + Common.DBStr(downCode) + ",'Y'," + bookedTime + ");";
            try {
                runSQL(serverURL, databaseName, sqlDep);
            } catch (Exception e) {
                Common.WriteLog(e, null);
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores a Base64 image in appimage with the three references and CURRENT_TIMESTAMP;
     * decode(..., 'base64') turns the text into binary on the server. A size of 0 skips the call
     * and returns 0. Otherwise it returns 1 when the request produced a row and 0 when it did not.
     */
    public int saveAppImage(String serverURL, String database, int company, String depot, int usernum, int type, String ref1, String ref2, String ref3, String image, int size){
        int returned = 0;
        if (size != 0) {
            String sqlAppImage = "SELECT TRUE; INSERT INTO appimage (company, depot, usernum, doctype, sys_date, reference1, reference2, reference3, " +
                    "image_size, image, flag_status) VALUES (" + Common.DBInt(company) + "," + Common.DBStr(depot) + "," + Common.DBInt(usernum) + "," +
                    Common.DBInt(type) + ", CURRENT_TIMESTAMP," + Common.DBStr(ref1) + "," + Common.DBStr(ref2) + "," + Common.DBStr(ref3) +
                    "," + Common.DBInt(size) + ", decode(" + Common.DBStr(image) + ", 'base64'), 0);";
            try {
                NodeList info;
                info = runSQL(serverURL, database, sqlAppImage);
                for (int i = 0; i < info.getLength(); i++) {
                    Node nd = info.item(i);
                    if (nd.getNodeType() == Node.ELEMENT_NODE) {
                        Element el = (Element) nd;
                        returned = 1;
                    }
                }
            } catch (Exception e) {
                Common.WriteLog(e, null);
            }
        }
        return returned;
    }

    /**
     * Files a Base64 image in the docman schema on database1 and returns the new index id, or 0
     * when any step finds nothing or throws. The steps run in order, each needing the previous
     * result: the name of the database behind database, its id in docman.tbl_databases, the newest
     * type-2 folder whose name contains "android" in any case, the inserted document's id, and
     * finally the index row linking document, folder and database.
     */
    public int saveGRNImage(String serverURL, String database, String database1, int usernumber, String ref1, String ref2, String ref3, String ref4, String ref5, int company, String image, int size){
        if (size != 0) {
            try {
                // CURRENT_DATABASE() is read from database, and the name is then looked up in
                // tbl_databases on database1.
                String sqlFolder = "SELECT CURRENT_DATABASE() as db;";
                NodeList information;

                information = runSQL(serverURL, database, sqlFolder);
                String custDB = "";
                for (int i = 0; i < information.getLength(); i++) {
                    Node nd = information.item(i);
                    if (nd.getNodeType() == Node.ELEMENT_NODE) {
                        Element el = (Element) nd;
                        custDB = GetNode(el, "db");
                    }
                }
                // Stops with 0 when the database name could not be read.
                if (!custDB.equals("")) {
                    sqlFolder = "SELECT id FROM docman.tbl_databases WHERE name = " + Common.DBStr(custDB) + " LIMIT 1;";
                    information = runSQL(serverURL, database1, sqlFolder);
                    int custDBID = 0;
                    for (int i = 0; i < information.getLength(); i++) {
                        Node nd = information.item(i);
                        if (nd.getNodeType() == Node.ELEMENT_NODE) {
                            Element el = (Element) nd;
                            custDBID = Common.ToInteger(GetNode(el, "id"));
                        }
                    }
                    // An id of 0 means the name has no tbl_databases row, and nothing is stored.
                    if (custDBID > 0) {
                        // ORDER BY id DESC LIMIT 1 picks the newest matching folder; its relation
                        // columns decide the index keys.
                        sqlFolder = "SELECT id, relation1, relation2, relation3, relation4, relation5, relation6 FROM docman.tbl_folders WHERE type_id = 2 AND database_id = " + Common.DBInt(custDBID) + " AND name ILIKE '%android%' ORDER BY id DESC LIMIT 1;";
                        information = runSQL(serverURL, database1, sqlFolder);
                        int appImageFolderNum = 0;
                        String key1 = "", key2 = "", key3 = "", key4 = "", key5 = "", key6 = "";
                        for (int i = 0; i < information.getLength(); i++) {
                            Node nd = information.item(i);
                            if (nd.getNodeType() == Node.ELEMENT_NODE) {
                                Element el = (Element) nd;
                                appImageFolderNum = Common.ToInteger(GetNode(el, "id"));
                                // Each of relation1 to relation6 picks which caller value fills
                                // the matching key: 1 the user number, 2 to 6 ref1 to ref5, and
                                // anything else "". Example: relation1 = 3 and relation2 = 1 give
                                // key1 = ref2 and key2 = the user number.
                                switch (Common.ToInteger(GetNode(el, "relation1"))) {
                                    case 1:
                                        key1 = String.valueOf(usernumber);
                                        break;
                                    case 2:
                                        key1 = ref1;
                                        break;
                                    case 3:
                                        key1 = ref2;
                                        break;
                                    case 4:
                                        key1 = ref3;
                                        break;
                                    case 5:
                                        key1 = ref4;
                                        break;
                                    case 6:
                                        key1 = ref5;
                                        break;
                                    default:
                                        key1 = "";
                                        break;
                                }
                                switch (Common.ToInteger(GetNode(el, "relation2"))) {
                                    case 1:
                                        key2 = String.valueOf(usernumber);
                                        break;
                                    case 2:
                                        key2 = ref1;
                                        break;
                                    case 3:
                                        key2 = ref2;
                                        break;
                                    case 4:
                                        key2 = ref3;
                                        break;
                                    case 5:
                                        key2 = ref4;
                                        break;
                                    case 6:
                                        key2 = ref5;
                                        break;
                                    default:
                                        key2 = "";
                                        break;
                                }
                                switch (Common.ToInteger(GetNode(el, "relation3"))) {
                                    case 1:
                                        key3 = String.valueOf(usernumber);
                                        break;
                                    case 2:
                                        key3 = ref1;
                                        break;
                                    case 3:
                                        key3 = ref2;
                                        break;
                                    case 4:
                                        key3 = ref3;
                                        break;
                                    case 5:
                                        key3 = ref4;
                                        break;
                                    case 6:
                                        key3 = ref5;
                                        break;
                                    default:
                                        key3 = "";
                                        break;
                                }
                                switch (Common.ToInteger(GetNode(el, "relation4"))) {
                                    case 1:
                                        key4 = String.valueOf(usernumber);
                                        break;
                                    case 2:
                                        key4 = ref1;
                                        break;
                                    case 3:
                                        key4 = ref2;
                                        break;
                                    case 4:
                                        key4 = ref3;
                                        break;
                                    case 5:
                                        key4 = ref4;
                                        break;
                                    case 6:
                                        key4 = ref5;
                                        break;
                                    default:
                                        key4 = "";
                                        break;
                                }
                                switch (Common.ToInteger(GetNode(el, "relation5"))) {
                                    case 1:
                                        key5 = String.valueOf(usernumber);
                                        break;
                                    case 2:
                                        key5 = ref1;
                                        break;
                                    case 3:
                                        key5 = ref2;
                                        break;
                                    case 4:
                                        key5 = ref3;
                                        break;
                                    case 5:
                                        key5 = ref4;
                                        break;
                                    case 6:
                                        key5 = ref5;
                                        break;
                                    default:
                                        key5 = "";
                                        break;
                                }
                                switch (Common.ToInteger(GetNode(el, "relation6"))) {
                                    case 1:
                                        key6 = String.valueOf(usernumber);
                                        break;
                                    case 2:
                                        key6 = ref1;
                                        break;
                                    case 3:
                                        key6 = ref2;
                                        break;
                                    case 4:
                                        key6 = ref3;
                                        break;
                                    case 5:
                                        key6 = ref4;
                                        break;
                                    case 6:
                                        key6 = ref5;
                                        break;
                                    default:
                                        key6 = "";
                                        break;
                                }
                            }
                        }
                        // The document is inserted only for a folder id above 0; RETURNING id
                        // sends the new document id back as a row.
                        if (appImageFolderNum > 0) {
                            String sqlDocman = "dppa<a{;d6Y];DsFINSERT INTO docman.tbl_documents(filename,filesize,fileext,data) VALUES " +
                                    "('AppImage.jpg'," + Common.DBInt(size) + ", '.jpg', decode(" + Common.DBStr(image) + ", 'base64')) RETURNING id;";
                            information = runSQL(serverURL, database1, sqlDocman);
                            int docImageNum = 0;
                            for (int i = 0; i < information.getLength(); i++) {
                                Node nd = information.item(i);
                                if (nd.getNodeType() == Node.ELEMENT_NODE) {
                                    Element el = (Element) nd;
                                    docImageNum = Common.ToInteger(GetNode(el, "id"));
                                }
                            }
                            // The index row is written only after the document insert returned an
                            // id above 0; it carries the folder, type 2, company, document id, the
                            // six keys and the database id.
                            if (docImageNum > 0) {
                                String sqlIndex = "dppa<a{;d6Y];DsFINSERT INTO docman.tbl_indexes" +
                                        "(folder_id, type_id, user_id, document_id, key1, key2, key3, key4, key5, key6, database_id) VALUES " +
                                        "(" + Common.DBInt(appImageFolderNum) + ", 2, " + Common.DBInt(company) + ", " +
                                        Common.DBInt(docImageNum) + ", " + Common.DBStr(key1) + ", " + Common.DBStr(key2) + ", " + Common.DBStr(key3) +", " +
                                        Common.DBStr(key4) + ", " + Common.DBStr(key5) + ", " + Common.DBStr(key6) + ", " +
                                        Common.DBInt(custDBID) + ") RETURNING id;";
                                information = runSQL(serverURL, database1, sqlIndex);
                                int indexNum = 0;
                                for (int i = 0; i < information.getLength(); i++) {
                                    Node nd = information.item(i);
                                    if (nd.getNodeType() == Node.ELEMENT_NODE) {
                                        Element el = (Element) nd;
                                        indexNum = Common.ToInteger(GetNode(el, "id"));
                                    }
                                }
                                // Returns the index id from RETURNING, or 0 when no row came back.
                                return indexNum;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Common.WriteLog(e, null);
                return 0;
            }
        }
        return 0;
    }

    // Creates the return orders
    public int ReturnsGRNCreateOrders(String serverURL, String database, int company, String depot, int userNum, int key){
        NodeList info;
        int GRNId = 0;
        // No try here: a non-numeric reply throws NumberFormatException to the caller, while a
        // failed call returns 0.
        String query = "SELECT fn_sop_returns_orders(" +Common.DBInt(company)+","+Common.DBStr(depot)+","+Common.DBInt(userNum)+","+Common.DBInt(key)+");";
        info = runSQL(serverURL, database, query);
        for (int i = 0; i < info.getLength(); i++)
        {
            Node nd = info.item(i);
            if (nd.getNodeType() == Node.ELEMENT_NODE)
            {
                Element el = (Element) nd;
                GRNId = Integer.valueOf(GetNode(el, "fn_sop_returns_orders"));
            }
        }
        return GRNId;
    }

    // Loads all delivery methods for the company
    public List<StructDelivery> getAllDelivery(String serverURL, String database, int company){
        NodeList info;
        // flag_loading is 1 when the delivery notes contain {LOADING} or {PICKLABELS} in any
        // letter case (ILIKE), and 0 otherwise. The ORDER BY is appended when the query is sent.
        String query = "SELECT deliveryid, company, code, name, CASE WHEN (notes ILIKE '%{LOADING}%' OR notes ILIKE '%{PICKLABELS}%') THEN 1 ELSE 0 END AS flag_loading FROM delivery WHERE company = " +Common.DBInt(company);
        List<StructDelivery> deliveryList = new ArrayList<>();

        info = runSQL(serverURL,database,query + " ORDER BY deliveryid;");

        for (int i = 0; i < info.getLength(); i++)
        {
            Node nd = info.item(i);
            if (nd.getNodeType() == Node.ELEMENT_NODE)
            {
                Element el = (Element) nd;
                StructDelivery delivery = new StructDelivery();
                delivery.setDeliveryid(Common.ToInteger(GetNode(el, "deliveryid")));
                delivery.setCompany(Common.ToInteger(GetNode(el, "company")));
                delivery.setCode(Common.ToInteger(GetNode(el, "code")));
                delivery.setName(GetNode(el, "name"));
                delivery.setFlagLoading(Common.ToInteger(GetNode(el, "flag_loading")));
                deliveryList.add(delivery);
            }
        }
        return deliveryList;
    }

    // Loads all routes for the company
    public ArrayList<StructRoute> GetAllRoutes(String serverURL, String database, int company){
        NodeList info;
        // Only routes with flag_delete 0, sorted by code; a failed query gives an empty list.
        String query = "SELECT company, code, name FROM route WHERE company = " +Common.DBInt(company)+" AND flag_delete = 0 ORDER BY code;";
        ArrayList<StructRoute> routeList = new ArrayList<>();

        info = runSQL(serverURL,database,query);

        for (int i = 0; i < info.getLength(); i++)
        {
            Node nd = info.item(i);
            if (nd.getNodeType() == Node.ELEMENT_NODE)
            {
                Element el = (Element) nd;
                StructRoute route = new StructRoute();
                route.setCompany(Common.ToInteger(GetNode(el, "company")));
                route.setCode(GetNode(el, "code"));
                route.setName(GetNode(el, "name"));
                routeList.add(route);
            }
        }
        return routeList;
    }

    // Assigns an order to a route
    public int AssignToRoute(String serverURL, String database, int company, String depot, int site, int user, String route, int ordKey){
        NodeList info;
        int reference = 0;
        // Calls fn_route_selection with CURRENT_DATE and a fixed TRUE and returns the integer
        // reference. A non-numeric reply throws NumberFormatException to the caller, and a failed
        // call returns 0.
        String sql = "SELECT fn_route_selection("+Common.DBInt(site)+","+Common.DBInt(company)+","+Common.DBStr(depot)+","+Common.DBInt(user)+","+Common.DBStr(route)+", CURRENT_DATE,"+Common.DBInt(ordKey)+", TRUE)";
        info = runSQL(serverURL, database, sql);
        for (int i = 0; i<info.getLength(); i++)
        {
            Node nd = info.item(i);
            if (nd.getNodeType() == Node.ELEMENT_NODE)
            {
                Element el = (Element) nd;
                reference = Integer.valueOf(GetNode(el,"fn_route_selection"));
            }
        }
        return reference;
    }

    /**
     * Sends a proof-of-delivery image to the SetPOD operation. It builds a <POD> document holding
     * company, depot, the Base64 image, its size, ref1 as inv_account and ref2 as sales_order,
     * serialises it, and sends it as the xml parameter for datasource current_company_db. It
     * returns "0" when the XML cannot be built. Otherwise it returns the text of message inside
     * status, or "" when the call or the parsing fails.
     */
    public String setPOD(String pocSOAPUrl, String current_company_db, int company, String depot,
                         String base64EncodedImg, int size,
                         String ref1, String ref2, int oNumber) {
        String output = "";
        String xml = "";
        // Building the XML and calling the service sit in separate try blocks, so an XML failure
        // returns "0" while a service failure returns the empty output.
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.newDocument();
            Element rootElement = document.createElement("POD");
            document.appendChild(rootElement);

            Element child = document.createElement("company");
            rootElement.appendChild(child);
            child.appendChild(document.createTextNode(String.valueOf(company)));

            child = document.createElement("depot");
            rootElement.appendChild(child);
            child.appendChild(document.createTextNode(depot));

            child = document.createElement("image");
            rootElement.appendChild(child);
            child.appendChild((document.createTextNode(base64EncodedImg)));

            child = document.createElement("size");
            rootElement.appendChild(child);
            child.appendChild((document.createTextNode(String.valueOf(size))));

            child = document.createElement("inv_account");
            rootElement.appendChild(child);
            child.appendChild((document.createTextNode(ref1)));

            child = document.createElement("sales_order");
            rootElement.appendChild(child);
            child.appendChild((document.createTextNode(ref2)));



            // Transform the DOM to an XML string
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // The transformer indents the output and writes an XML declaration for UTF-8. The
            // replace below then removes the "\n" line breaks, so the service receives the
            // document on one line.
            Transformer transformer = transformerFactory.newTransformer();
            Properties outFormat = new Properties();
            outFormat.setProperty(OutputKeys.INDENT, "yes");
            outFormat.setProperty(OutputKeys.METHOD, "xml");
            outFormat.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            outFormat.setProperty(OutputKeys.VERSION, "1.0");
            outFormat.setProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperties(outFormat);

            // Only the root element is serialised. ByteArrayOutputStream.toString() decodes with
            // the platform default charset, which is UTF-8 on Android and matches the declared
            // encoding.
            DOMSource domSource = new DOMSource(document.getDocumentElement());
            ByteArrayOutputStream sw = new ByteArrayOutputStream();
            StreamResult sr = new StreamResult(sw);
            transformer.transform(domSource, sr);
            xml = sw.toString().replace("\n", "");

        } catch (Exception ex) {
            Common.WriteLog(ex, null);
            return "0";
        }

        try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_SETPOD);

            request.addProperty("datasource", current_company_db);
            request.addProperty("xml", xml);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            // No timeout is given, so the transport default applies, unlike runSQL's 40 seconds.
            HttpTransportSE httpTransport = new HttpTransportSE(pocSOAPUrl);
            httpTransport.debug = true;

            httpTransport.call(SOAP_ACTION_SETPOD, envelope, GetHeaders());

            try {
                String dump = httpTransport.responseDump;

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(dump));

                Document doc = db.parse(is);
                doc.getDocumentElement().normalize();

                // Reads message, not code, from the status element; with several status elements,
                // the last one wins.
                NodeList information = doc.getElementsByTagName("status");
                for (int i = 0; i < information.getLength(); i++) {
                    Node nd = information.item(i);
                    if (nd.getNodeType() == Node.ELEMENT_NODE) {
                        Element el = (Element) nd;
                        output = GetNode(el, "message");
                    }
                }
            } catch (Exception e) {
                Common.WriteLog(e, null);
            }
        } catch (Exception ex) {
            Common.WriteLog(ex, null);
        }
        return output;
    }
}
