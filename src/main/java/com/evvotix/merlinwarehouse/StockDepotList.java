/*
 * Shows the stock depot records held in the local database and opens StockDepotNew to edit one or
 * add one. Tapping a row passes that record's ID, and the add menu item passes 0. The list is
 * rebuilt from the database in onCreate, on every resume, and after each launch, so edits appear
 * when the user returns.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class StockDepotList extends Activity {
	
	ListView listview1;
	
	private Database db;

	private StockDepotItemAdapter adapter;
	/**
	 * Replaced with a fresh list and adapter on every redraw rather than updated in place.
	 */
	private List<StructStockDepot> list = new ArrayList<StructStockDepot>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.activity_stockdepot_list);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		db = new Database(this);
		
		//Get layout objects
		listview1 = (ListView) findViewById(R.id.listView1);
		
		listview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            	//Pull item at clicked position from listview must cast object 
            	StructStockDepot stockDepot = (StructStockDepot) listview1.getItemAtPosition(position);
            	
            	//Launch stock depot edit
            	launchStockDepotEdit(stockDepot.getStockDepotID());
            }
		});
		
		//Draw listview
		drawStockDepotList();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
    	//Draw listview
    	drawStockDepotList();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (db != null) {db.closeDB();}
	}
	
	//Launch stock depot edit activity
    public void launchStockDepotEdit(Integer stockDepotId) {
    	Intent intent = new Intent(this, StockDepotNew.class);
    	intent.putExtra("mStockDepotID", stockDepotId);
    	// startActivity returns at once, so the redraw below runs before any edit; the onResume
    	// redraw picks up the changes on return.
    	startActivity(intent);
    	
    	//Draw listview
    	drawStockDepotList();
	}
		
	//Get list of stock depots and adds to listview
	private void drawStockDepotList() {
		//Get list
		list = db.stockDepotSelectList();
		adapter = new StockDepotItemAdapter(this, R.layout.listview_stockdepot_row, list);
		listview1.setEmptyView(findViewById(R.id.empty_list_item));
		listview1.setAdapter(adapter);
	}
	
	// Load menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Reuses the profile list menu; its menu_profile_add item acts as add here.
		getMenuInflater().inflate(R.menu.activity_profile_list, menu);
		return true;
	}

	// Deal with menu selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			//Home button
			case android.R.id.home:
				finish();
				// Home falls through to the superclass call after finish, while add returns true
				// directly.
				break;
			//New
			case R.id.menu_profile_add:
				launchStockDepotEdit(0);
				return true;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}
}
