/*
 * Shows the stock quantities of one part passed in the fragment arguments under "part".
 * onCreateView reads the part and a free-stock formula, builds a decimal pattern from the part's
 * decimal places, and writes each quantity through Common.setQty into its text view. Free stock is
 * not read from the part. GetFreeStock computes it by substituting the part's quantities for the
 * formula letters and asking the Database for the result. The Database opened in onCreateView is
 * closed there on re-creation and in onDestroy.
 */
package com.evvotix.merlinwarehouse;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;

public class StockLevels extends Fragment {

    /**
     * Set in onAttach, which runs before onCreateView, so the Database constructor receives an
     * attached context.
     */
    private Context mContext;

    private StructStock stockPart;

    private View rootView;

    private TextView txtOnHand;
    private TextView txtAlloc;
    private TextView txtFree;
    private TextView txtOrder;
    private TextView txtPicked;
    private TextView txtForward;
    private TextView txtProd;
    private TextView txtQuarantine;
    private TextView txtTransit;

    private DecimalFormat df;

    private Database db;
    /**
     * Expression over single-letter quantity codes; defaults to "H-A" (on hand minus allocated)
     * when the arguments do not supply one.
     */
    private String FreeStockFormula;

    public StockLevels() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_stock_levels, container, false);

        Bundle bundle = getArguments();
        stockPart = (StructStock) bundle.getParcelable("part");
        FreeStockFormula=bundle.getString("freestockformula","H-A");

        // onCreateView can run again on the same fragment instance when its view is rebuilt, so
        // any Database left from an earlier pass is closed before a new one is opened.
        if (db!=null) {
            db.closeDB();
        }
        db=new Database(mContext);

        //Default decimal places to 0
        String format="#0";
        // Same pattern rule as the history list: dp 3 gives "#0.000" and dp 0 gives "#0". One
        // pattern serves every quantity because they all share the part's dp.
        if (stockPart.getDp()>0){
            format="#0.";
            for(int i = 0; i<stockPart.getDp(); i++){
                format=format+"0";
            }
        }
        df = new DecimalFormat(format);

        txtOnHand = (TextView) rootView.findViewById(R.id.txt_on_hand);
        txtAlloc = (TextView) rootView.findViewById(R.id.txt_alloc);
        txtPicked = (TextView) rootView.findViewById(R.id.txt_picked);
        txtOrder = (TextView) rootView.findViewById(R.id.txt_on_order);
        txtProd = (TextView) rootView.findViewById(R.id.txt_prod);
        txtQuarantine = (TextView) rootView.findViewById(R.id.txt_quarantine);
        txtForward = (TextView) rootView.findViewById(R.id.txt_forward);
        txtTransit = (TextView) rootView.findViewById(R.id.txt_transit);
        txtFree = (TextView) rootView.findViewById(R.id.txt_free);

        txtOnHand.setText(String.valueOf(df.format( Common.setQty(stockPart.getQtyOnHand(),stockPart.getWinesFlag(),stockPart.getUoi(),stockPart.getDp()))));
        txtAlloc.setText(String.valueOf(df.format( Common.setQty(stockPart.getQtyAlloc(),stockPart.getWinesFlag(),stockPart.getUoi(),stockPart.getDp()))));
        txtPicked.setText(String.valueOf(df.format( Common.setQty(stockPart.getQtyPicked(),stockPart.getWinesFlag(),stockPart.getUoi(),stockPart.getDp()))));
        txtOrder.setText(String.valueOf(df.format( Common.setQty(stockPart.getQtyOnOrder(),stockPart.getWinesFlag(),stockPart.getUoi(),stockPart.getDp()))));
        txtProd.setText(String.valueOf(df.format( Common.setQty(stockPart.getQtyProduction(),stockPart.getWinesFlag(),stockPart.getUoi(),stockPart.getDp()))));
        txtQuarantine.setText(String.valueOf(df.format( Common.setQty(stockPart.getQtyQuarantine(),stockPart.getWinesFlag(),stockPart.getUoi(),stockPart.getDp()))));
        txtForward.setText(String.valueOf(df.format( Common.setQty(stockPart.getQtyForward(),stockPart.getWinesFlag(),stockPart.getUoi(),stockPart.getDp()))));
        txtTransit.setText(String.valueOf(df.format( Common.setQty(stockPart.getQtyInTransit(),stockPart.getWinesFlag(),stockPart.getUoi(),stockPart.getDp()))));
        txtFree.setText(String.valueOf(df.format( Common.setQty(GetFreeStock(),stockPart.getWinesFlag(),stockPart.getUoi(),stockPart.getDp()))));
        return rootView;
    }

    private Double GetFreeStock(){
        Double dblFreeStock;
        String FormulaWithQty;
        // Each letter is replaced by the plain number String.valueOf gives. For example, with the
        // default formula, on hand 10.0 and allocated 3.0 produce "10.0-3.0". Letters absent from
        // the formula leave it unchanged.
        FormulaWithQty=FreeStockFormula.replaceAll("H",String.valueOf(stockPart.getQtyOnHand()));
        FormulaWithQty=FormulaWithQty.replaceAll("A",String.valueOf(stockPart.getQtyAlloc()));
        FormulaWithQty=FormulaWithQty.replaceAll("P",String.valueOf(stockPart.getQtyPicked()));
        FormulaWithQty=FormulaWithQty.replaceAll("O",String.valueOf(stockPart.getQtyOnOrder()));
        FormulaWithQty=FormulaWithQty.replaceAll("U",String.valueOf(stockPart.getUnitsFwd()));
        FormulaWithQty=FormulaWithQty.replaceAll("F",String.valueOf(stockPart.getPurchFwd()));
        FormulaWithQty=FormulaWithQty.replaceAll("R",String.valueOf(stockPart.getQtyProduction()));
        FormulaWithQty=FormulaWithQty.replaceAll("W",String.valueOf(stockPart.getQtyWIP()));
        FormulaWithQty=FormulaWithQty.replaceAll("Q",String.valueOf(stockPart.getQtyQuarantine()));
        FreeStockFormula=FormulaWithQty;
        dblFreeStock=db.GetFreeStock(FormulaWithQty);
        // A null from the database falls back to on hand minus allocated, the same result the
        // default formula describes.
        if (dblFreeStock==null){
            dblFreeStock=stockPart.getQtyOnHand()-stockPart.getQtyAlloc();
        }

        return dblFreeStock;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the connection opened in onCreateView; the null check covers a fragment destroyed
        // before its view was created.
        if (db!=null) {
            db.closeDB();
        }
    }
}
