/*
 * Checks how cascade styles turn a GeoJSON object's tags into draw attributes, and how single
 * styles and GLMapValue parse, compare and truncate text. The cafe point from
 * VectorObjectsTest.GEOJSON matches both the generic node rule and the amenity=cafe rule, so its
 * attributes merge the two.
 */
package globus.glmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StylesTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void initialize()
	{
		// Initialize must succeed before any style or object call; @Before repeats it ahead of
		// each test.
		assertTrue(GLMapManager.Initialize(context, "styles-key", null));
	}

	@Test
	public void drawAttributesFromMatchingRules() throws Exception
	{
		// The node rule and the cafe rule both match the cafe point, and the later rule's icon cup
		// replaces dot while the first rule's tint stays; the line rule matches only line objects.
		GLMapVectorCascadeStyle style = GLMapVectorCascadeStyle.createStyle(
				"node { icon-image: dot; icon-tint: #ff0000; }\n"
				+ "node[amenity=cafe] { icon-image: cup; text: name; font-size: 14; }\n"
				+ "line[highway] { color: #808080; width: 2; }");
		// Icon names come back in the order the rules give them.
		assertArrayEquals(new String[]{"dot", "cup"}, style.getAllIconNames());
		GLMapVectorObjectList list = GLMapVectorObject.createFromGeoJSONOrThrow(VectorObjectsTest.GEOJSON);
		GLMapVectorObject cafe = list.get(0);
		GLMapViewRenderer renderer = new GLMapViewRenderer(context);

		assertTrue(cafe.updateDrawAttributes(renderer, style));
		assertEquals("cup", cafe.drawAttributes.getIconName().getString());
		// #ff0000 becomes opaque red, 0xffff0000, with the alpha byte filled in.
		assertEquals(0xffff0000, cafe.drawAttributes.getIconTint());
		// The declaration text: name takes the value of the object's name tag.
		assertEquals("Berlin", cafe.drawAttributes.getText().getString());

		// The renderer's default style, then the locale's name, elided.
		assertTrue(cafe.updateDrawAttributes(renderer));
		assertEquals("Berlin", cafe.drawAttributes.getText().getString());
		GLMapLocaleSettings german = new GLMapLocaleSettings();
		german.languages[0] = "de";
		// With German first, the name:de tag Berlin DE is chosen and cut to 6 characters: five
		// letters and an ellipsis.
		assertTrue(cafe.updateDrawAttributes(style, german, 6));
		assertEquals("Berli\u2026", cafe.drawAttributes.getText().getString());

		// The polygon matches no rule: the field is cleared.
		GLMapVectorObject polygon = list.get(2);
		// Giving the polygon a non-null value first shows that the failed update resets it rather
		// than leaving the old attributes.
		polygon.drawAttributes = cafe.drawAttributes;
		assertFalse(polygon.updateDrawAttributes(renderer, style));
		assertNull(polygon.drawAttributes);

		// The lambda clears bits 16 to 23 of its second argument, so 0xffff0000 & 0xff00ffff gives
		// 0xff000000.
		style.setTintFunction((orig, icon) -> icon & 0xff00ffff, "mute-red");
		assertTrue(cafe.updateDrawAttributes(renderer, style));
		assertEquals(0xff000000, cafe.drawAttributes.getIconTint());
		// Text with no braces holds no rule, so no style is made.
		assertNull(GLMapVectorCascadeStyle.createStyle("no rules here"));
	}

	@Test
	public void stylesAndValues()
	{
		// A text without any key: value declaration makes no style.
		assertNull(GLMapVectorStyle.createStyle("nothing"));
		GLMapVectorStyle style = GLMapVectorStyle.createStyle("font-size: 12; color: red; text-color: #00ff00;");
		assertNull(style.getIconName());
		// A style that sets no icon-scale reports a scale of 1.
		assertEquals(1, style.getIconScale(), 0);
		GLMapVectorStyle iconStyle = GLMapVectorStyle.createWithIconAndTint("pin", 0x80112233);
		assertEquals("pin", iconStyle.getIconName().getString());
		assertEquals(0x80112233, iconStyle.getIconTint());
		// A style made from an icon and a tint carries no text declarations, so it has no text
		// subset.
		assertNull(iconStyle.getTextStyleSubset());

		assertEquals(new GLMapValue("a"), new GLMapValue("a"));
		assertEquals(new GLMapValue("a").hashCode(), new GLMapValue("a").hashCode());
		assertNotEquals(new GLMapValue("a"), new GLMapValue("b"));
		// equals holds only against another GLMapValue, not against the string it wraps.
		assertNotEquals(new GLMapValue("a"), "a");
		assertEquals(2.5f, new GLMapValue("2.5").getNumber(), 0);
		// A limit of 2 keeps the first two lines and drops the third.
		assertEquals("one\ntwo", new GLMapValue("one\ntwo\nthree").getSpanned(null, null, 2).toString());
		// truncate(text, width, lines): abc fits 3 wide on 1 line; abcd becomes two letters plus
		// an ellipsis; with 2 lines, abcde wraps after 3 characters.
		assertEquals("abc", GLMapValue.truncate("abc", 3, 1));
		assertEquals("ab\u2026", GLMapValue.truncate("abcd", 3, 1));
		assertEquals("abc\nde", GLMapValue.truncate("abcde", 3, 2));
	}
}
