/*
 * Holds the list of available popups read from the available_popups key of a response.
 */
package com.jalnevik.coincola.model.network.retrofit.response.others;

import com.jalnevik.coincola.bean.other.AvailablePopupBean;

import java.util.List;

public class AvailablePopupsResponse {
    public List<AvailablePopupBean> available_popups;
}
