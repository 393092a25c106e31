/*
 * Sends a GET request and reads the whole response body as UTF-8 text, one line at a time.
 */
package ru.nordanix.yo;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/** Makes GET requests to the server. */
public class HttpHandler
{
    private static final String TAG = "HttpHandler";

    /** Returns the response body, or null when the request fails. */
    public String makeServiceCall(String url)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            // For an error status, getInputStream throws, and the catch below turns that into
            // null; try-with-resources closes the reader on every path.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")))
            {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // readLine strips line endings, so each line gets a newline back: "a\nb" is
                    // returned as "a\nb\n", and an empty body gives "".
                    sb.append(line).append('\n');
                }
                return sb.toString();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Request failed: " + e);
            return null;
        }
    }
}
