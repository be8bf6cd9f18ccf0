/*
 * Shows the POP menu fragment: a company and depot header and six buttons that each start one
 * activity. Most button visibilities come from the fragment's arguments, with GRN and barcode
 * shown by default and the others hidden. The supplier GRN button instead follows the
 * "grn_by_supplier" shared preference, which defaults to false. mContext is set in onAttach, which
 * runs before onCreateView, and is then used for preferences, the Database, and every launch
 * intent.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class POP extends Fragment {

	boolean ShowBarcode;
	boolean ShowGRN;
	boolean ShowPutAway;
	boolean ShowGRNSupplier = false;
	boolean ShowGRNConsignment;
	boolean ShowGRNContainer;
	
	private Database db;

	ListView listview1;

	Context mContext;
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity; 
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.activity_pop, container, false);
        
        // The arguments must be set before the view is created, because a null bundle would throw
        // on the first getBoolean.
        Bundle bundle = this.getArguments();
        ShowGRN = bundle.getBoolean("ShowGRN",true);
        ShowBarcode = bundle.getBoolean("ShowBarcode", true);
        
        ShowGRNConsignment = bundle.getBoolean("ShowGRNConsignment", false);
        ShowGRNContainer = bundle.getBoolean("ShowGRNContainer", false);
        
        ShowPutAway = bundle.getBoolean("ShowPutAway", false);
        
        SharedPreferences ptSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Unlike the other flags, this one comes from the default shared preferences and not from
        // the arguments.
        ShowGRNSupplier = ptSettings.getBoolean("grn_by_supplier", false);
        db = new Database(mContext);
		
		TextView text = (TextView) rootView.findViewById(R.id.info_text);
		// For a company "Acme" and depot "2" the header reads "Acme DEPOT 2".
		text.setText(Common.getCompanyName() + " DEPOT "+Common.getDepot());
		// Get reference of widgets from XML layout
						
        final Button btnGrn = (Button) rootView.findViewById(R.id.btn_grn);
        // Visibility is set both ways so the result never depends on the layout's default.
        if(!ShowGRN){
        	btnGrn.setVisibility(View.GONE);
        }else{
        	btnGrn.setVisibility(View.VISIBLE);
        }
        // Listeners are attached even to hidden buttons; a GONE button cannot be clicked, so they
        // fire only when the button is shown.
        btnGrn.setOnClickListener(new View.OnClickListener(){
			@Override            
			public void onClick(View v) {
				openGRN();
            }
        });
        
        final Button btnGrnSupplier = (Button) rootView.findViewById(R.id.btn_grn_supplier);
        if(!ShowGRNSupplier){
        	btnGrnSupplier.setVisibility(View.GONE);
        }else{
        	btnGrnSupplier.setVisibility(View.VISIBLE);
        }
        btnGrnSupplier.setOnClickListener(new View.OnClickListener(){
			@Override            
			public void onClick(View v) {
				openGRNSupplier();
            }
        });

        final Button btnGrnConsignment = (Button) rootView.findViewById(R.id.btn_grn_consignment);
        if(!ShowGRNConsignment){
        	btnGrnConsignment.setVisibility(View.GONE);
        }else{
        	btnGrnConsignment.setVisibility(View.VISIBLE);
        }
        btnGrnConsignment.setOnClickListener(new View.OnClickListener(){
			@Override            
			public void onClick(View v) {
				openGRNConsignment();
            }
        });
        
        final Button btnGrnContainer = (Button) rootView.findViewById(R.id.btn_grn_container);
        if(!ShowGRNContainer){
        	btnGrnContainer.setVisibility(View.GONE);
        }else{
        	btnGrnContainer.setVisibility(View.VISIBLE);
        }
        btnGrnContainer.setOnClickListener(new View.OnClickListener(){
			@Override            
			public void onClick(View v) {
				openGRNContainer();
            }
        });
        
        final Button btnPutAway = (Button) rootView.findViewById(R.id.btn_put_away);
        if(!ShowPutAway){
        	btnPutAway.setVisibility(View.GONE);
        }else{
        	btnPutAway.setVisibility(View.VISIBLE);
        }
        btnPutAway.setOnClickListener(new View.OnClickListener(){
			@Override            
			public void onClick(View v) {
				openPutAway();
            }
        });
        
        final Button btnCreateBarcode = (Button) rootView.findViewById(R.id.btn_create_barcode);
        if(!ShowBarcode){
        	btnCreateBarcode.setVisibility(View.GONE);
        }else{
        	btnCreateBarcode.setVisibility(View.VISIBLE);
        }

        btnCreateBarcode.setOnClickListener(new View.OnClickListener(){
			@Override            
			public void onClick(View v) {
					openBarcode();
		            }
		        }
		       );
        return rootView;
    }
    
    private void openGRN()
	{
    	// Each opener builds an explicit intent from mContext and starts it through the fragment.
    	Intent i = new Intent (mContext,POPGrnGetOrder.class);
		startActivity(i);
	}
    private void openGRNSupplier()
	{
    	Intent i = new Intent (mContext,POPGrnGetSupplier.class);
		startActivity(i);
	}
    private void openGRNConsignment()
   	{
       	Intent i = new Intent (mContext,POPGrnGetConsignment.class);
   		startActivity(i);
   	}
    private void openGRNContainer()
   	{
       	Intent i = new Intent (mContext,POPGrnGetContainer.class);
   		startActivity(i);
   	}
    private void openPutAway()
   	{
       	Intent i = new Intent (mContext,POPPutAway.class);
   		startActivity(i);
   	}

	public interface OnProfileChangedListener {
        public void onProfileChanged(boolean addedOrChanged);
    }

	
    /**
     * Opens the barcode screen
     */    
    private void openBarcode()
	{
		Intent i = new Intent (mContext,POPBarcode.class);
		// The target screen receives mKeyfield as the int 0.
		i.putExtra("mKeyfield", 0);
		startActivity(i);
	}	
}
