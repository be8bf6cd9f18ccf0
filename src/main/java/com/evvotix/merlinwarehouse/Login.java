/*
 * Runs the warehouse app's login screen. On creation it may import a preferences XML file passed
 * in through the intent's content URI. On resume it reloads the current connection profile and the
 * company and depot settings from the default shared preferences. A login tap either accepts user
 * "99" after a local password check, or starts a worker thread that asks the profile's web service
 * for status, build version and feature flags, then validates the credentials. Either path then
 * opens the company/depot chooser or the main activity, passing the production, returns and
 * routing flags as extras; the Profile field loaded in onResume is read by both worker threads.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Login extends Activity {
	
	/**
	 * Opened in onCreate and closed in onDestroy; it supplies profiles and company names and
	 * receives the profile rows written by an import.
	 */
	private Database db;

	/**
	 * Reloaded on every onResume and on the sync menu item; the validation and syslog threads take
	 * their URL and DSN from whatever profile this holds when they run.
	 */
	private StructProfile Profile;
	
	private String dsn = "";
	private String url = "";
	private String name = "";
	
	/**
	 * Read from the "system_logging" preference in onResume; CreateSyslog starts a logging thread
	 * only when this is true.
	 */
	private boolean SystemLogging;
	/**
	 * Read from the "multi_company" preference in onResume; it decides whether a successful login
	 * goes to the company/depot chooser or straight to the main activity.
	 */
	private Boolean MultiCompany;
	
	private ArrayList<StructCompanyaddress> StructCompany = new ArrayList<StructCompanyaddress>();
	
	/**
	 * These three flags start false and are only ever set to true in this class, so a feature seen
	 * as enabled stays enabled for the rest of this activity instance and is sent as an intent
	 * extra to the next screen.
	 */
	private boolean mShowProduction = false;
	private boolean mShowReturns = false;
	private boolean mShowRouting = false;

	/**
	 * Holds the thread running validateUser; each non-super-user login tap hands the previous one
	 * to Common.InterruptThread before starting a new one.
	 */
	Thread validateThread;
	/**
	 * Started by CreateSyslog and not tracked further; a new thread is created for each successful
	 * login while logging is on.
	 */
	Thread syslogThread;

	/**
	 * Imports any file passed in before the layout fields are used, and sets the version label
	 * only when no exception escapes importData.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		db = new Database(this);
		
		Intent i = getIntent();
		// Get the URI from the Intent
		Uri uri = i.getData();

		if (uri != null) {
			// clear the intent data
			getIntent().setData(null);
			try {
				// If importData throws, the activity finishes and returns before the version label
				// is set.
				importData(Login.this, uri, db);
			} catch (Exception e){
				// caught error exception finish loading activity
				this.finish();
				return;
			}
		}
		
		TextView version = (TextView) findViewById(R.id.txt_version);
        // If GetAppVersionName fails it returns an empty string, so the label then reads just
        // "Merlin Warehouse v".
        version.setText("Merlin Warehouse v" + GetAppVersionName());
	}
	
	/**
	 * Reads versionName from the package manager for this app's own package; it returns "" when
	 * the lookup fails. The same text is appended to the syslog message.
	 */
	private String GetAppVersionName() {
	    try {
	        return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	    } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
	        return "";
	    }
	}
	
	/**
	 * Runs after onCreate and each time the user returns from another screen. It unlocks the form,
	 * which validateUser may have left disabled, and reloads settings that Preferences or a sync
	 * may have changed.
	 */
	public void onResume() {
		super.onResume();

		// set fields enabled
		setFieldsEnabled(true);
		
		// Get current profile
		Profile = db.getCurrentProfile();
		
		SharedPreferences pManager = PreferenceManager.getDefaultSharedPreferences(this);
		MultiCompany = pManager.getBoolean("multi_company", false);
        SystemLogging = pManager.getBoolean("system_logging", false);
		// The company is stored as a string and converted with Common.ToInteger, defaulting to
		// "1"; the depot defaults to "01".
		Common.setCompany(Common.ToInteger(pManager.getString("merlin_company", "1")));
		Common.setDepot(pManager.getString("merlin_depot", "01"));		
		
		// The legacyThread flag is copied only when the application singleton exists; otherwise a
		// verbose log line is written.
		if (MyApplication.GetInstance() != null && pManager != null)
			MyApplication.GetInstance().legacyThread = pManager.getBoolean("thread_int", false);
		else
			Log.v("MERLIN", "NOT SET");
		
		// Fills in keys that are still unset from the three preference resources; with readAgain
		// set to true, values already stored are kept. The reads above run first and so rely on
		// their own fallback defaults on a first run.
		PreferenceManager.setDefaultValues(this, R.xml.preferences_system, true);
		PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
		PreferenceManager.setDefaultValues(this, R.xml.preferences_logging, true);
	}
	
	/**
	 * Locks or unlocks the user field, the password field and the login button together; the
	 * progress bar is visible exactly when they are disabled.
	 */
	private void setFieldsEnabled(boolean b) {
		EditText edtUser = (EditText) findViewById(R.id.edit_user);
		EditText edtPwd = (EditText) findViewById(R.id.edit_pwd);
		Button btnLogin = (Button) findViewById(R.id.btn_login);
		ProgressBar prgRun = (ProgressBar) findViewById(R.id.progressBar1);

		edtUser.setEnabled(b);
		edtPwd.setEnabled(b);
		btnLogin.setEnabled(b);
		if (b)
			prgRun.setVisibility(View.INVISIBLE);
		else
			prgRun.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Empties both fields and puts focus back on the user field; validateUser calls it after every
	 * attempt that gets past the version check.
	 */
	private void clearScreen() {
		EditText edtUser = (EditText) findViewById(R.id.edit_user);
		EditText edtPwd = (EditText) findViewById(R.id.edit_pwd);
		
		edtUser.setText("");
		edtPwd.setText("");
		edtUser.requestFocus();
	}

	/**
	 * Click handler for the login button; the view argument is not used.
	 */
	public void login(View v) {
		EditText edtUser = (EditText) findViewById(R.id.edit_user);
		EditText edtPwd = (EditText) findViewById(R.id.edit_pwd);

		// Lower-casing matters only for the "99" comparison; validateUser reads the raw field text
		// again for the web service call.
		String sUser = String.valueOf(edtUser.getText()).toLowerCase();
		String sPwd = String.valueOf(edtPwd.getText());

		// User "99" is handled locally with no web service calls, and gets all three features.
		if (sUser.equals("99")) {
			
			// validate super user password
			if (!merlin.library.Encryption.ValidateSuperUserPassword(sPwd)) {
				Toast.makeText(getApplicationContext(), "Incorrect login information.", Toast.LENGTH_LONG).show();
				
				return;
			}
			
			// The user number and name are set before CreateSyslog, so a syslog entry records user
			// 99.
			Common.setUsernum(99);
			Common.setUsername("Merlin Administrator");
			mShowProduction = true;
			mShowReturns = true;
			mShowRouting = true;

			// create syslog
			CreateSyslog();
			
			if (MultiCompany) {
				// login runs on the UI thread, so runOnUiThread runs these navigation actions at
				// once.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						openChangeCoDep();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						openMainActivity();
					}
				});
			}
			
		} else {
			// Other users are validated on a worker thread because the web service calls block.
			Common.InterruptThread(validateThread);
			validateThread = new Thread(null, validateUser, "validateUser");
			validateThread.start();
		}
	}
	
	public void onDestroy() {
		super.onDestroy();
		if (db != null)
			db.closeDB();
	}
	
	/**
	 * Runs on a worker thread and works through these steps in order: lock the form, get the
	 * service status and build version, decide whether to retry with an upper-case password, load
	 * feature flags, validate, then navigate or show a message. UI changes are posted back with
	 * runOnUiThread.
	 */
	private Runnable validateUser = new Runnable() {
		public void run() {
			EditText edtUser = (EditText) findViewById(R.id.edit_user);
			EditText edtPwd = (EditText) findViewById(R.id.edit_pwd);
			
			// An empty user name only shows a toast; the form was never locked, so it is left as
			// it is.
			if (!edtUser.getText().toString().equals("")) {
				runOnUiThread(new Runnable() {
					public void run() {
						setFieldsEnabled(false);
					}
				});

				WebService dscWebService = new WebService();
				// The status is fetched here but only checked after the version steps below.
				String _status = dscWebService.checkStatus(Profile.getURL(), Profile.getDSN());
				
				// check Merlin version
				final String version = dscWebService.getBuildVersion(Profile.getURL(), Profile.getDSN());
				// An empty build version stops the attempt at once: the form is unlocked but not
				// cleared, and no message is shown.
				if (version.equals("")) {
					runOnUiThread(new Runnable() {
						public void run() {
							setFieldsEnabled(true);
						}
					});
					
					return;
				} else {
					Common.setBuildVersion(Common.ToDouble(version));
				}

				// retry with an upper-case password for Merlin versions up to 141.00
				boolean upperCaseRetry = false;
				if (!version.equals("")) {
					// Only a version with exactly two dot-separated parts is checked. "141.00"
					// gives major 141 and minor 0, which is not above 0, so the retry is enabled.
					// "141.05" matches the table but minor 5 is above 0, so there is no retry.
					// "140.20" is not in the table and 140 is below 141, so the retry is enabled.
					// "142.00" gives no retry, and a non-numeric part is logged and gives no
					// retry.
					String[] _version = version.split("\\.");
					if (_version.length == 2) {
						if (_version[0] != null && _version[1] != null) {
							try {	
								int majorVer = Integer.parseInt(_version[0]);
								int minorVer = Integer.parseInt(_version[1]);
								
								// Paired tables in which index i gives a major version and the
								// highest minor version for it that still gets the retry.
								final int[] versionMajor = { 141 };
								final int[] versionMinor = { 00 };
								
								boolean found = false;
								for (int i = 0; i < versionMajor.length; i++) {
									if (majorVer == versionMajor[i]) {
										if (majorVer == versionMajor[i]) {
											if (minorVer <= versionMinor[i]) {
												upperCaseRetry = true;
												found = true;
												break;
											} else
												found = true;
										}
									}
								}

								// A major version not found in the table gets the retry only when
								// it is below 141.
								if (!found) {
									if (majorVer < 141)
										upperCaseRetry = true;
								}
							} catch(Exception e) {
                                Common.WriteLog(e, null);
								upperCaseRetry = false;
							}
						}
					}
				}

				// A status of "0" is the only case that goes on to feature checks and user
				// validation.
				if (_status.equals("0")) {
					// Each feature check uses a fresh WebService and checks the status again
					// before ValidateFeature. A feature counts as on when the call returns "0".
					// WMS is written to Common either way, while the other three can only turn
					// their flag on.
					WebService dscWebService2 = new WebService();
					String status2 = dscWebService2.checkStatus(Profile.getURL(), Profile.getDSN());
					if (status2.equals("0")) {
						String _wmsEnabled = dscWebService2.ValidateFeature(Profile.getURL(), Profile.getDSN(), "WMS");
						if (_wmsEnabled.equals("0"))
							Common.setWMSEnabled(true);
						else
							Common.setWMSEnabled(false);
					}
					
					WebService dscWebService2b = new WebService();
					String status2b = dscWebService2b.checkStatus(Profile.getURL(), Profile.getDSN());
					if (status2b.equals("0")) {
						String featureProduction = dscWebService2b.ValidateFeature(Profile.getURL(), Profile.getDSN(), "PRODUCTION");
						if (featureProduction.equals("0"))
							mShowProduction = true;
					}

					WebService dscWebService3b = new WebService();
					String status3b = dscWebService3b.checkStatus(Profile.getURL(), Profile.getDSN());
					if (status3b.equals("0")) {
						String featureReturns = dscWebService3b.ValidateFeature(Profile.getURL(), Profile.getDSN(), "RETURNS");
						if (featureReturns.equals("0"))		
							mShowReturns = true;
					}
					
					WebService dscWebService4b = new WebService();
					String status4b = dscWebService4b.checkStatus(Profile.getURL(), Profile.getDSN());
					if (status4b.equals("0")) {
						String featureRouting = dscWebService4b.ValidateFeature(Profile.getURL(), Profile.getDSN(), "ROUTING");
						if (featureRouting.equals("0")) 
							mShowRouting = true;
					}

					// The user number is the field text converted with Common.ToInteger, and the
					// password is sent exactly as typed.
					if (dscWebService.ValidateUser(Profile.getURL(), Profile.getDSN(), Common.ToInteger(edtUser.getText().toString()), edtPwd.getText().toString())) {
						// create syslog
						CreateSyslog();
						
						if (MultiCompany) {
							runOnUiThread(new Runnable() {
								public void run() {
									openChangeCoDep();
								}
							});
						} else {
							// set company name
							setCompanyName();
							
							runOnUiThread(new Runnable() {
								public void run() {
									openMainActivity();
								}
							});
						}
					} else if (upperCaseRetry) {
						// The second attempt is the same call with the password upper-cased; it is
						// tried only when the version check above allowed it.
						if (dscWebService.ValidateUser(Profile.getURL(), Profile.getDSN(), Common.ToInteger(edtUser.getText().toString()), edtPwd.getText().toString().toUpperCase())) {
							// create syslog
							CreateSyslog();
							
							if (MultiCompany) {
								runOnUiThread(new Runnable() {
									public void run() {
										openChangeCoDep();
									}
								});
							} else {
								// set company name
								setCompanyName();
								
								runOnUiThread(new Runnable() {
									public void run() {
										openMainActivity();
									}
								});
							}
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(), "Incorrect login information.", Toast.LENGTH_LONG).show();
								}
							});
						}
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(), "Incorrect login information.", Toast.LENGTH_LONG).show();
							}
						});
					}
				} else if (_status.equals("54")) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(), "Feature not enabled, please contact support.", Toast.LENGTH_LONG).show();
						}
					});
				} else if (_status.equals("14")) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(), "Version mismatch, please contact support.", Toast.LENGTH_LONG).show();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(), "Unable to connect to web service.", Toast.LENGTH_LONG).show();
						}
					});
				}

				// Runs after every outcome, including success, where navigation has already been
				// queued. A user who comes back to this screen therefore finds an empty, unlocked
				// form.
				runOnUiThread(new Runnable() {
					public void run() {
						setFieldsEnabled(true);
						clearScreen();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), "No user entered.", Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	};

	/**
	 * Starts a new syslog thread for each call, but only when system logging is on; nothing waits
	 * for it.
	 */
	private void CreateSyslog() {
		// create syslog	
		if (SystemLogging) {
			syslogThread = new Thread(null, createSyslog, "createSyslog");
			syslogThread.start();
		}
	}
	
	/**
	 * Writes a login entry only if the service status is "0". The device label is the secure
	 * setting "bluetooth_name". If reading it throws, or it is null or empty, the label becomes
	 * manufacturer " - " model. The label is then cut to 20 characters, so a 25-character name
	 * keeps only its first 20.
	 */
	private Runnable createSyslog = new Runnable() {
		@Override
		public void run() {
			WebService dscWebService = new WebService();	
			String status = dscWebService.checkStatus(Profile.getURL(), Profile.getDSN());
			if (status.equals("0")) {
                String device = "";
                try {
                    device = Settings.Secure.getString(getContentResolver(), "bluetooth_name");
                } catch (Exception e) { }
                
                if (device == null || device.equals(""))
                    device = Build.MANUFACTURER + " - " + Build.MODEL;
                
                if (device.length() > 20)
                    device = device.substring(0,20);
				
				// The company, user number and depot come from Common as they stand when this
				// thread runs, and the message ends with the app version name.
				dscWebService.SyslogCreate(Profile.getURL(), Profile.getDSN(), Common.getCompany(), Common.getUsernum(), Common.getDepot(), "SYSTEM", 15, device, "Android user logged in " + GetAppVersionName());
			}
		}
	};
	
	/**
	 * Adds this screen's menu items, the settings and sync entries handled below.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_login, menu);
		return true;
	}
	
	/**
	 * Settings opens the preferences screen. Sync reloads the current profile first, so a profile
	 * chosen in preferences since the last resume is used.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_login_settings:
			openPreferences();
			return true;
		case R.id.menu_login_sync:
			Profile = db.getCurrentProfile();
			refreshData(Profile.getURL(), Profile.getDSN());
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Starts DataLoad with the profile's URL and DSN, type 3 and request code 0.
	 */
	private void refreshData(String url, String dsn) {
		Intent intent = new Intent(this, DataLoad.class);
		intent.putExtra("mURL", url);
		intent.putExtra("mDSN", dsn);
		intent.putExtra("mType", 3);
		startActivityForResult(intent, 0);
	}
	
	/**
	 * Passes the three feature flags on as boolean extras.
	 */
	private void openMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("production", mShowProduction);
		intent.putExtra("returns", mShowReturns);
		intent.putExtra("routing", mShowRouting);
		startActivity(intent);
	}
	
	private void openPreferences() {		
		startActivity(new Intent(this, Preferences.class));
	}
	
	/**
	 * Passes the same three extras as openMainActivity, so the chooser can send them on.
	 */
	private void openChangeCoDep() {
		Intent intent = new Intent(this, ChangeCompanyDepot.class);
		intent.putExtra("production", mShowProduction);
		intent.putExtra("returns", mShowReturns);
		intent.putExtra("routing", mShowRouting);
		startActivity(intent);
	}
	
	/**
	 * Looks up the local name of the company number held in Common and stores it back in Common.
	 */
	private void setCompanyName() {
		String sCompName = db.getCompanyName(Common.getCompany());
		Common.setCompanyName(sCompName);
	}
	
	// preferences import
	public static void importData(final Activity activity, Uri uri, Database db) {
		// if mime type is a content
		if ("content".equals(uri.getScheme())) {
			// Only "content" URIs are read; any other scheme is ignored without a message. The
			// whole stream is read line by line, with "\n" added back after each line, and passed
			// to GetPreferences. Exceptions are logged and swallowed, and the finally block closes
			// the stream.
			InputStream myInput = null;
			try 
			{
				myInput = activity.getContentResolver().openInputStream(uri);
				
				if (myInput != null) {
					StringBuffer fileContent = new StringBuffer("");
					
					BufferedReader reader = new BufferedReader( new InputStreamReader(myInput));
					
				    // if file the available for reading
				    if (myInput != null) {
				      
				    	String line = null;
				    	
				    	// read every single line in the file
				    	while ((line = reader.readLine()) != null) {
				    		fileContent.append(line+"\n");
				        }
				    }
				    // close stream
				    myInput.close();
				    reader.close();
				    
				    GetPreferences(activity, fileContent.toString(), db);
				}
			}
			catch (Exception e) {
                Common.WriteLog(e, null);	
				e.printStackTrace();
			}
			finally {
				if (myInput != null) {
					try {
						myInput.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}		
	}
	
	/**
	 * Expects a shared-preferences style "map" element whose child elements are string, set or
	 * boolean entries, each with a "name" attribute. Entries are handled in document order, and
	 * the string key MERLINWAREHOUSE must come before all others. If any string, set or boolean
	 * entry comes first, a toast is shown and the method returns before anything is committed.
	 * Other element names and text nodes are skipped.
	 */
	private static void GetPreferences(final Activity activity, String result, Database db) {
		String cProfile = "";
		
		if (!result.equals("")) {
			try {
				boolean MerlinWarehouse = false;
				boolean firstProfileInsert = true;

				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(result.toString()));
				Document document = builder.parse(is);

				XPathFactory factory = XPathFactory.newInstance();
				factory.newXPath();
				
				SharedPreferences pManager = PreferenceManager.getDefaultSharedPreferences(activity);
				SharedPreferences.Editor prefEditor = pManager.edit();
				
				try {
					// Only the first "map" element is read; if there is none, no entries are
					// handled but the success toast is still shown.
					NodeList parentNode = document.getElementsByTagName("map");
	
					if (parentNode != null && parentNode.getLength() > 0) {
						Node nWarehouse = parentNode.item(0); //Get the first node of the list, it should have all the prefs
						
						for (int i = 0; i < nWarehouse.getChildNodes().getLength();i++){
							Node setting = nWarehouse.getChildNodes().item(i);
							
							String prefVariableType = "";
							
							if(setting.getNodeType() == Node.ELEMENT_NODE){	
								if(setting.getNodeName().equals("string")){
									prefVariableType = "string";
								}											
								if(setting.getNodeName().equals("set")){
									prefVariableType = "set";
									Log.d("MERLIN", "");
								}									
								if(setting.getNodeName().equals("boolean")){
									prefVariableType = "boolean";
								}
										
								String prefVariable = "";
								String prefKey = "";
								
								//For each child node we are looking for argument name and what type it is. So when we retrieve and write it below the type is correct.
								if(setting.hasAttributes()){
									Node nKey = (Node) setting.getAttributes().getNamedItem("name");
									
									if (prefVariableType.equals("string")) {
										prefVariable = setting.getTextContent();
										
										if(nKey != null){
											prefKey = nKey.getNodeValue(); // We now have the key value
											if(!prefKey.equals("")){
												if(prefKey.equals("MERLINWAREHOUSE"))
													MerlinWarehouse = true;
												
												if (MerlinWarehouse) {
													if(prefKey.startsWith("PROFILE")){
														Log.d("MerlinWarehouse", prefKey);
														String strProfile = prefVariable;
														// A PROFILE value is split on "~-~", and only 3, 5
														// or 6 parts are used. For example "a~-~b~-~c" gives
														// three parts, inserted in order with the remaining
														// fields empty. The first usable profile deletes
														// every stored profile, so the file replaces the
														// profile list instead of adding to it.
														String[] profile = strProfile.split("~-~");
														if (profile.length == 3) {
															if (firstProfileInsert) {
																for (StructProfile r : db.getAllProfiles()) {
																	db.profileDelete(r.getProfileID());
																}
																
																firstProfileInsert = false;
															}
															
															String url_length = profile[0];
															String dsn_length = profile[1];
															String url = profile[2];													
															
															db.profileInsert(url_length, dsn_length, url, "", "", "");
														} else if (profile.length == 5) {
															if (firstProfileInsert) {
																for (StructProfile r : db.getAllProfiles()) {
																	db.profileDelete(r.getProfileID());
																}
																
																firstProfileInsert = false;
															}
															
															String url_length = profile[0];
															String dsn_length = profile[1];
															String url = profile[2];
															String name = profile[3];
															String desc = profile[4];
															
															db.profileInsert(url_length, dsn_length, url, name, desc, "");
														} else if (profile.length == 6) {
															if (firstProfileInsert) {
																for (StructProfile r : db.getAllProfiles()) {
																	db.profileDelete(r.getProfileID());
																}
																
																firstProfileInsert = false;
															}
															
															String url_length = profile[0];
															String dsn_length = profile[1];
															String url = profile[2];
															String name = profile[3];
															String desc = profile[4];
															String useHttpAuth = profile[5];
															
															db.profileInsert(url_length, dsn_length, url, name, desc, useHttpAuth);
														}												
													}	
													else if (prefKey.equals("CLEARPREFS")) {
														// clear preferences
														prefEditor.clear();
														prefEditor.commit();
													} else {
														if(prefKey.equals("CURRENTPROFILE")) {
															//select profile
															Cursor curResults = db.profileFind(prefVariable);
															if (curResults != null) {
																db.settingsSetProfile(curResults.getInt(3));
																
																// set current profile
																prefEditor.putString("current_profile", String.valueOf(curResults.getInt(3)));
																curResults.close();
															} else
																// profile not found yet, try again once all settings are read
																cProfile = prefVariable;
														} else {
															Log.d("MerlinWarehouse", prefKey);
															prefEditor.putString(prefKey, prefVariable);
														}
													}
												} else {
													// File invalid - MERLINWAREHOUSE tag missing
													activity.runOnUiThread(new Runnable() {
													    public void run() {
													        Toast.makeText(activity.getBaseContext(), "File invalid - MERLINWAREHOUSE tag missing", Toast.LENGTH_LONG).show();
													    }
													});
													return;
												}
											}
										}
									}
									else if (prefVariableType.equals("set")){
										if (nKey != null)
											prefKey = nKey.getNodeValue();
										else
											prefKey = "";
										
										if (MerlinWarehouse) {
											Node nValues = (Node) setting.getAttributes().getNamedItem("value");
											if (nKey != null) {
												prefVariable = nValues.getNodeValue();
												// Brackets and spaces are removed before splitting
												// on commas: "[a, b]" becomes "a,b", giving the set
												// {a, b}, while "[]" gives a set holding one empty
												// string.
												String sSetItems = prefVariable.replace("[", "").replace("]", "").replace(" ", "");
												
												HashSet<String> setItems = new HashSet<String>();
												ArrayList<String> items = new ArrayList<String>();
												
												for (String s : Arrays.asList(sSetItems.toString().split(","))) {
													System.out.println(s);
													
													setItems.add(s);
												}
												
												Log.d("MerlinWarehouse", "attrib");
	
												prefEditor.putStringSet(prefKey, setItems);
											}
										} else {
											// File invalid - MERLINWAREHOUSE tag missing
											activity.runOnUiThread(new Runnable() {
												public void run() {
													Toast.makeText(activity.getBaseContext(), "File invalid - MERLINWAREHOUSE tag missing", Toast.LENGTH_LONG).show();
												}
											});
											return;
										}
									}
									else if (prefVariableType.equals("boolean")){
										boolean valueBool;
										
										if (nKey != null)
											prefKey = nKey.getNodeValue();
										else
											prefKey = "";
										
										if (MerlinWarehouse) {
											Node nValues = (Node) setting.getAttributes().getNamedItem("value");
											if (nKey != null) {
												prefVariable = nValues.getNodeValue();
												// Boolean.parseBoolean returns true only for "true"
												// in any letter case; every other value is stored as
												// false.
												valueBool = Boolean.parseBoolean(prefVariable);
	
												Boolean bool = valueBool;
												Log.d("MerlinWarehouse", "attrib");
	
												prefEditor.putBoolean(prefKey, bool);
											}
										} else {
											// File invalid - MERLINWAREHOUSE tag missing
											activity.runOnUiThread(new Runnable() {
											    public void run() {
											        Toast.makeText(activity.getBaseContext(), "File invalid - MERLINWAREHOUSE tag missing", Toast.LENGTH_LONG).show();
											    }
											});
											return;
										}
									}
								}
							}
						}
					}
					
					// Shown whenever the loop ends without an early return, even if no entry was
					// written.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(activity.getBaseContext(), "Preferences imported", Toast.LENGTH_LONG).show();
						}
					});
				}
				catch (Exception e) {
					// A failure inside the loop still falls through to the commit below, so
					// entries handled before the failure are saved.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(activity.getBaseContext(), "Error importing file", Toast.LENGTH_LONG).show();
						}
					});
	                Common.WriteLog(e, null);
				}
				
				// Commits string, set and boolean values together; CURRENTPROFILE, when it was
				// found during the loop, is committed here as well.
				prefEditor.commit();
				
				// Second try for a current profile named before its PROFILE entry; by now every
				// profile from the file has been inserted. If it is still not found, it is left
				// unset.
				if (!cProfile.equals("")) {
					//select profile
					Cursor curResults = db.profileFind(cProfile);
					if (curResults != null) {
						db.settingsSetProfile(curResults.getInt(3));
						
						// set current profile
						prefEditor.putString("current_profile", String.valueOf(curResults.getInt(3)));
						prefEditor.commit();
						curResults.close();
					}
				}
			}
			catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			catch (SAXException e) {
				// A document that does not parse is reported with the same error toast as a
				// failure inside the loop.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity.getBaseContext(), "Error importing file", Toast.LENGTH_LONG).show();
					}
				});
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
