/*
 * Holds one car's text fields, written directly by CarListParser in the same package and read
 * through getters; the inspection date is split anew on each call to datePart.
 */
package app.model;

/**
 * One car of the GNote car list: the card of the my-car screen. The inspection date
 * comes as yyyy-MM-dd and is shown split into year, month and day.
 */
public class CarData {
	/**
	 * Every field starts as "", so a getter returns "" rather than null for a tag the response
	 * lacks.
	 */
	String usersCarId = "";
	String remoteCarId = "";
	String carName = "";
	String carNumber = "";
	String maker = "";
	String firstRegistrationDate = "";
	String inspectionDate = "";
	String userRank = "";

	public String getCarId() { return usersCarId; }
	/** The id the GNote server knows the user's car by (Kotlin reads it as userS_CAR_ID). */
	public String getUserS_CAR_ID() { return usersCarId; }
	public String getRemoteCarId() { return remoteCarId; }
	public String getCarName() { return carName; }
	public String getCarNumber() { return carNumber; }
	public String getMaker() { return maker; }
	public String getFirstRegistrationDate() { return firstRegistrationDate; }
	public String getUserRank() { return userRank; }

	public String getInspectionYear() { return datePart(0); }
	public String getInspectionMonth() { return datePart(1); }
	public String getInspectionDay() { return datePart(2); }

	String datePart(int index) {
		// Only a value with exactly three parts is split: a-b-c gives a, b and c, while "" or a-b
		// gives "" for every part; split drops trailing empty parts, so a-b- also counts as two.
		String[] parts = inspectionDate.split("-");
		return parts.length == 3 ? parts[index] : "";
	}
}
