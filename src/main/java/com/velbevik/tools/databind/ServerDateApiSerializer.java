/*
 * Jackson deserializer that converts a date string read with DateFormats.serverDateFormat into
 * epoch milliseconds as a Long, using -1 for JSON null and for unparseable text so callers check
 * one sentinel value.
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

public class ServerDateApiSerializer extends JsonDeserializer {

	public ServerDateApiSerializer() {
	}

	@Override
	public Object deserialize(JsonParser parser, DeserializationContext ctx)
			throws IOException, JsonProcessingException {
		return parseApiDate(parser);
	}

	/**
	 * Returns epoch milliseconds. Text that serverDateFormat cannot parse yields -1. Only
	 * ParseException is caught; other exceptions still propagate.
	 */
	private static Long parseApiDate(JsonParser parser) throws IOException, JsonProcessingException {
		try {
			// serverDateFormat is a static field, so every call here parses with the same format
			// instance.
			return DateFormats.serverDateFormat.parse(parser.getText()).getTime();
		} catch (ParseException e) {}
		return -1L;
	}

	@Override
	public Object getNullValue(DeserializationContext ctxt)
			throws JsonMappingException {
		return -1L;
	}
}
