package com.dorsator.voipcloud.model;

/**
 * An ad of the dashboard: its type ("Text" or "Image") and its text or image path.
 */
public class Offer {

    private String type;
    private String content;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
