/*
 * Generic wrapper for an accounts list whose element type the caller chooses.
 */
package com.jalnevik.coincola.model.network.retrofit.response.wallet;

import java.util.List;

public class AssetListResponse<T> {
    public List<T> accounts;
}
