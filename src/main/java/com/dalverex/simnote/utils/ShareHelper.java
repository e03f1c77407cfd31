package com.dalverex.simnote.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.dalverex.simnote.R;

import java.util.ArrayList;

public class ShareHelper {

    /**
     * Direction follows only the first character. The result has spaces on both sides so it can
     * sit between a tag name and the next attribute, e.g. "<p dir=rtl align=center>"; for an empty
     * string it is a single space.
     */
    private static String dirAttribute(String string) {
        if (string.isEmpty())
            return " ";
        byte direction = Character.getDirectionality(string.charAt(0));
        if (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC)
            return " dir=rtl ";
        return " dir=ltr ";
    }

    /**
     * Any failure while building the page is shown in an error dialog with the exception message
     * instead of propagating.
     */
    public static void show(Context context, String title, String labels, String noteText, String noteInfo, ArrayList<String> picAddrList) {
        try {
            loadHtml(context, title, labels, noteText, noteInfo, picAddrList);
        } catch (Exception e) {
            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle("Error");
            dialog.setMessage(e.getMessage());
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", (dialog1, which) -> dialog1.dismiss());
            dialog.show();
        }
    }

    /**
     * بارگذاری محتوا در مرورگر
     * @param context محتوای برنامه
     * @param title عنوان یادداشت
     * @param labels برچسب‌های یادداشت
     * @param noteText متن یادداشت
     * @param noteInfo اطلاعات یادداشت - بخش پایانی
     * @param filePathAdresses مسیر آدرس فایل دارای تصاویر پسوند دار
     */
    private static void loadHtml(Context context, String title, String labels, String noteText, String
            noteInfo, ArrayList<String> filePathAdresses) {
        String labelsLine = "";

        WebView webView = new WebView(context);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new PrintWebViewClient(context));

        StringBuilder doc = new StringBuilder();

        doc.append("<html><body>");
        doc.append("<h2 align=center>").append(title).append("</h2>");

        if (filePathAdresses != null && filePathAdresses.size() > 0)
            for (String file : filePathAdresses) {
                String file_link = "";
                if (file != null && !file.isEmpty())
                    file_link = "<p" + dirAttribute(title) + "align=center>" +
                            "<img align=center width=\"40%\" src=\"file://" + file + "\"></p>";
                doc.append(file_link);
            }

        if (labels != null && !labels.isEmpty())
            labelsLine = labels.replace("    ", " - ");
        if (!labelsLine.isEmpty())
            doc.append("<h3 align=right>").append(labelsLine).append("</h3>");

        doc.append("<p").append(dirAttribute(noteText)).append(">").append(noteText).append("</p>");
        doc.append("<p").append(dirAttribute(noteInfo)).append(">").append(noteInfo).append("</p>");

        doc.append("<p dir=ltr>").append(context.getString(R.string.share_url)).append("</p>");

        doc.append("</body></html>");

        // No base URL and no history URL are given. The markup is read as UTF-8.
        webView.loadDataWithBaseURL(null, doc.toString(), "text/HTML", "UTF-8", null);
    }

}
