/*
 * Walks CadastroActivity's paged sign-up form against the Parse server. ateAPag5 fills pages 1 to
 * 4 with valid values. The tests check each page's required field, the order in which btnGravar
 * validates page 5 and the toast for each failure. They also check that a sign-up through
 * btnGravar or btnFacebook stores the profile, links the installation to the new user and shows
 * pag6.
 */
package co.velroria.velroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.location.LocationManager;
import android.view.View;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;

public class CadastroActivityTest extends ParseTestBase {

    private static boolean visivel(CadastroActivity cadastro, int id) {
        // Pages switch by visibility, so a page counts as shown only when it is exactly VISIBLE.
        return cadastro.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Pages 1 to 4 filled in, pag5 shown. */
    private static CadastroActivity ateAPag5() {
        CadastroActivity cadastro = Robolectric.buildActivity(CadastroActivity.class).setup().get();
        digitar(cadastro, R.id.txtNome, "Maria");
        clicar(cadastro, R.id.btnProximo1);
        clicar(cadastro, R.id.btnProximo2);
        // The birth year is this year minus 25, which conferirPerfil expects back as idade 25.
        digitar(cadastro, R.id.txtNascimento, String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 25));
        clicar(cadastro, R.id.btnProximo3);
        // Pages 2 and 4 are left at their defaults, which the saved profile shows as sexo
        // Masculino and tipoSanguineo A+.
        clicar(cadastro, R.id.btnProximo4);
        assertTrue(visivel(cadastro, R.id.pag5));
        return cadastro;
    }

    private static ParseUser doServidor(ParseUser user) {
        try {
            // Fetches a fresh copy, so the checks see what the server stored rather than local
            // fields.
            return ParseUser.getQuery().get(user.getObjectId());
        } catch (ParseException e) {
            // Rethrown unchecked so that the helper can be called inside esperar's lambdas, since
            // BooleanSupplier cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static void conferirPerfil(ParseUser user) {
        assertEquals("Maria", user.getString("nome"));
        assertEquals("Masculino", user.getString("sexo"));
        assertEquals(25, user.getInt("idade"));
        assertEquals("A+", user.getString("tipoSanguineo"));
        // Only the presence of dataAptidao is checked, because its value depends on the clock at
        // sign-up.
        assertNotNull(user.getDate("dataAptidao"));
        assertTrue(user.getBoolean("apto"));
        assertTrue(user.getBoolean("isDoador"));
    }

    @Test
    public void cadaPaginaConfereSeuCampo() {
        CadastroActivity cadastro = Robolectric.buildActivity(CadastroActivity.class).setup().get();
        clicar(cadastro, R.id.btnProximo1);
        esperarToast("Informe seu nome.");
        // A name made only of spaces counts as empty, so the form stays on pag1.
        digitar(cadastro, R.id.txtNome, "   ");
        clicar(cadastro, R.id.btnProximo1);
        assertTrue(visivel(cadastro, R.id.pag1));
        digitar(cadastro, R.id.txtNome, "Maria");
        clicar(cadastro, R.id.btnProximo1);
        assertTrue(visivel(cadastro, R.id.pag2) && !visivel(cadastro, R.id.pag1));
        clicar(cadastro, R.id.btnProximo2);
        assertTrue(visivel(cadastro, R.id.pag3));
        clicar(cadastro, R.id.btnProximo3);
        esperarToast("Informe seu ano de nascimento.");
        assertTrue(visivel(cadastro, R.id.pag3));
        // Any non-empty year lets page 3 pass here.
        digitar(cadastro, R.id.txtNascimento, "1990");
        clicar(cadastro, R.id.btnProximo3);
        assertTrue(visivel(cadastro, R.id.pag4));
        clicar(cadastro, R.id.btnProximo4);
        assertTrue(visivel(cadastro, R.id.pag5) && !visivel(cadastro, R.id.pag4));
    }

    @Test
    public void gravarConfereEmOrdemECriaOUsuario() throws Exception {
        ParseUser existente = novoDoador("Feminino");
        // The existing account provides a username and e-mail that are already taken. Logging out
        // leaves the form without a current user.
        ParseUser.logOut();

        CadastroActivity cadastro = ateAPag5();
        // Each click stops at the first failing check, in this order: empty username, taken
        // username, empty password, confirmation empty or different, invalid e-mail, taken e-mail.
        clicar(cadastro, R.id.btnGravar);
        esperarToast("Informe um nome de usuário.");
        digitar(cadastro, R.id.txtUsuario, existente.getUsername());
        clicar(cadastro, R.id.btnGravar);
        esperarToast("Nome de usuário já utilizado.");
        String usuario = unico("novo");
        digitar(cadastro, R.id.txtUsuario, usuario);
        clicar(cadastro, R.id.btnGravar);
        esperarToast("Informe uma senha.");
        digitar(cadastro, R.id.txtSenha, "segredo");
        clicar(cadastro, R.id.btnGravar);
        esperarToast("Confirme a senha.");
        digitar(cadastro, R.id.txtConfirmaSenha, "outra");
        clicar(cadastro, R.id.btnGravar);
        // A mismatched confirmation shows the same toast as an empty one.
        esperarToast("Confirme a senha.");
        digitar(cadastro, R.id.txtConfirmaSenha, "segredo");
        clicar(cadastro, R.id.btnGravar);
        esperarToast("Informe um e-mail válido.");
        digitar(cadastro, R.id.txtEmail, existente.getEmail());
        clicar(cadastro, R.id.btnGravar);
        esperarToast("E-mail já cadastrado.");
        // After every failure the form stays on pag5.
        assertTrue(visivel(cadastro, R.id.pag5));

        digitar(cadastro, R.id.txtEmail, usuario + "@exemplo.com");
        // Done before btnGravar, so only the location requests made from here on receive the
        // simulated point.
        LocationManager locationManager = localizacaoDoParse();
        clicar(cadastro, R.id.btnGravar);
        esperar(() -> visivel(cadastro, R.id.pag6));
        ParseUser user = ParseUser.getCurrentUser();
        assertEquals(usuario, user.getUsername());
        conferirPerfil(doServidor(user));
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // The installation's user field must point at the newly created account.
        assertEquals(user, installation.getParseUser("user"));

        // The point that comes after the sign-up is stored too.
        simularLocalizacao(locationManager, -22.9, -43.2);
        esperar(() -> doServidor(user).getParseGeoPoint("localizacao") != null);
        assertEquals(-22.9, doServidor(user).getParseGeoPoint("localizacao").getLatitude(), 1e-9);

        clicar(cadastro, R.id.btnFinalizar);
        // btnFinalizar on pag6 leads to MainActivity.
        assertEquals(MainActivity.class.getName(), proximaActivity(cadastro));
    }

    @Test
    public void cadastroPeloFacebookGravaOPerfil() throws Exception {
        CadastroActivity cadastro = ateAPag5();
        // Nothing on page 5 is filled in before btnFacebook, so this path skips the username,
        // password and e-mail checks.
        clicar(cadastro, R.id.btnFacebook);
        esperar(() -> visivel(cadastro, R.id.pag6));
        ParseUser user = ParseUser.getCurrentUser();
        // The profile save ends in the background. The log "Salvo!" under tag cadastro marks it
        // done, and only then is the server read.
        esperarLog("cadastro", "Salvo!");
        conferirPerfil(doServidor(user));
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        assertEquals(user, installation.getParseUser("user"));
        // This path also stores a UniqueId on the installation.
        assertNotNull(installation.getString("UniqueId"));
        // The account is deleted so later btnLogarFacebook tests again start with an unknown
        // account.
        user.delete();
    }
}
