/*
 * A Runnable that stores a MainActivity, a latitude, a longitude and a JSONObject. run passes
 * those three values, in that order, to the activity's
 * _lambda$meetingPoints$101$dz_ahtravel_rafiq_MainActivity.
 */
package dz.ahtravel.rafiq;

import org.json.JSONObject;

public final class MeetingPointTask implements Runnable {
  public final MainActivity activity;
  public final double latitude;
  public final double longitude;
  public final JSONObject data;

  public MeetingPointTask(MainActivity activity, double latitude, double longitude, JSONObject data) {
    this.activity = activity;
    this.latitude = latitude;
    this.longitude = longitude;
    this.data = data;
  }

  @Override
  public final void run() {
    activity._lambda$meetingPoints$101$dz_ahtravel_rafiq_MainActivity(latitude, longitude, data);
  }
}
