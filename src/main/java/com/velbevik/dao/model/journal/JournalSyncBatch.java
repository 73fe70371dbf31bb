package com.velbevik.dao.model.journal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The journals of the user as listed by the journal API.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JournalSyncBatch {

    @JsonProperty("journals")
    public Journal[] journals = new Journal[0];
}
