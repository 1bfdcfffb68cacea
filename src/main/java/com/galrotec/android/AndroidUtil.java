/*
 * Groups small Android UI helpers: toasts, converting HTML to plain text, the about dialog,
 * opening chooser intents for a feedback mail or for sharing text, and loading the news-list HTML
 * template. The template is read from the assets once and cached in a static field, so later calls
 * return the same string.
 */
package com.galrotec.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.widget.Toast;

import com.jalritro.androidrss.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Android related Utility functions
 *
 */
public class AndroidUtil {

	public static final String MOBILE_TRANS_PREFIX = "http://gate.baidu.com/tc?from=opentc&src=";
	public static final String MOBILE_TRANS_PREFIX_DOWNLOAD = "http://gate.baidu.com/tc?from=opentc&m=3&src=";

	/**
	 * Stays null until the asset is read without error.
	 */
	private static String newsListHtmlTemplate = null;

	public static void showToastMessage(Context context, String msg) {
		Toast.makeText(context, msg,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Convert Html text to pure text
	 * @param strHtml
	 * @return pure text with \n
	 */
	public static String htmlToText(String strHtml){
		 // Null input gives null. Otherwise Html.fromHtml drops the markup and only its text is
		 // kept.
		 if (strHtml != null){
			 return Html.fromHtml(strHtml).toString();
		 }
		 return null;
	}
	
	public static void main(String[] args){
		System.out.println("Print text:"+htmlToText("this is a test1<a href=''>asfdsadf</a>asfasfd"));
	}

	/**
	 * The OK button only dismisses the dialog; nothing else is done on close.
	 */
	public static void showAboutDialog(final Context context) {
		// show information
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setMessage(context.getResources().getString(R.string.softwareDesc));
		b.setTitle(context.getResources().getString(R.string.app_version));
		b.setPositiveButton(context.getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = b.create();
		alert.show();
	}

	/**
	 * Launch email client for suggestion
	 * 
	 * @param context
	 */
	public static void createMail(Context context) {
		// Sends a plain-text ACTION_SEND through a chooser with a fixed recipient and the subject
		// resource. When no app can handle it, the ActivityNotFoundException is caught and a toast
		// is shown.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@example.com" });
		i.putExtra(Intent.EXTRA_SUBJECT,
				context.getResources().getString(R.string.suggestion_mail_subject));
		try {
			context.startActivity(Intent.createChooser(i, context.getResources().getString(R.string.suggestion)));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(context,
					"There are no email clients installed.", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Uses the same chooser pattern, with the text as the body.
	 */
	public static void shareText(Context context, String text) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, text);
		try {
			context.startActivity(Intent.createChooser(i, context.getResources().getString(R.string.share)));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(context,
					"There are no email clients installed.", Toast.LENGTH_SHORT)
					.show();
		}

	}
	

	public static String getNewsListHtmlTemplate(Context context) {
		// On a read failure the field stays null and null is returned, so a later call reads the
		// asset again.
		if(newsListHtmlTemplate == null){
			try {
				InputStream istream = context.getAssets().open(
						"htmltemplate.html");
				ByteArrayOutputStream out = new ByteArrayOutputStream();//This is for holding html string               
                AndroidEnvUtil.copyFile(istream, out);                
                out.close();
                istream.close();	
                // The bytes are decoded as UTF-8 only after the whole asset has been copied.
                newsListHtmlTemplate = out.toString("UTF-8");
                
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return newsListHtmlTemplate;
	}
}
