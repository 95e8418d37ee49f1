/*
 * The signed-in user with an access token. The phone is split into national number, dial code and
 * region code, the parts that Utils.formatPhoneNumber and Country work with.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class UserResponse {
    public long id;
    public String access_token;
    public String name;
    public String email;
    public String phone_national;
    public String phone_dial_code;
    public String phone_region_code;
    public String avatar;
}
