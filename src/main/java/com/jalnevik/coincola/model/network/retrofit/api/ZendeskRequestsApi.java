package com.jalnevik.coincola.model.network.retrofit.api;

import com.jalnevik.coincola.bean.zendesk.TicketBean;
import com.jalnevik.coincola.model.network.retrofit.request.TicketRequest;
import com.jalnevik.coincola.model.network.retrofit.request.TicketStatusRequest;
import com.jalnevik.coincola.model.network.retrofit.response.zendesk.CommentsResponse;
import com.jalnevik.coincola.model.network.retrofit.response.zendesk.RequestResponse;
import com.jalnevik.coincola.model.network.retrofit.response.zendesk.RequestsResponse;
import com.jalnevik.coincola.model.network.retrofit.response.zendesk.UploadResponse;

import io.reactivex.k0_2;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;

import w7.a_2;
import w7.f_2;
import w7.k_2;
import w7.o_2;
import w7.p_2;
import w7.s_2;
import w7.t_2;
import w7.u_2;

/**
 * Paths are relative and all start with w/zendesk/api/v2. addComments and changeTicketSolvedStatus
 * hit the same request path and differ only in body type. getTicketsByStatus has its sort fixed in
 * the path string: updated_at, newest first. Both upload methods carry a fixed Content-Type:
 * application/binary line. uploadsAttachment takes its extra values as a map and returns a plain
 * Call.
 */
public interface ZendeskRequestsApi {
    /**
     * 获取全部的请求列表
     */
    @f_2("w/zendesk/api/v2/requests.json")
    k0_2<RequestsResponse<List<TicketBean>>> getAllRequests();

    /**
     * 查询Ticket的评论
     * 获取特定票的所有评论，包括用户信息
     *
     */
    @f_2("w/zendesk/api/v2/requests/{id}/comments.json?include=users")
    k0_2<CommentsResponse> getComments(@s_2("id") String ticketId);

    /**
     * 创建新评论
     *
     */
    @p_2("w/zendesk/api/v2/requests/{id}.json")
    k0_2<RequestResponse<TicketBean>> addComments(@s_2("id") String ticketId, @a_2 TicketRequest body);

    /**
     * 创建新的票
     * 创建一个票
     *
     */
    @o_2("w/zendesk/api/v2/requests.json")
    k0_2<RequestResponse<TicketBean>> createTicket(@a_2 TicketRequest body);

    /**
     * 上传文件
     *
     */
    @k_2("Content-Type: application/binary")
    @o_2("w/zendesk/api/v2/uploads.json")
    k0_2<UploadResponse> uploadSingleAttachment(@t_2("filename") String fileName, @a_2 RequestBody body);

    /**
     * 上传文件
     *
     */
    @k_2("Content-Type: application/binary")
    @o_2("w/zendesk/api/v2/uploads.json")
    Call<UploadResponse> uploadsAttachment(@u_2 Map<String, String> dataMap, @a_2 RequestBody body);

    /**
     * 获取按状态归类的票的列表
     */
    @f_2("w/zendesk/api/v2/requests.json?sort_by=updated_at&sort_order=desc")
    k0_2<RequestsResponse<List<TicketBean>>> getTicketsByStatus(@t_2("status") String status, @t_2("page") int pageNo, @t_2("per_page") int pagerNum);

    /**
     * 更改ticket状态
     *
     */
    @p_2("w/zendesk/api/v2/requests/{id}.json")
    k0_2<RequestResponse<TicketBean>> changeTicketSolvedStatus(@s_2("id") String ticketId, @a_2 TicketStatusRequest body);
}
