/*
 * An empty interface: it declares no methods, so implementing it requires nothing.
 */
package com.lannolor.agave.system.sound;

public interface ISoundListener {
}
