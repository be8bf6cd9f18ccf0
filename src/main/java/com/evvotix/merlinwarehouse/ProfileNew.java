/*
 * Edits one connection profile (name, web service URL, DSN, second DSN, user name and password)
 * and can test the connection. The mProfileID extra picks the mode. With 0, save inserts a new row
 * and no delete item is shown. Any other id loads that row, decrypting the stored password for
 * display, and save updates it or delete removes it. test runs TestConnection on a background
 * thread; it calls the web service with the values currently typed and posts each outcome to the
 * UI thread as a toast while hiding the progress bar.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProfileNew extends Activity {

    EditText name;
    TextView url,dsn,docmandsn,username,password;
    private Context mContext;
    private Integer mProfileID;
    private Database db;
    ProgressBar progressBar1;

    Thread t;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_new);
        Bundle extras = getIntent().getExtras();
        // getInt returns 0 when the key is missing, so an intent with other extras but no id also
        // opens a new profile.
        if (extras != null) {
            mProfileID = extras.getInt("mProfileID");
        } else {
            mProfileID = 0;
        }

        mContext = this;

        getActionBar().setDisplayHomeAsUpEnabled(true);
        db = new Database(this);

        name = (EditText) findViewById(R.id.editText1);
        url = (EditText) findViewById(R.id.editText2);
        dsn = (EditText) findViewById(R.id.editText3);
        docmandsn = (EditText) findViewById(R.id.editText6);
        username = (EditText) findViewById(R.id.editTextUser);
        password = (EditText) findViewById(R.id.editTextPassword);

        if (mProfileID != 0) {
            // Columns are read by index: 0 name, 1 URL, 2 DSN, 3 user, 4 stored password, 5 second
            // DSN. The column order of profileFind's cursor must match these indexes.
            Cursor cursor = db.profileFind(mProfileID);
            if (cursor != null) {
                name.setText(cursor.getString(0));
                url.setText(cursor.getString(1));
                dsn.setText(cursor.getString(2));
                username.setText(cursor.getString(3));
                String encryptedPassword = cursor.getString(4);
                // If decryption throws, the stored text is shown as it is rather than leaving the
                // field empty.
                String decryptedPassword = encryptedPassword;
                try {
                    decryptedPassword = Common.Decrypt(encryptedPassword, "Merlin") ;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                password.setText(decryptedPassword);
                docmandsn.setText(cursor.getString(5));
                cursor.close();
            }
        }

        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuDelete = menu.findItem(R.id.menu_delete);

        // Delete is offered only for an existing profile, since id 0 has no row to remove.
        if (mProfileID == 0) {
            menuDelete.setVisible(false);
        } else {
            menuDelete.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_profile_new, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_save:
                profileSave();
                return true;
            case R.id.menu_delete:
                profileDelete();
                return true;
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Insert trims name, URL, DSN and second DSN but not user name or password, while update trims
     * only the second DSN. A false result from insert shows a toast, but the screen closes either
     * way.
     */
    public void profileSave() {
        if (mProfileID == 0) {
            if (!db.profileInsert(name.getText().toString().trim(),url.getText().toString().trim(),dsn.getText().toString().trim(),username.getText().toString(),password.getText().toString(),docmandsn.getText().toString().trim())) {
                Toast toast = Toast.makeText(this, "Unable to save profile", Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            db.profileUpdate(name.getText().toString(),url.getText().toString(),dsn.getText().toString(),username.getText().toString(),password.getText().toString(),docmandsn.getText().toString().trim(),mProfileID);
        }
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (db != null)
            db.closeDB();
    }

    /**
     * Removes the row for the current id and closes. The menu hides this action when the id is 0.
     */
    public void profileDelete() {
        db.profileDelete(mProfileID);

        finish();
    }


    /**
     * Runs off the UI thread, so every view change, including hiding the progress bar after each
     * outcome, is posted with runOnUiThread.
     */
    private Runnable TestConnection = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar1.setVisibility(View.VISIBLE);
                }
            });

            String wurl = url.getText().toString().trim();
            String wdsn = dsn.getText().toString().trim();
            String warehouseDSN = docmandsn.getText().toString().trim();
            // The typed credentials go into Common's shared auth values before any call, and they
            // stay set there after the test ends.
            Common.setAuthUser(username.getText().toString());
            Common.setAuthPassword(password.getText().toString());

            WebService wsl = new WebService();
            String status = wsl.checkStatus(wurl,wdsn);
            if (status.equals("0")) {
                // DepotID stays 0 unless an element node yields a depot id, and with several rows
                // the last element read wins.
                int DepotID = 0;
                Node node;

                // The query uses the company and depot currently held in Common, not anything from
                // this form, so it checks that depot against the service at the entered URL and
                // DSN.
                NodeList nodes = wsl.runSQL(wurl, wdsn, "SELECT depotid FROM depot WHERE company = " + Common.getCompany() + " AND depot = " + Common.DBStr(Common.getDepot()));

                if (nodes != null) {
                    if (nodes.getLength() > 0) {
                        try {
                            for (int i = 0; i < nodes.getLength(); i++) {
                                node = nodes.item(i);
                                if (node.getNodeType() == Node.ELEMENT_NODE) {

                                    DepotID = Common.ToInteger(wsl.GetNode((Element) node, "depotid"));
                                }
                            }
                        } catch (Exception ex) {
                            Common.WriteLog(ex, null);
                        }
                    }
                }

                // Any nonzero id counts as found. Zero covers null nodes, no rows, an exception
                // logged in the loop, or a depot id of zero.
                if (DepotID != 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "Connection Successful", Toast.LENGTH_LONG).show();
                            progressBar1.setVisibility(View.GONE);
                        }
                    });
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "Connection Successful." + "\n\n" + "Company " + Common.getCompany() + " Depot '" + Common.getDepot() + "'" + " does not exist", Toast.LENGTH_LONG).show();
                            progressBar1.setVisibility(View.GONE);
                        }
                    });
                }

                //Check for docman database
                if (!warehouseDSN.equals("")) {
                    // This second check runs only when the second DSN is filled in. Statuses 0 and
                    // 14 are both accepted, so success and a version mismatch on this database
                    // show no message.
                    status = wsl.checkStatus(wurl, warehouseDSN);
                    if (!(status.equals("0") || status.equals("14"))) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, "Unable to connect to Docman database", Toast.LENGTH_LONG).show();
                                progressBar1.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            } else {
                // A nonzero first status is handled by value: 54 and 14 get fixed messages, text
                // starting with "HTTP/" is shown as it is, and anything else gets a generic
                // message.
                if (status.equals("54"))
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext,"Feature not enabled",Toast.LENGTH_LONG).show();
                            progressBar1.setVisibility(View.GONE);
                        }
                    });
                else
                    if (status.equals("14"))
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext,"Version mismatch",Toast.LENGTH_LONG).show();
                                progressBar1.setVisibility(View.GONE);
                            }
                        });
                else {
                    // status is reassigned further up, so it is not effectively final; this final
                    // copy lets the inner Runnable capture it.
                    final String exceptionStatus = status;
                        if (exceptionStatus.startsWith("HTTP/")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, exceptionStatus, Toast.LENGTH_LONG).show();
                                    progressBar1.setVisibility(View.GONE);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, "Unable to connect to web services", Toast.LENGTH_LONG).show();
                                    progressBar1.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
            }
        }
    };

    public void test(View view) {
        // Common.InterruptThread decides whether a new test may start, and only when it returns
        // true is a fresh thread named "Listen" created to run TestConnection.
        if (Common.InterruptThread(t)) {
            t = new Thread(null, TestConnection, "Listen");
            t.start();
        }
    }
}
