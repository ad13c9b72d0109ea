/*
 * Duct cross-section shapes labelled through toString; UHHAirFlow.calcVolumeFlow switches on them
 * to pick an area formula.
 */
package com.alrevel;

public enum UHHDuctType {
	RECTANGLE (UHHStrings.ducttypes_rec),
	CIRCLE    (UHHStrings.ducttypes_circle),
	OVAL      (UHHStrings.ducttypes_oval);
	
	UHHDuctType(String id) {
		_id = id;
	}
	
	@Override
	public String toString() {
		return _id;
	}
	
	private String _id;
}
