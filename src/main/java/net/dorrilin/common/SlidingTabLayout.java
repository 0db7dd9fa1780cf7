package net.dorrilin.common;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Hosts a strip of tabs above a ViewPager; each child of tabStripContents is one tab and its index
 * is the page index it selects.
 */
public class SlidingTabLayout extends LinearLayout
{

	public static class SampleFragment extends Fragment
	{
		@Override public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			
			setHasOptionsMenu(true);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
		{
			// The fragment is receiving the resourceId that will be shown via the Tab
			return inflater.inflate(getArguments().getInt("resourceId"), container, false);
		}
	}
	
	// Allows subclasses to override the layout resource.
	protected int getResource()
	{
		return R.layout.sliding_tab_layout;
	}

	/**
	 * Supplies one page per tab; count comes from the number of tab views, so adding a tab adds a
	 * page.
	 */
	protected class SlidingTabPagerAdapter extends FragmentPagerAdapter
	{
		public SlidingTabPagerAdapter(FragmentManager fm, Context context, int count)
		{
			super(fm);
			
			this.context = context;
			this.count = count;
		}

		protected Context context;
		protected int count;
		
		@Override
		public int getCount()
		{
			return count;
		}

		@Override
		public Fragment getItem(int position)
		{
			Bundle fragmentArguments = new Bundle();
			
			// Cycles through three sample layouts, so position 4 shows sample2 (4 % 3 = 1).
			switch (position % 3)
			{
				case 0:
					fragmentArguments.putInt("resourceId", R.layout.sample1);
					break;
					
				case 1:
					fragmentArguments.putInt("resourceId", R.layout.sample2);
					break;
								
				default:
					fragmentArguments.putInt("resourceId", R.layout.sample3);
					break;
			}
			
			SlidingTabLayout.SampleFragment fragment = new SlidingTabLayout.SampleFragment(); 
			
			fragment.setArguments(fragmentArguments);
						
			return fragment;
		}
	}
	
	protected Rect visibleWindowRect = new Rect();
	/**
	 * Stays -1 until the first global layout pass records the measured size.
	 */
	protected int viewWidth = -1;
	protected int viewHeight = -1;
	
	protected HorizontalScrollView tabStrip;
	protected LinearLayout tabStripContents;	
	protected SlidingTabIndicator tabIndicator;
	protected ViewPager mViewPager;
	
	/**
	 * Points at this view itself, since inflate with a root returns the root.
	 */
	protected final View layout_view;
	
