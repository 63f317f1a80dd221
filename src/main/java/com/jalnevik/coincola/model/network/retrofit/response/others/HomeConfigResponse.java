/*
 * Carries the home screen configuration as plain public fields filled during deserialization:
 * banner lists for several screens, operation entries, translations, school, report and contact
 * sections, image and label strings, and optional notice and blog lists.
 */
package com.jalnevik.coincola.model.network.retrofit.response.others;

import androidx.annotation.Nullable;

import com.jalnevik.coincola.bean.other.BannerBean;
import com.jalnevik.coincola.bean.other.ColaReportBean;
import com.jalnevik.coincola.bean.other.ColaSchoolBean;
import com.jalnevik.coincola.bean.other.ContactBean;
import com.jalnevik.coincola.bean.other.NoticeBean;
import com.jalnevik.coincola.bean.other.OperationBean;
import com.jalnevik.coincola.bean.other.ViewOperationBean;

import java.util.List;

public class HomeConfigResponse {

    public List<BannerBean> banners;
    public List<BannerBean> giftCardBanners;
    public List<OperationBean> operations;
    public ViewOperationBean translations;
    public ColaSchoolBean school;
    public ColaReportBean report;
    public ContactBean contact;
    public String homeEntranceImage;
    public List<OperationBean> hotGiftCard;
    public List<BannerBean> otcBanners;
    public String hotGiftCardLabel;
    /**
     * Only notices and blogs are marked nullable, so callers should check them for null before
     * iterating; the other fields carry no such annotation.
     */
    @Nullable
    public List<NoticeBean> notices;
    @Nullable
    public List<NoticeBean> blogs;
}
