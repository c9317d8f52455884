/*
 * Holds a PLZ string together with integer longitude, latitude and GMT values and a Treffer count,
 * all set in the constructor and read through getters.
 */
package de.ellano.pp60pro;

public class PLZCoordinates {
	String PLZ;
	int Longitude;
	int Latitude;
	int GMT;
	int Treffer;
	
	public PLZCoordinates(String PLZ, int Longitude, int Latitude, int GMT, int Treffer) {
		this.PLZ = PLZ;
		this.Longitude = Longitude;
		this.Latitude = Latitude;
		this.GMT = GMT;
		this.Treffer = Treffer;
	}
	
	public String getPLZ() {
		return PLZ;
	}
	
	public int getLongitude() {
		return Longitude;
	}
	
	public int getLatitude() {
		return Latitude;
	}
	
	public int getGMT() {
		return GMT;
	}
	
	public int getTreffer() {
		return Treffer;
	}
}
