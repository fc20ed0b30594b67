/*
 * Shows a CommonWebView inside a dialog whose content area is half the activity's height, with a
 * progress bar and a title fed by the view's callbacks. The constructor finds the views, sizes the
 * container, wires the close button and a dismiss listener, and initialises the web view; show()
 * then displays the dialog. The close button and the page's onClose both dismiss the dialog, which
 * destroys the web view and nulls the field. From then on getWebView returns null.
 */
package com.jalriro.common.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import t.DialogStyles;
import app.player.ViewIds;

import app.util.DialogUtils;

public final class PopupWebView
{
    private WebViewConfig config;
    private Dialog dialog;
    private ProgressBar progressBar;
    private CommonWebView webView;
    private TextView titleView;

    public PopupWebView(Context context, WebViewConfig config)
    {
        // The context must be an Activity; the cast throws for any other context.
        Activity activity = (Activity) context;

        this.config = config;
        this.dialog = DialogUtils.createDialog(activity, DialogStyles.popupWebViewLayout);

        View rootView = dialog.getWindow().getDecorView().getRootView();

        this.progressBar = rootView.findViewById(ViewIds.progressBar);
        this.webView = rootView.findViewById(ViewIds.webView);
        this.titleView = rootView.findViewById(ViewIds.titleView);

        RelativeLayout container = rootView.findViewById(ViewIds.container);
        {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) container.getLayoutParams();
            // The height is read at construction. Example: a 1920 px decor view gives a 960 px
            // container; a decor view not yet laid out reports 0.
            layoutParams.height = (int) (activity.getWindow().getDecorView().getHeight() * 0.5f);
            container.setLayoutParams(layoutParams);
        }

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // The field is nulled after destroy, so a second dismiss does not destroy the view
                // again.
                if (getWebView() != null)
                {
                    getWebView().destroy();
                    webView = null;
                }
            }
        });

        View closeView = rootView.findViewById(ViewIds.closeButton);
        closeView.setOnClickListener(this::onCloseClicked);

        // This must run after the web view is looked up, because init is called on it.
        setupWebViewCallback();
    }

    private void setupWebViewCallback()
    {
        WebViewCallback callback = new WebViewCallback(webView)
        {
            @Override
            public void onBack()
            {
                // A back request from the page steps back through the popup's own history rather
                // than closing the dialog.
                webView.goBack();
            }

            @Override
            public void onPageFinished(String url)
            {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onProgressChanged(int progress)
            {
                progressBar.setProgress(progress);
                // At 100 or more the bar hides, so a page that reports full progress before
                // onPageFinished already hides it.
                progressBar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onTitleReceived(String title)
            {
                titleView.setText(title);
            }

            @Override
            public void onClose()
            {
                DialogUtils.dismiss(dialog);
            }
        };

        webView.init(config, callback);
    }

    private void onCloseClicked(View view)
    {
        DialogUtils.dismiss(dialog);
    }

    public CommonWebView getWebView()
    {
        return webView;
    }

    public void show()
    {
        DialogUtils.show(dialog);
    }
}
