/*
 * Starts LoginActivity from the package's launcher intent and checks where each button leads. A
 * saved session skips straight to MainActivity, and btnEntrar checks its fields before the
 * password. btnLogarFacebook sends an unknown account to CadastroActivity and a known one to
 * MainActivity. The two link buttons open their screens.
 */
package co.velroria.velroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginActivityTest extends ParseTestBase {

    private static LoginActivity abrirApp() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("co.velroria.velroria");
        // Confirms the launcher entry is LoginActivity, so these tests start where a real launch
        // starts.
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    @Test
    public void inicioMostraLoginESessaoSalvaVaiParaMain() throws Exception {
        LoginActivity login = abrirApp();
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnEntrar).getVisibility());
        assertEquals(null, ParseUser.getCurrentUser());

        // novoDoador leaves the donor logged in, so the next launch finds a session and goes on to
        // MainActivity.
        novoDoador("Masculino");
        assertEquals(MainActivity.class.getName(), proximaActivity(abrirApp()));
    }

    @Test
    public void entrarConfereCamposESenha() throws Exception {
        ParseUser doador = novoDoador("Feminino");
        String usuario = doador.getUsername();
        ParseUser.logOut();

        LoginActivity login = abrirApp();
        clicar(login, R.id.btnEntrar);
        // An empty username is reported first, then an empty password.
        esperarToast("Informe o usuário.");
        digitar(login, R.id.txtUsuario, usuario);
        clicar(login, R.id.btnEntrar);
        esperarToast("Informe a senha.");

        digitar(login, R.id.txtSenha, "errada");
        clicar(login, R.id.btnEntrar);
        // The server rejects the wrong password, its message is shown, and no session is left
        // behind.
        esperarToast("Invalid username/password.");
        assertEquals(null, ParseUser.getCurrentUser());

        // novoDoador gives every donor the password senha.
        digitar(login, R.id.txtSenha, "senha");
        clicar(login, R.id.btnEntrar);
        assertEquals(MainActivity.class.getName(), proximaActivity(login));
        assertEquals(usuario, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void facebookNovoVaiAoCadastroEConhecidoAMain() throws Exception {
        LoginActivity login = abrirApp();
        clicar(login, R.id.btnLogarFacebook);
        // The first login leaves a current user but is sent to sign-up with a toast. The second
        // login must match that user's id and go to MainActivity.
        assertEquals(CadastroActivity.class.getName(), proximaActivity(login));
        esperarToast("Usuário não cadastrado.");
        String id = ParseUser.getCurrentUser().getObjectId();
        ParseUser.logOut();

        login = abrirApp();
        clicar(login, R.id.btnLogarFacebook);
        assertEquals(MainActivity.class.getName(), proximaActivity(login));
        assertEquals(id, ParseUser.getCurrentUser().getObjectId());
        // Removed so that the next run again starts with an unknown account.
        ParseUser.getCurrentUser().delete();
    }

    @Test
    public void linksAbremCadastroERecuperarSenha() {
        LoginActivity login = abrirApp();
        clicar(login, R.id.btnCadastrar);
        assertEquals(CadastroActivity.class.getName(), proximaActivity(login));
        // LoginActivity finishes itself when it opens CadastroActivity.
        assertTrue(login.isFinishing());

        login = abrirApp();
        clicar(login, R.id.btnRecuperarSenha);
        assertEquals(RecuperarSenhaActivity.class.getName(), proximaActivity(login));
    }
}
