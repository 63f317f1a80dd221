/*
 * Wraps the module list read from the modules key of a response.
 */
package com.jalnevik.coincola.model.network.retrofit.response.others;

import com.jalnevik.coincola.bean.hybird.ModuleBean;

import java.util.List;

public class UpdateModulesResponse {
    public List<ModuleBean> modules;
}
