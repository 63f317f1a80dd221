/*
 * Builds the body for creating a support ticket or adding a comment to one, nesting everything
 * under a request object; ZendeskRequestsApi sends it with createTicket and addComments.
 */
package com.jalnevik.coincola.model.network.retrofit.request;

import androidx.annotation.Nullable;

import com.jalnevik.coincola.bean.zendesk.CommentBean;
import com.jalnevik.coincola.bean.zendesk.UserBean;

import java.util.List;

public class TicketRequest {

    /**
     * request : {"comment":{"body":"The smoke is very colorful."},"subject":"My first ticket"}
     */

    public Request request;

    /**
     * Shared by both factories below; each fills a different subset of these fields.
     */
    public static class Request {
        /**
         * comment : {"body":"The smoke is very colorful."}
         * subject : My first ticket
         */

        public boolean solved;
        public CommentBean comment;
        public String subject;
        public UserBean requester;
    }

    /**
     * Sets only the comment body and upload list; subject and requester stay null and solved stays
     * false.
     */
    public static TicketRequest createCommentRequest(String content, @Nullable List<String> uploadList) {
        TicketRequest ticketRequest = new TicketRequest();

        Request request = new Request();
        CommentBean commentBean = new CommentBean();
        commentBean.body = content;
        // The upload list is stored as given and may be null.
        commentBean.uploads = uploadList;
        request.comment = commentBean;
        ticketRequest.request = request;

        return ticketRequest;
    }

    /**
     * Fills subject, comment and requester, using userContact as both the requester's email and
     * name.
     */
    public static TicketRequest createRequest(String ticketTitle, String content, String userContact, @Nullable List<String> uploadList) {
        TicketRequest ticketRequest = new TicketRequest();

        Request request = new Request();
        CommentBean commentBean = new CommentBean();
        commentBean.body = (content);
        commentBean.uploads = uploadList;
        request.comment = commentBean;
        request.subject = (ticketTitle);

        UserBean requester = new UserBean();
        requester.email = (userContact);
        requester.name = (userContact);
        request.requester = (requester);

        ticketRequest.request = request;
        return ticketRequest;
    }
}
