/*
 * Turns an RSS-style XML stream into a list of content items for one news section. parseContent
 * sets up an Android pull parser and parseRss walks its events, passing each start tag, text run
 * and end tag to an inner Parser. Parser keeps a stack of states in step with a stack of open tag
 * names: a start tag pushes a state chosen from the tag and its enclosing state, text is routed by
 * the top state into the current item or media object, and an end tag pops both stacks and files
 * finished items and media. Errors are logged and give null instead of a list.
 */
package com.calvabex.network;

import android.util.Xml;

import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Stack;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser
{
	/**
	 * One value per recognised element context; inOther marks any element whose text is ignored.
	 */
	private enum State
	{
		inRss,
		inChannel,
		inItem,
		inItemTitle,
		inItemDescription,
		inItemContent,
		inItemLink,
		inItemGuid,
		inItemPaid,
		inItemPubDate,
		inItemAuthor,
		inItemEnclosureUrl,
		inItemCaption,
		inItemDfxp,
		inItemComments,
		inItemShareUrl,
		inMultiMedia,
		inMedia,
		inMediaShareUrl,
		inMediaThumbnail,
		inMediaLink,
		inMediaDfxp,
		inMediaCaption,
		inOther
	}

	/**
	 * Holds all parse state for a single document, so a new instance is needed per stream.
	 */
	private class Parser
	{
		JSONObject mediaObject;
		JSONArray mediaArray;
		/**
		 * Always pushed and popped together with tags, so both stacks have the same depth.
		 */
		Stack<State> states = new Stack<State>();
		Stack<String> tags = new Stack<String>();
		/**
		 * Stays null until a channel opens, so a document with no channel returns null from
		 * finish.
		 */
		Vector<ContentItem> items = null;
		ContentItem item = null;
		XmlPullParser xmlParser;
		NewsSection xmlSection;
		/**
		 * Each may be set only once, which allows at most one rss and one channel per document.
		 */
		boolean foundRss = false;
		boolean foundChannel = false;
		/**
		 * Reset at each item start and checked at its end to decide whether the item is kept.
		 */
		boolean foundItemTitle;
		boolean foundItemDescription;

		private Parser(XmlPullParser parser, NewsSection section)
		{
		    xmlParser = parser;
		    xmlSection = section;
		    mediaObject = null;
		    mediaArray = null;
		}

		/**
		 * A leftover entry on either stack means the document ended inside an open element.
		 */
		private Vector<ContentItem> finish() throws XmlPullParserException
		{
		    if (!states.isEmpty() || !tags.isEmpty())
		    	throw new XmlPullParserException("Unmatched start tags");
		    return items;
		}
    
		/**
		 * Every tag pushes exactly one state, including inOther, so endTag can always pop one for
		 * one.
		 */
		private void startTag(String tag) throws XmlPullParserException
		{
		    State nextState = State.inOther;
		    tags.push(tag);
		    String mediatype;
      
		    // rss is recognised only as the outermost element; the later branches peek at the
		    // enclosing state and so rely on something already being open.
		    if (tag.equals("rss") && states.isEmpty())
		    {
		    	nextState = State.inRss;
		    	if (foundRss)
		    		throw new XmlPullParserException("Found second rss section");
		    	foundRss = true;
		    }
		    else
		    if (tag.equals("channel") && states.peek() == State.inRss)
		    {
		    	// Creating the list here ties item collection to the first channel under rss.
		    	nextState = State.inChannel;
		    	if (foundChannel)
		    		throw new XmlPullParserException("Found second channel section");
		    	items = new Vector<ContentTable.ContentItem>();
		    	foundChannel = true;
		    }
		    else
		    if ((tag.equals("item") ||
		         tag.equals("entry")) && states.peek() == State.inChannel)
		    {
		    	// Defaults apply before any child is read: paid, type story, and the section's id.
		    	nextState = State.inItem;
		    	item = new ContentTable.ContentItem();
		    	item.setIsPaid(true);
		    	item.setSectionId(xmlSection.mSectionId);
		    	item.setType("story");
		    	foundItemDescription = false;
		    	foundItemTitle = false;
		    }
		    else
		    if (tag.equals("title") && states.peek() == State.inItem)
		    	nextState = State.inItemTitle;
		    else
		    if (tag.equals("description") && states.peek() == State.inItem)
		    {
		    	nextState = State.inItemDescription;
		    	// Set on the start tag, so even an empty description element makes the item
		    	// eligible.
		    	foundItemDescription = true;
		    }
		    else
		    if (tag.equals("link"))
		    {
		    	// A link outside an item or media element stays inOther and its text is ignored.
		    	if (states.peek() == State.inItem)
		    		nextState = State.inItemLink;
		    	else if (states.peek() == State.inMedia)
		    		nextState = State.inMediaLink;
		    }
		    else
		    if (tag.equals("guid") && states.peek() == State.inItem)
		    	nextState = State.inItemGuid;
		    else
		    if (tag.equals("content") && states.peek() == State.inItem)
		    	nextState = State.inItemContent;
		    else
		    if (tag.equals("paid") && states.peek() == State.inItem)
		    	nextState = State.inItemPaid;
		    else
		    if (tag.equals("pubDate") && states.peek() == State.inItem)
		    	nextState = State.inItemPubDate;
		    else
		    if (tag.equals("author") && states.peek() == State.inItem)
		    	nextState = State.inItemAuthor;
		    else
		    if (tag.equals("enclosure") && states.peek() == State.inItem)
		    {
		    	nextState = State.inItemEnclosureUrl;
		    	// The icon path comes from the url attribute, not from text, and is trimmed before
		    	// being stored.
		    	String iconPath = xmlParser.getAttributeValue(null, "url");
		    	if (iconPath != null)
		    	{
		    		iconPath = iconPath.trim();
		    		item.setIconPath(iconPath);
		    	}
		    }
		    else
		    if (tag.equals("enclosureurl") && states.peek() == State.inItem)
		    	nextState = State.inItemEnclosureUrl;
		    else
		    if (tag.equals("caption"))
		    {
		    	if (states.peek() == State.inItem)
		    		nextState = State.inItemCaption;
		    	if (states.peek() == State.inMedia)
		    		nextState = State.inMediaCaption;
		    }
		    else
		    if (tag.equals("dfxp"))
		    {
		    	if (states.peek() == State.inItem)
		    		nextState = State.inItemDfxp;
		    	else if (states.peek() == State.inMedia)
		    		nextState = State.inMediaDfxp;
		    }
		    else
		    if (tag.equals("comments") && states.peek() == State.inItem)
		    	nextState = State.inItemComments;
		    else
		    if (tag.equals("share_url"))
		    {
		    	if (states.peek() == State.inItem)
		    		nextState = State.inItemShareUrl;
		    	else if (states.peek() == State.inMedia)
		    		nextState = State.inMediaShareUrl;
		    }
		    else
		    if (tag.equals("multimedia") && states.peek() == State.inItem)
		    {
		    	nextState = State.inMultiMedia;
		    	// A fresh array per multimedia block, so a second block in the same item replaces
		    	// the first when it closes.
		    	mediaArray = new JSONArray();
		    }
		    else
		    if (tag.equals("media") && states.peek() == State.inMultiMedia)
		    {
		    	mediaObject = new JSONObject();
				nextState = State.inMedia;
		    	try {
			    	// A missing type attribute gives null here.
			    	mediatype = xmlParser.getAttributeValue(null, "type");
					mediaObject.put("type", mediatype);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    }
		    else
		    if (tag.equals("thumbnail") && states.peek() == State.inMedia)
		    	nextState = State.inMediaThumbnail;
		    
		    // Unmatched tags nest as inOther, so a title inside an unknown child of an item is not
		    // taken as the item title.
		    states.push(nextState);
		}
    
		private void endTag(String tag) throws XmlPullParserException
		{
		    if (states.isEmpty() || tags.isEmpty())
		    	throw new XmlPullParserException("Too many end tags");
		    State state = states.pop();
		    String endtag = tags.pop();
		    // Both stacks are already popped, so a mismatch aborts the whole parse.
		    if (!endtag.equals(tag))
		    	throw new XmlPullParserException("Mismatched start and end tags \"" + endtag + "\" \"" + tag + "\"");
		    switch (tag)
		    {
		    	case "item":
		    	case "entry":
		    		// The item is dropped either way; it is kept only with a title or description
		    		// and while the list is below the story limit.
		    		if (state == State.inItem)
		    		{
		    			// Only add items with either a title or description
		    			if (foundItemTitle || foundItemDescription)
		    			{
		    				// Limit the number of items
		    				if (items.size() < NetworkHelper.MAX_STORIES)
		    					items.add(item);
		    			}
		    			item = null;
		    		}
		    		break;
		    	case "multimedia":
		    		if (state == State.inMultiMedia)
		    		{
		    			// The collected media are stored on the item as one JSON array string.
		    			String strMedia = mediaArray.toString();
		    			item.setMediaList(strMedia);
		    			mediaArray = null;
		    		}
		    		break;
		    	case "media":
		    		if (state == State.inMedia)
		    		{
		    			// Media beyond the limit are parsed but discarded.
		    			if (mediaArray.length() < NetworkHelper.MAX_MEDIA_ITEMS)
		    				mediaArray.put(mediaObject);
		    			mediaObject = null;
		    		}
		    		break;
		    }
		}
    
		/**
		 * Each text event overwrites the field, so the last text run inside an element wins.
		 */
		private void text(String text)
		{
		    if (states.isEmpty())
		    	return;
		    // Whitespace between tags arrives with a container state on top and matches no case,
		    // so it is ignored.
		    switch(states.peek())
		    {
		    	case inItemTitle:
		    		item.setTitle(text);
		    		foundItemTitle = true;
		    		break;
		    	case inItemDescription:
		    		item.setDescription(text);
		    		foundItemDescription = true;
		    		break;
		    	case inItemContent:
		    		item.setContent(text);
		    		break;
		    	case inItemLink:
		    		item.setUrl(text);
		    		break;
		    	case inItemGuid:
		    		item.setAssetId(text);
		    		break;
		    	case inItemPaid:
		    		// A value that is not a number leaves the item's default, paid.
		    		try {
		    			item.setIsPaid(Integer.parseInt(text.trim()) > 0);
		    		} catch (NumberFormatException e) {
		    			e.printStackTrace();
		    		}
		    		break;
		    	case inItemPubDate:
		    		try {
		    			// The text is parsed leniently, formatted in the default time zone as
		    			// yyyy-MM-dd HH:mm:ss, and read back as a Timestamp; any failure leaves
		    			// the item without a date.
		    			Date date = new Date(text);
		    			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    			String newDate = sdf.format(date);
		    			Timestamp ts = Timestamp.valueOf(newDate);
						item.setPubDate(ts);
					} catch (Exception e) {
						e.printStackTrace();
					}
		    		break;
		    	case inItemAuthor:
		    		item.setAuthor(text);
		    		break;
		    	case inItemCaption:
		    		item.setCaption(text);
		    		break;
		    	case inItemDfxp:
		    		item.setDfxpUrl(text);
		    		break;
		    	case inItemComments:
		    		item.setCommentsUrl(text);
		    		break;
		    	case inItemShareUrl:
		    		item.setShareUrl(text.trim());
		    		break;
		    	case inMediaShareUrl:
		    		try {
						mediaObject.put("share_url", text.trim());
					} catch (JSONException e) {
						e.printStackTrace();
					}
		    		break;
		    	case inMediaThumbnail:
		    		try {
						mediaObject.put("thumbnail", text.trim());
					} catch (JSONException e) {
						e.printStackTrace();
					}
		    		break;
		    	// Media fields use their own JSON keys; a link's text is stored under media.
		    	case inMediaLink:
		    		try {
						mediaObject.put("media", text.trim());
					} catch (JSONException e) {
						e.printStackTrace();
					}
		    		break;
		    	case inMediaDfxp:
		    		try {
						mediaObject.put("dfxp", text.trim());
					} catch (JSONException e) {
						e.printStackTrace();
					}
		    		break;
		    	case inMediaCaption:
		    		try {
						mediaObject.put("caption", text.trim());
					} catch (JSONException e) {
						e.printStackTrace();
					}
		    		break;
		    }
		}
    }
    
    public XmlParser()
    {
    }

    /**
     * Returns null after any parse or read error, and also when the document has no channel.
     */
    public Vector<ContentItem> parseContent(InputStream content, NewsSection section) 
    {
    	Vector<ContentItem> xmlData = null;
    	
        try 
        {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, a prefixed name such as media:content arrives whole and matches
            // none of the tags.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the stream.
            parser.setInput(content, null);
           	xmlData = parseRss(parser, section);
        } 
        catch (XmlPullParserException e) 
        {
        	Utils.log(NetworkHelper.class.getName(), "Error in parseContent");
            e.printStackTrace();
        } 
        catch (IOException e) 
        {
        	Utils.log(NetworkHelper.class.getName(), "Error in parseContent");
            e.printStackTrace();
        } 
        finally 
        {
        	// The stream is closed whatever the outcome, so callers must not reuse it.
        	try {
				content.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
       
        return xmlData;
    }

    private Vector<ContentItem> parseRss(XmlPullParser parser, NewsSection section)
    	throws XmlPullParserException, IOException
    {
    	int xmlEventType;
    	// Starts at START_DOCUMENT, which, like the other unhandled events, falls through the
    	// switch.
    	xmlEventType = parser.getEventType();
    	Parser rssParser = new Parser(parser, section);
  
    	while (xmlEventType != XmlPullParser.END_DOCUMENT)
    	{
    		switch (xmlEventType)
    		{
    			case XmlPullParser.START_TAG:
    				rssParser.startTag(parser.getName());
    				break;
    			case XmlPullParser.TEXT:
    				rssParser.text(parser.getText());
    				break;
    			case XmlPullParser.END_TAG:
    				rssParser.endTag(parser.getName());
    				break;
    		}
    		// next reports text as TEXT events, so only start, text and end events reach the
    		// Parser.
    		xmlEventType = parser.next();
    	}
    	// Runs only after END_DOCUMENT, so unclosed elements are detected here rather than in the
    	// loop.
    	return rssParser.finish();
    }
}
