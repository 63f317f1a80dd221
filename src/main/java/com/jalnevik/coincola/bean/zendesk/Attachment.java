/*
 * Describes one file attached to a support message, with URLs, type, size and pixel dimensions. It
 * may hold nested thumbnails of the same type.
 */
package com.jalnevik.coincola.bean.zendesk;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

public class Attachment {


    /**
     * content_type : image/png
     * size : 527934
     * width : 2560
     * height : 1440
     * inline : false
     * deleted : false
     * file_name : image-0.png
     * id : 605622200332
     */

    public String content_url;
    public String mapped_content_url;
    public String content_type;
    /**
     * size is a Long and may be null when absent, while width and height are ints and default to
     * 0.
     */
    public Long size;
    public int width;
    public int height;
    public String file_name;
    public String id;
    public String url;
    @JsonIgnore
    public String filePath;
    public List<Attachment> thumbnails;
}
