package com.lannolor.agave;

/**
 * Record-store style persistence of text records.
 */
public interface IData {

	/**
	 * Returns "" when the record was never saved.
	 */
	public String loadAsString(int recordId);

	/**
	 * recordId is the key that loadAsString later reads back.
	 */
	public void save(String data, int recordId);
}
