package ru.nordanix.yo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/** The launcher: shows the main screen, PrimaryFragment, and the balance in its action bar. */
public class MainActivity extends AppCompatActivity
{
    MyStorage Storage = new MyStorage();
    PrimaryFragment primaryFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Storage.init(this);

        primaryFragment = (PrimaryFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (primaryFragment == null)
        {
            primaryFragment = new PrimaryFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, primaryFragment).commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The fragment's view exists once the activity has started: check the app info and updates
        primaryFragment.loadInfo();
    }

    public void updateUIBalance()
    {
        getSupportActionBar().setSubtitle(Storage.getProperty("_user_balance"));
    }
}
