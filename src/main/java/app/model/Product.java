package app.model;

/**
 * One lock operation kept in the "historyarray" preference (Gson JSON) until it is uploaded. The
 * generic field names carry the operation data listed on each field.
 */
public class Product {
    /** Lock id */
    private String brand;
    /** Lock name */
    private String model;
    /** Serial number of the user who operated the lock */
    private String color;
    /** Operation time, as written by AppUtils.createServerDateFormat() */
    private String size;
    /** Action reported for the operation, or "Unsuccessful" */
    private String material;
    /** Lock status after the operation */
    private String imageUrl;
    /** Latitude recorded with the operation */
    private String weight;
    /** Longitude recorded with the operation */
    private String dimensions;
    /** Scanned QR codes */
    private String origin;
    /** Reason typed by the user */
    private String warranty;
    /** A pre-operation photo was taken */
    private boolean inStock;
    /** A post-operation photo was taken */
    private boolean onSale;
    /** Server URL the record belongs to */
    private String label;
    /** Operation log */
    private String log;
    /** Battery level */
    private String barcode;
    /** Upload id of the photos */
    private String tags;
    /** Saved while offline */
    private boolean fragile;
    /** Start time zone */
    private String coupon;
    /** Error code */
    private String keyword;
    /** Request id */
    private String description;
    /** The lock was already in the requested state */
    private boolean taxable;
    private boolean giftable;
    private boolean digital;
    private boolean refundable;
    /** Site id */
    private String shipping;
    /** An extra pre-operation photo was taken */
    private boolean preorder;
    /** The first extra post-operation photo was taken */
    private boolean limited;
    /** The second extra post-operation photo was taken */
    private boolean sponsored;
    /** Workflow of the lock */
    private String specs;
    /** Vehicle type of the lock */
    private String options;
    /** Operation code */
    private String bundle;
    /** Lock counter */
    private String manufacturer;
    /** Power level */
    private String packaging;
    /** Voltage */
    private String edition;
    /** Reading A of the operation reply */
    private String version;
    /** Reading B of the operation reply */
    private String review;
    /** Reading C of the operation reply */
    private String rating;
    /** The record was already sent */
    private boolean published;
    /** Hardware version */
    private String supplier;
    /** Software version */
    private String category;
    /** Protocol version */
    private String subcategory;
    /** Firmware update result: "1" updated, "0" not updated, empty when none ran */
    private String query;

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public String getColor() {
        return color;
    }

    /**
     * The operation time set with setSize(); it keys the photo file names of the operation.
     */
    public String getSize() {
        return size;
    }

    public String getMaterial() {
        return material;
    }

    public boolean isInStock() {
        return inStock;
    }

    public boolean isOnSale() {
        return onSale;
    }

    public String getLabel() {
        return label;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getTags() {
        return tags;
    }

    public boolean isLimited() {
        return limited;
    }

    public boolean isSponsored() {
        return sponsored;
    }

    public String getSpecs() {
        return specs;
    }

    public String getOptions() {
        return options;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public void setDimensions(String dimensions) {
        this.dimensions = dimensions;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setWarranty(String warranty) {
        this.warranty = warranty;
    }

    public void setInStock(boolean inStock) {
        this.inStock = inStock;
    }

    public void setOnSale(boolean onSale) {
        this.onSale = onSale;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setFragile(boolean fragile) {
        this.fragile = fragile;
    }

    public void setCoupon(String coupon) {
        this.coupon = coupon;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTaxable(boolean taxable) {
        this.taxable = taxable;
    }

    public void setGiftable(boolean giftable) {
        this.giftable = giftable;
    }

    public void setDigital(boolean digital) {
        this.digital = digital;
    }

    public void setRefundable(boolean refundable) {
        this.refundable = refundable;
    }

    public void setShipping(String shipping) {
        this.shipping = shipping;
    }

    public void setPreorder(boolean preorder) {
        this.preorder = preorder;
    }

    public void setLimited(boolean limited) {
        this.limited = limited;
    }

    public void setSponsored(boolean sponsored) {
        this.sponsored = sponsored;
    }

    public void setSpecs(String specs) {
        this.specs = specs;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public void setBundle(String bundle) {
        this.bundle = bundle;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setPackaging(String packaging) {
        this.packaging = packaging;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setSubcategory(String subcategory) {
        this.subcategory = subcategory;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
