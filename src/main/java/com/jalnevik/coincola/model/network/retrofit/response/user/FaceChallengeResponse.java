/*
 * Holds the remaining_times count returned for a face challenge.
 */
package com.jalnevik.coincola.model.network.retrofit.response.user;

public class FaceChallengeResponse {
    public int remaining_times;
}
