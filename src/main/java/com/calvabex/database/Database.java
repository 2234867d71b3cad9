package com.calvabex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.SectionTable.Section;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.ConfigPrefs.UserPrefs;

import java.util.Vector;

//*****************************************************
//Database class
//*****************************************************

public class Database extends SQLiteOpenHelper {
	private static final String DB_NAME = "FeedDatabase.db";
	private static String DB_PATH;
	private static SQLiteDatabase mDatabase; // Database object
	public interface DatabaseChangeListener{
		public void onDatabaseChanged();
	}
	private static DatabaseChangeListener mDatabaseChangeListener = null;

	//Constructor
	private Database(Context context, int dbVersion) {
		// Creating the helper opens the database at once, which runs onCreate or onUpgrade before
		// initDatabase() returns.
		super(context, DB_NAME, null, dbVersion);
		initDB();
	}

	//onCreate
	@Override
	public void onCreate(SQLiteDatabase db) throws SQLException {
		//Create content table
		new ContentTable().createContentTable(db);

		//Create sections table
		new SectionTable().createSectionTable(db);
		
		//Create products table
		new ProductsTable().createProductsTable(db);
	}

	//onUpgrade
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change, up or down, drops every table and rebuilds the schema, so all cached
		// content, sections and product codes are lost rather than migrated.
		if(oldVersion != newVersion){
			db.execSQL("DROP TABLE IF EXISTS content");
    		db.execSQL("DROP TABLE IF EXISTS saved_content");
    		db.execSQL("DROP TABLE IF EXISTS category");	
    		db.execSQL("DROP TABLE IF EXISTS productCodes");	
    		onCreate(db);
    		// The listener is told only after the tables are recreated, so it can refill them
    		// straight away.
    		if(mDatabaseChangeListener != null){
    			mDatabaseChangeListener.onDatabaseChanged();
    		}
		}
	}

	//onDowngrade
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}
    
    static public void initDatabase(Context context){
    	// Only the first call opens the database; later calls keep the existing static handle.
    	if(mDatabase == null){
    		DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
    		int dbVersion = context.getResources().getInteger(R.integer.dbVersion);
    		new Database(context,dbVersion);
    	}
    }

    private void initDB(){
    	try{
        	// The helper's writable handle becomes the one static handle that every table class
        	// shares.
        	mDatabase = getWritableDatabase();
    		if(mDatabase == null){
    			mDatabase = getDB();
    		}
    	}catch (Exception e) {
    		//Error accessing database
    		e.printStackTrace();
		}
		//if mDatabase is still null, try to open it in writable mode
		if(mDatabase==null){
			mDatabase = getWritableDatabase();
		}
	}

    static public SQLiteDatabase getDB(){
		try{
			// The shared handle is reopened when it is missing, closed or read-only, so callers
			// that write through getDB() get a handle that is not read-only.
			if(mDatabase == null || !mDatabase.isOpen() || mDatabase.isReadOnly()){
				// The path comes from initDatabase(), so this must not run before initDatabase()
				// has set DB_PATH.
				mDatabase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			}	
		}catch (Exception e) {
			e.printStackTrace();
		}
		return mDatabase;
	}

	//====================================================
	//parseSections
	//====================================================
	static public Vector<Section> parseSections(Context context,final Vector<Section> sectionList){
		/*************************************************************************************
		 * Stores the video ad category id and the isay title in the preferences and saves
		 * all other sections of the provided vector into the section table on a
		 * background thread.
		 * ___________________________________________________________________________________
		 * PARAMETER
		 *	context 		- (Context)					application's context
		 * 	sectionList 	- (Vector<Section>)			Vector containing all the section to be
		 * 												added to the database table
		 * RETURN
		 * Vector<Section> - the provided sections, or null on error
		 *     
		 **************************************************************************************
		 */
		try{
			ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(context);
			int sectionCount = sectionList.size();
			int videoAdCategoryId = -1;
			String videoAdCategoryKey = appPrefs.getVideoAdKey();
			for(int i = 0; i < sectionCount; i++){
				String categoryName = sectionList.get(i).getSectionName();
				// A section whose name matches the video ad key is not stored. Only its id is
				// kept, and saveSections skips rows with that id.
				if(categoryName.equals(videoAdCategoryKey)){
					videoAdCategoryId = sectionList.get(i).getSectionId();
					appPrefs.setInt("WHIZ_APP_PREFS", "video_ad_category_id", videoAdCategoryId);
				}else{
					//Save isay title to shared preferences so that isay can be publish using the right title.
					String categoryAtype = sectionList.get(i).getSectionAType();
					String categoryLabel = sectionList.get(i).getSectionLabel();
					if(categoryAtype.equalsIgnoreCase("isay")){
						appPrefs.setString("WHIZ_APP_PREFS", "isay_title", categoryLabel); 
					}
				}
			}
			// The copy is final so the background thread below can capture it.
			final int videoAdId = videoAdCategoryId;

			//=============================================================
			new Thread("SaveSections()"){
				@Override
				public void run() {
					saveSections(context,sectionList, videoAdId);
				}
			}.start();
			// The sections are returned before the thread has written them, so the table may still
			// hold old or no rows when this returns.
			return sectionList;
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	static private void saveSections(Context context,Vector<Section> sectionList, int videoAdCategoryId){
		try{

			SectionTable sectionData = new SectionTable();
			// Old sections are removed outside the transaction, and the cache is marked
			// unavailable until the new rows are committed.
			sectionData.deleteAllSections();
			UserPrefs prefs = new UserPrefs(context);
			prefs.setCacheAvailable(false);
			
			//Set Transaction
			mDatabase.beginTransaction();
			int size = sectionList.size();
			int i = 0;
			for( i = 0; i < size; i++){		
				//Skip the section with video ad category id
				if(sectionList.get(i).getSectionId() != videoAdCategoryId){								
					ContentValues values = new ContentValues();
					values.put("_id", sectionList.get(i).getSectionId());
					values.put("parent_id", sectionList.get(i).getParentId());
					values.put("name", sectionList.get(i).getSectionName());
					values.put("atype", sectionList.get(i).getSectionAType());
					values.put("label", sectionList.get(i).getSectionLabel());
					values.put("source_uri", sectionList.get(i).getSourceUri());
					// The column name is quoted because order is an SQL keyword. The list position
					// is used both as the display order and as the initial favorite order.
					values.put("\"order\"", i);
					values.put("favorite", sectionList.get(i).isFavorite());
					values.put("favorite_order", i);
					values.put("product_code", sectionList.get(i).getProductCode());
					values.put("device", sectionList.get(i).getDevice());
					values.put("use_feature_story", sectionList.get(i).getUseFeatureStory());
					values.put("inline_ad_frequency", sectionList.get(i).getInlineAdFrequency());
					values.put("parser_type", sectionList.get(i).getParserType());
					values.put("dfp_banner_ad", sectionList.get(i).getDfpBannerAd());
					values.put("dfp_fullpage_ad_portrait", sectionList.get(i).getDfpFullPageAdPortrait());
					values.put("dfp_fullpage_ad_landscape", sectionList.get(i).getDfpFullPageAdLandscape());
					values.put("preroll_url_phone", sectionList.get(i).getPrerollAdUrl());
					
					//Insert into the section table
					sectionData.addSection(mDatabase, values);		
				}
			}
			
			//Set transaction as successful
			mDatabase.setTransactionSuccessful();
			
			// The cache is marked available again only after a non-empty list has been written. An
			// empty list leaves it marked unavailable.
			if(size > 0 && i > 0){
				UserPrefs userPrefs = new UserPrefs(context);
				userPrefs.setCacheAvailable(true);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				// The transaction ends in every case. It commits only if
				// setTransactionSuccessful() was reached, so an exception rolls back all inserts.
				if(mDatabase.inTransaction())
					mDatabase.endTransaction();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			System.gc();
		}
	}

	//====================================================
	//Save content
	//====================================================
	static public boolean saveContent(Vector<ContentItem> feedList){
		/***********************************************************************************************
		 *Adds the content in the provided Vector to the database
		 *_______________________________________________________________________________________________
		 *PARAMETER	
		 * feedList(Vector<ContentItem>) - Vector of content items to add to the database
		 * 
		 **********************************************************************************************/
		try{
			//Set Transaction
			mDatabase.beginTransaction();

			//Get the content table
			ContentTable contentData = new ContentTable();

			//Get the size of the data
			int size = feedList.size();
			for(int i = 0; i < size; i++){
				//Extract the content item's data
				ContentItem item = feedList.get(i);

				//create the content value object to be added to database
				ContentValues values = new ContentValues();
				values.put("_id", item.getContentId());
				values.put("category_id", item.getSectionID());
				values.put("sub_category_id", item.getSubSectionID());
				values.put("paid", item.isPaid());
				values.put("asset_id", item.getAssetId());
				// A missing publication date leaves the column out of the row instead of storing a
				// null.
				if(item.getPubDate() != null){
					values.put("pub_date", item.getPubDate().toString());
				}
				
				values.put("author", item.getAuthor());
				values.put("type", item.getType());
				values.put("title", item.getTitle());
				values.put("description", item.getDescription());
				values.put("content", item.getContent());
				values.put("comments_url", item.getCommentsUrl());
				values.put("icon_uri", item.getIconPath());
				values.put("caption", item.getCaption());
				values.put("uri", item.getUri());
				values.put("dfxp", item.getDfxpUri());
				values.put("parent_id", item.getParentId());
				values.put("favorite", item.isFavorite());
				values.put("sticky", item.isSticky());
				values.put("priority", item.getPriority());
				// The position in the feed list is stored so the feed's order can be restored
				// later.
				values.put("sort_order", i);
				values.put("media", item.getMediaList());
				values.put("share_url", item.getShareUrl());

				//Add the value to the database
				contentData.addContent(getDB(), values);
			}

			//Set transaction as successful
			mDatabase.setTransactionSuccessful();
			
			//Return true
			return true;
		}catch (Exception e) {
			//print the stack trace for debugging
			e.printStackTrace();
			// Any failure rolls back the whole batch, so no partial feed is saved.
			return false;
		}finally{
			try {
				if(mDatabase.inTransaction())
					mDatabase.endTransaction();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

	}
	
	public static void setDatabaseChangeListener(DatabaseChangeListener l){
		mDatabaseChangeListener  =l;
	}
}
