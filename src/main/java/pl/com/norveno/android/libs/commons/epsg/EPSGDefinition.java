package pl.com.norveno.android.libs.commons.epsg;

/**
 * One coordinate reference system, as listed by BaseEPSGPickerDialog.
 */
public class EPSGDefinition {
}
