/*
 * Shows the logged-in Parse user's account form and saves edits back to that user. onCreateView
 * fills the fields from the user's "nome", "sexo", "idade" and "tipoSanguineo" values and shows
 * the stored age as a birth year. The button validates the fields, converts the year back to an
 * age, and saves in the background behind a progress dialog. On success it shows a toast and
 * starts MainActivity; on failure it logs and shows an error toast.
 */
package co.velroria.velroria;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Calendar;

/**
 * Fragment que exibe e altera os dados da conta do usuário
 */
public class MinhaContaFragment extends Fragment {

    /**
     * Shown when a save starts and dismissed in the save callback.
     */
    private ProgressDialog mprogressDialog;

    /**
     * The context argument is not used; the fragment is created with no arguments.
     */
    public static Fragment newInstance(Context context) {
        MinhaContaFragment f = new MinhaContaFragment();

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.activity_minhaconta, container, false);

        final TextView txtNome = (TextView) root.findViewById(R.id.txtNome);

        final Spinner cboSexo = (Spinner) root.findViewById(R.id.cboSexo);
        final TextView txtNascimento = (TextView) root.findViewById(R.id.txtNascimento);
        final Spinner cboTipoSanguineo = (Spinner) root.findViewById(R.id.cboTipoSanguineo);

        Button btnGravarConta = (Button) root.findViewById(R.id.btnGravarConta);

        // Pega os dados do usuário atual
        ParseUser user = ParseUser.getCurrentUser();

        // Exibe os dados no formulário
        txtNome.setText((user.get("nome") != null) ? user.get("nome").toString() : "");

        // Sexo
        ArrayAdapter adapter = (ArrayAdapter) cboSexo.getAdapter();
        // getPosition looks up the stored text among the spinner's items and gives -1 if that text
        // is not among them.
        int position = adapter.getPosition((user.get("sexo") != null) ? user.get("sexo").toString() : "0");
        cboSexo.setSelection(position);

        // Data nascimento
        int anoNascimento = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt((user.get("idade")!=null) ? user.get("idade").toString() : "18");
        // The user record stores an age, not a date: the shown year is the current year minus
        // "idade" (18 when unset), e.g. an age of 30 shows the current year minus 30.
        txtNascimento.setText(String.valueOf(anoNascimento));

        // Tipo Sanguíneo
        adapter = (ArrayAdapter) cboTipoSanguineo.getAdapter();
        // Falls back to "Não sei" when no blood type is stored; as above, text missing from the
        // items gives -1.
        position = adapter.getPosition((user.get("tipoSanguineo") != null) ? user.get("tipoSanguineo").toString() : "Não sei");

        cboTipoSanguineo.setSelection(position);

        // Grava a conta quando clicar no botão
        btnGravarConta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Valida Name
                if (TextUtils.isEmpty(txtNome.getText().toString().trim())) {
                    exibirMensagem("Informe seu nome.");
                }
                // Valida Sexo
                else if (cboSexo.getSelectedItem() == null) {
                    exibirMensagem("Informe seu sexo.");
                }
                // Valida Data de nascimento
                else if (TextUtils.isEmpty(txtNascimento.getText().toString().trim())) {
                    exibirMensagem("Informe seu ano de nascimento.");
                }
                // Valida Tipo sanguíneo
                else if (cboTipoSanguineo.getSelectedItem() == null) {
                    exibirMensagem("Informe seu tipo sanguíneo.");
                } else {
                    int anoAtual = Calendar.getInstance().get(Calendar.YEAR);

                    // Recupera o usuário atual
                    ParseUser user = ParseUser.getCurrentUser();

                    // Atribui os novos valores
                    user.put("sexo", cboSexo.getSelectedItem().toString());
                    // Converts the entered year back to an age, the reverse of the display step,
                    // so an unchanged year stores the same age again within the same year.
                    // parseInt needs a whole number here; the checks above only reject blank text.
                    user.put("idade", anoAtual - Integer.parseInt(txtNascimento.getText().toString()));
                    user.put("tipoSanguineo", cboTipoSanguineo.getSelectedItem().toString());
                    user.put("nome", txtNome.getText().toString());

                    // The dialog uses the root view's context and stays up until the save callback
                    // runs.
                    mprogressDialog = ProgressDialog.show(root.getContext(), "Aguarde", "Processando...");

                    user.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {

                            // Fecha o dialog
                            mprogressDialog.dismiss();

                            // A user who has already left this screen gets neither the message
                            // nor the home screen.
                            if (getActivity() == null) {
                                return;
                            }

                            if (e == null) // Usuário atualizado
                            {
                                exibirMensagem("Cadastro alterado com sucesso.");
                                exibirHome();
                            } else {
                                // Logs the Parse error and shows a generic message.
                                Log.e("MinhaContaFragment", e.getMessage());
                                exibirMensagem("Erro ao criar usuário.");
                            }
                        }
                    });
                }
            }
        });

        return root;
    }

    /**
     * Needs the fragment to be attached, since it reads the context through getActivity().
     */
    private void exibirMensagem(String mensagem)
    {
        Toast toast = Toast.makeText(getActivity().getBaseContext(), mensagem, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Starts a new MainActivity on top, which opens its home fragment because it has no saved
     * state; the current activity is not finished.
     */
    private void exibirHome(){

        Intent i = new Intent(getActivity(), MainActivity.class);
        startActivity(i);

    }
}
