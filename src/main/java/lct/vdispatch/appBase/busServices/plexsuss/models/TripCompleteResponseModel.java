package lct.vdispatch.appBase.busServices.plexsuss.models;

/**
 * Carries the completed trip and its drivers, as trip details do.
 */
public class TripCompleteResponseModel extends TripDetailsResponseModel {
}
