/*
 * Builds one FragmentActivity in Robolectric, inflates the example layout into it and wires each
 * widget with sample data. It then prints and saves the screen, types a query, clicks the search
 * button and saves it again. open does all the wiring and ends by idling the main looper, so
 * queued work such as the local broadcast runs before show reads the screen. The nested adapters
 * feed the pager, the tile grid, the people list and the link list, and the search button filters
 * PeopleAdapter. Pictures are drawn from the example_content view only, not the whole window.
 */
package net.dorrilin.common;

import static net.dorrilin.common.Screens.texts;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.loginotp.PLButtonUtils;
import net.dorrilin.common.model.Link;
import net.dorrilin.common.model.RecipientPerson;
import net.dorrilin.common.util.HeaderItemArrayList;
import net.dorrilin.common.util.HeaderItemRow;
import net.dorrilin.common.util.IDRecyclerViewAdapter;
import net.dorrilin.common.util.OnSingleClickListener;
import net.dorrilin.common.util.PLTextWatcher;
import net.dorrilin.common.util.PermissionUtil;
import net.dorrilin.common.util.RecyclerViewIDRow;
import net.dorrilin.common.util.ToastUtil;
import net.dorrilin.common.widget.AmplitudeDisplay;
import net.dorrilin.common.widget.AutoResizeTextView;
import net.dorrilin.common.widget.AutoResizeTextViewGroup;
import net.dorrilin.common.widget.CalendarMonthView;
import net.dorrilin.common.widget.GridRecyclerView;
import net.dorrilin.common.widget.HorizontalDateSpinner;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.PLEditText;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;
import net.dorrilin.common.widget.PLNetworkImageView;
import net.dorrilin.common.widget.PLTabIndicator;
import net.dorrilin.common.widget.SquareImageView;
import net.dorrilin.common.widget.TwoLineRow;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Puts the module's widgets and list components on one screen (example/res/layout/
 * widgets_example.xml, each set up by its XML attributes) with sample data, as the app's screens
 * use them: tabs over a pager, the date spinner and month of a calendar, recipient icons, a search
 * field over a list of students, link and tile lists. Prints what the screen shows, types a search
 * and saves both pictures under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsExample {

  /**
   * The date that both the date spinner and the month view open on; the month view lays out the
   * month that holds it.
   */
  static final LocalDate DAY = new LocalDate(2026, 3, 11);

  @Test
  public void show() throws Exception {
    FragmentActivity screen = open();
    System.out.println("== widgets: " + texts(screen));
    save(screen, "widgets");

    ((EditText) screen.findViewById(R.id.example_search)).setText("rivera");
    // The click runs the OnSingleClickListener set in open, which filters the people list when the
    // trimmed query has at least two characters.
    screen.findViewById(R.id.example_search_button).performClick();
    // Printing and saving wait until the list adapter reports 3 rows, so they show the filtered
    // list rather than the full one.
    Screens.waitUntil("the filtered list", () -> ((ListRecyclerView) screen.findViewById(R.id.example_list)).getAdapter().getItemCount() == 3);
    System.out.println("== widgets, searched 'rivera': " + texts(screen));
    save(screen, "widgets-search");
  }

  /** Starts the screen and fills it with sample data. */
  static FragmentActivity open() {
    // setup() takes the activity through create, start and resume; the content view is set
    // afterwards, so every widget below is wired on a resumed activity.
    FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    screen.setContentView(R.layout.widgets_example);

    ViewPager pager = screen.findViewById(R.id.example_pager);
    // Three pages whose titles come from the adapter's getPageTitle; the tab indicator is then
    // tied to this pager.
    pager.setAdapter(new TitlePagerAdapter("News", "Events", "Menus"));
    ((PLTabIndicator) screen.findViewById(R.id.example_tabs)).setViewPager(pager);

    HorizontalDateSpinner spinner = screen.findViewById(R.id.example_date_spinner);
    // The predicate is true on days 4, 8, 12 and so on of every month, so several days in the
    // shown range carry the data source's flag.
    spinner.setDataSource(date -> date.getDayOfMonth() % 4 == 0);
    spinner.setCurrentDate(DAY);
    CalendarMonthView month = screen.findViewById(R.id.example_month);
    month.setDataSource(day -> day.getDayOfMonth() % 4 == 0);
    // withDayOfMonth(1) gives the first day of the sample date's month, which is the month the
    // view is set to.
    month.setMonth(DAY.withDayOfMonth(1));
    month.setSelectedDate(DAY, false);

    ((TwoLineRow) screen.findViewById(R.id.example_two_line)).setLine1("Lakeside");
    ((PLNetworkImageView) screen.findViewById(R.id.example_network_image)).setImageUrl(null);
    SquareImageView square = screen.findViewById(R.id.example_square);
    square.setImageResource(R.drawable.account_default);
    // A click asks for the camera permission and shows the edit-picture toast from the callback
    // passed in; the permission itself is granted at the end of open.
    square.setOnClickListener(v -> PermissionUtil.requestCameraPermission(screen,
      () -> ToastUtil.showToast(screen, R.string.Edit_profile_picture)));
    // LocalBroadcastManager delivers this broadcast, which has the display's volume action and a
    // float "volume" extra, through the main looper, and open idles that looper before returning.
    LocalBroadcastManager.getInstance(screen).sendBroadcast(
      new Intent(AmplitudeDisplay.PL_VOLUME_UPDATE).putExtra("volume", 6f));

    // Both resize views are handed the same group object before either of their texts is set.
    AutoResizeTextViewGroup titles = new AutoResizeTextViewGroup();
    for (int id : new int[] {R.id.example_resize_title, R.id.example_resize_subtitle}) {
      ((AutoResizeTextView) screen.findViewById(id)).setTextViewGroup(titles);
    }
    ((TextView) screen.findViewById(R.id.example_resize_title)).setText("Lakeside Unified School District Spring Concert Calendar");
    ((TextView) screen.findViewById(R.id.example_resize_subtitle)).setText("March");

    ViewGroup gridLayout = screen.findViewById(R.id.example_grid_layout);
    // Six plain TextViews are added by hand to the layout's grid container.
    for (String name : new String[] {"Classes", "Grades", "Library", "Bus", "Calendar", "Directory"}) {
      TextView cell = new TextView(screen);
      cell.setText(name);
      gridLayout.addView(cell);
    }
    TileAdapter tiles = new TileAdapter();
    ((GridRecyclerView) screen.findViewById(R.id.example_grid)).setAdapter(tiles);
    for (String name : new String[] {"Sam", "Maya", "Dana", "Lee", "Kim"}) {
      // Each tile's id is the adapter's count plus one, so as long as add grows the count by one,
      // the five tiles get ids 1 to 5 in order.
      tiles.add(new Tile(tiles.getItemCount() + 1, name));
    }

    PeopleAdapter people = new PeopleAdapter();
    ((ListRecyclerView) screen.findViewById(R.id.example_list)).setAdapter(people);
    // onPostExecute is called directly on this thread, so the rows reach the adapter at once with
    // no task run. They are a Students header with three people and a Staff header with two, seven
    // rows in all.
    new PLCallback<List<HeaderItemRow<Object>>, Void>() {
      @Override
      public void onPostExecute(List<HeaderItemRow<Object>> rows) {
        people.setRows(rows);
      }
    }.onPostExecute(Arrays.asList(
      HeaderItemRow.headerRow("Students"),
      HeaderItemRow.itemRow(person("1002", "Sam Rivera", "STUDENT")),
      HeaderItemRow.itemRow(person("1003", "Maya Rivera", "STUDENT")),
      HeaderItemRow.itemRow(person("1004", "Lee Park", "STUDENT")),
      HeaderItemRow.headerRow("Staff"),
      HeaderItemRow.itemRow(person("901", "Ana Ortiz", "TEACHER")),
      HeaderItemRow.itemRow(person("902", "Ben Rich", "PRINCIPAL"))));

    PLEditText search = screen.findViewById(R.id.example_search);
    Button searchButton = screen.findViewById(R.id.example_search_button);
    // The button starts disabled; the watcher added next is handed both the field and the button.
    PLButtonUtils.enableButton(searchButton, false);
    search.addTextChangedListener(PLTextWatcher.getTextWatcher(search, searchButton));
    searchButton.setOnClickListener(new OnSingleClickListener() {
      @Override
      public void onSingleClick(View v) {
        clearClicked(v);
        String query = search.getText().toString().trim();
        // The query is trimmed first, so "  a " counts as one character and shows the toast, while
        // a six-letter name goes to the filter.
        if (query.length() < 2) {
          ToastUtil.showToast(screen, R.string.Enter_at_least_2_characters);
        } else {
          people.filter(query);
        }
      }
    });

    // Headers are Strings and items are Links, the same two classes LinkAdapter is given; the list
    // ends up with five entries, two headers and three links.
    HeaderItemArrayList<String, Link> links = new HeaderItemArrayList<>(String.class, Link.class);
    links.addHeader("Links");
    links.addItem(link("Lunch Menu"));
    links.addItem(link("Bus Schedule"));
    links.addHeader("Documents");
    links.addItem(link("Spring Concert Flyer"));
    ((ListView) screen.findViewById(R.id.example_array_list)).setAdapter(new LinkAdapter(links));

    PLRecyclerViewFragment messages = new PLRecyclerViewFragment();
    // commitNow adds the fragment synchronously, so it has reached the activity's state before
    // setAdapter, setEmptyText and showLoading are called next.
    screen.getSupportFragmentManager().beginTransaction().add(R.id.example_fragment, messages).commitNow();
    // A fresh PeopleAdapter with no rows set, so this fragment lists nothing.
    messages.setAdapter(new PeopleAdapter());
    messages.setEmptyText("No new messages");
    messages.showLoading(false);

    // Grants CAMERA on the Robolectric application shadow, so permission checks against the
    // application see it as granted.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    // Runs every task queued on the main looper, including delivery of the local broadcast sent
    // above, before the screen is returned.
    shadowOf(Looper.getMainLooper()).idle();
    return screen;
  }

  static RecipientPerson person(String id, String name, String role) {
    // The name must have at least two space-separated words, or parts[1] throws; any later words
    // are dropped. Starting the sum with a String makes + join the two initial chars as text
    // instead of adding their char codes, so "Lee Park" gives "LP".
    String[] parts = name.split(" ");
    return new RecipientPerson(id, name, parts[0], parts[1], "" + parts[0].charAt(0) + parts[1].charAt(0), role, null, null, null);
  }

  static Link link(String name) {
    Link link = new Link();
    link.setName(name);
    return link;
  }

  private static void save(FragmentActivity screen, String name) throws Exception {
    View content = screen.findViewById(R.id.example_content);
    // Only the example_content view is drawn, at its laid-out size.
    Bitmap picture = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
    content.draw(new Canvas(picture));
    File dir = new File("target/screens");
    dir.mkdirs();
    try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  /** Pages that only show their title, for the tab indicator. */
  static class TitlePagerAdapter extends PagerAdapter {
    /**
     * One page per title, in the order given.
     */
    private final String[] titles;

    TitlePagerAdapter(String... titles) {
      this.titles = titles;
    }

    @Override
    public int getCount() {
      return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return titles[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // Each page is a TextView showing its title plus " page", so "News" shows "News page"; the
      // view itself is returned as the page's key.
      TextView page = new TextView(container.getContext());
      page.setText(titles[position] + " page");
      container.addView(page);
      return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // The key is the page view itself, so it can be removed from the container directly.
      container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // Matching by identity works because instantiateItem returns the very view it added.
      return view == object;
    }
  }

  /** Students and staff under their headers; the search filters them by name. */
  static class PeopleAdapter extends FilterableRecyclerViewAdapter<HeaderItemRow<Object>, PeopleAdapter.Holder> {

    /**
     * Tells PLHeaderItemRecyclerViewHolder which rows are headers and which adapter the rows
     * belong to.
     */
    class Holder extends PLHeaderItemRecyclerViewHolder<HeaderItemRow<Object>> {
      Holder(View itemView) {
        super(itemView);
      }

      @Override
      protected boolean rowIsHeader(HeaderItemRow<Object> row) {
        return row.isHeader();
      }

      @Override
      protected PLRecyclerViewAdapter<HeaderItemRow<Object>, ?> getAdapter() {
        return PeopleAdapter.this;
      }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
      // The view type is a RowType ordinal; headers get the header layout and items get the
      // two-line row.
      boolean header = HeaderItemRow.rowTypeFromOrdinal(viewType) == HeaderItemRow.RowType.HEADER;
      return new Holder(LayoutInflater.from(parent.getContext())
        .inflate(header ? R.layout.new_list_header : R.layout.new_list_row_twoline, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
      HeaderItemRow<Object> row = getRow(position);
      // The root of a header row's layout is itself the TextView; an item row puts the name in
      // text1 and the role in text2.
      if (row.isHeader()) {
        ((TextView) holder.itemView).setText(row.getHeader());
      } else {
        // Item rows in this list hold only RecipientPerson objects, which this cast relies on.
        RecipientPerson person = (RecipientPerson) row.getItem();
        ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(person.getName());
        ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(person.getRole());
      }
    }
  }

  /** A tile of the grid, kept by its row id. */
  static class Tile extends RecyclerViewIDRow<Tile.Kind> {
    /**
     * The single row kind every tile uses.
     */
    enum Kind { STUDENT }

    Tile(int id, String name) {
      super(id, Kind.STUDENT, name);
    }
  }

  static class TileAdapter extends IDRecyclerViewAdapter<Tile, RecyclerView.ViewHolder> {
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View tile = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_list_row_oneline, parent, false);
      // Each tile gets the light gray colour resolved through PLUtil as its background.
      tile.setBackgroundColor(PLUtil.getColor(R.color.pl_light_gray));
      return new RecyclerView.ViewHolder(tile) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      ((TextView) holder.itemView).setText(getRow(position).<String>get());
    }
  }

  /** Links under headers, in a plain list view. */
  static class LinkAdapter extends PLArrayAdapter<String, Link> {
    LinkAdapter(List<Object> items) {
      super(items, String.class, Link.class);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Header entries show the String item as it is; other entries show the Link's name.
      boolean header = getItemViewType(position) == HEADER;
      TextView row = (TextView) LayoutInflater.from(parent.getContext())
        .inflate(header ? R.layout.new_list_header : R.layout.new_list_row_oneline, parent, false);
      Object item = getItem(position);
      row.setText(header ? (String) item : ((Link) item).getName());
      return row;
    }
  }
}
