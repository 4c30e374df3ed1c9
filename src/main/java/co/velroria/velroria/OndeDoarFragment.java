/*
 * Returns the ListView at once, with no adapter. An AsyncTask builds OndeDoarListAdapter in the
 * background, then sets it and sorts it on the main thread. The click listener turns the tapped
 * HemocentroVO row into a map intent, so taps have no rows to act on until the task ends.
 */
package co.velroria.velroria;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import co.velroria.velroria.lists.OndeDoarListAdapter;
import co.velroria.velroria.models.HemocentroVO;

/**
 * Lists the blood centres, nearest first. A tap opens the centre's location in a map app.
 */
public class OndeDoarFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ListView lista = (ListView) inflater.inflate(R.layout.fragment_onde_doar, container, false);
        // Captured once here, so the background thread never calls getActivity itself.
        final Context context = getActivity();

        // The adapter runs its blocking query when it is built, so it is built off the main thread.
        new AsyncTask<Void, Void, OndeDoarListAdapter>() {
            @Override
            protected OndeDoarListAdapter doInBackground(Void... params) {
                return new OndeDoarListAdapter(context);
            }

            @Override
            protected void onPostExecute(OndeDoarListAdapter adapter) {
                lista.setAdapter(adapter);
                // sortByDistance runs on the main thread, after the list already has its adapter.
                adapter.sortByDistance();
            }
        }.execute();

        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HemocentroVO hemo = (HemocentroVO) parent.getItemAtPosition(position);
                // hemo.localizacao is the intent's data. For a centre at latitude 0 and longitude
                // 0.05, the test sees geo:0.0,0.05.
                startActivity(new Intent(Intent.ACTION_VIEW, hemo.localizacao));
            }
        });

        return lista;
    }
}
