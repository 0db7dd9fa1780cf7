package net.dorrilin.common;

import static net.dorrilin.common.Screens.first;
import static net.dorrilin.common.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.dorrilin.common.widget.AmplitudeDisplay;
import net.dorrilin.common.widget.AutoResizeTextView;
import net.dorrilin.common.widget.CalendarMonthView;
import net.dorrilin.common.widget.CircleView;
import net.dorrilin.common.widget.CroppedImageView;
import net.dorrilin.common.widget.DividerItemDecoration;
import net.dorrilin.common.widget.DottedTextView;
import net.dorrilin.common.widget.GridRecyclerView;
import net.dorrilin.common.widget.HorizontalDateSpinner;
import net.dorrilin.common.widget.HorizontalDateSpinnerDayView;
import net.dorrilin.common.widget.HorizontalSpinnerWeekView;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.NonSwipeViewPager;
import net.dorrilin.common.widget.PLEditText;
import net.dorrilin.common.widget.PLNetworkImageView;
import net.dorrilin.common.widget.PLTabIndicator;
import net.dorrilin.common.widget.SquareImageView;
import net.dorrilin.common.widget.TwoLineRow;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The widgets and list components on WidgetsExample's screen, each doing what its code says. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

  private FragmentActivity screen;

  @Before
  public void setUp() {
    Server.freshInstall();
    screen = WidgetsExample.open();
  }

  @Test
  public void exampleRendersEveryComponentFromItsXml() {
    Class<?>[] components = {PLTabIndicator.class, NonSwipeViewPager.class, SlidingTabLayout.class,
      SlidingTabIndicator.class, SlidingTabItem.class, HorizontalDateSpinner.class,
      HorizontalSpinnerWeekView.class, HorizontalDateSpinnerDayView.class, CalendarMonthView.class, CircleView.class, DottedTextView.class,
      RecipientIcon.class, TwoLineRow.class, SquareImageView.class, CroppedImageView.class,
      PLNetworkImageView.class, AmplitudeDisplay.class, AutoResizeTextView.class, PLEditText.class,
      GridLayout.class, GridRecyclerView.class, ListRecyclerView.class, ListView.class};
    View content = screen.findViewById(R.id.example_content);
    for (Class<?> component : components) {
      View view = first(content, View.class, candidate -> component.isInstance(candidate) && candidate.isShown());
      assertNotNull(component.getSimpleName() + " on the screen", view);
      assertTrue(component.getSimpleName() + " laid out", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
    }
    assertNotNull(screen.getSupportFragmentManager().findFragmentById(R.id.example_fragment));
    // attributes read from the XML
    assertEquals(3, ((GridRecyclerView) screen.findViewById(R.id.example_grid)).getNumColumns());
    assertTrue(((DottedTextView) screen.findViewById(R.id.example_dotted)).showingDot());
    ListRecyclerView list = screen.findViewById(R.id.example_list);
    assertTrue(list.getItemDecorationAt(0) instanceof DividerItemDecoration);
    assertTrue(list.getLayoutManager() instanceof org.solovyev.android.views.llm.LinearLayoutManager);
    assertFalse(((NonSwipeViewPager) screen.findViewById(R.id.example_pager)).isSwipeEnabled());

    content.draw(new Canvas(Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888)));
  }

  @Test
  public void monthViewLaysOutTheMonthAndMarksTheSelectedDay() {
    CalendarMonthView month = screen.findViewById(R.id.example_month);
    List<LocalDate> picked = new ArrayList<>();
    month.setDelegate(picked::add);
    ViewGroup grid = (ViewGroup) month.getChildAt(0);

    // six weeks from the Sunday of March 1, 2026, under the weekday labels
    TextView sunday = (TextView) grid.getChildAt(0);
    DottedTextView first = month.getTextView(new LocalDate(2026, 3, 1));
    assertEquals("Sun", sunday.getText().toString());
    assertEquals(first, grid.getChildAt(7));
    assertEquals("1", first.getText().toString());
    assertEquals(new LocalDate(2026, 4, 11), grid.getChildAt(48).getTag());
    assertEquals(sunday.getLeft(), first.getLeft());
    assertTrue(first.getTop() >= sunday.getBottom() && first.getHeight() > 0);
    assertTrue(month.getTextView(new LocalDate(2026, 3, 12)).showingDot());
    assertFalse(month.getTextView(WidgetsExample.DAY).showingDot());

    assertTrue(isSelected(month, WidgetsExample.DAY));
    month.getTextView(new LocalDate(2026, 3, 12)).performClick();
    assertEquals(Arrays.asList(new LocalDate(2026, 3, 12)), picked);
    assertTrue(isSelected(month, new LocalDate(2026, 3, 12)));
    assertFalse(isSelected(month, WidgetsExample.DAY));
  }

  @Test
  public void dateSpinnerMovesByDayAndWeek() {
    HorizontalDateSpinner spinner = screen.findViewById(R.id.example_date_spinner);
    List<LocalDate> picked = new ArrayList<>();
    spinner.setDelegate(picked::add);

    day(spinner, new LocalDate(2026, 3, 12)).performClick();
    assertEquals(new LocalDate(2026, 3, 12), spinner.getCurrentDate());
    assertTrue(day(spinner, new LocalDate(2026, 3, 12)).isDateSelected());
    assertFalse(day(spinner, WidgetsExample.DAY).isDateSelected());

    ViewPager weeks = spinner.findViewById(R.id.horizontal_date_spinner_week_pager);
    weeks.setCurrentItem(4, true);
    drawUntil("the next week", () -> new LocalDate(2026, 3, 19).equals(spinner.getCurrentDate()));
    assertEquals(3, weeks.getCurrentItem());
    assertTrue(day(spinner, new LocalDate(2026, 3, 19)).isDateSelected());
    assertEquals(Arrays.asList(new LocalDate(2026, 3, 12), new LocalDate(2026, 3, 19)), picked);
  }

  @Test
  public void tabsFollowThePager() {
    ViewPager pager = screen.findViewById(R.id.example_pager);
    PLTabIndicator tabs = screen.findViewById(R.id.example_tabs);
    Screens.tap(screen, "Events");
    assertEquals(1, pager.getCurrentItem());
    pager.setCurrentItem(2);
    assertTrue(Screens.viewWithText(screen, "Menus").isSelected());
    assertFalse(Screens.viewWithText(screen, "Events").isSelected());
    // an index past the last tab falls back to the last one when the tabs are rebuilt
    tabs.setCurrentItem(3);
    tabs.notifyDataSetChanged();
    assertTrue(Screens.viewWithText(screen, "Menus").isSelected());

    SlidingTabLayout sliding = screen.findViewById(R.id.example_sliding_tabs);
    ViewPager slidingPager = sliding.findViewById(R.id.viewpager);
    ViewGroup slidingTabs = sliding.findViewById(R.id.tab_strip_contents);
    View thumb = sliding.findViewById(R.id.thumb);
    slidingPager.setCurrentItem(2);
    drawUntil("the indicator under the third tab", () ->
      ((ViewGroup.MarginLayoutParams) thumb.getLayoutParams()).leftMargin == slidingTabs.getChildAt(2).getLeft());
    assertEquals(slidingTabs.getChildAt(2).getWidth(), thumb.getLayoutParams().width);
    slidingTabs.getChildAt(1).performClick();
    assertEquals(1, slidingPager.getCurrentItem());
  }

  @Test
  public void autoResizeTextShrinksToFitAndItsGroupFollows() {
    AutoResizeTextView title = screen.findViewById(R.id.example_resize_title);
    AutoResizeTextView subtitle = screen.findViewById(R.id.example_resize_subtitle);
    float xmlSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32, screen.getResources().getDisplayMetrics());

    assertTrue(title.getTextSize() < xmlSize);
    assertEquals(1, title.getLayout().getLineCount());
    assertEquals(title.getTextSize(), subtitle.getTextSize(), 0.01f);
  }

  @Test
  public void filterNarrowsTheListUnderItsHeaders() {
    ListRecyclerView list = screen.findViewById(R.id.example_list);
    WidgetsExample.PeopleAdapter people = (WidgetsExample.PeopleAdapter) list.getAdapter();

    people.filter("BEN");
    waitUntil("the filtered list", () -> people.filtered && !people.isCurrentlyFiltering());
    assertEquals(Arrays.asList("Staff", "Ben Rich"), rows(list));

    people.filter("rivera");
    waitUntil("the filtered list", () -> people.getItemCount() == 3);
    assertEquals(Arrays.asList("Students", "Sam Rivera", "Maya Rivera"), rows(list));

    people.resetFilter();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(7, rows(list).size());
  }

  @Test
  public void listsShowHeaderAndItemRows() {
    ListRecyclerView list = screen.findViewById(R.id.example_list);
    RecyclerView.LayoutManager manager = list.getLayoutManager();
    assertEquals(Arrays.asList("Students", "Sam Rivera", "Maya Rivera", "Lee Park", "Staff", "Ana Ortiz", "Ben Rich"), rows(list));
    // dividers only between two items
    assertEquals(0, manager.getBottomDecorationHeight(list.getChildAt(0)));
    assertTrue(manager.getBottomDecorationHeight(list.getChildAt(1)) > 0);
    assertEquals(0, manager.getBottomDecorationHeight(list.getChildAt(3)));

    ListView links = screen.findViewById(R.id.example_array_list);
    assertFalse(links.getAdapter().isEnabled(0));
    assertTrue(links.getAdapter().isEnabled(1));

    PLRecyclerViewFragment messages = (PLRecyclerViewFragment) screen.getSupportFragmentManager().findFragmentById(R.id.example_fragment);
    ViewFlipper flipper = messages.getView().findViewById(R.id.flipper);
    assertEquals(2, flipper.getDisplayedChild());
    assertEquals("No new messages", ((TextView) messages.getView().findViewById(android.R.id.empty)).getText().toString());
  }

  @Test
  public void gridPlacesTilesInColumnsAndKeepsThemById() {
    GridRecyclerView grid = screen.findViewById(R.id.example_grid);
    WidgetsExample.TileAdapter tiles = (WidgetsExample.TileAdapter) grid.getAdapter();
    RecyclerView.LayoutManager manager = grid.getLayoutManager();

    tiles.addAfterRowWithID(1, new WidgetsExample.Tile(9, "Ana"));
    tiles.removeRowWithID(5);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList("Sam", "Ana", "Maya", "Dana", "Lee"), rows(grid));
    // three columns: the fourth tile starts the second row; the spacing splits 8 px between columns
    assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(2).getTop());
    assertEquals(grid.getChildAt(0).getLeft(), grid.getChildAt(3).getLeft());
    assertTrue(grid.getChildAt(3).getTop() > grid.getChildAt(0).getBottom());
    assertEquals(6, manager.getRightDecorationWidth(grid.getChildAt(0)));
    assertEquals(2, manager.getLeftDecorationWidth(grid.getChildAt(1)));
    assertEquals(6, manager.getLeftDecorationWidth(grid.getChildAt(2)));
  }

  /**
   * Draws the screen's frames, as the device does (a pager scrolls as it draws), until the
   * condition holds.
   */
  private void drawUntil(String what, BooleanSupplier condition) {
    View root = screen.getWindow().getDecorView();
    Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
    waitUntil(what, () -> {
      root.draw(frame);
      return condition.getAsBoolean();
    });
  }

  private static boolean isSelected(CalendarMonthView month, LocalDate day) {
    View cell = month.getTextView(day);
    return ((ColorDrawable) cell.getBackground()).getColor() == PLUtil.getColor(android.R.color.darker_gray);
  }

  private static HorizontalDateSpinnerDayView day(View view, LocalDate date) {
    return first(view, HorizontalDateSpinnerDayView.class, day -> date.equals(day.getDate()));
  }

  /** The first text of each row the list shows, in order. */
  private static List<String> rows(RecyclerView list) {
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      TextView text = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(android.R.id.text1);
      rows.add(text.getText().toString());
    }
    return rows;
  }
}
