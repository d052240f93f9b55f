/*
 * Identifies a launcher component by package name and class name, and compares two launchers by
 * value on both names.
 */
package com.elvotia.app.model;

import java.util.Objects;

public class PSLauncher {
  public String packageName;
  public String className;

  public PSLauncher() {

  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof PSLauncher)) {
      return false;
    }

    PSLauncher other = (PSLauncher) obj;
    // Each name compares null-safely: two nulls match, but one null against a string does not, so
    // a launcher with no names equals another with no names.
    boolean packageNameEquals = this.packageName == other.packageName || (this.packageName != null && this.packageName.equals(other.packageName));
    boolean classNameEquals = this.className == other.className || (this.className != null && this.className.equals(other.className));
    return packageNameEquals && classNameEquals;
  }

  /**
   * Built from the same two names as equals, so equal launchers hash alike.
   */
  @Override
  public int hashCode() {
    return Objects.hash(packageName, className);
  }
}
