package lct.vdispatch.appBase.busServices.plexsuss;

/**
 * Who a request is made for: sent as headers by PlexsussServiceFactory.
 */
public class Principal {
    public String device_id;
    public String access_token;
    public long user_id;
    public String client_id;
}
