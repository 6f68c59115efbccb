/*
 * Carries one transaction or product record as fourteen String properties, each read and written
 * through a plain getter and setter pair. Nothing is validated, converted or computed: every field
 * starts as null and keeps whatever text was last set, so callers must parse values such as rate,
 * quantity and total themselves.
 */
package com.dorsator.voipcloud.model;

public class Transaction_item {

    /**
     * Fields have package access, so other classes in the model package can read or write them
     * without going through the accessors.
     */
    String productID;
    String ProductName;
    String ProductMargin;
    String ProductDate;
    /**
     * Rate, quantity and total are independent strings; no method derives the total from rate and
     * quantity, so a caller that changes one must update the others itself.
     */
    String ProductRate;
    String ProductQuantity;
    String ProductConsumer;
    String ProductReseller;
    String Description;
    String ProductCountry;
    String ProductTotal;
    String Username;
    String Password;
    String Type;


    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        // this. is needed only here, because this parameter has the same name as its field; in the
        // other setters the parameter differs from the field in case.
        this.productID = productID;
    }

    public String getProductName() {
        return ProductName;
    }

    public void setProductName(String productName) {
        ProductName = productName;
    }

    public String getProductMargin() {
        return ProductMargin;
    }

    public void setProductMargin(String productMargin) {
        ProductMargin = productMargin;
    }

    public String getProductDate() {
        return ProductDate;
    }

    public void setProductDate(String productDate) {
        ProductDate = productDate;
    }

    public String getProductRate() {
        return ProductRate;
    }

    public void setProductRate(String productRate) {
        ProductRate = productRate;
    }

    public String getProductQuantity() {
        return ProductQuantity;
    }

    public void setProductQuantity(String productQuantity) {
        ProductQuantity = productQuantity;
    }

    public String getProductConsumer() {
        return ProductConsumer;
    }

    public void setProductConsumer(String productConsumer) {
        ProductConsumer = productConsumer;
    }

    public String getProductReseller() {
        return ProductReseller;
    }

    public void setProductReseller(String productReseller) {
        ProductReseller = productReseller;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getProductCountry() {
        return ProductCountry;
    }

    public void setProductCountry(String productCountry) {
        ProductCountry = productCountry;
    }

    public String getProductTotal() {
        return ProductTotal;
    }

    public void setProductTotal(String productTotal) {
        ProductTotal = productTotal;
    }

    public String getUsername() {
        return Username;
    }

    public void setUsername(String username) {
        Username = username;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

}
