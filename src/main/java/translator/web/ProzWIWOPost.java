/*
 * Holds one post's data as plain fields with getters and setters, including nested replies of the
 * same type and a set of top terms. String fields start as empty strings, and the replies and
 * topTerms arrays start as null until they are set. The only logic is in getTime, which runs the
 * stored ISO date-time text through formatTime on every call instead of storing the formatted
 * form.
 */
package translator.web;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.Locale;

public class ProzWIWOPost 
{
	private String id = "";
	private String name = "";
	private String userImageURL = "";
	private String profileURL = "";
	private String wiwoImageURL = "";
	private String message = "";
	private String time = "";
	private String wordCount = "";
	private String percentComplete = "";
	private String busyLevel = "";
	private String sourceLanguage = "";
	private String targetLanguage = "";
	private String disciplineGeneral = "";
	private String disciplineSpecific = "";
	private String disciplineCustom = "";
	private String catTool = "";
	private String platform = "";
	private String platformURL = "";
	/**
	 * Null until setReplies is called; the setter stores the array reference it is given, and the
	 * getter returns that same reference, so callers share one array.
	 */
	private ProzWIWOPost[] replies;
	private String[] topTerms;
	private boolean mine = false;
	private boolean publicWiwo = false;
	private String latitude = "";
	private String longitude = "";
	
	public void setLatitude(String latitude)
	{
		this.latitude = latitude;
	}

	public String getLatitude()
	{
		return latitude;
	}
	
	public void setLongitude(String longitude)
	{
		this.longitude = longitude;
	}

	public String getLongitude()
	{
		return longitude;
	}
	
	public void setPublic(boolean publicWiwo)
	{
		this.publicWiwo = publicWiwo;
	}

	public boolean isPublic()
	{
		return publicWiwo;
	}
	
	public void setMine(boolean mine)
	{
		this.mine = mine;
	}

	public boolean isMine()
	{
		return mine;
	}
	
	public void setReplies(ProzWIWOPost[] replies)
	{
		this.replies = replies;
	}

	public ProzWIWOPost[] getReplies()
	{
		return replies;
	}
	
	public void setTopTerms(String[] topTerms)
	{
		this.topTerms = topTerms;
	}

	public String[] getTopTerms()
	{
		return topTerms;
	}
	
	public String getWiwoID()
	{
		return id;
	}

	public void setWiwoID(String id)
	{
		this.id = id;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getUserImageURL()
	{
		return userImageURL;
	}

	public void setUserImageURL(String userImageURL)
	{
		this.userImageURL = userImageURL;
	}

	public String getProfileURL()
	{
		return profileURL;
	}

	public void setProfileURL(String profileURL)
	{
		this.profileURL = profileURL;
	}

	public String getWiwoImageURL()
	{
		return wiwoImageURL;
	}

	public void setWiwoImageURL(String wiwoImageURL)
	{
		this.wiwoImageURL = wiwoImageURL;
	}

	public String getWordCount()
	{
		return wordCount;
	}

	public void setWordCount(String wordCount)
	{
		this.wordCount = wordCount;
	}

	public String getPercentComplete()
	{
		return percentComplete;
	}

	public void setPercentComplete(String percentComplete)
	{
		this.percentComplete = percentComplete;
	}

	public String getBusyLevel()
	{
		return busyLevel;
	}

	public void setBusyLevel(String busyLevel)
	{
		this.busyLevel = busyLevel;
	}

	/**
	 * Unlike the other getters, this derives its value, so it throws whenever the stored text is
	 * not an ISO date-time with an offset, and that includes the empty default before setTime is
	 * called.
	 */
	public String getTime()
	{
		return formatTime(time);
	}

	public void setTime(String time)
	{
		this.time = time;
	}

	public void setSourceLanguage(String sourceLanguage)
	{
		this.sourceLanguage = sourceLanguage;
	}

	public String getSourceLanguage()
	{
		return sourceLanguage;
	}
	
	public void setTargetLanguage(String targetLanguage)
	{
		this.targetLanguage = targetLanguage;
	}

	public String getTargetLanguage()
	{
		return targetLanguage;
	}

	public void setDisciplineGeneral(String disciplineGeneral)
	{
		this.disciplineGeneral = disciplineGeneral;
	}

	public String getDisciplineGeneral()
	{
		return disciplineGeneral;
	}

	public void setDisciplineSpecific(String disciplineSpecific)
	{
		this.disciplineSpecific = disciplineSpecific;
	}

	public String getDisciplineSpecific()
	{
		return disciplineSpecific;
	}

	public void setDisciplineCustom(String disciplineCustom)
	{
		this.disciplineCustom = disciplineCustom;
	}

	public String getDisciplineCustom()
	{
		return disciplineCustom;
	}

	public void setCATTool(String catTool)
	{
		this.catTool = catTool;
	}

	public String getCATTool()
	{
		return catTool;
	}

	public void setPlatform(String platform)
	{
		this.platform = platform;
	}

	public String getPlatform()
	{
		return platform;
	}

	public void setPlatformURL(String platformURL)
	{
		this.platformURL = platformURL;
	}

	public String getPlatformURL()
	{
		return platformURL;
	}
	
	/**
	 * DateTimeFormatter is immutable and thread-safe, so one shared instance serves every post;
	 * ISO_DATE_TIME accepts a date-time with an optional offset and zone.
	 */
	static DateTimeFormatter timeFormatter = DateTimeFormatter.ISO_DATE_TIME;

	/**
	 * Converts an ISO date-time string into "HH:mm MMM dd" form.
	 */
	public static String formatTime(String time) 
	{	
		// Text that does not match ISO_DATE_TIME makes this throw DateTimeParseException.
		TemporalAccessor accessor = timeFormatter.parse(time);
		// Instant.from needs an offset or zone in the parsed text, so a local date-time without
		// one throws DateTimeException here.
		Date date = Date.from( Instant.from(accessor) );
		// SimpleDateFormat is not thread-safe, so a new one is built on each call. Locale.US keeps
		// month abbreviations in English, and the instant is shown in the JVM's default time zone
		// as 24-hour time followed by month and two-digit day.
		SimpleDateFormat dateFormat =  new SimpleDateFormat("HH:mm MMM dd", Locale.US);
		time = dateFormat.format(date);

		return time;
	}
}
