/*
 * Mutable holder for one KPI row passed from logKpi to insertKpi.
 */
package jp.co.ralnolor.NttO2oSdk;

class KpiData {
    public String eventTime;
    public String code;
    public int typeId;
    public int subId;
    public String logData;
    public String ppData;
}
