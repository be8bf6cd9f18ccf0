/*
 * Binds each StructPackage in the list to a row built from the given layout resource, filling in
 * its reference, sales order and bin. The bin field is shown or hidden for every row according to
 * the flag fixed when the adapter is constructed, and rows handed back by the list are reused
 * rather than inflated again.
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

public class SOPRoutePackageListItemAdapter extends ArrayAdapter<StructPackage> {
	int resource;
	Context mContext;
	Database db;
	/**
	 * Fixed at construction, so every row in one adapter shows the bin column or every row hides
	 * it.
	 */
	boolean mLoadByBin;

	public SOPRoutePackageListItemAdapter(Context context, int resource,
			List<StructPackage> items, boolean loadByBin) {
		super(context, resource, items);
		this.resource = resource;
		mContext = context;
		mLoadByBin = loadByBin;
		db = new Database(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout PackageItems;
		StructPackage item = getItem(position);

		// A new row is a LinearLayout wrapper with the layout inflated into it (attachToRoot
		// true), so the wrapper is what gets returned and later passed back as convertView for the
		// cast below.
		if (convertView == null) {
			PackageItems = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(
					inflater);
			li.inflate(resource, PackageItems, true);
		} else {
			PackageItems = (LinearLayout) convertView;
		}

		TextView txtReference = (TextView) PackageItems
				.findViewById(R.id.txt_reference);
		TextView txtSalesOrder = (TextView) PackageItems
				.findViewById(R.id.txt_sales_order);
		TextView txtBin = (TextView) PackageItems.findViewById(R.id.txt_bin);
		
		// Visibility is set on each bind, not only on inflation, so a freshly inflated row never
		// keeps the layout's default.
		if (mLoadByBin) {
			txtBin.setVisibility(View.VISIBLE);
		} else {
			txtBin.setVisibility(View.GONE);
		}

		txtReference.setText(item.getReference());
		txtSalesOrder.setText(item.getSalesOrder());
		// The bin text is filled even when the field is hidden.
		txtBin.setText(item.getBin());

		LinearLayout layout = (LinearLayout) PackageItems
				.findViewById(R.id.layout_sop_route_package_list_row);

		return PackageItems;
	}
}
