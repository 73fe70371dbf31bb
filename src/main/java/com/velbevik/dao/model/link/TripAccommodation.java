package com.velbevik.dao.model.link;

import com.velbevik.dao.model.AccommodationInfo;
import com.velbevik.dao.model.base.ContentNode;
import com.velbevik.dao.writer.ParamBinder;
import com.velbevik.database.ContentLoader;

/**
 * The link of a travel group to one of its ancillaries (ZGROUPANCILLARY row). The ancillary is
 * found by its id among the stored ZANCILLARY rows, so it is saved before the link.
 */
public class TripAccommodation extends ContentNode {

    public final int groupId;
    public final AccommodationInfo ancillary;

    public TripAccommodation(int groupId, AccommodationInfo ancillary) {
        this.groupId = groupId;
        this.ancillary = ancillary;
    }

    @Override
    public void bindValues(ParamBinder stmt, int parentId, ContentLoader contentLoader) throws Exception {
        stmt.bindInt(1, groupId);
        stmt.bindInt(2, ancillary.id);
    }

    @Override
    public String getInsertSql() {
        return "insert into ZGROUPANCILLARY (ZGROUPID, ZANCILLARYPK)"
                + " select ?1, (select Z_PK from ZANCILLARY where ZIDMTRIP=?2 limit 1)";
    }
}
