/*
 * A Runnable that captures a MainActivity, a coordinate pair and a JSONObject. run forwards
 * latitude, longitude and data, in that order, to the activity's
 * _lambda$hotel$137$dz_ahtravel_rafiq_MainActivity.
 */
package dz.ahtravel.rafiq;

import org.json.JSONObject;

public final class HotelDetailTask implements Runnable {
  public final MainActivity activity;
  public final double latitude;
  public final double longitude;
  public final JSONObject data;

  public HotelDetailTask(MainActivity activity, double latitude, double longitude, JSONObject data) {
    this.activity = activity;
    this.latitude = latitude;
    this.longitude = longitude;
    this.data = data;
  }

  @Override
  public final void run() {
    activity._lambda$hotel$137$dz_ahtravel_rafiq_MainActivity(latitude, longitude, data);
  }
}
