/*
 * A label, value and unit kept as strings and made Parcelable, so a number in value keeps whatever
 * formatting it was set with. The Parcel constructor reads label, value, unit in the same order
 * writeToParcel writes them.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Measurement implements Parcelable {
    public static final Creator<Measurement> CREATOR = new Creator<Measurement>() {
        @Override
        public Measurement createFromParcel(Parcel in) {
            return new Measurement(in);
        }

        @Override
        public Measurement[] newArray(int size) {
            return new Measurement[size];
        }
    };
    private String value;
    private String unit;
    private String label;

    public Measurement() {
    }

    /**
     * Parcel data has no field names, so the reads must match the writes one for one; swapping two
     * reads here would, for example, put the unit into value.
     */
    protected Measurement(Parcel in) {
        label = in.readString();
        value = in.readString();
        unit = in.readString();
    }

    public String getUnit() {
        return unit;
    }

    public String getValue() {
        return value;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(value);
        dest.writeString(unit);
    }
}
