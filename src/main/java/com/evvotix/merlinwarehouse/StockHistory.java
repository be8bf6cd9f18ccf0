/*
 * Lists the stock history rows given in the "history" argument through a row adapter, showing the
 * empty-list view when there are none. onAttach keeps the context that onCreateView later hands to
 * that adapter, and the stock id, URL and DSN are read from the arguments and kept.
 */
package com.evvotix.merlinwarehouse;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class StockHistory extends Fragment {

	private View		rootView;
	private ArrayList<StructStockHistory> StructStockHistory;
	private ListView	list;
	private StockHistoryListItemAdapter historyAdapter;
	private int			Stockid = 0;
	private String 		mURL = "";
	private String 		mDSN = "";
	Context mContext;
	Thread t;

	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_stock_history, container, false);
		Bundle args = getArguments();
		// Missing arguments give a stock id of 0 and empty URL and DSN strings.
		Stockid = args.getInt("stockid", 0);
		mURL = args.getString("URL", "");
		mDSN = args.getString("DSN", "");
		StructStockHistory = args.getParcelableArrayList("history");
		list = (ListView)rootView.findViewById(R.id.listView1);
		historyAdapter = new StockHistoryListItemAdapter(mContext, R.layout.listview_stock_history_row, StructStockHistory);
		list.setEmptyView(rootView.findViewById(R.id.empty_list_item));
		list.setAdapter(historyAdapter);
		return rootView;
	}
}