	public SlidingTabLayout(Context context)
	{
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SlidingTabLayout(final Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// uses an overridable function for the resource
		View view = inflater.inflate(getResource(), this);
		layout_view = view;
		
		tabStrip = (HorizontalScrollView)view.findViewById(R.id.tab_strip);
		tabStripContents = (LinearLayout)view.findViewById(R.id.tab_strip_contents);
		
		tabIndicator = (SlidingTabIndicator)findViewById(R.id.tab_indicator_view);
		mViewPager = (ViewPager)findViewById(R.id.viewpager);
		
		// The layout editor has no FragmentActivity, so the adapter and layout listener are
		// skipped there.
		if (!isInEditMode())
		{
			// Create an adapter that knows which fragment should be shown on each
			// page
			FragmentActivity fragmentActivity = (FragmentActivity)context;
			mViewPager.setAdapter(getPagerAdapter(fragmentActivity.getSupportFragmentManager(), context));
			
			view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					// Capture the laid-out size and visible rect once
					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					
					viewWidth = layout_view.getMeasuredWidth();
					viewHeight = layout_view.getMeasuredHeight();		
					
					layout_view.getLocalVisibleRect(visibleWindowRect);
				}
			});	
		}
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int arg0)
			{
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				Rect rect = new Rect();
				Rect rect2 = new Rect();
				Rect rect3 = new Rect();
				Rect rect4 = new Rect();
				
				tabStrip.getDrawingRect(rect);
				tabStripContents.getDrawingRect(rect2);
				tabStrip.getHitRect(rect3);
				tabStripContents.getHitRect(rect4);
				
				tabStrip.computeScroll();
				
				// Returns null when the pager has more pages than the strip has tabs, and
				// indicateTabWithOffset would then throw.
				View tabView = tabStripContents.getChildAt(position);
				
				indicateTabWithOffset(tabView, positionOffset);
			}
			
			@Override
			public void onPageSelected(int arg0)
			{
			}
		});
		// Click listeners are set only on tabs that exist at construction; tabs added later get
		// none.
		for (int i = 0; i < tabStripContents.getChildCount(); i++)
		{
			final int idx = i;
			
			((SlidingTabItem)tabStripContents.getChildAt(i)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Jumps without animation; indicateTab then brings the clicked tab into view
					// itself.
					mViewPager.setCurrentItem(idx, false);
					
					indicateTab(v);
				}
			});
		}
	}	
	
	public void setOffScreenPageLimit(int limit)
	{
		mViewPager.setOffscreenPageLimit(limit);
	}

	// allow subclasses to override the default adapter
	protected SlidingTabPagerAdapter getPagerAdapter(FragmentManager fragmentManager, Context context)
	{
		// Page count is taken from the tab views inflated by the constructor, so a subclass layout
		// must already hold its tabs.
		return new SlidingTabPagerAdapter(fragmentManager, context, tabStripContents.getChildCount());
	}

	// This does a visually pleasing handling of when the user swipes over to a
	// new tab
	// The animation is required if the old tab has scrolled off the "screen" and
	// we need to scroll "up"
	protected void indicateTabWithOffset(View view, float positionOffset)
	{
		// If we do not have an offset, that means our target is the actual
		// "select" view
		if (positionOffset == 0)
		{
			// No need to animate here...
			indicateTab(view);
		}
		else
		{
			// Moves the indicator in proportion to the swipe, e.g. a 120px tab at offset 0.25
			// shifts it 30px right of the tab's left edge.
			int scrollXAmount = (int)(view.getWidth() * positionOffset);
			
			tabIndicator.moveRelativeTo(view.getLeft() + scrollXAmount);
			
		}
	}
	
	// The only condition that we scroll here is if the tab to be selected has
	// been clipped off the screen by the horizontal scrollview. We don't have
	// to worry about keeping our new tab on the screen, or placing it in any
	// particular location on the screen, just as long as it is displayed on
	// the screen.
	protected void indicateTab(View view)
	{
		Rect rect = new Rect();
		
		tabStrip.getHitRect(rect);
		
		// This call overwrites the hit rect filled above, so only the visible rect is used in the
		// comparisons.
		if (tabStrip.getLocalVisibleRect(rect))
		{
			if (view.getLeft() < rect.left)
			{
				tabStrip.scrollTo(view.getLeft(), 0);
			}
			else if (view.getRight() > rect.right)
			{
				tabStrip.scrollTo(view.getRight() - rect.width(), 0);
			}
		}
		else
		{
			// When the strip is not visible at all, it scrolls to the tab's right edge.
			tabStrip.scrollTo(view.getRight(), 0);
		}
		
		tabIndicator.moveTo(view.getLeft(), view.getWidth());
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		if (mViewPager != null)
		{
			scrollToTab(mViewPager.getCurrentItem(), 0, true);
		}
	}
	
	// Scrolls the tab strip to the left bound of the given tab and, if asked,
	// selects that tab in the view pager
	protected void scrollToTab(int tabIndex, int positionOffset, boolean isSelectedIndex)
	{
		final int tabCount = tabStripContents.getChildCount();
		
		// Out-of-range or empty cases return quietly, which covers a pager item with no matching
		// tab.
		if (tabCount == 0 || tabIndex < 0 || tabIndex >= tabCount)
		{
			return;
		}
		
		View selectedChild = tabStripContents.getChildAt(tabIndex);
		
		if (selectedChild != null)
		{
			int selectedChildWidth, selectedChildLeft;
			
			selectedChildWidth = selectedChild.getWidth();
			
			selectedChildLeft = selectedChild.getLeft();
			
			// Adding positionOffset here and subtracting it below cancels out whenever either
			// condition holds, so the target stays the tab's left edge.
			int targetScrollX = selectedChildLeft + positionOffset;
			
			if (tabIndex > 0 || positionOffset > 0)
			{
				targetScrollX -= positionOffset;
			}
			
			tabStrip.scrollTo(targetScrollX, 0);
			
			if (isSelectedIndex)
			{
				mViewPager.setCurrentItem(tabIndex);
			}
		}
	}
}
