/*
 * Extends a comment with display data: a content type, the resolved author object and a single
 * attachment. The factory methods build new text or image comments stamped with the current time.
 * The copy constructor turns a CommentBean into this form.
 */
package com.jalnevik.coincola.bean.zendesk;

import java.util.Date;

public class CommentUIBean extends CommentBean {

    @ContentType
    public String contentType;//消息内容类型

    public UserBean author;//消息创建者
    public Attachment attachment;

    /**
     * Stores the image string in a new Attachment's content_url and marks the comment IMAGE.
     * userBean must be non-null, because its id is read.
     */
    public static CommentUIBean createImageComment(String image, UserBean userBean) {
        CommentUIBean commentUIBean=new CommentUIBean();
        commentUIBean.attachment=new Attachment();
        commentUIBean.attachment.content_url = image;
        commentUIBean.contentType = ContentType.IMAGE;
        commentUIBean.author_id = userBean.id;
        commentUIBean.author = userBean;
        commentUIBean.created_at = new Date();
        return commentUIBean;
    }

    /**
     * Sets body to the text and marks the comment TEXT; userBean must be non-null.
     */
    public static CommentUIBean createTextComment(String text, UserBean userBean) {
        CommentUIBean commentUIBean=new CommentUIBean();
        commentUIBean.body = text;
        commentUIBean.contentType = ContentType.TEXT;
        commentUIBean.author_id = userBean.id;
        commentUIBean.author = userBean;
        commentUIBean.created_at = new Date();
        return commentUIBean;
    }

    public CommentUIBean() {
    }

    /**
     * Copies only the scalar fields. contentType, author, attachment, url, uploads and attachments
     * stay null for the caller to fill.
     */
    public CommentUIBean(CommentBean commentBean) {
        this.id = commentBean.id;
        this.author_id = commentBean.author_id;
        this.request_id = commentBean.request_id;
        this.body = commentBean.body;
        this.html_body = commentBean.html_body;
        this.plain_body = commentBean.plain_body;
        this.author_id = commentBean.author_id;
        this.created_at = commentBean.created_at;
    }

}
