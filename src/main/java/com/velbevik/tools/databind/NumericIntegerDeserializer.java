/*
 * Jackson deserializer that reads an integer from the token's text and falls back to -1 for JSON
 * null, blank text or any text Integer.valueOf rejects.
 */
package com.velbevik.tools.databind;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.velbevik.tools.StringUtils;

import java.io.IOException;

public class NumericIntegerDeserializer extends JsonDeserializer {

	public NumericIntegerDeserializer() {
	}

	@Override
	public Object deserialize(JsonParser parser, DeserializationContext ctx)
			throws IOException, JsonProcessingException {
		return parseInteger(parser);
	}

	private static Integer parseInteger(JsonParser parser) throws IOException, JsonProcessingException {
		try {
			String text = parser.getText();
			// Blank text skips parsing and drops through to -1; text such as "42" returns 42,
			// while "4.2" or "abc" throws NumberFormatException, which the catch absorbs, so the
			// result is also -1.
			if (!StringUtils.isBlank(text))
			return Integer.valueOf(text);
		} catch (Exception e) {
		}
		return -1;
	}

	@Override
	public Object getNullValue(DeserializationContext ctxt)
			throws JsonMappingException {
		return -1;
	}
}
