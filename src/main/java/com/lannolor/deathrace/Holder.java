/*
 * Mutable box around one int, so a value can be changed through a shared reference.
 */
package com.lannolor.deathrace;

public class Holder {

  public int value;

  public Holder(int value) {
    this.value = value;
  }

}
