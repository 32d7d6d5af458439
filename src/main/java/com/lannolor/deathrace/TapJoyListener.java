package com.lannolor.deathrace;

/**
 * Observer which listen on points changes.
 */
public interface TapJoyListener {
    /**
     * Gets the current point total after a check.
     */
    void notifyPointsChecked(int points);
    /**
     * Gets the amount that was spent.
     */
    void notifyPointsSpent(int points);
}
