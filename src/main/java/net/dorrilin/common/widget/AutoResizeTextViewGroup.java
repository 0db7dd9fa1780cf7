package net.dorrilin.common.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Container class to manage the auto-resizing TextViews that are part of the group.
 */
public class AutoResizeTextViewGroup
{
	/**
	 * -1 marks a group with no views; the first registered view sets the real size.
	 */
	private float textSize = -1;
	private List<AutoResizeTextView> views = new ArrayList<AutoResizeTextView>();
	
	/**
	 * If the view's text size is smaller than the group's, adopt it and push it to the other views in the group.
	 * 
	 * @param source the view whose text size changed.
	 */
	public void broadcastChangedSize(AutoResizeTextView source)
	{
		float newSize = source.getTextSize();
		
		// The group size only ever decreases, so every view ends up at the smallest size in the
		// group.
		if (newSize < textSize)
		{
			textSize = newSize;
			
			for (AutoResizeTextView view : views)
			{
				// The source view is skipped because it already has this size.
				if (!view.equals(source))
				{
					view.groupTextSizeChanged(textSize);
				}
			}
		}
	}
	
	private void updateGroupSize(AutoResizeTextView view)
	{
		float viewSize = view.getTextSize();
		
		if (viewSize < textSize)
		{
			broadcastChangedSize(view);
		}
		else if (viewSize > textSize)
		{
			// A view larger than the group size is shrunk to match it.
			view.groupTextSizeChanged(textSize);
		}
	}
	
	public void registerView(AutoResizeTextView view)
	{
		if (!(views.contains(view)))
		{
			if (views.isEmpty())
			{
				// The first view sets the group size, so updateGroupSize then makes no change.
				textSize = view.getTextSize();
			}
			
			views.add(view);
			
			updateGroupSize(view);
		}
	}
	
	public void unregisterView(AutoResizeTextView child)
	{
		if (views.contains(child))
		{
			views.remove(child);
			
			if (views.isEmpty())
			{
				// Reset only when the group empties; removing the smallest view does not raise the
				// size of the others.
				textSize = -1;
			}
		}
	}
}
