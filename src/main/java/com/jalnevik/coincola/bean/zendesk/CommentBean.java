package com.jalnevik.coincola.bean.zendesk;

import java.util.Date;
import java.util.List;

/**
 * Field names serve directly as JSON keys, so renaming one changes which key fills it.
 */
public class CommentBean {

    /**
     * id : 606935569411
     * type : Comment
     * body : test
     * html_body : <div class="zd-comment" dir="auto">
     * plain_body : test
     */
    public String id;//消息ID
    public String body;//消息内容
    public String html_body;
    public String plain_body;
    public String url;
    public String request_id;//工单号
    public Date created_at;

    public String author_id;//创建消息人员
    public List<String> uploads;
    public List<Attachment> attachments;


}
