/*
 * First step of the rating prompt: asks whether the user loves the app. Yes opens RateStore and No
 * opens RateFeedback. In both cases this dialog shows the next one, then dismisses itself.
 */
package com.calvabex.activity;

import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;

public class RateLike extends MFDialogFragment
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

      final View view = inflater.inflate(R.layout.rate_like, container);
	  // A transparent window, so the layout's own background is the visible one.
	  getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

      TextView text = (TextView)view.findViewById(R.id.ratingThankYou);
      String name = MFApp.getMFAppContext().getResources().getString(R.string.appName);
      text.setText("Do you love " + name + "?");
      
      Button button = (Button)view.findViewById(R.id.rateNo);
      button.setOnClickListener(new  View.OnClickListener()
      {
		@Override
		public void onClick(View v) 
		{
			// The manager is fetched and the next dialog shown before dismiss, while this fragment
			// is still attached.
			FragmentManager fm = getFragmentManager();
			RateFeedback rateFeedback = new RateFeedback();
			rateFeedback.show(fm, "RateFeedback");
			dismiss();
		}
      });

      Button yesButton = (Button)view.findViewById(R.id.rateYes);
      yesButton.setOnClickListener(new  View.OnClickListener()
      {
		@Override
		public void onClick(View v) 
		{
			FragmentManager fm = getFragmentManager();
			RateStore rateStore = new RateStore();
			rateStore.show(fm, "RateStore");
			dismiss();
		}
      });
		return view;
  }
  
  
}
