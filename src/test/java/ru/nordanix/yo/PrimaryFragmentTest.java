package ru.nordanix.yo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import ru.nordanix.yo.stub.SignInStub;
import ru.nordanix.yo.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PrimaryFragmentTest
{
    private StubServer server;
    private final MyStorage storage = new MyStorage();

    @Before
    public void setUp() throws Exception
    {
        server = StubServer.start();
        storage.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    static void waitUntil(String what, BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 500; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
            {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    @Test
    public void signInShowsBalancesAndOffers() throws Exception
    {
        storage.addPropertyLong("promo_time", 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        SignInStub.signIn(activity, "anna@example.com");
        TextView balance = activity.findViewById(R.id.textBalance);
        ListView list = activity.findViewById(R.id.listView);
        waitUntil("balance and offers", () -> "125".equals(balance.getText().toString()) && list.getCount() == 6);
        assertEquals(1, storage.getPropertyInt("id_user"));
    }
}
