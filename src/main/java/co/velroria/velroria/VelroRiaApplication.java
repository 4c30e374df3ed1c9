/*
 * Both Parse keys come from string resources, so pointing at another server means changing
 * resources rather than code.
 */
package co.velroria.velroria;

import android.app.Application;

import com.parse.Parse;

/**
 * Initializes Parse once the app starts, before LoginActivity reads the current user.
 */
public class VelroRiaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(this, getString(R.string.parse_applicationId), getString(R.string.parse_clientKey));
    }
}
