/*
 * Returns the access level for a content item or product code. It checks in this order: free
 * content under IAP, a missing login URL, unpaid items, and an empty product code, each of which
 * grants full access. After that the result depends on the login flags and the stored product
 * list, and any exception yields no subscription.
 */
package com.calvabex.loginmanager;

import android.content.Context;
import android.text.TextUtils;

import com.calvabex.database.ContentTable;
import com.calvabex.database.ProductsTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.SectionHandler;

public class Subscription {

	/**
	 * LIMITED means logged in but not subscribed to the product; NO_SUBSCRIPTION means not logged
	 * in.
	 */
	public enum Status { SL_NO_SUBSCRIPTION, SL_LIMITED, SL_SUBSCRIBED };
	
	public static Status getStatus(Context activityContext, String productCode) {
		return getStatus(activityContext, null, productCode);
	}
	public static Status getStatus(Context activityContext, ContentTable.ContentItem contentItem) {
		return getStatus(activityContext, contentItem, null);
	}
	
	public static Status getStatus(Context activityContext, ContentTable.ContentItem contentItem, String productCode) {
		try {
			// With IAP on, a free-content subscription grants access before any other check.
			if (activityContext.getResources().getBoolean(R.bool.useIAP) && new ConfigPrefs.UserPrefs(activityContext).isSubscribedToFreeContent()) {
				return Status.SL_SUBSCRIBED;
			}

			String loginUrl =  new ConfigPrefs.AppPrefs(activityContext).getLoginUrl();
			// With no login URL configured, everything counts as subscribed.
			if (loginUrl == null || loginUrl.length() == 0) {
				return Status.SL_SUBSCRIBED;
			}

			
			
			// A content item replaces any product code with its section's code.
			if (contentItem != null) {
				// Items that are not paid are always accessible
				if (!contentItem.isPaid())
					return Status.SL_SUBSCRIBED;
								
				SectionHandler.NewsSection sectionObj = SectionHandler.getSection(contentItem.getSectionID());
				productCode = sectionObj.mProductCode;
			}				
			
			// The literal string "null" is treated the same as a missing code.
			if (TextUtils.isEmpty(productCode) || productCode.equalsIgnoreCase("null")) {
				return Status.SL_SUBSCRIBED;
			}
			else {				
				
				// Check login
				boolean isLoggedIn = false;
				final ConfigPrefs.UserPrefs cp = new ConfigPrefs.UserPrefs(activityContext);
				if (cp.isLoggedIn() || cp.isLoggedInWithFacebook())
					isLoggedIn = true;
				
				if (isLoggedIn) {					
					ProductsTable productDetails = new ProductsTable();
					productDetails.readProductList();				
					// Reads the stored product list, which login fills from the server's response
					// array.
					if (!productDetails.isSubscribedProduct(productCode)) {
						return Status.SL_LIMITED;
					}
					else {
						return Status.SL_SUBSCRIBED;
					}					
				}			
	
				return Status.SL_NO_SUBSCRIPTION;
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Status.SL_NO_SUBSCRIPTION;
	}
}
