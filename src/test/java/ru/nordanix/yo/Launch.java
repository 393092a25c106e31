/*
 * Drives one full run under Robolectric. It starts StubServer, builds MainActivity through its
 * lifecycle, answers sign-in through SignInStub, then polls until the offer list and the stored
 * texts are filled before printing what the screen holds. It reuses PrimaryFragmentTest's
 * waitUntil and dialogTitles and reads the same stored keys the app writes. The server is stopped
 * in finally, so a failed wait does not leave it running.
 */
package ru.nordanix.yo;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.nordanix.yo.stub.SignInStub;
import ru.nordanix.yo.stub.StubServer;

/**
 * The start command (see README): starts the app under Robolectric against the stand-in server,
 * goes past the first-run promo, signs in as -Demail and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void start() throws Exception
    {
        String email = System.getProperty("email", "anna@example.com");
        StubServer server = StubServer.start();
        try
        {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            // getNextStartedActivity pops the intent, so printing it also consumes it; on a first
            // run this is the promo screen.
            System.out.println("First run opens: " + shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
            // After the promo, the resume is what starts the sign-in activity that signIn then
            // answers.
            controller.pause().resume();
            SignInStub.signIn(activity, email);

            MyStorage storage = new MyStorage();
            storage.init(RuntimeEnvironment.getApplication());
            ListView list = activity.findViewById(R.id.listView);
            // A count above 2 means at least one offer sits between the header and footer rows.
            PrimaryFragmentTest.waitUntil("the signed-in main screen", () -> list.getCount() > 2 && !storage.getProperty("_promocode").isEmpty()
                    && !storage.getProperty("text_promo").isEmpty());

            System.out.println("Signed in as " + email + ", id_user " + storage.getPropertyInt("id_user"));
            System.out.println("Action bar: " + activity.getSupportActionBar().getTitle() + " | " + activity.getSupportActionBar().getSubtitle());
            System.out.println("Header: " + text(activity, R.id.txtPromo) + " | " + text(activity, R.id.txtPromocode));
            System.out.println("Balance: " + text(activity, R.id.textBalance) + ", referral balance: " + text(activity, R.id.textBalanceRef)
                    + ", paid: " + text(activity, R.id.textPaid));
            // Positions 1 to count - 2 skip the header at 0 and the footer at the last position.
            for (int position = 1; position < list.getCount() - 1; position++)
            {
                System.out.println("Offer: " + ((DataModelOffers) list.getItemAtPosition(position)).getMeta_name());
            }
            // The footer holds the FAQ text, so getView at the last position returns the footer
            // view itself.
            TextView faq = list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.txtFaq);
            System.out.println("FAQ: " + faq.getText());
            System.out.println("Dialogs: " + PrimaryFragmentTest.dialogTitles());
        }
        finally
        {
            server.stop();
        }
    }

    private static CharSequence text(MainActivity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
