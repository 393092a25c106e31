/*
 * Shows the name of one offer, picked by list position out of a serialized offer list passed in
 * the intent.
 */
package ru.nordanix.yo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.util.ArrayList;

/** The tapped offer; its position counts the list's header row. */
public class OfferActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ArrayList<DataModelOffers> dataModels = (ArrayList<DataModelOffers>) getIntent().getSerializableExtra("dataModels");
        // Position 0 is the header row, so position 3 maps to index 2; a missing extra defaults to
        // 1, which is the first offer.
        DataModelOffers offer = dataModels.get(getIntent().getIntExtra("position", 1) - 1);
        TextView name = new TextView(this);
        name.setText(offer.getMeta_name());
        setContentView(name);
    }
}
