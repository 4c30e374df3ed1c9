/*
 * Builds the drawer's section list and wires it to a DrawerLayout and the action bar. onAttach
 * casts the host activity to NavigationDrawerCallbacks, and onCreateView inflates the ListView and
 * fills it. The activity must then call setUp with the drawer fragment's id and its layout. The
 * click listener and onOptionsItemSelected use the fields setUp fills, so a tap or menu item
 * before setUp would fail. A tap checks the row, closes the drawer, then reports the row's
 * position to the activity.
 */
package co.velroria.velroria;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The drawer that lists the sections of MainActivity. A tap closes the drawer and hands the
 * 0-based position to the activity.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the activity that hosts the drawer.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Receives the row index in adapter order, from 0 for titulo_ondeDoar to 5 for
         * titulo_sair.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host does not implement the callbacks, the cast throws ClassCastException here at
        // attach time rather than on the first tap.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets this fragment receive onOptionsItemSelected, which is how home-button taps reach
        // the drawer toggle.
        setHasOptionsMenu(true);
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // The array order fixes the positions handed to the callback. Adding or moving a title
        // shifts every position after it.
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_activated_1, new String[]{
                getString(R.string.titulo_ondeDoar),
                getString(R.string.titulo_aptidao),
                getString(R.string.titulo_esclarecimentos),
                getString(R.string.titulo_sobre),
                getString(R.string.titulo_minhaConta),
                getString(R.string.titulo_sair)}));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawerListView.setItemChecked(position, true);
                // mDrawerLayout and mFragmentContainerView are set only in setUp, so a tap before
                // setUp throws NullPointerException. The drawer closes before the callback runs.
                mDrawerLayout.closeDrawer(mFragmentContainerView);
                mCallbacks.onNavigationDrawerItemSelected(position);
            }
        });
        return mDrawerListView;
    }

    public boolean isDrawerOpen() {
        // The null check covers calls made before setUp, which report the drawer as closed.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Hooks the drawer to the action bar's home button. Opening or closing it rebuilds the
     * options menu, which is where MainActivity shows the section's title.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The id is looked up among the activity's views, so setUp must run after the activity's
        // content view contains the drawer fragment.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.abrir_menu, R.string.fechar_menu) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // syncState matches the indicator to the drawer's current open or closed state. The
        // listener is added first, so later slides are tracked too.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle claims home-button taps to open or close the drawer, and other items fall
        // through. mDrawerToggle is null until setUp runs, so any menu item before that throws.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
