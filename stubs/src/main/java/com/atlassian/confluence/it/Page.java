package com.atlassian.confluence.it;

import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.id.ContentId;

/**
 * Replacement of the outside test framework's page: its id, space, title and storage content.
 */
public class Page {
    private long id;
    private final Space space;
    private String title;
    private final String content;
    private long parentId;

    public Page(Space space, String title, String content) {
        this.space = space;
        this.title = title;
        this.content = content;
    }

    public Page(long id, Space space, String title, String content, long parentId) {
        this(space, title, content);
        this.id = id;
        this.parentId = parentId;
    }

    public long getId() {
        return id;
    }

    void setId(long id) {
        this.id = id;
    }

    public Space getSpace() {
        return space;
    }

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public long getParentId() {
        return parentId;
    }

    public ContentId getContentId() {
        return ContentId.of(ContentType.PAGE, id);
    }
}
