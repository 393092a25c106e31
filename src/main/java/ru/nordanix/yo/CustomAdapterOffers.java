/*
 * Turns a list of offers into rows of the offer layout, putting each offer's name in the row's
 * text view and reusing row views the list recycles.
 */
package ru.nordanix.yo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/** The rows of the offer list: each offer's name. */
public class CustomAdapterOffers extends ArrayAdapter<DataModelOffers>
{
    public CustomAdapterOffers(ArrayList<DataModelOffers> data, Context context)
    {
        super(context, R.layout.list_layout_offers, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Inflates only when the list hands back no recycled row; passing false for attachToRoot
        // leaves adding the row to the list itself.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_layout_offers, parent, false);
        }
        TextView name = convertView.findViewById(R.id.meta_name);
        name.setText(getItem(position).getMeta_name());
        return convertView;
    }
}
