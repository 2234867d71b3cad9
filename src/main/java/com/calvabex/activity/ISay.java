/*
 * Runs a feedback form: the user enters name, phone, email and comments, can attach one photo or
 * video, and the result is sent through an email app. onCreate fills the contact fields from
 * UserPrefs and wires the buttons. The photo and media buttons open a Photo/Video dialog that
 * records miMediaChoice and starts a picker. onActivityResult turns the picked item into
 * mstrSelectedImagePath and a thumbnail. The send button runs validateUpload, then sendEmail's
 * disclaimer, then an email intent whose result closes the screen.
 */
package com.calvabex.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs.AppPrefs;
import com.calvabex.utils.ConfigPrefs.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.File;
import java.lang.reflect.Method;

public class ISay extends MFActivity implements OnClickListener
{
	/**
	 * Read from AppPrefs in onCreate; onResume swaps in a default when it is missing, and
	 * sendEmail also puts it in the mail subject.
	 */
	private String iSayTitle;
	/**
	 * Request codes that let onActivityResult tell a media pick apart from an email send.
	 */
	private final int SELECT_MEDIA = 1;
	private final int SEND_EMAIL = 2;
	/**
	 * File path of the picked media; null until a pick resolves to a path, and attached to the
	 * email only when non-null.
	 */
	private String mstrSelectedImagePath = null;
	
