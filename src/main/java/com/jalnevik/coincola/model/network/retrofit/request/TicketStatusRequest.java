/*
 * Builds the body that changeTicketSolvedStatus sends, a request object holding only the solved
 * flag.
 */
package com.jalnevik.coincola.model.network.retrofit.request;

public class TicketStatusRequest {

    /**
     * request : {"solved":true}
     */

    public Request request;

    public static class Request {
        /**
         * solved : true
         */

        public boolean solved;

        public Request(boolean solved) {
            this.solved = solved;
        }
    }

    /**
     * Wraps the flag in a new inner Request; passing true gives the shape shown above.
     */
    public static TicketStatusRequest createTicketStatusRequest(boolean solved) {
        TicketStatusRequest ticketStatusRequest = new TicketStatusRequest();
        ticketStatusRequest.request = new Request(solved);
        return ticketStatusRequest;
    }
}
