package com.velbevik.dao.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.velbevik.dao.model.base.ContentNode;
import com.velbevik.dao.writer.ParamBinder;
import com.velbevik.database.ContentLoader;

/**
 * One ancillary service (ZANCILLARY row): flights, accommodation, car rental, transfer... with
 * its name, symbol and booking URL (possibly a template with affiliate placeholders). Read from
 * the database by AncillaryQueries or from the group ancillaries sent by the server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccommodationInfo extends ContentNode {

    @JsonProperty("id")
    public int id;
    @JsonProperty("name")
    public String name;
    @JsonProperty("url")
    public String url;
    @JsonProperty("symbol")
    public String symbol;
    @JsonProperty("ancillary_type")
    public String ancillary_type;
    @JsonProperty("affiliate_id")
    public String affiliateId;
    @JsonProperty("affiliate_sub_id")
    public String affiliateSubId;
    @JsonProperty("url_is_template")
    public boolean urlIsTemplate;
    /** Came from the server's group ancillaries, not from the guide content (ZISCUSTOM, removed with the group). */
    public boolean fromServer;
    /** Names and URLs keyed by language code, kept as JSON text. */
    @JsonProperty("translations")
    JsonNode translations;
    @JsonProperty("url_translations")
    JsonNode urlTranslations;

    @Override
    public void bindValues(ParamBinder stmt, int parentId, ContentLoader contentLoader) throws Exception {
        stmt.bindInt(1, id);
        stmt.bindString(2, name);
        stmt.bindString(3, url);
        stmt.bindString(4, symbol);
        stmt.bindString(5, ancillary_type);
        stmt.bindString(6, affiliateId);
        stmt.bindString(7, affiliateSubId);
        stmt.bindInt(8, urlIsTemplate ? 1 : 0);
        stmt.bindString(9, translations == null ? "" : translations.toString());
        stmt.bindString(10, urlTranslations == null ? "" : urlTranslations.toString());
        stmt.bindInt(11, fromServer ? 1 : 0);
    }

    /**
     * After a session is restored (and ContentIndex.prepare has written the queued rows): the
     * importer starts its next batch afresh on the open database.
     */
    public static void initialize(ContentLoader loader) throws Exception {
        loader.reset();
    }

    /** Parameter 1 (ZIDMTRIP) finds the stored row, whose Z_PK is kept for ZGROUPANCILLARY. */
    @Override
    public String getInsertSql() {
        return "insert or replace into ZANCILLARY (Z_PK, ZIDMTRIP, ZNAME, ZURL, ZSYMBOL, ZTYPE, ZAFFILIATE_ID,"
                + " ZAFFILIATE_SUB_ID, ZURLISTEMPLATE, ZTRANSLATIONS, ZURLTRANSLATIONS, ZISCUSTOM)"
                + " select (select Z_PK from ZANCILLARY where ZIDMTRIP=?1 limit 1), ?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11";
    }
}
