/*
 * Login result with an access token, an action type, validation names and a nested user record;
 * country_code is a string here but an int in UserInfo.
 */
package com.jalnevik.coincola.model.network.retrofit.response.login;

public class LoginResponse {

    public String access_token;
    public String action_type;
    public UserInfo user;
    public String email;
    public String mobile;
    public String country_code;
    public String[] validations;

	public static class UserInfo{
    	public int id;
    	public String name;
    	public boolean can_rename;
    	public int country_code;
    	public String email;
		public String mobile;
	}

}
