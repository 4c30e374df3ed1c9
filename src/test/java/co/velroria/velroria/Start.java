/*
 * Builds the login activity from the package's launch intent, then walks its view tree depth-first
 * from the decor view, printing one line for each visible widget.
 */
package co.velroria.velroria;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the README's start command. It starts the app in its host, Robolectric, as the
 * launcher does, and prints the screen it shows. The Parse server must be running.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // The launch intent is what the launcher would send, taken from the manifest's launcher
        // activity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("co.velroria.velroria");
        // setup() runs the activity through create, start and resume, as a real launch does.
        Activity activity = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        System.out.println("Tela: " + activity.getClass().getSimpleName());
        imprimir(activity.getWindow().getDecorView());
    }

    private static void imprimir(View view) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is checked before TextView because it is a subclass; otherwise fields would
        // print their text instead of their hint.
        if (view instanceof EditText) {
            System.out.println("  [campo] " + ((EditText) view).getHint());
        } else if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("  [botão] " + view.getContentDescription());
        }
        // Children are visited in layout order, so the output follows the tree from top to bottom.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                imprimir(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
