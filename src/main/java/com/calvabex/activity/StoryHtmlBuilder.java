/*
 * Builds the complete HTML page for one stored story, for display in a web view. The constructor
 * loads the story from ContentTable and chooses full content or only the description from the
 * subscription status. It then joins header, script, media block, title, byline, body and footer
 * into storyHtml, and the order of these pieces matters. The header opens BODY hidden, the script
 * must define cropImg before any image fires onload, and the footer closes BODY and HTML.
 * createMediaList separately fills the static MediaViewer.mediaList from the same story so the
 * gallery matches the media block's "1 of N" counter.
 */
package com.calvabex.activity;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.calvabex.database.ContentTable;
import com.calvabex.loginmanager.GigyaLoginManager;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.sql.Timestamp;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoryHtmlBuilder {
	
	/**
	 * Stays null when no story is found or when any step of the build throws, because it is
	 * assigned only once, after every piece has been built.
	 */
	public String storyHtml = null;
	
	/**
	 * The page is built eagerly here, so callers read storyHtml right after construction.
	 */
	public StoryHtmlBuilder(Context context, SectionHandler.NewsSection section , String contentId){
		
		buildStoryHtml(context,section,contentId);
	}
	
	/**
	 * The template has two placeholders, #gigya# and #storylink#, which sit inside single-quoted
	 * JavaScript strings and are swapped with String.replace, a literal and not a regex
	 * replacement. Empty account info takes the branch that sets the _pgusr cookie to an empty
	 * value. Otherwise the JSON is evaluated as an object, re-serialized and kept in _pgusr for
	 * one day. An anonymous _pganon value is always set, from an MD5 of time, a random salt and
	 * the user agent.
	 */
	private static String getGigyaScript(Context context, String pageUrl){
		String gigyaScript="<script src='https://crypto-js.googlecode.com/svn/tags/3.0.2/build/rollups/md5.js' ></script><script> function setCookie(cname, cvalue, exdays) {var d = new Date();d.setTime(d.getTime() + (exdays * 24 * 60 * 60 * 1000));var expires = 'expires=' + d.toGMTString();document.cookie = cname + '=' + cvalue + '; ' + expires;}var str = '#gigya#';if(str===''){setCookie('_pgusr',str, 1);}else{eval('var userObj='+str);setCookie('_pgusr', JSON.stringify(userObj), 1);}var anonCookie = (new Date()).getTime();var salt = Math.floor(Math.random() * anonCookie + 1);anonCookie = CryptoJS.MD5(anonCookie + ':' + salt + ':' + navigator.userAgent).toString();setCookie('_pganon', anonCookie, 1);var refLink='#storylink#';</script>";
		ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(context);
		String gigyaAccountInfo = userPrefs.getGigyaAccountInfoJson();
		// A missing account is stored as an empty string so the script's str==='' check picks the
		// empty-cookie branch.
		if(gigyaAccountInfo == null)
			gigyaAccountInfo = "";
		gigyaScript = gigyaScript.replace("#gigya#", escapeJsString(gigyaAccountInfo));
		gigyaScript = gigyaScript.replace("#storylink#", escapeJsString(pageUrl));
		return gigyaScript;
	}

	private static String escapeJsString(String value) {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '<': sb.append("\\u003C"); break;
				case '>': sb.append("\\u003E"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * This is the last piece of the page: it closes the FONT, B, P, BODY and HTML tags opened here
	 * and BODY opened by getHtmlHeader. The script is placed before the footer and is added only
	 * when shouldUseGigyaLoginManager allows it.
	 */
	private static String getHtmlCopyrightText(Context context,String copyrightText, String pageUrl) {
		String gigyaScript="";
		if(GigyaLoginManager.shouldUseGigyaLoginManager(context)){
			gigyaScript = getGigyaScript(context,pageUrl);
		}
		// Null, empty or the literal text "null" all fall back to a default notice built from the
		// app name.
		if(copyrightText != null && copyrightText.length() > 0 &&  !copyrightText.equalsIgnoreCase("null")){
			return gigyaScript+"<HR/><P style='margin-top:0px; margin-bottom:0px;'><B><FONT color='GREY' size='2'>"+copyrightText+"</FONT></B></P></BODY></HTML>";
		}else{
			String defaultCopyRight = "&copy; Copyright "+context.getString(R.string.appName)+", All Rights Reserved</FONT></B></P></BODY></HTML>";
			return gigyaScript + "<HR/><P style='margin-top:0px; margin-bottom:0px;'><B><FONT color='GREY' size='2'>" + defaultCopyRight;
		}
	}
	
	/**
	 * Saved stories are looked up with section 0 and all others with the section's id. Any
	 * exception is printed, and because storyHtml is assigned only at the end, it then stays null.
	 */
	private void buildStoryHtml(Context context, SectionHandler.NewsSection section,String contentId) {
	try{
		
		ContentTable.ContentItem story;
		
		if (section.mSectionType == SectionHandler.SectionType.SAVED){
			story = new ContentTable().getSavedStoryContent(contentId, 0);
		}else{
			story = new ContentTable().getStoryContent(contentId, section.mSectionId);
		}
		
		if(story!=null){
			String content;
			Subscription.Status slStatus;
			
			// With the pay meter off, every reader is treated as subscribed and sees the full
			// content. Otherwise a status other than SL_SUBSCRIBED limits the body to the
			// description.
			if(!PayMeterOverlay.isPayMeterEnabled(context)){
				slStatus = Subscription.Status.SL_SUBSCRIBED;
			}else{
				slStatus = Subscription.getStatus(context, story);
			}
			
			if(slStatus == Subscription.Status.SL_SUBSCRIBED)
				content = story.getContent();
			else
				content = story.getDescription();
			
			Timestamp pubDate = story.getPubDate();
			boolean bOffset = story.getUseOffset();	
			String author =  story.getAuthor();
			if(author!=null)
				author= Utils.stripHTMLTags(author.trim()).trim();
			
			String title = story.getTitle();
			title = Utils.stripHTMLTags(title);
			String defaultImage = story.getIconPath();
			String caption = story.getCaption();
			// The literal text "null" counts as no caption, just like null or empty.
			if(caption == null || caption.length() == 0 ||  caption.equalsIgnoreCase("null"))
				caption = null;
			String mediaList = story.getMediaList();
			int storySectionId = (int) story.getSectionID();
			int inlineAdFrequency = 0;
			// The search and breaking-news section ids never look up a section, so their inline ad
			// frequency stays 0 and no ads are inserted.
			if(storySectionId != SectionHandler.NewsSection.SEARCH_SECTION_ID && storySectionId != SectionHandler.NewsSection.BREAKING_NEWS_SECTION_ID){
				inlineAdFrequency = SectionHandler.getSection(storySectionId).mInlineAdFrequency;
			}
			
			String pageUrl = story.getUri();
			
			JSONArray mediaMetaObject = null;
			boolean tMarginSet = false;
			if(mediaList!=null && mediaList.length()>0 && !mediaList.equalsIgnoreCase("null"))
				mediaMetaObject = new JSONArray(mediaList);
			// tMarginSet is true when the media list is empty or absent, and getHtmlTitle then
			// uses the larger top margin.
			if(mediaMetaObject==null || mediaMetaObject.length() <= 0)
				tMarginSet = true;
			// The order of concatenation is required. jQuery and the hidden BODY come first, and
			// cropImg is defined before the media block's img calls it from onload. The footer
			// must come last because it closes the document.
			storyHtml = getHtmlHeader(context) + getImageWrappingScript() + getMediaHtml(context,contentId,mediaList , defaultImage,caption) + getHtmlTitle(title,tMarginSet) + getAuthorAndDate(section,context,author,pubDate,bOffset)+ 
							getHtmlStory(context,content,inlineAdFrequency,slStatus) + getHtmlCopyrightText(context, StoryView.htmlCopyrightText, pageUrl);
		}
	}catch(Exception e){
		e.printStackTrace();
	}
}

	/**
	 * Side margins are 8px on phones and 12px otherwise. BODY starts with display:none and is
	 * shown by the DOMContentLoaded handler in getImageWrappingScript. jQuery is loaded here
	 * because cropImg uses $ to test for the play icon.
	 */
	private static String getHtmlHeader(Context context) {
		int marginSide = 8;
		if(!MFApp.isPhone())
			marginSide = 12;
		return "<HTML><HEAD><meta name='viewport' content='width=device-width' /><style type='text/css'> iframe {max-width: 100%;}img {max-width: 100%;}</style><script type='text/javascript' src='https://code.jquery.com/jquery-1.11.1.min.js'></script></HEAD><BODY style= 'margin-left:"+marginSide+"px; margin-right:"+marginSide+"px; word-wrap: break-word; background: white; display:none;' id='bodyId'>";
	}
	
	private static String getImageWrappingScript(){
		// cropImg sets the image container to a third of the window height and scales the image to
		// that height, centering it horizontally if it is narrower. If the scaled width exceeds
		// the window, it instead fits the width and centers vertically. For example, in a 900x400
		// window a 1000x500 image is first scaled to height 300 and width 600. Because 600 is
		// wider than 400, it is refit to width 400 and height 200, with a top margin of 50. On
		// load, BODY is shown before imgWrap's height is set.
		return "<script type='text/javascript'>function cropImg(imgObj){var windowHeight = window.innerHeight;var windowWidth = window.innerWidth;var imgWidth = imgObj.naturalWidth;var imgHeight = imgObj.naturalHeight;var curImgHeight = imageContainerHeight =  windowHeight/3;imgObj.parentNode.style.height = curImgHeight;imgObj.style.height = curImgHeight;imgObj.style.width = 'auto';var curImgWidth = (curImgHeight/imgHeight)*imgWidth;var applyMargin = (windowWidth - curImgWidth)/2;if(applyMargin>0){\timgObj.style.marginLeft = applyMargin;}if(curImgWidth>windowWidth){imgObj.style.height = 'auto';curImgWidth = windowWidth;imgObj.style.width = curImgWidth;var curImgHeight = (curImgWidth/imgWidth)*imgHeight;console.log(curImgHeight);var applyMargin = (imageContainerHeight - curImgHeight)/2;if(applyMargin>0)    {\timgObj.style.marginTop = applyMargin;}}if ($('#playIcon').length) {document.getElementById('playIcon').style.display = 'block';}imgObj.style.display = 'block';}document.addEventListener('DOMContentLoaded', function(event) {var windowHeight = window.innerHeight;document.getElementById('bodyId').style.display = 'block';document.getElementById('imgWrap').style.height = (windowHeight/3) + 5;});</script>";
	}


	private static String getHtmlTitle(String title,boolean tMarginSet) {
		// 52px makes up for the media block's own 52px top margin when there is no media block.
		if(tMarginSet)
			return "<H2 style='margin-top:52px; margin-bottom:4px;'>"+title+"</H2>";
		else
			return "<H2 style='margin-top:5px;margin-bottom:4px;'>"+title+"</H2>";
	}

	

	private static String getAuthorAndDate(SectionHandler.NewsSection section, Context context, String author, Timestamp pubDate , boolean bOffset) {
		StringBuilder sb = new StringBuilder();
		String timeStamp = null;
		String timeStampColor = null;
		try{
			if(pubDate != null){
				// The time is converted to the configured zone only when the zone is non-empty and
				// either the section has no URL or the story uses an offset.
				if((section.mUrl==null || bOffset) && StoryView.timeZone!=null && StoryView.timeZone.length()>0)
					pubDate = ArticleTimeStamp.convertToLocalTime(pubDate, StoryView.timeZone);
				timeStamp = ArticleTimeStamp.getTimeStamp(context,pubDate, true);
				timeStampColor = ArticleTimeStamp.getTimeStampColor(context,pubDate);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		String body = "";
		String authorString = "";
		
		// The author line ends in BR so the timestamp that follows in the same paragraph starts on
		// a new line. When there is no author and no timestamp, the result is an empty string.
		if(author != null && author.length()>0){
			authorString = author+"<BR/>";
		}
		
		if(timeStamp != null && timeStamp.length()>0){
			sb.append("<P style='margin-top:4px; margin-bottom:4px;'>");
			sb.append("<FONT color='#888888' size='2' style='font-weight:bold;'>");
			sb.append(authorString);
			sb.append("</FONT>");
			sb.append("<FONT color='");
			sb.append(timeStampColor);
			sb.append("' size='2' style='font-weight:bold;'>");
			sb.append(timeStamp);
			sb.append("</FONT></P>");
			body = sb.toString();
		}else if(authorString.length()>0){
			sb.append("<P style='margin-top:4px; margin-bottom:4px;'>");
			sb.append("<B><I><FONT color='GREY' size='2'>");
			sb.append(authorString);
			sb.append("</FONT></I></B></P>");
			body = sb.toString();
		}
		return body;
	}
	
	/**
	 * Fills the static MediaViewer.mediaList: the icon image comes first as a "photo" with the
	 * story caption, followed by each non-null entry of the JSON media list. optString gives an
	 * empty string for missing keys. If no story is found, the first call on storyItem throws and
	 * is caught, leaving MediaViewer.mediaList as it was.
	 */
	public static void createMediaList(SectionHandler.NewsSection section, String contentId){
		
		Vector<MediaViewer.Media> mediaListObj =  new Vector<MediaViewer.Media>(0);
		ContentTable.ContentItem storyItem;
		
		if (section.mSectionType == SectionHandler.SectionType.SAVED)
			storyItem = new ContentTable().getSavedStoryContent(contentId, 0);
		else
			storyItem = new ContentTable().getStoryContent(contentId, section.mSectionId);

		try{
			String caption = storyItem.getCaption();
			String mediaList = storyItem.getMediaList();
			String defaultImage = storyItem.getIconPath();
			
			if(defaultImage != null && defaultImage.length()>0){
				MediaViewer.Media defaultImg = new MediaViewer.Media();
				defaultImg.url = defaultImage;
				defaultImg.thumbnail = defaultImage;
				defaultImg.type = "photo";
				defaultImg.caption = caption;
				mediaListObj.add(defaultImg);
			}
					
			if(mediaList!=null && mediaList.length()>0 && !mediaList.equalsIgnoreCase("null")){
				JSONArray mediaMetaObject = new JSONArray(mediaList);
				int mediaCount = mediaMetaObject.length();
				for (int i = 0; i < mediaCount; i++) {
					if (mediaMetaObject.isNull(i))
						continue;
					MediaViewer.Media newElement = new MediaViewer.Media();
					JSONObject jsonObj = mediaMetaObject.getJSONObject(i);
					newElement.url = jsonObj.optString("media");
					newElement.thumbnail = jsonObj.optString("thumbnail");
					newElement.type = jsonObj.optString("type");
					newElement.caption = jsonObj.optString("caption");
					mediaListObj.add(newElement);
				}
			}
			
			// An empty list is stored as null, not as an empty Vector.
			if(mediaListObj.size()>0){
				MediaViewer.mediaList = mediaListObj;
			}else{
				MediaViewer.mediaList = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * mediaCount is 1 for a usable icon image plus the JSON array length, so an icon and three
	 * entries show "1 of 4". Without an icon, the first entry supplies the picture: its thumbnail
	 * for video or audio, which also adds a play icon overlay, and its media URL otherwise.
	 * Tapping links to whiz:mf- followed by the content id.
	 */
	private static String getMediaHtml(Context context,String contentId, String mediaList  , String defaultImage , String caption) {
		
		StringBuilder sbHtml = new StringBuilder();
		boolean isVideo = false;
		int mediaCount = 0;
		try{

			if(defaultImage!=null && defaultImage.length()>0 && !defaultImage.equalsIgnoreCase("null"))
				mediaCount++;
			
			JSONArray mediaMetaObject = null;
			if(mediaList!=null && mediaList.length()>0 && !mediaList.equalsIgnoreCase("null")){
				mediaMetaObject = new JSONArray(mediaList);
				mediaCount+=mediaMetaObject.length();
			}
			
			String type  = "";
			if((defaultImage == null || defaultImage.length()==0) && mediaMetaObject!=null && mediaMetaObject.length()>0 && !mediaMetaObject.isNull(0)){
				JSONObject jsonObj = mediaMetaObject.getJSONObject(0);
				type = jsonObj.optString("type");
				if(type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio")){
					isVideo = true;
					defaultImage = jsonObj.optString("thumbnail");
				}else{
					defaultImage = jsonObj.optString("media");
				}
				caption = jsonObj.optString("caption");
				if(caption == null || caption.length() == 0 ||  caption.equalsIgnoreCase("null"))
					caption = null;
			}
			
			if(defaultImage!=null && defaultImage.length()>0){
				sbHtml.append("<div style='margin-top:52px;padding: 4px 0; text-align:center;' id='imgWrap'>");
				sbHtml.append("<a href='whiz:mf-"+contentId+"'  style='position:absolute;left:0;width:100%'>");
				// The image stays hidden until cropImg runs from onload and shows it after sizing.
				sbHtml.append("<img width='100%' src=\""+TextUtils.htmlEncode(defaultImage)+"\" style='margin-top:5px; margin-bottom:5px; display:none;' onload='cropImg(this)'>");
				if(isVideo){
					String playIcon = context.getString(R.string.playIcon);	
					sbHtml.append("<img id='playIcon' src='"+playIcon+"' style='display:none; position: absolute;top: 35%;left: 40%; left: 0; right: 0; top: 0; bottom: 0; margin-left: auto; margin-right: auto; margin-top: auto; margin-bottom: auto; z-index: 100'>");
				}
				sbHtml.append("</a>");
				sbHtml.append("</div>");
				if(mediaCount>1){
					sbHtml.append("<p style='float:left; width:100%; margin-top:12px; margin-bottom:10px;text-align:center;color:#999999;font-size:13px;'>");
					sbHtml.append("1 of "+mediaCount+" < Tap image to browse ></p>");
				}
			}else if(type.equalsIgnoreCase("audio")){
				sbHtml.append("<div style='margin-top:52px;padding: 4px 0; text-align:center;background:#000;position:relative;' id='imgWrap'>");
				sbHtml.append("<a href='whiz:mf-"+contentId+"' >");
				String playIcon = context.getString(R.string.playIcon);
				sbHtml.append("<img id='playIcon' src='"+playIcon+"' style=' position: absolute;top: 35%;left: 40%; left: 0; right: 0; top: 0; bottom: 0; margin-left: auto; margin-right: auto; margin-top: auto; margin-bottom: auto; z-index: 100'>");
				sbHtml.append("</a>");
				sbHtml.append("</div>");
				if(mediaCount>1){
					sbHtml.append("<p style='float:left; width:100%; margin-top:12px; margin-bottom:10px;text-align:center;color:#999999;font-size:13px;'>");
					sbHtml.append("1 of "+mediaCount+" < Tap image to browse ></p>");
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return sbHtml.toString();
	}

	/**
	 * Splits on "<iframe". Each piece after the first begins with that tag's attributes up to the
	 * first '>'. A YouTube iframe is replaced by a linked thumbnail whose video id is the last
	 * path segment of src, so src='.../embed/abc123' gives abc123. The link uses the vnd.youtube
	 * scheme when the app is installed, and otherwise passes the original attributes after
	 * whiz:iframe-. Other iframes are copied back unchanged. If anything throws, or the result is
	 * empty, the original content is returned.
	 */
	private static String processIFrameTags(Context context,String content){
		String resultStr = null;
		try{
			if (content.contains("<iframe")) {
				StringBuilder sb = new StringBuilder(0);
				String item_tags[] = content.split("<iframe");
				sb.append(item_tags[0]);
				String item_tag;
				
				for (int i = 1; i < item_tags.length; i++) {
					item_tag = item_tags[i];

					int closeTagIdx = item_tag.indexOf('>');
					String iframeTagAttributes = item_tag.substring(0, closeTagIdx);
					String iframeTag = new String(iframeTagAttributes);
					if (iframeTagAttributes.contains("youtube.com")) {
						iframeTagAttributes = iframeTagAttributes.replaceAll("\"", "'");
						String iframeLink = iframeTagAttributes.substring(iframeTagAttributes.indexOf("src='") + 5);
						iframeLink = iframeLink.substring(0, iframeLink.indexOf('\''));
						String videoId = iframeLink.substring(iframeLink.lastIndexOf("/") + 1);
						sb.append("<div style='position:relative; padding: 10px 0; text-align:center;'>");
						
						if(StoryView.isYouTubeAppInstalled){
							sb.append("<a href='vnd.youtube:"+videoId);
						}else{
							sb.append("<a href='whiz:iframe-"+iframeTag);
						}
						sb.append("'>");
						sb.append("<img width='99%' src='http://img.youtube.com/vi/");
						sb.append(videoId);
						sb.append("/0.jpg' style='margin-bottom:10px;'>");
						String playIcon = context.getString(R.string.youtubeIcon);
						// The div is left open-ended on purpose: the text appended next starts at
						// closeTagIdx, which is the iframe's '>', and that completes "</div>".
						sb.append("<img src='"+playIcon+"' style='position: absolute;top: 45%;left: 45%; width: 48px; height:48px;'></a></div");
						// Removing "</iframe>" does not shift closeTagIdx, because the closing tag
						// comes after the opening tag's '>'.
						sb.append((item_tag.replaceFirst("</iframe>", "")).substring(closeTagIdx));
					} else {
						sb.append("<iframe");
						sb.append(item_tag);
					}
				}
				resultStr = sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (resultStr == null || resultStr.length() == 0)
				resultStr = content;
		}
		return resultStr;
	}
	
	/**
	 * Display width is in density-independent units minus 20; for example, 1080px at density 3.0
	 * gives 340. An element declaring width='680' height='400' is scaled to 340 by 200, keeping
	 * its aspect ratio. Double quotes are first turned into single quotes so both quoting styles
	 * match. Any exception, such as a piece with no '>', returns the unchanged content.
	 */
	private static String adjustElementWidth(Context context,String content, String elementIdentifier, boolean makeZoomable)
	{
		String resultStr = null;
		try{
			if (content.contains(elementIdentifier)) {
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				int dispWidth = (int) (dm.widthPixels / dm.density) - 20;
				Utils.log("width: " + dispWidth);

				StringBuilder sb = new StringBuilder(0);
				String item_tags[] = content.split(elementIdentifier);
				sb.append(item_tags[0]);
				String item_tag;
				for (int i = 1; i < item_tags.length; i++) {
					item_tag = item_tags[i];

					int closeTagIdx = item_tag.indexOf('>');
					String imgTagAttributes = item_tag.substring(0, closeTagIdx);
					imgTagAttributes = imgTagAttributes.replaceAll("\"", "'");
					int w = 0;
					int h = 0;
					try {
						int idx = imgTagAttributes.indexOf("width='") + 7;
						// When "width='" is missing, idx is -1+7=6, so parsing is skipped and w
						// stays 0, which leaves the element unscaled.
						if (idx > 7) {
							String widthStr = imgTagAttributes.substring(idx);
							w = Integer.parseInt(widthStr.substring(0, widthStr.indexOf("'")));

							idx = imgTagAttributes.indexOf("height='") + 8;
							widthStr = imgTagAttributes.substring(idx);
							h = Integer.parseInt(widthStr.substring(0, widthStr.indexOf("'")));
						}
					} catch (Exception e) {
						// do nothing
					}
					if (dispWidth < w) {
						h = dispWidth * h / w;
						w = dispWidth;

						imgTagAttributes = imgTagAttributes.replaceFirst("width='[^']+'", "width='" + w + "'");
						imgTagAttributes = imgTagAttributes.replaceFirst("height='[^']+'", "height='" + h + "'");
					}
					if(makeZoomable){
						String imgUrl = imgTagAttributes.substring(imgTagAttributes.indexOf("src='") + 5);
						imgUrl = imgUrl.substring(0, imgUrl.indexOf('\''));
						sb.append("<a href='");
						sb.append(imgUrl);        			
						sb.append("'>");        				
						sb.append(elementIdentifier);
						sb.append(imgTagAttributes);
						// The anchor is closed without its '>' because the rest of the piece,
						// appended next, starts with the element's own '>'.
						sb.append("></a");
						sb.append(item_tag.substring(closeTagIdx));
					}else{
						sb.append(elementIdentifier);
						sb.append(imgTagAttributes);
						sb.append(item_tag.substring(closeTagIdx));
					}
				}
				if (sb.length() > 0) {
					resultStr = sb.toString();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(resultStr==null || resultStr.length()==0)
				resultStr = content;
		}
		return resultStr;
	}
	
	/**
	 * Leading whitespace is removed, and BR is added unless the text starts with a paragraph tag.
	 * The images, embeds and objects are then resized, YouTube iframes are swapped unless inline
	 * playback is configured, and inline pixel widths such as width:640px become 100%. After that,
	 * ads and a login or subscribe stub are added. The wrapper is in finally, so it is always
	 * applied, even to partly processed content after an exception.
	 */
	private static String getHtmlStory(Context context,String content ,int inlineAdFrequency, Subscription.Status slStatus) {
		try{
			if(TextUtils.isEmpty(content) || content.equalsIgnoreCase("null")){
				content = "";
			}
			content = content.replaceAll("^[\t \n\r]+", "");
			if(!content.startsWith("<p") && !content.startsWith("<P"))
				content="<br/>"+content;
			
			/* Adjusting images width to make them fit in current display */
			content = adjustElementWidth(context,content,"<img",false);
			
			/* Making Flash Objects to fit in current display */
			content = adjustElementWidth(context,content,"<embed",false);
			
			/* Making object tags to fit in current display */
			content = adjustElementWidth(context,content,"<object",false);
			
			if(!context.getResources().getBoolean(R.bool.inlineYouTube)){
				content = processIFrameTags(context,content);
			}	
			
			content = content.replaceAll("width:\\d+px", "width:100%");
			
			if(inlineAdFrequency>0){
				content = insertInlineAds(content,inlineAdFrequency);
			}
			
			// No stub is added unless a login URL is configured. With in-app purchase, a
			// non-subscriber gets the stub from the stored JSON config, and the restore message
			// text is removed from it unless restore is flagged. Otherwise, no subscription shows
			// the login HTML and a limited status shows the subscribe HTML.
			if(StoryView.loginUrl!=null && StoryView.loginUrl.length() > 0){
				String loginHtml = null;
				
				if(context.getResources().getBoolean(R.bool.useIAP)){
					if(slStatus!=Subscription.Status.SL_SUBSCRIBED){
						ConfigPrefs.AppPrefs appPref =  new ConfigPrefs.AppPrefs(context);
						String inAppConfig = appPref.getInAppConfig();
						JSONObject jsonObject = new JSONObject(inAppConfig);
						loginHtml = jsonObject.getString("android_login_stub");
						ConfigPrefs.UserPrefs userPrefs =  new ConfigPrefs.UserPrefs(context);
						boolean restoreFlag = userPrefs.isRestoreSubscription();
						if(!restoreFlag){
							String restoreMsg = jsonObject.getString("android_login_stub_restore_msg");
							loginHtml = loginHtml.replace(restoreMsg, "");
						}
					}
				}else{
					if(slStatus == Subscription.Status.SL_NO_SUBSCRIPTION)
						loginHtml = StoryView.loginHtml;
					else if(slStatus == Subscription.Status.SL_LIMITED)
						loginHtml = StoryView.subscribeHtml;
				}
				
				if(loginHtml != null && !loginHtml.equalsIgnoreCase("null"))
					content+=loginHtml;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			content = "<style>#contentWrap img, #contentWrap iframe {width:100%;}</style><div id='contentWrap' style='width:100%;'>"+content+"</div></P>";
		}
		return content;
	}
	
	/**
	 * Splitting on closing paragraph tags drops trailing empty pieces, and every piece then gets a
	 * lowercase closing tag back. With five paragraphs and frequency 2, ads follow the second and
	 * fourth. When there are fewer paragraphs than the frequency, for example two with frequency
	 * 3, one ad is added at the end.
	 */
	private static String insertInlineAds(String content,
			int inlineAdFrequency) {
		try{
			if(inlineAdFrequency>0){
				int i=0;
				if(StoryView.bannerAdScript!=null && StoryView.bannerAdScript.length() > 0 && !StoryView.bannerAdScript.equalsIgnoreCase("null")){
					String[]paras = content.split("</[pP]>");
					StringBuilder sb = new StringBuilder();
					for(i=0; i<paras.length; i++){
						sb.append(paras[i]+"</p>");
						if((i+1)%inlineAdFrequency==0){
							sb.append("<p align='center'><div style='width:90%;'>"+StoryView.bannerAdScript+"</div></p>");
						}
					}
					content = sb.toString();
				}
				if(i>0 && i<inlineAdFrequency){ // i stays 0 when there is no banner script
					content += "<p align='center'><div style='width:90%;'>"+StoryView.bannerAdScript+"</div></p>";
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return content;
	}
	
}
