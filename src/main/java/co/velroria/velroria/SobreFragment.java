/*
 * Shows the About text: the raw resource sobre is read as bytes, decoded, stripped of HTML and put
 * into the section label of the shared fragment_main layout.
 */
package co.velroria.velroria;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SobreFragment extends Fragment {

    /**
     * The context argument is not used; it returns a new fragment with no arguments.
     */
    public static Fragment newInstance(Context context) {
        SobreFragment f = new SobreFragment();

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent, so the root's layout_ attributes are not applied against
        // container, and the view is not attached here.
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_main, null);
        final TextView textView = (TextView) root.findViewById(R.id.section_label);

        textView.setText(readRawFile(getActivity().getApplicationContext(),R.raw.sobre));

        return root;
    }

    /**
     * Reads the whole resource one byte at a time until read() returns -1, decodes it with the
     * platform default charset and keeps only the plain text of the HTML; if an IOException
     * occurs, text stays null and null is returned.
     */
    private static String readRawFile(Context context, int resId)
    {
        // lê o arquivo
        InputStream inputStream = context.getResources().openRawResource(resId);
        String text=null;

        try
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int i = inputStream.read();

            while (i != -1)
            {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();

            text = byteArrayOutputStream.toString();

            // faz o parser de html
            text = Html.fromHtml(text).toString();

        } catch (IOException e) {}

        return text;
    }

}
