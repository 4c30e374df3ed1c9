/*
 * Lets the signed-in Parse user record when they may donate again, and shows how many days remain.
 * Three controls write the same user fields. A date picker adds 60 or 90 days to the chosen day, a
 * prompt adds a typed number of days to now, and a checkbox marks the user permanently unfit and
 * drops the date. Each change is saved in the background behind a progress dialog, and on success
 * atualizarMensagem redraws the label from the saved date. atualizarMensagem also brings the
 * "apto" flag in line with whether that date has passed, and saves again only when the flag must
 * change.
 */
package co.velroria.velroria;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Calendar;
import java.util.Date;

public class AptidaoFragment extends Fragment {

    /**
     * Initial date for the picker, reset to today on each click on btnReportar; the month is
     * zero-based, as Calendar gives it and DatePickerDialog expects it.
     */
    private int mDay;
    private int mMonth;
    private int mYear;
    /**
     * Progress dialog of the most recent save; each save callback in this class dismisses whatever
     * this field holds when its save ends.
     */
    private ProgressDialog mprogressDialog;

    /**
     * Returns a new fragment with no arguments; everything it shows comes from the current Parse
     * user.
     */
    public static Fragment newInstance(Context context) {

        AptidaoFragment f = new AptidaoFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_aptidao, null);
        final TextView lblMensagem = (TextView)root.findViewById(R.id.lblMensagem);
        final Button btnReportar = (Button) root.findViewById(R.id.btnReportar);
        final Button btnInformarPeriodo = (Button) root.findViewById(R.id.btnInformarPeriodo);
        final CheckBox chkInapto = (CheckBox) root.findViewById(R.id.chkInapto);


