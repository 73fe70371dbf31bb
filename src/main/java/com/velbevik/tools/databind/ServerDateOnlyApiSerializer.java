/*
 * Jackson deserializer that normalizes a date-only string: it parses the token text with the day
 * format in GMT and formats it back with that same format, yielding an empty string for JSON null
 * or unparseable text.
 */
package com.velbevik.tools.databind;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.velbevik.tools.DateFormats;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class ServerDateOnlyApiSerializer extends JsonDeserializer {

	public ServerDateOnlyApiSerializer() {
	}

	@Override
	public Object deserialize(JsonParser parser, DeserializationContext ctx)
			throws IOException, JsonProcessingException {
		return parseDateOnly(parser);
	}

	/**
	 * Reads the date-only text as GMT and rewrites it with the day format. Unparseable text yields
	 * "" rather than an exception.
	 */
	private static String parseDateOnly(JsonParser parser) throws IOException, JsonProcessingException {
		try {
			SimpleDateFormat dateOnlyApi = DateFormats.getDayFormat();
			// Parsing and formatting both happen in GMT, so a parsed day is written back as the
			// same calendar day instead of shifting by the device's offset from GMT.
			dateOnlyApi.setTimeZone(TimeZone.getTimeZone("GMT"));
			return dateOnlyApi.format(dateOnlyApi.parse(parser.getText()));
		} catch (ParseException e) {}
		return "";
	}

	@Override
	public Object getNullValue(DeserializationContext ctxt)
			throws JsonMappingException {
		return "";
	}
}
