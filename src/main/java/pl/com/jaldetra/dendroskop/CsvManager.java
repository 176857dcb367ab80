/*
 * Exports stored areas to CSV files under the given path, either as raw measurement tables or as
 * processed growth evaluations. The constructor reads the selected areas into list once, so
 * writeData and writeProcessedData both export that same snapshot. Each export opens a new
 * CsvWriter in the writer field, writes the shared main table through addMainTable, then adds its
 * own per-area blocks. addAreasProcessedData assigns evaluations and densityLabels before it calls
 * getDefaultDensity, which reads them, so that order must hold. fileName is overwritten by each
 * export and names the latest file.
 */
package pl.com.jaldetra.dendroskop;

import android.content.res.Resources;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import pl.com.jaldetra.dendroskop.entity.Address;
import pl.com.jaldetra.dendroskop.entity.Area;
import pl.com.jaldetra.dendroskop.entity.Evaluation;
import pl.com.jaldetra.dendroskop.entity.Evaluations;
import pl.com.jaldetra.dendroskop.entity.GompertzFactors;
import pl.com.jaldetra.dendroskop.entity.GrowthsSettings;
import pl.com.jaldetra.dendroskop.entity.IBLFactors;
import pl.com.jaldetra.dendroskop.entity.MainInfo;
import pl.com.jaldetra.dendroskop.entity.MeasurementItem;
import pl.com.jaldetra.dendroskop.util.CsvWriter;

public class CsvManager {

    /**
     * Tag for this class's log entries.
     */
    public final static String CSVMANAGER_TAG = "CsvManager";

    private CsvWriter writer;
    private Database db;
    /**
     * selection and created are passed unchanged to the database queries that pick the areas, so
     * list and the main table cover the same set.
     */
    private Long[] selection;
    private long created;
    private String path;
    /**
     * One entry per selected area, filled in the constructor and reused by every export from this
     * instance.
     */
    private ArrayList<MainInfo> list;

    /**
     * Public so callers can read the name of the file written by the latest writeData or
     * writeProcessedData call.
     */
    public String fileName;
    public final String prefix = "Dendro_";
    private final String exportProcessedData = "desc_";
    private final String exportData = "data_";

    Resources res;
    /**
     * Factor tables and per-area results used by the processed export; they are reassigned on each
     * call and for each area, so they hold meaningful values only during addAreasProcessedData.
     */
    private GompertzFactors factors;
    private IBLFactors iblFactors;
    private Evaluations evaluations;
    private String[] densityLabels;
    private Area area = null;
    private boolean ageHasSet = false;

