/*
 * Builds the consent text as one spannable string, the message followed by two clickable labels,
 * and shows it in an AlertDialog. A tap on a label goes to the listener's onClickUrl without
 * closing the dialog. Only the Accept or Decline button reports the choice, through
 * onDismissWithConsent.
 */
package com.ixnotia.admediation.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.ixnotia.admediation.base.R;

/**
 * The consent dialog: a question with links to the privacy policy and the terms of service, and
 * Accept / Decline buttons. It closes only through a button.
 */
public class DGAdConsentDialog {

    public enum UrlType {
        Privacy,
        Terms
    }

    public interface Listener {
        void onDismissWithConsent(boolean consent);

        void onClickUrl(UrlType urlType);
    }

    /**
     * context must be an Activity.
     */
    public static void showConsent(Context context, final Listener listener) {
        SpannableStringBuilder text = new SpannableStringBuilder(context.getString(R.string.consent_message));
        text.append("\n\n");
        appendLink(text, context.getString(R.string.consent_privacy), UrlType.Privacy, listener);
        text.append("    ");
        appendLink(text, context.getString(R.string.consent_terms), UrlType.Terms, listener);

        TextView message = new TextView(context);
        // 20 dp in pixels, truncated: at density 2.625 this gives 52.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        message.setPadding(padding, padding, padding, 0);
        message.setText(text);
        // Without a link movement method, taps on the ClickableSpans would not reach their
        // onClick.
        message.setMovementMethod(LinkMovementMethod.getInstance());

        new AlertDialog.Builder(context)
                .setTitle(R.string.consent_title)
                .setView(message)
                .setCancelable(false)
                .setPositiveButton(R.string.consent_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button closes the dialog; the listener hears the choice as true here
                        // and as false for Decline.
                        listener.onDismissWithConsent(true);
                    }
                })
                .setNegativeButton(R.string.consent_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDismissWithConsent(false);
                    }
                })
                .show();
    }

    private static void appendLink(SpannableStringBuilder text, String label, final UrlType urlType, final Listener listener) {
        // The span covers exactly the label, from the length before appending to the length after;
        // exclusive ends keep text appended later, such as the separating spaces, out of it.
        int start = text.length();
        text.append(label);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Only reports which link was tapped; opening the page is left to the listener.
                listener.onClickUrl(urlType);
            }
        }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
