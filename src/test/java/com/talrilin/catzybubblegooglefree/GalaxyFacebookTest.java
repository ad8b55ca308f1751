/*
 * Drives GalaxyFacebook, the game's bridge to the Facebook SDK, through a running Natives activity
 * against a loopback GraphServer, with GameEngine recording each callback the engine would get.
 * Every test starts from a fresh activity and reset statics, then either caches token T to start
 * logged in or plays the SDK's login through LoginActivity, its web dialog and the result handed
 * back to the game. Answers arrive asynchronously, so the helpers sleep and idle the main looper
 * before they compare the recorded calls. Teardown drops the session and GalaxyFacebook's instance
 * and stops the server.
 */
package com.talrilin.catzybubblegooglefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.talrilin.catzybubblegooglefree.facebook.GalaxyFacebook;

import engine.GameEngine;
import graph.GraphServer;

import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GalaxyFacebookTest {
    /**
     * The one user GraphServer knows; its GET me answers add a score field to this.
     */
    private static final String ME = "{\"id\":\"7\",\"name\":\"Ann\"}";
    private ActivityController<Natives> game;
    private Natives natives;
    private GraphServer server;

    /** Statics live on between tests that share a sandbox: each test starts as a new process would. */
    private static void reset(Class<?> owner, String field, Object value) throws Exception {
        java.lang.reflect.Field f = owner.getDeclaredField(field);
        // setAccessible lets the test write private statics of both the SDK and GalaxyFacebook.
        f.setAccessible(true);
        f.set(null, value);
    }

    @Before
    public void startGame() throws Exception {
        // Cleared so the SDK's stored context does not carry over from an earlier test.
        reset(Session.class, "staticContext", null);
        reset(GalaxyFacebook.class, "curState", 0);
        GameEngine.calls.clear();
        // setup runs create, start and resume, so GpTouchActivity.myActivity is this activity
        // before GalaxyFacebook looks for it.
        game = Robolectric.buildActivity(Natives.class).setup();
        natives = game.get();
        // Puts one signature into the game's package info, as an installed app would have.
        shadowOf(natives.getPackageManager()).getInternalMutablePackageInfo(natives.getPackageName())
                .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET");
        // Only token T is accepted; me/permissions lists both permissions whatever the cached
        // session holds.
        server = new GraphServer("T", ME, "[{\"id\":\"8\",\"name\":\"Bob\"}]", "public_profile", "publish_actions");
    }

    @After
    public void stopGame() {
        Session.setActiveSession(null);
        // Runs whatever closing the session posted to the main thread before the next test begins.
        shadowOf(Looper.getMainLooper()).idle();
        GalaxyFacebook.sInstance = null;
        server.stop();
    }

    /** Initializes with token T cached, as after an earlier login that granted these permissions. */
    private static void initializeLoggedIn(String... permissions) {
        Bundle cached = new Bundle();
        TokenCachingStrategy.putToken(cached, "T");
        // An hour ahead, so the cached token is still valid when initialize reads it.
        TokenCachingStrategy.putExpirationDate(cached, new Date(System.currentTimeMillis() + 3600000));
        TokenCachingStrategy.putPermissions(cached, Arrays.asList(permissions));
        TokenCachingStrategy.putSource(cached, AccessTokenSource.WEB_VIEW);
        // Stored through the SDK's shared-preferences cache, the same one the logout test finds
        // emptied.
        new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(cached);
        GalaxyFacebook.initialize("app", true);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds, each one running what was posted to the
        // main looper so SDK callbacks reach GalaxyFacebook.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    private static void awaitCalls(String... calls) throws InterruptedException {
        // Waits only for the count, then compares the whole list in order, so a wrong or reordered
        // call fails, as does an extra one that has arrived by then.
        await(() -> GameEngine.calls.size() >= calls.length);
        assertEquals(Arrays.asList(calls), GameEngine.calls);
    }

    private static WebView webView(View view) {
        // Depth first: children are searched before the view itself and the first WebView found
        // wins; null when there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof WebView ? (WebView) view : null;
    }

    /** Facebook's page in the latest dialog redirects to the given URL. */
    private static void redirect(String url) {
        WebView page = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Calls the page's WebViewClient as if the page had loaded url; the dialog's client reads
        // the outcome from it.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        // Delivers what the dialog posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private IntentForResult startedLogin(int requestCode) {
        // Consumes the game's latest start-for-result and asserts that it asked for the SDK's
        // LoginActivity with this request code.
        IntentForResult started = shadowOf(natives).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /** Plays the web login that the game started for result, then hands its result back to the game. */
    private void webLogin(int requestCode) throws InterruptedException {
        IntentForResult started = startedLogin(requestCode);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, started.intent);
        // Set before setup so LoginActivity sees the game as its caller, as a real
        // startActivityForResult would arrange.
        shadowOf(controller.get()).setCallingActivity(natives.getComponentName());
        LoginActivity login = controller.setup().get();
        // T is the token GraphServer accepts, valid for an hour.
        redirect("fbconnect://success#access_token=T&expires_in=3600");
        // Finishing can take several main-looper rounds after the redirect.
        await(login::isFinishing);
        // Feeds LoginActivity's own result code and intent to the game's onActivityResult, which
        // passes them on to GalaxyFacebook.
        shadowOf(natives).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    @Test
    public void initializeOpensACachedTokenWithoutUiOrRestoresTheSavedSession() {
        // The cached token opens the session during initialize, and no login activity is started.
        initializeLoggedIn("public_profile");
        assertTrue(GalaxyFacebook.isAuthorized());
        assertNull(shadowOf(natives).getNextStartedActivity());

        // The phone ends the game's process, then starts the game again with the state it saved.
        Bundle saved = new Bundle();
        // Runs GpTouchActivity.onSaveInstanceState, which stores the open session in saved.
        game.saveInstanceState(saved);
        // With the cache emptied, only the saved bundle can give the session back.
        new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).clear();
        Session.setActiveSession(null);
        GalaxyFacebook.sInstance = null;
        // setup(saved) passes the bundle to onCreate, where GpTouchActivity keeps it in
        // mSaveInstanceState for GalaxyFacebook.
        Robolectric.buildActivity(Natives.class).setup(saved);
        GalaxyFacebook.initialize("app", true);
        assertTrue(GalaxyFacebook.isAuthorized());
    }

    @Test
    public void authorizeLogsInThroughFacebooksPage() throws Exception {
        GalaxyFacebook.initialize("app", true);
        assertFalse(GalaxyFacebook.isAuthorized());

        GalaxyFacebook.authorize(true, null);
        // The first authorize starts LoginActivity with the SDK's default request code.
        IntentForResult cancelled = startedLogin(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE);
        // Cancelling reports false to the engine.
        shadowOf(natives).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        awaitCalls("onAuthenticationChanged false");

        // Cleared so awaitCalls sees only the second attempt.
        GameEngine.calls.clear();
        GalaxyFacebook.authorize(true, null);
        webLogin(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE);
        awaitCalls("onAuthenticationChanged true");
        assertTrue(GalaxyFacebook.isAuthorized());
    }

    @Test
    public void logoutClosesTheSessionAndClearsItsToken() {
        initializeLoggedIn("public_profile");
        // true while a session is open.
        assertTrue(GalaxyFacebook.logout());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Session.getActiveSession().isClosed());
        assertFalse(TokenCachingStrategy.hasTokenInformation(
                new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).load()));
        // Logging out reports nothing to the engine.
        assertEquals(0, GameEngine.calls.size());
        // With the session already closed, a second logout returns false.
        assertFalse(GalaxyFacebook.logout());
    }

    @Test
    public void getMyInfoAnswersTheEngineAndKeepsTheUser() throws Exception {
        initializeLoggedIn("public_profile");
        GalaxyFacebook.getMyInfo("id,name");
        // 1 marks success; the score of 0 comes from GraphServer, not from the fields asked for.
        awaitCalls("onReceiveMyInfo 1 {\"id\":\"7\",\"name\":\"Ann\",\"score\":0}");
        assertEquals("7", GalaxyFacebook.getUserId());
        assertEquals("Ann", GalaxyFacebook.getUserName());

        GameEngine.calls.clear();
        server.stop();
        // A server that accepts only T2 makes the session's token T invalid.
        server = new GraphServer("T2", ME, "[]");
        GalaxyFacebook.getMyInfo("id,name");
        // The rejected token gives -3 with a null result, followed by a lost authentication.
        awaitCalls("onReceiveMyInfo -3 null", "onAuthenticationChanged false");
        assertFalse(GalaxyFacebook.isAuthorized());
    }

    @Test
    public void getFriendListAnswersTheEngine() throws Exception {
        initializeLoggedIn("public_profile");
        GalaxyFacebook.getFriendList("id,name", 10);
        // The server wraps Bob in a data array, and that text reaches the engine as it is.
        awaitCalls("onReceiveFriendList 1 {\"data\":[{\"id\":\"8\",\"name\":\"Bob\"}]}");
    }

    @Test
    public void sendRequestShowsTheRequestDialog() throws Exception {
        initializeLoggedIn("public_profile");
        // Each request opens a dialog and the following redirect decides it: success with a
        // request id answers 1, success without one -3, cancel -5.
        GalaxyFacebook.sendRequest("8", "Play with me", null);
        redirect("fbconnect://success?request=42");
        GalaxyFacebook.sendRequest("8", "Play with me", "gift");
        redirect("fbconnect://success");
        GalaxyFacebook.sendRequest("8", "Play with me", null);
        redirect("fbconnect://cancel");
        Dialog last = ShadowDialog.getLatestDialog();
        // A null recipient opens no dialog yet still answers -3.
        GalaxyFacebook.sendRequest(null, "Play with me", null);
        assertSame(last, ShadowDialog.getLatestDialog());
        // Results come in the order the requests were made, each with a null result.
        awaitCalls("onRequestSent 1 null", "onRequestSent -3 null", "onRequestSent -5 null", "onRequestSent -3 null");
    }

    @Test
    public void sendScoreAsksForPublishPermissionThenPosts() throws Exception {
        GalaxyFacebook.initialize("app", true);
        GalaxyFacebook.sendScore(500);
        // Without an open session, sendScore answers 1 before any looper round runs.
        assertEquals(Arrays.asList("onScoreSent 1"), GameEngine.calls);

        Session.setActiveSession(null);
        GalaxyFacebook.sInstance = null;
        GameEngine.calls.clear();
        initializeLoggedIn("public_profile");
        // Lacking publish_actions, sendScore starts a login for it with request code
        // android.R.attr.dial.
        GalaxyFacebook.sendScore(1200);
        // The player declines: the engine hears so, and the permission is not asked for again.
        shadowOf(natives).receiveResult(startedLogin(android.R.attr.dial).intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // No second login is started after the refusal.
        assertNull(shadowOf(natives).getNextStartedActivityForResult());
        assertEquals(Arrays.asList("onScoreSent -1"), GameEngine.calls);

        GameEngine.calls.clear();
        GalaxyFacebook.sendScore(1200);
        // This time the web login grants it and the score is posted.
        webLogin(android.R.attr.dial);
        awaitCalls("onScoreSent 1");
        GalaxyFacebook.getMyInfo("score");
        // GraphServer now reports the posted 1200, and the earlier onScoreSent 1 is still first in
        // the list.
        awaitCalls("onScoreSent 1", "onReceiveMyInfo 1 {\"id\":\"7\",\"name\":\"Ann\",\"score\":1200}");
    }
}
