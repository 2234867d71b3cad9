/*
 * Defines the SQLite table "category" that holds sections, and Section, the object each row is
 * read into. createSectionTable builds the table and addSection inserts rows. getSectionList reads
 * rows back by column position, so the column order in the CREATE statement and the indexes used
 * there must change together. createSectionTable and addSection take the database as an argument,
 * while the other methods fetch it from Database.getDB(). Exceptions inside each method's try
 * block are printed and swallowed, so callers get -1, null or no effect instead of an exception.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Vector;

public class SectionTable {

	public final String SECTION_TABLE = "category";

	public final String KEY_ID = "_id";
	public final String KEY_NAME = "name";
	public final String KEY_ATYPE = "atype";
	public final String KEY_LABEL = "label";
	public final String KEY_SOURCE_URI = "source_uri";

	public final String KEY_AD_INVOCATION_CODE = "ad_invocation_code";
	public final String KEY_AD_HEIGHT = "ad_height";
	public final String KEY_AD_WIDTH = "ad_width";

	public final String KEY_PARENT_ID = "parent_id";
	/**
	 * Static, like KEY_FAVORITE_ORDER, so it can be referenced as SectionTable.KEY_ORDER without
	 * an instance, for example to build the sortOrder string for getSectionList.
	 */
	public final static String KEY_ORDER = "\"order\""; // reserved word, have to quote
	public final String KEY_FAVORITE = "favorite";
	public final static String KEY_FAVORITE_ORDER = "favorite_order";

	public final String KEY_PRODUCT_CODE = "product_code";
	public final String KEY_DEVICE = "device";
	public final String KEY_USE_FEATURE_STORY = "use_feature_story";
	public final String KEY_INLINE_AD_FREQUENCY = "inline_ad_frequency";
	public final String KEY_PARSER_TYPE = "parser_type";
    public final String KEY_LAST_UPDATED = "last_updated";

	public final String KEY_DFP_BANNER_AD = "dfp_banner_ad";
	public final String KEY_DFP_FULLPAGE_AD_PORTRAIT = "dfp_fullpage_ad_portrait";
	public final String KEY_DFP_FULLPAGE_AD_LANDSCAPE = "dfp_fullpage_ad_landscape";
	public final String KEY_PREROLL_AD_URL = "preroll_url_phone";

	/**
	 * Passing -1 to getSectionList drops the parent filter entirely, so a query by the schema's
	 * parent_id default of -1 returns every row rather than only the rows left at that default.
	 */
	public final static int ALL_SECTIONS = -1;
	public final static int ROOT_SECTIONS = 0;
	public final static int FAVORITE_SECTIONS = 1;

	public void createSectionTable(SQLiteDatabase db) {
		try {
			// IF NOT EXISTS makes a repeated call a no-op, so an existing table never gains
			// columns added here later. Positions run from 0 (_id) to 21 (preroll_url_phone),
			// matching the indexes in getSectionList.
			String sqlTableCreate =
					"CREATE TABLE IF NOT EXISTS " + SECTION_TABLE + " ("
							+ KEY_ID + " INTEGER PRIMARY KEY, "
							+ KEY_PARENT_ID + " INTEGER DEFAULT(-1), "
							+ KEY_NAME + " TEXT NOT NULL, "
							+ KEY_ATYPE + " TEXT NOT NULL, "
							+ KEY_LABEL + " TEXT NOT NULL, "
							+ KEY_SOURCE_URI + " TEXT NOT NULL, "

							+ KEY_AD_INVOCATION_CODE + " TEXT, "
							+ KEY_AD_HEIGHT + " INTEGER DEFAULT(0), "
							+ KEY_AD_WIDTH + " INTEGER DEFAULT(0), "

							+ KEY_ORDER + " INTEGER DEFAULT(-1), "
							+ KEY_FAVORITE + " INTEGER DEFAULT(0), "
							+ KEY_FAVORITE_ORDER + " INTEGER DEFAULT(-1), "

							+ KEY_PRODUCT_CODE + " TEXT, "
							+ KEY_DEVICE + " TEXT, "
							+ KEY_USE_FEATURE_STORY + " INTEGER, "
							+ KEY_INLINE_AD_FREQUENCY + " INTEGER, "
							+ KEY_PARSER_TYPE + " TEXT, "
                            + KEY_LAST_UPDATED + " DATE, "

							+ KEY_DFP_BANNER_AD + " TEXT, "
							+ KEY_DFP_FULLPAGE_AD_PORTRAIT + " TEXT, "
							+ KEY_DFP_FULLPAGE_AD_LANDSCAPE + " TEXT, "
						    + KEY_PREROLL_AD_URL + " TEXT)";

			db.execSQL(sqlTableCreate);
		} catch (Exception ex) {
			// If creation fails, no table exists, and every later query fails inside its own catch
			// block.
			ex.printStackTrace();
		}
	}

    /**
     * The values must fill the NOT NULL columns name, atype, label and source_uri. Otherwise
     * insert fails and the -1 initialised above is returned, which is also what insert returns on
     * error.
     */
    public long addSection(SQLiteDatabase database, ContentValues values) {
        long id = -1;
        try {
            id = database.insert(SECTION_TABLE, null, values);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return id;
    }

    public void setLastUpdated(int categoryId, long timestamp) {
        SQLiteDatabase database = Database.getDB();

        // If no row has this id, update changes zero rows and nothing signals it.
        String whereClause = KEY_ID + "=" + categoryId;

        ContentValues values = new ContentValues(1);
        // The column is declared DATE, which gets NUMERIC affinity in SQLite, so the long is
        // stored as an integer and getLastUpdated can read it back with getLong.
        values.put(KEY_LAST_UPDATED, timestamp);

        try {
            database.update(SECTION_TABLE, values, whereClause, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public long getLastUpdated(int categoryId) {
        SQLiteDatabase database = Database.getDB();

        String whereClause = KEY_ID + "=" + categoryId;
        // Stays -1 when no row matches or the query throws. A matching row whose last_updated is
        // still NULL yields the cursor's null-to-long result instead.
        long lastUpdated = -1;
        Cursor cursor = null;
        try {
            cursor = database.query(SECTION_TABLE, new String[]{KEY_LAST_UPDATED},
                    whereClause, null, null, null, null);
            if (null != cursor && cursor.moveToFirst()) {

                lastUpdated = cursor.getLong(0);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (null != cursor) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        return lastUpdated;

    }


	/**
	 * Selects every column (null projection) filtered by parent_id unless parentId is
	 * ALL_SECTIONS. sortOrder becomes the ORDER BY clause; with null the row order is unspecified.
	 * Returns null, never an empty Vector, when no rows match or an error occurs.
	 */
	public Vector<Section> getSectionList(int parentId, String sortOrder) {
		String whereClause = null;
		if (parentId != ALL_SECTIONS) {
			whereClause = KEY_PARENT_ID + "=" + parentId;
		}

		Cursor cursor = null;
		Vector<Section> sectionList = null;
		try {
			SQLiteDatabase database = Database.getDB();
			cursor = database.query(SECTION_TABLE, null, whereClause, null, null, null, sortOrder);
			if (null != cursor && cursor.moveToFirst()) {
				int numRows = cursor.getCount();
				if (numRows > 0) {
					sectionList = new Vector<Section>(cursor.getCount());

					do {
						Section newSection = new Section();
                        // These indexes assume the column order of the CREATE statement: 0 is _id,
                        // 9 is "order", 21 is preroll_url_phone. Inserting a column earlier in the
                        // schema shifts every later index.
                        newSection.setSectionId(cursor.getInt(0));
                        newSection.setParentId(cursor.getInt(1));
                        newSection.setSectionName(cursor.getString(2));
                        newSection.setSectionAType(cursor.getString(3));
                        newSection.setSectionLabel(cursor.getString(4));
                        newSection.setSourceUri(cursor.getString(5));

                        // columns 6-8 (ad invocation code, ad height, ad width) are not read

                        newSection.setOrder(cursor.getInt(9));
                        // Any nonzero stored value, including negatives, counts as a favorite
                        // here.
                        newSection.setFavorite((cursor.getInt(10) != 0));
                        newSection.setFavoriteOrder(cursor.getInt(11));

                        newSection.setProductCode(cursor.getString(12));
                        newSection.setDevice(cursor.getString(13));
                        newSection.setUseFeatureStory((cursor.getInt(14) != 0));
                        newSection.setInlineAdFrequency(cursor.getInt(15));
                        newSection.setParserType(cursor.getString(16));

                        // column 17 (last updated) is not read

                        newSection.setDfpBannerAd(cursor.getString(18));
                        newSection.setDfpFullPageAdPortrait(cursor.getString(19));
                        newSection.setDfpFullPageAdLandscape(cursor.getString(20));
                        newSection.setPrerollAdUrl(cursor.getString(21));

                        sectionList.add(newSection);

					} while (cursor.moveToNext());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (null != cursor) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
			// Runs after every call, including failed ones.
			System.gc();
		}

		return sectionList;
	}


	// ids of the sections flagged as favorites by default
	public Vector<Integer> getDefaultFavoriteSectionIds() {
		// Only positive favorite values match, so a row stored with a negative value is excluded
		// here even though getSectionList reports it as a favorite.
		String whereClause = KEY_FAVORITE + " > 0";

		Cursor cursor = null;
		Vector<Integer> sectionList = null;
		try {
			SQLiteDatabase database = Database.getDB();
			cursor = database.query(SECTION_TABLE, new String[]{KEY_ID},
					whereClause, null, null, null, null);
			if (null != cursor && cursor.moveToFirst()) {
				int numRows = cursor.getCount();
				if (numRows > 0) {
					sectionList = new Vector<Integer>();

					do {
						sectionList.add(cursor.getInt(0));
					}
					while (cursor.moveToNext());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Discards any ids collected before the exception, so callers get either the full list
			// or null.
			sectionList = null;
		} finally {
			if (null != cursor) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		return sectionList;
	}

	public void deleteAllSections() {
		try {
			SQLiteDatabase db = Database.getDB();
			// A null where clause deletes every row but keeps the table, so addSection can refill
			// it without calling createSectionTable again.
			db.delete(SECTION_TABLE, null, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * A plain holder mirroring one row. Being Serializable, it can be written with Java
	 * serialization, and being Comparable, it sorts by favorite order.
	 */
	public static class Section implements Serializable, Comparable<Section> {
		private static final long serialVersionUID = 1L;
		private int mSectionId;
		private int mParentId;
		private String mName;
		private String mAType;
		private String mLabel;
		private String mSourceUri;
		private String mAdCode;
		private int mAdHeight;
		private int mAdWidth;

		private int mOrder;
		private boolean mFavorite;
		private int mFavoriteOrder;

		private String mProductCode;
		private String mDevice;
		private boolean mUseFeatureStory;
		private int mInlineAdFrequency;
		private String mParserType;

		private String mDfpBannerAd;
		private String mDfpFullPageAdPortraitAd;
		private String mDfpFullPageAdLandscapeAd;
		private String mPrerollAdUrl;

        // local
        private long mLastUpdated;

        public String getPrerollAdUrl() {
            return mPrerollAdUrl;
        }

        public void setPrerollAdUrl(String prerollAdUrl) {
            mPrerollAdUrl = prerollAdUrl;
        }

        public String getDfpBannerAd() {
			return mDfpBannerAd;
		}

		public void setDfpBannerAd(String dfpBannerAd){
			mDfpBannerAd = dfpBannerAd;
		}

        public String getDfpFullPageAdPortrait(){
            return mDfpFullPageAdPortraitAd;
        }

        public void setDfpFullPageAdPortrait(String dfpFullPageAdPortrait){
            mDfpFullPageAdPortraitAd = dfpFullPageAdPortrait;
        }

        public String getDfpFullPageAdLandscape(){
            return mDfpFullPageAdLandscapeAd;
        }

        public void setDfpFullPageAdLandscape(String dfpFullPageAdLandscape){
            mDfpFullPageAdLandscapeAd = dfpFullPageAdLandscape;
        }

		public int getSectionId() {
			return mSectionId;
		}

		public void setSectionId(int sectionId) {
			mSectionId = sectionId;
		}

		public int getParentId() {
			return mParentId;
		}

		public void setParentId(int parentId) {
			mParentId = parentId;
		}

		public String getSectionLabel() {
			return mLabel;
		}

		public void setSectionLabel(String sectionLabel) {
			mLabel = sectionLabel;
		}

		public String getSectionAType() {
			return mAType;
		}

		public void setSectionAType(String sectionAType) {
			mAType = sectionAType;
		}

		public String getSectionName() {
			return mName;
		}

		public void setSectionName(String sectionName) {
			mName = sectionName;
		}

		public String getAdCode() {
			return mAdCode;
		}

		public void setAdCode(String adCode) {
			this.mAdCode = adCode;
		}

		public String getSourceUri() {
			return mSourceUri;
		}

		public void setSourceUri(String sourceUri) {
			this.mSourceUri = sourceUri;
		}

		public int getAdHeight() {
			return mAdHeight;
		}

		public void setAdHeight(int adHeight) {
			this.mAdHeight = adHeight;
		}

		public int getAdWidth() {
			return mAdWidth;
		}

		public void setAdWidth(int adWidth) {
			this.mAdWidth = adWidth;
		}

		public int getOrder() {
			return mOrder;
		}

		public void setOrder(int order) {
			this.mOrder = order;
		}

		public void setFavorite(boolean favorite) {
			mFavorite = favorite;
		}

		public boolean isFavorite() {
			return mFavorite;
		}

		public void setFavoriteOrder(int favoriteOrder) {
			this.mFavoriteOrder = favoriteOrder;
		}

		public int getFavoriteOrder() {
			return mFavoriteOrder;
		}

		public void setProductCode(String productCode) {
			mProductCode = productCode;
		}

		public String getProductCode() {
			return mProductCode;
		}

		public void setDevice(String device) {
			this.mDevice = device;
		}

		public String getDevice() {
			return mDevice;
		}

		public void setUseFeatureStory(boolean useFeatureStory) {
			this.mUseFeatureStory = useFeatureStory;
		}

		public boolean getUseFeatureStory() {
			return mUseFeatureStory;
		}

		public void setInlineAdFrequency(int inlineAdFrequency) {
			this.mInlineAdFrequency = inlineAdFrequency;
		}

		public int getInlineAdFrequency() {
			return mInlineAdFrequency;
		}

		public void setParserType(String parserType) {
			this.mParserType = parserType;
		}

		public String getParserType() {
			return mParserType;
		}

        /**
         * Only sets the field; SectionTable.setLastUpdated is what writes the column.
         * getSectionList never fills this field, so it stays 0 until set here.
         */
        public void setLastUpdated(long lastUpdated) {
            this.mLastUpdated = lastUpdated;
        }

        public long getLastUpdated() {
            return mLastUpdated;
        }

        /**
         * TextUtils.isEmpty short-circuits, so a null mDevice returns true without being
         * dereferenced. Matching ignores case: "Both" always passes, "TABLET" passes only when
         * isTablet is true, "phone" only when it is false, and any other value never passes.
         */
        public boolean canInclude(boolean isTablet) {
			return TextUtils.isEmpty(mDevice) || mDevice.equalsIgnoreCase("both") ||
					(isTablet ? mDevice.equalsIgnoreCase("tablet") :
					mDevice.equalsIgnoreCase("phone"));
		}

		@Override
		public String toString() {
			// Anything that renders a Section through toString shows its label, which is null if
			// never set.
			return mLabel;
		}


		/**
		 * Orders by favoriteOrder, smallest first; sections with the same value compare as equal.
		 */
		public int compareTo(Section section) {
			// Compares with < and == rather than subtracting, so extreme values such as
			// Integer.MIN_VALUE cannot overflow. A section at the schema default of -1 sorts
			// before one at 0 or 1.
			return this.mFavoriteOrder < section.mFavoriteOrder ? -1 : (this.mFavoriteOrder == section.mFavoriteOrder ? 0 : 1);
		}
	}
}
