/*
 * A saved card as Realm stores it: a numeric object id plus brand and last four digits. Trip links
 * to it both as the card it pays by and as its pre-payment card.
 */
package lct.vdispatch.appBase.dtos;

import io.realm.RealmObject;

public class CreditCard extends RealmObject {
    private long objectId;
    private String brand;
    private String last4;

    public long getObjectId() { return objectId; }
    public void setObjectId(long objectId) { this.objectId = objectId; }
    public String getBrand() { return brand; }
    public void setBrand(String brand) { this.brand = brand; }
    public String getLast4() { return last4; }
    public void setLast4(String last4) { this.last4 = last4; }
}
