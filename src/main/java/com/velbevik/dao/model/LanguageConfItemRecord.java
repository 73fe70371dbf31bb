/*
 * Holds one entry of a language configuration and writes it to ZLANGUAGECONFITEM. LanguageRecord
 * fills in the language field and saves the entry when the language itself is saved.
 */
package com.velbevik.dao.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.database.ContentLoader;
import com.velbevik.dao.model.base.ContentNode;
import com.velbevik.dao.writer.ParamBinder;
import com.velbevik.tools.databind.NumericBooleanDeserializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class LanguageConfItemRecord extends ContentNode {

	@JsonProperty("id")
	public int id;

	@JsonProperty("language_conf_id")
	public int languageConfId;

	@JsonProperty("language")
	public int language;

	/**
	 * Read through NumericBooleanDeserializer, and left null when the key is absent from the JSON.
	 */
	@JsonProperty("default_language")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public Boolean defaultLanguage;

	@Override
	final public void bindValues(ParamBinder stmt, int id, ContentLoader contentLoader) throws Exception {

		// Null and false both store 0, so only an explicit true marks the default language.
		stmt.bindInt(1, this.defaultLanguage != null && this.defaultLanguage ? 1 : 0);
		stmt.bindInt(2, this.languageConfId);
		stmt.bindInt(3, this.language);
		stmt.bindInt(4, this.id);
		
	}

	@Override
	final public String getInsertSql() {
		return "insert or replace into ZLANGUAGECONFITEM ( ZDEFAULTLANGUAGE,ZLANGUAGECONF,ZLANGUAGE,ZIDMTRIP) VALUES (?,?,?,?)";
	}

}
