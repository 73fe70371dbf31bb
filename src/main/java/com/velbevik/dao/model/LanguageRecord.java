/*
 * Imports languages from JSON into ZLANGUAGE and, for each language that carries a
 * LanguageConfItem, into ZLANGUAGECONFITEM. importLanguages clears the existing items of the
 * configuration and hands each listed language to the ContentLoader. When a language is saved,
 * bindValues first saves its nested item and then binds the language row itself.
 */
package com.velbevik.dao.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.database.ContentLoader;
import com.velbevik.dao.model.base.ContentNode;
import com.velbevik.dao.writer.ParamBinder;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LanguageRecord extends ContentNode {

	@JsonProperty("code")
	public String code;

	@JsonProperty("name")
	public String name;

	@JsonProperty("id")
	public int id;
	
	@JsonProperty("position")
	public int position;

	@JsonProperty("LanguageConfItem")
	public LanguageConfItemRecord languageConfItem;

	public static void importLanguages(final String json, ContentLoader contentLoader) throws Exception {
		if (StringUtils.isBlank(json)) {
			return;
		}
		org.json.JSONObject jObject = new org.json.JSONObject(json);
		org.json.JSONArray lanuages = jObject.optJSONArray("Language");
		int languageConfId = jObject.optInt("id");
		// optInt gives 0 when id is missing, so the delete runs only for a positive configuration
		// id. Its old items are then replaced by whatever this import saves.
		if (languageConfId > 0) {
			contentLoader.removeRecord("delete from ZLANGUAGECONFITEM where ZLANGUAGECONF=" + String.valueOf(languageConfId));
		}
		if (lanuages != null) {
			lanuages.length();
		}
		new Diagnostics((byte) 0);
		// Each array element is passed as its JSON text, or as an empty string when absent,
		// together with LanguageRecord.class.
		for (int i = 0; lanuages != null && i < lanuages.length(); i++) {
			contentLoader.hasRecord(lanuages.optString(i, ""), LanguageRecord.class);
		}
	}

	@Override
	final public void bindValues(ParamBinder stmt, int id, ContentLoader contentLoader) throws Exception {

		if (this.languageConfItem != null) {
			// The item's language is taken from this record's id, overriding any value from its
			// JSON, and the same id is passed as the item's parent id.
			this.languageConfItem.language = this.id;
			contentLoader.saveItem(this.languageConfItem, this.languageConfItem.language);
		}

		stmt.bindString(1, code);
		stmt.bindString(2, name);
		stmt.bindInt(3, this.id);
		stmt.bindInt(4, position);
		stmt.bindInt(5, this.id);
	}

	@Override
	final public String getInsertSql() {
		// ZUSERLANGUAGE is read from the existing row before that row is replaced, so the stored
		// flag survives a re-import, with NULL turned into 0. For a new id the subquery finds no
		// row and yields NULL. Positions 3 and 5 both take the id.
		return "insert or replace into ZLANGUAGE ( ZCODE,ZNAME,ZIDMTRIP,ZPOSITION,ZUSERLANGUAGE) " +
				"VALUES (?,?,?,?,(SELECT ifnull(ZUSERLANGUAGE,0) FROM ZLANGUAGE WHERE ZIDMTRIP = ?))";
	}

}
