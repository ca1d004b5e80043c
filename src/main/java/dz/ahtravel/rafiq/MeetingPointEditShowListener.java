/*
 * A dialog OnShowListener that holds the AlertDialog, four EditText fields, a string, a spinner
 * and a meeting-point JSONObject. When the dialog appears, it forwards all of them, plus the
 * DialogInterface the platform supplies, to the activity's
 * _lambda$editMeetingPoint$114$dz_ahtravel_rafiq_MainActivity.
 */
package dz.ahtravel.rafiq;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

public final class MeetingPointEditShowListener implements DialogInterface.OnShowListener {
  public final MainActivity activity;
  public final AlertDialog dialog;
  public final EditText firstInput;
  public final EditText secondInput;
  public final EditText thirdInput;
  public final String text;
  public final EditText fourthInput;
  public final Spinner spinner;
  public final JSONObject point;

  public MeetingPointEditShowListener(MainActivity activity, AlertDialog dialog, EditText firstInput, EditText secondInput, EditText thirdInput, String text, EditText fourthInput, Spinner spinner, JSONObject point) {
    this.activity = activity;
    this.dialog = dialog;
    this.firstInput = firstInput;
    this.secondInput = secondInput;
    this.thirdInput = thirdInput;
    this.text = text;
    this.fourthInput = fourthInput;
    this.spinner = spinner;
    this.point = point;
  }

  @Override
  public final void onShow(DialogInterface dialogInterface) {
    // The order matches the constructor, with the string between the third and fourth inputs. Both
    // the stored dialog and the callback's dialogInterface are passed on.
    activity._lambda$editMeetingPoint$114$dz_ahtravel_rafiq_MainActivity(dialog, firstInput, secondInput, thirdInput, text, fourthInput, spinner, point, dialogInterface);
  }
}
