/*
 * Exercises the main screen under Robolectric against a fresh StubServer per test. The storage
 * field opens the same preferences file the app uses, so a test can seed state before launch and
 * read what the app stored afterwards. Requests run on AsyncTask's serial executor, while views
 * change only when the main looper runs, so tests mix waitUntil polling with looper idling and
 * settle. Every test except promoOpensOnFirstRunOnly sets promo_time first, skipping the first-run
 * promo. signIn then answers the sign-in intent and waits for the offer list to fill.
 */
package ru.nordanix.yo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ru.nordanix.yo.stub.SignInStub;
import ru.nordanix.yo.stub.StubServer;

/** What the main screen does, through PrimaryFragment as MainActivity hosts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PrimaryFragmentTest
{
    private StubServer server;
    /**
     * Init on the application context points this at the app's own preferences file.
     */
    private final MyStorage storage = new MyStorage();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception
    {
        server = StubServer.start();
        storage.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws InterruptedException
    {
        // Lets requests still in flight finish against this test's server before it stops.
        settle();
        // Null when the test has already stopped the server itself.
        if (server != null)
        {
            server.stop();
        }
    }

    /** Idles the main looper until the condition holds, while the app's background work goes on. */
    static void waitUntil(String what, BooleanSupplier done) throws InterruptedException
    {
        // 500 rounds with a 20 ms sleep give a limit of about 10 seconds, plus the time spent
        // idling.
        for (int i = 0; i < 500; i++)
        {
            // Running pending main-thread messages each round lets posted results reach the views
            // before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
            {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits for the app's queued tasks to run in the background; their results still wait on the main looper. */
    private static void awaitQueuedTasks() throws InterruptedException
    {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in submission order, so this marker runs
        // only after every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Fails the test if the queue has not drained within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Waits for the app's queued tasks, and the tasks that their results start, to finish. */
    private static void settle() throws InterruptedException
    {
        // Each round drains the executor and then the looper. Handling a result on the looper can
        // queue a new task, so three rounds cover chains up to three deep.
        for (int round = 0; round < 3; round++)
        {
            awaitQueuedTasks();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The titles of the support alert dialogs shown so far. */
    static List<String> dialogTitles()
    {
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            // Dialogs without an AppCompat alert title give null and are skipped. Dismissed
            // dialogs stay in ShadowDialog's list, hence the isShowing check.
            TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            if (title != null && dialog.isShowing())
            {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** Starts the app as the launcher does, and waits for the texts and the app info to arrive. */
    private void launch() throws InterruptedException
    {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // A non-empty promocode label shows that the header was filled, not only that the texts
        // were stored.
        waitUntil("texts and app info", () -> !storage.getProperty("_txtFaq").isEmpty() && !storage.getProperty("text_promo").isEmpty()
                && text(activity.findViewById(R.id.txtPromocode)).length() > 0);
    }

    /** Past the first-run promo, signs in as a user of the server's data and waits for the user's offers and texts. */
    private void signIn(String email) throws Exception
    {
        // Any non-zero time counts as the promo already shown, since the getter gives 0 for a key
        // never set, so launch does not start PromoActivity.
        storage.addPropertyLong("promo_time", 1);
        launch();
        SignInStub.signIn(activity, email);
        String code = server.user(email).getString("promocode");
        // Six rows are the header, four offers and the footer. startsWith allows the stored
        // promocode text to carry more after the code.
        waitUntil("the user's offers and texts", () -> list().getCount() == 6 && storage.getProperty("_promocode").startsWith(code));
        // Each call pops one started intent. Draining them keeps later started() and tapOffer
        // checks from seeing the sign-in screen.
        while (started() != null)
        {
            // forgets the sign-in screen that was started
        }
    }

    private ListView list()
    {
        return activity.findViewById(R.id.listView);
    }

    private static String text(View view)
    {
        return ((TextView) view).getText().toString();
    }

    private String started()
    {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // An intent without a component, such as one viewing a web address, is reported by its
        // data string.
        return intent == null ? null : intent.getComponent() == null ? intent.getDataString() : intent.getComponent().getClassName();
    }

    private Intent tapOffer(int position)
    {
        ListView list = list();
        list.setSelection(position); // scrolls to the row, which the list lays out at the next frame
        // Advancing the clock 100 ms lets that frame run, so the row exists as a child view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // getChildAt takes an index among the visible rows only: position 4 with first visible
        // position 2 is child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the tap started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent)
    {
        // setup runs create, start, resume and makes the activity visible, so its content exists
        // on return.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String content(Activity screen)
    {
        // The screens opened here set a single TextView as content, which becomes the first child
        // of android.R.id.content.
        return text(((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void mainScreenShowsHeaderFooterAndTexts() throws Exception
    {
        storage.addPropertyLong("promo_time", 1);
        launch();

        ListView list = list();
        // One header and one footer, so offers sit at positions 1 to count - 2.
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(1, list.getFooterViewsCount());
        assertEquals("Кешбэк за установку приложений", text(activity.findViewById(R.id.txtPromo)));
        assertEquals("Есть промокод? Введите его:", text(activity.findViewById(R.id.txtPromocode)));
        TextView faq = list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.txtFaq);
        assertEquals("Как получить кешбэк: установите приложение и откройте его.", faq.getText().toString());
        // A typeface other than the default shows that the app set its own font on the FAQ text.
        assertNotEquals(Typeface.DEFAULT, faq.getTypeface());
        assertEquals("Станьте <b>партнёром</b> сервиса", storage.getProperty("_txtPartnersText"));
        // Without a raised current_version_android on the server, no update dialog appears;
        // compare appInfoOffersANewerVersion.
        assertFalse(dialogTitles().contains("Обновление!"));
    }

    @Test
    public void promoOpensOnFirstRunOnly() throws Exception
    {
        launch();
        // Without promo_time, the first launch opens the promo and records a non-zero time.
        assertEquals(PromoActivity.class.getName(), started());
        assertTrue(storage.getPropertyLong("promo_time") > 0);

        // The next resume starts sign-in instead of the promo, and starts nothing else.
        controller.pause().resume();
        assertEquals(SignInHubActivity.class.getName(), started());
        assertNull(started());
    }

    @Test
    public void signInStoresTheServersUserAndCancelOffersADialog() throws Exception
    {
        storage.addPropertyLong("promo_time", 1);
        launch();
        SignInStub.cancel(activity);
        controller.pause().resume();
        // After a cancelled sign-in, no user id is stored and the resume does not start sign-in
        // again; a dialog asks instead.
        assertEquals(0, storage.getPropertyInt("id_user"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(List.of("Войдите"), dialogTitles());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the positive button's handler, which starts the sign-in that signIn then
        // answers.
        shadowOf(Looper.getMainLooper()).idle();
        SignInStub.signIn(activity, "vera@example.com");
        waitUntil("the signed-in user", () -> !storage.getProperty("token").isEmpty());
        // 3 is the id the server's data gives this account.
        assertEquals(3, storage.getPropertyInt("id_user"));
        assertEquals(server.user("vera@example.com").getString("token"), storage.getProperty("token"));
    }

    @Test
    public void userLoadShowsAndStoresBalances() throws Exception
    {
        signIn("anna@example.com");
        assertEquals("125", text(activity.findViewById(R.id.textBalance)));
        assertEquals("15", text(activity.findViewById(R.id.textBalanceRef)));
        assertEquals("100", text(activity.findViewById(R.id.textPaid)));
        // The stored balance is what MainActivity.updateUIBalance copies into the action bar
        // subtitle.
        assertEquals("125", storage.getProperty("_user_balance"));
        assertEquals("125", activity.getSupportActionBar().getSubtitle());

        // a signed-in start that the user leaves before the user and texts arrive
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        // Settling lets the destroyed activity's requests finish inside this test, which fails if
        // their late results throw.
        settle();
    }

    @Test
    public void userLoadToastsAStaleTokenAndNoServer() throws Exception
    {
        storage.addPropertyLong("promo_time", 1);
        // A stored user whose token the server does not accept. The answer lacks "info", and the
        // app reports that JSON error as a toast.
        storage.addPropertyInt("id_user", 1);
        storage.addProperty("token", "stale");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil("the parsing error", () -> ShadowToast.showedToast("Json parsing error: No value for info"));

        // With the server gone, the reload on resume fails to connect and shows its own toast.
        server.stop();
        server = null;
        controller.pause().resume();
        waitUntil("the connection error", () -> ShadowToast.showedToast("Ошибка соединения"));
    }

    @Test
    public void offersAreListed() throws Exception
    {
        signIn("anna@example.com");
        ListView list = list();
        List<String> names = new ArrayList<>();
        for (int position = 1; position < list.getCount() - 1; position++)
        {
            names.add(((DataModelOffers) list.getItemAtPosition(position)).getMeta_name());
            assertEquals(names.get(position - 1), text(list.getAdapter().getView(position, null, list).findViewById(R.id.meta_name)));
        }
        assertEquals(List.of("Пригласите друзей", "Станьте партнёром", "Погода Плюс", "Музыка Онлайн"), names);

        server.stop();
        server = null;
        // Reloads the offers while the server is stopped, so the request fails.
        activity.primaryFragment.loadOffers();
        awaitQueuedTasks();
        assertEquals(6, list.getAdapter().getCount()); // the rows change only when the result reaches the main thread
        // Two rows left means only the header and footer: the failed load emptied the offers.
        waitUntil("the emptied list", () -> list.getCount() == 2);
    }

    @Test
    public void tappingOffersOpensTheirScreens() throws Exception
    {
        signIn("anna@example.com");

        // Position 3 is the third data row, index 2, which OfferActivity maps back by subtracting
        // the header.
        Intent offer = tapOffer(3);
        assertEquals(OfferActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals(3, offer.getIntExtra("position", 0));
        assertEquals("Погода Плюс", content(open(OfferActivity.class, offer)));
        // reduce keeps the later item of each pair, so this yields the last event hit the tracker
        // recorded.
        Map<String, String> hit = ((AnalyticsApplication) activity.getApplication()).getDefaultTracker().getHits().stream()
                .filter(h -> "event".equals(h.get("type"))).reduce((a, b) -> b).get();
        assertEquals("Показать оффер Погода Плюс", hit.get("category"));

        // Positions 1 and 2 open the friends and partners screens rather than OfferActivity.
        assertTrue(content(open(FriendsActivity.class, tapOffer(1))).contains("ANNA25"));
        PartnersActivity partners = open(PartnersActivity.class, tapOffer(2));
        assertEquals("Партнёры", partners.getTitle());
        // Html.fromHtml renders the bold tag, so the shown text has no markup.
        assertEquals("Станьте партнёром сервиса", content(partners));
    }

    @Test
    public void installedAppOfferShowsSnackbarButAdsOpen() throws Exception
    {
        signIn("anna@example.com");
        // Stores status 3 under the keys for 3 and 4 before tapping those positions.
        storage.addPropertyInt("status_offer_3", 3);
        storage.addPropertyInt("status_offer_4", 3);

        // This tap starts nothing and shows a snackbar, while position 4 still opens OfferActivity
        // despite the same stored status.
        assertNull(tapOffer(3));
        assertEquals("Вы уже установили это приложение ранее :)",
                text(activity.findViewById(android.support.design.R.id.snackbar_text)));
        assertEquals(OfferActivity.class.getName(), tapOffer(4).getComponent().getClassName());
    }

    private void enterPromocode(String code) throws InterruptedException
    {
        // Resetting the toast record makes the wait below end on this code's answer, not on an
        // earlier toast.
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.promocode)).setText(code);
        activity.findViewById(R.id.btnPromocode).performClick();
        waitUntil("the promocode's answer", () -> ShadowToast.shownToastCount() > 0);
    }

    @Test
    public void promocodeIsCheckedByTheServer() throws Exception
    {
        signIn("boris@example.com");
        View panel = activity.findViewById(R.id.layoutPromocode);

        enterPromocode("ab");
        assertEquals("Слишком короткий промокод.", ShadowToast.getTextOfLatestToast());

        enterPromocode("NOPE1");
        assertEquals("Такого промокода нет", ShadowToast.getTextOfLatestToast());
        // A rejected code leaves the promocode panel shown.
        assertEquals(View.VISIBLE, panel.getVisibility());

        enterPromocode("ANNA25");
        assertEquals("Промокод принят", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, panel.getVisibility());
        // Accepting the code sets this user's id_partner to 1 on the server.
        assertEquals(1, server.user("boris@example.com").getInt("id_partner"));
    }

    @Test
    public void hiddenPromocodePanelStaysHidden() throws Exception
    {
        storage.addPropertyLong("promo_time", 1);
        launch();
        // Declining hides the panel, and the relaunch below shows the choice is stored.
        activity.findViewById(R.id.btnPromocodeNo).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.layoutPromocode).getVisibility());

        // Destroying and relaunching builds a fresh activity that must read the saved choice back.
        controller.pause().stop().destroy();
        launch();
        assertEquals(View.GONE, activity.findViewById(R.id.layoutPromocode).getVisibility());
    }

    @Test
    public void infoButtonOpensPromo() throws Exception
    {
        storage.addPropertyLong("promo_time", 1);
        launch();
        ListView list = list();
        list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.btnInfo).performClick();
        Intent promo = shadowOf(activity).getNextStartedActivity();
        assertEquals(PromoActivity.class.getName(), promo.getComponent().getClassName());
        assertEquals("Как это работает: выбирайте предложения и получайте деньги", content(open(PromoActivity.class, promo)));
    }

    @Test
    public void refreshAndHostsLoadUserReloadTheBalance() throws Exception
    {
        signIn("anna@example.com");
        TextView balance = activity.findViewById(R.id.textBalance);

        server.user("anna@example.com").put("balance", "130");
        // Both refresh and a direct loadUser request the user again and update the balance view.
        activity.primaryFragment.onRefresh();
        waitUntil("the refreshed balance", () -> "130".equals(text(balance)));

        server.user("anna@example.com").put("balance", "140");
        activity.primaryFragment.loadUser();
        waitUntil("the reloaded balance", () -> "140".equals(text(balance)));

        // exitApp finishes the hosting activity.
        activity.primaryFragment.exitApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushRegistrationSendsTheStoredToken() throws Exception
    {
        storage.addProperty("push_token", "push-token-1");
        signIn("anna@example.com");
        // optString gives "" until the app has sent the stored push token as device_id.
        waitUntil("the push registration", () -> "push-token-1".equals(server.user("anna@example.com").optString("device_id")));
    }

    @Test
    public void rateDialogAfterPurchaseOncePerDay() throws Exception
    {
        signIn("anna@example.com");
        // The signed-in start shows one dialog, and the refresh below does not add a second.
        assertEquals(List.of("Привет :)"), dialogTitles());

        activity.primaryFragment.onRefresh();
        settle();
        assertEquals(List.of("Привет :)"), dialogTitles());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting stores rate "1" and opens the app's store page by its web address.
        assertEquals("1", storage.getProperty("rate"));
        assertEquals("https://play.google.com/store/apps/details?id=ru.nordanix.yo", started());
    }

    @Test
    public void appInfoOffersANewerVersion() throws Exception
    {
        // Raising the server's current version to 2 makes launch show the update dialog.
        server.texts().put("current_version_android", "2");
        storage.addPropertyLong("promo_time", 1);
        launch();
        waitUntil("the update dialog", () -> dialogTitles().contains("Обновление!"));
    }
}
