/*
 * Stand-in for the app's backend server: express companies, couriers and
 * stations around one city, read from couriers.json beside this class on the classpath, and the
 * ones near a point.
 */
package com.mivabex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Reads companies, couriers and stations once, from a couriers.json resource next to this class;
 * radius_km defaults to 5 when absent. Distance uses the haversine formula on a 6371 km sphere.
 * nearest returns the closest courier of one company, limited to the radius unless anyDistance is
 * set. near keeps only spots within the radius and sorts them nearest first, and matchingPostman
 * builds its reply from that. When a station has no service list of its own, matchingPostman uses
 * its company's list, or an empty array if the company has none.
 */
final class Places {

    static final class Company {
        int id;
        String code;
        String name;
        String phone;
        @SerializedName("mail_prefix")
        String mailPrefix;
        @SerializedName("mail_length")
        int mailLength;
        JsonArray service;
    }

    /** A place on the map: a courier or a station. */
    static class Spot {
        double lat;
        double lng;
    }

    static final class Courier extends Spot {
        int id;
        @SerializedName("company_id")
        int companyId;
        String name;
        String phone;
        @SerializedName("job_num")
        String jobNum;
        int point;
    }

    static final class Station extends Spot {
        String name;
        @SerializedName("company_id")
        int companyId;
        String phone;
        String address;
        JsonArray service;
    }

    final List<Company> companies = new ArrayList<Company>();
    final List<Courier> couriers = new ArrayList<Courier>();
    final List<Station> stations = new ArrayList<Station>();
    private final double radiusKm;

    Places() {
        JsonObject root = load();
        radiusKm = root.has("radius_km") ? root.get("radius_km").getAsDouble() : 5;
        for (JsonElement e : root.getAsJsonArray("companies")) {
            companies.add(Call.GSON.fromJson(e, Company.class));
        }
        for (JsonElement e : root.getAsJsonArray("couriers")) {
            couriers.add(Call.GSON.fromJson(e, Courier.class));
        }
        for (JsonElement e : root.getAsJsonArray("stations")) {
            stations.add(Call.GSON.fromJson(e, Station.class));
        }
        StubServer.log("loaded " + companies.size() + " companies, " + couriers.size() + " couriers, "
                + stations.size() + " stations around " + root.get("city").getAsString());
    }

    private static JsonObject load() {
        try {
            InputStream in = Places.class.getResourceAsStream("couriers.json");
            if (in == null) {
                throw new IllegalStateException("couriers.json not found on the classpath");
            }
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(r).getAsJsonObject();
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("couriers.json unreadable", e);
        }
    }

    Company company(int id) {
        for (Company c : companies) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Nearest courier of a company to a point, within the data's radius unless anyDistance; or null. */
    Courier nearest(int companyId, double lat, double lng, boolean anyDistance) {
        Courier best = null;
        double bestKm = Double.MAX_VALUE;
        for (Courier c : couriers) {
            double d = km(lat, lng, c.lat, c.lng);
            if (c.companyId == companyId && d < bestKm && (anyDistance || d <= radiusKm)) {
                best = c;
                bestKm = d;
            }
        }
        return best;
    }

    static String logoUrl(String base, Company c) {
        return base + "/static/express_icon/" + (c == null ? "sf" : c.code) + ".png";
    }

    static String headUrl(String base, Courier c) {
        return base + "/static/courier/" + c.id + ".png";
    }

    // ---- API ----

    JsonObject listCompany(Call c) {
        JsonArray list = new JsonArray();
        for (Company co : companies) {
            list.add(Call.obj("id", co.id, "name", co.name, "phone", co.phone, "code", co.code,
                    "logo_url", logoUrl(c.base, co)));
        }
        return Call.obj("list", list);
    }

    /** The spots within the radius of (lat, lng), nearest first. */
    private <T extends Spot> List<T> near(List<T> spots, final double lat, final double lng) {
        List<T> near = new ArrayList<T>();
        for (T spot : spots) {
            if (km(lat, lng, spot.lat, spot.lng) <= radiusKm) {
                near.add(spot);
            }
        }
        Collections.sort(near, new Comparator<T>() {
            @Override
            public int compare(T a, T b) {
                return Double.compare(km(lat, lng, a.lat, a.lng), km(lat, lng, b.lat, b.lng));
            }
        });
        return near;
    }

    /** Couriers and stations within the radius of (lat, lng), nearest first. */
    JsonObject matchingPostman(Call c) {
        final double lat = c.dbl("lat");
        final double lng = c.dbl("lng");
        JsonArray list = new JsonArray();
        for (Courier co : near(couriers, lat, lng)) {
            Company company = company(co.companyId);
            list.add(Call.obj("id", co.id, "company_id", co.companyId, "company_name", company == null ? "" : company.name,
                    "name", co.name, "phone", co.phone, "job_num", co.jobNum, "head_img_url", headUrl(c.base, co),
                    "lat", co.lat, "lng", co.lng, "point", co.point,
                    "company_service", company == null || company.service == null ? new JsonArray() : company.service));
        }
        JsonArray station = new JsonArray();
        for (Station s : near(stations, lat, lng)) {
            Company company = company(s.companyId);
            JsonArray service = s.service != null ? s.service
                    : company != null && company.service != null ? company.service : new JsonArray();
            station.add(Call.obj("name", s.name, "logo_url", company != null ? logoUrl(c.base, company)
                            : c.base + "/static/express_icon/station.png",
                    "phone", s.phone, "address", s.address, "lat", s.lat, "lng", s.lng, "service", service));
        }
        return Call.obj("list", list, "station", station);
    }
}
