/*
 * Drives the section at drawer position 1 and checks its waiting message and the fields it saves
 * to the Parse user. Each test signs up a fresh donor and opens MainActivity. It then reports
 * donations through the date picker or a typed period, or toggles chkInapto. Saves end
 * asynchronously, so each result is polled with esperar until the label or the user changes.
 */
package co.velroria.velroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.EditText;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

public class AptidaoFragmentTest extends ParseTestBase {

    /**
     * Reads lblMensagem from the fragment's current view each time, so it always reflects the
     * latest update.
     */
    private static String mensagem(Fragment aptidao) {
        return MainActivityTest.texto(aptidao, R.id.lblMensagem);
    }

    /** Reports a donation made this many days ago through the date picker. */
    private static void reportar(Fragment aptidao, int diasAtras) {
        aptidao.getView().findViewById(R.id.btnReportar).performClick();
        // Taken as the most recent dialog, so it must be read right after the click that opens it.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar data = Calendar.getInstance();
        // Steps back diasAtras days from today; 0 reports a donation made today.
        data.add(Calendar.DAY_OF_MONTH, -diasAtras);
        picker.updateDate(data.get(Calendar.YEAR), data.get(Calendar.MONTH), data.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void reportarInformarPeriodoEInaptoPermanente() throws Exception {
        ParseUser user = novoDoador("Masculino");
        Fragment aptidao = MainActivityTest.abrirSecao(MainActivityTest.abrirMain(), 1);
        // novoDoador stores apto true and dataAptidao as now, so the section starts out saying the
        // donor can give.
        assertEquals("Você já pode doar.", mensagem(aptidao));

        reportar(aptidao, 0);
        // A donation today by a donor whose sexo is Masculino gives a 60-day wait.
        esperar(() -> mensagem(aptidao).equals("Você poderá doar em 60 dias."));

        aptidao.getView().findViewById(R.id.btnInformarPeriodo).performClick();
        AlertDialog vazio = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming with the field left empty only shows a toast; the message keeps the 60-day
        // wait.
        vazio.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperarToast("Informe o número de dias.");
        assertEquals("Você poderá doar em 60 dias.", mensagem(aptidao));

        aptidao.getView().findViewById(R.id.btnInformarPeriodo).performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.userInput)).setText("10");
        // A typed period of 10 replaces the computed wait.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(() -> mensagem(aptidao).equals("Você poderá doar em 10 dias."));

        CheckBox inapto = aptidao.getView().findViewById(R.id.chkInapto);
        // Checking chkInapto saves isInaptoPermanente true and apto false, and removes dataAptidao
        // on the server.
        inapto.performClick();
        esperar(() -> mensagem(aptidao).equals("Você não pode doar."));
        ParseUser salvo = ParseUser.getQuery().get(user.getObjectId());
        assertTrue(salvo.getBoolean("isInaptoPermanente"));
        assertFalse(salvo.getBoolean("apto"));
        assertNull(salvo.getDate("dataAptidao"));

        // dataAptidao was cleared, so after unchecking there is nothing left to wait for and the
        // donor is apto again.
        inapto.performClick();
        esperar(() -> mensagem(aptidao).equals("Você já pode doar."));
        assertTrue(ParseUser.getQuery().get(user.getObjectId()).getBoolean("apto"));
    }

    @Test
    public void esperaDe90DiasParaMulherEMensagens() throws Exception {
        ParseUser user = novoDoador("Feminino");
        MainActivity main = MainActivityTest.abrirMain();
        Fragment aptidao = MainActivityTest.abrirSecao(main, 1);

        // For sexo Feminino the wait is 90 days, so a donation 10 days ago leaves 90 - 10 = 80.
        reportar(aptidao, 10);
        esperar(() -> mensagem(aptidao).equals("Você poderá doar em 80 dias."));
        // The in-memory user is read rather than refetched, so the save must update this same
        // object.
        esperar(() -> !user.getBoolean("apto"));

        // 100 days ago is past the 90-day wait, so the donor can give at once.
        reportar(aptidao, 100);
        esperar(() -> mensagem(aptidao).equals("Você já pode doar."));
        esperar(() -> user.getBoolean("apto"));

        ((CheckBox) aptidao.getView().findViewById(R.id.chkInapto)).performClick();
        esperar(() -> mensagem(aptidao).equals("Você não pode doar."));
        // Reopening builds a new fragment, which must read the inapto state back to show the same
        // message and a checked box.
        Fragment reaberta = MainActivityTest.abrirSecao(main, 1);
        assertEquals("Você não pode doar.", mensagem(reaberta));
        assertTrue(((CheckBox) reaberta.getView().findViewById(R.id.chkInapto)).isChecked());
    }
}
