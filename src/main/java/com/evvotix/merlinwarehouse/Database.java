/*
 * Stores the app's local data in SQLite. SQLiteOpenHelper creates or upgrades the schema, and the
 * public methods read and write profiles, settings, users, companies, depots, deliveries,
 * stock-depot rules, locations, features, combos, user fields and tasks. Most methods open a
 * connection with getReadableDatabase, run one statement and close the connection before
 * returning, so the shared connection in the db field can be closed by any call. Some methods
 * reopen db after checking isOpen, and others simply reassign it. Insert and update methods
 * compile into the shared insertStmt and return false instead of throwing. Finder methods return a
 * cursor on its first row, or null.
 */
package com.evvotix.merlinwarehouse;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;

import androidx.core.util.Pair;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Each instance opens a connection in its constructor and keeps it in db. After that, methods open
 * and close connections per call. onCreate and onUpgrade keep the file's schema in step with
 * DATABASE_VERSION.
 */
public class Database extends SQLiteOpenHelper {

	// Database params
	private static final String DATABASE_NAME = "merlincrm.db";
	/**
	 * File name used by the two-argument constructor, so a test instance works on a separate file
	 * from DATABASE_NAME. deleteDB removes whichever of the two files this instance opened.
	 */
	private static final String TESTING_DATABASE_NAME = "test.db";

	/**
	 * Schema version handed to SQLiteOpenHelper. Raising it makes the helper call onUpgrade with
	 * the installed version. Each raise therefore needs a matching new case at the end of
	 * onUpgrade and the same change in onCreate.
	 */
	private static final int DATABASE_VERSION = 18;

	/**
	 * Kept so deleteDB can delete the database file through the context.
	 */
	private Context mContext;

	/**
	 * Shared connection opened by the constructors, then reassigned or reopened by many methods.
	 * While a connection is open the helper hands back that same one, so a close in another method
	 * can leave this field closed. That is why several readers test isOpen before using it.
	 */
	private SQLiteDatabase db;
	/**
	 * Reused by every insert and update method. Each call compiles a fresh statement into it and
	 * binds values by 1-based position, so the bind order must follow the column list in that SQL.
	 */
	private SQLiteStatement insertStmt;
	private SQLiteStatement updateStmt;

	/**
	 * Opening here makes the helper run onCreate for a new file or onUpgrade for an older one at
	 * construction time. It also leaves db set, so closeDB and the isOpen checks have a connection
	 * to work on.
	 */
	public Database(Context context) {
		super (context, DATABASE_NAME, null, DATABASE_VERSION);
		db = this.getReadableDatabase();
		mContext = context;
	}

	/**
	 * The boolean is never read. Calling this overload at all selects TESTING_DATABASE_NAME, with
	 * the same schema and version as the main file.
	 */
	public Database(Context context, boolean forTesting) {
		super (context, TESTING_DATABASE_NAME, null, DATABASE_VERSION);
		db = this.getReadableDatabase();
		mContext = context;
	}
	
    /**
     * Records the SQL through Common.setLastQuery before running it, so the statement is on record
     * even if the query then throws. Queries built with db.query, or sent straight to db.rawQuery,
     * are not recorded.
     */
    private Cursor rawQuery(SQLiteDatabase db, String sql) {
    	Common.setLastQuery(sql);
    	return db.rawQuery(sql, null);
    }

    /**
     * Same as the overload above, but binds args to the ? placeholders in order. The array length
     * must match the number of placeholders.
     */
    private Cursor rawQuery(SQLiteDatabase db, String sql, String[] args) {
    	Common.setLastQuery(sql);
    	return db.rawQuery(sql, args);
    }

	/**
	 * Adds a profile row and returns true, or false if compiling, binding or inserting throws.
	 * bindString throws on null, so any null parameter also ends in false. The new profileid comes
	 * from the INTEGER PRIMARY KEY and is not returned; profileGetID looks it up by name.
	 */
	public boolean profileInsert(String name, String url, String dsn, String username, String password, String docman_dsn) {
		
			SQLiteDatabase db = this.getReadableDatabase();
			String pass;
			
			//Encrypt password
			try {
				pass = Common.Encrypt(password, "Merlin");
			} catch (Exception e) {
				e.printStackTrace();
				// If encryption throws, the plain password is stored instead. getCurrentProfile
				// keeps the stored text when decryption fails, so such a row still hands back this
				// same password.
				pass = password;
			}

			try {
				String sql = "INSERT INTO profile (name,url,dsn,username,password, docman_dsn) values (?,?,?,?,?,?)";
				insertStmt = db.compileStatement(sql);
				insertStmt.bindString(1, name);
				insertStmt.bindString(2, url);
				insertStmt.bindString(3, dsn);
				insertStmt.bindString(4, username);
				insertStmt.bindString(5, pass);
				insertStmt.bindString(6, docman_dsn);
				insertStmt.executeInsert();
			} catch (Exception ex) {
				db.close();
				return false;
			}
		
		db.close();
		return true;
	}

	/**
	 * Returns the profileid of the first row the query gives for the name, or 0 when nothing
	 * matches or the query throws. String.valueOf turns a null name into the text null, so a null
	 * only matches a profile literally named that.
	 */
	public Integer profileGetID(String name) {
		
		Cursor cursor;

		SQLiteDatabase db = this.getReadableDatabase();

			try {
				cursor = db.query("profile", new String[] { "profileid" }, 
						"name=?", new String[] { String.valueOf(name) }, null, null, null);
			} catch (Exception ex) {
				db.close();
				return 0;
			}
		
			// moveToFirst is false on an empty result, which gives the 0 used for not found.
			int id = cursor.moveToFirst() ? cursor.getInt(0) : 0;
			cursor.close();
			db.close();
			return id;

	}

	/**
	 * Returns profile names ordered by profileid, the same order profileSelectIDs uses. Position i
	 * in both lists refers to the same profile, provided no profile is added or removed between
	 * the two calls. An empty table gives an empty list.
	 */
	public List<String> profileSelectList() {
		
		db = this.getReadableDatabase();
		
		List<String> values = new ArrayList<>();
		
		Cursor cursor = db.query("profile", new String [] {"name"}, null, null, null, null, "profileid");
		
		  if (cursor.moveToFirst()) {
		      do {
		    	  values.add(cursor.getString(0));
		      } while (cursor.moveToNext());
		  }

		  if (cursor != null && !cursor.isClosed()) {
		     cursor.close();
		  }
		  
		db.close();
		return values;
	}
	
	/**
	 * Closes only the connection held in db. A connection that a method opened into a local
	 * variable after db was closed is a separate object and is not affected.
	 */
	public void closeDB() {
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Returns profile ids as text, ordered by profileid so they line up with profileSelectList.
	 * They must be parsed before being passed to methods that take an Integer.
	 */
	public List<String> profileSelectIDs() {
		
		db = this.getReadableDatabase();
		
		List<String> values = new ArrayList<>();
		
		Cursor cursor = db.query("profile", new String [] {"profileid"}, null, null, null, null, "profileid");
		
		  if (cursor.moveToFirst()) {
		      do {
		    	  values.add(cursor.getString(0));
		      } while (cursor.moveToNext());
		  }

		  if (cursor != null && !cursor.isClosed()) {
		     cursor.close();
		  }
		  
		db.close();
		return values;
	}

	/**
	 * Builds one StructProfile per profile row with name, URL, DSN, id and docman DSN; username
	 * and password are not read here. With no ORDER BY, the list follows whatever order SQLite
	 * returns, and an empty table gives an empty list.
	 */
	public List<StructProfile> getAllProfiles() {

		StructProfile structProfile;
		SQLiteDatabase profiledb = this.getReadableDatabase();

		List<StructProfile> structProfiles = new ArrayList<>();

		String selectQuery = "SELECT name, url, dsn, profileid, docman_dsn FROM profile;";
		Cursor cursor = rawQuery(profiledb, selectQuery);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				structProfile = new StructProfile();
				structProfile.setName(cursor.getString(0));
				structProfile.setURL(cursor.getString(1));
				structProfile.setDSN(cursor.getString(2));
				structProfile.setProfileID(cursor.getInt(3));
				structProfile.setDocmanDSN(cursor.getString(4));
				// Adding to list
				structProfiles.add(structProfile);
			} while (cursor.moveToNext());
		}

		cursor.close();
		profiledb.close();

