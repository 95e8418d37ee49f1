/*
 * A driver stored in Realm. A Trip links to it as current or previous driver and holds it in its
 * drivers list. It carries contact data, a last known position, and vehicle and company details.
 * Every field is an object type that Realm allows to be null.
 */
package lct.vdispatch.appBase.dtos;

import io.realm.RealmObject;

public class Driver extends RealmObject {
    private String id;
    private String localId;
    private String name;
    private String phone;
    private String avatar;
    /**
     * Boxed Double, so a driver without a known position keeps null instead of 0. Check lat and
     * lon before plotting or measuring distance.
     */
    private Double lat;
    private Double lon;
    private String vehicleName;
    private String vehiclePlate;
    private String companyName;
    private String companyBaseLic;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getLocalId() { return localId; }
    public void setLocalId(String localId) { this.localId = localId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getAvatar() { return avatar; }
    public void setAvatar(String avatar) { this.avatar = avatar; }
    public Double getLat() { return lat; }
    public void setLat(Double lat) { this.lat = lat; }
    public Double getLon() { return lon; }
    public void setLon(Double lon) { this.lon = lon; }
    public String getVehicleName() { return vehicleName; }
    public void setVehicleName(String vehicleName) { this.vehicleName = vehicleName; }
    public String getVehiclePlate() { return vehiclePlate; }
    public void setVehiclePlate(String vehiclePlate) { this.vehiclePlate = vehiclePlate; }
    public String getCompanyName() { return companyName; }
    public void setCompanyName(String companyName) { this.companyName = companyName; }
    public String getCompanyBaseLic() { return companyBaseLic; }
    public void setCompanyBaseLic(String companyBaseLic) { this.companyBaseLic = companyBaseLic; }
}
