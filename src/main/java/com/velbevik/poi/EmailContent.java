package com.velbevik.poi;

import com.velbevik.database.Database;
import com.velbevik.tools.GuideUtils;

/**
 * The e-mail a user sends about the selected guide: its name as subject and the links to download
 * the guide (HTML) as body.
 */
public final class EmailContent {

    public String subject;
    public String body;

    public static EmailContent fromDatabase(Database database) {
        EmailContent content = new EmailContent();
        content.subject = GuideQueries.getSelectedGuideName(database);
        content.body = GuideUtils.buildDownloadLinkHtml(database);
        return content;
    }
}
