/*
 * Holds the state of one cab booking form (places, date, time, notes, payment, estimate, vehicle
 * type and a submitted flag) as a Serializable object, so it can travel in a bundle or intent;
 * getDateTime joins the chosen date and time into one instant.
 */
package lct.vdispatch.appBase.models;

import java.io.Serializable;

import lct.vdispatch.appBase.busServices.plexsuss.models.VehicleTypeResponse;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class BookCabSessionData implements Serializable {
  public PlaceInfo fromPlace;
  public PlaceInfo toPlace;
  public LocalTime time;
  public LocalDate date;
  public String notes;
  public PaymentMethodInfo paymentMethod;
  public Double estimatePrice;
  public VehicleTypeResponse vehicleType;
  public boolean bookcab_fragment_submitted;

  public DateTime getDateTime() {
    // Null means no time was chosen; if only one part is set, the other comes from now, so a date
    // alone gives that day at the current time of day.
    if (date == null && time == null) return null;
    final DateTime now = DateTime.now();
    final LocalDate date = this.date == null ? now.toLocalDate() : this.date;
    final LocalTime localTime = this.time == null ? now.toLocalTime() : this.time;
    return date.toDateTime(localTime);
    }
  }
