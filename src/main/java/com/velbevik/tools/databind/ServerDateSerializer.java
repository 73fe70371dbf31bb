/*
 * Jackson deserializer that reads a server-format date string and returns it as epoch milliseconds
 * in a Long, using -1 for JSON null and for text serverDateFormat cannot parse.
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

public class ServerDateSerializer extends JsonDeserializer {

	public ServerDateSerializer() {
	}

	@Override
	public Object deserialize(JsonParser parser, DeserializationContext ctx)
			throws IOException, JsonProcessingException {
		return parseServerDate(parser);
	}

	private static Long parseServerDate(JsonParser parser) throws IOException, JsonProcessingException {
		// Only ParseException is caught, so any other failure from getText or the parse call
		// propagates to Jackson.
		try {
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
