/*
 * Inflates fragment_main and returns it without attaching it to the container, because the
 * fragment manager adds the view itself; nothing else is kept.
 */
package co.velroria.velroria;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The home screen MainActivity opens on: fragment_main with its own welcome text.
 */
public class MainFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }
}
