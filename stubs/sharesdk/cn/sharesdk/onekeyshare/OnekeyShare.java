/*
 * Stand-in for the ShareSDK one-key share panel. show() opens a plain dialog with the text to
 * share and the app's own entry (the custom logo's label), which runs its click listener.
 */
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;

public class OnekeyShare {
    private String title;
    private String text;
    private String customLabel;
    private View.OnClickListener customListener;

    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
    }

    public void setSite(String site) {
    }

    public void setSiteUrl(String siteUrl) {
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUrl(String url) {
    }

    public void setImageUrl(String imageUrl) {
    }

    public void setCustomerLogo(Bitmap enableLogo, Bitmap disableLogo, String label, View.OnClickListener listener) {
        customLabel = label;
        customListener = listener;
    }

    public void show(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(text)
                .setNegativeButton(android.R.string.cancel, null);
        if (customListener != null) {
            builder.setPositiveButton(customLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    customListener.onClick(new View(context));
                }
            });
        }
        builder.show();
    }
}
