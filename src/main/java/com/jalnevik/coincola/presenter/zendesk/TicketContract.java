package com.jalnevik.coincola.presenter.zendesk;

import android.content.Context;

import com.jalnevik.coincola.bean.zendesk.CommentUIBean;
import com.jalnevik.coincola.bean.zendesk.CommentUIListBean;
import com.jalnevik.coincola.bean.zendesk.TicketBean;

import java.util.List;

/**
 * The support ticket screens TicketPresenter works for.
 */
public interface TicketContract {

    /**
     * What both ticket screens show: progress and messages.
     */
    interface BaseView {
        Context getContext();

        void showMessage(String message);

        void setLoading(boolean active);
    }

    interface CreateView extends BaseView {
        void onTicketCreated();
    }

    interface DetailsView extends BaseView {
        /**
         * The ticket as the server now has it, e.g. after a comment or once solved.
         */
        void showTicket(TicketBean ticket);

        /**
         * All comments, oldest first.
         */
        void showComments(List<CommentUIBean> comments);

        /**
         * Comments just added from this device.
         */
        void appendComments(CommentUIListBean comments);
    }
}
