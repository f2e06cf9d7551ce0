/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.plugins.createcontent.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A page template as the template editor sends and receives it. JSON: {"id":12,"name":"n"}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PageTemplateForm {

    public long id;
    public String name;
}
