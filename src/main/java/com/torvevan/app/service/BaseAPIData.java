/*
 * Base for the request and response bodies that extend it, giving each a toJsonString method
 * backed by one shared Jackson mapper.
 */
package com.torvevan.app.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseAPIData {

	private static final ObjectMapper mMapper = new ObjectMapper();
	private static final Object M_OBJECT = new Object();

	public String toJsonString() throws JsonProcessingException {

		// Every subclass instance locks the same static object here, so only one object is
		// serialized at a time across all threads.
		synchronized (M_OBJECT) {
			return mMapper.writeValueAsString(this);
		}
	}
}
