package lct.vdispatch.appBase.busServices.plexsuss.models;

/**
 * Base of every response: code 1 means success.
 */
public class BaseResponseModel {
    public int code;
}
