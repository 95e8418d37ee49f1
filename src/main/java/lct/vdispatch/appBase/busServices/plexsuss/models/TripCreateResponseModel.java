package lct.vdispatch.appBase.busServices.plexsuss.models;

/**
 * The created trip, stored as a trip-details answer.
 */
public class TripCreateResponseModel extends TripDetailsResponseModel {
}
