import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A tile layer listed for loading while it is already loaded (as switchTheme lists its theme's
 * layer) is not read again: released, its image goes.
 */
@RunWith(RobolectricTestRunner.class)
public class TileLayerTest {

    @Test
    public void listingALoadedLayerTakesNoSecondHoldOnItsImage() throws Exception {
        MenuRun.toMenu("soft2");
        TileLayer.loadSelected(new int[] {35});
        assertNotNull(TileLayer.images[35]);
        TileLayer.loadSelected(new int[] {35});
        TileLayer.releaseIndex(35);
        assertNull(TileLayer.images[35]);
    }
}
