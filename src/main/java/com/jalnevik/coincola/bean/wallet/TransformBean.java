/*
 * Pairs an asset type string with an IAsset item.
 */
package com.jalnevik.coincola.bean.wallet;

import com.jalnevik.coincola.model.repository.wallet.IAsset;

/**
 * 转换数据模型
 */
public class TransformBean {

    public String assetType;
    public IAsset assetItem;

    public TransformBean(String assetType, IAsset assetItem){
        this.assetType = assetType;
        this.assetItem = assetItem;
    }

    /**
     * Class.cast throws ClassCastException if the item is not a T, and returns null for a null
     * item.
     */
    public <T extends IAsset> T getAssetItem(Class<T> asset){
        return asset.cast(assetItem);
    }
}
