/*
 * Immutable record of a named place with latitude, longitude and province, with value equality and
 * hashing over all four fields.
 */
package app.bridge;

public final class City {
    public final String name;

    public final double latitude;

    public final double longitude;

    public final String province;

    public City(String name, double latitude, double longitude, String province) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.province = province;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof City)) {
                return false;
            }
            City city = (City) obj;
            if (!this.name.equals(city.name) || Double.compare(this.latitude, city.latitude) != 0 || Double.compare(this.longitude, city.longitude) != 0 || !this.province.equals(city.province)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // This is the usual multiply-by-31 chain over name, latitude, longitude and province, in
        // that order. It agrees with equals because Double.hashCode follows the same rules as
        // Double.compare.
        return this.province.hashCode() + ((((Double.hashCode(this.longitude) + ((Double.hashCode(this.latitude) + (this.name.hashCode() * 31)) * 31)) * 31)));
    }

    @Override
    public final String toString() {
        // For example, this yields "City(name=X, latitude=1.5, longitude=2.0, province=Y)".
        StringBuilder builder = new StringBuilder("City(name=");
        builder.append(this.name);
        builder.append(", latitude=");
        builder.append(this.latitude);
        builder.append(", longitude=");
        builder.append(this.longitude);
        builder.append(", province=");
        builder.append(this.province);
        builder.append(')');
        return builder.toString();
    }
}
