/*
 * Checked exception that only carries a message string.
 */
package com.lannolor.deathrace.exception;

public class StageFormatException extends Exception {

	public StageFormatException( String ex ) {
		super( ex );
	}
	
}
