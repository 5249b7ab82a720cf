package app.kml;

/**
 * One saved location as listed on a card: a row of location_table ("his") or location_favtable
 * ("fav"), built by LocationDatabase.getSortedLocations/getSortedFavourites and the list fragments.
 */
public final class LocationEntry {
    public final int id;
    public final String name;
    public final String url;
    public final String zoom;
    public final String image;
    public final String elevation;
    public final String what3words;
    public final String type;
    public final String address;

    // The same values under the names the card code reads them by
    public final String coords;
    public final String coordinates;
    public final String zoomLevel;
    public final String imagePath;
    public final String distance;
    public final String words;
    public final String place;

    public LocationEntry(int id, String name, String url, String zoom, String image, String elevation,
                         String what3words, String type, String address) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.zoom = zoom;
        this.image = image;
        this.elevation = elevation;
        this.what3words = what3words;
        this.type = type;
        this.address = address;
        this.coords = url;
        this.coordinates = url;
        this.zoomLevel = zoom;
        this.imagePath = image;
        this.distance = elevation;
        this.words = what3words;
        this.place = address;
    }
}