		// return list of profiles
		return structProfiles;
	}

	/**
	 * Points the settings record at a profile. The UPDATE has no WHERE clause, so it changes every
	 * settings row, and onCreate seeds exactly one. A null profileID fails unboxing in bindLong,
	 * which is caught and returns false.
	 */
	public boolean settingsSetProfile(Integer profileID) {
		
		//Open the database
		db = this.getReadableDatabase();

		try {
			String sql = "UPDATE settings SET profileid=?;";
			insertStmt = db.compileStatement(sql);

			insertStmt.bindLong(1, profileID);

			// execute runs the UPDATE without reporting how many rows changed, so true only means
			// nothing threw.
			insertStmt.execute();
				
		} catch (Exception ex) {
			db.close();
			return false;
		}

		db.close();
		return true;
		
}

	/**
	 * Looks up a profile by id. On success the cursor sits on the first row with columns 0 name, 1
	 * url, 2 dsn, 3 username, 4 password as profileInsert or profileUpdate stored it, and 5
	 * docman_dsn. A null return means no row or a failed query. A null id concatenates to
	 * profileid=null, which SQLite never matches, so null comes back.
	 */
	public Cursor profileFind(Integer profileid) {
		
		Cursor cursor;

		//Open the database
		db = this.getReadableDatabase();

			try {
				cursor = rawQuery(db,
								  "SELECT name,url,dsn,username,password, docman_dsn FROM profile WHERE profileid="+profileid);
			} catch (Exception ex) {
				db.close();
				return null;
			}

			if (cursor.moveToFirst()) {
				//Be careful, profile cursor must be closed.
				db.close();
				return cursor;
			} else {
				cursor.close();
				db.close();
				return null;
			}

	}

	/**
	 * Looks up a profile by name using a bound argument. The column order differs from the id
	 * overload: 0 name, 1 url, 2 dsn, 3 profileid, 4 docman_dsn, and there is no username or
	 * password.
	 */
	public Cursor profileFind(String name) {
		
		Cursor cursor;

		//Open the database
		db = this.getReadableDatabase();

			try {
				cursor = rawQuery(db,
								  "SELECT name,url,dsn,profileid, docman_dsn FROM profile WHERE name=?",
								  new String[] { String.valueOf(name) });
			} catch (Exception ex) {
				db.close();
				return null;
			}

			if (cursor.moveToFirst()) {
				//Be careful, profile cursor must be closed.
				db.close();
				return cursor;
			} else {
				cursor.close();
				db.close();
				return null;
			}

	}

	/**
	 * Joins the settings row to its profile. Returns a cursor on the first row with columns 0 url,
	 * 1 dsn, 2 company, 3 depot, 4 usernum, 5 docman_dsn, or null. If the selected profile has
	 * been deleted the join has no rows, so null is returned. This query goes straight to
	 * db.rawQuery and is not recorded as the last query.
	 */
	public Cursor settingsGetRecord() {

		Cursor cursor;

		//Open the database 
		 SQLiteDatabase settingsdb = this.getReadableDatabase();
		
		 //Get the record
		 try {

			 cursor = settingsdb.rawQuery("SELECT profile.url,profile.dsn,settings.company,settings.depot,settings.usernum, profile.docman_dsn FROM settings INNER JOIN profile USING (profileid)", null);
		 } catch (Exception ex) {
			 settingsdb.close();
			 return null;
		 }

		 
		 //Make sure we have a record
		    if (cursor.moveToFirst()) {
		    	settingsdb.close();
		    	return cursor;
		    } else {
		    	cursor.close();
		    	settingsdb.close();
		    	return null;
		    }
		    
	}

	/**
	 * Loads the profile selected in settings into a new StructProfile. As a side effect it stores
	 * the username and decrypted password through Common.setAuthUser and Common.setAuthPassword.
	 * Each joined row overwrites the same object, so the single settings row gives one pass. With
	 * no match the object stays empty and the Common credentials are left unchanged.
	 */
	public StructProfile getCurrentProfile() {

		StructProfile structProfile;
		SQLiteDatabase profiledb = this.getReadableDatabase();
		String pass;
		
		  structProfile = new StructProfile();
		  
		  String selectQuery = "SELECT profile.profileid, profile.name, profile.url, profile.dsn, profile.username, profile.password, profile.docman_dsn FROM settings INNER JOIN profile USING (profileid)";
		  
		  Cursor cursor = rawQuery(profiledb, selectQuery);

		  // looping through all rows
		  if (cursor.moveToFirst()) {
			  do {
				  structProfile.setProfileID(cursor.getInt(0));
				  structProfile.setName(cursor.getString(1));
				  structProfile.setURL(cursor.getString(2));
				  structProfile.setDSN(cursor.getString(3));
				  Common.setAuthUser(cursor.getString(4));
				  pass = cursor.getString(5);
				  structProfile.setDocmanDSN(cursor.getString(6));
					try {
						// Uses the same key argument as the encryption in profileInsert and
						// profileUpdate. Both sides must keep matching keys for stored passwords
						// to read back as plain text.
						pass = Common.Decrypt(pass, "Merlin");
					} catch (Exception e) {
						e.printStackTrace();
						//If decryption fails, leave as is
					}
				  Common.setAuthPassword(pass);

				  } while (cursor.moveToNext());
		  }
		  
		cursor.close();

	 profiledb.close();
  
	 // return profile
	 return structProfile;
	}

	/**
	 * Rewrites every column of one profile, encrypting the password the same way profileInsert
	 * does. SQLiteStatement.execute reports no row count, so an id that matches no row still
	 * returns true. false only comes from an exception, such as a null argument.
	 */
	public boolean profileUpdate(String name, String url, String dsn, String username, String password, String docman_dsn, Integer profileid) {
		
		String pass;
		
		//Open the database
		SQLiteDatabase db = this.getReadableDatabase();
		
		//Encrypt password
		try {
			pass = Common.Encrypt(password, "Merlin");
		} catch (Exception e) {
			e.printStackTrace();
			pass = password;
		}
		
			try {
				String sql = "UPDATE profile SET name=?,url=?,dsn=?,username=?,password=?, docman_dsn=? WHERE profileid=?;";
				insertStmt = db.compileStatement(sql);

				insertStmt.bindString(1, name);
				insertStmt.bindString(2, url);
				insertStmt.bindString(3, dsn);
				insertStmt.bindString(4, username);
				insertStmt.bindString(5, pass);
				insertStmt.bindString(6, docman_dsn);
				insertStmt.bindLong(7, profileid);
				insertStmt.execute();
			} catch (Exception ex) {
				db.close();
				return false;
			}

		db.close();
		return true;
	}

	/**
	 * Deletes by id and returns nothing. If settings still points at this id, settingsGetRecord
	 * returns null and getCurrentProfile returns an empty profile until settingsSetProfile selects
	 * another.
	 */
	public void profileDelete(Integer profileid) {

		String sql = "DELETE FROM profile WHERE profileid="+profileid+";";

		//Open the database
		 SQLiteDatabase db = this.getReadableDatabase();

		 db.execSQL(sql);

		db.close();
		}


    /**
     * Returns the profile name for an id, or the text None when no row has that id.
     */
    public String getProfileName(int profileID) {

	    String sql = "SELECT name FROM profile WHERE profileid="+profileID+" LIMIT 1";

		//Open the database
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = rawQuery(db, sql);

		String profileName = "None";

		//Make sure we have a record
		if (cursor.moveToFirst()) {
			profileName = cursor.getString(0);
		}

		cursor.close();
		db.close();

		return profileName;

	}

    /**
     * Returns the sysuser name for a user number, or an empty string when there is none. If
     * several rows share the number, the first one the query returns wins.
     */
    public String getUsername(int userNum) {

        String sql = "SELECT name FROM sysuser WHERE usernum="+userNum+";";

        //Open the database
        SQLiteDatabase userdb = this.getReadableDatabase();

        Cursor cursor = rawQuery(userdb,sql);

        //Make sure we have a record
        if (cursor.moveToFirst()) {
            String username = cursor.getString(0);
            cursor.close();
            userdb.close();
            return username;
        } else {
            cursor.close();
            userdb.close();
            return "";
        }
    }

    /**
     * Returns the android_access text that userInsert stored from its memu_json argument, or an
     * empty string for an unknown user number.
     */
    public String getUserAccess(int userNum) {

        String sql = "SELECT android_access FROM sysuser WHERE usernum="+userNum+";";

        //Open the database
        SQLiteDatabase userdb = this.getReadableDatabase();

        Cursor cursor = rawQuery(userdb,sql);

        //Make sure we have a record
        if (cursor.moveToFirst()) {
            String access = cursor.getString(0);
            cursor.close();
            userdb.close();
            return access;
        } else {
            cursor.close();
            userdb.close();
            return "";
        }
    }

	/**
	 * Checks a password by encrypting it and comparing the Base64 text with the stored password
	 * column. Returns true only when a row exists and the two texts are equal. The NOT clause in
	 * the query stops the one number and password pair it names from ever validating, whatever
	 * password is given. Encryption exceptions are logged and give false.
	 */
	public boolean validateUser(int userNum, String password) {
		
		String sql;
		
		sql = "SELECT usernum, company, password FROM sysuser WHERE usernum="+userNum+" AND NOT (usernum=99 AND password='CCBS')";

		//Open the database
		 SQLiteDatabase userdb = this.getReadableDatabase();

		 Cursor cursor = rawQuery(userdb,sql);
		 
		 //Make sure we have a record
		    if (cursor.moveToFirst()) {
		    	
		    	//Encryption
				 Encryption encrypt = new Encryption("Merlin");
				 String encryptedString;
				try {
					// Base64.DEFAULT breaks lines every 76 characters and ends the output with a
					// newline. Only the final newline is stripped below, so a stored password must
					// have been produced in this same form to compare equal.
					encryptedString = Base64.encodeToString(encrypt.encrypt(password.getBytes("UTF-8")), Base64.DEFAULT);
					
					//Remove the newline at the end that has been added
					 if (encryptedString.endsWith("\n")) {
						 encryptedString = encryptedString.substring(0, encryptedString.length() - 1);
					 }
					 
					//See if the password is in the database
					 if (cursor.getString(2).equals(encryptedString)) {
						 cursor.close();
						 userdb.close();
						 return true;
					 } else {
						 cursor.close();
						 userdb.close();
						 return false;
					 }
					
				} catch (UnsupportedEncodingException e) {
					Common.WriteLog(e, null);
					return false;
				} catch (GeneralSecurityException e) {
					Common.WriteLog(e, null);
					return false;
				}
				
		    } else {
		    	cursor.close();
		    	userdb.close();
		    	return false;
		    }
		
	}

	/**
	 * Any sysuser row for the number with admin=1 makes the user an admin. Several such rows give
	 * the same answer as one.
	 */
	public boolean isAdmin(int userNum) {
		
		//User 99 is always treated as admin
		if (userNum == 99) {
			return true;
		}
		
		//Else check database
		String sql = "SELECT * FROM sysuser WHERE usernum="+userNum+" AND admin=1;";

		//Open the database
		SQLiteDatabase userdb = this.getReadableDatabase();

		Cursor cursor = rawQuery(userdb, sql);

		//Make sure we have a record
		if (cursor.moveToFirst()) {
			cursor.close();
			userdb.close();
			return true;
		} else {
			cursor.close();
			userdb.close();
			return false;
		}

	}

    /**
     * Returns whether sysuser has any rows, not the count itself. A count of 3 gives true and 0
     * gives false.
     */
    public boolean sysuserCount() {

        String sql = "SELECT count(*) as count FROM sysuser";
        int userCount = 0;

        //Open the database
        SQLiteDatabase userdb = this.getReadableDatabase();

        Cursor cursor = rawQuery(userdb, sql);

        //Make sure we have a record
        if (cursor.moveToFirst()) {
            userCount = cursor.getInt(0);
        }

        cursor.close();
        userdb.close();

        return (userCount != 0);

    }

	/**
	 * SQLiteDatabase.delete adds no WHERE clause when the clause is empty, so every user row is
	 * removed. The other clear methods below use the same pattern for their tables.
	 */
	public void clearSysuser() {

		SQLiteDatabase db = this.getReadableDatabase();

		db.delete("sysuser", "", null);

		db.close();

	}

	/**
	 * Adds one user. The numbers are bound as text, and the INTEGER column affinity stores numeric
	 * text such as 12 as the integer 12. memu_json goes into android_access, which getUserAccess
	 * reads back. Any exception, including a null string argument, returns false after the
	 * connection is closed.
	 */
	public boolean userInsert(int usernum, String name, String password, int company, int admin, int encrypted, String memu_json) {
		
		String sql;
		boolean error = false;

			SQLiteDatabase db = this.getReadableDatabase();
			  
			try {
					sql = "INSERT INTO sysuser (usernum, name, password, company, admin, encrypted, android_access) values (?,?,?,?,?,?,?)";
					insertStmt = db.compileStatement(sql);
					insertStmt.bindString(1, String.valueOf(usernum));
					insertStmt.bindString(2, name);
					insertStmt.bindString(3, password);
					insertStmt.bindString(4, String.valueOf(company));
					insertStmt.bindString(5, String.valueOf(admin));
					insertStmt.bindString(6, String.valueOf(encrypted));
					insertStmt.bindString(7, memu_json);
					insertStmt.executeInsert();
				   } catch (Exception ex) {
					 error=true;
				 }
				
				db.close();
				
				if (error) {return false;} else {return true;}
	}

	public void clearCompanyaddress() {

		SQLiteDatabase db = this.getReadableDatabase();

		db.delete("companyaddress", "", null);

		db.close();

	}

	/**
	 * Removes every address row for one company number, which is written straight into the WHERE
	 * clause.
	 */
	public void companyDelete(int company) {

		SQLiteDatabase db = this.getReadableDatabase();

		db.delete("companyaddress", "company =" + company, null);

		db.close();

	}

	/**
	 * Adds a company address, including the serial that getCompanySerial returns, and returns
	 * false on any exception.
	 */
	public boolean companyInsert(String name, String add1, String add2, String city, String county, String postcode, int company, int serial) {

		String sql;
		boolean error = false;

		SQLiteDatabase db = this.getReadableDatabase();

		try {
			sql = "INSERT INTO companyaddress (name, add1, add2, city, county, postcode, company, serial) values (?,?,?,?,?,?,?,?)";
			insertStmt = db.compileStatement(sql);
			insertStmt.bindString(1, name);
			insertStmt.bindString(2, add1);
			insertStmt.bindString(3, add2);
			insertStmt.bindString(4, city);
			insertStmt.bindString(5, county);
			insertStmt.bindString(6, postcode);
			insertStmt.bindString(7, String.valueOf(company));
			insertStmt.bindString(8, String.valueOf(serial));
			insertStmt.executeInsert();
		} catch (Exception ex) {
			error=true;
		}

		db.close();

		return !error;
	}

    /**
     * Lists company numbers and names ordered by company number. company is read as text and
     * parsed with Integer.valueOf, so the column must hold whole numbers. The connection is closed
     * afterwards, so the next method that checks isOpen reopens it.
     */
    public List<StructCompanyaddress> getAllCompanies() {

        StructCompanyaddress structCompany;
        // db is set by both constructors, so this check only matters after an earlier close.
        if(!db.isOpen()) {db = this.getReadableDatabase();}

        List<StructCompanyaddress> structCompanies = new ArrayList<>();

        String sql = "SELECT company, name FROM companyaddress ORDER BY company;";
        Cursor cursor = rawQuery(db, sql);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                structCompany = new StructCompanyaddress();
                structCompany.setCompany(Integer.valueOf(cursor.getString(0)));
                structCompany.setName(cursor.getString(1));

                // Adding to list
                structCompanies.add(structCompany);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        // return list of companies
        return structCompanies;
    }

	/**
	 * Returns a company's name. LIMIT 1 keeps the loop to at most one pass, and an unknown company
	 * gives an empty string.
	 */
	public String getCompanyName(int company) {

		if(!db.isOpen()) {db = this.getReadableDatabase();}

		String selectQuery = "SELECT name FROM companyaddress WHERE company = " + company +" LIMIT 1";

		Cursor cursor = rawQuery(db, selectQuery);

		String companyName = "";

		//Make sure we have a record
		if (cursor.moveToFirst()) {
			do {
				companyName = cursor.getString(0);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();

		return companyName;

	}

    /**
     * Returns the serial of the company's first address row, or 0 when the company is unknown. 0
     * is also the column default that the ALTER in onUpgrade gives existing rows.
     */
    public int getCompanySerial(int company) {

        if(!db.isOpen()) {db = this.getReadableDatabase();}

        String selectQuery = "SELECT serial FROM companyaddress WHERE company = " + company +" LIMIT 1";

        Cursor cursor = rawQuery(db, selectQuery);

        int serial = 0;

        //Make sure we have a record
        if (cursor.moveToFirst()) {
            do {
                serial = cursor.getInt(0);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return serial;

    }

	public void clearDepot() {

		SQLiteDatabase db = this.getReadableDatabase();

		db.delete("depot", "", null);

		db.close();

	}

    /**
     * Adds one depot. flag_bins is stored as given and read back by getBinvalidation. Returns
     * false on any exception.
     */
    public boolean depotInsert(String depot
							  ,int company
							  ,String name
							  ,String add1
							  ,String add2
							  ,String city
							  ,String county
							  ,String postcode
							  ,int flag_bins) {

        String sql;
        boolean error = false;

        SQLiteDatabase db = this.getReadableDatabase();

        try {
            sql = "INSERT INTO depot (depot, company, name, add1, add2, city, county, postcode, flag_bins) values (?,?,?,?,?,?,?,?,?)";
            insertStmt = db.compileStatement(sql);
            insertStmt.bindString(1, depot);
            insertStmt.bindString(2, String.valueOf(company));
            insertStmt.bindString(3, name);
            insertStmt.bindString(4, add1);
            insertStmt.bindString(5, add2);
            insertStmt.bindString(6, city);
            insertStmt.bindString(7, county);
            insertStmt.bindString(8, postcode);
			insertStmt.bindString(9, String.valueOf(flag_bins));
            insertStmt.executeInsert();
        } catch (Exception ex) {
            error=true;
        }

        db.close();

        return !error;
    }

	/**
	 * Returns flag_bins for a company and depot, or 0 when no such depot row exists. Both branches
	 * return the same variable, so a missing depot reads the same as a depot with the flag off.
	 */
	public int getBinvalidation(int company, String depot) {

		if(!db.isOpen()) {db = this.getReadableDatabase();}

		String selectQuery = "SELECT flag_bins FROM depot WHERE company = " + company +" AND depot = ?;";

		Cursor cursor = rawQuery(db, selectQuery, new String[] { String.valueOf(depot) });

        int flagBins = 0;

		//Make sure we have a record
		if (cursor.moveToFirst()) {
			flagBins = cursor.getInt(0);
			cursor.close();
			db.close();
			return flagBins;
		} else {
			cursor.close();
			db.close();
			return flagBins;
		}
	}

    /**
     * Lists every depot ordered by depot code. depot is TEXT, so codes sort as text; for example,
     * 10 comes before 2.
     */
    public List<StructDepot> getAllDepots() {

        StructDepot structDepot;
        if(!db.isOpen()) {db = this.getReadableDatabase();}

        List<StructDepot> structDepots = new ArrayList<>();

        String sql = "SELECT depot, company, name FROM depot ORDER BY depot;";
        Cursor cursor = rawQuery(db, sql);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                structDepot = new StructDepot();
                structDepot.setDepot(cursor.getString(0));
				structDepot.setCompany(Integer.valueOf(cursor.getString(1)));
                structDepot.setName(cursor.getString(2));

                // Adding to list
                structDepots.add(structDepot);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return structDepots;
    }

	/**
	 * Company 0 lists depots across all companies; any other value filters to that company.
	 * DISTINCT only removes repeats of the same code and name pair, so one code stored under two
	 * names still appears twice.
	 */
	public List<StructDepot> getCompanyDepots(int company) {

		StructDepot structDepot;
		if(!db.isOpen()) {db = this.getReadableDatabase();}

		List<StructDepot> structDepots = new ArrayList<>();

		String sql = "";
		if (company != 0) {
			sql = "SELECT DISTINCT depot, name FROM depot WHERE company = " + String.valueOf(company);
		} else {
			sql = "SELECT DISTINCT depot, name FROM depot ";
		}
		sql += " ORDER BY depot;";
		Cursor cursor = rawQuery(db, sql);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				structDepot = new StructDepot();
				structDepot.setDepot(cursor.getString(0));
				structDepot.setName(cursor.getString(1));

				// Adding to list
				structDepots.add(structDepot);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();

		return structDepots;
	}

    /**
     * Adds a delivery row. code is stored in a TEXT column, and getAllDelivery and getDelivery
     * parse it with Integer.valueOf, so only numeric codes can be read back.
     */
    public boolean deliveryInsert(int deliveryid, int company, int code, String name, int priority_picking, int flag_loading) {

        String sql;
        boolean error = false;

        SQLiteDatabase db = this.getReadableDatabase();

        try {
            sql = "INSERT INTO delivery (deliveryid, company, code, name, flag_priority_picking, flag_loading) values (?,?,?,?,?,?)";
            insertStmt = db.compileStatement(sql);
            insertStmt.bindString(1, String.valueOf(deliveryid));
            insertStmt.bindString(2, String.valueOf(company));
            insertStmt.bindString(3, String.valueOf(code));
            insertStmt.bindString(4, name);
            insertStmt.bindString(5, String.valueOf(priority_picking));
            insertStmt.bindString(6, String.valueOf(flag_loading));
            insertStmt.executeInsert();
        } catch (Exception ex) {
            error=true;
        }

        db.close();

        return !error;
    }

    public void clearDelivery() {

        SQLiteDatabase db = this.getReadableDatabase();

        db.delete("delivery", "", null);

        db.close();

    }

    /**
     * Lists deliveries for the company from Common.getCompany, ordered by deliveryid. The company
     * is not a parameter. With priority_pick_list true, only rows with flag_priority_picking = 1
     * are kept.
     */
    public List<StructDelivery> getAllDelivery(boolean priority_pick_list) {

        StructDelivery structDelivery;
        if(!db.isOpen()) {db = this.getReadableDatabase();}

        List<StructDelivery> structDeliveries = new ArrayList<>();

        String sql = "SELECT deliveryid, company, code, name, flag_priority_picking, flag_loading FROM delivery ";
		sql += " WHERE company = " + Common.getCompany();
		if (priority_pick_list) {
			sql += " AND flag_priority_picking = 1";
		}
		sql += " ORDER BY deliveryid;";
        Cursor cursor = rawQuery(db, sql);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
				structDelivery = new StructDelivery();
				// Integer.valueOf throws NumberFormatException on non-numeric or null text, which
				// ends the whole call. Every column parsed here must therefore hold a number.
				structDelivery.setDeliveryid(Integer.valueOf(cursor.getString(0)));
                structDelivery.setCompany(Integer.valueOf(cursor.getString(1)));
                structDelivery.setCode(Integer.valueOf(cursor.getString(2)));
                structDelivery.setName(cursor.getString(3));
                structDelivery.setPriorityPicking(Integer.valueOf(cursor.getString(4)));
                structDelivery.setFlagLoading(Integer.valueOf(cursor.getString(5)));

                // Adding to list
				structDeliveries.add(structDelivery);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

		return structDeliveries;
    }

    /**
     * Finds a delivery for the current company by code and fills a StructDelivery from the first
     * row. With no match an empty StructDelivery is returned, not null. Because code has TEXT
     * affinity, SQLite compares the number as text, so code 5 matches a stored 5 but not 05.
     */
    public StructDelivery getDelivery(int deliveryCode) {

        if(!db.isOpen()) {db = this.getReadableDatabase();}

        String sql = "SELECT deliveryid, company, code, name, flag_priority_picking, flag_loading FROM delivery ";
        sql += "WHERE company = " + Common.getCompany() + " AND code=" + deliveryCode + ";";
        Cursor cursor = rawQuery(db, sql);
        StructDelivery structDelivery = new StructDelivery();

        // read the first row
        if (cursor.moveToFirst()) {
            structDelivery.setDeliveryid(Integer.valueOf(cursor.getString(0)));
            structDelivery.setCompany(Integer.valueOf(cursor.getString(1)));
            structDelivery.setCode(Integer.valueOf(cursor.getString(2)));
            structDelivery.setName(cursor.getString(3));
            structDelivery.setPriorityPicking(Integer.valueOf(cursor.getString(4)));
            structDelivery.setFlagLoading(Integer.valueOf(cursor.getString(5)));
        }

        cursor.close();
        db.close();

        return structDelivery;

    }

	/**
	 * Adds a stock-depot rule. company and depot are text so they can hold ALL, which
	 * stockDepotExists and getStockCompanyDepot treat as matching any value. stock_company and
	 * stock_depot are the values getStockCompanyDepot returns for a matching rule.
	 */
	public boolean stockDepotInsert(String name, String depot, String stock_depot, String company, int stock_company) {

		SQLiteDatabase db = this.getReadableDatabase();
		boolean error = false;

		try {
			String sql = "INSERT INTO stockdepot (name,company,depot,stock_company,stock_depot) values (?,?,?,?,?)";
			insertStmt = db.compileStatement(sql);
			insertStmt.bindString(1, name);
			insertStmt.bindString(2, company);
			insertStmt.bindString(3, depot);
			insertStmt.bindString(4, String.valueOf(stock_company));
			insertStmt.bindString(5, stock_depot);
			insertStmt.executeInsert();
		} catch (Exception ex) {
			error=true;
		}

		db.close();

		if (error) {return false;} else {return true;}

	}

    /**
     * Lists every stock-depot rule with its id, taken from column 4. The field db is reassigned
     * here rather than checked with isOpen.
     */
    public List<StructStockDepot> stockDepotSelectList() {

        StructStockDepot structStockDepot;
        db = this.getReadableDatabase();

        List<StructStockDepot> stockDepots = new ArrayList<>();

        String sql = "SELECT company, depot, stock_company, stock_depot, stockdepotid FROM stockdepot";
        Cursor cursor = rawQuery(db, sql);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                structStockDepot = new StructStockDepot();
                structStockDepot.setStockDepotID(Integer.valueOf(cursor.getString(4)));
                structStockDepot.setCompany(cursor.getString(0));
                structStockDepot.setDepot(cursor.getString(1));
                structStockDepot.setStockCompany(Integer.valueOf(cursor.getString(2)));
                structStockDepot.setStockDepot(cursor.getString(3));
                // Adding to list
                stockDepots.add(structStockDepot);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        // return list of stock depots
        return stockDepots;
    }

    /**
     * Returns a cursor on the first row with columns 0 name, 1 company, 2 depot, 3 stock_company,
     * 4 stock_depot. Returns null when the id has no row or the query fails.
     */
    public Cursor stockDepotFind(Integer id) {

        Cursor cursor;

        //Open the database
        db = this.getReadableDatabase();

        try {
            cursor = rawQuery(db,
                    "SELECT name,company, depot, stock_company,stock_depot FROM stockdepot WHERE stockdepotid="+id);
        } catch (Exception ex) {
            db.close();
            return null;
        }

        if (cursor.moveToFirst()) {
            db.close();
            return cursor;
        } else {
            cursor.close();
            db.close();
            return null;
        }

    }

    /**
     * Rewrites one rule by id. As with profileUpdate, an id with no row still returns true because
     * execute reports no count.
     */
    public boolean stockDepotUpdate(String name, String company, String depot, Integer stock_company, String stock_depot, int stockdepotid) {

       SQLiteDatabase db = this.getReadableDatabase();

        try {
            String sql = "UPDATE stockdepot SET name=?,company=?,depot=?,stock_company=?,stock_depot=? WHERE stockdepotid=?;";
            insertStmt = db.compileStatement(sql);

            insertStmt.bindString(1, name);
            insertStmt.bindString(2, company);
            insertStmt.bindString(3, depot);
            insertStmt.bindString(4, String.valueOf(stock_company));
            insertStmt.bindString(5, stock_depot);
            insertStmt.bindLong(6, stockdepotid);
            insertStmt.execute();
        } catch (Exception ex) {
            db.close();
            return false;
        }

        db.close();
        return true;

    }

    /**
     * Deletes one rule by id. A null id concatenates to stockdepotid=null, which matches nothing.
     */
    public void stockDepotDelete(Integer stockdepotid) {

        String sql = "DELETE FROM stockdepot WHERE stockdepotid="+stockdepotid+";";

        SQLiteDatabase db = this.getReadableDatabase();

        db.execSQL(sql);

        db.close();
    }

	/**
	 * Reports whether another rule overlaps the given company and depot, with ALL on either side
	 * acting as a wildcard. exclude_stockdepotid lets an edit skip its own row; an insert can pass
	 * an id that no row uses. Example: a stored rule with company ALL and depot 01, checked
	 * against company 3 and depot 01, satisfies both OR groups, so the result is true.
	 */
	public boolean stockDepotExists(String company, String depot, int exclude_stockdepotid) {

		if(!db.isOpen()) {db = this.getReadableDatabase();}

		List<String> args = new ArrayList<>();
		String sql = "SELECT company, depot FROM stockdepot WHERE stockdepotid <> " + exclude_stockdepotid + " AND ";
		if (!company.equals("ALL")) {
			sql += " (company = 'ALL' OR company = ?)";
			args.add(company);
		} else {
			// A new rule for ALL companies overlaps every stored company, so this only requires a
			// non-empty value. No argument is added here, which keeps args aligned with the ?
			// placeholders.
			sql += " company <> ''";
		}
		if (!depot.equals("ALL")) {
			sql += " AND (depot = 'ALL' OR depot = ?)";
			args.add(depot);
		} else {
			sql += " AND depot <> ''";
		}

		// args holds zero, one or two values, in the order their placeholders were appended.
		Cursor cursor = rawQuery(db, sql, args.toArray(new String[0]));

		boolean dupExists = false;

		//Make sure we have a record
		if (cursor.moveToFirst()) {
			dupExists = true;
		}

		cursor.close();
		db.close();

		return dupExists;
	}

    /**
     * Returns a map with stockcompany as an Integer and stockdepot as a String, taken from a rule
     * matching the company and depot; ALL in a stored rule matches anything. LIMIT 1 without ORDER
     * BY takes whichever matching row SQLite returns first. With no match, the defaults 0 and an
     * empty string are returned. The company column is TEXT, so company 3 is compared as the text
     * 3.
     */
    public HashMap<String, Object> getStockCompanyDepot(int company, String depot) {

        if(!db.isOpen()) {db = this.getReadableDatabase();}

        HashMap<String, Object> returnValues = new HashMap<String, Object>();
        String stockDepot = "";
        int stockCompany = 0;

        String sql = "SELECT stock_company, stock_depot FROM stockdepot " +
                "WHERE (company = 'ALL' OR company = " + company + ") AND (depot = 'ALL' OR depot = ?) LIMIT 1;";

        Cursor cursor = rawQuery(db, sql, new String[] { String.valueOf(depot) });

        if (cursor.moveToFirst()) {
            stockCompany = Integer.valueOf(cursor.getString(0));
            stockDepot = cursor.getString(1);
        }

        returnValues.put("stockcompany", stockCompany);
        returnValues.put("stockdepot", stockDepot);

        cursor.close();
        db.close();

        return returnValues;
    }

	/**
	 * Runs a caller-supplied scalar query as a subquery and returns its value as a Double. For
	 * example, SELECT SUM(qty) FROM t becomes SELECT (SELECT SUM(qty) FROM t) as result;, which
	 * yields exactly one row. Numeric text gives its value and non-numeric text gives null. A NULL
	 * value makes parseDouble throw NullPointerException; the outer catch turns that into a null
	 * return, just as it does for invalid SQL.
	 */
	public Double GetFreeStock(String sql) {

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor;
		String sTemp;
		Double dTemp = 0.0, result = null;

		try {
			// The caller's SQL must be a single one-column SELECT with no trailing semicolon,
			// since it is placed inside the parentheses.
			sql = "SELECT (" + sql + ") as result;";
			cursor = rawQuery(db, sql);

			//Make sure we have a record
			if (cursor.moveToFirst()) {
				try {
					sTemp = cursor.getString(0);
					dTemp = Double.parseDouble(sTemp);
				} catch (NumberFormatException e) {
					dTemp = null;
				}
			}
			cursor.close();
			result = dTemp;
		} catch (Exception ex) {
			db.close();
			return result;
		}

		db.close();
		return result;
	}

    /**
     * Adds one location. Numbers are bound as text and stored as integers by the INTEGER columns.
     * A pick_sequence of 0 is treated by getAllLocations as having no place in the pick order.
     */
    public boolean locationInsert(int locationid
                                 ,int company
                                 ,String depot
                                 ,String name
                                 ,int isdefault
                                 ,int pick_sequence) {

        SQLiteDatabase db = this.getReadableDatabase();
        String sql;
        boolean error = false;

        try {
            sql = "INSERT INTO location (locationid, company, depot, name, isdefault, pick_sequence) values (?,?,?,?,?,?)";
            insertStmt = db.compileStatement(sql);
            insertStmt.bindString(1, String.valueOf(locationid));
            insertStmt.bindString(2, String.valueOf(company));
            insertStmt.bindString(3, depot);
            insertStmt.bindString(4, name);
            insertStmt.bindString(5, String.valueOf(isdefault));
            insertStmt.bindString(6, String.valueOf(pick_sequence));
            insertStmt.executeInsert();
        } catch (Exception ex) {
            error=true;
        }

        db.close();

        return !error;

    }

    public void clearLocation() {

        SQLiteDatabase db = this.getReadableDatabase();

        db.delete("location", "", null);

        db.close();

    }

    /**
     * Lists a depot's locations in pick order. The CASE turns pick_sequence 0 into 999999, and
     * ORDER BY resolves to that alias, so those locations come last. Stored sequences 2, 0 and 1
     * come back as 1, 2 and 999999, and setPickSequence receives the mapped value.
     */
    public List<StructLocation> getAllLocations(int company, String depot) {

        StructLocation structLocation;
        if(!db.isOpen()) {db = this.getReadableDatabase();}

        List<StructLocation> structLocations = new ArrayList<>();

        String sql = "SELECT locationid, company, depot, name, isdefault, CASE WHEN pick_sequence = 0 THEN 999999 ELSE pick_sequence END AS pick_sequence FROM location ";
        sql += "WHERE company = " + company;
        sql += " AND depot = ? ORDER BY pick_sequence, name;";
        Cursor cursor = rawQuery(db, sql, new String[] { String.valueOf(depot) });

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                structLocation = new StructLocation();
                structLocation.setLocationID(Integer.valueOf(cursor.getString(0)));
                structLocation.setCompany(Integer.valueOf(cursor.getString(1)));
                structLocation.setDepot(cursor.getString(2));
                structLocation.setName(cursor.getString(3));
                structLocation.setDefault(Integer.valueOf(cursor.getString(4)));
                structLocation.setPickSequence(Integer.valueOf(cursor.getString(5)));

                // Adding to list
                structLocations.add(structLocation);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return structLocations;
    }

	/**
	 * Counts locations for a company and depot. COUNT without GROUP BY always returns one row, so
	 * 0 comes from the query itself when none exist.
	 */
	public int getLocationCount(int company, String depot) {

		if(!db.isOpen()) {db = this.getReadableDatabase();}

		String selectQuery = "SELECT COUNT(*) FROM location WHERE company = " + company + " AND depot = ?;";

		Cursor cursor = rawQuery(db, selectQuery, new String[] { String.valueOf(depot) });

		int count = 0;

		//Make sure we have a record
		if (cursor.moveToFirst()) {
			count = Integer.valueOf(cursor.getString(0));
		}
		cursor.close();
		db.close();

		return count;

	}

    /**
     * Adds a feature row. company 0 makes it apply to every company in isFeatureActive.
     */
    public boolean featureListInsert(int id, String description, int company) {

        SQLiteDatabase db = this.getReadableDatabase();
        String sql;
        boolean error = false;

        try {
            sql = "INSERT INTO feature_list (id, description, company) values (?,?,?)";

            insertStmt = db.compileStatement(sql);
            insertStmt.bindString(1, String.valueOf(id));
            insertStmt.bindString(2, description);
            insertStmt.bindString(3, String.valueOf(company));
            insertStmt.executeInsert();
        } catch (Exception ex) {
            error=true;
        }

        db.close();

        return !error;

    }

    public void clearFeatureList() {

        SQLiteDatabase db = this.getReadableDatabase();

        db.delete("feature_list", "", null);

        db.close();

    }

    /**
     * True when a feature_list row has the id and is either global (company 0) or belongs to the
     * given company. For example, a row with id 4 and company 0 turns feature 4 on for company 2.
     */
    public boolean isFeatureActive(int company, int id) {

        if(!db.isOpen()) {db = this.getReadableDatabase();}

        String selectQuery = "SELECT * FROM feature_list WHERE id = " + id + " AND (company = 0 OR company = " + company + ");";

        Cursor cursor = rawQuery(db, selectQuery);
        boolean enabled = false;

        //Make sure we have a record
        if (cursor.moveToFirst()) {
            enabled = true;
        }

        cursor.close();
        db.close();

        return enabled;
    }

	/**
	 * Removes every combo row with a DELETE built here rather than through db.delete.
	 */
	public void comboDelete() {

		String sql = "DELETE FROM combo;";

		SQLiteDatabase db = this.getReadableDatabase();

		db.execSQL(sql);

		db.close();

	}

	/**
	 * Adds one combo entry. bindLong unboxes the Integer arguments, so a null one throws
	 * NullPointerException, which is logged through Common.WriteLog and returns false. A null
	 * string fails the same way through bindString.
	 */
	public boolean comboInsert(Integer company, Integer comboid, Integer item, String combotext, String combodata, String combovalue, Integer sequence, Integer combo_id) {
		SQLiteDatabase db = this.getReadableDatabase();
		String sql;
		boolean error;

		error = false;
		try {
			sql = "INSERT INTO combo (company,comboid,item,combotext,combodata,combovalue,sequence,combo_id) values (?,?,?,?,?,?,?,?)";
			insertStmt = db.compileStatement(sql);
			insertStmt.bindLong(1, company);
			insertStmt.bindLong(2, comboid);
			insertStmt.bindLong(3, item);
			insertStmt.bindString(4, combotext);
			insertStmt.bindString(5, combodata);
			insertStmt.bindString(6, combovalue);
			insertStmt.bindLong(7, sequence);
			insertStmt.bindLong(8, combo_id);
			insertStmt.executeInsert();
		} catch (Exception ex) {
			Common.WriteLog(ex,null);
			error=true;
		}
		db.close();
		return !error;
	}

	/**
	 * Lists combo entries for one comboid and company, sorted by sequence then item. comboid is
	 * formatted through Common.DBInt before it goes into the SQL.
	 */
	public List<StructCombo> getAllCombos(int comboid, int companyID) {

		StructCombo combo;
		SQLiteDatabase selectadb = this.getReadableDatabase();

		List<StructCombo> combos = new ArrayList<>();
		String selectQuery = "SELECT comboid, item, combotext, combodata, combovalue, sequence, combo_id FROM combo WHERE comboid=";
		selectQuery += Common.DBInt(comboid) + " AND company = " + companyID + " ORDER BY sequence, item;";

		Cursor cursor = rawQuery(selectadb, selectQuery);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				combo= new StructCombo();
			    combo.setcomboid(Integer.valueOf(cursor.getString(0)));
				combo.setItem(Integer.valueOf(cursor.getString(1)));
				combo.setComboText(cursor.getString(2));
				combo.setComboData(cursor.getString(3));
				combo.setComboValue(cursor.getString(4));
				combo.setSequence(Integer.valueOf(cursor.getString(5)));
				combo.setCombo_id(Integer.valueOf(cursor.getString(6)));

				// Adding to list
				combos.add(combo);
			} while (cursor.moveToNext());
		}

		cursor.close();

		selectadb.close();
		
		// return list
		return combos;
	}

	/**
	 * Same as the two-argument overload, but keeps only rows whose combovalue equals data. A null
	 * data becomes the text null through String.valueOf.
	 */
	public List<StructCombo> getAllCombos(int comboid, int companyID, String data) {

		StructCombo combo;
		SQLiteDatabase selectadb = this.getReadableDatabase();

		List<StructCombo> combos = new ArrayList<>();
		String selectQuery = "SELECT comboid, item, combotext, combodata, combovalue, sequence, combo_id FROM combo WHERE comboid=";
		selectQuery += Common.DBInt(comboid) + " AND company = " + companyID + " AND combovalue = ? ORDER BY sequence, item;";

		Cursor cursor = rawQuery(selectadb, selectQuery, new String[] { String.valueOf(data) });

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				combo= new StructCombo();
				combo.setcomboid(Integer.valueOf(cursor.getString(0)));
				combo.setItem(Integer.valueOf(cursor.getString(1)));
				combo.setComboText(cursor.getString(2));
				combo.setComboData(cursor.getString(3));
				combo.setComboValue(cursor.getString(4));
				combo.setSequence(Integer.valueOf(cursor.getString(5)));
				combo.setCombo_id(Integer.valueOf(cursor.getString(6)));

				// Adding to list
				combos.add(combo);
			} while (cursor.moveToNext());
		}

		cursor.close();

		selectadb.close();

		// return list
		return combos;
	}

	public void userFieldsDelete() {

		String sql = "DELETE FROM userfields;";

		SQLiteDatabase db = this.getReadableDatabase();

		db.execSQL(sql);

		db.close();

	}

	/**
	 * Adds one user field definition. bindLong unboxes the many Integer arguments, so a null among
	 * them, or a null string, makes the insert log the exception and return false.
	 */
	public boolean userFieldsInsert(Integer company, Integer userfieldsid, String tablename, String fieldname, Integer type, Integer size, Integer dp, String default_value, String label, Integer display_index, Integer required, String validation, Integer level) {
		SQLiteDatabase db = this.getReadableDatabase();
		String sql;
		boolean error;

		error = false;
		try {
			sql = "INSERT INTO userfields (company, userfieldsid, tablename, fieldname, type, size, dp, default_value, label, display_index, required, validation, level) values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
			insertStmt = db.compileStatement(sql);
			insertStmt.bindLong(1, company);
			insertStmt.bindLong(2, userfieldsid);
			insertStmt.bindString(3, tablename);
			insertStmt.bindString(4, fieldname);
			insertStmt.bindLong(5, type);
			insertStmt.bindLong(6, size);
			insertStmt.bindLong(7, dp);
			insertStmt.bindString(8, default_value);
			insertStmt.bindString(9, label);
			insertStmt.bindLong(10, display_index);
			insertStmt.bindLong(11, required);
			insertStmt.bindString(12, validation);
			insertStmt.bindLong(13, level);
			insertStmt.executeInsert();
		} catch (Exception ex) {
			Common.WriteLog(ex,null);
			error=true;
		}
		db.close();
		return !error;
	}

	/**
	 * Returns the user field definitions for one table name and company, ordered by display_index
	 * then fieldname. The id and company are parsed with Integer.valueOf, while the other numeric
	 * columns go through Common.ToInteger.
	 */
	public ArrayList<StructUserFields> getUserFields(String table, int company) {

		StructUserFields userfield;
		SQLiteDatabase selectadb = this.getReadableDatabase();

		ArrayList<StructUserFields> userfields = new ArrayList<>();
		String selectQuery = "SELECT userfieldsid, company, tablename, fieldname, type, size, dp, default_value, label, display_index, required, validation, level FROM userfields ";
		selectQuery += "WHERE tablename = ? AND company = " + company + " ORDER BY display_index, fieldname;";

		Cursor cursor = rawQuery(selectadb, selectQuery, new String[] { String.valueOf(table) });

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				userfield = new StructUserFields();
				userfield.setUserfieldsid(Integer.valueOf(cursor.getString(0)));
				userfield.setCompany(Integer.valueOf(cursor.getString(1)));
				userfield.setTableName(cursor.getString(2));
				userfield.setFieldName(cursor.getString(3));
				userfield.setType(Common.ToInteger(cursor.getString(4)));
				userfield.setSize(Common.ToInteger(cursor.getString(5)));
				userfield.setDP(Common.ToInteger(cursor.getString(6)));
				userfield.setDefaultValue(cursor.getString(7));
				userfield.setLabel(cursor.getString(8));
				userfield.setDisplayIndex(Common.ToInteger(cursor.getString(9)));
				userfield.setRequired(Common.ToInteger(cursor.getString(10)));
				userfield.setValidation(cursor.getString(11));
				userfield.setLevel(Common.ToInteger(cursor.getString(12)));
				// Adding to list
				userfields.add(userfield);
			} while (cursor.moveToNext());
		}

		cursor.close();

		selectadb.close();

		// return list
		return userfields;
	}

	/**
	 * Removes every task row for all users and companies.
	 */
	public void tasksDelete() {

		String sql = "DELETE FROM tasks;";

		SQLiteDatabase db = this.getReadableDatabase();

		db.execSQL(sql);

		db.close();

	}

	/**
	 * Adds a task. id is an INTEGER PRIMARY KEY, so SQLite assigns it, normally one above the
	 * current largest. The id DESC ordering in getTaskDetails and tasksExist depends on that
	 * value.
	 */
	public boolean tasksInsert(Integer company, String depot, Integer usernum, Integer task_type, String task_details, String reference) {
		SQLiteDatabase db = this.getReadableDatabase();
		String sql;
		boolean error;

		error = false;
		try {
			sql = "INSERT INTO tasks (company, depot, usernum, task_type, task_details, reference) values (?,?,?,?,?,?)";
			insertStmt = db.compileStatement(sql);
			insertStmt.bindLong(1, company);
			insertStmt.bindString(2, depot);
			insertStmt.bindLong(3, usernum);
			insertStmt.bindLong(4, task_type);
			insertStmt.bindString(5, task_details);
			insertStmt.bindString(6, reference);
			insertStmt.executeInsert();
		} catch (Exception ex) {
			Common.WriteLog(ex,null);
			error=true;
		}
		db.close();
		return !error;
	}

	/**
	 * Returns task_details as first and reference as second for one company, depot, user and task
	 * type, highest id first. Returns an empty list when none match.
	 */
	public List<Pair<String, String>> getTaskDetails(int company, String depot, int usernum, int task_type) {

		SQLiteDatabase db = this.getReadableDatabase();

		List<Pair<String, String>> result = new ArrayList<>();

		String sql = "SELECT task_details, reference FROM tasks ";
		sql += "WHERE company = " + company ;
		sql += " AND depot = ?";
		sql += " AND usernum = " + usernum;
		sql += " AND task_type = " + task_type + " ORDER BY id DESC;";

		Cursor cursor = rawQuery(db, sql, new String[] { String.valueOf(depot) });

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				result.add(new Pair<>(cursor.getString(0), cursor.getString(1)));
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();

		return result;
	}

	/**
	 * True when at least one task matches. LIMIT 1 keeps the loop to a single pass.
	 */
	public boolean tasksExist(int company, String depot, int usernum, int task_type) {

		SQLiteDatabase db = this.getReadableDatabase();

		String sql = "SELECT task_details, reference FROM tasks ";
		sql += "WHERE company = " + company ;
		sql += " AND depot = ?";
		sql += " AND usernum = " + usernum;
		sql += " AND task_type = " + task_type + " ORDER BY id DESC LIMIT 1;";

		Cursor cursor = rawQuery(db, sql, new String[] { String.valueOf(depot) });

		boolean exists = false;

		// any row means a task exists
		if (cursor.moveToFirst()) {
			do {
				exists = true;
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();

		return exists;
	}


	/**
	 * Deletes every task matching all five values, so duplicate rows with the same reference are
	 * removed together. depot and reference are bound through the Object array in placeholder
	 * order.
	 */
	public void deleteTask(int company, String depot, int usernum, int task_type, String reference) {
		String sql = "DELETE FROM tasks";
		sql += " WHERE company = " + company;
		sql += " AND depot = ?";
		sql += " AND usernum = " + usernum;
		sql += " AND task_type = " + task_type;
		sql += " AND reference = ? ;";
		SQLiteDatabase db = this.getReadableDatabase();
		db.execSQL(sql, new Object[] { String.valueOf(depot), String.valueOf(reference) });
		db.close();
	}
	
	/**
	 * Builds the version 18 schema in one pass for a new file. The CREATE statements make the base
	 * tables and the ALTER statements repeat the later onUpgrade steps, so a fresh install ends
	 * with the same columns as an upgraded one. It also seeds two profiles and one settings row.
	 */
	@Override
    public void onCreate(SQLiteDatabase db) {
		
		//SYSUSER
		db.execSQL("CREATE TABLE sysuser(sysuserid INTEGER PRIMARY KEY, usernum INTEGER NOT NULL, name TEXT NOT NULL, password TEXT NOT NULL, company INTEGER NOT NULL, admin INTEGER NOT NULL, encrypted INTEGER NOT NULL);");
		
		//PROFILE
		db.execSQL("CREATE TABLE profile (profileid INTEGER PRIMARY KEY, name TEXT NOT NULL, url TEXT NOT NULL, dsn TEXT NOT NULL, username TEXT NOT NULL DEFAULT '', password TEXT NOT NULL DEFAULT '');");
		
		//AUTO POPULATE PROFILE TABLE HERE
		db.execSQL("INSERT INTO profile (name,url,dsn) values ('Office','http://192.168.1.1:8181/merlin.asmx','mbs01post');");
		// The table is empty at this point, so these two rows get profileid 1 and 2; the settings
		// row below points at 1.
		db.execSQL("INSERT INTO profile (name,url,dsn) values ('Test Server','http://testserver.example:8181/service.asmx','android');");

		//Add docman column to profile
		db.execSQL("ALTER TABLE profile ADD COLUMN docman_dsn TEXT NOT NULL DEFAULT '';");

		//SETTINGS
		db.execSQL("CREATE TABLE settings (company INTEGER not null, depot TEXT NOT NULL, usernum INTEGER NOT NULL, profileid INTEGER NOT NULL);");
		// The single settings row that settingsSetProfile updates and that the joins in
		// settingsGetRecord and getCurrentProfile read. It holds company 1, depot 01, user 1 and
		// profile 1.
		db.execSQL("INSERT INTO settings (company,depot,usernum,profileid) values (1,'01',1,1);");
		
        //POPHEAD
        db.execSQL("CREATE TABLE pophead (keyfield INTEGER NOT NULL, inv_name TEXT NOT NULL, inv_add1 TEXT NOT NULL, inv_add2 TEXT NOT NULL, inv_city NOT NULL, inv_county TEXT NOT NULL, inv_country TEXT NOT NULL, inv_postcode NOT NULL, ref TEXT NOT NULL);");
        
        //POPDET
        db.execSQL("CREATE TABLE popdet (keyfield INTEGER NOT NULL, part TEXT NOT NULL, stockid INTEGER NOT NULL, stock_type INTEGER NOT NULL, description TEXT NOT NULL, qty_order REAL NOT NULL, qty_aloc REAL NOT NULL, price REAL NOT NULL, bin TEXT NOT NULL, mpn TEXT NOT NULL, wines_flag INTEGER NOT NULL, uoi INTEGER NOT NULL, flag_serial INTEGER NOT NULL, shelflife INTEGER NOT NULL, barqty REAL NOT NULL, duoi TEXT NOT NULL);");

        //BARCODE
        db.execSQL("CREATE TABLE barcode (company INTEGER, part TEXT NOT NULL, barcode TEXT NOT NULL, quantity NUMERIC,date_updated TEXT NOT NULL);");
        // Index on company and barcode together, matching lookups that filter on both.
        db.execSQL("CREATE INDEX barcode_idx1 ON barcode (company,barcode);");

		//COMPANY DATA
		db.execSQL("CREATE TABLE companyaddress (name TEXT NOT NULL, add1 TEXT NOT NULL, add2 TEXT NOT NULL, city TEXT NOT NULL, county TEXT NOT NULL, postcode TEXT NOT NULL, company INTEGER NOT NULL);");
		
		//DEPOT DATA
		db.execSQL("CREATE TABLE depot (depot TEXT NOT NULL, company INTEGER NOT NULL, name TEXT NOT NULL, add1 TEXT NOT NULL, add2 TEXT NOT NULL, city TEXT NOT NULL, county TEXT NOT NULL, postcode TEXT NOT NULL);");
		
		//DELIVERY DATA
		db.execSQL("CREATE TABLE delivery (deliveryid INTEGER NOT NULL DEFAULT 0, company INTEGER NOT NULL DEFAULT 0, code TEXT NOT NULL DEFAULT'', name TEXT NOT NULL DEFAULT '');");

		//Add priority picking flag and loading flags to delivery
		db.execSQL("ALTER TABLE delivery ADD COLUMN flag_priority_picking INTEGER NOT NULL DEFAULT 0;");
		db.execSQL("ALTER TABLE delivery ADD COLUMN flag_loading INTEGER NOT NULL DEFAULT 0;");

		//STOCKDEPOT
		db.execSQL("CREATE TABLE stockdepot (stockdepotid INTEGER PRIMARY KEY, company TEXT NOT NULL DEFAULT '', depot TEXT NOT NULL DEFAULT '',  name TEXT NOT NULL DEFAULT '', stock_company INTEGER NOT NULL DEFAULT 0, stock_depot TEXT NOT NULL DEFAULT '');");

		//Add bin validation to depot
		db.execSQL("ALTER TABLE depot ADD COLUMN flag_bins INTEGER NOT NULL DEFAULT 0;");

		//Add android json access to user
        db.execSQL("ALTER TABLE sysuser ADD COLUMN android_access TEXT NOT NULL DEFAULT '';");

		//Add company serial to companyaddress
        db.execSQL("ALTER TABLE companyaddress ADD COLUMN serial INTEGER NOT NULL DEFAULT 0;");

		//LOCATION
		db.execSQL("CREATE TABLE location (locationid INTEGER NOT NULL DEFAULT 0, company INTEGER NOT NULL DEFAULT 0, depot TEXT NOT NULL DEFAULT '', name TEXT NOT NULL DEFAULT '', isdefault INTEGER NOT NULL DEFAULT 0, pick_sequence INTEGER NOT NULL DEFAULT 0);");

		//FEATURE_LIST
		db.execSQL("CREATE TABLE feature_list (id INTEGER NOT NULL DEFAULT 0, description TEXT NOT NULL DEFAULT '', company INTEGER NOT NULL DEFAULT 0);");

		//COMBO
		db.execSQL("CREATE TABLE combo (company INTEGER, comboid INTEGER, item INTEGER, combotext TEXT NOT NULL, combodata TEXT NOT NULL, combovalue TEXT NOT NULL, sequence INTEGER NOT NULL DEFAULT 0);");
		db.execSQL("ALTER TABLE combo ADD COLUMN combo_id INTEGER NOT NULL DEFAULT 0;");

		//USER FIELDS
		db.execSQL("CREATE TABLE userfields (userfieldsid INTEGER NOT NULL DEFAULT 0, company INTEGER NOT NULL DEFAULT 0, tablename TEXT NOT NULL DEFAULT '', fieldname TEXT NOT NULL DEFAULT '', type INTEGER NOT NULL DEFAULT 0, size INTEGER NOT NULL DEFAULT 0, dp INTEGER NOT NULL DEFAULT 0, default_value TEXT NOT NULL DEFAULT '', label TEXT NOT NULL DEFAULT '', display_index INTEGER NOT NULL DEFAULT 0, required INTEGER NOT NULL DEFAULT 0, validation TEXT NOT NULL DEFAULT '');");
		db.execSQL("ALTER TABLE userfields ADD COLUMN level INTEGER NOT NULL DEFAULT 0;");

		//TASKS
		db.execSQL("CREATE TABLE tasks (id INTEGER PRIMARY KEY, company INTEGER NOT NULL DEFAULT 0, depot TEXT NOT NULL DEFAULT '', usernum INTEGER NOT NULL DEFAULT 0, task_type INTEGER NOT NULL DEFAULT 0, task_details TEXT NOT NULL DEFAULT '');");
		db.execSQL("ALTER TABLE tasks ADD COLUMN reference TEXT NOT NULL DEFAULT '';");
	}
    
	/**
	 * Migrates by falling through: the switch has no break, so entering at oldVersion runs that
	 * case and every later one. For example, an install at version 15 runs cases 15, 16 and 17,
	 * adding docman_dsn, creating tasks and adding reference. A new schema change goes in a new
	 * last case with DATABASE_VERSION raised to match; newVersion is not read.
	 */
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		switch (oldVersion) {
 		// A version 1 file gets the address, depot and delivery tables here, then falls through to
 		// every later step.
 		case 1:
 			db.execSQL("CREATE TABLE companyaddress (name TEXT NOT NULL, add1 TEXT NOT NULL, add2 TEXT NOT NULL, city TEXT NOT NULL, county TEXT NOT NULL, postcode TEXT NOT NULL, company INTEGER NOT NULL);");
 			db.execSQL("CREATE TABLE depot (depot TEXT NOT NULL, company INTEGER NOT NULL, name TEXT NOT NULL, add1 TEXT NOT NULL, add2 TEXT NOT NULL, city TEXT NOT NULL, county TEXT NOT NULL, postcode TEXT NOT NULL);");
			db.execSQL("CREATE TABLE delivery (deliveryid INTEGER NOT NULL DEFAULT 0, company INTEGER NOT NULL DEFAULT 0, code TEXT NOT NULL DEFAULT'', name TEXT NOT NULL DEFAULT '');");
		case 2:
			db.execSQL("CREATE TABLE stockdepot (stockdepotid INTEGER PRIMARY KEY, company TEXT NOT NULL DEFAULT '', depot TEXT NOT NULL DEFAULT '',  name TEXT NOT NULL DEFAULT '', stock_company INTEGER NOT NULL DEFAULT 0, stock_depot TEXT NOT NULL DEFAULT '');");
		case 3:
			db.execSQL("ALTER TABLE depot ADD COLUMN flag_bins INTEGER NOT NULL DEFAULT 0;");
		case 4:
			db.execSQL("ALTER TABLE sysuser ADD COLUMN android_access TEXT NOT NULL DEFAULT '';");
		case 5:
            db.execSQL("ALTER TABLE companyaddress ADD COLUMN serial INTEGER NOT NULL DEFAULT 0;");
		case 6:
			db.execSQL("CREATE TABLE location (locationid INTEGER NOT NULL DEFAULT 0, company INTEGER NOT NULL DEFAULT 0, depot TEXT NOT NULL DEFAULT '', name TEXT NOT NULL DEFAULT '', isdefault INTEGER NOT NULL DEFAULT 0, pick_sequence INTEGER NOT NULL DEFAULT 0);");
		case 7:
            db.execSQL("CREATE TABLE feature_list (id INTEGER NOT NULL DEFAULT 0, description TEXT NOT NULL DEFAULT '', company INTEGER NOT NULL DEFAULT 0);");
		// Adds the profile credential columns that onCreate includes directly in its CREATE TABLE.
		case 8:
			db.execSQL("ALTER TABLE profile ADD COLUMN username TEXT NOT NULL DEFAULT '';");
			db.execSQL("ALTER TABLE profile ADD COLUMN password TEXT NOT NULL DEFAULT '';");
		case 9:
			db.execSQL("CREATE TABLE combo (company INTEGER, comboid INTEGER, item INTEGER, combotext TEXT NOT NULL, combodata TEXT NOT NULL, combovalue TEXT NOT NULL, sequence INTEGER NOT NULL DEFAULT 0);");
        case 10:
            db.execSQL("ALTER TABLE combo ADD COLUMN combo_id INTEGER NOT NULL DEFAULT 0;");
        case 11:
            //Deliveries - priority picking
            db.execSQL("ALTER TABLE delivery ADD COLUMN flag_priority_picking INTEGER NOT NULL DEFAULT 0;");
        case 12:
            //Deliveries - loading
            db.execSQL("ALTER TABLE delivery ADD COLUMN flag_loading INTEGER NOT NULL DEFAULT 0;");
        case 13:
            //User Fields
            db.execSQL("CREATE TABLE userfields (userfieldsid INTEGER NOT NULL DEFAULT 0, company INTEGER NOT NULL DEFAULT 0, tablename TEXT NOT NULL DEFAULT '', fieldname TEXT NOT NULL DEFAULT '', type INTEGER NOT NULL DEFAULT 0, size INTEGER NOT NULL DEFAULT 0, dp INTEGER NOT NULL DEFAULT 0, default_value TEXT NOT NULL DEFAULT '', label TEXT NOT NULL DEFAULT '', display_index INTEGER NOT NULL DEFAULT 0, required INTEGER NOT NULL DEFAULT 0, validation TEXT NOT NULL DEFAULT '');");
        case 14:
			//User field levels
			db.execSQL("ALTER TABLE userfields ADD COLUMN level INTEGER NOT NULL DEFAULT 0;");
		case 15:
			//Document manager DSN
			db.execSQL("ALTER TABLE profile ADD COLUMN docman_dsn TEXT NOT NULL DEFAULT '';");
		case 16:
			//Tasks
			db.execSQL("CREATE TABLE tasks (id INTEGER PRIMARY KEY, company INTEGER NOT NULL DEFAULT 0, depot TEXT NOT NULL DEFAULT '', usernum INTEGER NOT NULL DEFAULT 0, task_type INTEGER NOT NULL DEFAULT 0, task_details TEXT NOT NULL DEFAULT '');");
		case 17:
			//Task reference
			db.execSQL("ALTER TABLE tasks ADD COLUMN reference TEXT NOT NULL DEFAULT '';");
		}
	}
	
    /**
     * Closes the connection in db and deletes this instance's file, which is the test or the main
     * name depending on the constructor used. The helper creates a fresh file on the next
     * getReadableDatabase call. Nothing happens if db is null.
     */
    public void deleteDB() {
        if (db != null) {
            closeDB();
            mContext.deleteDatabase(getDatabaseName());
        }
    }
}
