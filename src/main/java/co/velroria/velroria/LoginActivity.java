/*
 * Signs a user in to Parse with a username and password or through Facebook, or sends them to
 * sign-up or password recovery. When a session is already cached, onCreate goes straight to
 * MainActivity. Each navigation starts another activity and finishes this one, so the login screen
 * does not stay on the back stack. A Facebook login that creates a new Parse user is sent to
 * CadastroActivity to fill in the profile, while a returning user goes home. onActivityResult
 * forwards the Facebook result so these logins can finish.
 */
package co.velroria.velroria;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

public class LoginActivity extends Activity {

    /**
     * Holds the dialog for the login in progress. Each login callback dismisses it first.
     */
    private ProgressDialog mprogressDialog;

    private static final String TAG = "login";
    private final Activity _context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ParseUser currentUser = ParseUser.getCurrentUser();

        // With a cached session, exibirHome starts MainActivity and finishes this activity, but
        // the rest of onCreate still runs and attaches the listeners.
        if (currentUser != null) {
            exibirHome();
        }

        final EditText txtUsuario = (EditText) findViewById(R.id.txtUsuario);
        final EditText txtSenha = (EditText) findViewById(R.id.txtSenha);
        final Button btnEntrar = (Button) findViewById(R.id.btnEntrar);
        final ImageButton btnLogarFacebook = (ImageButton) findViewById(R.id.btnLogarFacebook);
        final Button btnCadastrar = (Button) findViewById(R.id.btnCadastrar);
        final Button btnRecuperarSenha = (Button) findViewById(R.id.btnRecuperarSenha);

        btnEntrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The blank checks use trimmed text, but logInInBackground receives the username
                // and password exactly as typed.
                if (TextUtils.isEmpty(txtUsuario.getText().toString().trim())) {
                    exibirMensagem("Informe o usuário.");
                } else if (TextUtils.isEmpty(txtSenha.getText().toString().trim())) {
                    exibirMensagem("Informe a senha.");
                } else {
                    Log.d(TAG, "Autenticando...");
                    mprogressDialog = ProgressDialog.show(_context, "Aguarde", "Autenticando...");

                    ParseUser.logInInBackground(txtUsuario.getText().toString(), txtSenha.getText().toString(), new LogInCallback() {
                        @Override
                        public void done(ParseUser user, ParseException e) {

                            mprogressDialog.dismiss();

                            // An error takes precedence. A null user with no error also shows the
                            // failure toast and stays on this screen.
                            if (e != null) {
                                exibirMensagem(e.getMessage());
                            } else {
                                if (user != null) {
                                    Log.d(TAG, "Logado...");
                                    exibirHome();
                                } else {
                                    exibirMensagem("Falha ao logar.");
                                    Log.d(TAG, "Erro...");
                                }
                            }
                        }
                    });
                }
            }
        });

        btnLogarFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Facebook is set up again on every click, just before the login starts.
                ParseFacebookUtils.initialize(getString(R.string.facebook_apiId));

                mprogressDialog = ProgressDialog.show(LoginActivity.this, "Aguarde", "Autenticando...");
                // logIn is called from a new worker thread rather than directly in the click
                // handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        ParseFacebookUtils.logIn(LoginActivity.this, new LogInCallback() {
                            @Override
                            public void done(ParseUser parseUser, ParseException e) {
                                mprogressDialog.dismiss();

                                if (e != null) {
                                    exibirMensagem(e.getMessage());
                                } else if (parseUser == null) {
                                    exibirMensagem("Falha ao logar.");
                                } else if (parseUser.isNew()) {
                                    exibirMensagem("Usuário não cadastrado.");
                                    exibirCadastro();
                                } else {
                                    exibirHome();
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        btnCadastrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exibirCadastro();
            }
        });

        btnRecuperarSenha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exibirRecuperarSenha();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the Facebook result on so the pending logIn callback started from
        // btnLogarFacebook can run.
        ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
    }

    private void exibirHome() {
        Intent i = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(i);
        finish();
    }

    private void exibirCadastro() {
        Intent i = new Intent(LoginActivity.this, CadastroActivity.class);
        startActivity(i);
        finish();
    }

    private void exibirRecuperarSenha() {
        Intent i = new Intent(LoginActivity.this, RecuperarSenhaActivity.class);
        startActivity(i);
        finish();
    }

    private void exibirMensagem(String mensagem) {
        Toast toast = Toast.makeText(getBaseContext(), mensagem, Toast.LENGTH_LONG);
        toast.show();
    }

}
