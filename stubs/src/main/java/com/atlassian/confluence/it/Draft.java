package com.atlassian.confluence.it;

/**
 * Replacement of the outside test framework's legacy draft: an unpublished page of a user in a space.
 */
public class Draft {
    private final User creator;
    private final String type;
    private final String title;
    private final String content;
    private final Space space;

    public Draft(User creator, String type, String title, String content, Space space) {
        this.creator = creator;
        this.type = type;
        this.title = title;
        this.content = content;
        this.space = space;
    }

    public User getCreator() {
        return creator;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Space getSpace() {
        return space;
    }
}
