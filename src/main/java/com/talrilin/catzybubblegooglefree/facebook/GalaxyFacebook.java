/*
 * Bridges native game code to the Facebook SDK. Static methods open or close the active Session,
 * fetch the user's profile and friends, send app requests and post scores, then report outcomes
 * back through native callbacks using the result codes defined here. The constructor, run once
 * through initialize, restores or builds the active Session, so the other session-using methods
 * assume initialize ran first. Shared static state links the steps: curState tells
 * SessionStatusCallback whether to report an authentication change, and curScore lets
 * onActivityResult retry sendScore after the publish permission prompt. Graph requests are built
 * on the caller's thread and executed asynchronously from the UI thread.
 */
package com.talrilin.catzybubblegooglefree.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.talrilin.catzybubblegooglefree.gptouchplus.GpTouchActivity;
import com.talrilin.catzybubblegooglefree.gptouchplus.GpTouchGameInit;
import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class GalaxyFacebook {
    /**
     * Set by the first initialize call; getInstance returns null until then.
     */
    public static GalaxyFacebook sInstance = null;
    private static SharedPreferences mPreferences;
    private static String TAG = "GalaxyFacebook";

    public static int UX_REQUEST_CODE = 10597059;
    /**
     * This is the request code for the publish permission prompt, and onActivityResult matches it
     * to resume the pending score post.
     */
    private final static int REAUTH_ACTIVITY_CODE = android.R.attr.dial;

    // special result code
    static int RESULT_OK = 1;
    private static int RESULT_NONE = 0;
    private static int RESULT_CANCEL = -1;
    private static int RESULT_ERROR_FACEBOOK = -2;
    static int RESULT_ERROR_DATA = -3;
    private static int RESULT_ERROR_SESSION = -4;
    static int RESULT_REQUEST_CANCEL = -5;

    /**
     * These curState values are set by authorize, sendScore and logout before they touch the
     * session, and SessionStatusCallback reads them to decide which state changes to report.
     */
    private static int CUR_AUTHORIZE = 1;
    private static int CUR_PERMISSION = 2;
    private static int CUR_LOGOUT = 3;
    /**
     * While curState is still 0, an opened session is not reported, but a closed or failed one is
     * still reported as false.
     */
    private static int curState = 0;
    /**
     * Holds the last score passed to sendScore so it can be sent again after the permission prompt
     * returns.
     */
    private static long curScore = 0;
    private static String mAppId = "";

    /**
     * These are implemented in native code; they receive a result code and, where one exists, the
     * raw JSON response, otherwise null.
     */
    private native static void onAuthenticationChanged(boolean success);
    private native static void onReceiveMyInfo(int errorCode, String result);
    private native static void onReceiveFriendList(int errorCode, String result);
    private native static void onPublished(int errorCode, String result);
    native static void onRequestSent(int errorCode, String result);
    private native static void onRequestReceived(int errorCode, String result);
    private native static void onRequestRemoved(int errorCode, String result);
    private native static void onScoreSent(int errorCode);

    /**
     * The open and restore calls below all pass this one instance, so every state change they
     * cause reaches SessionStatusCallback.
     */
    private static Session.StatusCallback statusCallback = new SessionStatusCallback();

    /**
     * sendScore requests this list when the open session lacks any of its entries, because posting
     * a score needs it.
     */
    protected static final List<String> PERMISSIONS =
            Arrays.asList("publish_actions");

    /**
     * Filled from the profile response in getMyInfo; null until such a response arrives.
     */
    static String mUserId = null;
    static String mUserName = null;

    public GalaxyFacebook(String appId, boolean isFullScreen) {

        // Logs the app's signing key hash
        try {
            // Hashes each signing certificate with SHA-1 and logs the Base64 form, the key hash
            // Facebook login is registered with; lookup failures are ignored.
            PackageInfo info = GpTouchActivity.myActivity.getPackageManager().getPackageInfo(
                    "com.talrilin.catzybubblegooglefree",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }

        mAppId = appId;
        Bundle savedInstanceState = GpTouchActivity.mSaveInstanceState;

        // An already active session is left untouched, so only the first construction decides the
        // session and app id.
        Session session = Session.getActiveSession();
        if(session == null) {
            // Restoring from the saved bundle comes first; a new session with the app id is built
            // only when nothing was restored.
            if(savedInstanceState != null) {
                session = Session.restoreSession(GpTouchActivity.myActivity, null, statusCallback, savedInstanceState);
            }
            if(session == null) {
                session = new Session.Builder(GpTouchActivity.myActivity).setApplicationId(mAppId).build();
            }
            Session.setActiveSession(session);
            // A token cached from an earlier login is opened straight away, so a returning user is
            // signed in without calling authorize.
            if(session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(GpTouchActivity.myActivity).setCallback(statusCallback));
            }

        }
    }

    public static GalaxyFacebook getInstance() {
        return sInstance;
    }

    public static void initialize(String appId, boolean isFullScreen) {
        // Later calls only log, and the first app id stays in effect.
        if (sInstance == null) {
            sInstance = new GalaxyFacebook(appId, isFullScreen);
        }
        Log.d(TAG, "initialize(): facebook initialized!! app-id:" + appId);
    }

    /**
     * Every result is forwarded to the active session, so initialize must have run. The re-auth
     * code resends curScore once publish_actions is granted, and reports RESULT_CANCEL otherwise.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        session.onActivityResult(GpTouchActivity.myActivity, requestCode, resultCode, data);

        if(requestCode == REAUTH_ACTIVITY_CODE) {
            if(session.getPermissions().containsAll(PERMISSIONS)) {
                GalaxyFacebook.sendScore(curScore);
            }
            else {
                onScoreSent(RESULT_CANCEL);
            }
        }
    }

    public static void authorize(boolean allowLoginUi, String permission) {
        GpTouchGameInit.SetActivityCallCheck(1);
        // curState is set before opening, so the status callback reports this open as an
        // authentication change.
        curState = CUR_AUTHORIZE;
        Session session = Session.getActiveSession();

        // A session that is neither opened nor closed, such as a freshly built one, is opened
        // directly; otherwise a new active session is opened with login UI allowed.
        if(!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(GpTouchActivity.myActivity).setCallback(statusCallback));
        }
        else {
            if(session != null) {
                Session.openActiveSession(GpTouchActivity.myActivity, true, statusCallback);
            }
        }
    }

    public static boolean logout() {
        GpTouchGameInit.SetActivityCallCheck(1);
        // CUR_LOGOUT keeps the status callback from reporting the close as a failed login.
        curState = CUR_LOGOUT;
        Session session = Session.getActiveSession();
        // Returns false when the session was already closed, meaning there was nothing to clear.
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean isAuthorized() {
        Session session = Session.getActiveSession();
        return session.isOpened();
    }

    public static void getMyInfo(String fields) {
        GpTouchGameInit.SetActivityCallCheck(1);

        final Session session = Session.getActiveSession();
        Bundle params = new Bundle();
        params.putString("fields", "id,name,picture,score");
        Request request = new Request(session, "me", params, HttpMethod.GET, new Request.Callback()
                {

                    @Override
                    public void onCompleted(Response response) {
                        Log.d("getMyInfo :", "success");
                        GraphObject graph = response.getGraphObject();

                        // A response without a graph object, as on a failed request, is reported
                        // as RESULT_ERROR_DATA with no JSON.
                        if(graph != null) {
                            JSONObject res = graph.getInnerJSONObject();
                            // Cached for getUserId and getUserName; optString yields an empty
                            // string when a key is missing.
                            mUserId = res.optString("id");
                            mUserName = res.optString("name");

                            onReceiveMyInfo(RESULT_OK, res.toString());
                        }
                        else {
                            onReceiveMyInfo(RESULT_ERROR_DATA, null);
                        }
                    }
                });
        // The request is built on the calling thread, but the async batch is started from the UI
        // thread, and the callback later hands the result to native code.
        GpTouchActivity.myActivity.runOnUiThread(new Runnable() {
            public void run() {
                Request.executeBatchAsync(request);
            }
        });
    }

    /**
     * Same flow as getMyInfo, on me/friends, adding the installed field and the caller's limit.
     */
    public static void getFriendList(String fields, int limit) {
        GpTouchGameInit.SetActivityCallCheck(1);
        final Session session = Session.getActiveSession();

        Bundle params = new Bundle();
        params.putString("fields", "id,name,installed,picture,score");
        // The limit is sent as a query string that caps how many friends are returned, for example
        // 25 becomes "25".
        params.putString("limit", Integer.toString(limit));

        Request request = new Request(session, "me/friends", params, HttpMethod.GET, new Request.Callback()
                {
                    @Override
                    public void onCompleted(Response response) {
                        Log.d("getMyInfo :", "success");
                        GraphObject graph = response.getGraphObject();
                        if(graph != null) {
                            JSONObject res = graph.getInnerJSONObject();
                            onReceiveFriendList(RESULT_OK, res.toString());
                        }
                        else {
                            onReceiveFriendList(RESULT_ERROR_DATA, null);
                        }
                    }
                });

        GpTouchActivity.myActivity.runOnUiThread(new Runnable() {
            public void run() {
                Request.executeBatchAsync(request);
            }
        });
    }

    public static void publishFeed(String message, String picture, String name, String caption,
                             String description, String link){
    }


    public static void publishPhoto(byte[] pixelSource, String message) {
    }

    public static void sendRequest(String receiver, String message, String data){
        GpTouchGameInit.SetActivityCallCheck(1);

        final Session session = Session.getActiveSession();

        // Without a receiver or message, no dialog is shown and RESULT_ERROR_DATA is reported at
        // once; data is optional.
        if(receiver != null && message != null) {
            final Bundle params = new Bundle();
            params.putString("to", receiver);
            params.putString("message", message);
            params.putString("frictionless", "1");
            if(data != null) {
                params.putString("data", data);
            }

            // The dialog is built and shown on the UI thread, and it takes whatever session is
            // active at that moment.
            final Activity act = GpTouchActivity.myActivity;

            GpTouchActivity.myActivity.runOnUiThread(new Runnable() {
                public void run() {

                            WebDialog requestDialog =
                                    new WebDialog.Builder(act, Session.getActiveSession(), "apprequests", params)
                                            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                                                @Override
                                                public void onComplete(Bundle values, FacebookException error) {
                                                    // Any error maps to RESULT_REQUEST_CANCEL. Success
                                                    // also needs a request id in the returned bundle;
                                                    // without one, the result is RESULT_ERROR_DATA.
                                                    if (error != null) {
                                                        onRequestSent(RESULT_REQUEST_CANCEL, null);
                                                    } else {
                                                        final String requestId = values.getString("request");
                                                        if (requestId != null) {
                                                            onRequestSent(RESULT_OK, null);
                                                        } else {
                                                            onRequestSent(RESULT_ERROR_DATA, null);
                                                        }
                                                    }
                                                }
                                            })
                                            .build();
                            requestDialog.show();
                        }
                    });
        }
        else {
            Log.e(TAG, "sendRequest(): request data is null!! receiver:" + receiver + " msg:" + message);
            onRequestSent(RESULT_ERROR_DATA, null);
        }
    }

    public static void getRequests(int limit) {
    }

    public static void removeRequest(String requestId) {
    }

    public static void sendScore(long score) {
        GpTouchGameInit.SetActivityCallCheck(1);

        // The score is stored before any prompt so onActivityResult can send it again once
        // publish_actions is granted.
        curState = CUR_PERMISSION;
        curScore = score;
        Session session = Session.getActiveSession();
        if(session != null && session.isOpened()) {
            List<String> permissions = session.getPermissions();
            // When publish permission is missing, a prompt is shown instead of posting. Its result
            // comes back through onActivityResult with REAUTH_ACTIVITY_CODE, which then calls
            // sendScore again with curScore.
            if (!permissions.containsAll(PERMISSIONS) && session != null) {
                Session.NewPermissionsRequest newPermissionsRequest = new Session
                        .NewPermissionsRequest(GpTouchActivity.myActivity, PERMISSIONS)
                         .setDefaultAudience(SessionDefaultAudience.FRIENDS)
                        .setRequestCode(REAUTH_ACTIVITY_CODE);
                session.requestNewPublishPermissions(newPermissionsRequest);
            } else {
                Bundle params = new Bundle();
                // The score is posted as a decimal string, for example 1500 becomes "1500", to
                // me/scores along with the current access token.
                params.putString("score", Long.toString(score));
                params.putString("access_token", Session.getActiveSession().getAccessToken());
                Request request = new Request(session, "me/scores", params, HttpMethod.POST, new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        Log.d("sendScore :", "success");
                        GraphObject graph = response.getGraphObject();

                        // Any returned graph object counts as success; its content is not
                        // inspected.
                        if (graph != null) {
                            onScoreSent(RESULT_OK);
                        } else {
                            onScoreSent(RESULT_ERROR_DATA);
                        }
                    }
                });
                GpTouchActivity.myActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        Request.executeBatchAsync(request);
                    }
                });
            }
        }
        else {
            onScoreSent(RESULT_OK);
        }
    }

    public static String getUserId() {
        return mUserId;
    }

    public static String getUserName() {
        return mUserName;
    }

    /**
     * Forwards session state changes to native code. An opened state reports true only while
     * curState is CUR_AUTHORIZE. A closed or failed state reports false unless a logout is in
     * progress. The intermediate OPENING state is never reported.
     */
    private static class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if(state.isOpened()) {
                Log.d("session open:","success");
                if(curState == CUR_AUTHORIZE) {
                    onAuthenticationChanged(true);
                }
            }
            else {
                if(curState != CUR_LOGOUT && state != SessionState.OPENING) {
                    Log.d("session open:","failed");

                    Log.d(TAG, "session opensession opensession opensession open : " + exception);
                    onAuthenticationChanged(false);
                }
            }
        }
    }

    public static void onSessionStateChanged() {
    }

    /**
     * Toast.makeText needs a thread with a Looper, so this is meant to be called from the UI
     * thread.
     */
    static void showError(final String message) {
                Toast.makeText(GpTouchActivity.myActivity, message, Toast.LENGTH_SHORT).show();
    }


}
