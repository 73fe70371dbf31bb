package com.velbevik.tools.databind;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

/**
 * Reads a flag sent as a number or as text: 1 (or any non-zero number) and "true" give true;
 * 0, "false", blank or unreadable text give false.
 */
public class NumericBooleanDeserializer extends JsonDeserializer {

	public NumericBooleanDeserializer() {
	}

	@Override
	public Object deserialize(JsonParser parser, DeserializationContext ctx)
			throws IOException, JsonProcessingException {
		final String text = parser.getText();
		if (text == null) {
			return Boolean.FALSE;
		}
		final String value = text.trim();
		if ("true".equalsIgnoreCase(value)) {
			return Boolean.TRUE;
		}
		try {
			return Double.parseDouble(value) != 0;
		} catch (NumberFormatException e) {
			return Boolean.FALSE;
		}
	}

	@Override
	public Object getNullValue(DeserializationContext ctxt)
			throws JsonMappingException {
		return Boolean.FALSE;
	}
}
