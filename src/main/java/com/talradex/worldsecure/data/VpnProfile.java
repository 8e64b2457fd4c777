package com.talradex.worldsecure.data;

/**
 * A VPN profile as the screens show it: the title is the location's name, the author the server,
 * url and summary the user name and password.
 */
public class VpnProfile {
    private String title;
    private String author;
    private Session session;
    private String url;
    private String summary;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
