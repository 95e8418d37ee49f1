/*
 * Local Realm copy of a trip that joins the server's TripResponse fields with payment state kept
 * on the device. Server values are held in storable forms: times as Long epoch millis, drivers as
 * linked Driver objects and cards as linked CreditCard objects. Fields prefixed app_ hold payment
 * and pre-payment details such as amount with fee, fee percent, card object id, last four digits,
 * brand and a done flag. Boxed fields may hold null, while primitive ones can't and start at 0 or
 * false.
 */
package lct.vdispatch.appBase.dtos;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * A trip stored on the device; fields as io.realm.TripRealmProxyInterface names them. objectId is
 * the local key, id the server's.
 */
public class Trip extends RealmObject {
    private Long serverTime;
    private long objectId;
    private String id;
    private int app_Version;
    /**
     * A primitive long, so a trip saved without setUserId holds 0.
     */
    private long userId;
    private Integer vehicleTypeId;
    /**
     * An int code copied from the server trip. It reads 0 until set.
     */
    private int status;
    private String paymentMethod;
    private CreditCard creditCard;
    private Double rate;
    private Double price;
    private Double estimatePrice;
    /**
     * These primitive doubles read 0 until a payment amount is worked out. The boxed paidAmount,
     * paidFee and paidFeePercent instead stay null when unknown.
     */
    private double app_PayAmountWithFee;
    private double app_PayFee;
    private double app_PayFeePercent;
    private String app_PayByCC_Last4;
    private String app_PayCurrencySymbol;
    private String app_PaymentID;
    /**
     * Primitive, so it is false until set.
     */
    private boolean app_PayDone;
    private Long app_PayByCC_ObjectID;
    private String fromAddress;
    private String toAddress;
    private String fromAddressEdited;
    private String toAddressEdited;
    private Double fromLat;
    private Double fromLon;
    private Double toLat;
    private Double toLon;
    /**
     * Epoch millis as Long, with null meaning no time. DateTimeHelper.fromMillisUtc turns a value
     * back into a UTC DateTime and keeps null as null.
     */
    private Long createdAt;
    private Long departureAt;
    /**
     * Boxed, so it can be null. BoolUtils.isTrue reads null as false.
     */
    private Boolean cancelable;
    private String comment;
    private String paidCC_Last4;
    private String app_PrePaymentID;
    private double app_PrePaymentAmount;
    private Long app_PrePaymentCC_ObjectID;
    private String app_PrePaymentCC_Last4;
    private CreditCard app_PrePaymentCreditCard;
    /**
     * A list kept apart from the single links currentDriver and previousDriver, which
     * getCurrentOrPreviousDriver reads.
     */
    private RealmList<Driver> drivers;
    private double app_PrePaymentFeePercent;
    private String paidCC_Brand;
    private String app_PayByCC_Brand;
    private Double paidAmount;
    private Double paidFee;
    private Double paidFeePercent;
    private Long callNo;
    private Driver currentDriver;
    private Driver previousDriver;

    /**
     * The current driver, else the previous one; null when neither is set.
     */
    public Driver getCurrentOrPreviousDriver() {
        return currentDriver != null ? currentDriver : previousDriver;
    }

    public void setServerTime(Long serverTime) { this.serverTime = serverTime; }
    public long getObjectId() { return objectId; }
    public void setObjectId(long objectId) { this.objectId = objectId; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public long getUserId() { return userId; }
    public void setUserId(long userId) { this.userId = userId; }
    public Integer getVehicleTypeId() { return vehicleTypeId; }
    public void setVehicleTypeId(Integer vehicleTypeId) { this.vehicleTypeId = vehicleTypeId; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public String getPaymentMethod() { return paymentMethod; }
    public void setPaymentMethod(String paymentMethod) { this.paymentMethod = paymentMethod; }
    public Double getRate() { return rate; }
    public void setRate(Double rate) { this.rate = rate; }
    public Double getPrice() { return price; }
    public void setPrice(Double price) { this.price = price; }
    public Double getEstimatePrice() { return estimatePrice; }
    public void setEstimatePrice(Double estimatePrice) { this.estimatePrice = estimatePrice; }
    public String getFromAddress() { return fromAddress; }
    public void setFromAddress(String fromAddress) { this.fromAddress = fromAddress; }
    public String getToAddress() { return toAddress; }
    public void setToAddress(String toAddress) { this.toAddress = toAddress; }
    public Double getFromLat() { return fromLat; }
    public void setFromLat(Double fromLat) { this.fromLat = fromLat; }
    public Double getFromLon() { return fromLon; }
    public void setFromLon(Double fromLon) { this.fromLon = fromLon; }
    public Double getToLat() { return toLat; }
    public void setToLat(Double toLat) { this.toLat = toLat; }
    public Double getToLon() { return toLon; }
    public void setToLon(Double toLon) { this.toLon = toLon; }
    public Long getCreatedAt() { return createdAt; }
    public void setCreatedAt(Long createdAt) { this.createdAt = createdAt; }
    public Long getDepartureAt() { return departureAt; }
    public void setDepartureAt(Long departureAt) { this.departureAt = departureAt; }
    /**
     * Returns the boxed value, so unboxing it into a boolean throws NullPointerException when it
     * is null. Pass it to BoolUtils.isTrue instead.
     */
    public Boolean isCancelable() { return cancelable; }
    public void setCancelable(Boolean cancelable) { this.cancelable = cancelable; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public Double getPaidAmount() { return paidAmount; }
    public void setPaidAmount(Double paidAmount) { this.paidAmount = paidAmount; }
    public Long getCallNo() { return callNo; }
    public void setCallNo(Long callNo) { this.callNo = callNo; }
    public Driver getCurrentDriver() { return currentDriver; }
    public void setCurrentDriver(Driver currentDriver) { this.currentDriver = currentDriver; }
    public Driver getPreviousDriver() { return previousDriver; }
    public void setPreviousDriver(Driver previousDriver) { this.previousDriver = previousDriver; }
}
