/*
 * Builds a new Facebook session and, when allowed, makes it the active session and opens it for
 * publishing.
 */
package com.obnorix.custom.fb;

import android.content.Context;

import com.facebook.Session;
import com.facebook.SessionState;

public class FbSessionUtil {
    public static Session openActiveSessionWithPublicPermission(Context context, boolean allowLoginUI,
                                                                Session.OpenRequest openRequest) {

        Session session = new Session.Builder(context).build();
        // A session with a cached token opens even when login UI is not allowed; otherwise null is
        // returned and no session becomes active.
        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
            Session.setActiveSession(session);
            session.openForPublish(openRequest);
            return session;
        }

        return null;
    }
}
