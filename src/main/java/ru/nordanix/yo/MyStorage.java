/*
 * Wraps one private SharedPreferences file named "storage" with typed put and get helpers. init
 * must run before any other call, because preferences stays null until then.
 */
package ru.nordanix.yo;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings and cached server data, kept in SharedPreferences so they last across starts. */
public class MyStorage
{
    private SharedPreferences preferences;

    public void init(Context context)
    {
        preferences = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
    }

    public void addProperty(String key, String value)
    {
        // apply writes to disk in the background, but getters see the new value at once.
        preferences.edit().putString(key, value).apply();
    }

    public String getProperty(String key)
    {
        // A key that was never stored reads as "" here and as 0 from the int and long getters.
        return preferences.getString(key, "");
    }

    public void addPropertyInt(String key, int value)
    {
        preferences.edit().putInt(key, value).apply();
    }

    public int getPropertyInt(String key)
    {
        return preferences.getInt(key, 0);
    }

    public void addPropertyLong(String key, long value)
    {
        preferences.edit().putLong(key, value).apply();
    }

    public long getPropertyLong(String key)
    {
        return preferences.getLong(key, 0);
    }
}
