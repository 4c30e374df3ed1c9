/*
 * Hosts the main screen: a navigation drawer whose selections swap fragments into R.id.container
 * and set the action-bar title, with drawer item 6 (position 5) logging the user out and returning
 * to LoginActivity. On creation it also stores the device location on the current Parse user in
 * the background and links that user to the Parse installation. mTitle is shared state: drawer
 * selections and onSectionAttached write it, and restoreActionBar shows it when the options menu
 * is built with the drawer closed. The nested PlaceholderFragment shows a section's text, read
 * from a raw HTML resource by readRawFile.
 */
package co.velroria.velroria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.LocationCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends ActionBarActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Log tag used by every log call in this activity.
     */
    private final static String TAG = "main";

    /**
     * Found in the layout and set up with the drawer layout in onCreate; onCreateOptionsMenu asks
     * it whether the drawer is open, so it must be set before the menu is built.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Title shown by restoreActionBar; it is replaced by drawer selections and by
     * onSectionAttached.
     */
    private CharSequence mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // getTitle() gives the activity's label, which stays the title until a section is chosen.
        mTitle = getTitle();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // Asks Parse for the device location, waiting up to 50000 ms; the result is written only
        // to the current user's "localizacao" field.
        ParseGeoPoint.getCurrentLocationInBackground(50000, new LocationCallback()
        {
            @Override
            public void done(ParseGeoPoint parseGeoPoint, ParseException e)
            {
                // A null point (no fix, timeout or error) skips saving; the exception e is not
                // read here.
                if (parseGeoPoint != null)
                {
                    Log.d(TAG, parseGeoPoint.getLatitude() + ";" + parseGeoPoint.getLongitude());

                    ParseUser user = ParseUser.getCurrentUser();

                    // Without a logged-in user the location is only logged.
                    if (user != null) {

                        user.put("localizacao", parseGeoPoint);

                        // Saved in the background; the outcome is only logged.
                        user.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null)
                                    Log.d(TAG, "Dados de GEO salvos!");
                                else
                                    Log.d(TAG, "Erro ao salvar dados de GEO. " + e.getMessage());
                            }
                        });
                    }
                }
            }
        });

        if (ParseUser.getCurrentUser() != null)
        {
            // Grava as informações do installation
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            // Links the installation to the user only once: when "user" is already set, this save
            // is skipped.
            if (installation != null && installation.get("user") == null)
            {
                installation.put("user", ParseUser.getCurrentUser());
                installation.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null)
                            Log.d(TAG, "Gravou o installation.");
                        else
                            Log.d(TAG, "Erro ao buscar user. " + e.getMessage());
                    }
                });
            }
        }

        // Abre a tela inicial
        FragmentManager fragmentManager = getSupportFragmentManager();
        // This is the initial screen. Drawer selections later replace the same container, and a
        // recreated activity keeps the screen it had.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .replace(R.id.container,
                            Fragment.instantiate(this, MainFragment.class.getName()))
                    .commit();
        }

        // Runs off the main thread. It stores the user and ANDROID_ID as "UniqueId" on the
        // installation. This happens on every start, even if "user" was already linked above.
        // Without a logged-in user or an installation it only logs. An opened push starts the
        // launcher activity (ParsePushBroadcastReceiver, declared in the manifest), which goes on
        // here with a saved session.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                Log.d(TAG, "androidID=" + android_id);
                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                ParseUser user = ParseUser.getCurrentUser();

                if (installation != null && user != null)
                {
                    installation.put("user", user);
                    installation.put("UniqueId",android_id);
                    // Not awaited: the task ends right after scheduling this save, and its result
                    // is not checked.
                    installation.saveInBackground();
                    Log.d(TAG, "Executando push interno.");
                }
                else
                    Log.d(TAG, "Não executou o push interno. Installation nulo.");
                return null;
            }
        }.execute();
    }

    /**
     * Called by the drawer with a zero-based position; adding 1 maps it to cases 1 to 6, e.g.
     * position 0 opens OndeDoarFragment and position 5 logs out. Any other position does nothing.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();

        switch (position+1) {

            case 1:
                // The title is only stored here; it appears when restoreActionBar next runs from
                // onCreateOptionsMenu.
                mTitle = getString(R.string.titulo_ondeDoar);

                // replace drops whatever fragment the container held, and with no back stack
                // entry, Back does not return to the previous section.
                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                Fragment.instantiate(this, OndeDoarFragment.class.getName()))
                        .commit();
                break;

            case 2: //"Aptidão"
                mTitle = getString(R.string.titulo_aptidao);

                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                Fragment.instantiate(this, AptidaoFragment.class.getName()))
                        .commit();
                break;

            case 3:
                mTitle = getString(R.string.titulo_esclarecimentos);

                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                Fragment.instantiate(this, EsclarecimentosFragment.class.getName()))
                        .commit();
                break;

            case 4:
                mTitle = getString(R.string.titulo_sobre);

                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                Fragment.instantiate(this, SobreFragment.class.getName()))
                        .commit();
                break;

            case 5:
                mTitle = getString(R.string.titulo_minhaConta);

                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                Fragment.instantiate(this, MinhaContaFragment.class.getName()))
                        .commit();
                break;

            // Leaves mTitle unchanged; logout only acts when a user is logged in.
            case 6: //"Sair"

                logout();

                break;

            default:
                break;
        }
    }

    /**
     * Called from PlaceholderFragment.onAttach with that fragment's 1-based section number, using
     * the same numbering as the drawer cases; only the title is set, except for section 6, which
     * also logs out.
     */
    public void onSectionAttached(int number) {
        switch (number) {

            case 1:
                mTitle = getString(R.string.titulo_ondeDoar);
                break;

            case 2: //"Aptidão"
                mTitle = getString(R.string.titulo_aptidao);
                break;

            case 3:
                mTitle = getString(R.string.titulo_esclarecimentos);
                break;

            case 4:
                mTitle = getString(R.string.titulo_sobre);
                break;

            case 5:
                mTitle = getString(R.string.titulo_minhaConta);
                break;

            case 6: //Sair

                mTitle = getString(R.string.titulo_sair);

                logout();

                break;

            default:
                break;
        }
    }

    /**
     * Requires the activity to have an action bar; it applies mTitle in standard navigation mode.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }


    /**
     * Builds the menu and title only while the drawer is closed; while it is open, the base class
     * decides and its result is returned. Returning true lets the menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ok=true;

        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.main, menu);
            restoreActionBar();
        } else {

            ok = super.onCreateOptionsMenu(menu);
        }

        return ok;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }


        public static PlaceholderFragment newInstance() {
            PlaceholderFragment fragment = new PlaceholderFragment();
            return fragment;
        }

        /**
         * Public no-argument constructor, which the fragment framework needs to recreate the
         * fragment from saved state.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            TextView textView = (TextView) rootView.findViewById(R.id.section_label);

            // Only sections 3 and 4 put text into section_label; every other section keeps the
            // layout's own text.
            switch (getArguments().getInt(ARG_SECTION_NUMBER)) {
                case 2:

                    rootView = inflater.inflate(R.layout.fragment_main, container, false);

                    break;

                case 3:

                    // The raw file holds HTML; readRawFile returns its plain text, or null if
                    // reading fails.
                    textView.setText(readRawFile(getActivity().getApplicationContext(),R.raw.esclarecimentos));

                    break;

                case 4:

                    textView.setText(readRawFile(getActivity().getApplicationContext(),R.raw.sobre));

                    break;

                default:
                    break;
            }

            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            // Reports the section number so the host's title matches; the host must be a
            // MainActivity and the arguments must hold ARG_SECTION_NUMBER.
            super.onAttach(activity);
            ((MainActivity) activity).onSectionAttached(
                    getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }

    /**
     * Acts only when a user is logged in: it logs out of Parse and replaces this screen with the
     * login screen; otherwise nothing happens.
     */
    private void logout()
    {
        ParseUser currentUser = ParseUser.getCurrentUser();

        if(currentUser != null)
        {
            ParseUser.logOut();
            Log.d(TAG,"Usuário saiu.");
            exibirLogin();
        }
    }

    /**
     * finish() removes this activity, so Back from the login screen does not return to it.
     */
    private void exibirLogin()
    {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);

        finish();
    }

    /**
     * Reads a raw resource fully, decodes it with the platform default charset and strips the HTML
     * tags via Html.fromHtml. On IOException the empty catch leaves text as it was, so null is
     * returned when the read failed.
     */
    private static String readRawFile(Context context, int resId)
    {
        // lê o arquivo
        InputStream inputStream = context.getResources().openRawResource(resId);
        String text=null;

        try
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Reads one byte at a time; read() returns -1 at end of stream, which ends the loop.
            int i = inputStream.read();

            while (i != -1)
            {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();

            text = byteArrayOutputStream.toString();

            // faz o parser de html
            text = Html.fromHtml(text).toString();

        } catch (IOException e) {}

        return text;
    }

}
