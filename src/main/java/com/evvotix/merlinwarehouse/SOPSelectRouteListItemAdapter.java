/*
 * Binds each StructRoute to a row built from the given layout resource, showing its code, name,
 * vehicle and round. When the adapter is built with the loaded flag, a packages field shows loaded
 * against total packages; otherwise that field is removed from the row. Recycled rows are reused
 * as LinearLayout wrappers that this method created earlier.
 */
package com.evvotix.merlinwarehouse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class SOPSelectRouteListItemAdapter extends ArrayAdapter<StructRoute> {
	int resource;
	/**
	 * Chosen once at construction; it decides for all rows whether the loaded/total package count
	 * appears.
	 */
	boolean mLoaded;

	public SOPSelectRouteListItemAdapter(Context context, int resource,
			List<StructRoute> items, boolean loaded) {
		super(context, resource, items);
		this.resource = resource;
		mLoaded = loaded;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout PackageItems;
		StructRoute item = getItem(position);

		// New rows wrap the inflated layout in a LinearLayout, which is why a recycled convertView
		// can be cast straight back to LinearLayout.
		if (convertView == null) {
			PackageItems = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(
					inflater);
			li.inflate(resource, PackageItems, true);
		} else {
			PackageItems = (LinearLayout) convertView;
		}

		TextView txtRouteCode = (TextView) PackageItems
				.findViewById(R.id.txt_route_code);
		TextView txtRouteName = (TextView) PackageItems
				.findViewById(R.id.txt_route_name);
		TextView txtRouteVehicle = (TextView) PackageItems
				.findViewById(R.id.txt_route_vehicle);
		TextView txtRouteRound = (TextView) PackageItems
				.findViewById(R.id.txt_route_round);
		TextView txtRoutePackages = (TextView) PackageItems
				.findViewById(R.id.txt_route_packages);

		txtRouteCode.setText(item.getCode());
		txtRouteName.setText(item.getName());
		txtRouteVehicle.setText(item.getVehicle());
		// If getRound returns an int, passing it straight to setText would be read as a string
		// resource ID; String.valueOf makes it plain text.
		txtRouteRound.setText(String.valueOf(item.getRound()));

		if (mLoaded) {
			txtRoutePackages.setVisibility(View.VISIBLE);
			// For a route with 3 of 10 packages loaded this shows "3 / 10".
			txtRoutePackages.setText(String.valueOf(item.getLoadedPackages())
					+ " / " + String.valueOf(item.getPackages()));
		} else {
			// GONE rather than INVISIBLE, so the field takes no space when counts are not wanted.
			txtRoutePackages.setVisibility(View.GONE);
		}

		LinearLayout layout = (LinearLayout) PackageItems
				.findViewById(R.id.layout_sop_select_route_row);

		return PackageItems;
	}
}
