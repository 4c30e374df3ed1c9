package co.velroria.velroria.daos;

import android.net.Uri;
import android.util.Log;

import co.velroria.velroria.models.HemocentroVO;

import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads every user with isDoador false and a stored location as a hemocentro, on the calling
 * thread, since find() blocks.
 */
public class HemocentroDao {
    public List<HemocentroVO> getAll() {
        List<HemocentroVO> lista = new ArrayList<HemocentroVO>();

        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("isDoador", false);
        try {
            ParseGeoPoint ultimaLocalizacao = ParseUser.getCurrentUser().getParseGeoPoint("localizacao");

            List<ParseUser> parseObjects = query.find();
            for (int i = 0; i < parseObjects.size(); i++) {
                // A centre with no stored location can't be shown on a map, so it is left out.
                if (parseObjects.get(i).getParseGeoPoint("localizacao") == null)
                    continue;
                HemocentroVO hemo = new HemocentroVO();
                hemo.nomeHemocentro = parseObjects.get(i).getString("nome");
                hemo.enderecoHemocentro = parseObjects.get(i).getString("endereco");
                hemo.localizacao = Uri.parse("geo:" + parseObjects.get(i).getParseGeoPoint("localizacao").getLatitude() + "," + parseObjects.get(i).getParseGeoPoint("localizacao").getLongitude());

                // Without a user location the distance stays 0.0.
                if (ultimaLocalizacao != null)
                    hemo.distanciaHemocentro = parseObjects.get(i).getParseGeoPoint("localizacao").distanceInKilometersTo(ultimaLocalizacao);

                lista.add(hemo);
            }
        } catch (Exception e) {
            // A failed query, such as one with no network, gives an empty list.
            Log.d("hemocentroDAO", "Erro: " + e.getMessage());
        }
        return lista;
    }
}
