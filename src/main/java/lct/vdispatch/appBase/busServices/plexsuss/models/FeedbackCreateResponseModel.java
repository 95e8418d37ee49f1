/*
 * Feedback answer; only the result code is read.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class FeedbackCreateResponseModel extends BaseResponseModel {
}