        // Records the day of a past donation: the picker opens on today, and the next allowed date
        // is computed from the chosen day.
        btnReportar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);

                final DatePickerDialog dpd = new DatePickerDialog(AptidaoFragment.this.getActivity(),
                    new DatePickerDialog.OnDateSetListener() {
                         @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // Acts only while the picker is still on screen, so a call made after
                            // the dialog has gone away is ignored.
                            if (view.isShown()) {
                                Calendar cal = Calendar.getInstance();
                                // Only year, month and day are replaced, so the current time of
                                // day stays in the result.
                                cal.set(year, monthOfYear,dayOfMonth);
                                final ParseUser user = ParseUser.getCurrentUser();
                                // Exactly "Masculino" waits 60 days; any other value waits 90. For
                                // example, picking 1 March gives 30 April for "Masculino" and 30
                                // May otherwise.
                                if (user.get("sexo").toString().equals("Masculino")) {
                                    cal.add(Calendar.DAY_OF_MONTH, 60);
                                } else {
                                    cal.add(Calendar.DAY_OF_MONTH, 90);
                                }
                                Date dataAptidao = cal.getTime();
                                user.put("dataAptidao", dataAptidao);
                                // A new date always clears permanent unfitness, and the checkbox
                                // is unchecked before the save so the screen matches the fields.
                                user.put("isInaptoPermanente", false);
                                chkInapto.setChecked(false);
                                mprogressDialog = ProgressDialog.show(AptidaoFragment.this.getActivity(), "Aguarde", "Processando...");
                                user.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        mprogressDialog.dismiss();
                                        // On success the label is recomputed, and that step may
                                        // also change and save the apto flag.
                                        if (e == null) {
                                            atualizarMensagem(root);
                                        } else {
                                            exibirMensagem("Erro ao alterar cadastro.");
                                        }
                                    }
                                });
                            }
                        }
                    }, mYear, mMonth, mDay);
                dpd.show();
            }
        });

        // Asks for a number of days counted from now until the user may donate.
        btnInformarPeriodo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater li = LayoutInflater.from(root.getContext());
                View promptView = li.inflate(R.layout.prompts, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(root.getContext());
                alertDialogBuilder.setView(promptView);
                final EditText input = (EditText) promptView.findViewById(R.id.userInput);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                alertDialogBuilder.setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Calendar cal = Calendar.getInstance();
                                // The offset is added to the current moment, so the time of day is
                                // kept as well. An empty or too long number changes nothing.
                                int dias;
                                try {
                                    dias = Integer.parseInt(input.getText().toString());
                                } catch (NumberFormatException e) {
                                    exibirMensagem("Informe o número de dias.");
                                    return;
                                }
                                // Day overflow rolls into the following months, so 30 days added
                                // to 20 January gives 19 February.
                                cal.add(Calendar.DAY_OF_MONTH, dias);
                                Date dataAptidao = cal.getTime();
                                final ParseUser user = ParseUser.getCurrentUser();
                                user.put("dataAptidao", dataAptidao);
                                user.put("isInaptoPermanente", false);
                                chkInapto.setChecked(false);
                                mprogressDialog = ProgressDialog.show(root.getContext(), "Aguarde", "Processando...");
                                user.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        mprogressDialog.dismiss();
                                        if (e == null) {
                                            atualizarMensagem(root);
                                        } else {
                                            exibirMensagem("Erro ao alterar cadastro.");
                                        }
                                    }
                                });
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertD = alertDialogBuilder.create();
                alertD.show();
            }
        });

        // The saved fields follow the box. Checked sets apto false and removes the date, so
        // atualizarMensagem shows "Você não pode doar.". Unchecked sets the date to now, so the
        // day difference comes out as 0 and the label reads "Você já pode doar.".
        chkInapto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ParseUser user = ParseUser.getCurrentUser();
                user.put("isInaptoPermanente", chkInapto.isChecked());
                user.put("apto", !chkInapto.isChecked());
                if (chkInapto.isChecked()) {
                    user.remove("dataAptidao");
                } else {
                    user.put("dataAptidao", Calendar.getInstance().getTime());
                }
                mprogressDialog = ProgressDialog.show(root.getContext(), "Aguarde", "Processando...");
                user.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        mprogressDialog.dismiss();
                        if (e == null) {
                            atualizarMensagem(root);
                        } else {
                            exibirMensagem("Erro ao alterar cadastro.");
                        }
                    }
                });
            }
        });

        // The checkbox state is restored from the saved flag each time the view is built, after
        // the label has been filled in.
        atualizarMensagem(root);
        ParseUser user = ParseUser.getCurrentUser();
        if (user.getBoolean("isInaptoPermanente")){
            chkInapto.setChecked(true);
        }

        return root;
    }

    private void exibirMensagem(String mensagem) {
        // A save can end after the user has left this screen; then there is no activity to show it.
        if (getActivity() == null) {
            return;
        }
        Toast toast = Toast.makeText(AptidaoFragment.this.getActivity().getBaseContext(), mensagem, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Fills the label from dataAptidao. When the stored "apto" flag disagrees with that date, it
     * corrects the flag and saves it. When the flag already matches, nothing is saved, so repeated
     * calls cause no extra saves.
     */
    private void atualizarMensagem(View v) {
        // Not shown once the user has left this screen; it runs again when the screen opens.
        if (getActivity() == null) {
            return;
        }
        ParseUser user = ParseUser.getCurrentUser();
        TextView lblMensagem = (TextView)v.findViewById(R.id.lblMensagem);
        if (user.getDate("dataAptidao") != null) {
            Date aptidao = user.getDate("dataAptidao");
            long dias = dateDiffInDays(Calendar.getInstance().getTime(), aptidao);
            // dias counts whole days left, rounded toward zero, so a date less than 24 hours ahead
            // gives 0 and is treated as already reached.
            if (dias > 0) {
                Log.d("AptidaoFragment", "veio aqui" + user.getBoolean("apto"));
                // The date is still ahead but the user is stored as apto, so the flag is switched
                // to false and saved.
                if (user.getBoolean("apto")) {
                    user.put("apto", false);
                    mprogressDialog = ProgressDialog.show(AptidaoFragment.this.getActivity(), "Aguarde", "Processando...");
                    user.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            mprogressDialog.dismiss();
                            if (e != null) {
                                exibirMensagem("Erro ao alterar cadastro.");
                            }
                        }
                    });
                    user.fetchInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject parseObject, ParseException e) {
                            Log.d("AptidaoFragment", "Fetch feito!");
                        }
                    });
                }

                // Adds one to cover the partial day dropped by rounding: a date 36 hours ahead
                // gives dias 1 and the text "2 dias".
                lblMensagem.setText("Você poderá doar em " + (dias+1) + " dias.");
            } else {
                dias = dias * -1;
                // The date has been reached, so apto is set to true and saved only if it was
                // false.
                if (!user.getBoolean("apto")) {
                    user.put("apto", true);
                    mprogressDialog = ProgressDialog.show(AptidaoFragment.this.getActivity(), "Aguarde", "Processando...");
                    user.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            mprogressDialog.dismiss();
                            if (e != null) {
                                exibirMensagem("Erro ao alterar cadastro.");
                            }
                        }
                    });
                    user.fetchInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject parseObject, ParseException e) {
                            Log.d("AptidaoFragment", "Fetch feito!");
                        }
                    });
                }
                lblMensagem.setText("Você já pode doar.");
            }
        } else {
            // With no date and no permanent flag, the label keeps the text it already has.
            if (user.getBoolean("isInaptoPermanente")) {
                lblMensagem.setText("Você não pode doar.");
            }
        }
    }

    /**
     * Returns the number of whole days from dateStart to dateStop, positive when dateStop is later
     * and 0 when they are less than a day apart.
     */
    private long dateDiffInDays(Date dateStart, Date dateStop) {
        long diffDays = 0;
        try {
            long diff = dateStop.getTime() - dateStart.getTime();
            long diffSeconds = diff / 1000 % 60;
            long diffMinutes = diff / (60 * 1000) % 60;
            long diffHours = diff / (60 * 60 * 1000) % 24;
            // A day is 86,400,000 ms, so 50 hours (180,000,000 ms) gives 2. Java's long division
            // truncates toward zero, so minus 50 hours gives -2.
            diffDays = diff / (24 * 60 * 60 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return diffDays;
    }
}
