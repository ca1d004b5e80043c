/*
 * Compile-time constants for the version name, version code and LAB flag.
 */
package dz.ahtravel.rafiq;

final class BuildInfo {
  static final String VERSION = "1.3.0";
  static final int CODE = 68;
  static final boolean LAB = false;

  private BuildInfo() {
  }
}
