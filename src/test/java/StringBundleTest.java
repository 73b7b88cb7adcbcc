/*
 * Tests StringBundle against the test bundle file: placeholders for the given keys are filled,
 * unknown names and an unclosed placeholder stay as written, and a missing file makes loadBundle
 * return false.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StringBundleTest {

    @Test
    public void fillsTheGivenKeysAndLeavesUnknownNamesAndUnclosedPlaceholders() throws Exception {
        StringBundle bundle = new StringBundle();
        assertTrue(bundle.loadBundle(null, "/text/test.bin"));
        String[] strs = bundle.getFormattedStrings("test", new String[] {"a"}, new String[] {"1"});
        assertArrayEquals(Arrays.toString(strs), new String[] {"v1x", "${nope}", "open ${a"}, strs);
    }

    @Test
    public void aMissingBundleGivesFalse() throws Exception {
        assertFalse(new StringBundle().loadBundle(null, "/text/xx.bin"));
    }
}
