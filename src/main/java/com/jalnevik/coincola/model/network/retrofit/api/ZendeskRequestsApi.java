package com.jalnevik.coincola.model.network.retrofit.api;

import com.jalnevik.coincola.bean.zendesk.TicketBean;
import com.jalnevik.coincola.model.network.retrofit.request.TicketRequest;
import com.jalnevik.coincola.model.network.retrofit.request.TicketStatusRequest;
import com.jalnevik.coincola.model.network.retrofit.response.zendesk.CommentsResponse;
import com.jalnevik.coincola.model.network.retrofit.response.zendesk.HotIssueResponse;
import com.jalnevik.coincola.model.network.retrofit.response.zendesk.RequestResponse;
import com.jalnevik.coincola.model.network.retrofit.response.zendesk.RequestsResponse;
import com.jalnevik.coincola.model.network.retrofit.response.zendesk.UploadResponse;

import io.reactivex.Single;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Paths are relative and all but getHotIssues start with w/zendesk/api/v2. addComments and
 * changeTicketSolvedStatus hit the same request path and differ only in body type.
 * getTicketsByStatus has its sort fixed in the path string: updated_at, newest first. Both upload
 * methods carry a fixed Content-Type: application/binary line. uploadsAttachment takes its extra
 * values as a map and returns a plain Call.
 */
public interface ZendeskRequestsApi {
    /**
     * 获取全部的请求列表
     */
    @GET("w/zendesk/api/v2/requests.json")
    Single<RequestsResponse<List<TicketBean>>> getAllRequests();

    /**
     * 查询Ticket的评论
     * 获取特定票的所有评论，包括用户信息
     *
     */
    @GET("w/zendesk/api/v2/requests/{id}/comments.json?include=users")
    Single<CommentsResponse> getComments(@Path("id") String ticketId);

    /**
     * 创建新评论
     *
     */
    @PUT("w/zendesk/api/v2/requests/{id}.json")
    Single<RequestResponse<TicketBean>> addComments(@Path("id") String ticketId, @Body TicketRequest body);

    /**
     * 创建新的票
     * 创建一个票
     *
     */
    @POST("w/zendesk/api/v2/requests.json")
    Single<RequestResponse<TicketBean>> createTicket(@Body TicketRequest body);

    /**
     * 上传文件
     *
     */
    @Headers("Content-Type: application/binary")
    @POST("w/zendesk/api/v2/uploads.json")
    Single<UploadResponse> uploadSingleAttachment(@Query("filename") String fileName, @Body RequestBody body);

    /**
     * 上传文件
     *
     */
    @Headers("Content-Type: application/binary")
    @POST("w/zendesk/api/v2/uploads.json")
    Call<UploadResponse> uploadsAttachment(@QueryMap Map<String, String> dataMap, @Body RequestBody body);

    /**
     * 获取按状态归类的票的列表
     */
    @GET("w/zendesk/api/v2/requests.json?sort_by=updated_at&sort_order=desc")
    Single<RequestsResponse<List<TicketBean>>> getTicketsByStatus(@Query("status") String status, @Query("page") int pageNo, @Query("per_page") int pagerNum);

    /**
     * 更改ticket状态
     *
     */
    @PUT("w/zendesk/api/v2/requests/{id}.json")
    Single<RequestResponse<TicketBean>> changeTicketSolvedStatus(@Path("id") String ticketId, @Body TicketStatusRequest body);

    /**
     * The help center's hot issues in one language (the server's language code): the issue groups,
     * the frequent questions and the help center's link, from the app server itself.
     */
    @GET("w/wrapper/help_center/hot_issues")
    Single<HotIssueResponse> getHotIssues(@Query("lang") String lang);
}
