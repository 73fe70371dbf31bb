package com.velbevik.dao.model.schedule;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.model.base.ContentNode;
import com.velbevik.dao.writer.ParamBinder;
import com.velbevik.database.ContentLoader;

/**
 * One contextual notification of a voyage as sent by the server (voyage contextual_notifications):
 * stored as the link of the voyage to the scheduled notification (ZSCHEDULENOTIFICATIONRELATION).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduleRelationRecord extends ContentNode {

    /** zidmtrip of the scheduled notification. */
    @JsonProperty("id")
    public int scheduleNotificationId;
    @JsonProperty("updated_at")
    public long updated_at;
    @JsonIgnore
    public int userId;
    @JsonIgnore
    public int voyageId;

    @Override
    public void bindValues(ParamBinder stmt, int parentId, ContentLoader contentLoader) throws Exception {
        stmt.bindInt(1, voyageId);
        stmt.bindInt(2, scheduleNotificationId);
    }

    @Override
    public String getInsertSql() {
        return "insert into ZSCHEDULENOTIFICATIONRELATION (ZVOYAGEID, ZSCHEDULENOTIFICATION) select ?1, ?2";
    }
}
