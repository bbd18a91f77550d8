/*
 * A numbered site with a name, code, note and coordinates, made Parcelable so WorkOrder can carry
 * a list of them. The name and code setters turn the literal text "null" into an empty string; the
 * Parcel constructor and writeToParcel share one field order: index, name, code, latitude,
 * longitude, note.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SiteEntry implements Parcelable {
    public static final Creator<SiteEntry> CREATOR = new Creator<SiteEntry>() {
        @Override
        public SiteEntry createFromParcel(Parcel in) {
            return new SiteEntry(in);
        }

        @Override
        public SiteEntry[] newArray(int size) {
            return new SiteEntry[size];
        }
    };
    private int index;
    private String name;
    private String code;
    private String note;
    private double latitude;
    private double longitude;

    public SiteEntry() {
    }

    /**
     * Parcel data has no field names, so reading, say, latitude before code would misread the
     * bytes that follow.
     */
    private SiteEntry(Parcel in) {
        index = in.readInt();
        name = in.readString();
        code = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        note = in.readString();
    }

    public double getLatitude() {
        return latitude;
    }

    public String getName() {
        return name;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCode() {
        return code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getNote() {
        return note;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        // Only the exact lowercase word "null" is replaced, so "NULL" and a real null pass through
        // and name can still be null.
        this.name = (name != null && name.equals("null")) ? "" : name;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setCode(String code) {
        this.code = (code != null && code.equals("null")) ? "" : code;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(name);
        dest.writeString(code);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(note);
    }
}
