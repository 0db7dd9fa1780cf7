package net.dorrilin.common.widget;

import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

/**
 * The views of one marquee page, kept in the page's tag.
 */
public class MarqueeItemViewHolder {

	/**
	 * The fields are public and are set directly by the code that fills the page.
	 */
	public ViewSwitcher toggle;

	public ImageView background;

	public int backgroundColor;

	public TextView title;

	public String imageUrl;
}
