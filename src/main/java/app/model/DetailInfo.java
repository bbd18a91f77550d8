package app.model;

/**
 * One lock access of the user, built from a "fetch_locks" row and kept as Gson JSON in the
 * "lockarray" preference and in the LOCK_DB extra of a lock operation. Several accessors give the
 * same field under another name; each field says what it holds.
 */
public class DetailInfo {
    /** Lock id ("lock_id"). */
    private String title;
    /** Lock name ("name"); an NFC tag is matched against it. */
    private String subtitle;
    /** Lock serial number ("serial"). */
    private String author;
    /** MAC address of the lock ("mac"); also the key of its whitelist types. */
    private String macAddress;
    /** Lock status ("status"): "Locked" or "Unlocked". */
    private String isbn;
    /** Last access action ("action"): Locked, Unlocked, Checked In, Checked Out or Unsuccessful. */
    private String coverUrl;
    /** Battery level ("battery"): "factory", 0 to 100, or 255 on external power. */
    private String thumbUrl;
    /** Latitude ("geo_lat"), replaced by the phone latitude when an operation starts. */
    private String description;
    /** Longitude ("geo_lng"), replaced by the phone longitude when an operation starts. */
    private String category;
    /** Encrypted user key of the lock ("userkey"), as hex; its bytes 4..11 are also the lock password. */
    private String userKey;
    /** Value of "user_password"; used as the lock address for scanning and connecting. */
    private String publisher;
    /** Whitelist types of the lock's MAC, concatenated (flags such as "defaultPassword", "dontRotate", "bypass", "forceLock", "forceUnlock"). */
    private String whitelistType;
    /** Site id ("site_id") used to filter the list by site. */
    private String language;
    /** Site latitude ("site_lat"). */
    private String phone;
    /** Site longitude ("site_lng"). */
    private String email;
    /** Site radius in metres ("site_rad"). */
    private String website;
    /** Vehicle type of the lock ("lock_vehicle_type"), e.g. "COLLECTION" or "BOTH"; also the zone name given to site resolution. */
    private String tagline;
    /** Site id reported with the operation ("site_id", the picked site, or the site resolved from the phone position; null when none was resolved). */
    private String remark;
    /** Time zone of the access window ("start_timezone"). */
    private String currency;
    /** Start of the access window, Unix seconds ("start"). */
    private String shopName;
    /** End of the access window, Unix seconds ("expiry"). */
    private String shopAddress;
    /** Hardware version ("hardware_version"). */
    private String startDate;
    /** Value of "software_version". */
    private String summary;
    /** Protocol version ("protocol_version"). */
    private String deadline;
    /** Software version read from the lock. */
    private String endDate;
    /** Lock type ("lock_type_id"). */
    private String price;
    /** Request id ("request_id"). */
    private String region;
    /** Task id ("task_id"); the zone id given to site resolution. */
    private String note;
    /** Workflow type ("workflow_type"). */
    private String workflowType;
    /** Account id sent with the geo site request. */
    private String accountId;
    /** Duplicate operations allowed ("duplicate_operation" = "1"). */
    private boolean archived;
    /** Firmware update requested ("firmware_update" = "1"). */
    private boolean selected;
    /** The phone is near the lock's coordinates. */
    private boolean newArrival;
    private boolean busy;
    private boolean pending;
    /** Seen by the last BLE scan, so it is connected to without scanning again. */
    private boolean free;
    /** A pre-operation photo is taken. */
    private boolean available;
    /** A post-operation photo is taken. */
    private boolean featured;
    /** An extra pre-operation photo is taken. */
    private boolean hidden;
    /** The first extra post-operation photo is taken. */
    private boolean pinned;
    /** The second extra post-operation photo is taken. */
    private boolean locked;
    /** A site was resolved from the phone position. */
    private boolean locationResolved;
    /** The row is a key; shown with a blue marker. */
    private boolean key;
    /** The lock is checked out; shown with a red marker among the active keys. */
    private boolean checkedOut;
    /** The lock is an immobiliser: an unlock does not count as checked in. */
    private boolean immobiliser;

    public String getTitle() {
        return title;
    }

    public String getLockId() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getName() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getIsbn() {
        return isbn;
    }

    public String getStatus() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getAccessState() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getBattery() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getLatitude() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPhoneLatitude(String latitude) {
        this.description = latitude;
    }

    public String getCategory() {
        return category;
    }

    public String getLongitude() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setPhoneLongitude(String longitude) {
        this.category = longitude;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getPasswordKey() {
        return userKey;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getWhitelistType() {
        return whitelistType;
    }

    public void setWhitelistType(String whitelistType) {
        this.whitelistType = whitelistType;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getTagline() {
        return tagline;
    }

    public String getZoneName() {
        return tagline;
    }

    public void setTagline(String tagline) {
        this.tagline = tagline;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setResolvedLocation(String resolvedLocation) {
        this.remark = resolvedLocation;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getShopName() {
        return shopName;
    }

    public String getStartTime() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getShopAddress() {
        return shopAddress;
    }

    public String getExpiryTime() {
        return shopAddress;
    }

    public void setShopAddress(String shopAddress) {
        this.shopAddress = shopAddress;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDeadline() {
        return deadline;
    }

    public void setDeadline(String deadline) {
        this.deadline = deadline;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getZoneId() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setWorkflowType(String workflowType) {
        this.workflowType = workflowType;
    }

    public String getAccountId() {
        return accountId;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setNewArrival(boolean newArrival) {
        this.newArrival = newArrival;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocationResolved() {
        return locationResolved;
    }

    public void setLocationResolved(boolean locationResolved) {
        this.locationResolved = locationResolved;
    }

    public boolean isKey() {
        return key;
    }

    public boolean isCheckedOut() {
        return checkedOut;
    }

    public boolean isImmobiliser() {
        return immobiliser;
    }
}
