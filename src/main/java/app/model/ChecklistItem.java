/*
 * A checklist entry holding a code, description, title and completion flag that can be passed
 * between Android components as a Parcel. CREATOR rebuilds an item through the private Parcel
 * constructor, which must read fields in the same order writeToParcel writes them: code,
 * description, then completed as one byte.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ChecklistItem implements Parcelable {
    public static final Creator<ChecklistItem> CREATOR = new Creator<ChecklistItem>() {
        @Override
        public ChecklistItem createFromParcel(Parcel in) {
            return new ChecklistItem(in);
        }

        @Override
        public ChecklistItem[] newArray(int size) {
            return new ChecklistItem[size];
        }
    };
    private String code;
    private String description;
    private String title;
    private boolean completed;

    public ChecklistItem() {
    }

    /**
     * Reads in writeToParcel's order; title is not part of the parcel, so an item rebuilt from a
     * Parcel has a null title.
     */
    private ChecklistItem(Parcel in) {
        code = in.readString();
        description = in.readString();
        completed = in.readByte() != 0;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(description);
        // The boolean travels as one byte, 1 for true and 0 for false, which the constructor turns
        // back with != 0.
        dest.writeByte((byte) (completed ? 1 : 0));
    }
}
