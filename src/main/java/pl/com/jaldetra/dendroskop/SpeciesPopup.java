/*
 * Dialog with a spinner of measurement items that asks which species to reset or decrease by one,
 * and reports the spinner's current choice to an observer. init must be called before the dialog
 * is shown, because onCreateDialog reads the mode and item list that init stores. MODE_RESET gets
 * the reset title and button; any other mode gets the decrease ones. The positive button goes
 * through onClick to the observer, and cancel only dismisses the dialog.
 */
package pl.com.jaldetra.dendroskop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

import pl.com.jaldetra.dendroskop.entity.MeasurementItem;

public class SpeciesPopup extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Receives the mode the popup was opened with and the item chosen in the spinner.
     */
    public interface SpeciesPopupObserver {
        public void onSpeciesSelected(int mode, MeasurementItem species);
    }

    public static final int MODE_RESET = 1;
    public static final int MODE_DECREASE = 2;

    private List<MeasurementItem> items;
    private Spinner list;
    private SpeciesPopupObserver observer;
    private int mode;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        View dialogView =  getActivity().getLayoutInflater().inflate(R.layout.spinner_popup, null);

        // Spinner rows show each item's toString text.
        ArrayAdapter<MeasurementItem> listAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, items);
        listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        list = (Spinner) dialogView.findViewById(R.id.species_list);
        list.setAdapter(listAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (mode == MODE_RESET) {
            builder.setTitle(context.getResources().getString(R.string.cylarel_resetspecies));
            builder.setPositiveButton(R.string.speciespopup_resetspecies, this);
        } else {
            builder.setTitle(context.getResources().getString(R.string.cylarel_decreaseone));
            builder.setPositiveButton(R.string.speciespopup_decrease, this);
        }
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        builder.setView(dialogView);
        return builder.create();
    }

    /**
     * Returns this so creating the fragment and setting it up can be chained into one expression.
     */
    public DialogFragment init(int mode, List<MeasurementItem> species, SpeciesPopupObserver observer) {
        this.mode = mode;
        this.items = species;
        this.observer = observer;
        return this;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (observer != null) {
            observer.onSpeciesSelected(mode, (MeasurementItem) list.getSelectedItem());
        }
    }
}
