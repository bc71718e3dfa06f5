import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An item's price is stored as one int and kept as two shorts: a price whose low half is 0x8000 or
 * above comes back whole, by table and index and by id (an items file in the shipped layout, built
 * here and loaded from the class path as the game loads its own).
 */
@RunWith(RobolectricTestRunner.class)
public class ItemPriceTest {

    @Test
    public void aPriceWithItsLowHalfAbove0x7fffComesBackWhole() throws Exception {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream("target/test-classes/ITEMTEST.hy"))) {
            out.writeShort(1); // table 0: one item
            out.writeUTF("金刀");
            out.writeBoolean(false); // no description
            out.writeShort(1); // group
            out.writeShort(0); // phase
            out.writeShort(10); // cost
            out.writeInt(40000); // price
            out.writeBoolean(false); // no code
            out.writeByte(0); // bonuses
            out.writeByte(0); // effects
            for (int table = 1; table < 5; table++) {
                out.writeShort(0);
            }
        }
        Item.load("/ITEMTEST.hy");
        assertEquals(40000, Item.create(0, 0).value);
        assertEquals(40000, Item.getPackedStatById(0));
    }
}
