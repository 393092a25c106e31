package ru.nordanix.yo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/** The promo instructions, as the server's app info gave them. */
public class PromoActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MyStorage Storage = new MyStorage();
        Storage.init(this);
        showHtml(this, Storage.getProperty("text_promo"));
    }

    /** Shows the HTML text as the activity's content. */
    static void showHtml(AppCompatActivity activity, String html)
    {
        TextView text = new TextView(activity);
        text.setText(Html.fromHtml(html));
        text.setMovementMethod(LinkMovementMethod.getInstance());
        activity.setContentView(text);
    }
}
