/*
 * Password-reset screen: it initializes Parse from string resources, then on a button press asks
 * Parse to email reset instructions to the entered address. A progress dialog covers the request.
 * Success shows a toast and moves to LoginActivity, while failure shows the Parse error message.
 */
package co.velroria.velroria;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

/**
 * Activity que exibe a tela de recuperação de senha
 */
public class RecuperarSenhaActivity extends ActionBarActivity {

    /**
     * Shown when the request starts and dismissed first in the callback.
     */
    private ProgressDialog mprogressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recuperar_senha);

        // Parse must be initialized before the reset request below; the keys come from string
        // resources.
        Parse.initialize(this, getString(R.string.parse_applicationId), getString(R.string.parse_clientKey));

        final EditText txtEmail = (EditText) findViewById(R.id.txtEmail);
        Button btnResetarSenha = (Button) findViewById(R.id.btnResetarSenha);

        // Quando clicar no botão, solicita a recuperação de senha na nuvem
        btnResetarSenha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is rejected; any other text is sent as typed.
                if (TextUtils.isEmpty(txtEmail.getText()))
                    exibirMensagem("Informe o e-mail.");
                else
                {
                    mprogressDialog = ProgressDialog.show(RecuperarSenhaActivity.this, "Aguarde", "Autenticando...");

                    ParseUser.requestPasswordResetInBackground(txtEmail.getText().toString(),
                            new RequestPasswordResetCallback() {

                                @Override
                                public void done(ParseException e) {

                                    // Dismissed first, whatever the outcome.
                                    mprogressDialog.dismiss();

                                    // On failure the Parse exception's own message is shown to the
                                    // user.
                                    if (e == null)
                                    {
                                        exibirMensagem("Instruções enviadas para o e-mail.");
                                        exibirLogin();
                                    }
                                    else exibirMensagem(e.getMessage());
                                }
                            });
                }
            }
        });
    }

    /**
     * Returning true makes the inflated menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.recuperar_senha, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }

    private void exibirMensagem(String mensagem)
    {
        Toast toast = Toast.makeText(getBaseContext(), mensagem, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * finish() takes this screen off the stack, so Back from the login screen does not return
     * here.
     */
    private void exibirLogin()
    {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);

        finish();
    }
}
