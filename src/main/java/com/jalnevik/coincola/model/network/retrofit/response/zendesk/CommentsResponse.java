/*
 * Deserialized body that holds a list of comments and a list of users, plus the paging fields
 * inherited from ResponseWrapper.
 */
package com.jalnevik.coincola.model.network.retrofit.response.zendesk;

import com.jalnevik.coincola.bean.zendesk.CommentBean;
import com.jalnevik.coincola.bean.zendesk.UserBean;

import java.util.List;

public class CommentsResponse extends ResponseWrapper {
    public List<CommentBean> comments;
    public List<UserBean> users;
}
