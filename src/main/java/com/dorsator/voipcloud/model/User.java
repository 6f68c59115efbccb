package com.dorsator.voipcloud.model;

/**
 * An account under the signed-in one: its name, username and type (its post).
 */
public class User {

    private String name;
    private String username;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
