/*
 * Walks a new user through a paged sign-up form and creates their account on the Parse backend,
 * either through Facebook login or with a username, password and email. Pages pag1 to pag4 each
 * check one profile answer, then hide themselves and show the next page. On pag5 both account
 * routes copy the same profile fields from the earlier pages onto a ParseUser, request the device
 * location in the background and store it as localizacao, and link the Parse installation to the
 * user. A successful route replaces pag5 with pag6, whose button opens MainActivity and closes
 * this screen.
 */
package co.velroria.velroria;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.parse.LocationCallback;
import com.parse.LogInCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class CadastroActivity extends Activity {

    private static final String TAG = "cadastro";
    /**
     * Holds the wait dialog that was shown most recently. Each request's callback dismisses
     * whatever this field points to, so a new show call replaces the reference to the old dialog.
     */
    private Dialog progressDialog;
    /**
     * These two flags are written only by the counts in ExisteUsuario and ExisteEmail, and those
     * methods return them.
     */
    private boolean mExisteUsuario = false;
    private boolean mExisteEmail = false;
    /**
     * A named reference to this activity for the anonymous listeners, where this refers to the
     * listener itself.
     */
    private final Activity _context = this;

    /**
     * Sets up Parse and Facebook and attaches every button's listener. The form's answers stay in
     * the views and are read again only when an account route builds the user.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastro);

        final Activity activity = this;

        // Inicializando o Parse
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs on a background thread with keys taken from string resources. Nothing in
                // onCreate waits for it to finish before the listeners below are attached.
                Parse.initialize(activity, getString(R.string.parse_applicationId), getString(R.string.parse_clientKey));
                return null;
            }
        }.execute();

        // Runs on the main thread, before any button can start a Facebook login.
        ParseFacebookUtils.initialize(getString(R.string.facebook_apiId));

        // Every input view is looked up once and captured as a final by the listeners. The page
        // containers are looked up again inside each handler.
        final ImageButton btnProximo1 = (ImageButton) findViewById(R.id.btnProximo1);
        final ImageButton btnProximo2 = (ImageButton) findViewById(R.id.btnProximo2);
        final ImageButton btnProximo3 = (ImageButton) findViewById(R.id.btnProximo3);
        final ImageButton btnProximo4 = (ImageButton) findViewById(R.id.btnProximo4);
        final ImageButton btnFacebook = (ImageButton) findViewById(R.id.btnFacebook);
        final ImageButton btnGravar = (ImageButton) findViewById(R.id.btnGravar);
        final ImageButton btnFinalizar = (ImageButton) findViewById(R.id.btnFinalizar);
        final EditText txtNome = (EditText) findViewById(R.id.txtNome);
        final Spinner cboSexo = (Spinner) findViewById(R.id.cboSexo);
        final EditText txtNascimento = (EditText) findViewById(R.id.txtNascimento);
        final Spinner cboTipoSanguineo = (Spinner) findViewById(R.id.cboTipoSanguineo);
        final EditText txtUsuario = (EditText) findViewById(R.id.txtUsuario);
        final EditText txtEmail = (EditText) findViewById(R.id.txtEmail);
        final EditText txtSenha = (EditText) findViewById(R.id.txtSenha);
        final EditText txtConfirmaSenha = (EditText) findViewById(R.id.txtConfirmaSenha);

        btnProximo1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LinearLayout pag1 = (LinearLayout) findViewById(R.id.pag1);
                LinearLayout pag2 = (LinearLayout) findViewById(R.id.pag2);

                // Trimming means a name made only of spaces counts as blank and keeps the user on
                // pag1.
                if (TextUtils.isEmpty(txtNome.getText().toString().trim())) {
                    exibirMensagem("Informe seu nome.");
                } else {

                    pag1.setVisibility(View.GONE);
                    pag2.setVisibility(View.VISIBLE);
                }
            }
        });

        btnProximo2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LinearLayout pag2 = (LinearLayout) findViewById(R.id.pag2);
                LinearLayout pag3 = (LinearLayout) findViewById(R.id.pag3);

                // The spinner returns null only when nothing is selected, for example when its
                // adapter is empty. Any shown choice is accepted.
                if (cboSexo.getSelectedItem() == null) {
                    exibirMensagem("Informe seu sexo.");
                } else {
                    pag2.setVisibility(View.GONE);
                    pag3.setVisibility(View.VISIBLE);
                }
            }
        });

        btnProximo3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LinearLayout pag3 = (LinearLayout) findViewById(R.id.pag3);
                LinearLayout pag4 = (LinearLayout) findViewById(R.id.pag4);

                // Only emptiness is checked here. The text is read as an integer year later, when
                // either account route builds the user.
                if (TextUtils.isEmpty(txtNascimento.getText().toString().trim())) {
                    exibirMensagem("Informe seu ano de nascimento.");
                } else {

                    pag3.setVisibility(View.GONE);
                    pag4.setVisibility(View.VISIBLE);
                }
            }
        });

        btnProximo4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LinearLayout pag4 = (LinearLayout) findViewById(R.id.pag4);
                // pag5 is cast to ScrollView, unlike the LinearLayout pages before it, so its
                // layout element must be a ScrollView for this cast to hold.
                ScrollView pag5 = (ScrollView) findViewById(R.id.pag5);

                if (cboTipoSanguineo.getSelectedItem() == null) {
                    exibirMensagem("Informe seu tipo sanguíneo.");
                } else {

                    pag4.setVisibility(View.GONE);
                    pag5.setVisibility(View.VISIBLE);
                }
            }
        });

        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is shown before logIn and dismissed first thing in the callback,
                // whether the login succeeds, fails or is cancelled.
                progressDialog = ProgressDialog.show(CadastroActivity.this, "Aguarde", "Autenticando...", true);

                // These are the Facebook permissions requested. The profile values saved below
                // still come from the form fields.
                List<String> permissions = Arrays.asList("user_about_me", "public_profile", "user_friends", "user_relationships", "user_birthday", "user_location");

                // The login result comes back through onActivityResult, which passes it to
                // finishAuthentication so this callback can run.
                ParseFacebookUtils.logIn(permissions, _context, new LogInCallback() {
                    @Override
                    public void done(final ParseUser user, ParseException err) {

                        progressDialog.dismiss();

                        // Three outcomes. An error is logged and shown as a toast. A null user
                        // with no error means the login was cancelled and is only logged. Any
                        // other user continues on to pag6.
                        if (err != null) {
                            Log.d(TAG, err.getMessage());
                            exibirMensagem(err.getMessage());
                        } else if (user == null) {
                            Log.d(TAG, "Uh oh. The user cancelled the Facebook login.");
                        } else {
                            // Profile fields are written only for an account this login has just
                            // created. A returning Facebook user keeps its stored data and goes
                            // straight to pag6.
                            if (user.isNew()) {

                                // idade = current year minus typed year; a typed year 30 below the
                                // current one gives 30.
                                final int anoAtual = Calendar.getInstance().get(Calendar.YEAR);

                                // pag2 and pag4 let the user through only with a selection, and
                                // that selection is what these toString calls read.
                                user.put("sexo", cboSexo.getSelectedItem().toString());
                                user.put("idade", anoAtual - Integer.parseInt(txtNascimento.getText().toString()));
                                user.put("tipoSanguineo", cboTipoSanguineo.getSelectedItem().toString());
                                user.put("nome", txtNome.getText().toString());
                                user.put("dataAptidao", Calendar.getInstance().getTime());
                                user.put("apto", true);
                                user.put("isDoador", true);

                                // The location request has a 50000 ms timeout and finishes
                                // independently of the save below. A null point, from a timeout or
                                // an error, leaves the account without localizacao.
                                ParseGeoPoint.getCurrentLocationInBackground(50000, new LocationCallback() {
                                    @Override
                                    public void done(ParseGeoPoint parseGeoPoint, ParseException e) {
                                        if (parseGeoPoint != null) {

                                            Log.d(TAG, parseGeoPoint.getLatitude() + ";" + parseGeoPoint.getLongitude());

                                            // This local variable shadows the outer user. It reads
                                            // the session's current user, which the Facebook login
                                            // has just set, and saves only after adding the point.
                                            ParseUser user = ParseUser.getCurrentUser();

                                            if (user != null) {
                                                user.put("localizacao", parseGeoPoint);

                                                user.saveInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(ParseException e) {
                                                        if (e == null)
                                                            Log.d(TAG, "Dados de GEO salvos no cadastro!");
                                                        else
                                                            Log.d(TAG, "Erro ao salvar dados de GEO. " + e.getMessage());
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });

                                // A second dialog takes over the field and stays up until the
                                // profile save ends. A save error is shown as a toast, but the
                                // switch to pag6 below has already happened by then.
                                progressDialog = ProgressDialog.show(CadastroActivity.this, "Aguarde", "Processando...", true);

                                user.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {

                                        progressDialog.dismiss();

                                        if (e != null) {
                                            Log.d(TAG, e.getMessage());
                                            exibirMensagem(e.getMessage());
                                        } else {
                                            Log.d(TAG, "Salvo!");
                                        }
                                    }
                                });

                                // The installation is linked to the current user and gets the
                                // ANDROID_ID string as UniqueId. Its save runs in the background
                                // with no callback.
                                String android_id = Settings.Secure.getString(getApplicationContext()
                                        .getContentResolver(), Settings.Secure.ANDROID_ID);

                                Log.d(TAG, "androidID=" + android_id);

                                ParseInstallation installation = ParseInstallation.getCurrentInstallation();

                                installation.put("user", ParseUser.getCurrentUser());
                                installation.put("UniqueId", android_id);

                                installation.saveInBackground();

                                Log.d(TAG, "User signed up and logged in through Facebook!");
                            } else {
                                Log.d(TAG, "User logged in through Facebook!");
                            }

                            // Both new and returning Facebook users reach this page switch without
                            // waiting for any of the saves started above.
                            ScrollView pag5 = (ScrollView) findViewById(R.id.pag5);
                            LinearLayout pag6 = (LinearLayout) findViewById(R.id.pag6);

                            pag5.setVisibility(View.GONE);
                            pag6.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });

        btnGravar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order, and the first failure shows its message and stops. The
                // password pair is compared as typed, which is the text setPassword receives.
                if (TextUtils.isEmpty(txtUsuario.getText().toString().trim())) {
                    exibirMensagem("Informe um nome de usuário.");
                } else if (ExisteUsuario(txtUsuario.getText().toString().trim())) {
                    // ExisteUsuario waits for a server count inside this click handler. A failed
                    // count reads as zero, so the name is treated as free and the checks continue.
                    exibirMensagem("Nome de usuário já utilizado.");
                } else if (TextUtils.isEmpty(txtSenha.getText().toString().trim())) {
                    exibirMensagem("Informe uma senha.");
                } else if (TextUtils.isEmpty(txtConfirmaSenha.getText().toString().trim())) {
                    exibirMensagem("Confirme a senha.");
                } else if (!txtSenha.getText().toString().equals(txtConfirmaSenha.getText().toString())) {
                    // Worked example: a password "abc" and a confirmation "abc " pass both trimmed
                    // blank checks above, but they differ here, so the user sees this message.
                    exibirMensagem("Confirme a senha.");
                } else if (TextUtils.isEmpty(txtEmail.getText().toString().trim())) {
                    // Only blankness is checked for the email. No format check is made in this
                    // handler.
                    exibirMensagem("Informe um e-mail válido.");
                } else if (ExisteEmail(txtEmail.getText().toString().trim())) {
                    exibirMensagem("E-mail já cadastrado.");
                } else {

                    // Uses the same rule as the Facebook route: idade is the current year minus
                    // the year typed on pag3.
                    final int anoAtual = Calendar.getInstance().get(Calendar.YEAR);

                    final ParseUser user = new ParseUser();
                    // Username, password and email are stored as typed, without the trim used by
                    // the checks. For example, " ana" is counted as "ana" but saved with its
                    // leading space.
                    user.setUsername(String.valueOf(txtUsuario.getText()));
                    user.setPassword(String.valueOf(txtSenha.getText()));
                    user.setEmail(String.valueOf(txtEmail.getText()));

                    // These seven fields match the ones the Facebook route writes, so accounts
                    // from both routes carry the same columns.
                    user.put("sexo", cboSexo.getSelectedItem().toString());
                    user.put("idade", anoAtual - Integer.parseInt(txtNascimento.getText().toString()));
                    user.put("tipoSanguineo", cboTipoSanguineo.getSelectedItem().toString());
                    user.put("nome", txtNome.getText().toString());
                    // dataAptidao records the moment of sign-up, and apto and isDoador both start
                    // true.
                    user.put("dataAptidao", Calendar.getInstance().getTime());
                    user.put("apto", true);
                    user.put("isDoador", true);

                    // The point goes on this user. Once the sign-up below has given it an id, it
                    // is saved as well.
                    ParseGeoPoint.getCurrentLocationInBackground(50000, new LocationCallback() {
                        @Override
                        public void done(ParseGeoPoint parseGeoPoint, ParseException e) {
                            if (parseGeoPoint != null) {
                                user.put("localizacao", parseGeoPoint);
                                if (user.getObjectId() != null) {
                                    user.saveInBackground();
                                }
                            }
                        }
                    });

                    // The dialog stays up until signUpInBackground calls back, on success or
                    // error.
                    progressDialog = ProgressDialog.show(CadastroActivity.this, "Aguarde", "Processando...", true);

                    // On success the new account becomes the current user, so getCurrentUser below
                    // returns this account.
                    user.signUpInBackground(new SignUpCallback() {
                        @Override
                        public void done(ParseException e) {

                            progressDialog.dismiss();

                            if (e == null) {
                                if (ParseUser.getCurrentUser() != null) {
                                    ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                                    installation.put("user", ParseUser.getCurrentUser());

                                    // The callback logs the same line whether or not the
                                    // installation save failed.
                                    installation.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            Log.d(TAG, "Gravou user no installation.");
                                        }
                                    });
                                }

                                // Only a successful sign-up moves on to pag6.
                                ScrollView pag5 = (ScrollView) findViewById(R.id.pag5);
                                LinearLayout pag6 = (LinearLayout) findViewById(R.id.pag6);

                                pag5.setVisibility(View.GONE);
                                pag6.setVisibility(View.VISIBLE);
                            } else {
                                // On failure the server's message goes only to the log. The user
                                // sees a generic toast and stays on pag5 to try again.
                                Log.e(TAG, e.getMessage());
                                exibirMensagem("Erro ao criar usuário");
                            }
                        }
                    });
                }
            }
        });

        btnFinalizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // exibirHome starts MainActivity and finishes this activity, so Back does not
                // return to the form.
                exibirHome();
            }
        });
    }

    /**
     * Counts users whose email equals the argument and waits for the count, so the answer is for
     * the text typed now. mExisteEmail is true when the count is non-zero.
     */
    private boolean ExisteEmail(String email) {

        if (contarUsuarios("email", email) == 0) {
            mExisteEmail = false;
            Log.e(TAG, "Não existe email");
        } else {
            mExisteEmail = true;
            Log.e(TAG, "Existe email");
        }
        return mExisteEmail;
    }

    /**
     * Same check as ExisteEmail, but against the username column, and it records the result in
     * mExisteUsuario.
     */
    private boolean ExisteUsuario(String usuario) {

        if (contarUsuarios("username", usuario) == 0) {
            mExisteUsuario = false;
            Log.e(TAG, "Não existe usuario");
        } else {
            mExisteUsuario = true;
            Log.e(TAG, "Existe usuario");
        }
        return mExisteUsuario;
    }

    /**
     * Counts the users whose field equals the value, waiting for the count. A count error is only
     * logged and counts as zero.
     */
    private int contarUsuarios(String campo, String valor) {
        // count() runs synchronously on the calling thread. Both callers reach it from the
        // btnGravar click handler, which runs on the main thread.
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo(campo, valor);
        try {
            return query.count();
        } catch (ParseException e) {
            Log.d(TAG, e.getMessage());
            return 0;
        }
    }

    /**
     * Starts a Facebook link only when the user is not linked yet. The callback checks the link
     * again and logs only if it now exists, whatever ex holds.
     */
    private void linkUser(final ParseUser user) {
        if (!ParseFacebookUtils.isLinked(user)) {
            ParseFacebookUtils.link(user, this, new SaveCallback() {
                @Override
                public void done(ParseException ex) {
                    if (ParseFacebookUtils.isLinked(user)) {
                        Log.d("MyApp", "Woohoo, user logged in with Facebook!");
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the Facebook result to ParseFacebookUtils so the pending logIn started from this
        // activity can complete and call its callback.
        ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
        Log.d(TAG, "Rodou o onActivityResult.");
    }

    private void exibirMensagem(String mensagem){
        // Uses the base context and the short duration, while LoginActivity's version uses the
        // long one.
        Toast toast = Toast.makeText(getBaseContext(), mensagem, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void exibirHome() {
        Intent i = new Intent(CadastroActivity.this, MainActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * A separate Facebook login with its own permission list that only logs the outcome. It checks
     * the user before the error, so an error with no user logs both the cancel line and the error
     * message.
     */
    private void onLoginButtonClicked() {
        progressDialog = ProgressDialog.show(CadastroActivity.this, "", "Logging in...", true);
        List<String> permissions = Arrays.asList("basic_info", "user_about_me", "user_relationships", "user_birthday", "user_location");
        ParseFacebookUtils.logIn(permissions, this, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException err) {
                progressDialog.dismiss();

                if (user == null) {
                    Log.d(TAG, "Uh oh. The user cancelled the Facebook login.");
                } else if (user.isNew()) {
                    Log.d(TAG, "User signed up and logged in through Facebook!");
                } else {
                    Log.d(TAG, "User logged in through Facebook!");
                }

                if (err != null) {
                    Log.d(TAG, err.getMessage());
                }
            }
        });
    }

}
