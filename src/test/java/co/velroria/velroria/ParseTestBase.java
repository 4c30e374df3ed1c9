/*
 * Shared base for the Robolectric tests. It sets device state before each test and signs out after
 * each one. It also provides helpers to create donors, type and click, and wait for asynchronous
 * results. Parse work runs on other threads and reports on the main looper, so every result check
 * goes through esperar. esperar keeps running that looper until a condition holds or 20 seconds
 * pass. The location helpers reach the context Parse keeps across tests and feed it a point.
 */
package co.velroria.velroria;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.function.BooleanSupplier;

/**
 * Runs against the local Parse server (stubs/parse-server), which must be up.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ParseTestBase {

    /** A device always has an ANDROID_ID; Robolectric has none until one is set. */
    @Before
    public void definirAndroidId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    @After
    public void sair() {
        // Logging out after every test leaves no current user for the next one, which
        // LoginActivityTest's first launch depends on.
        ParseUser.logOut();
    }

    /** Runs the main looper, where Parse's callbacks come, until the condition holds. */
    static void esperar(BooleanSupplier condicao) {
        // The deadline is 20 seconds of wall-clock time, since the server answers in real time.
        long fim = System.currentTimeMillis() + 20000;
        while (true) {
            // Idles before each check, so callbacks already posted run before the condition is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > fim) {
                throw new AssertionError("tempo esgotado");
            }
            try {
                // A short pause lets the network threads progress between looper runs.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String unico(String prefixo) {
        // nanoTime makes names differ between calls and between runs, so a new user does not reuse
        // a username already on the server.
        return prefixo + System.nanoTime();
    }

    /** A donor with the fields the sign-up stores, signed up and logged in. */
    static ParseUser novoDoador(String sexo) throws ParseException {
        String nome = unico("doador");
        ParseUser user = new ParseUser();
        user.setUsername(nome);
        // Every donor's password is senha, which LoginActivityTest types in.
        user.setPassword("senha");
        user.setEmail(nome + "@exemplo.com");
        user.put("nome", "Fulano");
        user.put("sexo", sexo);
        user.put("idade", 30);
        user.put("tipoSanguineo", "O+");
        // dataAptidao set to now together with apto true gives a donor who can donate at once.
        user.put("dataAptidao", new Date());
        user.put("apto", true);
        user.put("isDoador", true);
        // signUp blocks until the server answers and leaves this user logged in as the current
        // user.
        user.signUp();
        return user;
    }

    static void digitar(Activity activity, int id, String texto) {
        ((EditText) activity.findViewById(id)).setText(texto);
    }

    static void clicar(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted, such as a page change, before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the toast with this text. */
    static void esperarToast(String texto) {
        // Only the latest toast counts, so if a newer toast replaces the expected one first, the
        // wait times out.
        esperar(() -> texto.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for the app to log this message, as it does when a save in the background is done. */
    static void esperarLog(String tag, String mensagem) {
        esperar(() -> ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> mensagem.equals(l.msg)));
    }

    /**
     * The location manager that Parse asks for a point, with location allowed and GPS on. Parse
     * keeps the context of the first test's application (a second initialize is ignored). Requests
     * left by earlier tests are dropped, so only the screen under test gets the point.
     */
    static LocationManager localizacaoDoParse() throws Exception {
        Method contextoDoParse = Parse.class.getDeclaredMethod("getApplicationContext");
        contextoDoParse.setAccessible(true);
        // The method is static, so it is invoked with a null target; its result is the context
        // Parse holds.
        Application parse = (Application) contextoDoParse.invoke(null);
        // The permissions are granted on that same application, so Parse's location request is not
        // refused.
        shadowOf(parse).grantPermissions(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) parse.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        for (LocationListener pedido : shadowOf(locationManager).getLocationUpdateListeners()) {
            locationManager.removeUpdates(pedido);
        }
        return locationManager;
    }

    static void simularLocalizacao(LocationManager locationManager, double latitude, double longitude) {
        Location local = new Location(LocationManager.GPS_PROVIDER);
        local.setLatitude(latitude);
        local.setLongitude(longitude);
        local.setTime(System.currentTimeMillis());
        // The fix is delivered to the listeners registered for GPS on this manager.
        shadowOf(locationManager).simulateLocation(local);
    }

    /** Waits for the next activity this one starts and returns its class name. */
    static String proximaActivity(Activity activity) {
        // Peeks first so the wait does not consume the intent. getNextStartedActivity then takes
        // it off the queue, so a second call sees the next one.
        esperar(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent().getClassName();
    }
}
