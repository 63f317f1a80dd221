/*
 * Holds separate frequent-sentence beans for the seller side and the buyer side.
 */
package com.jalnevik.coincola.model.network.retrofit.response.otc;

import com.jalnevik.coincola.bean.otc.FrequentSentenceBean;

public class FrequentSentenceResponse {
    public FrequentSentenceBean seller;
    public FrequentSentenceBean buyer;
}
