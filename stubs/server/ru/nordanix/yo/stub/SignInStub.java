// Stand-in for Google sign-in (Play services' account picker can't run here): answers the sign-in intent that the
// app started with the account of an email and an ID token naming it, or with a cancelled sign-in.
package ru.nordanix.yo.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInStub
{
    /** Signs in as the email: the result of the sign-in intent that the activity started last. */
    public static void signIn(Activity activity, String email) throws JSONException
    {
        String payload = new JSONObject().put("email", email).put("aud", "stub").toString();
        String idToken = "stub." + Base64.encodeToString(payload.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".stub";
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject()
                .put("id", String.valueOf(Math.abs(email.hashCode())))
                .put("tokenId", idToken)
                .put("email", email)
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("grantedScopes", new JSONArray().put("email"))
                .put("obfuscatedIdentifier", email)
                .toString());
        Intent data = new Intent();
        data.putExtra("googleSignInAccount", account);
        data.putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        answer(activity, Activity.RESULT_OK, data);
    }

    /** The user closes the account picker. */
    public static void cancel(Activity activity)
    {
        Intent data = new Intent();
        data.putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        answer(activity, Activity.RESULT_CANCELED, data);
    }

    private static void answer(Activity activity, int resultCode, Intent data)
    {
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, resultCode, data);
    }
}
