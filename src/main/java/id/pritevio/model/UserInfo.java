/*
 * Mutable holder for one record with id, description, debit, credit, closing balance and date, all
 * kept as Strings. id has a setter but no getter here, and no arithmetic ties debit, credit and
 * closing balance together.
 */
package id.pritevio.model;

public class UserInfo {

    private String id;
    private String description;
    private String debit;

    private String credit;

    /**
     * Stored exactly as given, not computed from debit and credit.
     */
    private String closingBalance;
    private String date;

    public String getDescription() {
        return description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDebit() {
        return debit;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCredit() {
        return credit;
    }

    public void setDebit(String debit) {
        this.debit = debit;
    }

    public String getClosingBalance() {
        return closingBalance;
    }

    public void setCredit(String credit) {
        this.credit = credit;
    }

    public String getDate() {
        return date;
    }

    public void setClosingBalance(String closingBalance) {
        this.closingBalance = closingBalance;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
