package app.model;

/**
 * One row of the server lock history, as HistoryFragment fills it: street holds the lock name, city
 * the action, country the battery level, state the formatted time and zipCode the formatted
 * duration. A plain holder with no normalisation of empty values.
 */
public class Address {
    private String street;
    private String city;
    private String country;
    private String state;
    private String zipCode;

    public Address() {
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getState() {
        return state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }
}
