/*
 * Turns a finished WebView page into a print job. When loading ends, the page's print adapter goes
 * to the system PrintManager under the app name with default attributes, which opens the print
 * dialog.
 */
package com.dalverex.simnote.utils;

import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalverex.simnote.R;

final class PrintWebViewClient extends WebViewClient {

    final Context context;

    PrintWebViewClient(Context con) {
        context = con;
    }

    /**
     * Returning false lets the WebView load every link itself instead of handing it elsewhere.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The print framework exists only from API 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            PrintManager printManager = (PrintManager)
                    context.getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter printAdapter = view.createPrintDocumentAdapter();
            if (printManager != null)
                printManager.print(context.getString(R.string.app_name),
                        printAdapter, new PrintAttributes.Builder().build());
        }
    }

}
