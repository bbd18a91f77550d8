/*
 * Plain holder for a street address and two phone numbers, with a getter and setter per field and
 * no checks, so any field stays null until its setter is called.
 */
package app.model;

/**
 * Only the implicit no-argument constructor exists, so an instance is filled field by field
 * through the setters.
 */
public class ContactDetails {
    private String street;
    private String town;
    private String region;
    private String postalCode;
    private String telephone;
    private String mobile;

    public String getMobile() {
        return mobile;
    }

    public String getStreet() {
        return street;
    }

    public String getRegion() {
        return region;
    }

    public String getTown() {
        return town;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }
}
