/*
 * Immutable named point with latitude and longitude, with value equality and hashing over all
 * three fields; it has the same shape as City but no province.
 */
package app.bridge;

public final class District {
    public final String name;

    public final double latitude;

    public final double longitude;

    public District(String name, double latitude, double longitude) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public final boolean equals(Object obj) {
        // Coordinates are compared with Double.compare, so NaN equals NaN while 0.0 and -0.0 count
        // as different. A null name on the receiver throws.
        if (this != obj) {
            if (!(obj instanceof District)) {
                return false;
            }
            District district = (District) obj;
            if (!this.name.equals(district.name) || Double.compare(this.latitude, district.latitude) != 0 || Double.compare(this.longitude, district.longitude) != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // This is a multiply-by-31 chain over name, latitude and longitude. Because
        // Double.hashCode uses the same bits that Double.compare checks, the hash stays consistent
        // with equals.
        return Double.hashCode(this.longitude) + ((Double.hashCode(this.latitude) + (this.name.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        // For example, this yields "District(name=X, latitude=1.5, longitude=2.0)".
        StringBuilder builder = new StringBuilder("District(name=");
        builder.append(this.name);
        builder.append(", latitude=");
        builder.append(this.latitude);
        builder.append(", longitude=");
        builder.append(this.longitude);
        builder.append(')');
        return builder.toString();
    }
}
