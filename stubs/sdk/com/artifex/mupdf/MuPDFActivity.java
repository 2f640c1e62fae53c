/*
 * Stand-in for com.artifex.mupdf.MuPDFActivity (the MuPDF viewer), which no registry here serves.
 * It renders nothing: it opens the PDF whose path the intent's data names and shows the file's
 * name and its page count (the "/Type /Page" objects in the file), under the "title" extra.
 */
package com.artifex.mupdf;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFActivity extends Activity {
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        if (title != null)
            setTitle(title);

        Uri uri = getIntent().getData();
        File file = new File(uri != null ? Uri.decode(uri.getEncodedPath()) : "");

        TextView name = new TextView(this);
        name.setText(file.getName());
        TextView pages = new TextView(this);
        try {
            pages.setText(countPages(file) + " pages");
        } catch (IOException e) {
            pages.setText("Cannot open document");
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(name);
        layout.addView(pages);
        setContentView(layout);
    }

    static int countPages(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                bytes.write(buffer, 0, n);
        }
        Matcher matcher = PAGE_OBJECT.matcher(bytes.toString("ISO-8859-1"));
        int count = 0;
        while (matcher.find())
            count++;
        return count;
    }
}
