/*
 * Mutable holder for one account entry: id, title, description, link, date and three Boolean
 * flags. Only read has a getter; feedback and fromAdmin can be set but not read back through this
 * class.
 */
package id.pritevio.model;

public class AccountDetail {

    private String id;
    private String title;
    private String description;
    private String link;

    /**
     * These flags are Boolean wrappers, so a flag never set stays null, and unboxing getRead()
     * into a boolean would then throw.
     */
    private Boolean read;
    private Boolean feedback;
    private Boolean fromAdmin;

    private String date;

    public String getId() {
        return id;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setFeedback(Boolean feedback) {
        this.feedback = feedback;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setFromAdmin(Boolean fromAdmin) {
        this.fromAdmin = fromAdmin;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public Boolean getRead() {
        return read;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }
}
