/*
 * Parses car list responses in steps the caller runs in order. parseResult fills the pending list
 * and result code through the shared ElementHandler, creating a CarData per car tag and writing
 * each following value into the newest one. refresh copies the pending cars into the shown list
 * only when the code equals "100", and commit then removes cars with an empty users_car_id.
 * clearResult has to come before a new parse, since parsing appends to the pending list.
 */
package app.model;

import java.util.ArrayList;

import parser.ElementHandler;

/**
 * The GNote car list, held by RootActivityImpl as carListStore / mycar_car_info_list:
 * {@code <root><result_code/><car><users_car_id/><car_id/><car_name/><car_number/><maker/>
 * <first_registration_date/><inspection_date/><user_rank/></car>...</root>}. parseResult reads a
 * response into a pending list, refresh takes it over when the result code is "100" and commit
 * drops the cars the user has deleted meanwhile from the shown list.
 */
public class CarListParser extends ElementHandler {
	/**
	 * The shown list is cleared and refilled in place, never replaced, so anyone holding this
	 * reference sees each refresh.
	 */
	public ArrayList<CarData> APP_DATA_MYCAR_LIST = new ArrayList<>();
	public String resultCode;
	ArrayList<CarData> parsed = new ArrayList<>();

	/** A copy of the cars: the car cards keep their own list and refill it from here (MyCarDataFragment.reloadCards). */
	public ArrayList<CarData> getCarList() {
		return new ArrayList<>(APP_DATA_MYCAR_LIST);
	}

	public void clearResult() {
		resultCode = null;
		parsed = new ArrayList<>();
	}

	public void parseResult(String xml) {
		try {
			// Any parse failure is only printed, so a broken response leaves resultCode and the
			// pending list as far as they got, and refresh then decides by whatever code was read.
			parse(xml);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The parsed cars become the list when the server answered "100". */
	public void refresh() {
		// The constant comes first, so a null code, when none was read, gives false instead of
		// throwing; any other text, even "100" with spaces, keeps the old list.
		if ("100".equals(resultCode)) {
			APP_DATA_MYCAR_LIST.clear();
			APP_DATA_MYCAR_LIST.addAll(parsed);
		}
	}

	/** Keeps only the cars that have an id: a card without one can't be opened or deleted. */
	public void commit() {
		ArrayList<CarData> kept = new ArrayList<>();
		for (CarData car : APP_DATA_MYCAR_LIST) {
			if (!car.usersCarId.isEmpty()) kept.add(car);
		}
		APP_DATA_MYCAR_LIST.clear();
		APP_DATA_MYCAR_LIST.addAll(kept);
	}

	@Override
	protected void onStartTag(String name) {
		if (name.equals("car")) parsed.add(new CarData());
	}

	@Override
	protected void onText(String parent, String name, String value) {
		// result_code counts only directly under root; a tag of that name inside a car matches no
		// case below and is ignored.
		if (parent.equals("root") && name.equals("result_code")) {
			resultCode = value;
			return;
		}
		// Values outside a car, or before the first car tag, are dropped.
		if (!parent.equals("car") || parsed.isEmpty()) return;
		CarData car = parsed.get(parsed.size() - 1);
		switch (name) {
			case "users_car_id": car.usersCarId = value; break;
			case "car_id": car.remoteCarId = value; break;
			case "car_name": car.carName = value; break;
			case "car_number": car.carNumber = value; break;
			case "maker": car.maker = value; break;
			case "first_registration_date": car.firstRegistrationDate = value; break;
			case "inspection_date": car.inspectionDate = value; break;
			case "user_rank": car.userRank = value; break;
		}
	}
}