	private final int MEDIA_CHOICE_PHOTO = 1;
	private final int MEDIA_CHOICE_VIDEO = 2;
	/**
	 * Set by the dialog button just before the picker starts and read back in onActivityResult to
	 * choose between an image preview and a video thumbnail.
	 */
	private int miMediaChoice = MEDIA_CHOICE_PHOTO;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.i_say);
		
		View header = findViewById(R.id.header);
		ImageView bannerImage = (ImageView) findViewById(R.id.bannerImage);
		UIUtils.paintBanner(bannerImage, header);
		
		// Tapping the banner closes the screen with the same fade-out used by back.
		bannerImage.setOnClickListener(new OnClickListener() 
		{			
			@Override
			public void onClick(View view) 
			{
				ISay.this.finish();
				ISay.this.overridePendingTransition(0, R.anim.fade_out);
			}
		});
		
		AppPrefs ap = new AppPrefs(ISay.this);
		iSayTitle = ap.getIsayTitle();
		
		UserPrefs cp = new UserPrefs(ISay.this);
		// Prefilled with the values validateUpload saved on an earlier send; a null value leaves
		// the field empty.
		EditText txtName = (EditText) findViewById(R.id.name);
    	UIUtils.setEditTextClearButtonListener(txtName);
    	String strName = cp.getUserName();
    	if(strName != null)  txtName.setText(strName);
    	
    	EditText txtPhone = (EditText) findViewById(R.id.phone);
    	UIUtils.setEditTextClearButtonListener(txtPhone);
    	String strPhone = cp.getUserPhone();
    	if(strPhone != null)  txtPhone.setText(strPhone);
    	
    	EditText txtEmail = (EditText) findViewById(R.id.email);
    	UIUtils.setEditTextClearButtonListener(txtEmail);
    	String strEmail = cp.getUserEmail();
    	if(strEmail != null)  txtEmail.setText(strEmail);
    	
    	// Both this button and the media button below open the same dialog; after a successful
    	// pick the media button is hidden and this one shows the preview.
    	ImageButton photoButton = (ImageButton) findViewById(R.id.photo);
    	photoButton.setOnClickListener(new OnClickListener() 
		{				
			@Override
			public void onClick(View view) 
			{
				getMediaChoice();
			}
		});
		
    	Button mediaButton = (Button) findViewById(R.id.btn);
    	mediaButton.setOnClickListener(new OnClickListener() 
		{				
			@Override
			public void onClick(View view) 
			{
				getMediaChoice();
			}
		});
		
		Button btnSend = (Button) findViewById(R.id.send);
		btnSend.setOnClickListener(new OnClickListener() 
		{				
			@Override
			public void onClick(View view) 
			{
				validateUpload();
			}
		});
		
	}

	@Override
	protected void onResume() 
	{		
		// The literal text "null", in any case, counts as missing just like null or an empty
		// string.
		if((iSayTitle == null) || (iSayTitle.length() == 0) || iSayTitle.equalsIgnoreCase("null"))
			iSayTitle = "ISay";
		
		// The title is set before super.onResume because MFActivity.onResume logs the page view
		// under getTitle().
		this.setTitle(iSayTitle);
		super.onResume();
	}
    
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(0, R.anim.fade_out);
	}

	public void getMediaChoice() 
	{		
        // The positive button picks photos and the negative one picks videos; closing the dialog
        // any other way starts no picker and leaves miMediaChoice unchanged.
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ISay.this, AlertDialog.THEME_HOLO_LIGHT);
        dialogBuilder.setMessage("You want to add Photo Or Video?")
			.setCancelable(true)
			.setPositiveButton("Photo",new DialogInterface.OnClickListener() 
			{
	     	public void onClick(DialogInterface dialog, int id) 
	     	{		     		
	     		miMediaChoice = MEDIA_CHOICE_PHOTO;
	     		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	     	    intent.setType("image/*");
	     	   startActivityForResult(Intent.createChooser(intent,"Select Media"),SELECT_MEDIA);
	     	   }
	     	})
			.setNegativeButton("Video",new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{					
					miMediaChoice = MEDIA_CHOICE_VIDEO;
					Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("video/*");
					startActivityForResult(Intent.createChooser(intent, "Select Media"), SELECT_MEDIA);
				}
			});
        
        final AlertDialog alert =  dialogBuilder.create();
        alert.show(); 	     	
	}
	
	/**
	 * Shows a dialog with one Continue button; the null listener means the button only closes the
	 * dialog.
	 */
	public void messageBox(String strMsgText) 
	{
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder (ISay.this, AlertDialog.THEME_HOLO_LIGHT);
        dialogBuilder.setMessage(strMsgText)
			.setPositiveButton("Continue", null);

            final AlertDialog alert =  dialogBuilder.create();
            alert.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Cancelled results of either request are ignored without a message; other failures get an
		// error toast below.
		if(resultCode == RESULT_OK)
		{
			if(requestCode == SELECT_MEDIA)
			{
				try
				{
					Uri selectedImageUri = data.getData();
					// A file-scheme result already holds the path; any other result is looked up
					// through the content resolver in getMediaPath.
					if ((data.getScheme() != null) && (data.getScheme().equals("file")) )
					{
						mstrSelectedImagePath = selectedImageUri.getPath();
					}
					else
					{
						mstrSelectedImagePath = getMediaPath(selectedImageUri);
					}
					
					// A null path, when the lookup failed, leaves the buttons unchanged and
					// nothing is attached.
					if(mstrSelectedImagePath != null)
					{
						final View btn = findViewById(R.id.btn);
				    	btn.setVisibility(View.INVISIBLE);
				    	
				    	ImageButton photoButton = (ImageButton) findViewById(R.id.photo);		
				    	photoButton.setVisibility(View.VISIBLE);
				    	
				    	if(miMediaChoice == MEDIA_CHOICE_PHOTO)
				    	{
				    		// The picked image is scaled to 90 by 90 for the button preview; a
				    		// null bitmap keeps the old image.
				    		Bitmap bm = Utils.getResizedImage(this, mstrSelectedImagePath, 90, 90);		    		
				    		if(bm != null )  photoButton.setImageBitmap(bm);
				    	}
				    	else if(miMediaChoice == MEDIA_CHOICE_VIDEO)
				    	{			    		
				    		// False means the thumbnail API could not be found; the path is kept,
				    		// so the video is still attached when sending.
				    		boolean bAvailable = setVideoThumbnail(selectedImageUri);
				    		if(bAvailable == false)
				    		{
				    			messageBox("Thumbnail for selected video cannot be shown in your version of Android OS. Still your selected video will be attached and sent to "+getString(R.string.appName));
				    		}
				    	}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else if(requestCode == SEND_EMAIL)
			{
				// Only a RESULT_OK from the email app closes the form.
				showToast("Successfully sent the email.");
				finish();
			}						
		}
		else if((requestCode == SEND_EMAIL) && (resultCode != RESULT_CANCELED))
		{
			showToast("Error sending email! Please try again...!!");
		}
		else if((requestCode == SELECT_MEDIA) && (resultCode != RESULT_CANCELED))
		{
			showToast("Error selecting photo/video! Please try again...!!");
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean setVideoThumbnail(Uri selectedImageUri)
	{
		// Becomes true as soon as the class, field and method are found, so a null bitmap or a
		// later failure still returns true; only a failed lookup returns false.
		boolean bThumbAvailable = false;
		
		Class videoThumbnailsClass;
		
		try 
		{
			// Resolved via reflection; returns false when the thumbnail API cannot be found
			videoThumbnailsClass = Class.forName("android.provider.MediaStore$Video$Thumbnails");
			// MICRO_KIND is a static field, so it is read with a null receiver.
			int MICRO_KIND = videoThumbnailsClass.getField("MICRO_KIND").getInt(null);
			
			Method getThumbnailMethod = videoThumbnailsClass.getMethod("getThumbnail", ContentResolver.class, 
					long.class, int.class, BitmapFactory.Options.class);
			
			bThumbAvailable = true;			
			final ImageButton btn = (ImageButton) findViewById(R.id.photo);
			final ContentResolver cr = getContentResolver();
			
			// Yields -1 when the id lookup fails, and that value is passed to getThumbnail as is.
			int origImageId = getImageOrigId(selectedImageUri);
			// Invoking a static method ignores the receiver argument, and the int id is widened to
			// the long parameter.
			Bitmap bm = (Bitmap) getThumbnailMethod.invoke(videoThumbnailsClass, cr, 
					origImageId, MICRO_KIND,null);
			if (bm != null) 
			{
				btn.setImageBitmap(bm);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return bThumbAvailable;
	}
	
	/**
	 * Queries only the DATA column and reads the first row. A null cursor or an empty result makes
	 * a call throw; that is caught, the cursor is closed and null is returned.
	 */
	public String getMediaPath(Uri uri)
	{
		String path = null;
		Cursor cursor = null;
		
		try
		{		
			String[] projection = { MediaStore.MediaColumns.DATA };
			cursor = getContentResolver().query(uri, projection, null, null, null);
		    int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
		    cursor.moveToFirst();
		    path = cursor.getString(column_index);
		    cursor.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			path = null;
			if (cursor != null)
				cursor.close();
		}
		
		return path;
	}
	
	/**
	 * Same pattern as getMediaPath for the _ID column; any failure, including an empty result,
	 * returns -1.
	 */
	public int getImageOrigId(Uri uri)
	{
		int origImageId = -1;
		Cursor cursor = null;
		
		try
		{
	    	String[] projection = { MediaStore.Images.Media._ID };
	    	cursor = getContentResolver().query(uri, projection, null, null, null);
	    	cursor.moveToFirst();
	    	origImageId = cursor.getInt(0);
	    	cursor.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			origImageId = -1;
			if (cursor != null)
				cursor.close();
		}
		
		return origImageId;
	}
	
	/**
	 * Nothing is sent unless the user accepts the disclaimer; Cancel just closes it. The paper
	 * name appears in both the disclaimer and the subject.
	 */
	public void sendEmail(final String strMsgText)
	{
		final String paperName = new AppPrefs(this).getPaperName();
		
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        dialogBuilder.setMessage("By uploading photos or videos, you certify that you have all rights to them and grant the "+paperName+" permission to use them in any form.")
			.setCancelable(true)
			.setTitle("Disclaimer:")
			.setPositiveButton("I Agree",new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setData(Uri.parse("mailto:editor@newsdesk.example"));
					
					String iSayEmailId = new AppPrefs(ISay.this).getIsayEmailId();
					String[] recipients;
					// Uses the configured address when it is non-empty; otherwise it falls back to
					// the fixed address used in the mailto data.
					if((iSayEmailId != null) && (iSayEmailId.length() > 0))
						recipients = new String[]{iSayEmailId};
					else
						recipients = new String[]{"editor@newsdesk.example"};

					try 
					{
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
						// With paper name "Daily" and title "ISay" the subject becomes "Daily
						// (ISay)".
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, paperName+" ("+iSayTitle+")");
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, strMsgText);
						
						if(mstrSelectedImagePath != null)
						{
							// The attachment is passed as a file URI built from the stored path.
							emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mstrSelectedImagePath)));
						}
						
						emailIntent.setType("message/rfc822");
						// Started for a result so onActivityResult can confirm and close; if no
						// app handles the intent, the catch below retries through a chooser.
						startActivityForResult(emailIntent, SEND_EMAIL);
					} 
					catch (ActivityNotFoundException e) 
					{						
						startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), SEND_EMAIL);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			})
			.setNegativeButton("Cancel",new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
	     	});
        
        final AlertDialog alert =  dialogBuilder.create();
        alert.show();  		
	}
	
	/**
	 * All three contact fields are saved to UserPrefs before the check, so they are kept even when
	 * the comments are missing. True only means the disclaimer was shown; the user can still
	 * cancel.
	 */
	public boolean validateUpload() 
	{
		boolean sent = false;
		EditText txtName = (EditText) findViewById(R.id.name);
		String strName = txtName.getText().toString().trim();
		
		UserPrefs cp = new UserPrefs(this);
		cp.setUserName(strName);
		
		EditText txtPhone = (EditText) findViewById(R.id.phone);
		String strPhone = txtPhone.getText().toString().trim();
		cp.setUserPhone(strPhone);
		
		EditText txtEmail = (EditText) findViewById(R.id.email);
		String strEmail = txtEmail.getText().toString().trim();
		cp.setUserEmail(strEmail);
		
		EditText txtComments = (EditText) findViewById(R.id.comments);		
		String strComments = txtComments.getText().toString().trim();
				
		// Comments are trimmed first, so input of only spaces counts as empty and is rejected.
		if(strComments.length() == 0) 
		{
			txtComments.requestFocus();
			showToast("Please enter comments");
		} 
		else
		{
			sent = true;
			// For name "A", email "a@b", phone "1" and comments "Hi" the body is four lines:
			// "Sender Name: A", "Email Id: a@b", "Phone#: 1", "Comments: Hi".
			String strMsgText = "Sender Name: "+strName+"\nEmail Id: "+strEmail+"\nPhone#: "+strPhone+"\nComments: "+strComments;
			sendEmail(strMsgText);
		}

		return sent;
	}

	/**
	 * Only the back and banner ids close the screen; clicks from any other view do nothing here.
	 */
	@Override
	public void onClick(View view) 
	{
		int viewId = view.getId();
		if(viewId == R.id.back || viewId == R.id.bannerImage)
		{
			finish();
			overridePendingTransition(0, R.anim.fade_out);
		}
	}
}
