/*
 * Shared names for the app's intent action and extras, its database tables, its two content
 * provider URLs and the columns of the evaluation cursor. Each nested interface groups the names
 * for one table or provider. Those extending BaseColumns also inherit the _id column name that the
 * providers' queries and deletes use.
 */
package pl.com.jaldetra.dendroskop.provider;

import android.provider.BaseColumns;

public interface DendroContract {
    String DENDROSKOP_ACTION = "pl.com.jaldetra.dendroskop.OPEN_ADDRESS";
    String MTAKS_ADDRESS_EXTRA = "mtaks_address_extra";
    String MTAKS_SPECIES_EXTRA = "mtaks_species_extra";

    interface Area extends BaseColumns {
        String TABLE_NAME = "areas";
        String ADDRESS = "address";
        /**
         * The authority equals AreaProvider.PROVIDER_NAME and the path matches the "areas" pattern
         * registered there.
         */
        String URL = "content://pl.com.jaldetra.dendroskop.provider.AreaProvider/areas";
    }

    interface Measurements extends BaseColumns {
        String TABLE_NAME = "measurements";
    }

    interface MeasurementsLocations extends BaseColumns {
        String TABLE_NAME = "measurement_locations";
    }

    interface SpeciesAges extends BaseColumns {
        String TABLE_NAME = "species_ages";
    }

    interface GrowthsSettings extends BaseColumns {
        String TABLE_NAME = "growths_settings";
    }

    interface Evaluation {
        /**
         * The authority equals EvaluationProvider.PROVIDER_NAME and the path matches its
         * "evaluations" pattern.
         */
        String URL = "content://pl.com.jaldetra.dendroskop.provider.EvaluationProvider/evaluations";
        /**
         * These strings are the column names EvaluationProvider recognises in a projection and
         * uses as its full column set; any other name yields null cells.
         */
        String PART = "PART";
        String SP_AGE = "SP_AGE";
        String CAPTION = "SP_CAPTION";
        String BONITATION = "BONITATION";
        String THICKNESS = "THICKNESS";
        String HEIGHT = "HEIGHT";
        String STAND_DENSITY = "STAND_DENSITY";

    }


}
