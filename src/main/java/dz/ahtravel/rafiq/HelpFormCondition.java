/*
 * A BooleanSupplier that stores a MainActivity, a boolean array, an index and three strings.
 * getAsBoolean answers by passing them, in constructor order, to the activity's
 * _lambda$helpForm$165$dz_ahtravel_rafiq_MainActivity and returning that method's result.
 */
package dz.ahtravel.rafiq;

import java.util.function.BooleanSupplier;

public final class HelpFormCondition implements BooleanSupplier {
  public final MainActivity activity;
  public final boolean[] flags;
  public final int index;
  public final String first;
  public final String second;
  public final String third;

  public HelpFormCondition(MainActivity activity, boolean[] flags, int index, String first, String second, String third) {
    this.activity = activity;
    this.flags = flags;
    this.index = index;
    this.first = first;
    this.second = second;
    this.third = third;
  }

  @Override
  public final boolean getAsBoolean() {
    return activity._lambda$helpForm$165$dz_ahtravel_rafiq_MainActivity(flags, index, first, second, third);
  }
}
