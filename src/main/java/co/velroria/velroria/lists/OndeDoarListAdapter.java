/*
 * Feeds blood centres to a ListView: the list is loaded once when the adapter is built, each row
 * shows name, address and formatted distance, and sortByDistance reorders that same list in place
 * and refreshes the view.
 */
package co.velroria.velroria.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.velroria.velroria.R;
import co.velroria.velroria.daos.HemocentroDao;
import co.velroria.velroria.models.HemocentroVO;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OndeDoarListAdapter extends BaseAdapter {
    /**
     * Field initializers run before the constructor body, so the blocking query in getAll() runs
     * on whichever thread creates the adapter; a failed query leaves the list empty.
     */
    List<HemocentroVO> listaVO = new HemocentroDao().getAll();
    private Context ctx;

    public OndeDoarListAdapter(Context context) {
        ctx = context;
    }

    @Override
    public int getCount() {
        return listaVO.size();
    }

    @Override
    public Object getItem(int i) {
        return listaVO.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids change after sortByDistance.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Only new rows are inflated; a recycled row is refilled as is.
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.item_ondedoar, viewGroup, false);
        }

        TextView txtNomeHemocentro = (TextView) view.findViewById(R.id.txtNomeHemocentro);
        TextView txtEnderecoHemocentro = (TextView) view.findViewById(R.id.txtEnderecoHemocentro);
        TextView txtDistanciaHemocentro = (TextView) view.findViewById(R.id.txtDistanciaHemocentro);

        HemocentroVO hemo = listaVO.get(i);

        txtNomeHemocentro.setText(hemo.nomeHemocentro);
        txtEnderecoHemocentro.setText(hemo.enderecoHemocentro);
        txtDistanciaHemocentro.setText(hemo.getDistanciaHemocentroDisplayName());

        return view;
    }

    public void sortByDistance()
    {
        Comparator<HemocentroVO> comparator = new Comparator<HemocentroVO>() {
            @Override
            public int compare(HemocentroVO hemocentroVO, HemocentroVO hemocentroVO2) {
                // Centres loaded while the current user had no location keep distance 0.0;
                // Collections.sort is stable, so these tie and keep query order.
                return Double.compare(hemocentroVO.distanciaHemocentro, hemocentroVO2.distanciaHemocentro);
            }
        };

        Collections.sort(listaVO, comparator);
        this.notifyDataSetChanged();
    }
}
