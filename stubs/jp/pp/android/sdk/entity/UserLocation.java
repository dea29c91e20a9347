// Stand-in for the Profile Passport SDK (jp.pp.android, not public): one learnt location.
package jp.pp.android.sdk.entity;

public class UserLocation {

    public enum UserLocationType { HOME, WORKSCHOOL, POIS }

    private UserLocationType type;
    private Double latitude;
    private Double longitude;
    private Integer visitCount;
    private Integer[] hoursOfDay;
    private WeekDay[] daysOfWeek;

    public UserLocationType getType() { return type; }
    public Double getLatitude() { return latitude; }
    public Double getLongitude() { return longitude; }
    public Integer getVisitCount() { return visitCount; }
    public Integer[] getHoursOfDay() { return hoursOfDay; }
    public WeekDay[] getDaysOfWeek() { return daysOfWeek; }
}