    /**
     * The query runs here rather than at export time, so areas added after construction are not
     * part of this instance's exports.
     */
    public CsvManager(Database db, Long[] selection, long created, String path) {
        super();

        this.db = db;
        list = new ArrayList<MainInfo>();
        long timeBegin = System.currentTimeMillis();

        Cursor cur = null;
        try {
            cur = this.db.getCursorList(selection, created);
            fillList(cur);
        } finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
        }
        Log.d("timeFillList:", "" + (System.currentTimeMillis() - timeBegin));
        this.selection = selection;
        this.created = created;
        this.path = path;
        // Resources are needed only by the write methods, which take every caption and header from
        // string resources.
        res = Engine.getResources();
    }

    /**
     * The file name has the form Dendro_data_yyyy-MM-dd_HH.mm.ss.csv, so two exports in the same
     * second get the same name. After a write error the partial file is removed, so the returned
     * File does not exist.
     */
    public File writeData() {
        Date date = new Date();
        long timeBegin = System.currentTimeMillis();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd_HH.mm.ss");
        fileName = prefix + exportData
                + simpleDateFormat.format(date) + ".csv";
        File file = new File(path, fileName);
        boolean written = false;
        try {
            // Sections follow in a fixed order: main table, one empty line, area blocks, three
            // empty lines; written becomes true only after close succeeds, so a failure while
            // closing also discards the file.
            writer = new CsvWriter(file);
            long timeBegin2 = System.currentTimeMillis();
            addMainTable();
            Log.d("timeMainTabile:", "" + (System.currentTimeMillis() - timeBegin2));
            writer.addEmptyLine(1);
            timeBegin2 = System.currentTimeMillis();
            addAreasData();
            Log.d("timeAreasData:", "" + (System.currentTimeMillis() - timeBegin2));
            writer.addEmptyLine(3);
            writer.close();
            written = true;

        } catch (IOException e) {
            Log.d(CSVMANAGER_TAG, String.valueOf(e.getMessage()));
        } finally {
            if (!written) discard(file);
        }
        Log.d("time:", "" + (System.currentTimeMillis() - timeBegin));
        return file;
    }

    /**
     * Closes the writer left open by a failed export and removes its partial file.
     */
    private void discard(File file) {
        try {
            if (writer != null) writer.close();
        } catch (IOException e) {
            // The export has already failed.
        }
        file.delete();
    }

    /**
     * Cursor columns are read by position: 0 area id, 1 raw address parsed through Address, 2
     * total thickness, 3 measurement count.
     */
    private void fillList(Cursor cur) {
        list.clear();
        while (cur.moveToNext()) {
            MainInfo mi = new MainInfo();
            mi.setId(cur.getInt(0));
            mi.setName(new Address(cur.getString(1)).address_);
            mi.setThickness(cur.getInt(2));
            mi.setQuantity(cur.getInt(3));
            list.add(mi);
        }
        cur.close();
    }

    /**
     * Writes a description line and the header row, then one row per area with its parsed address
     * and the longitude and latitude strings as the cursor returns them.
     */
    private void addMainTable() throws IOException {
        writer.append(res.getString(R.string.export_main_table_desc)).println();
        writer.addNewLineFromArray(res.getStringArray(R.array.array_export_main_table_header));
        String address, lng, lat;
        Cursor cur = null;
        try {
            cur = db.getCursorCsvMainTable(selection, created);
            while (cur.moveToNext()) {
                address = new Address(cur.getString(0)).address_;
                lng = cur.getString(1);
                lat = cur.getString(2);
                writer.append(address).append(lng).append(lat);
                writer.println();
            }
        } finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
        }


    }

    /**
     * Each area gets a block: two empty lines, a header with one three-column group per
     * measurement, a GPS row, a second header, one row per caption and a sum row.
     */
    private void addAreasData() throws IOException {
        for (MainInfo mi : list) {
            writer.addEmptyLine(2);
            final int measurementCount = mi.getQuantity();
            final String[] captions = db.getCaptions(mi.getId());
            final int[] thickness = db.getThickness(mi.getId());
            writer.append(res.getStringArray(R.array.array_export_area_table_header));
            // Measurements are numbered from 1, so a quantity of 3 yields headings numbered 1, 2
            // and 3.
            for (int i = 0; i < mi.getQuantity(); ++i) {
                writer.append(res.getString(R.string.export_measurment),
                        "" + (i + 1), "");
            }
            writer.println();
            writer.append(mi.getName()).append(
                    res.getStringArray(R.array.array_export_area_table_gps));
            for (int i = 0; i < measurementCount; ++i) {
                // Positions are looked up by the same 1-based number; Locale.US keeps a decimal
                // point in the N and E values whatever the device locale, and a missing position
                // still fills its three columns with empty fields.
                double[] point = db.getPosition(mi.getId(), i + 1);
                if (point != null) {
                    writer.append("", String.format(Locale.US, "N: %.8f", point[0]),
                            ((String.format(Locale.US, "E: %.8f", point[1]))));
                } else {
                    writer.append("", "", "");
                }
            }
            writer.println();
            writer.append(res.getStringArray(R.array.array_export_area_table_header1));
            for (int i = 0; i < mi.getQuantity(); ++i) {
                writer.append(res
                        .getStringArray(R.array.array_export_measunment_header));
            }
            writer.println();
            // captions and thickness are indexed together, so they are expected to be parallel
            // arrays for the same area.
            for (int i = 0; i < captions.length; ++i) {
                writer.append("", captions[i], "" + thickness[i], "");
                writer.append(db.getMeasurmentInfo2(mi.getId(), measurementCount,
                        captions[i]));
                writer.println();
            }

            // The sum row writes the area's total thickness read in fillList rather than adding up
            // the per-caption values.
            writer.append("").append(res.getString(R.string.export_sum))
                    .append("" + mi.getThickness()).println();
        }
    }

    /**
     * Follows the same steps and failure handling as writeData, with the desc_ name part and the
     * processed area blocks in place of the raw ones.
     */
    public File writeProcessedData() {
        Date date = new Date();
        long timeBegin = System.currentTimeMillis();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd_HH.mm.ss");
        fileName = prefix + exportProcessedData
                + simpleDateFormat.format(date) + ".csv";
        File file = new File(path, fileName);
        boolean written = false;
        try {
            writer = new CsvWriter(file);
            addMainTable();
            writer.addEmptyLine(1);
            addAreasProcessedData();
            writer.addEmptyLine(3);
            writer.close();
            written = true;

        } catch (IOException e) {
            Log.d(CSVMANAGER_TAG, String.valueOf(e.getMessage()));
        } finally {
            if (!written) discard(file);
        }
        Log.d("time:", "" + (System.currentTimeMillis() - timeBegin));
        return file;
    }

    /**
     * For each area it loads the area and its species ages, computes evaluations with the Gompertz
     * factors and picks a density label. It then writes three header rows, one row per evaluation
     * and a sum row whose growth totals appear only when some evaluation had an age.
     */
    public void addAreasProcessedData() throws IOException {

        factors = Engine.getGompertzFactors();
        iblFactors = Engine.getIBLFactors();

        for (MainInfo mi : list) {

            area = db.getArea(mi.getId());
            ageHasSet = Engine.getSpeciesAges(area);

            evaluations = Engine.getMeasurements(area).getEvaluations(area, factors);
            // Label written instead of a number when an evaluation's participation is 0.
            final String participation10 = res
                    .getString(R.string.evaluationspec_participation0);

            final String[] captions = db.getCaptions(mi.getId());
            final int[] thickness = db.getThickness(mi.getId());
            final int[] intensity = db.getIntensity(mi.getId());
            densityLabels = res.getStringArray(R.array.growths_densities);
            GrowthsSettings growthsSettings = Engine.getGrowthsSettings(area);
            String density = null;
            // A stored settings index selects the density label directly; without settings the
            // label is derived from the stand density sum, which is why evaluations and
            // densityLabels are assigned first.
            if(growthsSettings != null) {
                density = densityLabels[growthsSettings.densityIndex];
            } else {
                density = getDefaultDensity();
            }

            writer.addEmptyLine(2);
            writer.append(
                    res.getStringArray(R.array.array_export_processed_area_table_header))
                    .println();
            writer.append(mi.getName()).addEmptyField(4)
                    .append(res.getString(R.string.net), res.getString(R.string.gross))
                    .addEmptyField(7)
                    .append(res.getString(R.string.net)).addEmptyField(4)
                    .append(res.getString(R.string.gross)).println();
            writer.append(
                    res.getStringArray(R.array.array_export_processed_area_table_header1))
                    .println();

            boolean isAgeSet = false;
            float sumLargeTimber = 0;
            float sumGrowth = 0;
            float sumGrowth75 = 0;
            float sumGrowth50 = 0;
            float sumLargeTimber125 = 0;
            float sumGrowth125 = 0;
            float sumGrowth125_75 = 0;
            float sumGrowth125_50 = 0;


            // Each evaluation key (a caption) is paired with its own index in captions, thickness
            // and intensity, whatever order getKeys returns.
            for (String key : evaluations.getKeys()) {
                int i = java.util.Arrays.asList(captions).indexOf(key);



                Evaluation evaluation = evaluations.get(key);
                String participation = evaluation.participation == 0 ?
                        participation10 : Integer.toString(evaluation.participation);
                // Row columns: caption, thickness, age, an empty field, 80% of intensity rounded,
                // intensity, and intensity as an integer percent of thickness. For intensity 45
                // and thickness 60 that gives 36, 45 and 75 (4500/60); a thickness of 0 writes 0
                // instead of dividing.
                writer.append("", captions[i],
                        "" + thickness[i],
                        "" + evaluation.age,
                        "",
                        "" + Math.round(0.80f * intensity[i]),
                        "" + intensity[i],
                        thickness[i] > 0 ? ("" + (100 * intensity[i] /
                                thickness[i])) : "" + 0, "");
                writer.append(participation);
                /* wysokość, bonitacja, gęstość */
                if (evaluation.age > 0) {
                    isAgeSet = true;
                    if (evaluation.height > 0f) {
                        writer.append(MeasurementItem.format("%.1f", evaluation.height).replace('.', ','));
                    } else {
                        writer.append("");
                    }

                    writer.append(evaluation.bonitation != null ? evaluation.bonitation : "",
                            MeasurementItem.format("%.1f", evaluation.standDensity).replace('.', ','));
                } else {
                    writer.addEmptyField(4);
                }
                writer.append(""); /* bonitacja idlowska */

                /* przyrost brutto i netto */
                /* grubizna grubo col nt */
                if (evaluation.age > 0) {

                    // Large timber is looked up in the IBL factors by density label, species
                    // group, age and thickness, and is stored back into the evaluation before its
                    // value is written.
                    evaluation.largeTimber = 1f * iblFactors.getLargeTimber(
                            density, evaluation.species.speciesGroup,
                            evaluation.age, evaluation.thickness);

                    float largeTimber = evaluation.largeTimber;

                    // Net growth at 100%, 75% and 50%, each rounded to one decimal by round10; a
                    // growth of 4.0 gives 4.0, 3.0 and 2.0.
                    float col_growth = round10(evaluation.growth * 1f, 10);
                    float col_pg75 = round10(evaluation.growth * 1f * (0.75f), 10);
                    float col_pg50 = round10(evaluation.growth * 1f * (0.5f), 10);

                    // Totals add the already-rounded column values and are rounded once more when
                    // the sum row is written.
                    sumLargeTimber += largeTimber;
                    sumGrowth += col_growth;
                    sumGrowth75 += col_pg75;
                    sumGrowth50 += col_pg50;

                    writer.append(MeasurementItem.format("%.1f", largeTimber).replace('.', ','),
                            MeasurementItem.format("%.1f", col_growth).replace('.', ','),
                            MeasurementItem.format("%.1f", col_pg75).replace('.', ','),
                            MeasurementItem.format("%.1f", col_pg50).replace('.', ','));
                    // Gross columns scale the same values by 1.25: a growth of 4.0 gives 5.0, 3.75
                    // rounded to 3.8, and 2.5. Large timber is multiplied by 1.25 without rounding
                    // before it is summed.
                    col_growth = round10(evaluation.growth * 1.25f, 10);
                    col_pg75 = round10(evaluation.growth * (0.75f) * 1.25f, 10);
                    col_pg50 = round10(evaluation.growth * (0.5f) * 1.25f, 10);
                    largeTimber = 1.25f * evaluation.largeTimber;
                    sumLargeTimber125 += largeTimber;
                    sumGrowth125 += col_growth;
                    sumGrowth125_75 += col_pg75;
                    sumGrowth125_50 += col_pg50;
                            writer.append("")
                            .append(MeasurementItem.format("%.1f", largeTimber).replace('.', ','))
                            .append(MeasurementItem.format("%.1f", col_growth).replace('.', ','))
                            .append(MeasurementItem.format("%.1f", col_pg75).replace('.', ','))
                            .append(MeasurementItem.format("%.1f", col_pg50).replace('.', ','));
                }
                writer.println();
            }
            // Sum row: total thickness, then nine empty fields; stand density and growth totals
            // follow only when at least one evaluation had an age above 0.
            writer.append("").append(res.getString(R.string.export_sum))
                    .append("" + mi.getThickness()).addEmptyField(9);

            if (isAgeSet) {
                writer.append(
                        MeasurementItem.format("%.1f", evaluations.getStandDensitySum()).replace('.', ','));
                writer.append("").append(
                        MeasurementItem.format("%.1f", round10(sumLargeTimber, 10)).replace('.', ','));
                writer.append(MeasurementItem.format("%.1f", round10(sumGrowth, 10)).replace('.', ','))
                        .append(MeasurementItem.format("%.1f", round10(sumGrowth75, 10)).replace('.', ','))
                        .append(MeasurementItem.format("%.1f", round10(sumGrowth50, 10)).replace('.', ','));
                writer.append("").append(
                        MeasurementItem.format("%.1f", round10(sumLargeTimber125, 10)).replace('.', ','));
                writer.append(MeasurementItem.format("%.1f", round10(sumGrowth125, 10)).replace('.', ','))
                        .append(MeasurementItem.format("%.1f", round10(sumGrowth125_75, 10)).replace('.', ','))
                        .append(MeasurementItem.format("%.1f", round10(sumGrowth125_50, 10)).replace('.', ','));
            }

            writer.println();
        }
    }

    /**
     * Rounds to steps of 1/roundPart by scaling up, applying Math.round (ties go up) and scaling
     * back: 2.36 with roundPart 10 becomes 23.6, then 24, then 2.4.
     */
    private float round10(float value, int roundPart) {
        return (float)Math.round(value * roundPart) / (float)roundPart;
    }


    //Density default value. It is used when no GrowthsSettings are available for the area.
    private String getDefaultDensity() {
        // densityLabels must hold at least four entries. A sum of at least 0.9 picks label 0, at
        // least 0.7 label 1, at least 0.5 label 2, anything lower label 3; a sum of 0.75 picks
        // label 1, and without evaluations label 0 is used.
        String density = null;
        if (evaluations != null) {
            float standDensitySum = evaluations.getStandDensitySum();
            if (standDensitySum >= 0.9f) {
                density = densityLabels[0];
            } else if (standDensitySum >= 0.7f) {
                density = densityLabels[1];
            } else if (standDensitySum >= 0.5f) {
                density = densityLabels[2];
            } else {
                density = densityLabels[3];
            }
        } else {
            density = densityLabels[0];
        }
        return density;
    }
}
