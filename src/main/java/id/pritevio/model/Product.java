/*
 * Mutable holder for a record with id, amount, payment method, date and status. Every field is a
 * String with a plain getter and setter, and nothing is parsed or checked here.
 */
package id.pritevio.model;

public class Product {

    private String id;
    /**
     * amount is kept as text, so any arithmetic must parse it first.
     */
    private String amount;
    private String paymentMethod;
    private String date;
    private String status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
