/*
 * A single-method callback that receives a Facebook Session on change.
 */
package jp.co.jalmelin.sushi;

import com.facebook.Session;

public interface FBSessionCallback {
    void onSessionChange(Session session);
}
