package com.jalriro.base.core.dto;

/**
 * The signed-in user as the back-end's sign-in session returns it; sid is sent as the "Sid" header.
 */
public class UserInfo {
    /**
     * All fields stay null until set; nothing here checks them.
     */
    public String sid;
    public String name;
    public String account;
    public String photoUrl;
}
