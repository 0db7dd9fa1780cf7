/*
 * Checks the app's custom widgets and list components as they sit on WidgetsExample's screen,
 * which each test opens fresh after a fresh install. Tests find widgets by id, act on them, and
 * let the main looper or real drawing move them on. frames runs half a second of looper time,
 * drawUntil draws the whole window on each poll for widgets that advance only as they draw, and
 * drawnPixel reads colours from a real render. Tests with native graphics need actual text
 * measuring and pixel output.
 */
package net.dorrilin.common;

import static net.dorrilin.common.Screens.first;
import static net.dorrilin.common.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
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
import net.dorrilin.common.util.HeaderItemRow;
import net.dorrilin.common.widget.NonSwipeViewPager;
import net.dorrilin.common.widget.PLAudioPlayer;
import net.dorrilin.common.widget.PLEditText;
import net.dorrilin.common.widget.PLNetworkImageView;
import net.dorrilin.common.widget.PLTabIndicator;
import net.dorrilin.common.widget.SquareImageView;
import net.dorrilin.common.widget.TwoLineRow;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The widgets and list components on WidgetsExample's screen, each doing what its code says. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

  /**
   * The example activity opened for the current test.
   */
  private FragmentActivity screen;

  @Before
  public void setUp() {
    Server.freshInstall();
    screen = WidgetsExample.open();
  }

  @Test
  public void exampleRendersEveryComponentFromItsXml() {
    // Every class here must have a shown, laid-out instance under the example content; a missing
    // one fails with its own name.
    Class<?>[] components = {PLTabIndicator.class, NonSwipeViewPager.class, SlidingTabLayout.class,
      SlidingTabIndicator.class, SlidingTabItem.class, HorizontalDateSpinner.class,
      HorizontalSpinnerWeekView.class, HorizontalDateSpinnerDayView.class, CalendarMonthView.class, CircleView.class, DottedTextView.class,
      RecipientIcon.class, TwoLineRow.class, SquareImageView.class, CroppedImageView.class,
      PLNetworkImageView.class, AmplitudeDisplay.class, AutoResizeTextView.class, PLEditText.class,
      GridLayout.class, GridRecyclerView.class, ListRecyclerView.class, ListView.class};
    View content = screen.findViewById(R.id.example_content);
    for (Class<?> component : components) {
      // first walks the content depth first, and candidates must be shown, so a hidden instance
      // does not count.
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

    // Drawing the whole content into a bitmap of its size runs every widget's drawing code once;
    // any exception fails the test.
    content.draw(new Canvas(Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888)));
  }

  @Test
  public void monthViewLaysOutTheMonthAndMarksTheSelectedDay() {
    CalendarMonthView month = screen.findViewById(R.id.example_month);
    List<LocalDate> picked = new ArrayList<>();
    month.setDelegate(picked::add);
    // The month's grid is its first child: seven weekday labels at children 0 to 6, then one cell
    // per day from the Sunday that starts the first week.
    ViewGroup grid = (ViewGroup) month.getChildAt(0);

    // six weeks from the Sunday of March 1, 2026, under the weekday labels
    TextView sunday = (TextView) grid.getChildAt(0);
    DottedTextView first = month.getTextView(new LocalDate(2026, 3, 1));
    assertEquals("Sun", sunday.getText().toString());
    // Here the month begins on a Sunday, so its first day is the first cell, child 7. Six weeks
    // make 42 cells, so the last, child 48, is the day 41 days after it and carries that date as
    // its tag.
    assertEquals(first, grid.getChildAt(7));
    assertEquals("1", first.getText().toString());
    assertEquals(new LocalDate(2026, 4, 11), grid.getChildAt(48).getTag());
    // Each day cell lines up under its weekday label and starts below it.
    assertEquals(sunday.getLeft(), first.getLeft());
    assertTrue(first.getTop() >= sunday.getBottom() && first.getHeight() > 0);
    // The example marks one day with a dot and leaves its selected day without one.
    assertTrue(month.getTextView(new LocalDate(2026, 3, 12)).showingDot());
    assertFalse(month.getTextView(WidgetsExample.DAY).showingDot());

    // isSelected reads the cell's background colour; a tap must move the selection to the tapped
    // day and report that day to the delegate once.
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

    // Tapping a day cell selects it and makes it the spinner's current date.
    day(spinner, new LocalDate(2026, 3, 12)).performClick();
    assertEquals(new LocalDate(2026, 3, 12), spinner.getCurrentDate());
    assertTrue(day(spinner, new LocalDate(2026, 3, 12)).isDateSelected());
    assertFalse(day(spinner, WidgetsExample.DAY).isDateSelected());

    ViewPager weeks = spinner.findViewById(R.id.horizontal_date_spinner_week_pager);
    // A smooth move to page 4 only advances as frames are drawn. Once it lands the pager is back
    // at page 3 while the date has moved on by a week, and the delegate has seen both picks.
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
    // Tapping a tab moves the pager, and moving the pager selects the matching tab.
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
    // The sliding indicator is placed by its left margin, so the test draws until that margin
    // reaches the third tab's left edge, then checks the indicator has that tab's width.
    drawUntil("the indicator under the third tab", () ->
      ((ViewGroup.MarginLayoutParams) thumb.getLayoutParams()).leftMargin == slidingTabs.getChildAt(2).getLeft());
    assertEquals(slidingTabs.getChildAt(2).getWidth(), thumb.getLayoutParams().width);
    slidingTabs.getChildAt(1).performClick();
    assertEquals(1, slidingPager.getCurrentItem());

    // a tab that a narrower strip cuts off on the right is scrolled fully into view when chosen
    HorizontalScrollView strip = sliding.findViewById(R.id.tab_strip);
    View second = slidingTabs.getChildAt(1);
    // Narrowing the strip to the middle of the second tab leaves that tab half cut off on the
    // right; the click must scroll until its whole width is inside the visible range.
    strip.getLayoutParams().width = second.getLeft() + second.getWidth() / 2;
    strip.requestLayout();
    // The new width applies only after a layout pass, which drawing brings about.
    drawUntil("the narrower strip", () -> strip.getWidth() == strip.getLayoutParams().width);
    second.performClick();
    assertTrue(strip.getScrollX() <= second.getLeft() && second.getRight() <= strip.getScrollX() + strip.getWidth());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void autoResizeTextShrinksToFitAndItsGroupFollows() {
    AutoResizeTextView title = screen.findViewById(R.id.example_resize_title);
    AutoResizeTextView subtitle = screen.findViewById(R.id.example_resize_subtitle);
    // The XML asks for 32 sp, converted here to pixels with the screen's metrics to compare
    // against getTextSize.
    float xmlSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32, screen.getResources().getDisplayMetrics());

    // At the XML size the title does not fit its box, so it shrinks until it fits on one line, and
    // the subtitle in its group takes the same size.
    assertTrue(title.getTextSize() < xmlSize);
    assertEquals(1, title.getLayout().getLineCount());
    assertEquals(title.getTextSize(), subtitle.getTextSize(), 0.01f);

    // shorter text grows back, to the largest size its box holds, and no larger than a maximum set since
    float shrunk = title.getTextSize();
    title.setText("Spring Concert");
    // The size is recomputed in the layout pass; isLayoutRequested clears once drawing has run it.
    drawUntil("the title laid out", () -> !title.isLayoutRequested());
    assertTrue(title.getTextSize() + " after " + shrunk, title.getTextSize() > shrunk);
    // A maximum of half the XML size caps the growth of short text at exactly that value.
    title.setMaxTextSize(xmlSize / 2);
    title.setText("Spring");
    drawUntil("the title laid out", () -> !title.isLayoutRequested());
    assertEquals(xmlSize / 2, title.getTextSize(), 0.01f);
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void autoResizeTextMadeInCodeStopsAtTheDefaultMinimumAndEllipsizesTheLinesThatFit() {
    AutoResizeTextView text = new AutoResizeTextView(screen);
    // Made in code there is no XML minimum, so the shrinking stops at MIN_TEXT_SIZE; a 40 px start
    // in a 200 by 60 px box is too large for this long text.
    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
    text.setText("Lakeside Unified School District Spring Concert Calendar and Winter Band Recital");
    screen.setContentView(text, new ViewGroup.LayoutParams(200, 60));
    drawUntil("the text laid out", () -> text.getWidth() == 200 && !text.isLayoutRequested());

    assertEquals(AutoResizeTextView.MIN_TEXT_SIZE, text.getTextSize(), 0.01f);
    // at that size two lines fit in 60 px, the second ending in the ellipsis
    assertTrue(text.getText().toString(), text.getText().toString().endsWith("..."));
    assertEquals(2, text.getLayout().getLineCount());
  }

  @Test
  public void filterNarrowsTheListUnderItsHeaders() {
    ListRecyclerView list = screen.findViewById(R.id.example_list);
    WidgetsExample.PeopleAdapter people = (WidgetsExample.PeopleAdapter) list.getAdapter();

    // The filter ignores case and keeps the header above the matching person; the test waits until
    // the adapter reports that it has filtered and is no longer filtering.
    people.filter("BEN");
    waitUntil("the filtered list", () -> people.filtered && !people.isCurrentlyFiltering());
    assertEquals(Arrays.asList("Staff", "Ben Rich"), rows(list));

    people.filter("rivera");
    // Three rows: the Students header and the two people who share that surname.
    waitUntil("the filtered list", () -> people.getItemCount() == 3);
    assertEquals(Arrays.asList("Students", "Sam Rivera", "Maya Rivera"), rows(list));

    people.resetFilter();
    shadowOf(Looper.getMainLooper()).idle();
    // Reset brings back all seven rows: two headers and five people.
    assertEquals(7, rows(list).size());
  }

  @Test
  public void listsShowHeaderAndItemRows() {
    ListRecyclerView list = screen.findViewById(R.id.example_list);
    RecyclerView.LayoutManager manager = list.getLayoutManager();
    assertEquals(Arrays.asList("Students", "Sam Rivera", "Maya Rivera", "Lee Park", "Staff", "Ana Ortiz", "Ben Rich"), rows(list));
    // dividers only between two items
    assertEquals(0, manager.getBottomDecorationHeight(list.getChildAt(0)));
    // Child 0 is a header and child 3 is the last student before the Staff header, so neither has
    // a divider below; child 1 is followed by another person and does.
    assertTrue(manager.getBottomDecorationHeight(list.getChildAt(1)) > 0);
    assertEquals(0, manager.getBottomDecorationHeight(list.getChildAt(3)));

    ListView links = screen.findViewById(R.id.example_array_list);
    // In the array list the first entry takes no taps and the second does.
    assertFalse(links.getAdapter().isEnabled(0));
    assertTrue(links.getAdapter().isEnabled(1));

    PLRecyclerViewFragment messages = (PLRecyclerViewFragment) screen.getSupportFragmentManager().findFragmentById(R.id.example_fragment);
    ViewFlipper flipper = messages.getView().findViewById(R.id.flipper);
    // With no messages the fragment's flipper shows child 2, the empty text.
    assertEquals(2, flipper.getDisplayedChild());
    assertEquals("No new messages", ((TextView) messages.getView().findViewById(android.R.id.empty)).getText().toString());
  }

  @Test
  public void gridPlacesTilesInColumnsAndKeepsThemById() {
    GridRecyclerView grid = screen.findViewById(R.id.example_grid);
    WidgetsExample.TileAdapter tiles = (WidgetsExample.TileAdapter) grid.getAdapter();
    RecyclerView.LayoutManager manager = grid.getLayoutManager();

    // Adding tile 9 after the tile with id 1 and removing the tile with id 5 leaves five tiles in
    // this order once the looper runs the updates.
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

  @Test
  public void listRowsTakeTapsByTheirOwnKindWhenTheAdapterChangesAndAfterARowIsRemoved() {
    PLRecyclerViewFragment messages = (PLRecyclerViewFragment) screen.getSupportFragmentManager().findFragmentById(R.id.example_fragment);
    ListRecyclerView list = messages.getView().findViewById(android.R.id.list);
    List<Integer> tapped = new ArrayList<>();
    messages.setListener((view, holder, position, id) -> tapped.add(position));
    WidgetsExample.PeopleAdapter people = (WidgetsExample.PeopleAdapter) messages.getAdapter();
    // The fragment's adapter takes the same rows as the example list, headers included.
    people.setRows(((WidgetsExample.PeopleAdapter) ((ListRecyclerView) screen.findViewById(R.id.example_list)).getAdapter()).getRows());
    // Hiding the loading view shows the list, whose rows then lay out over the frames.
    messages.showLoading(false);
    frames();

    // a list of staff only: its first row is an item where the students' header was
    WidgetsExample.PeopleAdapter staff = new WidgetsExample.PeopleAdapter();
    staff.setRows(Arrays.asList(HeaderItemRow.<Object>itemRow(WidgetsExample.person("901", "Ana Ortiz", "TEACHER"))));
    messages.setAdapter(staff);
    frames();
    // The view at position 0 may be the one that showed the Students header; tapped must still
    // report 0, so click handling follows the row now bound.
    list.getChildAt(0).performClick();
    assertEquals(Arrays.asList(0), tapped);

    // back to everyone, seen down to the Staff header; once Sam is removed the header shows
    // where Lee was and still takes no taps
    messages.setAdapter(people);
    frames();
    // Scrolling down and back binds the header rows into views and leaves those views to be
    // reused.
    list.scrollToPosition(4);
    frames();
    list.scrollToPosition(0);
    frames();
    // Removing the row at index 1 moves the Staff header from position 4 to 3, where the last
    // student's item row was.
    people.removeRowAtIndex(1);
    people.notifyItemRemoved(1);
    frames();
    list.scrollToPosition(4);
    frames();
    // The view now showing the header must carry no click listener, even if it last showed an
    // item.
    assertFalse(list.getChildAt(rows(list).indexOf("Staff")).hasOnClickListeners());
  }

  @Test
  @Config(qualifiers = "xxhdpi")
  public void gridWithAnItemWidthFitsItsColumnsToTheScreen() {
    // A grid built in code with a 100 dp itemWidth attribute picks its column count from the
    // screen width instead of a fixed number.
    GridRecyclerView grid = new GridRecyclerView(screen, Robolectric.buildAttributeSet()
      .addAttribute(R.attr.itemWidth, "100dp").build());
    WidgetsExample.TileAdapter tiles = new WidgetsExample.TileAdapter();
    grid.setAdapter(tiles);
    for (String name : new String[] {"Sam", "Maya", "Dana", "Lee", "Kim"}) {
      tiles.add(new WidgetsExample.Tile(tiles.getItemCount() + 1, name));
    }
    screen.setContentView(grid);
    // Half a second of frames lets the grid measure the screen and lay out its tiles.
    frames();
    // a 320 dp screen holds four columns of at most 100 dp: the fifth tile starts the second row
    assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(3).getTop());
    assertTrue(grid.getChildAt(4).getTop() > grid.getChildAt(0).getTop());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void amplitudeRingIsDrawnAndFollowsTheVolume() {
    AmplitudeDisplay amplitude = screen.findViewById(R.id.example_amplitude);
    // the example's volume of 6 draws a ring 6 px thick inside the 48 px view
    assertEquals(Color.RED, drawnPixel(amplitude, 3, 24));
    assertEquals(Color.WHITE, drawnPixel(amplitude, 9, 24));

    // Clearing the invalidation flag first proves that the broadcast, not an earlier draw, asked
    // for the redraw.
    shadowOf(amplitude).clearWasInvalidated();
    // A volume of 12 sent as a local broadcast must thicken the ring, so the point 9 px in turns
    // from white to red.
    LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(AmplitudeDisplay.PL_VOLUME_UPDATE).putExtra("volume", 12f));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(amplitude).wasInvalidated());
    assertEquals(Color.RED, drawnPixel(amplitude, 9, 24));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void bitmapLoaderCutsAnOvalWithTheChosenBorderIntoAButton() {
    String url = "http://test-a.dev.example/images/blue.png";
    Bitmap blue = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
    // A 40 px all-blue bitmap goes into a private cache under the key the loader looks up, so no
    // download is needed.
    blue.eraseColor(Color.BLUE);
    LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();
    cache.put(PLBitmapCache.cacheKey(url, "blue.png", 0, 0), blue);

    ImageButton button = new ImageButton(screen);
    PLBitmapLoader.getLoader(url, 0, 0).withCache(cache).intoImageButton(button).withBorder(6, Color.RED)
      .loadOval(1, new Point(0, 0), PLBitmapLoader.Gravity.CENTER);
    // Two px in from the left edge, at mid-height, lies inside the 6 px red border.
    assertEquals(Color.RED, ((BitmapDrawable) button.getDrawable()).getBitmap().getPixel(2, 20));

    // with no border the oval's edge is the picture's own
    ImageView plain = new ImageView(screen);
    PLBitmapLoader.getLoader(url, 0, 0).withCache(cache).intoImageView(plain)
      .loadOval(1, new Point(0, 0), PLBitmapLoader.Gravity.CENTER);
    int edge = ((BitmapDrawable) plain.getDrawable()).getBitmap().getPixel(0, 20);
    // The oval's leftmost pixel is on the edge, where anti-aliasing can lower alpha; OR-ing in
    // full alpha compares only the colour, which must stay blue.
    assertEquals(Integer.toHexString(edge), Color.BLUE, edge | 0xff000000);
  }

  @Test
  public void networkImageFromTheLayoutShowsItsPlaceholderThenItsPicture() {
    String crest = "http://test-a.dev.example/images/crest.png";
    // imageUrl and defaultResId come from the attributes; the default drawable must show at once,
    // before any picture.
    PLNetworkImageView image = new PLNetworkImageView(screen, Robolectric.buildAttributeSet()
      .addAttribute(R.attr.imageUrl, crest).addAttribute(R.attr.defaultResId, "@drawable/organization_default").build());
    assertNotNull(image.getDrawable());
    image.setImageUrl(crest);
    // The crest is 16 px wide, and that width tells it apart from the placeholder.
    waitUntil("the crest (16 px)", () -> {
      Drawable shown = image.getDrawable();
      return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == 16;
    });
  }

  @Test
  public void recipientIconMadeInCodeShowsTheInitials() {
    RecipientIcon icon = new RecipientIcon(screen);
    // A two-word name gives one initial from each word.
    icon.initPerson(null, null, "Ann Lee");
    assertEquals("AL", ((TextView) icon.findViewById(R.id.text)).getText().toString());
  }

  @Test
  public void audioPlayerPlaysAFileOfAnyNameAndIsPreparedAgainBeforeItPlays() throws Exception {
    // the device's player: every file lasts 95 seconds
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(95000, 0));
    // An upper-case MP3 extension and a space in the name; one byte is enough because the player's
    // media info comes from the provider set above.
    File recording = new File(screen.getCacheDir(), "Spring Concert.MP3");
    Files.write(recording.toPath(), new byte[] {0});
    PLAudioPlayer audio = new PLAudioPlayer(screen);
    ViewGroup content = screen.findViewById(R.id.example_content);
    content.addView(audio);
    audio.setTarget(recording);
    // Preparing completes on the main looper; idling it brings the player to READY.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(PLAudioPlayer.State.READY, audio.getCurrentState());

    audio.play();
    // stop leaves the player needing a new prepare, so the next play must wait for it rather than
    // play at once; after the looper runs the prepare, play works.
    audio.stop();
    audio.play();
    assertFalse("playing while it is prepared again", audio.isPlaying());
    shadowOf(Looper.getMainLooper()).idle();
    audio.play();
    assertTrue(audio.isPlaying());

    // scrolled away and back, it is prepared again from the start; once reset it stays empty
    content.removeView(audio);
    // Detaching and attaching again starts a new prepare from the start: LOADING until the looper
    // runs.
    content.addView(audio);
    assertEquals(PLAudioPlayer.State.LOADING, audio.getCurrentState());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(PLAudioPlayer.State.READY, audio.getCurrentState());
    // After reset the player has no file, so a new attach loads nothing.
    audio.reset();
    content.removeView(audio);
    content.addView(audio);
    assertEquals(PLAudioPlayer.State.NO_FILE, audio.getCurrentState());
  }

  @Test
  public void audioPlayersTakeOnlyTheFileTypeFoundForTheirOwnAddress() {
    PLAudioPlayer answered = new PLAudioPlayer(screen);
    PLAudioPlayer waiting = new PLAudioPlayer(screen);
    // neither address names a file type; the second host is not reachable, so no type comes for it
    answered.setTarget(Uri.parse("https://test-a.dev.example/files/announcement"));
    waiting.setTarget(Uri.parse("https://offline.dev.example/announcement"));
    // Only the first address answers the type check; its result, ERROR, must not reach the second
    // player, which stays READY_TO_LOAD.
    waitUntil("the first player's file type", () -> answered.getCurrentState() == PLAudioPlayer.State.ERROR);
    assertEquals(PLAudioPlayer.State.READY_TO_LOAD, waiting.getCurrentState());
  }

  /** Lets the main looper run the screen's frames (layout, animations). */
  private static void frames() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
  }

  /** The colour at a point of the view as the screen draws it. */
  private int drawnPixel(View view, int x, int y) {
    // Draws the whole content, then turns the view's window position into content coordinates, so
    // x and y count from the view's top-left corner.
    View content = screen.findViewById(R.id.example_content);
    Bitmap picture = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
    content.draw(new Canvas(picture));
    int[] at = new int[2];
    int[] origin = new int[2];
    view.getLocationInWindow(at);
    content.getLocationInWindow(origin);
    return picture.getPixel(at[0] - origin[0] + x, at[1] - origin[1] + y);
  }

  /**
   * Draws the screen's frames, as the device does (a pager scrolls as it draws), until the
   * condition holds.
   */
  private void drawUntil(String what, BooleanSupplier condition) {
    View root = screen.getWindow().getDecorView();
    // One bitmap the size of the window is drawn again on each poll, and waitUntil also runs the
    // main looper between draws.
    Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
    waitUntil(what, () -> {
      root.draw(frame);
      return condition.getAsBoolean();
    });
  }

  private static boolean isSelected(CalendarMonthView month, LocalDate day) {
    View cell = month.getTextView(day);
    // The background must be a ColorDrawable; a selected cell uses the darker_gray system colour.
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
      // A row is either a TextView itself or holds one with the id text1.
      TextView text = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(android.R.id.text1);
      rows.add(text.getText().toString());
    }
    return rows;
  }
}
