/*
 * Robolectric tests of resource lookup by name and of string keys built from enum constants. A
 * lookup may give the type as an enum, as a string, or inside the name itself when the NULL type
 * is used. It returns 0 or null when nothing matches, and a full name comes back as
 * package:type/name.
 */
package pl.com.norveno.android.libs.commons.content.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.com.norveno.android.libs.commons.R;

@RunWith(RobolectricTestRunner.class)
public class ResourcesHelperTest {

    /**
     * Nested so that the key builder has an enclosing class to name.
     */
    enum Kind { SHAPE_FILE }

    @Test
    public void looksUpResourcesByName() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(R.string.save, ResourcesHelper.getResourceId(context, ResourcesHelper.ResourceType.STRING, "save"));
        assertEquals(R.drawable.ic_clear, ResourcesHelper.getResourceId(context, "drawable", "ic_clear"));
        assertEquals(R.drawable.ic_clear, ResourcesHelper.getResourceId(context, ResourcesHelper.ResourceType.NULL, "drawable/ic_clear"));
        assertEquals(0, ResourcesHelper.getResourceId(context, ResourcesHelper.ResourceType.STRING, "no_such_string"));
        assertEquals(context.getPackageName() + ":string/save", ResourcesHelper.getResourceName(context, R.string.save));
        assertEquals("Save", ResourcesHelper.getString(context, "save"));
        assertNull(ResourcesHelper.getString(context, "no_such_string"));
    }

    @Test
    public void buildsEnumKeys() {
        // The default key joins outer class, enum class and constant with dots, all lower-cased;
        // with both flags false the outer class is left out and case is kept, and setting the
        // second flag adds the outer class back.
        assertEquals("resourceshelpertest.kind.shape_file", ResourcesHelper.getStringKeyForEnum(Kind.SHAPE_FILE));
        assertEquals("Kind.SHAPE_FILE", ResourcesHelper.getStringKeyForEnum(Kind.SHAPE_FILE, false, false));
        assertEquals("ResourcesHelperTest.Kind.SHAPE_FILE", ResourcesHelper.getStringKeyForEnum(Kind.SHAPE_FILE, false, true));
        try {
            ResourcesHelper.getStringKeyForEnum(null);
            throw new AssertionError("null must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }
}
