/*
 * Fragment that shows the logged-in user's balances and a list of offers, framed by a header with
 * the promo code entry and a footer with help text, and runs Google sign-in when no user id is
 * stored. Server data arrives through AsyncTasks or plain threads. Their background parts fill
 * fields and the MyStorage key-value store, and their UI-thread parts repaint views from that
 * store. User id, token and email are static, so every instance shares them, and LoadPreferences
 * reloads them from MyStorage on create, resume and refresh. A successful login chains
 * MyGoogleAuth into MyLoadUser, whose completion repaints user info, reloads offers and reloads
 * texts.
 */
package ru.nordanix.yo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.CircularProgressButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives pull-to-refresh through onRefresh and failed Google API connections through
 * onConnectionFailed, which ignores them.
 */
public class PrimaryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        GoogleApiClient.OnConnectionFailedListener
{

    private static final String TAG = "LOG1";
    /**
     * Request code sent with the sign-in intent; onActivityResult handles only results that carry
     * it.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * Built in onCreateView with auto-management bound to the host activity, and released in
     * onStop.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Progress dialog shown by MyPromocode while a code is checked; MyGoogleAuth uses its own
     * dialog of the same name instead.
     */
    private ProgressDialog pDialog;
    private TextView mStatusTextView;
    private ProgressDialog mProgressDialog;
    private static final String EMAIL_SCOPE = "https://www.googleapis.com/auth/userinfo.email";
    private static final String G_PLUS_SCOPE = "oauth2:https://www.googleapis.com/auth/plus.me";
    private static final String USERINFO_SCOPE = "https://www.googleapis.com/auth/userinfo.profile";
    /**
     * Joins the three scope strings with single spaces.
     */
    private static final String SCOPES = G_PLUS_SCOPE + " " + USERINFO_SCOPE + " " + EMAIL_SCOPE;

    private Tracker mTracker;

    /**
     * Static, so the adapter built by the latest onCreateView is shared by every instance;
     * MyLoadOffers notifies it after refilling dataModels.
     */
    private static CustomAdapterOffers adapter;
    /**
     * ID token from the last successful Google sign-in, which MyGoogleAuth sends to the server.
     */
    private static String tokenGoogle = "";
    /**
     * Server user id. Zero means no one is logged in, which turns on the sign-in prompts in
     * onResume and skips user loading elsewhere.
     */
    private static int id_user = 0;
    private static int id_partner = 0;
    /**
     * Last code typed in the promo field; MyPromocode reads it on its background thread.
     */
    private static String promocode = "";
    private static String email = "";
    private static String pass = "";
    /**
     * Session token from the server, sent together with id_user on user, offer and promo requests.
     */
    private static String token = "";
    /**
     * Device id reported by the server for this user; showUserInfo registers for push while it is
     * shorter than 30 characters.
     */
    private static String device_id = "";
    /**
     * Time in seconds of the last rate-app prompt, read from and written to the rate_time key.
     */
    public long iShows;


    View view, header, menu;
    TextView txtPromo, txtFaq, txtPromocode, text_cashback, text_faq, text_text, text_text_promo, textBalance, textBalanceRef, textPaid, textWait;
    Button btnPromocodeNo, btnInfo, btnCashbackTutorial;
    LinearLayout layoutPromocode;
    /**
     * Filled by sendInfoRequest from the single item of the app info response.
     */
    String info_cashback = "", info_cashback_old = "", info_text = "", info_text_promo = "", info_text_faq = "";
    ListView listView;
    SwipeRefreshLayout swipeRefreshLayout;
    NavigationView navigationView;
    /**
     * Offers backing the adapter. Because the header takes list position 0, list position p maps
     * to index p - 1 here.
     */
    ArrayList<DataModelOffers> dataModels;
    EditText inputPromocode;
    int idUser;
    /**
     * Key-value store for the session, cached user figures and server texts; onCreateView calls
     * its init with the context before anything reads it.
     */
    MyStorage Storage = new MyStorage();
    LinearLayout layout_nav;
    String infoUser_name_last;

    /**
     * App version number sent with the info request and stored under the version key.
     */
    int iVersion = 1;
    /**
     * Compared as an integer with the server's current version in checkUpdate, and as text with
     * the stored rate key in showRateDialog.
     */
    String sVersion = "1";
    /**
     * Latest version reported by the server. It stays 0 until sendInfoRequest fills it, so until
     * then checkUpdate finds nothing newer.
     */
    String sCurrentVersion = "0";
    /**
     * Browser-only settings read from the app info response.
     */
    int iOnlyBrowser = 0;
    String sOnlyBrowserTitle = "";
    String sOnlyBrowserYes = "";
    String sOnlyBrowserNo = "";
    String sOnlyBrowserText = "";

    /**
     * Set once a user response has been fully parsed.
     */
    Boolean isWorked = false;

    /**
     * super_cashback value from the app info response.
     */
    int info_super = 0;

    View vTopPromocode;

    /**
     * True once the promo screen has been shown before. onResume asks for sign-in only when this
     * is set, so a first launch shows the promo screen and no login.
     */
    Boolean boolLoginPromo = false;
    /**
     * Set when a sign-in result comes back. After that, onResume shows the sign-in-or-exit dialog
     * instead of launching sign-in directly.
     */
    Boolean isLoginShow = false;
    /**
     * Set when Google sign-in succeeds. While it stays false after a returned sign-in, onResume
     * keeps offering the dialog.
     */
    Boolean isLoginAttemp = false;

    /**
     * Raw body and parsed object of the last app info response.
     */
    String resultInfo = null;
    JSONObject jObjInfo = null;

