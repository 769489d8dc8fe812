package top.drararen.blackbox.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AmazonFireTVDetectorTest {
    /** The answers are cached for the whole sandbox: leave none to later tests. */
    @After
    public void dropCache() {
        AmazonFireTVDetector.resetCache();
    }

    private static void device(String manufacturer, String brand, String model) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setBrand(brand);
        ShadowBuild.setModel(model);
        // Reset after changing the Build fields; otherwise the detector keeps answering from its
        // cache.
        AmazonFireTVDetector.resetCache();
    }

    @Test
    public void detectsFireTV() {
        device("Amazon", "Amazon", "AFTMM");
        assertTrue(AmazonFireTVDetector.isFireTV());
        assertFalse(AmazonFireTVDetector.isFireTablet());
        assertTrue(AmazonFireTVDetector.isAmazonDevice());
        assertEquals("Fire TV (AFTMM)", AmazonFireTVDetector.getDeviceName());
    }

    @Test
    public void judgesByManufacturerBrandAndModelPrefix() {
        // Case does not matter: AMAZON as manufacturer and a lowercase model still give a Fire
        // Tablet.
        device("AMAZON", "generic", "kftt");
        assertTrue(AmazonFireTVDetector.isFireTablet());
        assertFalse(AmazonFireTVDetector.isFireTV());
        assertEquals("Fire Tablet (kftt)", AmazonFireTVDetector.getDeviceName());

        // The brand alone marks an Amazon device; a model that is neither TV nor tablet gives
        // neither answer.
        device("Foxconn", "amazon", "Echo Show");
        assertTrue(AmazonFireTVDetector.isAmazonDevice());
        assertFalse(AmazonFireTVDetector.isFireTV());
        assertFalse(AmazonFireTVDetector.isFireTablet());
        assertEquals("Amazon Device (Echo Show)", AmazonFireTVDetector.getDeviceName());

        // A Fire TV model counts for nothing unless the manufacturer or the brand is Amazon.
        device("Google", "google", "AFTMM");
        assertFalse(AmazonFireTVDetector.isAmazonDevice());
        assertFalse(AmazonFireTVDetector.isFireTV());
        assertEquals("Unknown (AFTMM)", AmazonFireTVDetector.getDeviceName());
    }

    @Test
    public void answersStayCachedUntilResetCache() {
        device("Amazon", "Amazon", "AFTMM");
        assertTrue(AmazonFireTVDetector.isFireTV());
        // Build changes without resetCache go unseen: every cached answer, the model included,
        // stays.
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setBrand("google");
        ShadowBuild.setModel("Pixel");
        assertTrue(AmazonFireTVDetector.isFireTV());
        assertTrue(AmazonFireTVDetector.isAmazonDevice());
        assertEquals("AFTMM", AmazonFireTVDetector.getDeviceModel());

        AmazonFireTVDetector.resetCache();
        assertFalse(AmazonFireTVDetector.isFireTV());
        assertFalse(AmazonFireTVDetector.isAmazonDevice());
        assertEquals("Pixel", AmazonFireTVDetector.getDeviceModel());
    }
}
