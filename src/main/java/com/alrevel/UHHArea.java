package com.alrevel;

public class UHHArea {

	private UHHArea() {}
	
	
	/**
	 * @param diameter
	 * @return Area of a circle
	 */
	static public float calcAreaCircle(float diameter) {
		// Formula for cross sectional area A = pi * r^2
		return (float) ( (float) Math.PI * Math.pow(diameter/2, 2) );
	}
	
	/**
	 * @param x major width
	 * @param y minor height
	 * @return Area of a oval
	 */
	static public float calcAreaOval(float x, float y) {
		// Formula for cross sectional area A = (pi * y * x) / 4
		return (float) Math.PI * x * y /4;
	}
	
	/**
	 * @param x length
	 * @param y height
	 * @return Area of a rectangle
	 */
	static public float calcAreaRectangle(float x, float y) {
		// Formula for cross sectional area A = w * h
		return x * y;
	}
	

}
