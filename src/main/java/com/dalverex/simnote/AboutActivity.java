package com.dalverex.simnote;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class AboutActivity extends AppCompatActivity {

    /**
     * Builds an asset name from the fixed version and the language preference, with "fa" as the
     * default; version 8.6 and language "en" give wn_v86_en.txt. Returns the file's lines, each
     * ending in "\n", or an empty string if the asset cannot be opened or read.
     */
    private String readWhatsNewText() {
        //check app setting to get app language
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String appLang = prefs.getString("appLang", "fa");
        if (appLang == null) {
            appLang = "fa".toLowerCase(Locale.ENGLISH);
        } else {
            appLang = appLang.toLowerCase(Locale.ENGLISH);
        }
        // An empty stored value would give a name ending in "_.txt", so it also falls back to
        // "fa".
        if (appLang.isEmpty()) {
            appLang = "fa";
        }
        appLang = appLang.toLowerCase(Locale.ENGLISH);
        String verCode = "8.6";
        verCode = verCode.replace(".", "");
        String fileName = "wn_v" + verCode + "_" + appLang + ".txt";

        try {
            //prepare input file; the reader closes it
            InputStream input;

            input = getAssets().open(fileName);
            try (BufferedReader br = new BufferedReader(new InputStreamReader(input))) {
                StringBuilder sb;
                sb = new StringBuilder();
                String line;
                // Every line gets a trailing newline, so the result ends with one even when the
                // file does not.
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }

                return sb.toString();
            }
        } catch (Exception e) {
            return "";
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before any getString call below.
        MainActivity.applyLanguage(getBaseContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        final TextView tvVersion = findViewById(R.id.tv_about_Version);
        String verName = "8.6";
        String verCode = String.valueOf(19938);
        // The result is the label, the version name and the build number in parentheses; the email
        // handler later reads this text back from the view for its subject.
        String verT = getString(R.string.about_version) + " " + verName + " " + "(" + verCode + ")";
        tvVersion.setText(verT);

        TextView tvDevelopers = findViewById(R.id.tv_about_Developer);
        tvDevelopers.setText(getString(R.string.about_developer_cap) + " : " + getString(R.string.about_developer_name));

        TextView tvGraphic = findViewById(R.id.tv_about_Graphic);
        final String aboutGraphic = getString(R.string.about_graphic_cap) + " : " + getString(R.string.about_graphic_name);
        SpannableString spanString = new SpannableString(aboutGraphic);
        UnderlineSpan underlineSpan = new UnderlineSpan();
        // Underlines the three characters just before the last one: for a 20-character string the
        // span covers indices 16 to 18, leaving the final character plain.
        spanString.setSpan(underlineSpan, spanString.length() - 4, spanString.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvGraphic.setText(spanString);
        // Tapping anywhere on the label, not only the underlined part, sends an ACTION_VIEW intent
        // for the web address.
        tvGraphic.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("http://www.artwork-studio.example"));
            startActivity(i);
        });

        TextView tvTesters = findViewById(R.id.tv_about_Testers);
        tvTesters.setText(getString(R.string.about_testers_cap) + " : " + getString(R.string.about_testers_name));

        TextView tvCopyRight = findViewById(R.id.tv_about_Copyright);
        tvCopyRight.setText(getString(R.string.about_copyright));

        TextView tvDate = findViewById(R.id.tv_about_Date);
        tvDate.setText(getString(R.string.about_date));

        Button btnEmail = findViewById(R.id.btn_about_Email);
        btnEmail.setOnClickListener(v -> {
            // The body lists the app name, OS release and API level, and device model and product,
            // below a separator line that follows two empty lines.
            String strBody = "App: " + getString(R.string.app_name);
            strBody = strBody + "\nOS Version: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
            strBody = strBody + "\nModel (Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
            Intent i = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type narrows the chooser to apps that handle email messages.
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@notes-app.example"});
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " (" + tvVersion.getText().toString() + ")");
            i.putExtra(Intent.EXTRA_TEXT, "\n" +
                    "\n_________________________________\n" +
                    strBody);
            // If no app can take the chooser intent, the exception is swallowed and the tap does
            // nothing.
            try {
                startActivity(Intent.createChooser(i, getString(R.string.about_email)));
            } catch (ActivityNotFoundException ex) {
            }
        });

        Button btnNews = findViewById(R.id.btn_about_News);
        btnNews.setOnClickListener(v -> {
            LayoutInflater innerLI;
            innerLI = LayoutInflater.from(AboutActivity.this);
            // Inflated without a parent, because the dialog supplies the container through
            // setView.
            View dialogNewsView = innerLI.inflate(R.layout.dialog_news, null);
            final TextView tvNews = dialogNewsView.findViewById(R.id.tv_dn_News);
            // The asset is read again on every tap; nothing is cached.
            tvNews.setText(readWhatsNewText());

            AlertDialog.Builder whatsNewsDialog = new AlertDialog.Builder(AboutActivity.this);
            whatsNewsDialog.setIcon(R.mipmap.ic_launcher);
            whatsNewsDialog.setTitle(getString(R.string.app_name) + " v8.6");
            whatsNewsDialog.setView(dialogNewsView);
            // A null listener means the neutral button only dismisses the dialog.
            whatsNewsDialog.setNeutralButton(R.string.msg_file_close, null);
            whatsNewsDialog.setCancelable(true);

            whatsNewsDialog.create().show();
        });

    }

    /**
     * Adds nothing to the default start behavior.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

}
