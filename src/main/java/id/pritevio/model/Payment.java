package id.pritevio.model;

public class Payment {

    private String invoiceId;
    private String orderId;
    private String method;
    private String bank;

    private String accountNumber;
    private String amount;
    private String fee;
    private String total;

    private String paidAt;

    public String getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getAmount() {
        return amount;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getFee() {
        return fee;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getTotal() {
        return total;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    public String getPaidAt() {
        return paidAt;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public void setPaidAt(String paidAt) {
        this.paidAt = paidAt;
    }
}
