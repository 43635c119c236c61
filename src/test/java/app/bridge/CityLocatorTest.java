/*
 * Drives CityLocator.findCityByGrid. A grid locator maps to a province name joined to a city name,
 * null or blank input gives six dashes, and an undecodable locator comes back trimmed as given.
 */
package app.bridge;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CityLocatorTest {
    @Test
    public void findCityByGridGivesProvinceAndCity() {
        assertEquals("河北廊坊", CityLocator.findCityByGrid("OM89"));
        // The six-character form narrows to a subsquare, which can lie nearer a different city
        // than the square's centre.
        assertEquals("河北保定", CityLocator.findCityByGrid("OM89AA"));
    }

    @Test
    public void blankAndUndecodableLocators() {
        assertEquals("------", CityLocator.findCityByGrid(null));
        assertEquals("------", CityLocator.findCityByGrid(" \t"));
        // Surrounding blanks are stripped from the echoed locator.
        assertEquals("ZZ99", CityLocator.findCityByGrid(" ZZ99 "));
        assertEquals("OMX9", CityLocator.findCityByGrid("OMX9"));
        // A locator shorter than four characters is echoed too.
        assertEquals("OM8", CityLocator.findCityByGrid("OM8"));
        // Lower case decodes; a fifth character or a subsquare out of range leaves the square's centre.
        assertEquals("河北廊坊", CityLocator.findCityByGrid(" om89aZ"));
        assertEquals("河北廊坊", CityLocator.findCityByGrid("OM89A"));
    }

    @Test
    public void provinceAndPrefectureNames() {
        assertEquals("北京北京", CityLocator.findCityByGrid("ON80"));
        assertEquals("吉林吉林", CityLocator.findCityByGrid("PN34"));
        assertEquals("内蒙古兴安", CityLocator.findCityByGrid("PN06"));
        assertEquals("吉林延边", CityLocator.findCityByGrid("PN42"));
        // Names the table does not hold, at Beijing's place.
        assertEquals("北京东城", atBeijing("北京市", "东城"));
        // The province's trailing 省 or 市 is dropped, as are the name's 地区 or 自治州, e.g. 青海 with
        // 海东地区 gives 青海海东.
        assertEquals("江苏南京", atBeijing("江苏省", "南京"));
        assertEquals("青海海东", atBeijing("青海", "海东地区"));
        assertEquals("云南某某", atBeijing("云南", "某某自治州"));
    }

    /**
     * Puts a made-up city in entry 0 at that entry's coordinates, looks up ON80, and restores the
     * entry in finally so other tests see the shared table unchanged.
     */
    private static String atBeijing(String province, String name) {
        City beijing = CityLocator.cities.get(0);
        CityLocator.cities.set(0, new City(name, beijing.latitude, beijing.longitude, province));
        try {
            return CityLocator.findCityByGrid("ON80");
        } finally {
            CityLocator.cities.set(0, beijing);
        }
    }
}