    /**
     * Raw body and parsed object of the last user response read by sendUserRequest.
     */
    String resultUser = null;
    JSONObject jObjUser = null;

    /**
     * User figures copied from the info object of a user response; showUserInfo overwrites the
     * balance fields with the values cached in MyStorage.
     */
    String infoUser_name_first = "", infoUser_balance = "0", infoUser_balance_hold = "0", infoUser_balance_ref = "0";
    /**
     * showRateDialog parses infoUser_count_buy as an integer, so it starts as 0 until a user
     * response replaces it.
     */
    String infoUser_count_buy = "0", infoUser_count_pay = "0", infoUser_count_pay_money = "0";

    CircularProgressButton circularButton1;
    
    /**
     * Builds the list with its header and footer, wires the click handlers, sets up sign-in and
     * analytics, then starts the text download and paints cached user figures. Storage.init and
     * LoadPreferences come first because the later steps read MyStorage and the static session
     * fields.
     */
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.content_main_old, null);

        Storage.init(getContext());

        LoadPreferences();

        listView = view.findViewById(R.id.listView);

        final View vTop = inflater.inflate(R.layout.top_balance, null);
        txtPromo = vTop.findViewById(R.id.txtPromo);
        txtPromocode = vTop.findViewById(R.id.txtPromocode);

        final View vBottom = inflater.inflate(R.layout.faq_cashback, null);
        txtFaq = vBottom.findViewById(R.id.txtFaq);
        btnInfo = vBottom.findViewById(R.id.btnInfo);

        final View vBottomFriend = inflater.inflate(R.layout.list_layout_offers, null);

        // Header and footer are added before setAdapter. With N offers, position 0 is the header,
        // positions 1 to N are offers, and N + 1 is the footer.
        listView.addHeaderView(vTop, null, true);
        listView.addFooterView(vBottom, null, true);

        dataModels = new ArrayList<>();

        LinearLayout layerItem = vBottomFriend.findViewById(R.id.layerItem);
        layerItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d(TAG, "Click friends");

                Intent i = new Intent(getContext(), FriendsActivity.class);
                startActivity(i);

            }
        });

        // The adapter is built on the same dataModels list that MyLoadOffers later clears and
        // refills in place.
        adapter = new CustomAdapterOffers(dataModels,getContext());

        listView.setAdapter(adapter);

        // Decides what a tapped offer opens: a snackbar, the friends or partners screen, or the
        // offer screen.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Header and footer rows have no offer behind them
                if (position < 1 || position > dataModels.size()) {
                    return;
                }

                // Example with 3 offers: position 1 reads index 0 and position 3 reads index 2,
                // while positions 0 and 4 were turned away just above.
                DataModelOffers dataModel= dataModels.get(position-1);

                Log.d(TAG, "Click");

                // Status for each offer is stored under a key built from the offer id.
                String sKeyCurrent = "status_offer_" + dataModel.getId_offer();

                // Status 3 on an offer with is_ads equal to 0 blocks reopening with a snackbar.
                // Offers with any other is_ads value skip this check.
                if(Storage.getPropertyInt(sKeyCurrent) == 3 && dataModel.getIs_ads() == 0)
                {
                    Snackbar.make(view, "Вы уже установили это приложение ранее :)", Snackbar.LENGTH_LONG)
                            .setAction("No action", null).show();

                } else {

                    // Two meta ids, compared case-insensitively, route to dedicated screens; any
                    // other value is handled as an ordinary offer.
                    if(dataModel.getMeta_id().equalsIgnoreCase("friends")) {
                        Intent i = new Intent(getContext(), FriendsActivity.class);
                        startActivity(i);

                    } else if(dataModel.getMeta_id().equalsIgnoreCase("partners")) {
                        Intent i = new Intent(getContext(), PartnersActivity.class);
                        startActivity(i);

                    } else {

                        // mTracker is assigned further down in onCreateView. That works because
                        // the listener reads it only when a row is tapped, after the view exists.
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Показать оффер " + dataModel.getMeta_name())
                                .setAction("Нажал")
                                .build());

                        // Passes the whole list and the raw list position. That position counts
                        // the header, so it is one more than the offer's index in dataModels.
                        Intent i = new Intent(getContext(), OfferActivity.class);
                        i.putExtra("dataModels",dataModels);
                        i.putExtra("position",position);
                        startActivity(i);
                    }

                }
            }
        });

        // Asks for the email and an ID token issued for the server client id, so
        // handleSignInResult has a token to send to the server.
        GoogleSignInOptions gso = new GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getResources().getString(R.string.server_client_id))
                .build();

        // enableAutoManage ties connecting and disconnecting to the host activity's lifecycle and
        // reports failures to onConnectionFailed; onStop undoes it.
        mGoogleApiClient = new GoogleApiClient.Builder(getContext())
            .enableAutoManage(getActivity() /* FragmentActivity */, this /* OnConnectionFailedListener */)
            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
            .build();


        // The application object must be an AnalyticsApplication, or the cast throws.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();

        mTracker = application.getDefaultTracker();
        // Records a screen view for this screen each time the view is created.
        mTracker.setScreenName("Главная страница");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        text_text = view.findViewById(R.id.text);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        // Pull-to-refresh calls onRefresh; the spinner is stopped in showUserInfo.
        swipeRefreshLayout.setOnRefreshListener(this);

        text_cashback = view.findViewById(R.id.text_cashback);
        text_faq = view.findViewById(R.id.txtFaq);
        text_text_promo = view.findViewById(R.id.text_promo);

        textBalance = view.findViewById(R.id.textBalance);
        textBalanceRef = view.findViewById(R.id.textBalanceRef);
        textPaid = view.findViewById(R.id.textPaid);

        inputPromocode = vTop.findViewById(R.id.promocode);
        btnPromocodeNo = vTop.findViewById(R.id.btnPromocodeNo);
        layoutPromocode = vTop.findViewById(R.id.layoutPromocode);

        Button btnPromocode = vTop.findViewById(R.id.btnPromocode);
        // Submits the typed code and rejects anything under 3 characters locally. For example,
        // 'ab' shows a toast, while 'abc' starts MyPromocode.
        btnPromocode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                promocode = inputPromocode.getText().toString();

                if(promocode.length() < 3)
                {

                    Toast.makeText(getContext(), "Слишком короткий промокод.", Toast.LENGTH_LONG).show();

                } else {

                    new MyPromocode().execute();

                }

            }
        });


        // Hides the promo code block and saves the choice, so views created later start with it
        // hidden.
        btnPromocodeNo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                layoutPromocode.setVisibility(View.GONE);

                Storage.addPropertyInt("hide_layout_promocode", 1);
            }
        });

        // Logs a screen view for the instructions, then opens them.
        btnInfo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                mTracker.setScreenName("Инструкция промо");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());

                Intent iPromo = new Intent(getContext(), PromoActivity.class);
                startActivity(iPromo);
            }
        });

        // Restores the hidden state saved by btnPromocodeNo.
        if(Storage.getPropertyInt("hide_layout_promocode") == 1)
        {
            layoutPromocode.setVisibility(View.GONE);
        }

        Storage.addPropertyInt("version", iVersion);

        // Fetches texts in the background; the task's completion repaints header and footer
        // through showAppInfo.
        new MyGetTexts().execute();

        // When a user id is stored, paints the figures cached in MyStorage at once, before any
        // network reply.
        showUserInfo();

        return view;
    }



    /**
     * Shows the promo screen once and records when. promo_time holds the time of the first showing
     * in seconds, and a value below 1 is treated as not yet shown: it is stamped with the current
     * time, the promo activity starts, and boolLoginPromo stays false. On later calls
     * boolLoginPromo becomes true, which lets onResume ask for sign-in.
     */
    public void showPromoStart()
    {

        Log.d("LOG", "SHOW PROMO START");

        Long iShowsPromo = Storage.getPropertyLong("promo_time");

        Log.d("LOG", "iShowsPromo " + iShowsPromo);

        if(iShowsPromo < 1)
        {
            boolLoginPromo = false;

            iShowsPromo = System.currentTimeMillis()/1000;

            Storage.addPropertyLong("promo_time", iShowsPromo);

            Intent iPromo = new Intent(getContext(), PromoActivity.class);
            startActivity(iPromo);

        } else {
            boolLoginPromo = true;
        }

    }


    /**
     * Asks PackageManager for the info of the named package; a NameNotFoundException means it is
     * not installed.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getContext().getPackageManager();
        boolean app_installed = false;
        try
        {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            app_installed = false;
        }
        return app_installed ;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }


    /**
     * Reloads the session, handles the first-run promo and the sign-in prompts, then refreshes
     * user data when someone is logged in. Sign-in results reach onActivityResult before the
     * fragment resumes, so the flags checked here already reflect a returned sign-in.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        Log.d("LOG", "onResume FRAGMENT");

        LoadPreferences();

        Log.d("LOG", "email " + email);

        showPromoStart();

        // Login prompts appear only when no user is stored and the promo screen has been seen
        // once.
        if(id_user == 0 && boolLoginPromo)
        {
            // First time: launch Google sign-in directly.
            if(!isLoginShow)
            {
                showLoginActivity();

            } else {

                // A sign-in came back without success, so the user must either sign in or leave
                // the app.
                if(!isLoginAttemp)
                {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    builder.setTitle("Войдите");
                    builder.setMessage("Для заработка денег и работе в нашем приложении вам нужно войти через ваш Google аккаунт. ")
                            .setPositiveButton("Войти сейчас", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {

                                    showLoginActivity();

                                }
                            })
                            .setNegativeButton("Выход", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    exitApp();
                                }
                            });


                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }

            }

        }

        // Any stored user gets a fresh load; when it finishes, offers and texts are refreshed as
        // well.
        if(id_user != 0)
        {
            new MyLoadUser().execute();
        }

    }


    /**
     * Finishes the host activity, which ends this screen with it.
     */
    public void exitApp()
    {
        getActivity().finish();
    }


    /**
     * Started from the fragment so that the result returns to this fragment's onActivityResult
     * with RC_SIGN_IN.
     */
    public void showLoginActivity()
    {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }


    /**
     * Writes one string to the host activity's private preferences, a store separate from
     * MyStorage; commit writes it synchronously.
     */
    private void SavePreferences(String key, String value)
    {
        SharedPreferences sharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Copies the session from MyStorage into the static fields. It runs before each id_user check,
     * so that a login saved by MyGoogleAuth is picked up.
     */
    private void LoadPreferences()
    {
        id_user = Storage.getPropertyInt("id_user");
        token = Storage.getProperty("token");

        email = Storage.getProperty("email");
        pass = Storage.getProperty("pass");

        Log.d(TAG, "id_user " + id_user);
    }


    /**
     * Stops auto-management and disconnects the client set up in onCreateView.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        Log.d(TAG, "onStop");

        mGoogleApiClient.stopAutoManage(getActivity());
        mGoogleApiClient.disconnect();

    }

    /**
     * Runs sendInfoRequest on a new thread because that method does blocking network I/O; any
     * exception is logged and dropped.
     */
    public void loadInfo()
    {

        final Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    sendInfoRequest();

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.d("ERRORS", " " + e);
                }
            }
        };

        thread.start();

    }


    /**
     * Same as loadInfo but for sendUserRequest; the request is skipped when no user id is stored.
     */
    public void loadUser()
    {

        final Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    if(id_user > 0)
                    {
                        sendUserRequest();
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.d("ERRORS", " " + e);
                }
            }
        };

        thread.start();
    }


    /**
     * Blocking call that must run off the UI thread. It posts the app version, reads the whole
     * reply and parses it. Only a reply whose items array has exactly one entry is used: its
     * fields fill the info and browser fields and two MyStorage keys, then checkUpdate and
     * showAppInfo run on the UI thread. A missing field throws JSONException, which stops the
     * method before the UI step.
     */
    public void sendInfoRequest()
    {
        Log.d("LOG", "sendRequestLoginRegister TIGER");

        HttpClient httpclient = getNewHttpClient();

        HttpPost httppost = new HttpPost("https://server.example/app.php?&device=Android&v=" + iVersion);

        try {
            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);

            HttpEntity entity = response.getEntity();

            InputStream inputStream = entity.getContent();
            // json is UTF-8 by default
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            resultInfo = sb.toString();

            Log.d("LOG1" , "MyQuery: hello "+ resultInfo);

            try {
                // Invalid JSON leaves the method early with nothing updated.
                jObjInfo = new JSONObject(resultInfo);

            } catch (JSONException e) {
                Log.d("LOG1" , "ALICASHBACK Error parsing data " + e.toString());

                Log.d("LOG1", "ALICASHBACK Error converting result " + e.toString());
                return;
            }

            try {

                // Получаем массив из полученного ранее объекта jObjInfo
                JSONArray items = jObjInfo.getJSONArray("items");

                // A reply with zero items or with several items is ignored.
                if(items.length() == 1)
                {

                    // получение одного объекта из массива
                    JSONObject c = items.getJSONObject(0);

                    info_cashback = c.getString("cashback");
                    info_cashback_old = c.getString("cashback_old");
                    info_text = c.getString("text_html");
                    info_text_promo = c.getString("text_promo");
                    info_text_faq = c.getString("text_faq");

                    Log.d("LOG", "cashback " + info_cashback);

                    Storage.addProperty("text_promo", info_text_promo);

                    String info_text_promo_reg = c.getString("text_promo_reg");
                    Storage.addProperty("text_promo_reg", info_text_promo_reg);

                    iOnlyBrowser = c.getInt("only_browser");
                    sOnlyBrowserTitle = c.getString("only_browser_title");
                    sOnlyBrowserText = c.getString("only_browser_text");
                    sOnlyBrowserYes = c.getString("only_browser_yes");
                    sOnlyBrowserNo = c.getString("only_browser_no");

                    sCurrentVersion = c.getString("current_version_android");

                    info_super = c.getInt("super_cashback");

                    Log.d("LOG", "super_cashback " + info_super);


                    // Views may only be touched on the UI thread, so the update check and the text
                    // repaint are posted there.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            checkUpdate();

                            showAppInfo();


                        }
                    });

                }



            } catch (JSONException e) {
                e.printStackTrace();


                Log.d("LOG1", "Error converting result " + e.toString());

            }

        } catch (Exception e) {
            // Network and stream errors are logged and dropped.
            Log.d("LOG", "ALICASHBACK" + e.toString());
        }


        return;
    }


    /**
     * Builds an Apache HTTP client with a thread-safe connection manager, capped at 30 connections
     * in total and per route. If any step throws, a default client is returned instead, so callers
     * get a client either way.
     */
    public HttpClient getNewHttpClient() {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream and password creates an empty key store.
            trustStore.load(null, null);

            MySSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

            final SchemeRegistry schemeRegistry = new SchemeRegistry();
            // Plain sockets serve http on port 80, and the library's default SSL factory serves
            // https on 443.
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            HttpParams params = new BasicHttpParams();
            params.setParameter("http.conn-manager.max-total", 30);
            params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(30));
            // Turns off the expect-continue handshake, so a POST is sent without first waiting for
            // a 100 reply.
            params.setParameter("http.protocol.expect-continue", false);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            final ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

            return new DefaultHttpClient(cm, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }


    /**
     * Repaints header and footer from texts cached by MyGetTexts. Promo and FAQ texts are rendered
     * as HTML, the promo code label as plain text, and the FAQ gets the font from the pnr.ttf
     * asset. The font is loaded from the host activity's assets, so an activity must be attached.
     */
    public void showAppInfo()
    {
        txtPromo.setText(Html.fromHtml(Storage.getProperty("_txtPromo")));
        // LinkMovementMethod makes links inside the HTML respond to taps.
        txtPromo.setMovementMethod(LinkMovementMethod.getInstance());

        txtFaq.setText(Html.fromHtml(Storage.getProperty("_txtFaq")));
        txtFaq.setMovementMethod(LinkMovementMethod.getInstance());

        txtPromocode.setText(Storage.getProperty("_txtPromocode"));

        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "pnr.ttf");
        txtFaq.setTypeface(font);
    }

    /**
     * Reloads the session, then reloads the user when one is stored. MyLoadUser ends in
     * showUserInfo, which stops the refresh spinner.
     */
    @Override
    public void onRefresh()
    {
        LoadPreferences();

        if(id_user != 0)
        {
            Log.d("LOG", "Load user " + id_user);
            new MyLoadUser().execute();

        } else {

            Log.d("LOG", "User not logged " + id_user);

            infoUser_balance = "-";
            infoUser_balance_hold = "-";
            infoUser_count_pay_money = "-";

            showUserInfo();
        }

    }


    /**
     * Blocking user load started by loadUser. It uses the same read-and-parse steps as
     * sendInfoRequest, but asks for the user info with id_user and token. It copies the info
     * object into the user fields and MyStorage and sets device_id, id_partner and isWorked. It
     * then posts showUserInfo and loadOffers to the UI thread. A missing field stops it before the
     * UI step.
     */
    public void sendUserRequest()
    {
        Log.d("LOG", "sendRequestLoginRegister TIGER");

        HttpClient httpclient = getNewHttpClient();

        String url_post = "https://server.example/api.php?id_user=" + id_user + "&token=" + token + "&info&device=Android";

        Log.d("LOG1" , "Request user info, id_user " + id_user);

        HttpPost httppost = new HttpPost(url_post);

        try {

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);

            HttpEntity entity = response.getEntity();

            InputStream inputStream = entity.getContent();
            // json is UTF-8 by default
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            resultUser = sb.toString();

            Log.d("LOG1" , "resultUser Primary "+ resultUser);

            try {
                jObjUser = new JSONObject(resultUser);

            } catch (JSONException e) {
                Log.d("LOG1" , "ALICASHBACK Error parsing data " + e.toString());

                Log.d("LOG1", "ALICASHBACK Error converting result " + e.toString());
                return;
            }

            try {

                JSONObject c = jObjUser.getJSONObject("info");

                infoUser_name_first = c.getString("name_first");
                infoUser_name_last = c.getString("name_last");
                infoUser_balance = c.getString("balance");
                infoUser_balance_hold = c.getString("balance_hold");
                infoUser_balance_ref = c.getString("balance_ref");
                infoUser_count_buy = c.getString("count_buy");
                infoUser_count_pay = c.getString("count_pay");
                infoUser_count_pay_money = c.getString("count_pay_money");

                // Cached under underscore keys so that showUserInfo can paint them without a
                // network call.
                Storage.addProperty("_user_email", c.getString("email"));
                Storage.addProperty("_user_name_first", infoUser_name_first);
                Storage.addProperty("_user_balance", infoUser_balance);
                Storage.addProperty("_user_balance_ref", infoUser_balance_ref);
                Storage.addProperty("_user_count_pay_money", infoUser_count_pay_money);

                Storage.addPropertyInt("_user_purse_type", c.getInt("purse_type"));
                Storage.addProperty("_user_purse_wm", c.getString("purse_wm"));
                Storage.addProperty("_user_purse_qiwi", c.getString("purse_qiwi"));

                Storage.addProperty("_user_photo", c.getString("photo"));

                device_id = c.getString("device_id");

                id_partner = c.getInt("id_partner");
                Log.d("LOG1", "id_partner " + id_partner);

                // Set only after every field above was read without error.
                isWorked = true;

                Log.d("LOG", "infoUser_name_first " + infoUser_name_first);

                getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    showUserInfo();

                    loadOffers();

                }
            });

            } catch (JSONException e) {
                e.printStackTrace();

                Log.d("LOG1", "Error converting result " + e.toString());

            }

        } catch (Exception e) {
            Log.d("LOG", "ALICASHBACK" + e.toString());
        }


        return;
    }


    /**
     * Starts an offer download; the list updates when the download finishes.
     */
    public void loadOffers()
    {
        new MyLoadOffers().execute();
    }


    /**
     * For a logged-in user, paints balance, referral balance and paid amount from MyStorage and
     * stops the refresh spinner. It may ask for a rating, hides the promo block when the user has
     * a partner, registers for push while device_id is short, and asks the host MainActivity to
     * refresh its balance. Does nothing when id_user is 0. Must run on the UI thread because it
     * touches views.
     */
    public void showUserInfo()
    {
        if(id_user > 0)
        {
            infoUser_balance = Storage.getProperty("_user_balance");
            textBalance.setText(infoUser_balance);

            infoUser_balance_ref = Storage.getProperty("_user_balance_ref");
            textBalanceRef.setText(infoUser_balance_ref);

            infoUser_count_pay_money = Storage.getProperty("_user_count_pay_money");
            textPaid.setText(infoUser_count_pay_money);

            swipeRefreshLayout.setRefreshing(false);

            showRateDialog();

            if(id_partner > 0)
            {
                layoutPromocode.setVisibility(View.GONE);
            }

            Log.d(TAG, "device_id = " + device_id);

            // Example: the initial empty device_id has length 0, so push registration runs; a
            // server value of 30 or more characters skips it.
            if(device_id.length() < 30) {
                Log.d(TAG, "Push.execute()");
                new MyPushRegister().execute();
            }

            ((MainActivity) getActivity()).updateUIBalance();

        }
    }


    /**
     * Asks for a store review when the user has at least one purchase, has not agreed for this
     * version, and the last prompt is more than a day old. Times are in seconds. For example,
     * rate_time 1000 and now 90000 give 89000 > 86400, so the dialog shows and rate_time becomes
     * 90000. Agreeing stores sVersion under rate; declining only waits for the next day.
     */
    public void showRateDialog()
    {
        // Parses the count_buy string from the last user response, which is 0 before any response
        // arrives.
        int balance = Integer.parseInt(infoUser_count_buy);
        Log.d("LOG", "BALANCE " + balance);

        if(balance >= 1)
        {
            Log.d("LOG", "SHOW BALANCE");

            // Holds the version for which the user agreed to write a review; any stored value
            // other than sVersion means the prompt may show.
            String rate = Storage.getProperty("rate");

            if(!rate.contentEquals(sVersion))
            {
                iShows = Storage.getPropertyLong("rate_time");

                Log.d("LOG", "iShows ");
                Log.d("LOG", "iShows " + (System.currentTimeMillis()/1000 - iShows));

                if(System.currentTimeMillis()/1000 - iShows > 86400)
                {

                    iShows = System.currentTimeMillis()/1000;

                    Storage.addPropertyLong("rate_time", iShows);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    builder.setTitle("Привет :)");
                    builder.setMessage("Спасибо за выбор NordaNix. Мы стараемся улучшать приложение с каждым обновлением. Если тебе не сложно, напиши, пожалуйста, отзыв о приложении в Google Play.\n" +
                            "Это вдохновит нас на поиск крутых рекламодателей для твоего заработка!")
                            .setPositiveButton("Да, не вопрос!", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("Написать отзыв")
                                            .setAction("Да")
                                            .build());

                                    Storage.addProperty("rate", sVersion);

                                    myOpenUrl("https://play.google.com/store/apps/details?id=ru.nordanix.yo");
                                }
                            })
                            .setNegativeButton("Позже напишу", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });


                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        }
    }


    /**
     * Opens the URL in whatever app handles ACTION_VIEW for it.
     */
    public void myOpenUrl(String url)
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }


    /**
     * Compares this app's version with the server's. For example, a server value of '2' against
     * sVersion '1' shows the update dialog, while the initial '0' or an equal '1' shows nothing.
     * Called on the UI thread from sendInfoRequest.
     */
    public void checkUpdate()
    {
        Log.d("LOG", "CURRENT_VERSION " + sCurrentVersion);

        int iCurrentVersion = Integer.parseInt(sCurrentVersion);

        int iVersionApp = Integer.parseInt(sVersion);

        if(iVersionApp < iCurrentVersion)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setTitle("Обновление!");
            builder.setMessage("Мы сделали обновление приложения. Рекомендуем использовать " +
                    "только самую новую версию приложения. Пожалуйста, обновите!")
                    .setPositiveButton("Да, качаю!", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {

                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Скачать обновлеине")
                                    .setAction("Да")
                                    .build());

                            // Opens the store listing. Declining stores nothing, so a later check
                            // shows the same dialog again.
                            myOpenUrl("https://play.google.com/store/apps/details?id=net.bonus2you.cashback");

                        }
                    })
                    .setNegativeButton("Пока не хочу", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });


            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        }
    }


    /**
     * Downloads the server texts for the stored user and caches each under an underscore-prefixed
     * MyStorage key. onPostExecute then repaints through showAppInfo, unless the fragment has lost
     * its activity. Started from onCreateView and after each MyLoadUser.
     */
    private class MyGetTexts extends AsyncTask<Void, Void, Void>
    {
        String sResult = "";
        private ProgressDialog pDialogPush;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            HttpHandler sh = new HttpHandler();

            // Reads the session directly from MyStorage rather than from the static fields.
            String sToken = Storage.getProperty("token");
            String url = "https://server.example/app.php?token=" + sToken + "&id_user=" + Storage.getPropertyInt("id_user") + "&platform_id=Android";
            Log.d(TAG, "Load texts");

            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(url);

            Log.e(TAG, "Response from url txt: " + jsonStr);
            // A null reply means the request failed, and a toast reports it from the UI thread.
            if (jsonStr != null)
            {
                try
                {
                    jObjInfo = new JSONObject(jsonStr);

                    try
                    {

                        JSONArray items = jObjInfo.getJSONArray("items");

                        // Exactly one item is required; otherwise nothing is cached.
                        if(items.length() == 1)
                        {

                            JSONObject c = items.getJSONObject(0);

                            // Keys are written in order. If a field is missing, the keys before it
                            // are updated and the rest keep their old values.
                            Storage.addProperty("_txtPromo", c.getString("txtPromo"));
                            Storage.addProperty("_txtFaq", c.getString("txtFaq"));
                            Storage.addProperty("_txtPayments", c.getString("txtPayments"));
                            Storage.addProperty("_friend", c.getString("friend"));
                            Storage.addProperty("_friend_icon", c.getString("friend_icon"));
                            Storage.addProperty("_friend_invite_title", c.getString("friend_invite_title"));
                            Storage.addProperty("_friend_invite_text", c.getString("friend_invite_text"));
                            Storage.addProperty("_promocode", c.getString("promocode"));
                            Storage.addProperty("_friend_ref", c.getString("friend_ref"));
                            Storage.addProperty("_txtAppRules", c.getString("txtAppRules"));
                            Storage.addProperty("_friend_you", c.getString("friend_you"));
                            Storage.addProperty("_friend_invite_1", c.getString("friend_invite_1"));
                            Storage.addProperty("_friend_invite_2", c.getString("friend_invite_2"));
                            Storage.addProperty("_friend_invite_3", c.getString("friend_invite_3"));
                            Storage.addProperty("_friend_payment_text", c.getString("friend_payment_text"));
                            Storage.addProperty("_txtPromocode", c.getString("txtPromocode"));
                            Storage.addProperty("_txtPaymentsTitle", c.getString("txtPaymentsTitle"));
                            Storage.addProperty("_txtPaymentsWarning", c.getString("txtPaymentsWarning"));

                            Storage.addProperty("_txtPartnersTitle", c.getString("txtPartnersTitle"));
                            Storage.addProperty("_txtPartnersText", c.getString("txtPartnersText"));
                            Storage.addProperty("_partners_icon", c.getString("partners_icon"));

                            Log.d(TAG, "txtPromo " + txtPromo);

                        }
                    } catch (Exception e)
                    {
                        // Incomplete texts are skipped
                    }

                } catch (JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                    // Toasts have to be shown on the UI thread, so the message is posted there
                    // from the background thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            Toast.makeText(getContext(),
                                    "Json parsing error: " + e.getMessage(),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });

                }

            } else {
                Log.e(TAG, "Couldn't get json from server.");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        Toast.makeText(getContext(),
                                "Couldn't get json from server. Check LogCat for possible errors!",
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Stops if the fragment was detached while the request ran, because showAppInfo needs
            // the activity.
            if (getActivity() == null) return;

            showAppInfo();

        }

    }


    /**
     * Fetches the user info object and copies its fields into the user fields, the static
     * device_id and id_partner, and MyStorage. Then, on the UI thread, it repaints user info,
     * reloads offers and reloads texts. These three steps run even when the request or parsing
     * failed, and then use whatever is cached.
     */
    private class MyLoadUser extends AsyncTask<Void, Void, Void>
    {
        String sResult = "";
        /**
         * Shadows the fragment's field of the same name, so this task's parsed reply stays local
         * to the task.
         */
        JSONObject jObjUser;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            HttpHandler sh = new HttpHandler();

            // Uses the static id_user and token, as loaded by LoadPreferences or set by
            // MyGoogleAuth.
            String url = "https://server.example/api.php?id_user=" + id_user + "&token=" + token + "&info&device=Android";

            Log.d(TAG, "Load user, id_user " + id_user);

            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(url);

            Log.d(TAG, "Response user: " + jsonStr);

            if (jsonStr != null)
            {
                try
                {
                    jObjUser = new JSONObject(jsonStr);

                    JSONObject c = jObjUser.getJSONObject("info");

                    infoUser_name_first = c.getString("name_first");
                    infoUser_name_last = c.getString("name_last");
                    infoUser_balance = c.getString("balance");
                    infoUser_balance_hold = c.getString("balance_hold");
                    infoUser_balance_ref = c.getString("balance_ref");
                    infoUser_count_buy = c.getString("count_buy");
                    infoUser_count_pay = c.getString("count_pay");
                    infoUser_count_pay_money = c.getString("count_pay_money");

                    // Cached so that showUserInfo can repaint without waiting for the network.
                    Storage.addProperty("_user_email", c.getString("email"));
                    Storage.addProperty("_user_name_first", infoUser_name_first);
                    Storage.addProperty("_user_photo", c.getString("photo"));

                    Storage.addProperty("_user_count_buy", infoUser_count_buy);
                    Storage.addProperty("_user_count_pay", infoUser_count_pay);
                    Storage.addProperty("_user_balance", infoUser_balance);
                    Storage.addProperty("_user_balance_ref", infoUser_balance_ref);
                    Storage.addProperty("_user_count_pay_money", infoUser_count_pay_money);

                    Storage.addPropertyInt("_user_purse_type", c.getInt("purse_type"));
                    Storage.addProperty("_user_purse", c.getString("purse"));

                    // A value shorter than 30 characters makes showUserInfo register for push.
                    device_id = c.getString("device_id");

                    // A positive partner id hides the promo code block in showUserInfo.
                    id_partner = c.getInt("id_partner");
                    Log.d(TAG, "id_partner " + id_partner);

                    isWorked = true;


                } catch (final JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(),
                                    "Json parsing error: " + e.getMessage(),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });

                }
            } else {
                Log.e(TAG, "Couldn't get json from server.");
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getContext(),
                                "Ошибка соединения",
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });

            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Stops if the fragment lost its activity during the request.
            if (getActivity() == null) return;

            showUserInfo();

            loadOffers();

            new MyGetTexts().execute();

        }

    }


    /**
     * Downloads the stored user's offers into a list owned by the task on the background thread.
     * It then swaps them into dataModels on the UI thread, so the adapter's list changes only
     * there.
     */
    private class MyLoadOffers extends AsyncTask<Void, Void, Void>
    {
        String sResult = "";
        ArrayList<DataModelOffers> offers = new ArrayList<>();

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            // Creating service handler class instance
            HttpHandler sh = new HttpHandler();

            // Making a request to url and getting response
            String url = "https://server.example/api.php?id_user=" + id_user + "&token=" + token + "&offers";

            Log.d(TAG, "Load offers");

            String jsonStr = sh.makeServiceCall(url);

            Log.e(TAG, "Response from url: " + jsonStr);

            if (jsonStr != null)
            {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON Array node
                    JSONArray items = jsonObj.getJSONArray("items");


                    // If a JSONException cuts this loop short, the offers added before it are
                    // still shown. For example, with 5 items and a bad third one, two offers
                    // appear.
                    for (int i = 0; i < items.length(); i++)
                    {
                        JSONObject c = items.getJSONObject(i);

                        offers.add(new DataModelOffers(c));

                    }
                } catch (final JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(),
                                    "Ошибка" + e.getMessage(),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });

                }
            } else {
                Log.e(TAG, "Couldn't get json from server.");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        Toast.makeText(getContext(),
                                "Ошибка соединения! Проверьте интернет или зайдите позже.",
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // A failed request leaves offers empty, which clears the list.
            dataModels.clear();
            dataModels.addAll(offers);
            adapter.notifyDataSetChanged();
        }

    }


    /**
     * Sends the push token stored under push_token to the server as device_id, together with the
     * stored user id and token; the iSuccess result is only logged.
     */
    private class MyPushRegister extends AsyncTask<Void, Void, Void>
    {
        private ProgressDialog pDialogPush;
        String sResult = "";

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            HttpHandler sh = new HttpHandler();

            // Making a request to url and getting response
            String sToken = Storage.getProperty("token");
            String url = "https://server.example/api.php?push&token=" + sToken + "&id_user=" + Storage.getPropertyInt("id_user") + "&platform_id=Android"
                    + "&device_id=" + Storage.getProperty("push_token");
            Log.d(TAG, "Push register");
            String jsonStr = sh.makeServiceCall(url);

            Log.e(TAG, "Response from url: " + jsonStr);

            if (jsonStr != null)
            {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    int iSuccess = jsonObj.getInt("iSuccess");
                    if (iSuccess == 1)
                    {

                        Log.d(TAG, "Push successfully");

                    } else {
                        Log.d(TAG, "Ошибка push");
                    }

                } catch (final JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "Json parsing error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });

                }
            } else {
                Log.e(TAG, "Couldn't get json from server.");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(),
                                "Couldn't get json from server. Check LogCat for possible errors!",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

    }


    /**
     * Checks the typed promo code with the server behind a progress dialog that cannot be
     * cancelled. On iSuccess 1 it hides the promo block and reloads the user. In every case it
     * toasts the server's message.
     */
    private class MyPromocode extends AsyncTask<Void, Void, Void>
    {
        String sResult = "";
        Boolean successPromocode = false;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(getContext());
            pDialog.setMessage("Идет проверка...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            // Creating service handler class instance
            HttpHandler sh = new HttpHandler();

            // If encoding throws, the raw code is sent. Encoding keeps spaces and characters such
            // as & from breaking the query string.
            String sPromocode = promocode;
            try {
                sPromocode = URLEncoder.encode(promocode, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            // Making a request to url and getting response
            String url = "https://server.example/api.php?id_user=" + id_user + "&token=" + token + "&promocode=" + sPromocode;

            Log.d(TAG, "Check promocode");

            String jsonStr = sh.makeServiceCall(url);

            Log.e(TAG, "Response from url: " + jsonStr);


            if (jsonStr != null)
            {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    int iSuccess = jsonObj.getInt("iSuccess");
                    if(iSuccess == 1)
                    {
                        successPromocode = true;
                        Log.d(TAG, "Promocode successfully");

                    } else {
                        successPromocode = false;
                        Log.d(TAG, "Промокода нет");
                    }

                    // Read after the success flag is set, so a reply with iSuccess 1 but no
                    // sMessage still counts as success, while the toast text stays empty.
                    sResult = jsonObj.getString("sMessage");

                } catch (final JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(),
                                    "Json parsing error: " + e.getMessage(),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });

                }
            } else {
                Log.e(TAG, "Couldn't get json from server.");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(),
                                "Couldn't get json from server. Check LogCat for possible errors!",
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog
            if (pDialog.isShowing())
                pDialog.dismiss();


            if(successPromocode)
            {
                layoutPromocode.setVisibility(View.GONE);

                new MyLoadUser().execute();
            }

            // Shows sResult, which stays empty when the request or parsing failed.
            Toast.makeText(getContext(), sResult, Toast.LENGTH_LONG).show();

        }

    }


    /**
     * Required by the auto-managed client; connection failures are ignored.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
    }

    /**
     * Handles only sign-in results. It marks that a sign-in was shown, which changes what onResume
     * does next, then passes the result on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN)
        {

            isLoginShow = true;

            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            int statusCodeT = result.getStatus().getStatusCode();

            Log.d("LOG", "statusCodeT:" + statusCodeT);

            handleSignInResult(result);

        }


    }


    /**
     * On success, keeps the account email and ID token, marks the attempt and starts MyGoogleAuth
     * to trade the token for a server session. On failure nothing is set, so the next onResume
     * shows the sign-in-or-exit dialog.
     */
    private void handleSignInResult(GoogleSignInResult result)
    {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess())
        {

            // Signed in successfully
            GoogleSignInAccount acct = result.getSignInAccount();

            Log.d("LOG", "Name is " + acct.getEmail());

            email = acct.getEmail();
            tokenGoogle = acct.getIdToken();

            Log.d("LOG", "authCode received");

            isLoginAttemp = true;

            new MyGoogleAuth().execute();

        }
    }


    /**
     * Trades the Google ID token for a server session behind a progress dialog that can be
     * cancelled. When iSuccess is 1, the new token and user id go into the static fields and
     * MyStorage. Afterwards, any positive id_user starts MyLoadUser.
     */
    private class MyGoogleAuth extends AsyncTask<Void, Void, Void>
    {
        /**
         * Own dialog, shadowing the fragment's pDialog field.
         */
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pDialog = new ProgressDialog(getContext());
            pDialog.setMessage("Идет загрузка...");
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            // Creating service handler class instance
            HttpHandler sh = new HttpHandler();
            // Making a request to url and getting response
            String url = "https://server.example/ajax.php?task=users&sub_task=login_google&token=" + tokenGoogle + "&device=Android";
            String jsonStr = sh.makeServiceCall(url);

            Log.e(TAG, "LoadUser received: " + (jsonStr != null));

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    int iSuccess = jsonObj.getInt("iSuccess");

                    if(iSuccess == 1)
                    {
                        // Also saved to MyStorage, so LoadPreferences finds the session on the
                        // next resume or refresh.
                        token = jsonObj.getString("token");
                        id_user = jsonObj.getInt("id_user");

                        Storage.addPropertyInt("id_user", id_user);
                        Storage.addProperty("token", token);

                        Log.d(TAG, "Login successfully");

                    }

                } catch (final JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(),
                                    "Json parsing error: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                }
            } else {
                Log.e(TAG, "Couldn't get json from server.");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(),
                                "Ошибка соединения с сервером. Попробуйте немножко позже.",
                                Toast.LENGTH_LONG).show();
                    }
                });

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (pDialog.isShowing()) pDialog.dismiss();

            Log.d(TAG, "LoadUserInfo id_user = " + id_user);

            if(id_user > 0)
            {

                new MyLoadUser().execute();

            }

        }
    }

}
