/*
 * Jackson deserializer producing epoch milliseconds from a date string in the shared
 * serverDateFormat; JSON null and unparseable text both become -1, the same conversion and
 * sentinel as the other server date deserializers in this package.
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

public class UpdateDateSerializer extends JsonDeserializer {

	public UpdateDateSerializer() {
	}

	@Override
	public Object deserialize(JsonParser parser, DeserializationContext ctx)
			throws IOException, JsonProcessingException {
		return parseUpdateDate(parser);
	}

	/**
	 * Returns epoch milliseconds from serverDateFormat. Unparseable text yields -1; only
	 * ParseException is swallowed.
	 */
	private static Long parseUpdateDate(JsonParser parser) throws IOException, JsonProcessingException {
		try {
			// Returning a boxed -1L keeps the type Long, matching getNullValue, so the target
			// property gets a Long in both the null and the failure case.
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
