package ru.nordanix.yo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/** The partners' screen: its title and text from the server's texts. */
public class PartnersActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MyStorage Storage = new MyStorage();
        Storage.init(this);
        setTitle(Storage.getProperty("_txtPartnersTitle"));
        PromoActivity.showHtml(this, Storage.getProperty("_txtPartnersText"));
    }
}
