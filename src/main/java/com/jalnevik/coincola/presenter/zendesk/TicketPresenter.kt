/*
 * Runs the support ticket screens' requests and reports each result to the view attached at the
 * time. Every request method first sets the view loading and returns at once if no view is
 * attached. A result reaches the view only when it is the matching CreateView or DetailsView. A
 * failure clears loading and shows a string resource. submitTicket keeps attachment upload tokens
 * between attempts, and addComment reuses the users and first comment that loadComments stored.
 * All subscriptions share one CompositeDisposable, which detachView clears.
 */
package com.jalnevik.coincola.presenter.zendesk

import androidx.annotation.StringRes
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.zendesk.CommentBean
import com.jalnevik.coincola.bean.zendesk.CommentUIBean
import com.jalnevik.coincola.bean.zendesk.CommentUIListBean
import com.jalnevik.coincola.bean.zendesk.ContentType
import com.jalnevik.coincola.bean.zendesk.UserBean
import com.jalnevik.coincola.lib.utils.rxjava.RxSchedulers
import com.jalnevik.coincola.model.network.retrofit.request.TicketRequest
import com.jalnevik.coincola.model.network.retrofit.request.TicketStatusRequest
import com.jalnevik.coincola.sdk.SdkHelper
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * The support ticket screens' work on the Zendesk requests API: opening a ticket with its
 * attachments, and a ticket's comments, new comments and marking it solved.
 */
class TicketPresenter @Inject constructor() {

    /**
     * Read again inside every callback, so a view detached mid-request receives nothing.
     */
    private var view: TicketContract.BaseView? = null
    private val disposables = CompositeDisposable()

    /**
     * Attachments a submit uploaded before it failed, by their upload token, so that the retry
     * sends each file once.
     */
    private val uploadTokens = ConcurrentHashMap<File, String>()

    /**
     * The ticket's people and first comment, from the last comments loaded.
     */
    private var users: List<UserBean> = emptyList()
    private var firstComment: CommentBean? = null

    /**
     * Fetched through SdkHelper on each use rather than held.
     */
    private val api get() = SdkHelper.getInstance().zendeskApi

    fun attachView(view: TicketContract.BaseView) {
        this.view = view
    }

    /**
     * Drops the requests still running; nothing reaches the view afterwards.
     */
    fun detachView() {
        disposables.clear()
        view = null
    }

    /**
     * Sends the file's bytes under its own name and keeps only the upload token from the reply,
     * which later requests cite.
     */
    private fun upload(file: File): Single<String> =
        api.uploadSingleAttachment(file.name, file.asRequestBody(BINARY.toMediaType()))
            .map { it.upload.token }

    /**
     * The shared error path for every request. It stops loading and shows the resource's text
     * using the view's context. With no view attached, it does nothing.
     */
    private fun fail(@StringRes message: Int) {
        view?.run {
            setLoading(false)
            showMessage(getContext().getString(message))
        }
    }

    fun submitTicket(subject: String, comment: String, email: String, attachments: List<File>) {
        // setLoading returns Unit, so the elvis returns early only when no view is attached,
        // before anything is uploaded.
        view?.setLoading(true) ?: return
        // The list is copied first. Files are uploaded one at a time, in order, and a token kept
        // from an earlier failed submit is reused. For example, if A uploaded and B then failed,
        // the retry uploads only B. An empty token list goes to the request as null.
        disposables.add(Observable.fromIterable(attachments.toList())
            .concatMapSingle { file ->
                uploadTokens[file]?.let { Single.just(it) } ?: upload(file).doOnSuccess { uploadTokens[file] = it }
            }
            .toList()
            .flatMap { tokens ->
                api.createTicket(TicketRequest.createRequest(subject, comment, email, tokens.ifEmpty { null }))
            }
            .compose(RxSchedulers.applySingleAsync())
            .subscribe({
                // Tokens are forgotten only once the ticket exists, so a failed attempt keeps
                // whatever it uploaded.
                uploadTokens.clear()
                view?.run {
                    // Any attached view has loading cleared, but only a CreateView is told of the
                    // new ticket.
                    setLoading(false)
                    (this as? TicketContract.CreateView)?.onTicketCreated()
                }
            }, { fail(R.string.help_ticket_submit_failed) }))
    }

    /**
     * The file is no longer to be attached: a later submit does not send its earlier upload.
     */
    fun removeAttachment(file: File) {
        uploadTokens.remove(file)
    }

