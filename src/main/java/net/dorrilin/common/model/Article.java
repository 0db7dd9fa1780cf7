/*
 * An ORMLite entity for the "FeedEntry" table that holds one entry of a feed. The fromJSON
 * factories and updateFromJson fill every field from a JSON object. Dates are parsed with
 * DateUtil's default parsing, with a fixed UTC pattern as a fallback. The owning Feed comes, in
 * order of preference, from the caller, from a database lookup, from feed JSON that is then
 * stored, or from a placeholder that holds only the id. getShareLink then uses that Feed's type to
 * build a public URL, and compareTo sorts entries newest first.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

@DatabaseTable(tableName = "FeedEntry")
public class Article implements PLFilter.PLFilterable, Comparable<Article>
{
    /**
     * Filled from the JSON "feedEntryID" key; optInt yields 0 when the key is absent.
     */
    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField(columnName = "modifiedDate", dataType = DataType.DATE_TIME)
    private DateTime modified;

    @DatabaseField(columnName = "postedDate", dataType = DataType.DATE_TIME)
    private DateTime posted;

    @DatabaseField
    private String eID;
    @DatabaseField
    private String summary;
    @DatabaseField
    private String title;
    @DatabaseField
    private String link;
    @DatabaseField
    private String author;

    @DatabaseField(columnName = "imgUrl")
    private String imageURL;
    @DatabaseField
    private String thumbnailURL;
    @DatabaseField
    private String videoURL;

    // The feed object may not be available
    @DatabaseField(columnName = "feedID", foreign = true, foreignAutoRefresh = true)
    private Feed feed;


    @Override
    public String toString()
    {
        return String.format("<FeedEntry:%s>", id);
    }


    public static Article fromJSON(JSONObject jArticle)
    {
        return fromJSON(jArticle, (Feed) null);
    }

    public static Article fromJSON(JSONObject jArticle, Feed feed)
    {
        Article theArticle = new Article();
        // With a Feed supplied there is no feed JSON, so the database lookup is skipped and the
        // given object is used as is.
        Article.updateFromJson(theArticle, jArticle, null, feed);

        return theArticle;
    }

    public static Article fromJSON(JSONObject jArticle, JSONObject jFeed)
    {
        Article theArticle = new Article();
        // Without a Feed object, the database is searched by "feedID" first, and jFeed is used
        // only if that lookup finds nothing.
        Article.updateFromJson(theArticle, jArticle, jFeed, null);

        return theArticle;
    }


    public static void updateFromJson(Article theArticle, JSONObject jArticle)
    {
        Article.updateFromJson(theArticle, jArticle, null, null);
    }

    /**
     * Overwrites the fields of an existing instance in place, so it can refresh an already stored
     * entry as well as fill a new one.
     */
    public static void updateFromJson(Article theArticle, final JSONObject jArticle,
                                      final JSONObject jFeed, final Feed feed)
    {
        theArticle.id = jArticle.optInt("feedEntryID");

        theArticle.title = jArticle.optString("title");
        theArticle.author = jArticle.optString("author");
        String summary = jArticle.optString("summary");
        if (summary != null)
        {
            // String.replace rewrites every image tag so that inline images shrink to the view
            // width; "<img src=x>" becomes "<img style="max-width:100%" src=x>".
            summary = summary.replace("<img", "<img style=\"max-width:100%\"");
            theArticle.summary = summary;
        }
        theArticle.link = jArticle.optString("link");

        theArticle.thumbnailURL = jArticle.optString("imgThumbnailUrl");
        theArticle.imageURL = jArticle.optString("imgUrl");
        theArticle.videoURL = jArticle.optString("videoUrl");

        theArticle.eID = jArticle.optString("eID");

        // If either date fails the default parse, both are parsed again with the explicit pattern
        // in UTC, so posted is re-parsed even when only lastModified failed. A failure in the
        // retry propagates to the caller.
        try
        {
            theArticle.posted = DateUtil.parseDateTime(jArticle.optString("dateTime"));
            theArticle.modified = DateUtil.parseDateTime(jArticle.optString("lastModified"));
        }
        catch (IllegalArgumentException ex)
        {
            theArticle.posted = DateUtil.parseDateTime(jArticle.optString("dateTime"),
                                                       "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC);
            theArticle.modified = DateUtil.parseDateTime(jArticle.optString("lastModified"),
                                                         "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC);
        }

        if (feed != null)
        {
            theArticle.feed = feed;
        }
        else
        {
            // The lookup result may be null, and the block below handles that case.
            theArticle.feed = DatabaseUtil.queryForId(Feed.class, jArticle.optInt("feedID"));
        }

        // if we couldn't find a stored feed, fall back to the given json
        if (theArticle.feed == null)
        {
            // convert the given json to a Feed object
            if (jFeed != null)
            {
                theArticle.feed = Feed.fromJSON(jFeed);
                if (theArticle.feed != null)
                {
                    // The feed built from JSON is stored so that later lookups by "feedID" find
                    // it. It is stored only when Feed.fromJSON returned an object.
                    DatabaseUtil.create(theArticle.feed);
                }
            }
            else // create a dummy feed with just the id
            {
                // The placeholder carries only the id, so its type and URL stay unset and
                // getShareLink can only use what the Feed defaults to.
                theArticle.feed = new Feed();
                theArticle.feed.setId(jArticle.optInt("feedID"));
            }
        }
    }

    
    public String getAuthor()
    {
        return author;
    }
    public void setAuthor(String author)
    {
        this.author = author;
    }
    public String geteID()
    {
        return eID;
    }
    public void seteID(String eID)
    {
        this.eID = eID;
    }
    public Feed getFeed()
    {
        return feed;
    }
    public void setFeed(Feed feed)
    {
        this.feed = feed;
    }
    public int getId()
    {
        return id;
    }
    public void setId(int id)
    {
        this.id = id;
    }
    public String getImageURL()
    {
        return imageURL;
    }
    public void setImageURL(String imageURL)
    {
        this.imageURL = imageURL;
    }
    public String getLink()
    {
        return link;
    }
    public void setLink(String link)
    {
        this.link = link;
    }
    public DateTime getModified()
    {
        return modified;
    }
    public void setModified(DateTime modified)
    {
        this.modified = modified;
    }
    public DateTime getPosted()
    {
        return posted;
    }
    public void setPosted(DateTime posted)
    {
        this.posted = posted;
    }
    public String getSummary()
    {
        return summary;
    }
    public void setSummary(String summary)
    {
        this.summary = summary;
    }
    public String getThumbnailURL()
    {
        return thumbnailURL;
    }
    public void setThumbnailURL(String thumbnailURL)
    {
        this.thumbnailURL = thumbnailURL;
    }
    public String getTitle()
    {
        return title;
    }
    public void setTitle(String title)
    {
        this.title = title;
    }
    public String getVideoURL()
    {
        return videoURL;
    }

    @Override
    public String getFilterString()
    {
        return title;
    }

    /**
     * Returns "" when there is no feed, when the feed type is not RSS, TWITTER, FACEBOOK or
     * YOUTUBE, or when building the Twitter link throws.
     */
    public String getShareLink()
    {
        if (getFeed() == null)
        {
            return "";
        }

        String feedType = getFeed().getType();
        String theShareLink = "";

        if ("RSS".equalsIgnoreCase(feedType))
        {
            theShareLink = link;
        }
        else if("TWITTER".equalsIgnoreCase(feedType))
        {
            try
            {
                String regex = "^.*?id=(.*?)$";

                Matcher matcher = Pattern.compile(regex).matcher(getFeed().getUrl());
                if(matcher.find())
                {
                    theShareLink = String.format("https://twitter.com/" + matcher.group(1) + "/status/" + eID);
                }
                else
                {
                    // When the URL has no "id=", it is taken as the account's own page and the
                    // status path is appended to it.
                    theShareLink = String.format(getFeed().getUrl() + "/status/" + eID);
                }
            }
            catch(Exception e)
            {
                // The exception is only logged, and the link stays "".
                PLLog.printStackTrace(e);
            }
        }
        else if("FACEBOOK".equalsIgnoreCase(feedType))
        {
            // An eID of the form "<page>_<post>" maps to a post link
            if(eID.contains("_"))
            {
                String[] splitEID = eID.split("_");
                theShareLink = "http://facebook.com/" + splitEID[0]  + "/posts/" + splitEID[1];
            }
            else
            {
                theShareLink = link;
            }
        }
        else if("YOUTUBE".equalsIgnoreCase(feedType))
        {
            // Create the URL with eID
            theShareLink = "http://www.youtube.com/watch?v="+eID;
        }

        return theShareLink;
    }

    @Override
    public int compareTo(Article article)
    {
        // The argument and the receiver are swapped, so later posted dates sort first. Both
        // entries need a non-null posted.
        return article.posted.compareTo(posted);
    }
}
