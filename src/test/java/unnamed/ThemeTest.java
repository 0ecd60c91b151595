/*
 * Checks the Theme registry: a sheet created from a parent id falls back to the parent's values,
 * and lookups by unknown or negative id fall back. Each test first resets the registries so ids
 * left by other tests cannot match.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ThemeTest {

  @Test
  public void sheetCreatedFromAnotherKeepsTheValuesItDoesNotSet() {
    Theme.reset();
    ColorSet.reset();
    ColorSet frame = ColorSet.create(3, "frame");
    Theme base = Theme.create(7, -1);
    base.setValue(4, 0x112233);
    base.setValue(5, 0x445566);
    // Value 25 holds the id of ColorSet 3, so the sheet's frame resolves to that set through its
    // parent.
    base.setValue(25, 3);
    Theme sheet = Theme.create(8, 7);
    sheet.setValue(5, 0xABCDEF);

    assertEquals(0x112233, sheet.getColor(4));
    assertEquals(0xABCDEF, sheet.getColor(5));
    assertEquals(0x445566, base.getColor(5));
    assertSame(frame, sheet.frame);
    assertNull(sheet.normalSkin);
    assertSame(sheet, Theme.get(8, null));
  }

  @Test
  public void unknownOrNegativeIdFallsBack() {
    Theme.reset();
    Theme other = Theme.create(1, -1);
    assertSame(other, Theme.get(-1, other));
    assertSame(other, Theme.get(42, other));
    // With no fallback given, an unknown id resolves to defaultTheme.
    assertSame(Theme.defaultTheme, Theme.get(42, null));
  }
}
