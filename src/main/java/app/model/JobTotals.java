/*
 * Mutable holder for a job's numeric totals (weight, volume, cost) next to its text labels; values
 * are stored exactly as given, with no units, rounding or range checks.
 */
package app.model;

public class JobTotals {
    /**
     * The three doubles default to 0.0 until set, so an unset total reads the same as a real zero.
     */
    private double weight;
    private double volume;
    private double cost;
    private String title;
    private String subtitle;
    private String reference;
    private String owner;

    public double getWeight() {
        return weight;
    }

    public double getVolume() {
        return volume;
    }

    public double getCost() {
        return cost;
    }

    public String getTitle() {
        return title;
    }

    public String getReference() {
        return reference;
    }

    public String getOwner() {
        return owner;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
}
