/*
 * Mutable holder for profile data. token, remember and name can only be set through this class,
 * while phone, city, province and zip each have a getter and setter. There is no validation.
 */
package id.pritevio.model;

public class Profile {

    private String token;
    /**
     * This is a Boolean wrapper, so it stays null until set.
     */
    private Boolean remember;

    private String name;
    private String phone;
    private String city;
    private String province;
    private String zip;

    public String getPhone() {
        return phone;
    }

    public void setRemember(Boolean remember) {
        this.remember = remember;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getCity() {
        return city;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProvince() {
        return province;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getZip() {
        return zip;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }
}
