/*
 * A Runnable that keeps a MainActivity, a latitude, a longitude and a JSONObject. Running it calls
 * the activity's _lambda$hotel$135$dz_ahtravel_rafiq_MainActivity with those three values, in that
 * order.
 */
package dz.ahtravel.rafiq;

import org.json.JSONObject;

public final class HotelListTask implements Runnable {
  public final MainActivity activity;
  public final double latitude;
  public final double longitude;
  public final JSONObject data;

  public HotelListTask(MainActivity activity, double latitude, double longitude, JSONObject data) {
    this.activity = activity;
    this.latitude = latitude;
    this.longitude = longitude;
    this.data = data;
  }

  @Override
  public final void run() {
    activity._lambda$hotel$135$dz_ahtravel_rafiq_MainActivity(latitude, longitude, data);
  }
}
