/*
 * Mutable holder for one payment record, with every value, including price and nominal, kept as an
 * unparsed String. It has a getter and setter for each field except product, which can be set but
 * has no getter in this class. Nothing here checks, formats or validates any value.
 */
package id.pritevio.model;

public class Payment {

    private String invoiceId;
    private String nominal;
    private String provider;
    private String product;

    private String accountNumber;
    private String phone;
    private String price;
    private String date;

    /**
     * Status is free text, and this class defines no allowed set of values.
     */
    private String status;

    public String getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public String getNominal() {
        return nominal;
    }

    public void setNominal(String nominal) {
        this.nominal = nominal;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getPhone() {
        return phone;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getPrice() {
        return price;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDate() {
        return date;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getStatus() {
        return status;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
