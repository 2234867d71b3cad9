/*
 * Turns server JSON into app data. A sections response is read whole into a string and parsed as
 * an org.json tree. Its config block is saved into the WHIZ_APP_PREFS shared preferences, and its
 * categories become a list of Section objects. A content response is streamed token by token with
 * android.util.JsonReader into ContentItem objects, each carrying its media list as a JSON string.
 * Phone or tablet mode, taken from MFApp.isPhone, decides which server keys feed the same
 * preference keys and Section setters. Read and parse failures are logged and turned into null
 * results or skipped entries rather than thrown to callers.
 */
package com.calvabex.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
	/**
	 * Used for the preferences file, string resources and the ad HTML files that parseConfig
	 * writes.
	 */
	private final Context mContext;
	/**
	 * Fixed when the object is built, so parseConfig and parseConfigDFPAds pick device keys by the
	 * mode at construction time.
	 */
	private final boolean isTablet;
	
	/**
	 * readSectionJson rejects a category unless every one of these keys exists. The check is on
	 * key presence only; a listed key whose value is unusable fails later when it is read.
	 */
	private static String[] requiredCategoryFields = {
		"id",
		"orderflag",
		"parent_id",
		"my_mf",
		"use_feature_story",
		"prod_code",
		"name",
		"label",
		"ipad_label",
		"banner_ad_code",
		"banner_ad_width",
		"banner_ad_height",
		"atype",
		"parser_type",
		"uri",
		"device",
		"ipad_catorder",
		"ipadtemplate",
		"inline_ad_frequency",		
		"icon_uri"
	};
	
	private static String[] requiredConfigFields = new String[] {
		"dfp_ads",
		"photos_per_ad",
		"videos_per_ad",
		"fullpage_width",
		"fullpage_height",
		"fullpage_adcode",
		"ipad_banner_adcode",
		"ipad_banner_width",
		"ipad_banner_height",
		"ipad_skyscraper_adcode",
		"ipad_skyscraper_width",
		"ipad_skyscraper_height",
		"ipad_fullpage_landscape_adcode",
		"ipad_fullpage_landscape_width",
		"ipad_fullpage_landscape_height",
		"ipad_fullpage_portrait_adcode",
		"ipad_fullpage_portrait_width",
		"ipad_fullpage_portrait_height",
		"isay_email",
		"video_ad_key",
		"banner_bg_color",
		"banner_font_color",
		"list_view_bg_color",
		"list_view_font_color",
		"list_view_detail_color",
		"title_bg_color",
		"title_font_color",
		"featured_story_height",
		"publication_wsm_name",
		"flurry_key_android",
		"flurry_key_fire",
		"flurry_key_iphone",
		"flurry_key_ipad",
		"facebook_app_id",
		"facebook_secret_code",
		"twitter_consumer_key",
		"twitter_secret_code",
		"twitter_callback_url",
		"twitter_handle",
		"common_cat_banner_adcode",
		"common_cat_banner_ad_width",
		"common_cat_banner_ad_height",
		"zipcode",
		"feedback_email",
		"terms_conditions_url",
		"privacy_policy_url",
		"login_stub_code",
		"auth_stub_code_android",
		"weather_url",
		"login_url",
		"publisher_website",
		"copyright",
		"google_analytics_key_android",
		"google_analytics_key_fire",
		"google_analytics_key_iphone",
		"google_analytics_key_ipad",
		"google_analytics_key_rollup",
		"iphone_omniture_tracking_server",
		"ipad_omniture_tracking_server",
		"android_omniture_tracking_server",
		"fire_omniture_tracking_server",
		"ipad_article_landscape_adcode",
		"ipad_article_portrait_adcode",
		"ipad_dart_skyscraper_adcode",
		"ipad_dart_banner_adcode",
		"ipad_dart_fullpage_landscape_adcode",
		"ipad_dart_fullpage_portrait_adcode",
		"ipad_dart_article_landscape_adcode",
		"ipad_dart_article_portrait_adcode",
		"ipad_dart_ad",
		"article_ads",
		"offline_mode_enabled",
		"ipad_slider_page_control",
		"search_url",
		"search_product_code",
		"android_inapp_parsing",
		"paper_name",
		"breakingnews_url",
		"breakingnews_product_code",
		"urban_airship",
		"forgot_password_url",
		"login_help_url",
		"faq_url",
		"inapp_params",
		"about_text",
		"timezone"
	};
	
	/**
	 * The device mode is read once here; readSectionJson is static and asks MFApp.isPhone itself
	 * on each call.
	 */
	public JsonParser(Context c) {
		mContext = c;
		isTablet = !MFApp.isPhone();
	}
	
	/**
	 * Reads the whole stream as UTF-8 and joins the lines with no separator, so line breaks are
	 * dropped. That is harmless for JSON, where newlines are only whitespace between tokens.
	 * Returns null if reading fails, and the stream is closed in every case.
	 */
	private String parseString(InputStream in) {
		String str = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in,"UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			str = sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return str;
	}
	
	/**
	 * Returns null both when the text could not be read and when it is not a JSON object, so
	 * callers cannot tell the two apart.
	 */
	private JSONObject parseJSON(InputStream in) {
		String str = parseString(in);
		if (str != null) {
			try {
				return new JSONObject(str);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Builds a Section from one category object. Returns null when any field in
	 * requiredCategoryFields is missing or a value does not parse. The numeric fields arrive as
	 * strings, and Integer.parseInt turns them into ints.
	 */
	public static SectionTable.Section readSectionJson(JSONObject json){
		SectionTable.Section section = new SectionTable.Section();
		
		try {
			// Make sure we have all fields required for a category
			for (String requiredField : requiredCategoryFields) {
				if (!json.has(requiredField)) {
					throw new JSONException("Missing category field: " + requiredField);
				}
			}
						
			// Only id is read with getInt; the other numeric fields go through getString and
			// parseInt, so a non-numeric string there raises NumberFormatException, which the
			// catch below also maps to null.
			section.setSectionId(json.getInt("id"));
			section.setParentId(Integer.parseInt(json.getString("parent_id")));
			// Any non-zero number counts as true. For example "0" gives false, while "1" or "2"
			// gives true.
			section.setFavorite(Integer.parseInt(json.getString("my_mf")) == 0 ? false : true);
			section.setUseFeatureStory(Integer.parseInt(json.getString("use_feature_story")) == 0 ? false : true);
			section.setProductCode(json.getString("prod_code"));
			section.setSectionName(json.getString("name"));
			section.setSectionLabel(json.getString("label"));
			section.setSectionAType(json.getString("atype"));
			section.setParserType(json.getString("parser_type"));
			section.setSourceUri(json.getString("uri"));
			section.setDevice(json.getString("device"));
			section.setInlineAdFrequency(Integer.parseInt(json.getString("inline_ad_frequency")));
			
			// Get DFP ad codes
			if(!MFApp.isPhone()) {
				if(!json.isNull("ipad_dfp_banner"))
					section.setDfpBannerAd(json.getString("ipad_dfp_banner"));
				
				if(!json.isNull("ipad_dfp_fullpage_landscape"))
					section.setDfpFullPageAdLandscape(json.getString("ipad_dfp_fullpage_landscape"));
				
				if(!json.isNull("ipad_dfp_fullpage_portrait"))
					section.setDfpFullPageAdPortrait(json.getString("ipad_dfp_fullpage_portrait"));

				if(!json.isNull("preroll_url_ipad"))
					section.setPrerollAdUrl(json.getString("preroll_url_ipad"));
			} else {
				// Phones get one full-page ad for both orientations, so the same
				// phone_dfp_fullpage string fills the portrait and landscape setters.
				if(!json.isNull("phone_dfp_fullpage")){
					section.setDfpFullPageAdPortrait(json.getString("phone_dfp_fullpage"));
					section.setDfpFullPageAdLandscape(json.getString("phone_dfp_fullpage"));
				}
				
				if(!json.isNull("phone_dfp_banner"))
					section.setDfpBannerAd(json.getString("phone_dfp_banner"));
				
				if(!json.isNull("preroll_url_phone"))
					section.setPrerollAdUrl(json.getString("preroll_url_phone"));
			}
			
			return section;
		} catch (JSONException | NumberFormatException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Keeps array order. An element that is not a JSON object, or not a whole category, is
	 * skipped, so the list can be shorter than the array.
	 */
	private Vector<SectionTable.Section> parseSectionList(JSONArray jsonArray) {
		Vector<SectionTable.Section> list = new Vector<SectionTable.Section>(0);
		for (int x=0; x<jsonArray.length(); x++) {
			try {
				// getJSONObject throws for an element that is not an object. The catch sits inside
				// the loop, so only that element is lost and the rest are still read.
				JSONObject obj = jsonArray.getJSONObject(x);
				SectionTable.Section section = readSectionJson(obj);
				if (section != null)
					list.add(section);
			} catch (JSONException e) { 
				e.printStackTrace();
			}
		}		
		return list;
	}
	
	/**
	 * Stages DFP settings into the caller's editor without committing. Both device branches write
	 * the same preference keys (dfp_banner, dfp_fullpage_landscape, dfp_fullpage_portrait,
	 * preroll_url), so readers need not know the device. An exception stops the remaining keys,
	 * but entries staged before it stay in the editor and are committed by parseConfig.
	 */
	private void parseConfigDFPAds(JSONObject configJson, SharedPreferences.Editor prefEditor){
		try {
			// isNull is true for a missing key as well as a JSON null, so either leaves the stored
			// preference unchanged.
			if(!configJson.isNull("dfp_ads"))
				 prefEditor.putBoolean("dfp_ads", configJson.getInt("dfp_ads") == 0 ? false : true);
			
			if(isTablet) {
				if(!configJson.isNull("ipad_dfp_banner"))
					prefEditor.putString("dfp_banner", configJson.getString("ipad_dfp_banner"));
				
				if(!configJson.isNull("ipad_dfp_fullpage_landscape"))
					prefEditor.putString("dfp_fullpage_landscape", configJson.getString("ipad_dfp_fullpage_landscape"));
				
				if(!configJson.isNull("ipad_dfp_fullpage_portrait"))
					prefEditor.putString("dfp_fullpage_portrait", configJson.getString("ipad_dfp_fullpage_portrait"));

				if(!configJson.isNull("preroll_url_ipad"))
					prefEditor.putString("preroll_url", configJson.getString("preroll_url_ipad"));
			} else {
				if(!configJson.isNull("phone_dfp_banner"))
					prefEditor.putString("dfp_banner", configJson.getString("phone_dfp_banner"));
				
				if(!configJson.isNull("phone_dfp_fullpage")){
					prefEditor.putString("dfp_fullpage_landscape", configJson.getString("phone_dfp_fullpage"));
					prefEditor.putString("dfp_fullpage_portrait", configJson.getString("phone_dfp_fullpage"));
				}
				
				if(!configJson.isNull("preroll_url_phone"))
					prefEditor.putString("preroll_url", configJson.getString("preroll_url_phone"));	
			}
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Copies the config object into the WHIZ_APP_PREFS preferences through one editor that is
	 * committed once at the end. Keys guarded by isNull keep their old stored value when the
	 * server omits them. Ad markup is run through the optional MFApp processors and written to
	 * HTML files, and the preferences hold the resulting file paths.
	 */
	private void parseConfig(JSONObject json) {	
		SharedPreferences prefs = mContext.getSharedPreferences("WHIZ_APP_PREFS", Context.MODE_PRIVATE);

		SharedPreferences.Editor prefEditor = prefs.edit();
		
		try {
			if(!json.isNull("featured_story_height"))
				prefEditor.putInt("featured_story_height", json.getInt("featured_story_height"));
			
			if(!json.isNull("publication_wsm_name"))
				prefEditor.putString("publication_wsm_name", json.getString("publication_wsm_name"));
			
			if(!json.isNull("publisher_website"))
				prefEditor.putString("publisher_website", json.getString("publisher_website"));
			
			// An empty or absent paper_name falls back to the app's appName string resource, so
			// this key is always written.
			if(!json.isNull("paper_name") && json.getString("paper_name").length() > 0)
				prefEditor.putString("paper_name", json.getString("paper_name"));
			else
				prefEditor.putString("paper_name", mContext.getString(R.string.appName));
			
			//EMAILS
			if(!json.isNull("isay_email"))
				prefEditor.putString("isay_email", json.getString("isay_email"));
			
			//MISC
			if(!json.isNull("about_text"))
				prefEditor.putString("about_text", json.getString("about_text"));
			if(!json.isNull("timezone"))
				prefEditor.putString("timezone", json.getString("timezone"));
			if(!json.isNull("copyright"))
				prefEditor.putString("copyright", json.getString("copyright"));
			
			//TWITTER
			if(!json.isNull("twitter_handle"))
				prefEditor.putString("twitter_handle", json.getString("twitter_handle"));
			
			//ANALYTICS
			if(!json.isNull("flurry_key_android"))
				prefEditor.putString("flurry_key_android", json.getString("flurry_key_android"));
			if(!json.isNull("google_analytics_key_android"))
				prefEditor.putString("google_analytics_key_android", json.getString("google_analytics_key_android"));
			if(!json.isNull("google_analytics_key_rollup"))
				prefEditor.putString("google_analytics_key_rollup", json.getString("google_analytics_key_rollup"));
			if(!json.isNull("feedback_email"))
				prefEditor.putString("feedback_email", json.getString("feedback_email"));
			
			//LINKS
			if(!json.isNull("terms_conditions_url"))
				prefEditor.putString("terms_conditions_url", json.getString("terms_conditions_url"));
			if(!json.isNull("privacy_policy_url"))
				prefEditor.putString("privacy_policy_url", json.getString("privacy_policy_url"));
			if(!json.isNull("forgot_password_url"))
				prefEditor.putString("forgot_password_url", json.getString("forgot_password_url"));
			if(!json.isNull("login_help_url"))
				prefEditor.putString("login_help_url", json.getString("login_help_url"));
			if(!json.isNull("faq_url"))
				prefEditor.putString("faq_url", json.getString("faq_url"));
			
			if(!json.isNull("offline_mode_enabled")) {
				// Any non-zero integer enables offline mode. A non-numeric value makes getInt
				// throw, which ends the try block at this point.
				prefEditor.putBoolean("offline_mode_enabled", json.getInt("offline_mode_enabled") == 0 ? false : true);
			}

			//APP METADATA
			if(!json.isNull("paymeter_config_android"))
				prefEditor.putString("paymeter_config_android", json.getString("paymeter_config_android"));
			if(!json.isNull("weather_url"))
				prefEditor.putString("weather_url", json.getString("weather_url"));
			if(!json.isNull("zipcode"))
				prefEditor.putString("zipcode", json.getString("zipcode"));
			if(!json.isNull("login_stub_code"))
				prefEditor.putString("login_stub_code", json.getString("login_stub_code"));
			if(!json.isNull("auth_stub_code"))
				prefEditor.putString("auth_stub_code", json.getString("auth_stub_code"));
			if(!json.isNull("login_url"))
				prefEditor.putString("login_url", json.getString("login_url"));
			if(!json.isNull("search_url"))
				prefEditor.putString("search_url", json.getString("search_url"));
			if(!json.isNull("search_product_code"))
				prefEditor.putString("search_product_code", json.getString("search_product_code"));
			if(!json.isNull("android_inapp_parsing"))
				prefEditor.putBoolean("android_inapp_parsing", json.getInt("android_inapp_parsing") == 0 ? false : true);
			if(!json.isNull("inapp_params"))
				prefEditor.putString("inapp_params", json.getString("inapp_params"));
			if(!json.isNull("breakingnews_url"))
				prefEditor.putString("breakingnews_url", json.getString("breakingnews_url"));			
			if(!json.isNull("live_video_url"))
				prefEditor.putString("live_video_url", json.getString("live_video_url"));
			if(!json.isNull("live_video_preroll_ad"))
				prefEditor.putString("live_video_preroll_ad", json.getString("live_video_preroll_ad"));
			if(!json.isNull("breakingnews_product_code"))
				prefEditor.putString("breakingnews_product_code", json.getString("breakingnews_product_code").trim());
			if(!json.isNull("timeline"))
				prefEditor.putString("timeline", json.getString("timeline"));
			if(!json.isNull("photos_per_ad"))
				prefEditor.putInt("photos_per_ad", json.getInt("photos_per_ad"));
			if(!json.isNull("videos_per_ad"))
				prefEditor.putInt("videos_per_ad", json.getInt("videos_per_ad"));
			if(!json.isNull("video_ad_key"))
				prefEditor.putString("video_ad_key", json.getString("video_ad_key"));
			if(!json.isNull("notification_config"))
				prefEditor.putString("notification_config", json.getString("notification_config"));
			
			if(!json.isNull("urban_airship"))
				prefEditor.putString("urban_airship", json.getString("urban_airship"));
			
			// Tablet and phone both write banner_adcode, banner_ad_path, banner_ad_width and
			// banner_ad_height, and the fullpage size and adcode keys, each from its own server
			// keys. Later code can read one set of names.
			if(isTablet) {
				// Get IPAD Ad code
				String ipadAdCode = json.getString("ipad_banner_adcode");
				String bannerAdHTMLpath = null;
				if (ipadAdCode != null && ipadAdCode.length() > 0) {
					if (MFApp.bannerAdProcessor != null) {
						ipadAdCode = MFApp.bannerAdProcessor.execute(ipadAdCode);
					}
					// The processed markup is written to bannerAd.html, and only that file's path
					// goes into banner_ad_path. An empty code leaves the path null, and storing
					// null for a preference key removes it.
					bannerAdHTMLpath = Utils.createFile(mContext, "bannerAd.html", ipadAdCode);
				}
				prefEditor.putString("banner_adcode", ipadAdCode);
				prefEditor.putString("banner_ad_path", bannerAdHTMLpath);
				
				if(!json.isNull("ipad_banner_height"))
					prefEditor.putInt("banner_ad_height", json.getInt("ipad_banner_height"));
					
				if(!json.isNull("ipad_banner_width"))
					prefEditor.putInt("banner_ad_width", json.getInt("ipad_banner_width"));
					
				// Get Full Page Landscape Ad Code if exists
				if(!json.isNull("ipad_fullpage_landscape_adcode")) {
					String fullPageAdCode = json.getString("ipad_fullpage_landscape_adcode");
					// Unlike the banner, an empty landscape code stores an empty string rather
					// than null, so the key stays present with an empty value.
					String fullPageAdHTMLpath = "";
					if(!TextUtils.isEmpty(fullPageAdCode)) {
						if (MFApp.interstitialAdProcessor != null) {
							fullPageAdCode = MFApp.interstitialAdProcessor.execute(fullPageAdCode);
						}
						fullPageAdHTMLpath = Utils.createFile(mContext, "fullPageAdLandscape.html", fullPageAdCode);
					}
					// Despite the key's name, the stored value is the path to
					// fullPageAdLandscape.html, not the markup itself.
					prefEditor.putString("fullpage_landscape_adcode", fullPageAdHTMLpath);
				}
				
				if(!json.isNull("ipad_fullpage_landscape_height"))
					prefEditor.putInt("fullpage_landscape_height", json.getInt("ipad_fullpage_landscape_height"));
				
				if(!json.isNull("ipad_fullpage_landscape_width"))
					prefEditor.putInt("fullpage_landscape_width", json.getInt("ipad_fullpage_landscape_width"));
				
				// Get Full Page portrait Ad Code if exists
				if(!json.isNull("ipad_fullpage_portrait_adcode")) {
					String fullPageAdCode = json.getString("ipad_fullpage_portrait_adcode");
					String fullPageAdHTMLpath = "";
					if(!TextUtils.isEmpty(fullPageAdCode)) {
						if (MFApp.interstitialAdProcessor != null) {
							fullPageAdCode = MFApp.interstitialAdProcessor.execute(fullPageAdCode);
						}
						// The portrait markup goes to its own file, fullPageAdPortrait.html, so
						// the two orientations never overwrite each other.
						fullPageAdHTMLpath = Utils.createFile(mContext, "fullPageAdPortrait.html", fullPageAdCode);
					}
					prefEditor.putString("fullpage_portrait_adcode", fullPageAdHTMLpath);
				}
					
				if(!json.isNull("ipad_fullpage_portrait_height"))
					prefEditor.putInt("fullpage_portrait_height", json.getInt("ipad_fullpage_portrait_height"));
					
				if(!json.isNull("ipad_fullpage_portrait_width"))
					prefEditor.putInt("fullpage_portrait_width", json.getInt("ipad_fullpage_portrait_width"));
					
			} else {		
				// Get common category banner ad
				String adcode = json.getString("common_cat_banner_adcode");
				String bannerAdHTMLpath = null;
				if (adcode != null && adcode.length() > 0) {
					if(MFApp.bannerAdProcessor != null) {
						adcode = MFApp.bannerAdProcessor.execute(adcode); 
					}
					bannerAdHTMLpath = Utils.createFile(mContext, "bannerAd.html", adcode);
				}
				prefEditor.putString("banner_adcode", adcode);
				prefEditor.putString("banner_ad_path", bannerAdHTMLpath);
				
				if(!json.isNull("common_cat_banner_ad_width"))
					prefEditor.putInt("banner_ad_width", json.getInt("common_cat_banner_ad_width"));

				if(!json.isNull("common_cat_banner_ad_height"))
					prefEditor.putInt("banner_ad_height", json.getInt("common_cat_banner_ad_height"));
				
				// The phone config has a single fullpage size, copied into both the landscape and
				// portrait width and height keys so readers can stay orientation-specific.
				if(!json.isNull("fullpage_width"))
					prefEditor.putInt("fullpage_landscape_width", json.getInt("fullpage_width"));
				
				if(!json.isNull("fullpage_width"))
					prefEditor.putInt("fullpage_portrait_width", json.getInt("fullpage_width"));
					
				if(!json.isNull("fullpage_height"))
					prefEditor.putInt("fullpage_landscape_height", json.getInt("fullpage_height"));
					
				if(!json.isNull("fullpage_height"))
					prefEditor.putInt("fullpage_portrait_height", json.getInt("fullpage_height"));
				
				// Get Full Page Ad Code if exists
				adcode = json.getString("fullpage_adcode");
				String fullPageAdHTMLpath = null;
				if (adcode != null && !adcode.equals("")) {
					if (MFApp.interstitialAdProcessor != null) {
						adcode = MFApp.interstitialAdProcessor.execute(adcode);
					}
					fullPageAdHTMLpath = Utils.createFile(mContext, "fullPageAd.html", adcode);
				}
				prefEditor.putString("fullpage_landscape_adcode", fullPageAdHTMLpath);
				prefEditor.putString("fullpage_portrait_adcode", fullPageAdHTMLpath);
			}
			
			// Runs last inside the try block, so an exception in any earlier read means no DFP
			// settings are staged this time.
			parseConfigDFPAds(json, prefEditor);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// This runs after the try block, so notification_config always comes from the app's
		// pushTags string resource. It replaces any server value staged above, even when parsing
		// stopped early.
		String notificationJSON = mContext.getResources().getString(R.string.pushTags);

		Utils.log("Read push tags: "+ notificationJSON);
		
		prefEditor.putString("notification_config", notificationJSON);
		
		// commit writes synchronously and its boolean result is not checked. All entries staged
		// before an exception are saved together here.
		prefEditor.commit();
	}

	/**
	 * Returns null when the body cannot be read or parsed, or when response, config or categories
	 * is missing. The categories array is fetched before parseConfig runs, so a response without
	 * it saves no config at all. An empty categories array gives an empty vector, not null.
	 */
	public Vector<SectionTable.Section> parseSections(InputStream in) {
		JSONObject obj = parseJSON(in);
		if (obj == null) {
			return null;
		}
		Vector<SectionTable.Section> list = new Vector<SectionTable.Section>(0);
		try {
			JSONObject response = obj.getJSONObject("response");
			JSONObject config = response.getJSONObject("config");
			JSONArray categories = response.getJSONArray("categories");

			// Config is applied before categories are turned into sections, so preferences are
			// updated even if every category is then rejected.
			parseConfig(config);
			
			list = parseSectionList(categories);

		} catch (JSONException e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}
	
	/**
	 * Gives back the raw body text with line breaks removed, or null if it could not be read.
	 */
	public String parseNotification(InputStream in){
		return parseString(in);
	}
	
	/**
	 * Reads an array of media objects and returns them re-encoded as a JSON array string. Only
	 * media, caption, dfxp, thumbnail, type and share_url are copied. Null values are skipped, so
	 * their keys are absent from the entry, and all other fields are skipped.
	 */
	private String parseMedia(JsonReader jReader) throws IOException, JSONException{
		JSONArray mediaArr = new JSONArray();
		jReader.beginArray();
		while(jReader.hasNext()){
			jReader.beginObject();
			JSONObject media = new JSONObject();

			while(jReader.hasNext()){
				String name = jReader.nextName();
				// A null value must still be consumed with skipValue, or the reader would be left
				// pointing at it when nextName is called again.
				if(jReader.peek()==JsonToken.NULL){
					jReader.skipValue();
					continue;
				}
				
				switch(name){
					case "media":
						media.put("media", jReader.nextString());
						break;
					case "caption":
						media.put("caption", jReader.nextString());
						break;
					case "dfxp":
						media.put("dfxp", jReader.nextString());
						break;
					case "thumbnail":
						media.put("thumbnail", jReader.nextString());
						break;
					case "type":
						media.put("type", jReader.nextString());
						break;
					case "share_url":
						media.put("share_url", jReader.nextString());
						break;
					default:
						jReader.skipValue();
				}
			}
			
			// Keep at most 100 media entries
			if(mediaArr.length() < NetworkHelper.MAX_MEDIA_ITEMS){
				mediaArr.put(media);
			}
			
			jReader.endObject();
		}
		jReader.endArray();
		
		return mediaArr.toString();
	}
	
	/**
	 * Consumes exactly one object from the reader and returns it as a ContentItem; fields not
	 * listed are skipped. The caller's reader must be positioned at the start of the object.
	 */
	private ContentTable.ContentItem parseContentItem(JsonReader jReader, boolean isGallery) throws IOException, JSONException {
		jReader.beginObject();
		
		ContentTable.ContentItem ci = new ContentTable.ContentItem();
		ci.setUseOffset(true);
		
		while(jReader.hasNext()) {
			
			String name = jReader.nextName();
			
			// A JSON null is consumed first. category_id and sub_category_id then become 0 and
			// paid becomes false, while a null on any other field leaves that setter uncalled.
			if(jReader.peek()==JsonToken.NULL){
				jReader.skipValue();
				switch(name) {
					case "category_id":
						ci.setSectionId(0L);
						break;
					case "sub_category_id":
						ci.setSubSectionId(0L);
						break;
					case "paid":
						ci.setIsPaid(false);
						break;
				}
				continue;
			}
			
			switch(name) {
			case "id":
				ci.setContentId(jReader.nextInt());
				break;
			case "parent_id":
				ci.setParentId(jReader.nextInt());
				break;
			case "assetid":
				ci.setAssetId(jReader.nextString());
				break;
			case "category_id":
				// Setting category_id in ContentItem to 0 if the content item is from gallery section
				if (isGallery) {
					jReader.skipValue();
					ci.setSectionId(0L);
				} else{
					ci.setSectionId(jReader.nextInt());
				}
				break;
			case "sub_category_id":
				ci.setSubSectionId(jReader.nextInt());
				break;
			case "paid":
				// Any positive number counts as true. For example 1 is paid, while 0 or -1 is not.
				ci.setIsPaid(jReader.nextInt() > 0);
				break;
			case "sticky":
				ci.setIsSticky(jReader.nextInt() > 0);
				break;
			case "priority":
				ci.setPriority(jReader.nextInt());
				break;
			case "pub_date":
				try{
					// Timestamp.valueOf only accepts the yyyy-[m]m-[d]d hh:mm:ss[.f...] form. Any
					// other text throws, is caught here, and leaves pubDate unset without failing
					// the item.
					Timestamp pd = Timestamp.valueOf(jReader.nextString());
					ci.setPubDate(pd);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "title":
				ci.setTitle(jReader.nextString());
				break;
			case "description":
				ci.setDescription(jReader.nextString());
				break;
			case "caption":
				ci.setCaption(jReader.nextString());
				break;
			case "author":
				ci.setAuthor(jReader.nextString());
				break;
			case "type":
				ci.setType(jReader.nextString());
				break;
			case "uri":
				ci.setUrl(jReader.nextString());
				break;
			case "dfxp":
				ci.setDfxpUrl(jReader.nextString());
				break;
			case "share_url":
				ci.setShareUrl(jReader.nextString());
				break;
			case "icon_uri":
				ci.setIconPath(jReader.nextString());
				break;
			case "content":
				ci.setContent(jReader.nextString());
				break;
			case "media":
				// The nested media array is consumed in full here and kept as a JSON string rather
				// than as objects.
				ci.setMediaList(parseMedia(jReader));
				break;
			case "comments_url":
				ci.setCommentsUrl(jReader.nextString());
				break;
			default:
				jReader.skipValue();
				break;
			}
			
		}
		
		jReader.endObject();
		return ci;
	}
	
	/**
	 * Only the first member is examined at each level. The outer object's first name must be
	 * response, and response's first name must be content, else that value is skipped and nothing
	 * is read.
	 */
	private Vector<ContentTable.ContentItem> parseContentList(JsonReader jReader, boolean isGallery) throws IOException, JSONException {
		Vector<ContentTable.ContentItem> list = new Vector<ContentTable.ContentItem>(0);

		int sortNum = 0;
		jReader.beginObject();
		if(jReader.hasNext()) {
			if(jReader.nextName().equals("response")) {
				jReader.beginObject();
				if(jReader.hasNext()) {
					if(jReader.nextName().equals("content")) {
						jReader.beginArray();
						while(jReader.hasNext()){
							ContentTable.ContentItem ci = parseContentItem(jReader, isGallery);
							// Sort order is the 0-based position in the content array; for example
							// the third item gets 2.
							ci.setSortOrder(sortNum++);
							list.add(ci);
						}
						jReader.endArray();
					} else {
						jReader.skipValue();
					}
				}
				jReader.endObject();
			} else {
				jReader.skipValue();
			}
		}
		jReader.endObject();
		
		return list;
	}
	
	/**
	 * Streams the response instead of loading it as one string. Returns null if the reader cannot
	 * be created or parsing fails with an IOException or JSONException.
	 */
	public Vector<ContentTable.ContentItem> parseContent(InputStream in, boolean isGallery) {
		// Log lines here are tagged with NetworkHelper's class name rather than this class's.
		Utils.log(NetworkHelper.class.getSimpleName(), "parseContent");
		JsonReader jReader;
		Vector<ContentTable.ContentItem> list;

		try {
			jReader = new JsonReader(new InputStreamReader(in, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Utils.log(NetworkHelper.class.getSimpleName(), "UnsupportedEncodingException in parseContentList");
			// The reader was never created on this path, so the stream is closed directly before
			// returning.
			try{ in.close(); }catch(IOException ioe){ ioe.printStackTrace(); }
			return null;
		}

		try {
			list = parseContentList(jReader, isGallery);
		} catch (IOException | JSONException e) {
			Utils.log(NetworkHelper.class.getSimpleName(), "Error in parseContentList");
			e.printStackTrace();
			list = null;
		} finally {
			// The finally block runs on success and on failure alike, closing the reader and then
			// the stream.
			try{jReader.close(); in.close();}catch(IOException e){e.printStackTrace();}
		}

		return list;
	}
	
}
