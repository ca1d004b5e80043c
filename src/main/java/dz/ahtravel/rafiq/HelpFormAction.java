/*
 * A Runnable that holds a MainActivity and a set of help-form inputs: a BooleanSupplier condition,
 * a text field, an options array, an index, a spinner and an int array. When run, it hands all of
 * them unchanged to the activity's _lambda$helpForm$166$dz_ahtravel_rafiq_MainActivity.
 */
package dz.ahtravel.rafiq;

import android.widget.EditText;
import android.widget.Spinner;

import java.util.function.BooleanSupplier;

public final class HelpFormAction implements Runnable {
  public final MainActivity activity;
  public final BooleanSupplier condition;
  public final EditText input;
  public final String[] options;
  public final int index;
  public final Spinner spinner;
  /**
   * The array is kept by reference, not copied, so this task and the activity see the same
   * elements.
   */
  public final int[] state;

  public HelpFormAction(MainActivity activity, BooleanSupplier condition, EditText input, String[] options, int index, Spinner spinner, int[] state) {
    this.activity = activity;
    this.condition = condition;
    this.input = input;
    this.options = options;
    this.index = index;
    this.spinner = spinner;
    this.state = state;
  }

  @Override
  public final void run() {
    activity._lambda$helpForm$166$dz_ahtravel_rafiq_MainActivity(condition, input, options, index, spinner, state);
  }
}
