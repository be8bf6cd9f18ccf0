/*
 * Supplies rows for the navigation drawer from a list of NavDrawerItem. Each row takes one of
 * three layouts: a heading, a user name, or an icon with a title. Seven flags fixed at
 * construction hide the icon and title of items whose title exactly matches a fixed label. Every
 * getView call inflates a new row and overwrites the convertView it is passed.
 */
package com.evvotix.merlinwarehouse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class NavDrawerListAdapter extends BaseAdapter {
	
	private Context context;
	private ArrayList<NavDrawerItem> navDrawerItems;
	
	/**
	 * A false flag hides the item whose displayed title exactly equals the matching label, for
	 * example "Stock" for ShowStock.
	 */
	private boolean ShowSOP;
	private boolean ShowPOP;
	private boolean ShowStock;
	private boolean ShowSettings;
	private boolean ShowProduction;
	private boolean ShowGeneral;
	private boolean ShowChangeCompanyDepot;
	
	public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems,boolean showSOP, boolean showPOP, boolean showStock, 
									boolean showSettings, boolean showProduction, boolean showGeneral, boolean showChangeCompanyDepot)
	{
		this.context = context;
		this.navDrawerItems = navDrawerItems;
		
		this.ShowSOP=showSOP;
		this.ShowPOP=showPOP;
		this.ShowStock=showStock;
		this.ShowSettings=showSettings;
		this.ShowProduction=showProduction;
		this.ShowGeneral=showGeneral;
		this.ShowChangeCompanyDepot=showChangeCompanyDepot;
		
	}
	
	
	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {		
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View rowView = null;
		// The order decides the layout: a non-empty heading wins, then a non-empty user name, and
		// otherwise an item row. Both getters must return non-null strings, or equals throws.
		if (!navDrawerItems.get(position).getHeading().equals(""))
		{
            LayoutInflater mInflater = (LayoutInflater)
            		context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.drawer_list_heading, null);
            TextView txtHeading = (TextView) convertView.findViewById(R.id.txt_drawer_head);
            txtHeading.setText(navDrawerItems.get(position).getHeading());
            
            rowView = convertView;
		}
		else if (!navDrawerItems.get(position).getUserName().equals(""))
		{
            LayoutInflater mInflater = (LayoutInflater)
            		context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.drawer_list_user, null);
            TextView txtUserName = (TextView) convertView.findViewById(R.id.txt_user_name);
            txtUserName.setText(navDrawerItems.get(position).getUserName());
            
            rowView = convertView;
		}
		else
		{
			// create a new view of my layout and inflate it in the row
			LayoutInflater mInflater = (LayoutInflater)
					context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.drawer_list_item, null);
			ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
			TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
	
			imgIcon.setImageResource(navDrawerItems.get(position).getIcon());        
			txtTitle.setText(navDrawerItems.get(position).getTitle());

			// Hiding sets only the title and icon to GONE; the row keeps its place in the list and
			// still counts in getCount.
			if (this.ShowSOP==false && txtTitle.getText().equals("SOP")){
				txtTitle.setVisibility(View.GONE);
				imgIcon.setVisibility(View.GONE);
			}
			if (this.ShowPOP==false && txtTitle.getText().equals("POP")){
				txtTitle.setVisibility(View.GONE);
				imgIcon.setVisibility(View.GONE);
			}
			if (this.ShowStock==false && txtTitle.getText().equals("Stock")){
				txtTitle.setVisibility(View.GONE);
				imgIcon.setVisibility(View.GONE);
			}
			if (this.ShowSettings==false && txtTitle.getText().equals("Settings")){
				txtTitle.setVisibility(View.GONE);
				imgIcon.setVisibility(View.GONE);
			}
			if (this.ShowProduction==false && txtTitle.getText().equals("Production")){
				txtTitle.setVisibility(View.GONE);
				imgIcon.setVisibility(View.GONE);
			}
			if (this.ShowGeneral==false && txtTitle.getText().equals("General")){
				txtTitle.setVisibility(View.GONE);
				imgIcon.setVisibility(View.GONE);
			}
			if (this.ShowChangeCompanyDepot==false && txtTitle.getText().equals("Change Company/Depot")){
				txtTitle.setVisibility(View.GONE);
				imgIcon.setVisibility(View.GONE);
			}
			
			rowView = convertView;
		}
		return rowView;
	}
}
