/*
 * Keeps article records in a local SQLite database, using two tables of identical layout: a
 * working table and a saved-copy table. Rows are mapped to and from ContentItem objects.
 * createContentTable builds both tables on a handle passed in, while most other methods fetch the
 * handle from Database.getDB(). Every database method catches Exception and reports failure as -1,
 * false or null instead of throwing. saveStory copies one working row into the saved table, so
 * deleteSectionContent and deleteAllContent, which touch only the working table, leave it in
 * place. Rows are identified by category id and asset id together.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Vector;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ContentTable 
{
	/**
	 * Static, unlike the other names, so it can be reached without an instance; the saved table
	 * shares the working table's column set.
	 */
	public static final String SAVED_CONTENT_TABLE = "saved_content";
	
	// === TABLE AND COLUMN NAME === //
	public final String CONTENT_TABLE = "content";
	/**
	 * A plain INTEGER column rather than the primary key; a row is identified by the category_id
	 * and asset_id pair declared at the end of the create statement.
	 */
	public final String KEY_CONTENT_ID = "_id";
	public final String KEY_CATEGORY_ID = "category_id";
	public final String KEY_SUBCATEGORY_ID = "sub_category_id";
	public final String KEY_PAID = "paid";
	public final String KEY_ASSET_ID = "asset_id";
	public final String KEY_PUBDATE = "pub_date";
	/**
	 * Declared TEXT, but every reader takes it with getInt and treats any non-zero value as true.
	 */
	public final String KEY_OFFSET = "offset";
	public final String KEY_AUTHOR = "author";
	public final String KEY_TYPE = "type";
	public final String KEY_TITLE = "title";
	public final String KEY_DESCRIPTION = "description";
	public final String KEY_ICON_URI = "icon_uri";
	public final String KEY_CONTENT = "content";
	public final String KEY_COMMENTS_URL = "comments_url";
	public final String KEY_CAPTION = "caption";
	public final String KEY_URI = "uri";
	public final String KEY_DFXP_URI = "dfxp";
	public final String KEY_PARENT_ID = "parent_id";
	public final String KEY_FAVORITE = "favorite";
	public final String KEY_STICKY = "sticky";
	public final String KEY_PRIORITY = "priority";
	public final String KEY_ORDER = "sort_order";
	public final String KEY_MEDIA = "media";
	public final String KEY_SHARE_URL = "share_url";
	
	/**
	 * Builds both tables from one column definition so their layouts stay identical, which
	 * saveStory's column-by-column copy depends on. IF NOT EXISTS makes repeat calls no-ops, so an
	 * existing table keeps its old columns. If the first statement throws, the saved table is not
	 * attempted, and the error is only printed.
	 */
	public void createContentTable(SQLiteDatabase db)
	{
		try 
		{
			String sqlHeader 		= "CREATE TABLE IF NOT EXISTS ";
			
			// The composite key lets one asset_id appear once per category; a second row with the
			// same pair in the same table is rejected by SQLite.
			String sqlCreateTable 	= " (" + 
					KEY_CONTENT_ID + 		" INTEGER, " +			// _id
					KEY_CATEGORY_ID + 		" INTEGER DEFAULT -1, " +
					KEY_SUBCATEGORY_ID 	+ 	" INTEGER DEFAULT -1, " +
					KEY_PAID 		+ 	" INTEGER DEFAULT 0, " +
					KEY_ASSET_ID +			" TEXT NOT NULL, " +	// asset_id
					KEY_PUBDATE  +			" DATE, " +				// pub_date
					KEY_OFFSET   +			" TEXT, " +				// offset
					KEY_AUTHOR  +			" TEXT, " + 			// author
					KEY_TYPE     +			" TEXT NOT NULL, " + 	// type
					KEY_TITLE    +			" TEXT NOT NULL, " + 	// title
					KEY_DESCRIPTION    +	" TEXT, " +				// description
					KEY_CONTENT    +		" TEXT, " +				// content
					KEY_COMMENTS_URL  +		" TEXT , " + 			// comments url
					KEY_ICON_URI  +			" TEXT, " + 			// icon uri
					KEY_CAPTION  +			" TEXT, " +				// caption
					KEY_URI     + 			" TEXT NOT NULL, " 		// uri
					+ KEY_DFXP_URI  +		" TEXT, " 				// dfxp uri
					+ KEY_PARENT_ID 		+ " INTEGER DEFAULT -1, "
					+ KEY_FAVORITE			+ " INTEGER DEFAULT 0, "
					+ KEY_STICKY 			+ " INTEGER DEFAULT 0, "
					+ KEY_ORDER 			+ " INTEGER DEFAULT 0, "
					+ KEY_MEDIA 			+ " TEXT, "
					+ KEY_SHARE_URL			+ " TEXT, "
					+ KEY_PRIORITY 			+ " INTEGER DEFAULT 0, "
					+ "PRIMARY KEY (" + KEY_CATEGORY_ID + ", " + KEY_ASSET_ID + ")) ";
			
			db.execSQL(sqlHeader + CONTENT_TABLE + sqlCreateTable);
			// Saved Content Table
			db.execSQL(sqlHeader + SAVED_CONTENT_TABLE + sqlCreateTable);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Inserts into the working table only and returns the new row id. SQLiteDatabase.insert
	 * returns -1 on a constraint conflict, such as a repeated category and asset pair, and a
	 * thrown exception is swallowed, so id also stays -1.
	 */
	public long addContent(SQLiteDatabase db, ContentValues contentRecord)
	{
		long id = -1;
		
		try 
		{
			id = db.insert(CONTENT_TABLE, null, contentRecord);			
		} 
		catch (Exception e) 
		{
		}
		
		return id;
	}
	
	/**
	 * The saved-table branch matches asset_id only, so the first saved row with that asset id is
	 * returned whatever its category.
	 */
	public ContentItem getSavedStoryContent(String assetID, int sectionID)
	{
		return getStoryContent(assetID, true, sectionID);
	}
	
	public ContentItem getStoryContent(String assetID, int sectionId)
	{
		return getStoryContent(assetID, false, sectionId);
	}
	
	/**
	 * Returns an item filled from the first matching row, or null when nothing matches or reading
	 * fails. Content and caption are read only here and never by getAllContentList, while asset
	 * id, type, sub-category, parent, favorite, sticky and priority are left at their defaults.
	 */
	private ContentItem getStoryContent(String assetID, boolean useIdFromSaved, int categoryID) 
	{
		ContentItem item = null;
		Cursor cursor = null;
		try 
		{ 
			SQLiteDatabase db = Database.getDB();
			
			if (useIdFromSaved) 
			{
				// String.valueOf turns a null assetID into the text "null", so the query then
				// looks for that literal instead of failing.
				cursor = db.query(SAVED_CONTENT_TABLE, null, "asset_id=?", new String[]{ String.valueOf(assetID) }, null, null, null);
			} 
			else 
			{
				// The int category id is concatenated into the where clause, while the asset id is
				// bound as a selection argument.
				cursor = db.query(CONTENT_TABLE, null, "category_id=" + categoryID + " AND asset_id=?", new String[]{ String.valueOf(assetID) }, null, null, null);
			}
			if ((cursor != null) && cursor.moveToFirst()) 
			{
				item = new ContentItem();
				item.setSectionId(cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_ID)));
				item.setIsPaid((cursor.getInt(cursor.getColumnIndex(KEY_PAID)) != 0));
				Timestamp date = null;
				try 
				{
					// Timestamp.valueOf accepts only the date-and-time form yyyy-mm-dd hh:mm:ss
					// with optional fraction; a null column or a date with no time part throws and
					// leaves date null.
					date = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex(KEY_PUBDATE)));
				}
				catch (Exception e)
				{
					// ignore - could be a null value and no date can be had for some content items
				}
				item.setPubDate(date);
				// The TEXT offset column is read as an int, so any stored value that converts to
				// non-zero turns the flag on.
				item.setUseOffset((cursor.getInt(cursor.getColumnIndex(KEY_OFFSET)) != 0));
				item.setAuthor(cursor.getString(cursor.getColumnIndex(KEY_AUTHOR)));
				item.setTitle(cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
				item.setDescription(cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION)));
				item.setContent(cursor.getString(cursor.getColumnIndex(KEY_CONTENT)));
				item.setCommentsUrl(cursor.getString(cursor.getColumnIndex(KEY_COMMENTS_URL)));
				item.setIconPath(cursor.getString(cursor.getColumnIndex(KEY_ICON_URI)));
				item.setCaption(cursor.getString(cursor.getColumnIndex(KEY_CAPTION)));
				item.setUrl(cursor.getString(cursor.getColumnIndex(KEY_URI)));
				item.setDfxpUrl(cursor.getString(cursor.getColumnIndex(KEY_DFXP_URI)));
				item.setShareUrl(cursor.getString(cursor.getColumnIndex(KEY_SHARE_URL)));
				
				// An empty media string is skipped, so the item keeps its default null and callers
				// need test only for null.
				String mediaList = cursor.getString(cursor.getColumnIndex(KEY_MEDIA));
				if (mediaList != null && mediaList.length() > 0) {
					item.setMediaList(mediaList);
				}
				
			}
		} 
		catch (Exception e) 
		{
			// A failure partway through discards the partly filled item, so callers see null just
			// as when no row matches.
			e.printStackTrace();
			item = null;
		}
		finally 
		{
			// The cursor is closed in finally so it is released on the success, no-match and
			// failure paths alike.
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return item;
	}
	
	/**
	 * Check to see if a story is already saved.
	 */
	public boolean isSaved(String assetID, long categoryId)
	{
		// Matches on both category id and asset id, so an asset saved under another category
		// reports false. Only asset_id is fetched because the presence of a row is all that
		// counts; a query failure also reads as not saved.
		SQLiteDatabase db = Database.getDB();
		boolean status = false;
		Cursor cursor = null;
		
		try 
		{
			cursor = db.query(SAVED_CONTENT_TABLE, new String[]{ KEY_ASSET_ID },
			                                       KEY_CATEGORY_ID + "=" + categoryId + " AND " + KEY_ASSET_ID + "=?",
			                                       new String[]{ String.valueOf(assetID) }, null, null, null);
			
			if ((cursor != null) && cursor.moveToFirst())
			{
				status = true;
			}
			else
			{
				status = false;
			}
			
		} 
		catch (Exception e) 
		{
			status = false;
		}
		finally
		{
			if (cursor != null) 
			{
				if (!cursor.isClosed()) 
				{
					cursor.close();
				}
			}
		}
		return status;
	}
	
	/**
	 * Copies the matching working row into the saved table. The result is true once the insert has
	 * been attempted, because insert signals a conflict by returning -1 rather than throwing;
	 * saving an already-saved pair therefore still returns true. False means no working row
	 * matched or the copy threw.
	 */
	public boolean saveStory(String assetID, int categoryID)
	{
		SQLiteDatabase db = Database.getDB();
		boolean status = false;
		Cursor cursor = null;
		
		try 
		{
			cursor = db.query(CONTENT_TABLE, null, "category_id=" + categoryID + " AND asset_id=?", new String[]{ String.valueOf(assetID) }, null, null, null);
			if ((cursor != null) && cursor.moveToFirst()) 
			{
				// Offset and sort_order are not copied, so the saved row takes the column
				// defaults: null offset and sort_order 0.
				ContentValues savedContent = new ContentValues();
				savedContent.put(KEY_CONTENT_ID, cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_ID)));
				savedContent.put(KEY_CATEGORY_ID, cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_ID)));
				savedContent.put(KEY_SUBCATEGORY_ID, cursor.getInt(cursor.getColumnIndex(KEY_SUBCATEGORY_ID)));
				savedContent.put(KEY_PAID, cursor.getInt(cursor.getColumnIndex(KEY_PAID)));
				savedContent.put(KEY_ASSET_ID, cursor.getString(cursor.getColumnIndex(KEY_ASSET_ID)));
				savedContent.put(KEY_PUBDATE, cursor.getString(cursor.getColumnIndex(KEY_PUBDATE)));
				savedContent.put(KEY_AUTHOR, cursor.getString(cursor.getColumnIndex(KEY_AUTHOR)));
				savedContent.put(KEY_TYPE, cursor.getString(cursor.getColumnIndex(KEY_TYPE)));
				savedContent.put(KEY_TITLE, cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
				savedContent.put(KEY_DESCRIPTION, cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION)));
				savedContent.put(KEY_CONTENT, cursor.getString(cursor.getColumnIndex(KEY_CONTENT)));
				savedContent.put(KEY_COMMENTS_URL, cursor.getString(cursor.getColumnIndex(KEY_COMMENTS_URL)));
				savedContent.put(KEY_ICON_URI, cursor.getString(cursor.getColumnIndex(KEY_ICON_URI)));
				savedContent.put(KEY_CAPTION, cursor.getString(cursor.getColumnIndex(KEY_CAPTION)));
				savedContent.put(KEY_URI, cursor.getString(cursor.getColumnIndex(KEY_URI)));
				savedContent.put(KEY_DFXP_URI, cursor.getString(cursor.getColumnIndex(KEY_DFXP_URI)));
				savedContent.put(KEY_PARENT_ID, cursor.getInt(cursor.getColumnIndex(KEY_PARENT_ID)));
				savedContent.put(KEY_FAVORITE, cursor.getInt(cursor.getColumnIndex(KEY_FAVORITE)));
				savedContent.put(KEY_STICKY, cursor.getInt(cursor.getColumnIndex(KEY_STICKY)));
				savedContent.put(KEY_PRIORITY, cursor.getInt(cursor.getColumnIndex(KEY_PRIORITY)));
				savedContent.put(KEY_MEDIA, cursor.getString(cursor.getColumnIndex(KEY_MEDIA)));
				savedContent.put(KEY_SHARE_URL, cursor.getString(cursor.getColumnIndex(KEY_SHARE_URL)));
				
				db.insert(SAVED_CONTENT_TABLE, null, savedContent);
				status = true;
			}
		} 
		catch (Exception e) 
		{
			status = false;
		}
		finally 
		{
			if (cursor != null) 
			{
				if (!cursor.isClosed()) 
				{
					cursor.close();
				}
			}
		}
		return status;
	}
	
	/**
	 * True only when at least one saved row with this category and asset pair was deleted;
	 * deleting nothing or throwing gives false.
	 */
	public boolean removeSavedStory(String assetID, long categoryId)
	{
		boolean status = false;
		
		try 
		{
			SQLiteDatabase db = Database.getDB();
			if (db.delete(SAVED_CONTENT_TABLE, KEY_CATEGORY_ID + "=" + categoryId + " AND " + KEY_ASSET_ID + "=?", new String[]{ String.valueOf(assetID) }) > 0) 
			{
				status = true;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return status;
	}
	
	/**
	 * Collects the rows whose parent_id equals the given id, filling only id, title, description,
	 * icon and uri. Returns null rather than an empty vector when nothing matches, and returns the
	 * items read so far if reading fails midway.
	 */
	public Vector<ContentItem> getGalleryContent(SQLiteDatabase db, long categoryID, Context context)
	{
		Cursor cursor = null;
		Vector<ContentItem> mediaList = null;
		try 
		{
			
			cursor = db.query(CONTENT_TABLE, new String[] {
			KEY_CONTENT_ID, KEY_TITLE, KEY_DESCRIPTION, KEY_ICON_URI, KEY_URI, KEY_PARENT_ID }, KEY_PARENT_ID + "=" + categoryID, null, null, null, null);
			
			if ((cursor != null) && cursor.moveToFirst())
			{
				// Presized to the row count so the vector never has to grow while it is being
				// filled.
				mediaList = new Vector<ContentItem>(cursor.getCount());
				do
				{
					ContentItem media = new ContentItem();
					media.setContentId(cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_ID)));
					media.setTitle(cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
					media.setDescription(cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION)));
					media.setIconPath(cursor.getString(cursor.getColumnIndex(KEY_ICON_URI)));
					media.setUrl(cursor.getString(cursor.getColumnIndex(KEY_URI)));
					mediaList.add(media);
				}
				while (cursor.moveToNext());
			}
		} 
		catch (Exception e) 
		{
			// items read before the failure are still returned
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null) 
			{
				if (!cursor.isClosed())
				{
					cursor.close();
				}
			}
			// Requests a garbage collection after every call, whatever the outcome.
			System.gc();
		}
		return mediaList;
	}
	
	/**
	 * Reads the working table; a sectionId of -1 selects every category.
	 */
	public Vector<ContentItem> getAllContentList(int sectionId, boolean completeObject) 
	{
		return getAllContentList(sectionId, false, completeObject);
	}
	
	/**
	 * Returns every saved row with all optional fields; the 0 is ignored because the saved-table
	 * branch applies no filter.
	 */
	public Vector<ContentItem> getSavedContentList() 
	{
		return getAllContentList(0, true, true);
	}
	
	/**
	 * Builds one item per row: the working table is read in sort_order, and the saved table in
	 * SQLite's unspecified order. completeObject adds sub-category, author, parent, favorite,
	 * sticky and priority. Returns null, not an empty vector, when no row matches.
	 */
	public Vector<ContentItem> getAllContentList(int sectionId, boolean useSavedTable, boolean completeObject)
	{
		SQLiteDatabase db = Database.getDB();
		Vector<ContentItem> mediaList = null;
		Cursor cursor = null;
		try
		{
			if (useSavedTable) 
			{
				cursor = db.query(SAVED_CONTENT_TABLE, null, null, null, null, null, null, null);
			} 
			else 
			{
				// For example, sectionId 7 gives the clause category_id=7, while -1 gives no
				// clause and so every row.
				String filter = (sectionId == -1) ? null : KEY_CATEGORY_ID + "=" + sectionId;
				String groupBy = null;
				String sortBy = KEY_ORDER;
				String groupFilter = null;
				cursor = db.query(CONTENT_TABLE, null, filter, null, groupBy, groupFilter, sortBy, null);
			}
			
			if (cursor.moveToFirst()) 
			{
				mediaList = new Vector<ContentItem>(cursor.getCount());
				do 
				{
					ContentItem item = new ContentItem();
					item.setContentId(cursor.getLong(cursor.getColumnIndex(KEY_CONTENT_ID)));
					item.setSectionId(cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_ID)));
					item.setIconPath(cursor.getString(cursor.getColumnIndex(KEY_ICON_URI)));
					Timestamp date = null;
					try 
					{
						date = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex(KEY_PUBDATE)));
					}
					catch (Exception e)
					{
						// ignore - could be a null value and no date can be had for some content items
					}
					item.setPubDate(date);
					item.setUseOffset((cursor.getInt(cursor.getColumnIndex(KEY_OFFSET)) != 0));
					item.setUrl(cursor.getString(cursor.getColumnIndex(KEY_URI)));
					item.setDfxpUrl(cursor.getString(cursor.getColumnIndex(KEY_DFXP_URI)));
					item.setType(cursor.getString(cursor.getColumnIndex(KEY_TYPE)));
					item.setTitle(cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
					item.setDescription(cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION)));
					item.setAssetId(cursor.getString(cursor.getColumnIndex(KEY_ASSET_ID)));
					// Here only a positive paid value counts as paid, whereas getStoryContent
					// treats any non-zero value as paid.
					item.setIsPaid((cursor.getInt(cursor.getColumnIndex(KEY_PAID)) > 0));
					// Unlike getStoryContent, an empty media string is stored as is rather than
					// left null.
					item.setMediaList(cursor.getString(cursor.getColumnIndex(KEY_MEDIA)));
					item.setCommentsUrl(cursor.getString(cursor.getColumnIndex(KEY_COMMENTS_URL)));
					item.setShareUrl(cursor.getString(cursor.getColumnIndex(KEY_SHARE_URL)));
					
					if (completeObject) {
						item.setSubSectionId(cursor.getLong(cursor.getColumnIndex(KEY_SUBCATEGORY_ID)));
						item.setAuthor(cursor.getString(cursor.getColumnIndex(KEY_AUTHOR)));
						item.setParentId(cursor.getInt(cursor.getColumnIndex(KEY_PARENT_ID)));
						item.setIsFavorite((cursor.getInt(cursor.getColumnIndex(KEY_FAVORITE)) > 0));
						item.setIsSticky((cursor.getInt(cursor.getColumnIndex(KEY_STICKY)) > 0));
						item.setPriority(cursor.getInt(cursor.getColumnIndex(KEY_PRIORITY)));
					}
					
					mediaList.add(item);
				}
				while (cursor.moveToNext());
			}
		} 
		catch (Exception e) 
		{
			// items read before the failure are still returned
			e.printStackTrace();
		}
		finally 
		{
			if (cursor != null) 
			{
				if (!cursor.isClosed()) 
				{
					cursor.close();
				}
			}
			System.gc();
		}
		
		return mediaList;
	}
	
	/**
	 * Returns the uri of each working row in the given category, in cursor order, or null when
	 * none match or reading fails. Column 0 is the single requested column; for example, three
	 * matching rows give an array of length three.
	 */
	public String[] getVideoAdUrls(long adsCategoryId)
	{
		Cursor cursor = null;
		String[] uris = null;
		
		try 
		{
			SQLiteDatabase db = Database.getDB();
			String columns[] = new String[] { KEY_URI };
			String where = KEY_CATEGORY_ID + "=" + adsCategoryId;
			cursor = db.query(CONTENT_TABLE, columns, where, null,null,null,null);
			if ((cursor != null) && cursor.moveToFirst()) {
				uris = new String[cursor.getCount()];
				// The loop runs exactly getCount times, so the last moveToNext, which steps past
				// the final row, is never followed by a read.
				for (int i = 0; i < cursor.getCount(); i++) {
					uris[i] = cursor.getString(0);
					cursor.moveToNext();
				}
			}
		} 
		
		catch (Exception e) 
		{
			uris = null;
			e.printStackTrace();
		}
		
		finally 
		{
			if (cursor != null) 
			{
				if (!cursor.isClosed()) 
				{
					cursor.close();
				}
			}
		}
		
		return uris;
	}
	
	/**
	 * True only when at least one working row was removed; saved copies in the other table are not
	 * touched.
	 */
	public boolean deleteSectionContent(long categoryId) 
	{
		boolean success = false;
		try 
		{
			SQLiteDatabase db = Database.getDB();
			int numRows = db.delete(CONTENT_TABLE, KEY_CATEGORY_ID + "=" + categoryId, null);
			
			if (numRows > 0) 
			{
				success = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return success;
	}
	
	/**
	 * Removes the rows grouped under parentId, the same rows getGalleryContent returns for that
	 * id; true only if at least one was deleted.
	 */
	public boolean deleteGalleryContent(long parentId) {
		boolean success = false;
		try 
		{
			SQLiteDatabase db = Database.getDB();
			int numRows = db.delete(CONTENT_TABLE, KEY_PARENT_ID + "=" + parentId, null);
			
			if (numRows > 0) 
			{
				success = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return success;
	}
	
	// DELETE CONTENT INFO
	public void deleteAllContent()
	{
		// Clears the working table only, so saved copies remain readable afterwards.
		try 
		{
			SQLiteDatabase db = Database.getDB();
			db.delete(CONTENT_TABLE, null, null);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	// DELETE SAVED CONTENT INFO
	public void deleteAllSavedContent()
	{
		// Clears the saved table only; the working table is unchanged.
		try 
		{
			SQLiteDatabase db = Database.getDB();
			db.delete(SAVED_CONTENT_TABLE, null, null);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/*********************************************************************************************/
	/**************************************** ASSET CLASS ****************************************/
	/*********************************************************************************************/
	
	public static class ContentItem implements Serializable, Comparable<ContentItem>
	{
		/**
		 * Holds one row's values in memory; ids default to -1 and text to null, marking fields
		 * that the reading query did not fill. A fixed serialVersionUID keeps the serialized form
		 * readable as long as the fields stay unchanged.
		 */
		private static final long serialVersionUID = 1L;
	
		private long mContentId = -1;			// Content id in the database
		private long mSectionId = -1;
		private long mSubSectionId = -1;
		
		private boolean mIsPaid = false;
		private String mAssetId = null;
		/**
		 * Null when the stored date was missing or could not be parsed; compareTo orders items by
		 * this value.
		 */
		private Timestamp	mPubDate = null;
		private boolean mUseOffset = false;
		private String mAuthor = null;
		private String mType = null;
		private String mTitle = null;
		private String mDescription = null;
		private String mContent = null;
		private String mCommentsUrl = null;
		private String mIconPath = null;
		private String mCaption = null;
		private String mUrl = null;
		private String mDfxpUrl = null;
		
		// Use for grouping content, like gallery photos
		private long mParentId = -1;
		
		// Whether this item is marked as a favorite
		private boolean mIsFavorite = false;
		
		// Check if an asset should be at the top of a list always
		private boolean mIsSticky = false;
		private int mPriority = 0;
		/**
		 * Set only through setSortOrder; none of the table readers fill it, even the one that
		 * sorts by sort_order.
		 */
		private int mSortOrder = 0;
		
		/**
		 * Kept as the raw stored string; nothing here parses it.
		 */
		private String mMediaList = null;
		private String mShareUrl = null;
		
		public String getShareUrl() {
			return mShareUrl;
		}
		
		public void setShareUrl(String shareUrl) {
			this.mShareUrl = shareUrl;
		}
		
		public void setContentId(long contentId) {
			this.mContentId = contentId;
		}
		
		public void setSectionId(long sectionId) {
			this.mSectionId = sectionId;
		}
		
		public void setSubSectionId(long subSection) {
			this.mSubSectionId = subSection;
		}
		
		public void setIsPaid(boolean isPaid) {
			this.mIsPaid = isPaid;
		}
		
		public void setAssetId(String assetId) {
			this.mAssetId = assetId;
		}
		
		public void setPubDate(Timestamp pubDate) {
			this.mPubDate = pubDate;
		}
		
		public void setUseOffset(boolean useOffset) {
			this.mUseOffset = useOffset;
		}
		
		public void setAuthor(String author) {
			this.mAuthor = author;
		}
		
		public void setType(String type) {
			this.mType = type;
		}
		
		public void setTitle(String title) {
			this.mTitle = title;
		}
		
		public void setDescription(String description) {
			this.mDescription = description;
		}
		
		public void setContent(String content) {
			this.mContent = content;
		}
		
		public void setCommentsUrl(String commentsUrl) {
			this.mCommentsUrl = commentsUrl;
		}
		
		public void setIconPath(String iconPath) {
			this.mIconPath = iconPath;
		}
		
		public void setCaption(String caption) {
			this.mCaption = caption;
		}
		
		public void setUrl(String url) {
			this.mUrl = url;
		}
		
		public void setDfxpUrl(String url) {
			this.mDfxpUrl = url;
		}
		
		public void setParentId(long parentId) {
			this.mParentId = parentId; 
		}
		
		public void setIsFavorite(boolean isFavorite) {
			this.mIsFavorite = isFavorite;
		}
		
		public void setIsSticky(boolean isSticky) {
			this.mIsSticky = isSticky;
		}
		
		public void setPriority(int priority) {
			this.mPriority = priority; 
		}
		
		public void setSortOrder(int order) {
			this.mSortOrder = order;
		}
		
		public void setMediaList(String mediaList) {
			this.mMediaList = mediaList;
		}
		
		/********************************************************************************/
		
		public long getContentId() {
			return mContentId;
		}
		
		public long getSectionID() {
			return mSectionId;
		}
		
		public long getSubSectionID() {
			return mSubSectionId;
		}
		
		public boolean isPaid() {
			return mIsPaid;
		}
		
		public String getAssetId() {
			return mAssetId;
		}
		
		public Timestamp getPubDate() {
			return mPubDate;
		}
		
		/**
		 * Autoboxes the primitive field, so the returned Boolean is never null.
		 */
		public Boolean getUseOffset() {
			return mUseOffset;
		}
		
		public String getAuthor() {
			return mAuthor;
		}
		
		public String getType() {
			return mType;
		}
		
		/**
		 * Maps a missing title to an empty string so callers can use it directly; the other
		 * getters return null as stored.
		 */
		public String getTitle() {
			return (mTitle == null) ? "" : mTitle;
		}
		
		public String getDescription() {
			return mDescription;
		}
		
		public String getContent() {
			return mContent;
		}
		
		public String getCommentsUrl() {
			return mCommentsUrl;
		}
		
		public String getIconPath() {
			return mIconPath;
		}
		
		public String getCaption() {
			return mCaption;
		}
		
		public String getUri() {
			return mUrl;
		}
		
		public String getDfxpUri() {
			return mDfxpUrl;
		}
		
		public long getParentId() {
			return mParentId;
		}
		
		public boolean isFavorite() {
			return mIsFavorite;
		}
		
		public boolean isSticky() {
			return mIsSticky;
		}
		
		public int getPriority() {
			return mPriority;
		}
		
		public int getSortOrder() {
			return mSortOrder;
		}
		
		public String getMediaList()
		{
			return mMediaList;
		}
		
		/**
		 * Copies the fields a list view reads and leaves sub-section, author, content, caption,
		 * parent, favorite, sticky, priority and sort order at their defaults. Fields are assigned
		 * directly, so the Timestamp object is shared with the source rather than duplicated.
		 */
		public static ContentItem createMiniCopy(ContentItem contentItem) 
		{
			ContentItem miniContentItem = new ContentItem();
			miniContentItem.mContentId = contentItem.mContentId;
			miniContentItem.mSectionId = contentItem.mSectionId;
			miniContentItem.mIsPaid = contentItem.mIsPaid;
			miniContentItem.mAssetId = contentItem.mAssetId;
			miniContentItem.mPubDate = contentItem.mPubDate;
			miniContentItem.mUseOffset = contentItem.mUseOffset;
			miniContentItem.mType = contentItem.mType;
			miniContentItem.mTitle = contentItem.mTitle;
			miniContentItem.mDescription = contentItem.mDescription;
			miniContentItem.mIconPath = contentItem.mIconPath;
			miniContentItem.mUrl = contentItem.mUrl;
			miniContentItem.mDfxpUrl = contentItem.mDfxpUrl;
			miniContentItem.mCommentsUrl = contentItem.mCommentsUrl;
			miniContentItem.mMediaList = contentItem.mMediaList;
			miniContentItem.mShareUrl = contentItem.mShareUrl;
			
			return miniContentItem;
		}

		/**
		 * Equality rests on asset id alone, so two items from different categories or tables with
		 * the same asset id are equal.
		 */
		@Override
		public boolean equals(Object o) {
			return (o != null && (o instanceof ContentItem) && this.mAssetId.equals(((ContentItem) o).mAssetId));
		}

		/**
		 * Uses the same single field as equals so equal items always hash alike in sets and maps;
		 * HashCodeBuilder accepts a null asset id.
		 */
		@Override
		public int hashCode() {
			return new HashCodeBuilder(17, 31).append(this.mAssetId).toHashCode();
		}

		/**
		 * Orders newest first. If this item's date is after the other's, it returns -1, so a sort
		 * places it earlier; equal dates return 0, and anything else returns 1.
		 */
		@Override
		public int compareTo(ContentItem another) {
			return (this.getPubDate().after(another.getPubDate()) ? -1 : (this.getPubDate().equals(another.getPubDate()) ? 0 : 1));
		}
	}

}
