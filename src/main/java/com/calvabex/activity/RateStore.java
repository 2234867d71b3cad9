/*
 * Step for users who said they love the app: asks for a store rating. Rate opens the store's
 * details page for this package if an activity can handle the market link, and shows a toast if
 * not. Remind Me Later and No Thanks only dismiss, and none of the buttons records the choice in
 * this class.
 */
package com.calvabex.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;

import java.util.List;

public class RateStore extends MFDialogFragment
{
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
      super.onCreate(savedInstanceState);
      setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  {
	  super.onCreateView(inflater, container, savedInstanceState);

      final View view = inflater.inflate(R.layout.rate_store, container);
	  getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

      TextView text = (TextView)view.findViewById(R.id.ratingRequest);
      String name = MFApp.getMFAppContext().getResources().getString(R.string.appName);
      // The app name comes from string resources through the app-wide context.
      text.setText("We're so happy you love " + name + " it'd be really helpful if you rate us. Thanks so much for spending some time with us.");
 
      
      Button button = (Button)view.findViewById(R.id.rateButton);
      button.setOnClickListener(new  View.OnClickListener()
      {
		@Override
		public void onClick(View v) 
		{
			Uri uri = Uri.parse("market://details?id=" + MFApp.getMFAppContext().getPackageName());
			Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
			PackageManager packageManager = MFApp.getMFAppContext().getPackageManager();
			// Checking for a handler first keeps startActivity from throwing
			// ActivityNotFoundException when no store app is installed.
			List<ResolveInfo> list = packageManager.queryIntentActivities(rateAppIntent, 0);
			if(list.size() > 0)
				startActivity(rateAppIntent);
			else
				Toast.makeText(MFApp.getMFAppContext(), "Can't open PlayStore", Toast.LENGTH_LONG).show();
			// Dismisses after both outcomes.
			dismiss();
			
		}
      });

      Button remindButton = (Button)view.findViewById(R.id.remindMeLaterButton);
      remindButton.setOnClickListener(new View.OnClickListener()
      {
		@Override
		public void onClick(View v) {dismiss();}
      });

      Button noThanksButton = (Button)view.findViewById(R.id.noThanksButton);
      noThanksButton.setOnClickListener(new View.OnClickListener()
      {
		@Override
		public void onClick(View v) {dismiss();}
      });
		return view;
  }
  
  
}
