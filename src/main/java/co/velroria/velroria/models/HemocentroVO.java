/*
 * Holds one centre's name, address, map URI and distance; a distance of 3.456 shows as "3.46 Km".
 */
package co.velroria.velroria.models;

import android.net.Uri;

public class HemocentroVO {
    public String nomeHemocentro;
    public String enderecoHemocentro;
    public double distanciaHemocentro;
    public Uri localizacao;

    public String getDistanciaHemocentroDisplayName() {
        return String.format("%.2f Km", distanciaHemocentro);
    }
}
