// A stand-in for ShareSDK's adapter of its authorization page, for running here: no sign-in page is
// rebuilt (the ShareSDK stand-in opens none), so nothing creates an adapter; it holds only the hook
// that the app's adapter overrides.
package cn.sharesdk.framework.authorize;

public class AuthorizeAdapter {
    /** Called when the authorization page is created. */
    public void onCreate() {
    }
}
