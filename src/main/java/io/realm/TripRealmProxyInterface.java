/*
 * Declares the accessor contract for a persisted trip record: each field has a realmGet$ method
 * and a realmSet$ method with the same type, and the setters are listed in the same order as the
 * getters. The fields cover the trip's identity, status, route addresses and coordinates, timing,
 * payment and prepayment details, and links to credit cards and drivers. A field declared with a
 * boxed type (Long, Integer, Double, Boolean) can read back as null, while a primitive field
 * always has a value, so callers must null-check only the boxed ones.
 */
package io.realm;

import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.dtos.Driver;

/**
 * Each accessor is addressed by its realmGet$ or realmSet$ name, so renaming a field means
 * renaming both of its methods here.
 */
public interface TripRealmProxyInterface {
    /**
     * Boxed Long, so a trip without a recorded server time returns null rather than zero.
     */
    public Long realmGet$serverTime();
    public long realmGet$objectId();
    public String realmGet$id();
    public int realmGet$app_Version();
    public long realmGet$userId();
    /**
     * Integer, unlike the primitive status below, so an unset vehicle type reads as null while
     * status defaults to 0.
     */
    public Integer realmGet$vehicleTypeId();
    public int realmGet$status();
    public String realmGet$paymentMethod();
    /**
     * Returns a linked CreditCard object rather than an id; a separate object-id Long and
     * last-four string are stored alongside it.
     */
    public CreditCard realmGet$creditCard();
    public Double realmGet$rate();
    public Double realmGet$price();
    public Double realmGet$estimatePrice();
    public double realmGet$app_PayAmountWithFee();
    public double realmGet$app_PayFee();
    public double realmGet$app_PayFeePercent();
    public String realmGet$app_PayByCC_Last4();
    public String realmGet$app_PayCurrencySymbol();
    public String realmGet$app_PaymentID();
    /**
     * Primitive boolean, so "not yet paid" and "never set" both read as false.
     */
    public boolean realmGet$app_PayDone();
    public Long realmGet$app_PayByCC_ObjectID();
    public String realmGet$fromAddress();
    public String realmGet$toAddress();
    public String realmGet$fromAddressEdited();
    public String realmGet$toAddressEdited();
    public Double realmGet$fromLat();
    public Double realmGet$fromLon();
    public Double realmGet$toLat();
    public Double realmGet$toLon();
    public Long realmGet$createdAt();
    public Long realmGet$departureAt();
    /**
     * Boxed Boolean gives three states: true, false or null when unknown.
     */
    public Boolean realmGet$cancelable();
    public String realmGet$comment();
    public String realmGet$paidCC_Last4();
    public String realmGet$app_PrePaymentID();
    public double realmGet$app_PrePaymentAmount();
    public Long realmGet$app_PrePaymentCC_ObjectID();
    public String realmGet$app_PrePaymentCC_Last4();
    public CreditCard realmGet$app_PrePaymentCreditCard();
    /**
     * To-many link: the trip holds a list of Driver objects, separate from the single current and
     * previous driver links below.
     */
    public RealmList<Driver> realmGet$drivers();
    public double realmGet$app_PrePaymentFeePercent();
    public String realmGet$paidCC_Brand();
    public String realmGet$app_PayByCC_Brand();
    public Double realmGet$paidAmount();
    public Double realmGet$paidFee();
    public Double realmGet$paidFeePercent();
    public Long realmGet$callNo();
    /**
     * Single Driver links; the previous driver is kept as its own field rather than derived from
     * the drivers list.
     */
    public Driver realmGet$currentDriver();
    public Driver realmGet$previousDriver();
    /**
     * Setters start here and mirror the getters one to one, with the same parameter type as each
     * getter's return type.
     */
    public void realmSet$serverTime(Long value);
    public void realmSet$objectId(long value);
    public void realmSet$id(String value);
    public void realmSet$app_Version(int value);
    public void realmSet$userId(long value);
    public void realmSet$vehicleTypeId(Integer value);
    public void realmSet$status(int value);
    public void realmSet$paymentMethod(String value);
    public void realmSet$creditCard(CreditCard value);
    public void realmSet$rate(Double value);
    public void realmSet$price(Double value);
    public void realmSet$estimatePrice(Double value);
    public void realmSet$app_PayAmountWithFee(double value);
    public void realmSet$app_PayFee(double value);
    public void realmSet$app_PayFeePercent(double value);
    public void realmSet$app_PayByCC_Last4(String value);
    public void realmSet$app_PayCurrencySymbol(String value);
    public void realmSet$app_PaymentID(String value);
    public void realmSet$app_PayDone(boolean value);
    public void realmSet$app_PayByCC_ObjectID(Long value);
    public void realmSet$fromAddress(String value);
    public void realmSet$toAddress(String value);
    public void realmSet$fromAddressEdited(String value);
    public void realmSet$toAddressEdited(String value);
    public void realmSet$fromLat(Double value);
    public void realmSet$fromLon(Double value);
    public void realmSet$toLat(Double value);
    public void realmSet$toLon(Double value);
    public void realmSet$createdAt(Long value);
    public void realmSet$departureAt(Long value);
    public void realmSet$cancelable(Boolean value);
    public void realmSet$comment(String value);
    public void realmSet$paidCC_Last4(String value);
    public void realmSet$app_PrePaymentID(String value);
    public void realmSet$app_PrePaymentAmount(double value);
    public void realmSet$app_PrePaymentCC_ObjectID(Long value);
    public void realmSet$app_PrePaymentCC_Last4(String value);
    public void realmSet$app_PrePaymentCreditCard(CreditCard value);
    /**
     * Replaces the whole driver list rather than adding to it.
     */
    public void realmSet$drivers(RealmList<Driver> value);
    public void realmSet$app_PrePaymentFeePercent(double value);
    public void realmSet$paidCC_Brand(String value);
    public void realmSet$app_PayByCC_Brand(String value);
    public void realmSet$paidAmount(Double value);
    public void realmSet$paidFee(Double value);
    public void realmSet$paidFeePercent(Double value);
    public void realmSet$callNo(Long value);
    public void realmSet$currentDriver(Driver value);
    public void realmSet$previousDriver(Driver value);
}
