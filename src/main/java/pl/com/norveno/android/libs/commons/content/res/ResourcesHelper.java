package pl.com.norveno.android.libs.commons.content.res;

import android.content.Context;
import android.content.res.Resources;

import java.util.Locale;

public class ResourcesHelper {

	/**
	 * NULL passes a null type to getIdentifier, so the name must then carry its type itself, as in
	 * "drawable/name".
	 */
	public enum ResourceType {
		NULL(null),
		DRAWABLE("drawable"),
		STRING("string");

		public final String type;
		private ResourceType(String type) {
			this.type = type;
		}
	}
	
	public static int getResourceId(Context context, String type, String dirtyResourceName) {
		Resources resources = context.getResources();
		return getResourceId(resources, context.getPackageName(), type, dirtyResourceName);
	}

	public static int getResourceId(Context context, ResourceType type, String dirtyResourceName) {
		Resources resources = context.getResources();

		return getResourceId(resources, context.getPackageName(), type.type, dirtyResourceName);
	}

	public static int getResourceId(Resources resources, String packageName, String type, String dirtyResourceName) {
		// Returns 0 when no resource matches.
		return resources.getIdentifier(dirtyResourceName, type, packageName);
	}

	public static String getResourceName(Context context, int resId) {
		// Throws Resources.NotFoundException for an unknown id.
		return context.getResources().getResourceName(resId);
	}

	/**
	 * Prepare a string resource key based on an enumeration value. The key has the form "EnclosingClass.EnumClass.VALUE", prefixed with all
	 * declaring classes and converted to lower case.
	 * 
	 * @param enumValue
	 *            enum value to build the key for
	 * @return resource key
	 */
	public static String getStringKeyForEnum(Enum enumValue) {
		return getStringKeyForEnum(enumValue, true, true);
	}

	/**
	 * Prepare a string resource key based on an enumeration value. The key has the form "EnumClass.VALUE", optionally prefixed with the names of
	 * the declaring classes and optionally converted to lower case.
	 * 
	 * @param enumValue
	 *            enum value to build the key for
	 * @param convertKeyToLowerCase
	 *            whether the key is converted to lower case
	 * @param useParentClassesAsKey
	 *            whether the declaring classes' names are prepended
	 * @return resource key
	 */
	public static String getStringKeyForEnum(Enum enumValue, boolean convertKeyToLowerCase, boolean useParentClassesAsKey) {
		if (enumValue == null) {
			throw new IllegalArgumentException("Enum value cannot be a null value.");
		}

		// getDeclaringClass, not getClass: a constant with its own body is an anonymous subclass.
		Class enumClass = enumValue.getDeclaringClass();
		// Example: enum Color nested in class Map, value RED, gives "Color.RED" here and
		// "map.color.red" with both options on.
		String key = String.format("%s.%s", enumClass.getSimpleName(), enumValue.name()); //$NON-NLS-1$

		if (useParentClassesAsKey) {
			String prefixName = ""; //$NON-NLS-1$
			Class parentClass = enumClass.getDeclaringClass();
			while (parentClass != null) {
				// Prepending puts the outermost class first.
				prefixName = parentClass.getSimpleName() + "." + prefixName; //$NON-NLS-1$
				parentClass = parentClass.getDeclaringClass();
			}
			key = prefixName + key;
		}

		// A fixed locale keeps keys stable; under a Turkish default locale, "I" would lower to a
		// dotless i.
		if (convertKeyToLowerCase) return key.toLowerCase(Locale.ENGLISH);

		return key;
	}
	
	public static String getStringForEnum(Context context, Enum enumValue) {
		return getString(context, getStringKeyForEnum(enumValue));
	}

	public static String getString(Context context, String dirtyResourceName) {
		Resources resources = context.getResources();
		int resId = getResourceId(resources, context.getPackageName(), ResourceType.STRING.type, dirtyResourceName);
		// Returns null rather than throwing when the string resource is absent.
		if (resId == 0) return null;

		return resources.getString(resId);
	}

}
