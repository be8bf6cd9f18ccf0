/*
 * Lists saved connection profiles by name and opens the profile editor, either for a tapped name
 * or, from the add menu item, for a new profile. Names come from the Database helper into lv,
 * which is refilled and given a fresh adapter in onCreate, onResume and after launching the
 * editor. The onResume refresh is what shows edits once the editor closes. The helper opened in
 * onCreate is closed in onDestroy.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class ProfileList extends Activity {

    private ArrayList<String> lv = new ArrayList<String>();
    private Database db;
    ListView listview1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_list);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        db = new Database(this);

        listview1 = (ListView) findViewById(R.id.listView1);
        listview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // The adapter holds plain strings, so the tapped item is a profile name, and its
                // id is looked up in the database by that name.
                String selectedFromList =(String) (listview1.getItemAtPosition(position));
                Integer profileid = db.profileGetID(selectedFromList);
                launchProfileEdit(profileid);
            }});
        drawProfileList();
    }

    @Override
    public void onResume() {
        super.onResume();
        drawProfileList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (db != null)
            db.closeDB();
    }

    /**
     * An id of 0 tells ProfileNew to create rather than edit. startActivity returns at once, so
     * the redraw here runs before any change is saved; the redraw in onResume picks up the result.
     */
    public void launchProfileEdit(Integer profileid) {
        Intent intent = new Intent(this, com.evvotix.merlinwarehouse.ProfileNew.class);
        intent.putExtra("mProfileID", profileid);
        startActivity(intent);

        drawProfileList();
    }

    private void drawProfileList() {
        List<String> pl = db.profileSelectList();
        // lv is cleared and refilled so it reflects only the names just read, with none left from
        // an earlier draw.
        lv.clear();
        for (String s : pl) {
            lv.add(s);
        }

        listview1.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lv));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_profile_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_profile_add:
                // Passing 0 opens the editor in create mode, with no row loaded and the delete
                // item hidden.
                launchProfileEdit(0);
                return true;
            case android.R.id.home:
                finish();
                break;

        }
        return super.onOptionsItemSelected(item);
    }
}
