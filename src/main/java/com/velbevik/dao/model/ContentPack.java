package com.velbevik.dao.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.database.ContentLoader;
import com.velbevik.dao.model.base.ContentNode;
import com.velbevik.dao.writer.ParamBinder;

/**
 * One entry of the content index: the rows of one language, the cities they cover and the
 * graphics files they use. A pack is not a row itself; its records are saved one type at a time.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ContentPack extends ContentNode {

	@JsonProperty("language")
	public String language;

	@JsonProperty("timestamp")
	public long timestamp;

	@JsonProperty("cities")
	public City[] cities;

	@JsonProperty("graphics")
	public GraphicFile[] graphics;

	@JsonProperty("languages")
	public LanguageRecord[] languages;

	@JsonProperty("guides")
	public GuideRecord[] guides;

	@JsonProperty("accommodations")
	public AccommodationRecord[] accommodations;

	@JsonProperty("hotel_descriptions")
	public HotelDescriptionRecord[] hotelDescriptions;

	@JsonProperty("nearby_pois")
	public NearbyPoiRecord[] nearbyPois;

	@JsonProperty("sources")
	public SourceRecord[] sources;

	/**
	 * Set by checkRecords when the stored copy is as new as the pack.
	 */
	public boolean upToDate;

	/**
	 * The key of the pack's download record.
	 */
	public final String getFile() {
		return "pack_" + language;
	}

	@Override
	public final void bindValues(ParamBinder stmt, int id, ContentLoader contentLoader) throws Exception {
	}

	@Override
	public final String getInsertSql() {
		return null;
	}
}
