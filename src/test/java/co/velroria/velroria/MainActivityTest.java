/*
 * Exercises MainActivity and the sections its drawer opens, against the Parse server. abrirMain,
 * menu, abrirSecao and texto are also used by other test classes to reach a section as a user
 * would. abrirSecao relies on the drawer's root view being the ListView and on the container
 * holding the chosen fragment once the looper runs. The tests cover the start screen, saving the
 * location and installation, each section by position, sign-out and a push with a custom action.
 */
package co.velroria.velroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivityTest extends ParseTestBase {

    static MainActivity abrirMain() {
        // setup drives the activity to resumed, so its fragments exist and have views.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static ListView menu(MainActivity main) {
        // The drawer fragment's root view is the ListView itself, so it is cast directly.
        return (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    /** Opens the drawer and taps the section at this 0-based position, as a user does. */
    static Fragment abrirSecao(MainActivity main, int posicao) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // performItemClick goes through the list's click listener, so the drawer callback runs
        // just as for a real tap.
        shadowOf(menu(main)).performItemClick(posicao);
        // Robolectric draws no frames, so the drawer's closing slide is ended here.
        drawer.closeDrawer(GravityCompat.START, false);
        // Idling lets the fragment transaction commit before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static String texto(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void principalTemMenuInicioLocalizacaoEInstallation() throws Exception {
        ParseUser user = novoDoador("Masculino");
        Context app = RuntimeEnvironment.getApplication();
        // Called before the activity starts, so its own location request is the only listener
        // left.
        LocationManager locationManager = localizacaoDoParse();

        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // Clearing the user here means the later "Gravou o installation." check proves that
        // MainActivity sets it.
        installation.remove("user");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
        ListAdapter itens = menu(main).getAdapter();
        // Titles in drawer order; positions 0 to 5 are the ones abrirSecao uses.
        int[] titulos = {R.string.titulo_ondeDoar, R.string.titulo_aptidao, R.string.titulo_esclarecimentos,
                R.string.titulo_sobre, R.string.titulo_minhaConta, R.string.titulo_sair};
        assertEquals(titulos.length, itens.getCount());
        for (int i = 0; i < titulos.length; i++) {
            assertEquals(app.getString(titulos[i]), itens.getItem(i));
        }

        // This point must end up in the user's localizacao on the server, as latitude -22.9 and
        // longitude -43.2.
        simularLocalizacao(locationManager, -22.9, -43.2);
        esperarLog("main", "Dados de GEO salvos!");
        ParseGeoPoint salvo = ParseUser.getQuery().get(user.getObjectId()).getParseGeoPoint("localizacao");
        assertEquals(-22.9, salvo.getLatitude(), 1e-9);
        assertEquals(-43.2, salvo.getLongitude(), 1e-9);
        esperarLog("main", "Gravou o installation.");
        assertEquals(user, installation.getParseUser("user"));

        abrirSecao(main, 1);
        // Opening position 1 sets the action bar title to that section's name.
        assertEquals("Aptidão", main.getSupportActionBar().getTitle());
        // Turning the device keeps the chosen screen.
        controller.recreate();
        // The restored container must hold AptidaoFragment, not the MainFragment that a fresh
        // start shows.
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof AptidaoFragment);
    }

    private static void novoHemocentro(String nome, ParseGeoPoint localizacao) throws Exception {
        // Centres are stored as Parse users flagged isDoador false.
        ParseUser centro = new ParseUser();
        centro.setUsername(unico("centro"));
        centro.setPassword("senha");
        centro.put("nome", nome);
        centro.put("endereco", "Rua " + nome);
        // A null point leaves localizacao unset, which is the case the list must leave out.
        if (localizacao != null) {
            centro.put("localizacao", localizacao);
        }
        centro.put("isDoador", false);
        centro.signUp();
        // Logging out after signUp lets the next centre or donor sign up in its own session.
        ParseUser.logOut();
    }

    @Test
    public void ondeDoarListaDoMaisPertoEAbreOMapa() throws Exception {
        // unico(" ") gives a space followed by nanoTime, so these names differ from rows left by
        // earlier runs.
        String sufixo = unico(" ");
        novoHemocentro("Sem local" + sufixo, null);
        // Near latitude 0, 0.1 degree of longitude is about 11.12 km from the donor at (0, 0), and
        // 0.05 degree is about 5.56 km.
        novoHemocentro("Longe" + sufixo, new ParseGeoPoint(0, 0.1));
        novoHemocentro("Perto" + sufixo, new ParseGeoPoint(0, 0.05));
        ParseUser user = novoDoador("Masculino");
        user.put("localizacao", new ParseGeoPoint(0, 0));
        // The donor's own point is the origin that distances are measured from.
        user.save();

        MainActivity main = abrirMain();
        ListView lista = (ListView) abrirSecao(main, 0).getView();
        // The adapter is set by a background task, so the test waits for it.
        esperar(() -> lista.getAdapter() != null);
        List<String> nomes = new ArrayList<>();
        List<String> distancias = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // getView with a null convertView builds every row, so rows off screen are read too.
            TextView linha = lista.getAdapter().getView(i, null, lista).findViewById(R.id.txtNomeHemocentro);
            View pai = (View) linha.getParent();
            nomes.add(linha.getText().toString());
            distancias.add(((TextView) pai.findViewById(R.id.txtDistanciaHemocentro)).getText().toString());
            if (i > 0) {
                // Parses the number before " Km" to check that distances never decrease down the
                // list.
                assertTrue(Double.parseDouble(distancias.get(i - 1).split(" ")[0])
                        <= Double.parseDouble(distancias.get(i).split(" ")[0]));
            }
        }
        int perto = nomes.indexOf("Perto" + sufixo);
        int longe = nomes.indexOf("Longe" + sufixo);
        assertTrue(perto >= 0 && perto < longe);
        // A centre with no localizacao does not appear in the list.
        assertFalse(nomes.contains("Sem local" + sufixo));
        assertEquals("5.56 Km", distancias.get(perto));
        assertEquals("11.12 Km", distancias.get(longe));

        shadowOf(lista).performItemClick(perto);
        Intent mapa = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mapa.getAction());
        // The intent data is a geo URI with latitude first, then longitude.
        assertEquals("geo:0.0,0.05", mapa.getDataString());
    }

    @Test
    public void esclarecimentosESobreMostramTextoSemHtml() throws Exception {
        novoDoador("Feminino");
        MainActivity main = abrirMain();
        String esclarecimentos = texto(abrirSecao(main, 2), R.id.section_label);
        assertEquals("Esclarecimentos", main.getSupportActionBar().getTitle());
        // Both waiting periods must be mentioned, and no raw HTML tag may be left in the shown
        // text.
        assertTrue(esclarecimentos.contains("60 dias") && esclarecimentos.contains("90 dias"));
        assertFalse(esclarecimentos.contains("<"));
        String sobre = texto(abrirSecao(main, 3), R.id.section_label);
        assertTrue(sobre.contains("hemocentro"));
        assertFalse(sobre.contains("<"));
    }

    @Test
    public void minhaContaMostraEGravaOsDados() throws Exception {
        ParseUser user = novoDoador("Feminino");
        int ano = Calendar.getInstance().get(Calendar.YEAR);
        MainActivity main = abrirMain();
        Fragment conta = abrirSecao(main, 4);
        assertEquals("Fulano", texto(conta, R.id.txtNome));
        // The fields show what novoDoador stored; nascimento appears as this year minus idade 30.
        assertEquals(String.valueOf(ano - 30), texto(conta, R.id.txtNascimento));
        Spinner sexo = conta.getView().findViewById(R.id.cboSexo);
        assertEquals("Feminino", sexo.getSelectedItem());
        assertEquals("O+", ((Spinner) conta.getView().findViewById(R.id.cboTipoSanguineo)).getSelectedItem());

        ((TextView) conta.getView().findViewById(R.id.txtNome)).setText("Fulana");
        ((TextView) conta.getView().findViewById(R.id.txtNascimento)).setText(String.valueOf(ano - 41));
        // Index 0 of cboSexo is saved as Masculino, as the server check below shows.
        sexo.setSelection(0);
        conta.getView().findViewById(R.id.btnGravarConta).performClick();
        esperarToast("Cadastro alterado com sucesso.");
        // A successful save shows the toast and starts MainActivity again.
        assertEquals(MainActivity.class.getName(), proximaActivity(main));
        ParseUser salvo = ParseUser.getQuery().get(user.getObjectId());
        assertEquals("Fulana", salvo.getString("nome"));
        // A year of this year minus 41 is saved as idade 41.
        assertEquals(41, salvo.getInt("idade"));
        assertEquals("Masculino", salvo.getString("sexo"));

        // Leaving the screen before the save ends shows nothing and opens nothing.
        ((TextView) conta.getView().findViewById(R.id.txtNome)).setText("Beltrana");
        conta.getView().findViewById(R.id.btnGravarConta).performClick();
        // Switching to section 3 before the save finishes takes the account fragment off screen.
        abrirSecao(main, 3);
        // Waits until the dialog shown during the save has closed, which marks the save as ended.
        esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The save still reaches the server after its screen is gone.
        assertEquals("Beltrana", ParseUser.getQuery().get(user.getObjectId()).getString("nome"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void sairVoltaAoLogin() throws Exception {
        novoDoador("Masculino");
        MainActivity main = abrirMain();
        abrirSecao(main, 5);
        // Position 5 logs out at once, starts LoginActivity and finishes MainActivity.
        assertNull(ParseUser.getCurrentUser());
        assertEquals(LoginActivity.class.getName(), proximaActivity(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void pushComAcaoPropriaChegaAoReceiver() {
        // Sent as Parse's receive broadcast, with a JSON com.parse.Data payload whose action field
        // names the app's own action.
        Intent push = new Intent("com.parse.push.intent.RECEIVE").setPackage("co.velroria.velroria");
        push.putExtra("com.parse.Data", "{\"action\":\"co.velroria.velroria.PUSH_CUSTOMIZADO\",\"alert\":\"Doe sangue\"}");
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver logs this under VelroRiaReceiver when it handles that action, and the first
        // entry is the one checked.
        assertEquals("Executou o push customizado", ShadowLog.getLogsForTag("VelroRiaReceiver").get(0).msg);
    }
}
