/*
 * Feeds a draggable grid of species tiles, each with a rounded background filled with the species
 * colour and labelled with its species code. Tapping a tile (itemSelected) cycles its selection
 * value 0, 1, 2 and back to 0. Outside edit mode, a non-zero selection is shown as a border in one
 * of two resource colours; in edit mode the borders match the fill, so selection is hidden.
 * restore re-sorts the item list by species id or by ordinal and refreshes the grid.
 */
package pl.com.jaldetra.dendroskop;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.askerov.dynamicgid.BaseDynamicGridAdapter;

import pl.com.jaldetra.dendroskop.entity.SpeciesSelection;

public class SpeciesAdapter extends BaseDynamicGridAdapter<SpeciesSelection> {
    private Drawable itemBackground;
    private LayoutInflater inflater;
    private int strokeColor1;
    private int strokeColor2;
    private int strokeSize;
    private boolean editMode;

    public SpeciesAdapter(Context context, List<SpeciesSelection> items, boolean editMode) {
        super(context, items);

        this.editMode = editMode;

        inflater = LayoutInflater.from(context);
        // Template background; getView builds a new drawable from it for every tile.
        itemBackground = context.getResources().getDrawable(R.drawable.griditem);
        Resources resources = context.getResources();
        strokeColor1 = resources.getColor(R.color.speciesgrid_item_selected1);
        strokeColor2 = resources.getColor(R.color.speciesgrid_item_selected2);
        strokeSize = resources.getDimensionPixelSize(R.dimen.speciesgrid_item_stroke);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SpeciesSelection buttonItem = (SpeciesSelection) getItem(position);
        if (convertView == null) {
            // Recycled views are reused; a layout is inflated only when none is passed in.
            convertView = inflater.inflate(R.layout.speciesgrid_item, null);
        }
        // A new drawable is built from the template's constant state for this tile before its
        // colour and stroke are set.
        GradientDrawable background = (GradientDrawable) itemBackground.getConstantState().newDrawable();
        background.setColor(buttonItem.species.color);
        // Selection 1 uses the first colour and 2 the second. In edit mode, or at selection 0, the
        // stroke takes the fill colour, so the border is invisible but the outline width stays the
        // same.
        if ((!editMode) && (buttonItem.selection != 0)) {
            background.setStroke(strokeSize, (buttonItem.selection == 1) ? strokeColor1 : strokeColor2);
        } else {
            background.setStroke(strokeSize, buttonItem.species.color);
        }
        TextView button = (TextView) convertView.findViewById(R.id.speciesgriditem_text);
        button.setText(buttonItem.species.speciesCode);
        button.setBackgroundDrawable(background);
        return convertView;
    }

    /**
     * Redraws every tile, since the border rule depends on edit mode.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    @Override
    protected void itemSelected(int position) {
        SpeciesSelection buttonItem = (SpeciesSelection) getItem(position);
        // Positions with no item are ignored.
        if (buttonItem == null) {
            return;
        }
        // Cycles 0 → 1 → 2 → 0; any value above 2 also wraps to 0.
        buttonItem.selection++;
        if (buttonItem.selection > 2) {
            buttonItem.selection = 0;
        }
        notifyDataSetChanged();
    }

    public void restore(boolean sortById) {
        Comparator<SpeciesSelection> comparator = sortById ? new Comparator<SpeciesSelection>() {
            @Override
            public int compare(SpeciesSelection lhs, SpeciesSelection rhs) {
                // Three-way comparison in ascending order, without subtraction.
                return lhs.species.speciesId > rhs.species.speciesId ? 1 : lhs.species.speciesId < rhs.species.speciesId ? -1 : 0;
            }
        } : new Comparator<SpeciesSelection>() {
            @Override
            public int compare(SpeciesSelection lhs, SpeciesSelection rhs) {
                return lhs.species.ordinal > rhs.species.ordinal ? 1 : lhs.species.ordinal < rhs.species.ordinal ? -1 : 0;
            }
        };
        // Sorts the list from getItems, then redraws so the grid shows the new order.
        Collections.sort(getItems(), comparator);
        notifyDataSetChanged();
    }
}
