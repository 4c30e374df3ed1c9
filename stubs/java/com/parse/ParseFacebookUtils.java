package com.parse;

import android.app.Activity;
import android.content.Intent;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for Facebook sign-in, which can't be had here and which no served Parse SDK holds.
 * It signs in through the Parse server's own anonymous authentication, with an id that stays the
 * same on this installation: the first sign-in creates a new user (isNew), later ones return the
 * same user. Callbacks come on the main thread, like every Parse callback. The permissions, the
 * Facebook app id and the activity are not used.
 */
public final class ParseFacebookUtils {

    private static final String AUTH_TYPE = "anonymous";

    private ParseFacebookUtils() {
    }

    /**
     * The body is empty in this stub, while the Parse SDK's version sets up Facebook with the app
     * id; the stub's logIn does not need it.
     */
    public static void initialize(String appId) {
    }

    public static void logIn(Collection<String> permissions, Activity activity, LogInCallback callback) {
        ParseTaskUtils.callbackOnMainThreadAsync(ParseUser.logInWithInBackground(AUTH_TYPE, authData()), callback);
    }

    public static void logIn(Activity activity, LogInCallback callback) {
        logIn(Collections.<String>emptyList(), activity, callback);
    }

    /** There is no Facebook activity whose result would end the sign-in. */
    public static void finishAuthentication(int requestCode, int resultCode, Intent data) {
    }

    public static boolean isLinked(ParseUser user) {
        return user.isLinked(AUTH_TYPE);
    }

    public static void link(ParseUser user, Activity activity, SaveCallback callback) {
        ParseTaskUtils.callbackOnMainThreadAsync(user.linkWithInBackground(AUTH_TYPE, authData()), callback);
    }

    private static Map<String, String> authData() {
        return Collections.singletonMap("id", ParseInstallation.getCurrentInstallation().getInstallationId());
    }
}
