package com.lannolor.agave.ui;

/**
 * Only used as a type; the game always draws text with the system Font.
 */
public class GraphicFont {
}
