/*
 * Builds list rows for product-bin entries. Each row shows the part, first description, bin type
 * and a slice of the bin code chosen by the prefix and suffix lengths given at construction. A row
 * is inflated from the layout resource into a new LinearLayout on first use and reused when the
 * list passes one back. The caller's click listener goes on both the delete image and the row
 * layout, each tagged with the row position, so one handler can find the item from the clicked
 * view's tag.
 */
package com.evvotix.merlinwarehouse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class ProductBinItemAdapter extends ArrayAdapter<StructProductBin> {
    Context mContext;

    int resource;
    /**
     * Both holders are replaced on every getView call, so they only ever refer to the most
     * recently bound row.
     */
    Holder rowHolder;
    ItemHolder itemHolder;
    View.OnClickListener listener;
    int SuffixLength,PrefixLength;

    /**
     * The two lengths are kept for the bin slice in getView, and listener receives clicks from
     * both the delete image and the whole row.
     */
    public ProductBinItemAdapter(Context context, int resource, List<StructProductBin> objects,int suffixLength,int prefixLength,View.OnClickListener listener) {
        super(context, resource, objects);
        this.resource = resource;
        mContext = context;
        SuffixLength = suffixLength;
        PrefixLength = prefixLength;
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StructProductBin propBin = getItem(position);
        LinearLayout newProductBin;

        // A recycled row was made by this branch on an earlier call, so the cast to LinearLayout
        // holds. A fresh row wraps the inflated resource in a new LinearLayout.
        if (convertView == null) {
            newProductBin = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater mLayoutInflater = (LayoutInflater)getContext().getSystemService(inflater);
            mLayoutInflater.inflate(resource, newProductBin, true);
        } else {
            newProductBin = (LinearLayout) convertView;
        }

        TextView binSuffix= (TextView) newProductBin.findViewById(R.id.txt_suffix);
        TextView part = (TextView) newProductBin.findViewById(R.id.txt_part);
        TextView desc1 = (TextView) newProductBin.findViewById(R.id.txt_desc);
        TextView type = (TextView) newProductBin.findViewById(R.id.txt_type);

        part.setText(propBin.getPart());
        desc1.setText(propBin.getDesc1());
        // Shows SuffixLength characters that start after the first PrefixLength. For example, bin
        // "A01B07" with prefix 3 and suffix 3 gives "B07". A bin shorter than PrefixLength +
        // SuffixLength shows only the characters it has.
        String bin = propBin.getBin();
        binSuffix.setText(bin.substring(Math.min(PrefixLength, bin.length()), Math.min(PrefixLength+ SuffixLength, bin.length())));
        type.setText(propBin.getBinType());

        // optionally positional or hard coded reference to the image view resource
        itemHolder = new ItemHolder();
        itemHolder.img=(ImageView) newProductBin.findViewById(R.id.image_delete);
        // The tag is rewritten on every bind because a reused row may now show a different
        // position than when it was made.
        itemHolder.img.setTag(position);
        itemHolder.img.setOnClickListener(listener);
        //then set the ItemHolder into the tag of the row
        newProductBin.setTag(itemHolder);

        rowHolder = new Holder();
        //set click listener etc
        rowHolder.layout = (LinearLayout) newProductBin.findViewById(R.id.layout_product_bin);
        // The row layout carries the same position tag as the image, so the shared listener reads
        // the position the same way whichever view was clicked.
        rowHolder.layout.setTag(position);
        rowHolder.layout.setOnClickListener(listener);

        LinearLayout profileLayout = (LinearLayout) newProductBin.findViewById(R.id.layout_product_bin_row);
        return newProductBin;
    }

    class Holder
    {
        LinearLayout layout;
    }
    class ItemHolder
    {
        ImageView img;
    }
}
