/*
 * Serves per-species evaluations for one forest area as a read-only, in-memory cursor. A query
 * names the area by address in its first selection argument, and the first area the database
 * returns for it is used. Engine then supplies that area's species ages and measurements. The
 * evaluations computed from the measurements with Engine's Gompertz factors each become one cursor
 * row. getRowCursor and getEvalValue turn each evaluation into string cells in projection order.
 * Every write operation throws SQLException.
 */
package pl.com.jaldetra.dendroskop.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

import java.util.List;

import pl.com.jaldetra.dendroskop.Engine;
import pl.com.jaldetra.dendroskop.entity.Area;
import pl.com.jaldetra.dendroskop.entity.Evaluation;
import pl.com.jaldetra.dendroskop.entity.Evaluations;

public class EvaluationProvider extends ContentProvider {
    static final String PROVIDER_NAME = "pl.com.jaldetra.dendroskop.provider.EvaluationProvider";

    static final int EVALUATIONS = 1;
    static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(PROVIDER_NAME, "evaluations", EVALUATIONS);
    }

    @Override
    public boolean onCreate() {
        try {
            Engine.getInstance(getContext());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Any URI other than this authority plus "evaluations" is rejected before the arguments
        // are checked.
        if (uriMatcher.match(uri) != EVALUATIONS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // only the projection and the forest address (first selection argument) are accepted
        if (uri == null || selectionArgs == null || selectionArgs.length==0 || sortOrder != null || selection != null) {
            throw new IllegalArgumentException("Wrong arguments - " + "you need to specifiy only: " +
                    "uri, projection, selecionArgs (forest address)");
        }
        Log.d("EvaluationProvider", selectionArgs[0]);
        // Looks up areas by the given address; only the first result is used.
        List<Area> areaList = Engine.getDatabase().getAreas(selectionArgs[0]);
        if(areaList.size()==0){
            // When no area matches, the result is null rather than an empty cursor, so callers
            // must check for null.
            return null;
        }
        Area area = areaList.get(0);
        // Called on the area before its measurements are fetched; its return value is not used
        // here.
        Engine.getSpeciesAges(area);
        Evaluations evaluations = Engine.getMeasurements(area).getEvaluations(area,
                Engine.getGompertzFactors());

        // Cursor columns follow the caller's projection exactly, in the same order. A null
        // projection asks for every column.
        if (projection == null)
            projection = new String[] { DendroContract.Evaluation.PART, DendroContract.Evaluation.SP_AGE,
                    DendroContract.Evaluation.CAPTION, DendroContract.Evaluation.BONITATION, DendroContract.Evaluation.THICKNESS,
                    DendroContract.Evaluation.HEIGHT, DendroContract.Evaluation.STAND_DENSITY };
        MatrixCursor mc = new MatrixCursor(projection);

        // Adds one row per key of the evaluations, in the order getKeys yields them.
        for (String key : evaluations.getKeys()) {
            mc.addRow(getRowCursor(projection, evaluations.get(key)));
        }

        return mc;

    }

    /**
     * Builds one row with a cell for each projected column; for example, projection {HEIGHT, PART}
     * with height 18.5 and participation 40 gives {"18.5", "40"}.
     */
    public String[] getRowCursor(String[] projection, Evaluation eval){
        String[] row = new String[projection.length];
        int i=0;
        for (String column:projection){
            row[i++] = getEvalValue(column, eval);
        }
        return row;

    }

    /**
     * Numbers are rendered with toString, while caption and bonitation are passed through as they
     * are; an unrecognised column name returns null, so that column exists but all of its cells
     * are null.
     */
    public String getEvalValue(String projMember, Evaluation eval){
        switch (projMember) {
            case DendroContract.Evaluation.HEIGHT:
                return Float.toString(eval.height);
            case DendroContract.Evaluation.CAPTION:
                return (eval.species.caption);
            case DendroContract.Evaluation.PART:
                return Integer.toString(eval.participation);
            case DendroContract.Evaluation.SP_AGE:
                return Integer.toString(eval.age);
            case DendroContract.Evaluation.BONITATION:
                return (eval.bonitation);
            case DendroContract.Evaluation.THICKNESS:
                return Integer.toString(eval.thickness);
            case DendroContract.Evaluation.STAND_DENSITY:
                return Float.toString(eval.standDensity);
            default: return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        if (uriMatcher.match(uri) != EVALUATIONS) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Evaluations are always served as a directory of rows.
        return "vnd.android.cursor.dir/vnd.example.students";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new SQLException("Provider don't supports deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new SQLException("Provider don't supports updates");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new SQLException("Provider don't supports inserts");
    }
}
