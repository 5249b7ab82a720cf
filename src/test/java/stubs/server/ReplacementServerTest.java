/*
 * Checks the ReplacementServer's answers through the real API host names. Each test requests one
 * endpoint and compares the reply with the server's own formula methods, with the OpenLocationCode
 * library, or with the requested image size. getJson makes an HTTPS GET with 30-second timeouts,
 * asserts status 200 and parses the UTF-8 body as a JSON object. The class rule serves every test
 * from one server.
 */
package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.openlocationcode.OpenLocationCode;
import com.mapbox.api.directions.v5.MapboxDirections;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The replacement server through the real host names (hosts file + trust store from the build). Robolectric, as for
 * the app: retrofit (in MapboxDirections) finds the android classes on the class path and needs them to work.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplacementServerTest {
    @ClassRule
    public static ReplacementServerRule server = new ReplacementServerRule();

    private static JsonObject getJson(String url) throws Exception {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        // getResponseCode sends the request, so a non-200 status fails here before the body is
        // read.
        assertEquals(200, conn.getResponseCode());
        // try-with-resources closes the stream even when the parse throws.
        try (InputStream in = conn.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @Test
    public void weatherIsComputedFromCoordinatesAndDate() throws Exception {
        JsonObject w = getJson("https://api.openweathermap.org/data/2.5/weather?lat=48.85&lon=2.35&units=metric&appid=k");
        // The expected weather values take the current day of the year in UTC.
        int day = LocalDate.now(ZoneOffset.UTC).getDayOfYear();
        assertEquals("200", w.get("cod").getAsString());
        assertEquals(ReplacementServer.temperature(48.85, 2.35, day), w.getAsJsonObject("main").get("temp").getAsDouble(), 0.01);
        assertEquals(ReplacementServer.windDegrees(48.85, 2.35, day), w.getAsJsonObject("wind").get("deg").getAsInt());
        long[] sun = ReplacementServer.sunriseSunset(48.85, 2.35);
        // sun[0] is the sunrise and sun[1] the sunset, as epoch seconds comparable with the
        // reply's sys fields.
        assertEquals(sun[0], w.getAsJsonObject("sys").get("sunrise").getAsLong());
        assertTrue(sun[1] - sun[0] > 8 * 3600 && sun[1] - sun[0] < 16.5 * 3600); // Paris: 8 h to 16.5 h of day
        // The icon is two digits followed by d for day or n for night.
        assertTrue(w.getAsJsonArray("weather").get(0).getAsJsonObject().get("icon").getAsString().matches("\\d\\d[dn]"));
    }

    @Test
    public void elevationFollowsTheFormula() throws Exception {
        JsonObject e = getJson("https://maps.googleapis.com/maps/api/elevation/json?locations=15.0,0.0&key=k");
        assertEquals("OK", e.get("status").getAsString());
        assertEquals(1900.0, e.getAsJsonArray("results").get(0).getAsJsonObject().get("elevation").getAsDouble(), 1e-6);
    }

    @Test
    public void autocompleteMatchesPlaceFileNearestFirst() throws Exception {
        JsonObject p = getJson("https://maps.googleapis.com/maps/api/place/autocomplete/json?input=Pari&types=(cities)"
                + "&location=33.0,-96.0&radius=50000&sensor=false&key=k");
        assertEquals("OK", p.get("status").getAsString());
        assertEquals(2, p.getAsJsonArray("predictions").size()); // the two Paris cities, not the landmarks
        // Nearest first: the Texas city comes before the one in France for a search centred at
        // 33.0,-96.0.
        assertEquals("Paris, TX, USA", p.getAsJsonArray("predictions").get(0).getAsJsonObject().get("description").getAsString());
    }

    @Test
    public void plusCodeComesFromOpenLocationCode() throws Exception {
        JsonObject c = getJson("https://plus.codes/api?address=48.8584,2.2945&email=IntelloX");
        assertEquals("OK", c.get("status").getAsString());
        // The expected code is OpenLocationCode's default-length encoding of the same point.
        assertEquals(OpenLocationCode.encode(48.8584, 2.2945), c.getAsJsonObject("plus_code").get("global_code").getAsString());
    }

    @Test
    public void directionsThroughTheMapboxClientFollowTheGreatCircle() throws Exception {
        Point origin = Point.fromLngLat(2.3522, 48.8566);
        Point destination = Point.fromLngLat(2.2945, 48.8584);
        // The Mapbox client builds and runs the request synchronously; the test reads the first
        // route from the parsed body.
        DirectionsRoute route = MapboxDirections.builder().accessToken("pk.test").origin(origin).destination(destination)
                .overview("full").steps(true).profile("walking").annotations(List.of("congestion", "duration", "distance"))
                .build().executeCall().body().routes().get(0);
        // The arguments run longitude first, then latitude, the same order as Point.fromLngLat.
        double metres = ReplacementServer.distance(2.3522, 48.8566, 2.2945, 48.8584);
        assertEquals(metres, route.distance(), 0.1);
        // Walking speed is 5 km/h, or 1.389 m/s, so about 4,200 m takes about 3,020 s.
        assertEquals(metres / (5 / 3.6), route.duration(), 0.1);
        // The geometry is a polyline at precision 6, decoded to points.
        List<Point> line = LineString.fromPolyline(route.geometry(), 6).coordinates();
        assertEquals(6, line.size()); // about a point per km over 4.2 km
        // The line must end exactly at the destination.
        assertEquals(destination.latitude(), line.get(line.size() - 1).latitude(), 1e-6);
        assertEquals("depart", route.legs().get(0).steps().get(0).maneuver().type());
    }

    @Test
    public void staticMapIsASolidPngOfTheRequestedSize() throws Exception {
        BufferedImage img = ImageIO.read(new URL("https://maps.googleapis.com/maps/api/staticmap?center=1,2&zoom=15"
                + "&size=300x200&maptype=satellite&scale=2&key=k"));
        // The requested 300×200 at scale 2 gives a 600×400 image.
        assertEquals(600, img.getWidth());
        assertEquals(400, img.getHeight());
        // The alpha byte is masked off, and the bottom-right pixel is compared with the fill
        // colour, since a solid image has one colour everywhere.
        assertEquals(0x3A5F3A, img.getRGB(599, 399) & 0xFFFFFF);
    }
}
