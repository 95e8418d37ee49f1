/*
 * App update answer: fresh settings and a list of drivers.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import java.util.ArrayList;

public class AppUpdateResponseModel extends BaseResponseModel {
    public SettingsResponse settings;
    public ArrayList<DriverResponse> drivers;
}
