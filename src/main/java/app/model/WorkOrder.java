/*
 * A job record with identifiers, contact fields, status flags and a list of SiteEntry items, made
 * Parcelable so it can be passed between Android components. Most string setters turn the literal
 * text "null" into an empty string. The Parcel constructor reads every parcelled field in exactly
 * the order writeToParcel writes them, ending with the items list.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class WorkOrder implements Parcelable {
    public static final Creator<WorkOrder> CREATOR = new Creator<WorkOrder>() {
        @Override
        public WorkOrder createFromParcel(Parcel in) {
            return new WorkOrder(in);
        }

        @Override
        public WorkOrder[] newArray(int size) {
            return new WorkOrder[size];
        }
    };
    private int orderNumber;
    private int sequence;
    private int count;
    private String date;
    private String category;
    private String status;
    private String location;
    private String contactName;
    private String client;
    private String address;
    private String phone;
    private String email;
    /**
     * Written as a typed list, so each SiteEntry is flattened by its own writeToParcel and rebuilt
     * through SiteEntry.CREATOR.
     */
    private List<SiteEntry> items;
    /**
     * notes is not part of the parcel, so an order rebuilt from a Parcel has null notes.
     */
    private String notes;
    private String remarks;
    private String reference;
    private String summary;
    private boolean urgent;
    private boolean closed;

    public WorkOrder() {
    }

    /**
     * Each read must match the write at the same position; for example, count is read after
     * status, not beside the other two ints, because that is where it is written.
     */
    private WorkOrder(Parcel in) {
        orderNumber = in.readInt();
        sequence = in.readInt();
        date = in.readString();
        category = in.readString();
        status = in.readString();
        count = in.readInt();
        location = in.readString();
        contactName = in.readString();
        client = in.readString();
        address = in.readString();
        phone = in.readString();
        email = in.readString();
        remarks = in.readString();
        reference = in.readString();
        summary = in.readString();
        urgent = in.readByte() != 0;
        closed = in.readByte() != 0;
        // createTypedArrayList builds a new list of SiteEntry, or returns null when the list that
        // writeTypedList wrote was null.
        items = in.createTypedArrayList(SiteEntry.CREATOR);
    }

    public void setUrgent(boolean urgent) {
        this.urgent = urgent;
    }

    public void setAddress(String address) {
        // Only the exact lowercase "null" becomes "", and a real null is kept; category, phone,
        // date, client, email, status, contactName and location follow the same rule.
        this.address = (address != null && address.equals("null")) ? "" : address;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public void setCategory(String category) {
        this.category = (category != null && category.equals("null")) ? "" : category;
    }

    public void setPhone(String phone) {
        this.phone = (phone != null && phone.equals("null")) ? "" : phone;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setDate(String date) {
        this.date = (date != null && date.equals("null")) ? "" : date;
    }

    public void setReference(String reference) {
        // reference, summary and notes are stored as given, without the "null" replacement.
        this.reference = reference;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getClient() {
        return client;
    }

    public String getEmail() {
        return email;
    }

    public String getStatus() {
        return status;
    }

    public String getNotes() {
        return notes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<SiteEntry> getItems() {
        return items;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getContactName() {
        return contactName;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public String getLocation() {
        return location;
    }

    public String getCategory() {
        return category;
    }

    public String getPhone() {
        return phone;
    }

    public String getDate() {
        return date;
    }

    public String getReference() {
        return reference;
    }

    public String getSummary() {
        return summary;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClient(String client) {
        this.client = (client != null && client.equals("null")) ? "" : client;
    }

    public void setEmail(String email) {
        this.email = (email != null && email.equals("null")) ? "" : email;
    }

    public void setStatus(String status) {
        this.status = (status != null && status.equals("null")) ? "" : status;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setItems(List<SiteEntry> items) {
        this.items = items;
    }

    public void setRemarks(String remarks) {
        // This setter compares ignoring case, so "NULL" or "Null" also becomes "".
        this.remarks = (remarks.equalsIgnoreCase("null")) ? "" : remarks;
    }

    public void setContactName(String contactName) {
        this.contactName = (contactName != null && contactName.equals("null")) ? "" : contactName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(orderNumber);
        dest.writeInt(sequence);
        dest.writeString(date);
        dest.writeString(category);
        dest.writeString(status);
        dest.writeInt(count);
        dest.writeString(location);
        dest.writeString(contactName);
        dest.writeString(client);
        dest.writeString(address);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(remarks);
        dest.writeString(reference);
        dest.writeString(summary);
        // Each boolean takes one byte, 1 or 0, which the constructor reads back with != 0.
        dest.writeByte((byte) (urgent ? 1 : 0));
        dest.writeByte((byte) (closed ? 1 : 0));
        // The list is written last, so the constructor must also read it last.
        dest.writeTypedList(items);
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLocation(String location) {
        this.location = (location != null && location.equals("null")) ? "" : location;
    }
}
