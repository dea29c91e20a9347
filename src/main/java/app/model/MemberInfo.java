/*
 * Fills its public string fields from a JSON response through parse(), which reads a top-level
 * "code" and a nested "result" object. The expiry date is split into separate zero-padded year,
 * month and day parts, and a comma-separated member list is spread over at most three slots.
 */
package app.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.gartador.yuzen.common.method.CommonMethod;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberInfo {

	public String status="";
	public String currentPoint="";
	public String limitDate="";
	public String expirePoint="";
	public String limitYear="";
	public String limitMonth="";
	public String limitDay="";
	public String classId="";
	public String memberCode="";
	public String firstMobileNumber="";
	public String memberText="";
	public String member1="";
	public String member2="";
	public String member3="";

	/**
	 * A missing key or wrong type raises JSONException, which is printed and swallowed; fields
	 * assigned before that point keep their new values and the rest keep their previous ones.
	 */
	public void parse( JSONObject result ) {
		try {
			this.status = result.getString("code");
			JSONObject resultObj = result.getJSONObject("result");
			this.currentPoint = resultObj.getString("current_point");
			if(!resultObj.isNull("limit_date")) {
				this.limitDate 	= resultObj.getString("limit_date");
				Date date 		= CommonMethod.parseDate(this.limitDate,"yyyy-MM-dd");
				// Splitting this output on "/" yields year, month, day and hour; only indexes 0 to
				// 2 are kept, still zero-padded, e.g. "05".
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/HH");
				String cnvDate 	= sdf.format(date);
				String[] year 	= cnvDate.split("/");
				this.limitYear 	= year[0];
				this.limitMonth = year[1];
				this.limitDay 	= year[2];
				this.limitDate	= this.limitYear + "年" + this.limitMonth + "月" + this.limitDay +"日";
			}else{
				this.limitDate="";
			}
			this.expirePoint = resultObj.getString("expire_point");
			if(!resultObj.isNull("class_id")) {
				this.classId = resultObj.getString("class_id");
			}else{
				this.classId = "0";
			}
			
			this.firstMobileNumber = resultObj.getString("first_mobile_number");
			
			this.memberText = resultObj.getString("member_text");
			// The literal text "null" counts as an empty list. Only the first three
			// comma-separated parts are stored; with fewer parts, the remaining slots keep their
			// earlier values.
			if(this.memberText != null && !this.memberText.equals("") && !this.memberText.equals("null")){
				String[] array = this.memberText.split(",");
				for (int i = 0; i < array.length; i++) {
					
					if(array.length == 1){
						this.member1 = array[0];
					}else if(array.length == 2){
						this.member1 = array[0];
						this.member2 = array[1];
					}else if(array.length == 3){
						this.member1 = array[0];
						this.member2 = array[1];
						this.member3 = array[2];
					}else {
						this.member1 = array[0];
						this.member2 = array[1];
						this.member3 = array[2];
					}
				}
			}else{
				this.member1 = "";
				this.member2 = "";
				this.member3 = "";
			}
		} catch ( JSONException e ) {
			e.printStackTrace();
		}
	}

	public String getMember3() {
		return member3;
	}

	public String getClassId() {
		return classId;
	}

	public String getCurrentPoint() {
		return currentPoint;
	}

	public String getFirstMobileNumber() {
		return firstMobileNumber;
	}

	public String getLimitDate() {
		return limitDate;
	}

	public String getMember1() {
		return member1;
	}

	public String getMember2() {
		return member2;
	}
}
