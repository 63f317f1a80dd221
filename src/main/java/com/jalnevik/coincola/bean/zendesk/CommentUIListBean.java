/*
 * Groups the comments to display with the users they refer to, and keeps the first comment
 * separate.
 */
package com.jalnevik.coincola.bean.zendesk;

import java.util.List;

public class CommentUIListBean {

    public List<CommentUIBean> commentList;

    public List<UserBean> users;

    public CommentBean firstComment;
}
