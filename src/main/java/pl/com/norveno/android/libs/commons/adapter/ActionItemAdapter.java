/*
 * Feeds a list of ActionItem to a list view and renders each one as a platform select_dialog_item
 * row, with the title as text and the icon as a left compound drawable. When emptyListRes is set
 * and the list is empty, it reports a single row and renders it as an indeterminate spinner beside
 * that text. The items live in the actionItems field rather than in ArrayAdapter's own storage, so
 * getItem, getCount and getView all read that field. updateActionItems swaps the list and notifies
 * the view.
 */
package pl.com.norveno.android.libs.commons.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ActionItemAdapter extends ArrayAdapter<ActionItem>
{
    /**
     * The constructor overwrites this initial list with the caller's list.
     */
    private List<ActionItem>          actionItems   = new ArrayList<ActionItem>();;

    private final LayoutInflater layoutInflater;
    private final Resources           resources;

    /**
     * Icon size in pixels, read from a dimension resource; null means each drawable keeps its
     * intrinsic size.
     */
    private final Integer             drawableDimension;
    private final Integer			  emptyListRes;
    private static final float        COMPOUND_DRAWABLE_PADDING_DIP = 6f;

    public ActionItemAdapter(Context context, List<ActionItem> actionItems, Integer drawableDimensionRes, Integer emptyListRes)
    {
        // No items are handed to the superclass; the layout and text id match the ones getView
        // inflates itself.
        super(context, android.R.layout.select_dialog_item, android.R.id.text1);
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.actionItems = actionItems;
        this.resources = context.getResources();
        if (drawableDimensionRes == null)
        {
            drawableDimension = null;
        }
        else
        {
            // getDimension returns float pixels, and the cast truncates them, e.g. 24.7 becomes
            // 24.
            drawableDimension = (int) resources.getDimension(drawableDimensionRes);
        }
        this.emptyListRes = emptyListRes;
    }

    @Override
    public ActionItem getItem(int position)
    {
        return actionItems.get(position);
    }

    @Override
    public int getCount()
    {
    	// The placeholder row counts as one item, so getView must recognise it before calling
    	// getItem on the empty list.
    	if(emptyListRes!=null && actionItems.size()==0) return 1;
    	return actionItems.size();
    }

    public void updateActionItems(List<ActionItem> actionItems){
    	this.actionItems = actionItems;
    	if(emptyListRes!=null && actionItems.size()==0) super.clear();
    	notifyDataSetChanged();
    }
    
    @Override
    public View getView(int pos, View row, ViewGroup parent)
    {
    	// Checked before getItem, because get(0) on an empty list would throw.
    	if(emptyListRes!=null && actionItems.size()==0) return prepareLoadingElement();
    	
        
        ViewHolder holder = null;
        // A recycled placeholder LinearLayout has no tag, so the null-tag test stops it from being
        // treated as a text row; a fresh row is inflated instead.
        if (row == null || row.getTag() == null)
        {
            holder = new ViewHolder();
            row = layoutInflater.inflate(android.R.layout.select_dialog_item, parent, false);
            holder.textView = (TextView) row.findViewById(android.R.id.text1);
            row.setTag(holder);

        }
        else
        {
            holder = (ViewHolder) row.getTag();
        }
        ActionItem item = getItem(pos);
        Drawable img = null;
        // The icon source is chosen in this order: a Drawable wins, then a resource id other than
        // -1, otherwise no icon.
        if (item.imageDrawable != null)
        {
            img = item.imageDrawable;
            if (drawableDimension != null)
            {
                // setCompoundDrawables draws only within the bounds already set, so the size is
                // fixed here. The bounds are set on the Drawable object held by the item.
                img.setBounds(0, 0, drawableDimension, drawableDimension);
                holder.textView.setCompoundDrawables(img, null, null, null);
            }
            else
            {
                holder.textView.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
            }
            
        }
        else if (item.imageResource != -1)
        {
            if (drawableDimension != null){
            	img = resources.getDrawable(item.imageResource);
                img.setBounds(0, 0, drawableDimension, drawableDimension);
                holder.textView.setCompoundDrawables(img, null, null, null);
            }
            else{
            	holder.textView.setCompoundDrawablesWithIntrinsicBounds(item.imageResource, 0, 0, 0);
                
            }
            
        }
        else
        {
            // A recycled row still carries the previous item's icon.
            holder.textView.setCompoundDrawables(null, null, null, null);
        }

        
        // A non-null titleResource takes precedence over titleString.
        if (item.titleResource == null)
        {
            holder.textView.setText(item.titleString);
        }
        else
        {
            holder.textView.setText(item.titleResource);
        }

        // Converts 6 dp to pixels, rounded to the nearest pixel; e.g. density 1.5 gives 6*1.5+0.5
        // = 9.5, truncated to 9.
        int padding = (int) (resources.getDisplayMetrics().density * COMPOUND_DRAWABLE_PADDING_DIP + 0.5f);

        holder.textView.setCompoundDrawablePadding(padding);

        return row;
    }
    
    
    
    /**
     * Builds a new view on every call, so the placeholder row is never recycled.
     */
    private View prepareLoadingElement(){
    	AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout layout = new LinearLayout(getContext());
		layout.setGravity(Gravity.CENTER);
		layout.setLayoutParams(params);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		ProgressBar progressBar = new ProgressBar(getContext());
		progressBar.setIndeterminate(true);
		layout.addView(progressBar);
		TextView projectsLoadingText = new TextView(getContext());
		projectsLoadingText.setText(emptyListRes);
		layout.addView(projectsLoadingText);
		return layout;
    }
    

    /**
     * Caches the text view lookup on the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder
    {
        public TextView textView;
    }
}
