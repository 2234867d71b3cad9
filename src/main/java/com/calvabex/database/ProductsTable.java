/*
 * Keeps subscription products in the productCodes table and answers whether a product code is
 * currently subscribed. addProducts replaces every row from a JSON array, and readProductList
 * loads codes and expiry strings into an in-memory list. isSubscribedProduct checks only that
 * list, so readProductList must run first on the same instance. Every database call goes through
 * the shared connection from Database.getDB().
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

//*****************************************************
//Products table
//*****************************************************
public class ProductsTable{	
	//========================================
	//Data member
	//========================================
	
	// Database table
	public final String PRODUCT_CODES_TABLE = "productCodes";

	private final String KEY_PROD_ID = "prodId";
	private final String KEY_SUBSCR_USER_ID = "subscrUserId";
	private final String KEY_PROD_CODE = "prodCode";
	private final String KEY_EXPIRY = "expiryTime";
	
	/**
	 * Set only by readProductList when at least one row is found; while it is null,
	 * isSubscribedProduct returns false.
	 */
	private Vector<Product> mProductList = null;
	
	//========================================
	//Constructor
	//========================================
	public ProductsTable(){
	}
	
	//========================================
	//Create products table
	//========================================
	public void createProductsTable(SQLiteDatabase db){
		String sqlTableCreate = "CREATE TABLE IF NOT EXISTS " + PRODUCT_CODES_TABLE +  " (" 
			    + KEY_PROD_ID + " TEXT NOT NULL, " 
				+ KEY_SUBSCR_USER_ID + " TEXT, " 
			    + KEY_PROD_CODE + " TEXT NOT NULL, " 
			    + KEY_EXPIRY + " TEXT NOT NULL)";
        db.execSQL(sqlTableCreate);		
	}
	
	public void deleteAll(){
		try{
			Database.getDB().delete(PRODUCT_CODES_TABLE, null, null);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean addProducts(JSONArray obj){
		try{
			//first delete all records in the table
			Database.getDB().delete(PRODUCT_CODES_TABLE, null, null);
			JSONObject prod = null;
			int num = obj.length();
			// Null array entries are skipped, and a missing key is stored as an empty string
			// because optString returns "" for it.
			for(int i=0; i < num; i++){
				if(!obj.isNull(i)){
					prod = obj.getJSONObject(i);
					ContentValues values = new ContentValues();
					values.put(KEY_PROD_ID, prod.optString("id"));
					values.put(KEY_SUBSCR_USER_ID, prod.optString("subs_user_id"));
					values.put(KEY_PROD_CODE, prod.optString("product_code"));
					values.put(KEY_EXPIRY, prod.optString("expire_date"));
					Database.getDB().insert(PRODUCT_CODES_TABLE, null, values);
				}
			}
			return true;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean readProductList(){
		boolean retVal = true;
		Cursor cursor = null;
		try{
			// With null columns the query returns every column in creation order, so index 2 is
			// prodCode and index 3 is expiryTime.
			cursor = Database.getDB().query(true, PRODUCT_CODES_TABLE,
					null, null, null,
					null, null, null, null);
			if(cursor != null && cursor.moveToFirst()) {
				mProductList = new Vector<Product>();

				do{
					Product p = new Product();
					p.mProdCode = cursor.getString(2);
					p.mExpiry = cursor.getString(3);
					mProductList.add(p);

				} while(cursor.moveToNext());
			}else{
				// An empty table returns false, but any list from an earlier successful read is
				// kept.
				retVal = false;
			}
		}catch (Exception e) {
			retVal = false;
			e.printStackTrace();
		}finally{
			if(cursor != null && !cursor.isClosed())
				cursor.close();				
		}
		return retVal;
	}
	
	public boolean isSubscribedProduct(final String prodCode){
		if(prodCode == null || mProductList == null)
			return false;
		
		for(int i = 0; i < mProductList.size(); i++){
			if(prodCode.equals(mProductList.get(i).mProdCode)){
				// The first row with a matching code decides; later rows with the same code are
				// never checked.
				return isSubscriptionActive(mProductList.get(i).mExpiry);
			}
		}
		return false;	
	}
	
	//========================================
	//Is Subscription active
	//========================================
	private boolean isSubscriptionActive(final String expTime){
		boolean subscrActive = false;
		if(expTime != null){
			//get the current time
			Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			Date curTime = cal.getTime();
			
			//format expiration time string for comparison
			String expDate = expTime.replace('T', ' ').replace('t', ' ');

			Date expTime2;
			try {
				expTime2 = new Date();
				// The expiry is read as whole seconds since the epoch, so "86400" becomes 86400000
				// ms, one day after it. Any string that is not a plain number, including one whose
				// T was turned into a space, throws here, and the result stays false.
				expTime2.setTime(Long.parseLong(expDate) * 1000L);
				subscrActive = curTime.before(expTime2);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return subscrActive;
	}
	
	/**
	 * Holds only the code and the expiry; the id and user id columns are not read.
	 */
	private class Product{
		String mProdCode;
		String mExpiry;
		
		Product(){
			mProdCode = null;
			mExpiry = null;
		}
	}	
}
