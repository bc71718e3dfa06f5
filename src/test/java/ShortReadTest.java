import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.solravia.midp.lcdui.Image;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A packed image is read whole from a stream that hands over one byte per read, as streams may:
 * the first tile set of ti.hy decodes as it does from the file read at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class ShortReadTest {

    @Test
    public void anImageReadsWholeFromAStreamGivingOneByteAtATime() throws Exception {
        MenuRun.toTitle("soft1");
        Game.dataStream = new DataInputStream(Game.class.getResourceAsStream("/ti.hy"));
        Image whole = Game.readImage();
        InputStream trickle = new FilterInputStream(Game.class.getResourceAsStream("/ti.hy")) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        Game.dataStream = new DataInputStream(trickle);
        Image image = Game.readImage();
        Game.dataStream = null;

        assertNotNull(image);
        assertEquals(whole.getWidth(), image.getWidth());
        assertEquals(whole.getHeight(), image.getHeight());
    }
}