    /**
     * One row per comment's text and one per image it carries, oldest comment first.
     */
    private fun commentRows(comment: CommentBean): List<CommentUIBean> {
        // The author is matched among the users from the last loadComments. It is null when the
        // author is absent or before any load.
        val author = users.firstOrNull { it.id == comment.author_id }
        // A null or empty body gives no text row.
        val text = comment.body?.takeIf { it.isNotEmpty() }?.let {
            CommentUIBean(comment).apply {
                contentType = ContentType.TEXT
                this.author = author
            }
        }
        // Only attachments whose content type starts with "image/" get a row. Attachments with
        // another type or with no type are left out.
        val images = comment.attachments.orEmpty()
            .filter { it.content_type?.startsWith("image/") == true }
            .map { image ->
                CommentUIBean(comment).apply {
                    // Image rows carry no body, so the text does not show twice.
                    body = null
                    contentType = ContentType.IMAGE
                    attachment = image
                    this.author = author
                }
            }
        // The text row comes first, then the images in attachment order. For example, text plus
        // two images gives three rows, and a comment with only a PDF gives none.
        return listOfNotNull(text) + images
    }

    fun loadComments(ticketId: String) {
        view?.setLoading(true) ?: return
        disposables.add(api.getComments(ticketId)
            .compose(RxSchedulers.applySingleAsync())
            .subscribe({ response ->
                users = response.users.orEmpty()
                val comments = response.comments.orEmpty()
                // This is null when the ticket has no comments.
                firstComment = comments.firstOrNull()
                // Comments keep the server's order, and each expands into its rows.
                view?.run {
                    setLoading(false)
                    (this as? TicketContract.DetailsView)?.showComments(comments.flatMap(::commentRows))
                }
            }, { fail(R.string.help_comments_load_failed) }))
    }

    /**
     * Adds the text, the image at attachmentPath, or both, as the ticket's requester.
     */
    fun addComment(ticketId: String, text: String?, attachmentPath: String?) {
        view?.setLoading(true) ?: return
        // Without an attachment path, the comment is sent with no uploads. With one, its single
        // token goes as a one-item list. The next step sends an empty list as null.
        val uploads = attachmentPath?.let { path -> upload(File(path)).map { listOf(it) } } ?: Single.just(emptyList())
        disposables.add(uploads
            .flatMap { tokens -> api.addComments(ticketId, TicketRequest.createCommentRequest(text, tokens.ifEmpty { null })) }
            .compose(RxSchedulers.applySingleAsync())
            .subscribe({ response ->
                val ticket = response.request
                // If the requester is not among the loaded users, a UserBean holding only the
                // requester id is made so the rows still have an author.
                val requester = users.firstOrNull { it.id == ticket.requester_id } ?: UserBean().apply { id = ticket.requester_id }
                val added = CommentUIListBean().apply {
                    // The rows are built from what was sent, not from the response: a text row
                    // when the text is non-empty, then an image row for the path.
                    commentList = listOfNotNull(
                        text?.takeIf { it.isNotEmpty() }?.let { CommentUIBean.createTextComment(it, requester) },
                        attachmentPath?.let { CommentUIBean.createImageComment(it, requester) }
                    )
                    // The users and first comment from the last loadComments travel with the new
                    // rows.
                    users = this@TicketPresenter.users
                    firstComment = this@TicketPresenter.firstComment
                }
                view?.run {
                    setLoading(false)
                    (this as? TicketContract.DetailsView)?.run {
                        // The updated ticket is shown before the new rows are appended.
                        showTicket(ticket)
                        appendComments(added)
                    }
                }
            }, { fail(R.string.help_comment_send_failed) }))
    }

    fun resolveTicket(ticketId: String) {
        view?.setLoading(true) ?: return
        // Always asks for solved status (true). The ticket in the response replaces the one shown.
        disposables.add(api.changeTicketSolvedStatus(ticketId, TicketStatusRequest.createTicketStatusRequest(true))
            .compose(RxSchedulers.applySingleAsync())
            .subscribe({ response ->
                view?.run {
                    setLoading(false)
                    (this as? TicketContract.DetailsView)?.showTicket(response.request)
                }
            }, { fail(R.string.help_ticket_resolve_failed) }))
    }

    private companion object {
        /**
         * The upload endpoint's fixed Content-Type.
         */
        const val BINARY = "application/binary"
    }
}
