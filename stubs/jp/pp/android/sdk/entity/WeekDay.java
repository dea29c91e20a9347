// Stand-in for the Profile Passport SDK (jp.pp.android, not public): days of the week.
package jp.pp.android.sdk.entity;

public enum WeekDay { SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY }
