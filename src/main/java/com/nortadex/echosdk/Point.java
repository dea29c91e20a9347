/*
 * Mutable 2D point in float coordinates with angle and distance helpers; add, move, mul, subtract
 * and rotate change this point and return it for chaining, and all angles are in degrees.
 */
package com.nortadex.echosdk;

public class Point {
	
	private float x;
	private float y;

	/**
	 * Origin used by angle() and distance().
	 */
	private static Point ORIGINAL = new Point(0, 0);

	// Constructors
	protected Point() {
	}

	protected Point(Point p) {
		this.x = p.x;
		this.y = p.y;
	}
	protected Point(float x, float y) {
		this.x = x;
		this.y = y;
	}
	protected Point(double x, double y) {
		this.x = (float) x;
		this.y = (float) y;
	}

	// Math
	private static float absAngle(float angle) {
		// Maps a negative angle above -360 into the range below 360 by adding one turn.
		if (angle<0) {
			angle += 360;
		}
		return angle;
	}
	/**
	 * atan2 gives the direction from p1 to p2 in (-180, 180].
	 */
	private static float angle(Point p1, Point p2) {
		float x = p2.getX() - p1.getX();
		float y = p2.getY() - p1.getY();
		return (float) (Math.atan2(y, x) * 180 / Math.PI);
	}
	/**
	 * Signed difference folded into [-180, 180). Example: 10 and 350 give -340, and adding 360
	 * gives 20; -90 becomes 270 before subtracting.
	 */
	protected static float diffAngle(float angle1, float angle2) {
		float diff = absAngle(angle1) - absAngle(angle2);
		if (diff>=180) {
			diff -= 360;
		}
		if (diff<-180) {
			diff += 360;
		}
		return diff;
	}
	private static float distance(Point p1, Point p2) {
		float x = p2.getX() - p1.getX();
		float y = p2.getY() - p1.getY();
		return (float) Math.sqrt(x*x+y*y);
	}
	
	protected Point add(Point p) {
		this.x += p.x;
		this.y += p.y;
		return this;
	}
	protected float angle() {
		return angle(ORIGINAL, this);
	}
	protected float distance() {
		return distance(ORIGINAL, this);
	}
	// Getter&Setter
	protected float getX() {
		return x;
	}
	protected float getY() {
		return y;
	}
	// Move, Rotate
	protected Point move(float x, float y) {
		this.x += x;
		this.y += y;
		return this;
	}
	protected Point mul(float m) {
		this.x *= m;
		this.y *= m;
		return this;
	}
	protected Point rotate(float angle, Point center) {
		// equals is not overridden here, so the early skip applies only when center is this same
		// object; a positive angle turns from +x toward +y.
		if (angle!=0 && !this.equals(center)) {
			double radian = (double)angle*Math.PI/180;
			float x = this.x - center.getX();
			float y = this.y - center.getY();
			float a = (float) (x*Math.cos(radian) - y*Math.sin(radian));
			float b = (float) (x*Math.sin(radian) + y*Math.cos(radian));
			this.setX(a+center.getX());
			this.setY(b+center.getY());
		}
		return this;
	}
	protected void setX(float x) {
		this.x = x;
	}
	protected void setY(float y) {
		this.y = y;
	}
	protected Point subtract(Point p) {
		this.x -= p.x;
		this.y -= p.y;
		return this;
	}
}
