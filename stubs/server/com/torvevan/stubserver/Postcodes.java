package com.torvevan.stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The stub server's geocoder: a table of real UK postcode districts (outward codes) with
 * approximate centroids, read from the classpath resource postcodes.csv
 * (columns district,area,town,lat,lng).
 */
final class Postcodes {

    record District(String district, String area, String town, double lat, double lng) {
    }

    private final Map<String, District> byDistrict;

    private Postcodes(Map<String, District> byDistrict) {
        this.byDistrict = byDistrict;
    }

    static Postcodes load() {
        InputStream in = StubServer.class.getResourceAsStream("postcodes.csv");
        if (in == null) {
            throw new IllegalStateException("postcodes.csv is not on the classpath next to StubServer");
        }
        Map<String, District> map = new HashMap<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            r.readLine(); // header: district,area,town,lat,lng
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                String[] c = line.split(",");
                if (c.length != 5) {
                    throw new IllegalStateException("Bad postcodes.csv line: " + line);
                }
                District d = new District(c[0].trim().toUpperCase(Locale.ROOT), c[1].trim(), c[2].trim(),
                        Double.parseDouble(c[3].trim()), Double.parseDouble(c[4].trim()));
                map.put(d.district(), d);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Postcodes(map);
    }

    /** Trims, upper-cases and collapses inner white space. */
    static String normalise(String postcode) {
        return postcode.trim().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
    }

    /**
     * The outward code of a normalised postcode: the part before the space; without a space,
     * the text minus its last 3 characters (the inward code) when longer than 4, else all of it.
     */
    static String outwardCode(String postcode) {
        int space = postcode.indexOf(' ');
        if (space >= 0) {
            return postcode.substring(0, space);
        }
        return postcode.length() > 4 ? postcode.substring(0, postcode.length() - 3) : postcode;
    }

    /** The district of a normalised postcode, or null when it is not in the table. */
    District find(String postcode) {
        return byDistrict.get(outwardCode(postcode));
    }
}
