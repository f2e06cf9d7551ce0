package com.atlassian.confluence.webdriver.pageobjects.page.content;

/**
 * Replacement of the outside browser framework's editor of a new blog post.
 */
public class CreateBlog extends AbstractEditorPage<CreateBlog, ViewPage> implements EditorPage {
    public CreateBlog() {
        super(ViewPage.class);
    }
}
