/*
 * Plain holder for the signed-in user's account details, notification choices and permission
 * flags, all filled through the constructor. userId, login, password, website and rememberMe are
 * public and can be changed directly; the other values are private and have getters only.
 */
package com.belvotix.dylank.zephyrprojectmanager.models;

public class ZephyrSettings  {
    private String userEmail;
    public String userId;
    private String userName;
    private String userDescription;
    private String userAvatar;
    public String login;
    public String password;
    public String website;
    private String siteUrl;
    /**
     * The Boolean flags are stored as given, so they are null whenever the caller passes null.
     */
    private Boolean notifyAll;
    private Boolean notifyTasks;
    private Boolean notifyWeekly;
    private Boolean canZephyr;
    private Boolean isAdmin;
    private Boolean isPro;
    public Boolean rememberMe;



    /**
     * The argument order differs from the field order: userId, website, login, password,
     * rememberMe, then userName before userEmail. Callers must match it, because swapping the name
     * and email strings compiles without error.
     */
    public ZephyrSettings(String userId, String website, String login, String password, Boolean rememberMe, String userName, String userEmail, String userDescription, String userAvatar, Boolean notifyAll, Boolean notifyTasks, Boolean notifyWeekly, Boolean canZephyr, Boolean isAdmin, Boolean isPro, String siteUrl) {
        this.userId = userId;
        this.website = website;
        this.login = login;
        this.password = password;
        this.rememberMe = rememberMe;
        this.userEmail = userEmail;
        this.userName = userName;
        this.userDescription = userDescription;
        this.userAvatar = userAvatar;
        this.notifyAll = notifyAll;
        this.notifyTasks = notifyTasks;
        this.notifyWeekly = notifyWeekly;
        this.canZephyr = canZephyr;
        this.isAdmin = isAdmin;
        this.isPro = isPro;
        this.siteUrl = siteUrl;
    }

    public String getUserId() {
        return userId;
    }

    public String getWebsite() {
        return website;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public Boolean getNotifyAll() {
        return notifyAll;
    }

    public Boolean getNotifyTasks() {
        return notifyTasks;
    }

    public Boolean getNotifyWeekly() {
        return notifyWeekly;
    }

    public Boolean canZephyr() {
        return canZephyr;
    }

    public Boolean isAdmin() {
        return isAdmin;
    }

    /**
     * Returns the boxed flag as it was passed in; CustomFieldSelectFragment unboxes it in an if,
     * so it must not be null there.
     */
    public Boolean isPro() {
        return isPro;
    }

}
