package ru.nordanix.yo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/** Inviting friends: the server's friend text and the user's own promocode. */
public class FriendsActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MyStorage Storage = new MyStorage();
        Storage.init(this);
        PromoActivity.showHtml(this, Storage.getProperty("_friend") + "<br><br>" + Storage.getProperty("_promocode"));
    }
}
