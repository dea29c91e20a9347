/*
 * Plain holder for one map marker's id, name, address, label and coordinates, with setters that
 * store values as given.
 */
package app.model;

public class ShopMapMarker {
    private int id = -1;
    private String name = "";
    private String address = "";
    private String label = "";
    /**
     * Coordinates are doubles here, unlike the float coordinates of the shop records, and both
     * start at 0. The id starts at -1 and the strings start empty.
     */
    private double latitude = 0;
    private double longitude = 0;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public String getAddress() {
        return address;
    }

    public String getLabel() {
        return label;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
