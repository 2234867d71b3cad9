/*
 * Dialog that asks how the app could be better and emails the typed feedback. No Thanks just
 * dismisses. Send reads the text box, hands it with device details to an email app, then
 * dismisses. The recipient and the subject prefix come from ConfigPrefs.
 */
package com.calvabex.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;

public class RateFeedback extends MFDialogFragment
{
    private final int ACTION_ID = 1;

  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
      super.onCreate(savedInstanceState);
      // An untitled Holo light dialog. onCreateView then makes the window background transparent
      // so only the layout's own drawing shows.
      setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  {
	  super.onCreateView(inflater, container, savedInstanceState);

      final View view = inflater.inflate(R.layout.rate_feedback, container);
	  getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      
      TextView text = (TextView)view.findViewById(R.id.ratingRequest);
      // The app name comes from string resources through the app-wide context.
      text.setText("Please let us know how to make " + MFApp.getMFAppContext().getResources().getString(R.string.appName) + " better for you.");

      Button button = (Button)view.findViewById(R.id.rateNoThanks);
      button.setOnClickListener(new  View.OnClickListener()
      {
		@Override
		public void onClick(View v) {
			dismiss();
		}
      });

      Button sendButton = (Button)view.findViewById(R.id.rateSend);
      sendButton.setOnClickListener(new  View.OnClickListener()
      {
		@Override
		public void onClick(View v) {
			// The EditText is read when Send is pressed, so whatever it holds then is sent, even
			// if empty.
			EditText text = (EditText)view.findViewById(R.id.ratingFeedback);
			String feedback = text.getText().toString();
			sendEmail(feedback);
			// Dismisses once sendEmail returns, whether or not an email app opened.
			dismiss();
		}
      });
      return view;
  }
  
  private void sendEmail(String message)
  {
		String emailId 	= new ConfigPrefs.AppPrefs(MFApp.getMFAppContext()).getFeedbackEmailId();
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        try
        {
			// The user's text comes first, then a delimited block with the app build, OS release
			// and display, manufacturer and model, Android ID and serial.
			String mailBody = message +
					"\n" + "*-------------------*" +
					"\n" + "*Technical Details*" +
					"\n" + "App build# " + getString(R.string.appVersionString) +
					"\n" + "OS v " + android.os.Build.VERSION.RELEASE + " (" + android.os.Build.DISPLAY + ");" +
					"\n" + "Phone Model " + android.os.Build.MANUFACTURER + " (" + android.os.Build.MODEL + ")"	+
					"\n" + "Android ID: " + Secure.getString(MFApp.getMFAppContext().getContentResolver(), Secure.ANDROID_ID) +
					"\n" + "Serial: " + android.os.Build.SERIAL +
					"\n" + "*-------------------*" + "\n\n";

			String[] recipients = {emailId} ;
			String emailSubject = " Rating Feedback";
			emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
			// The subject is the paper name followed by " Rating Feedback"; the leading space
			// separates the two.
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, new ConfigPrefs.AppPrefs(MFApp.getMFAppContext()).getPaperName() + emailSubject);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailBody);
			// The message/rfc822 type limits the handlers to email apps.
			emailIntent.setType("message/rfc822");
			startActivity(emailIntent);
        }
        catch (ActivityNotFoundException ex) 
		{
        	// If no activity takes the intent directly, it is retried through a chooser. Any other
        	// failure is only printed.
        	startActivity( Intent.createChooser(emailIntent, "Submit Ratings Feedback"));
		}
        catch(Exception e){e.printStackTrace();}

  }
}
