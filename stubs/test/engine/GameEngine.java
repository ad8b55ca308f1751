/*
 * Stands in for the game's native engine: a Robolectric shadow of GalaxyFacebook that receives its
 * native callbacks and records each as one line, "name arg arg".
 */
package engine;

import com.talrilin.catzybubblegooglefree.facebook.GalaxyFacebook;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GalaxyFacebook.class)
public class GameEngine {
    public static final List<String> calls = new ArrayList<>();

    /**
     * In place of the native engine, each callback only records and prints its line; nothing is
     * handed back to GalaxyFacebook.
     */
    private static void call(Object... parts) {
        StringBuilder line = new StringBuilder();
        for (Object part : parts) {
            line.append(line.length() == 0 ? "" : " ").append(part);
        }
        calls.add(line.toString());
        System.out.println(line);
    }

    @Implementation
    protected static void onAuthenticationChanged(boolean success) {
        call("onAuthenticationChanged", success);
    }

    @Implementation
    protected static void onReceiveMyInfo(int errorCode, String result) {
        call("onReceiveMyInfo", errorCode, result);
    }

    @Implementation
    protected static void onReceiveFriendList(int errorCode, String result) {
        call("onReceiveFriendList", errorCode, result);
    }

    @Implementation
    protected static void onRequestSent(int errorCode, String result) {
        call("onRequestSent", errorCode, result);
    }

    @Implementation
    protected static void onScoreSent(int errorCode) {
        call("onScoreSent", errorCode);
    }
}
