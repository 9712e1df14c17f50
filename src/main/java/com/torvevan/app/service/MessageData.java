/*
 * One chat message as read from JSON, plus display fields (type, background, date label, layout)
 * held alongside. The sent key goes through setDate, which keeps the raw string and a parsed Date.
 */
package com.torvevan.app.service;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageData {

	@JsonProperty("from")
	public UserChatData from;

	@JsonProperty("id")
	public String id;

	@JsonProperty("body")
	public String body;

	public String sent;
	
	@JsonIgnore
	public Date date;

	public MessageType msgType;

	public BackroundType bgType;

	public String dateLabel;
	
	/**
	 * Values for layoutType.
	 */
	public static final int LAYOUT_HEADLINE = 0;
	public static final int LAYOUT_TEXT = 1;
	
	public int layoutType;

	@JsonProperty("sent")
	public void setDate(String date) {
		sent = date;
		this.date = getMessageDate(date);
	}
	
	/**
	 * Parses the first 19 characters, in GMT, as 8 date digits, a T, 6 time digits, a dot and 3
	 * millisecond digits, dropping anything after them. A ParseException yields the current time.
	 */
	public static Date getMessageDate(String date){
		Date res;
		SimpleDateFormat iso8601Format = new SimpleDateFormat(
				"yyyyMMdd'T'HHmmss.SSS", Locale.UK);
		iso8601Format.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			res = iso8601Format.parse(date.substring(0, 19));
		} catch (ParseException e) {
			e.printStackTrace();
			res = new Date();
		}
		return res;
	}

	public enum MessageType {
		MyMsg, TheirMsg, TestMsg
	}

	public enum BackroundType {
		Full, Top, Center, Bottom
	}
}
