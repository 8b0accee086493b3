// The places the geocoder stand-in (GeocodeSearch) answers from, shared with the backend
// replacement for its province/city list: a few cities with their province, districts and some
// named places, in AMap (GCJ-02) coordinates. City names end in 市 as AMap gives them; the
// province of a municipality is the city's own name.
package com.amap.api.services.geocoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Answers by linear scan over the fixed list: nearest keeps the closest place by haversine
 * distance, while provinces and cities return distinct names in the order they first appear,
 * cities only for an exactly equal province name (none for an unknown or null one).
 */
public final class PlaceTable {
    public static final class Place {
        public final String province;
        public final String city;
        public final String district;
        public final String name;
        public final String street;
        public final String number;
        public final double latitude;
        public final double longitude;

        private Place(String province, String city, String district, String name, String street, String number,
                      double latitude, double longitude) {
            this.province = province;
            this.city = city;
            this.district = district;
            this.name = name;
            this.street = street;
            this.number = number;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    public static final List<Place> PLACES = Collections.unmodifiableList(Arrays.asList(
            new Place("上海市", "上海市", "黄浦区", "外滩", "中山东一路", "1号", 31.2400, 121.4903),
            new Place("上海市", "上海市", "黄浦区", "人民广场", "人民大道", "200号", 31.2304, 121.4737),
            new Place("上海市", "上海市", "浦东新区", "陆家嘴", "世纪大道", "1号", 31.2397, 121.4998),
            new Place("上海市", "上海市", "徐汇区", "徐家汇", "虹桥路", "1号", 31.1955, 121.4375),
            new Place("北京市", "北京市", "东城区", "天安门", "东长安街", "1号", 39.9087, 116.3975),
            new Place("北京市", "北京市", "东城区", "王府井", "王府井大街", "138号", 39.9140, 116.4103),
            new Place("北京市", "北京市", "海淀区", "中关村", "中关村大街", "27号", 39.9838, 116.3164),
            new Place("北京市", "北京市", "朝阳区", "三里屯", "三里屯路", "19号", 39.9364, 116.4551),
            new Place("广东省", "广州市", "天河区", "天河城", "天河路", "208号", 23.1321, 113.3234),
            new Place("广东省", "广州市", "越秀区", "北京路步行街", "北京路", "1号", 23.1253, 113.2696),
            new Place("广东省", "广州市", "海珠区", "广州塔", "阅江西路", "222号", 23.1065, 113.3245),
            new Place("广东省", "深圳市", "福田区", "市民中心", "福中三路", "1号", 22.5431, 114.0579),
            new Place("广东省", "深圳市", "南山区", "深圳湾公园", "滨海大道", "2号", 22.5158, 113.9487),
            new Place("广东省", "深圳市", "罗湖区", "东门", "解放路", "1号", 22.5485, 114.1207),
            new Place("四川省", "成都市", "锦江区", "春熙路", "春熙路", "1号", 30.6555, 104.0810),
            new Place("四川省", "成都市", "青羊区", "宽窄巷子", "长顺上街", "127号", 30.6633, 104.0555),
            new Place("四川省", "成都市", "武侯区", "武侯祠", "武侯祠大街", "231号", 30.6460, 104.0480),
            new Place("浙江省", "杭州市", "西湖区", "断桥", "北山街", "1号", 30.2590, 120.1519),
            new Place("浙江省", "杭州市", "上城区", "河坊街", "河坊街", "1号", 30.2445, 120.1703)));

    public static final double RANGE_METERS = 30000;

    private static final double EARTH_RADIUS_METERS = 6371008.8;

    private PlaceTable() {
    }

    /** The place nearest to the point (great-circle distance), or null beyond RANGE_METERS. */
    public static Place nearest(double latitude, double longitude) {
        Place best = null;
        double bestDistance = RANGE_METERS;
        for (Place place : PLACES) {
            double distance = distance(latitude, longitude, place.latitude, place.longitude);
            // The bound starts at RANGE_METERS and the test is <=, so a place exactly that far
            // still counts and, at equal distance, the later place in the list wins.
            if (distance <= bestDistance) {
                best = place;
                bestDistance = distance;
            }
        }
        return best;
    }

    public static List<String> provinces() {
        List<String> result = new ArrayList<>();
        for (Place place : PLACES) {
            if (!result.contains(place.province)) {
                result.add(place.province);
            }
        }
        return result;
    }

    public static List<String> cities(String province) {
        List<String> result = new ArrayList<>();
        for (Place place : PLACES) {
            if (place.province.equals(province) && !result.contains(place.city)) {
                result.add(place.city);
            }
        }
        return result;
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
