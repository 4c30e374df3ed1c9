/*
 * Drives the password-reset screen through Robolectric against the Parse server. A submit with no
 * e-mail must be refused with a prompt. A submit with a registered user's e-mail must report that
 * instructions were sent and open the login screen.
 */
package co.velroria.velroria;

import static org.junit.Assert.assertEquals;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RecuperarSenhaActivityTest extends ParseTestBase {

    @Test
    public void pedeOEmailEEnviaAsInstrucoes() throws Exception {
        String email = novoDoador("Masculino").getEmail();
        // Logs out after creating the user, so the screen opens with no one signed in.
        ParseUser.logOut();

        RecuperarSenhaActivity recuperar = Robolectric.buildActivity(RecuperarSenhaActivity.class).setup().get();
        clicar(recuperar, R.id.btnResetarSenha);
        esperarToast("Informe o e-mail.");

        digitar(recuperar, R.id.txtEmail, email);
        clicar(recuperar, R.id.btnResetarSenha);
        esperarToast("Instruções enviadas para o e-mail.");
        assertEquals(LoginActivity.class.getName(), proximaActivity(recuperar));
    }
}
