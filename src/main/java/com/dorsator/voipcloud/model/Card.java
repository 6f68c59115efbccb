/*
 * Plain data holder for both a card on sale and a card already bought, filled through setters. No
 * field is checked, and every value, price and quantity included, is kept as a string.
 */
package com.dorsator.voipcloud.model;

/**
 * A card of a store, or a bought card with its number (username), password and sale date.
 */
public class Card {

    private String brand_id;
    private String brand_name;
    /**
     * Price and currency are separate strings, so a caller must parse the price before doing any
     * arithmetic with it.
     */
    private String price;
    private String currency;
    /**
     * Also held as text, so any count check must parse it first.
     */
    private String quantity;
    private String description;
    private String logo;
    /**
     * Free text; no set of allowed values is enforced here.
     */
    private String type;
    private String username;
    private String password;
    /**
     * Raw date text; PrintFragment passes a date string through Utilities.Extra.getStructuredDate
     * before showing it.
     */
    private String date;

    public void setBrand_id(String brand_id) {
        this.brand_id = brand_id;
    }

    public String getBrand_name() {
        return brand_name;
    }

    public void setBrand_name(String brand_name) {
        this.brand_name = brand_name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
