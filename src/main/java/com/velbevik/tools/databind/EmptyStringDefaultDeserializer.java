/*
 * Jackson deserializer that reads a token's text through StringUtils.emptyIfBlank and supplies an
 * empty string when the JSON value is null.
 */
package com.velbevik.tools.databind;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.velbevik.tools.StringUtils;

import java.io.IOException;

public class EmptyStringDefaultDeserializer extends JsonDeserializer {

	public EmptyStringDefaultDeserializer() {
	}

	@Override
	public Object deserialize(JsonParser parser, DeserializationContext ctx)
			throws IOException, JsonProcessingException {
		// getText returns the token's textual form, so a number or boolean token also arrives here
		// as its string spelling.
		return StringUtils.emptyIfBlank(parser.getText());
	}

	@Override
	public Object getNullValue(DeserializationContext ctxt)
			throws JsonMappingException {
		return "";
	}
}
