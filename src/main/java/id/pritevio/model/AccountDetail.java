package id.pritevio.model;

public class AccountDetail {

    private String code;
    private String title;
    private String description;
    private String imageUrl;

    private Boolean active;
    private Boolean verified;
    private Boolean notified;

    private String status;

    public String getCode() {
        return code;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setVerified(Boolean verified) {
        this.verified = verified;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setNotified(Boolean notified) {
        this.notified = notified;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Boolean getActive() {
        return active;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
