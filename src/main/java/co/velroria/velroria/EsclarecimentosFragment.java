/*
 * Displays a fixed explanatory text in the section_label view of the fragment_main layout.
 * readRawFile copies the raw resource esclarecimentos into memory byte by byte, decodes it, and
 * runs it through Html.fromHtml so only the plain characters reach the TextView.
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

public class EsclarecimentosFragment extends Fragment {

    public EsclarecimentosFragment(){}

    /**
     * Returns a new instance of this fragment.
     */
    public static Fragment newInstance(Context context) {
        EsclarecimentosFragment f = new EsclarecimentosFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_main, null);
        TextView textView = (TextView) root.findViewById(R.id.section_label);
        // The text is read again from the raw resource on every onCreateView, using the hosting
        // activity's application context.
        textView.setText(readRawFile(getActivity().getApplicationContext(), R.raw.esclarecimentos));

        return root;
    }

    private static String readRawFile(Context context, int resId) {
        InputStream inputStream = context.getResources().openRawResource(resId);
        String s = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Reads one byte per call until read returns -1 at end of stream.
            int i = inputStream.read();
            while (i != -1)
            {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
            // toString decodes the bytes with the platform default charset. fromHtml parses the
            // markup into styled text, and the second toString keeps only its characters.
            s = Html.fromHtml(byteArrayOutputStream.toString()).toString();
        } catch (IOException e) {

        }
        // An IOException leaves s at null, and null is what the method returns.
        return s;
    }
}
