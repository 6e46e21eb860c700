/*
 * Application subclass that holds process-wide static state. It keeps the application context,
 * captured in onCreate, and visibility or running flags that activities toggle from their
 * lifecycle callbacks. It also builds Cognito credentials and Lambda invoker factories. Each flag
 * stays false until its setter runs.
 */
package com.renmevia.findfriends;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaInvokerFactory;
import com.amazonaws.regions.Regions;

public class App extends Application{

    /**
     * Public flag for other classes to set and read; nothing in this class touches it.
     */
    public static boolean settingsChanged;
    /**
     * Null until onCreate runs, which is why callers such as AllListeners check getContext for
     * null.
     */
    private static Context mContext;
    private static boolean MainActivityVisible;
    private static boolean LoginActivityVisible;
    private static boolean SettingsActivityVisible;
    private static boolean InviteActivityRunning;
    private static boolean FavouritesActivityRunning;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so that classes in secondary dex files can be loaded
        // before onCreate or any other app code runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    public static CognitoCachingCredentialsProvider getCredentialsProvider(Context context) {
        // Builds a new provider on every call. The region given here must match the one passed to
        // the LambdaInvokerFactory.
        return new CognitoCachingCredentialsProvider(
                context,
                "YOUR_IDENTITY_POOL_ID", // Identity pool ID
                Regions.US_WEST_2); // Region
    }

    public static LambdaInvokerFactory getLambdaInvokerFactory(Context context) {
        // Each call creates a fresh factory and a fresh credentials provider, with nothing cached
        // between calls.
        return new LambdaInvokerFactory(context, Regions.US_WEST_2, getCredentialsProvider(context));
    }

    public static Context getContext() {
        return mContext;
    }

    public static boolean isLoginActivityVisible() {
        return LoginActivityVisible;
    }

    public static boolean isMainActivityVisible() {
        return MainActivityVisible;
    }

    public static boolean isSettingsActivityVisible() {
        return SettingsActivityVisible;
    }

    /**
     * Login, Main and Settings use Resumed and Paused pairs for visibility, while Invite and
     * Favourites use Running and Stopped. A flag is accurate only if its activity calls both
     * halves from matching lifecycle callbacks.
     */
    public static void LoginActivityResumed() {
        LoginActivityVisible = true;
    }

    public static void LoginActivityPaused() {
        LoginActivityVisible = false;
    }

    public static void MainActivityResumed() {
        MainActivityVisible = true;
    }

    public static void MainActivityPaused() {
        MainActivityVisible = false;
    }

    /**
     * Java keeps method and field names apart, so this method can share its name with the flag it
     * sets.
     */
    public static void InviteActivityRunning() {
        InviteActivityRunning = true;
    }

    public static void InviteActivityStopped() {
        InviteActivityRunning = false;
    }

    public static boolean isInviteActivityRunning() {
        return InviteActivityRunning;
    }

    public static void SettingsActivityResumed() {
        SettingsActivityVisible = true;
    }

    public static void SettingsActivityPaused() {
        SettingsActivityVisible = false;
    }

    public static boolean isFavouritesActivityRunning() {
        return FavouritesActivityRunning;
    }

    public static void FavouritesActivityRunning() {
        FavouritesActivityRunning = true;
    }

    public static void FavouritesActivityStopped() {
        FavouritesActivityRunning = false;
    }
}
