/*
 * Plain holder for one transfer row, filled from the server's history JSON by transactionFragment
 * and listed through TransactionAdapter; all five fields are strings.
 */
package com.dorsator.voipcloud.model;

/**
 * One balance transfer between two accounts.
 */
public class Transaction {

    private String source;
    private String destination;
    /**
     * Kept as the text the server sent, so it must be parsed before any formatting or sums.
     */
    private String amount;
    private String date;
    private String remarks;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
