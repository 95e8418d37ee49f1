/*
 * Profile answer, carrying the user as the server now holds it.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class ProfileUpdateResponseModel extends BaseResponseModel {
    public UserResponse user;
}
