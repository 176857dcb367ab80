/*
 * Holds one row for ActionItemAdapter. The icon is given either as a drawable resource id or as a
 * Drawable, and the title either as a String or as a string resource id. A free tag object can be
 * attached.
 */
package pl.com.norveno.android.libs.commons.adapter;

import android.graphics.drawable.Drawable;

public class ActionItem
{
    public int               imageResource;
    public Drawable          imageDrawable;
    public String            titleString;
    /**
     * Integer, so null can mean "no resource title"; the adapter then shows titleString instead.
     */
    public Integer           titleResource;

    public Object tag;

    public Object getTag()
    {
        return tag;
    }

    public void setTag(Object tag)
    {
        this.tag = tag;
    }

    /**
     * Passing -1 as imageResource makes ActionItemAdapter draw no icon for this item.
     */
    public ActionItem(int imageResource, String titleString)
    {
        this.imageResource = imageResource;
        this.titleString = titleString;
    }

    public ActionItem(Drawable imageDrawable, String titleString)
    {
        this.imageDrawable = imageDrawable;
        this.titleString = titleString;
    }

    public ActionItem(int imageResource, Integer titleResource)
    {
        this.imageResource = imageResource;
        this.titleResource = titleResource;
    }

}
