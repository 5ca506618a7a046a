/*
 * A database row for one track point: xUtils maps each annotated field to a column of the
 * "position" table. It holds the heading, speed, altitude, latitude and longitude, a time string,
 * a tel value and a guid. Each setter stores its argument unchanged, and each getter returns the
 * stored value.
 */
package app.velvora.com.rangecontrol.model;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 巡检轨迹点
 */
@Table(name = "position")
public class Position {
    /**
     * isId marks this as the primary key, and autoGen lets the database assign the value when the
     * row is inserted.
     */
    @Column(name = "id", isId = true, autoGen = true)
    private int id;

    @Column(name = "bearing")
    private float bearing;

    @Column(name = "speed")
    private float speed;

    @Column(name = "altitude")
    private double altitude;

    /**
     * Kept as text rather than a timestamp, so the column holds whatever string the caller
     * formats.
     */
    @Column(name = "time")
    private String time;

    @Column(name = "tel")
    private String tel;

    /**
     * Longitude and latitude are separate double columns, with no pairing or range check applied
     * here.
     */
    @Column(name = "longitude")
    private double longitude;

    @Column(name = "latitude")
    private double latitude;

    @Column(name = "guid")
    private String guid;

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
