/*
 * Tests the search rules of ShopDatabase2 and ShopDatabase against four shops placed north of one
 * reference point. Every test first rebuilds the same table in setUp: four shops that differ in
 * distance, category and demo flag. The tests check that demo shops are left out and the rest come
 * nearest first, and that a shop with several categories matches any of them. They also cover
 * paging by page and size, a word containing a percent sign, and lookup by saved codes. The names
 * helper reads shop names from either record type.
 */
package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.model.OmiseShopRecord;
import app.model.ShopRecord;
import jp.gartador.yuzen.RootActivityImpl;

/** The rules of the shop_db searches that the Omise and Apple Car searches rest on. */
@RunWith(RobolectricTestRunner.class)
public class ShopDatabaseRulesTest {

    /**
     * The reference position. All four shops share its longitude, so distance depends only on the
     * difference in latitude.
     */
    private static final double LAT = 35.6565, LON = 139.6996;
    private RootActivityImpl activity;
    private ShopDatabase2 omise;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(RootActivityImpl.class).get();
        omise = new ShopDatabase2(activity);
        // Latitude differences from the reference: Demo 0.0001, Near 0.0005, Mid 0.0035 and Far
        // 0.0435. Without the demo shop, the nearest-first order is Near, Mid, Far.
        shop(1, "Near Cafe", "NC1", "6", 35.6570, 139.6996, "0");
        shop(2, "Far Cafe", "FC2", "6+2", 35.7000, 139.6996, "0");
        // Mid Salon has an empty demo flag, and the tests expect it to be kept like a shop flagged
        // "0".
        shop(3, "Mid Salon", "MS3", "2", 35.6600, 139.6996, "");
        // Demo Cafe is the nearest shop, so a demo filter that fails would put it first in the
        // results.
        shop(4, "Demo Cafe", "DC4", "6", 35.6566, 139.6996, "1");
    }

    private void shop(int id, String name, String code, String category, double lat, double lon, String demo) {
        OmiseShopRecord s = new OmiseShopRecord();
        s.setId(id);
        s.setShopName(name);
        s.setShopCode(code);
        s.setCategoryId(category);
        s.setLatitude((float) lat);
        s.setLongitude((float) lon);
        s.setDemoApp(demo);
        s.setAppId(1000 + id);
        omise.insertShop(s);
    }

    private static ArrayList<String> names(java.util.List<?> shops) {
        ArrayList<String> names = new ArrayList<>();
        for (Object s : shops) {
            // Anything that is not an OmiseShopRecord is cast to ShopRecord, so a list of any
            // other type throws.
            names.add(s instanceof OmiseShopRecord ? ((OmiseShopRecord) s).getShopName() : ((ShopRecord) s).getShopName());
        }
        return names;
    }

    @Test
    public void demoShopsAreLeftOutAndTheRestComeNearestFirst() {
        omise.loadDemoShops(LAT, LON, null, null);
        assertEquals(Arrays.asList("Near Cafe", "Mid Salon", "Far Cafe"), names(omise.getShops()));
        ShopDatabase appleCar = new ShopDatabase(activity);
        // The second database runs the same query as ShopDatabase2 and is expected to give the
        // same order.
        appleCar.loadNonDemoShops(LAT, LON, null, null);
        assertEquals(Arrays.asList("Near Cafe", "Mid Salon", "Far Cafe"), names(appleCar.getShops()));
    }

    @Test
    public void aShopOfSeveralCategoriesMatchesAnyOfThem() {
        // Category "2" matches Mid Salon ("2") and also Far Cafe ("6+2"), and the results stay
        // nearest first.
        omise.loadDemoShops(LAT, LON, null, "2");
        assertEquals(Arrays.asList("Mid Salon", "Far Cafe"), names(omise.getShops()));
    }

    @Test
    public void pagesAreTakenUpToTheGivenPage() {
        omise.loadDemoShops(LAT, LON, null, null);
        // The count grows with the page: page 1 of size 2 gives 2 shops, and page 2 gives all 3,
        // which is capped at the 3 that are loaded.
        assertEquals(2, omise.takeShops(1, 2).size());
        assertEquals(3, omise.takeShops(2, 2).size());
    }

    @Test
    public void aWordWithAPercentSignFindsNothing() {
        // The percent sign is matched as a plain character, not as a wildcard, so "Cafe%" matches
        // no name.
        omise.loadDemoShops(LAT, LON, "Cafe%", null);
        assertTrue(omise.getShops().isEmpty());
        omise.loadDemoShops(LAT, LON, "Cafe", null);
        // "Cafe" finds Near and Far, but not Demo Cafe, because demo shops are left out.
        assertEquals(Arrays.asList("Near Cafe", "Far Cafe"), names(omise.getShops()));
    }

    @Test
    public void aSavedShopIsFoundAgainByItsCode() {
        // A lookup by code returns shops in the order of the codes given, and it includes the demo
        // shop.
        omise.loadShopsByCodes(new ArrayList<>(Arrays.asList("MS3", "DC4")));
        assertEquals(Arrays.asList("Mid Salon", "Demo Cafe"), names(omise.getShops()));
    }
}
