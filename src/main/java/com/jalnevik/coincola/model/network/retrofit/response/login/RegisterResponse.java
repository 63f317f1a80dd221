/*
 * Flat registration result; unlike LoginResponse, id is a string and the user fields sit at top
 * level.
 */
package com.jalnevik.coincola.model.network.retrofit.response.login;

public class RegisterResponse {

    public boolean can_rename;
    public String access_token;
    public String name;
    public int country_code;
    public String mobile;
    public String email;
    public String id;
}
