package com.lannolor.deathrace;

import com.lannolor.physics2d.Point2D;

import javax.microedition.lcdui.Graphics;

/** Anything on the street which stops racers by health reduction. */
public interface Obstructive extends Elementary {

    /** Damage by colliding with this object. */
    int DEFAULT_DAMAGE = 10;

    /** Hit event, coming from opponent.
     * @param object owner of the hit-lock */
    public void hit(Destructive object, Point2D xy);

    /** Hit event, coming from obstacles.
     * @param collider obstruct, which has hit this one. */
    public void hit(Obstructive collider);

    /** Indicates damage to the obstruct.
     * @param intensity value of the hit.
     * @param locked whether force event or not. */
    boolean hit(int intensity, boolean locked);

    /**
     * Drawn in separate passes so shadows can go under and effects over other objects.
     */
    void drawShadow(Graphics g);
    void drawLocalFX(Graphics g);
    void drawGlobalFX(Graphics g);

    /** Whether the object is completely destroyed or not. */
    boolean isDestroyed();

    /** Whether the object should be drawn or not. */
    boolean isVisible();

    /**
     * Damage this object deals on collision; DEFAULT_DAMAGE is the shared base value.
     */
    public int getDamage();
}
