package base;

import android.app.Application;

/**
 * Application base of the app (AppWallet). Everything the start needs is set up by AppWallet
 * itself: MultiDex in attachBaseContext, CoreInitializer and SupportInitializer in
 * onCreate.
 */
public class BaseApplication extends Application {
}
