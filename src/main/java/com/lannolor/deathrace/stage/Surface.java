/*
 * Ground types and how each changes the driving values passed to contact. One shared instance
 * exists per type, handed out by getSurface, and getObjectType maps stage tile ids to a pair of
 * ints. Both getObjectType and contact fill and return arrays that are reused on every call, so
 * callers must read the values before calling again.
 */
package com.lannolor.deathrace.stage;

import com.lannolor.deathrace.Affecting;

/**
 * Represents the stage surface.
 */
public class Surface implements Affecting {

  // Surface types
  public static final int TYPE_TRANSPARENT = 0;
  public static final int TYPE_ROAD = 1;
  public static final int TYPE_GRASS = 2;
  public static final int TYPE_SAND = 3;
  public static final int TYPE_SNOW = 4;
      
  /**
   * TYPE_DEFAULT has its own instance, while TYPE_TRANSPARENT maps to no surface at all.
   */
  public static final int TYPE_DEFAULT = -1;

  private static final Surface SURFACE_DEFAULT = new Surface(TYPE_DEFAULT);
  private static final Surface SURFACE_ROAD = new Surface(TYPE_ROAD);
  private static final Surface SURFACE_GRASS = new Surface(TYPE_GRASS);
  private static final Surface SURFACE_SAND = new Surface(TYPE_SAND);
  private static final Surface SURFACE_SNOW = new Surface(TYPE_SNOW);

  private int _friction;
  private int _speed;
  /**
   * Result buffer for contact(), shared by every caller of the same instance.
   */
  private final int params[] = new int[4];

  private int _type;
  /**
   * Static result buffer for getObjectType, shared by all callers.
   */
  private static final int data[] = new int[2];

  private Surface(int type) {
    _type = type;
    init(type);
  }

  // maps a stage resource id to a surface type
  public static int[] getObjectType(byte id) {
    // Fills {type, second value}: road ids give {TYPE_ROAD, 0}, while grass, sand and snow ids
    // repeat their type in both slots, so id 35 yields {2, 2}; unknown ids throw
    // IllegalArgumentException.
    switch (id) {
      case 1:
      case 2:
      case 3:
      case 5:
      case 6:
      case 7:
      case 8:
        data[0] = TYPE_ROAD;
        data[1] = 0;
        break;
      case 51:
      case 52:
      case 53:
      case 55:
      case 56:
      case 57:
      case 58:
        data[0] = TYPE_ROAD;
        data[1] = 0;
        break;
      case 79:
      case 80:
      case 81:
      case 83:
      case 84:
      case 85:
      case 86:
        data[0] = TYPE_ROAD;
        data[1] = 0;
        break;
      case 35:
        data[0] = TYPE_GRASS;
        data[1] = TYPE_GRASS;
        break;
      case 78:
        data[0] = TYPE_SAND;
        data[1] = TYPE_SAND;
        break;
      case 96:
        data[0] = TYPE_SNOW;
        data[1] = TYPE_SNOW;
        break;
      default:
        throw new IllegalArgumentException("Surface: no resid for id=" + id);
    }
    return data;
  }

  /**
   * Only road gets a maximum speed (8) and friction (1); every other type keeps 0 for both.
   */
  private void init(int type) {
    switch (type) {
      case TYPE_ROAD:
        _speed = 8;
        _friction = 1;
        break;
    }
  }

  /**
   * Returns the shared instance; TYPE_TRANSPARENT returns null, which callers must check, and any
   * other unlisted type throws.
   */
  public static Surface getSurface(int type) {
    Surface surface;
    switch (type) {
      case TYPE_DEFAULT:
        surface = SURFACE_DEFAULT;
        break;
      case TYPE_TRANSPARENT:
        surface = null;
        break;
      case TYPE_ROAD:
        surface = SURFACE_ROAD;
        break;
      case TYPE_GRASS:
        surface = SURFACE_GRASS;
        break;
      case TYPE_SAND:
        surface = SURFACE_SAND;
        break;
      case TYPE_SNOW:
        surface = SURFACE_SNOW;
        break;
      default:
        throw new IllegalArgumentException("getSurface: type not supported");
    }
    return surface;
  }

  //------------------------- Affecting -------------------------------
  public int[] contact(int speed, int accel, int friction, int handling) {
    // Road and TYPE_DEFAULT pass the four inputs through unchanged; grass, sand and snow cut speed
    // to four fifths with integer division, so 50 becomes 40 and 7 becomes 5.
    params[0] = speed;
    params[1] = accel;
    params[2] = friction;
    params[3] = handling;

    switch (_type) {
      case TYPE_ROAD:
        break;
      case TYPE_GRASS:
        params[0] = speed * 4 / 5;
        params[2] = accel * 14 / 10;
        break;
      case TYPE_SAND:
        params[0] = speed * 4 / 5;
        params[2] = accel * 14 / 10;
        break;
      case TYPE_SNOW:
        params[0] = speed * 4 / 5;
        params[2] = accel * 14 / 10;
        break;
    }
    return params;
  }

  //---------------------------- Surface -----------------------------
  public int getType() {
    return _type;
  }

  public int getMaxSpeed() {
    return _speed;
  }

  public int getFriction() {
    return _friction;
  }

  @Override
  public String toString() {
    String name;
    switch (_type) {
      case TYPE_ROAD:
        name = "road";
        break;
      case TYPE_GRASS:
        name = "grass";
        break;
      case TYPE_SAND:
        name = "sand";
        break;
      case TYPE_SNOW:
        name = "snow";
        break;
      // Any other type, TYPE_DEFAULT included, is reported as "other".
      default:
        name = "other";
    }
    return name;
  }

}
