/*
 * Robolectric tests of advertisements: loading them from the test server into the local database,
 * showing them in a Marquee between stories, and counting impressions, taps and conversions on the
 * server. Before each test the cached ads and recorded impressions are cleared so that counts
 * start at zero. load() turns the callback-based loader into a plain call by waiting until
 * onSuccess has stored a list. counts() asks the server for an ad's tallies, which the tests read
 * as impressions at index 0, taps at 1 and conversions at 2. shownMarquee() builds a Marquee with
 * a flipper inside a started Activity and marks its window visible, so that rotation can run.
 */
package net.dorrilin.common;

import static net.dorrilin.common.Screens.texts;
import static net.dorrilin.common.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.widget.Marquee;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementTest {

  @Before
  public void signedIn() {
    Server.signedInAsDana();
    // Cached ads or leftover impressions from another test would change which ads load and what
    // the server counts.
    Advertisement.removeCachedAds();
    Api.clearAdImpressions();
  }

  /**
   * Waits for the first onSuccess and returns that list. Only onSuccess is overridden, so this
   * helper is meant for loads that succeed.
   */
  private static List<Advertisement> load(Advertisement.Location location) {
    List<List<Advertisement>> loaded = new ArrayList<>();
    Advertisement.loadAdvertisementsFromServer(new PLUtil.Callback<List<Advertisement>>() {
      @Override
      public void onSuccess(List<Advertisement> ads) {
        loaded.add(ads);
      }
    }, location, null);
    waitUntil("the ads", () -> !loaded.isEmpty());
    return loaded.get(0);
  }

  private static List<Integer> ids(List<Advertisement> ads) {
    List<Integer> ids = new ArrayList<>();
    for (Advertisement ad : ads) {
      ids.add(ad.getId());
    }
    return ids;
  }

  /**
   * Index 0 holds impressions, 1 taps and 2 conversions, as the tests below read them.
   */
  private static int[] counts(int adId) {
    return Server.call("adCounts", adId);
  }

  @Test
  public void aFailedLoadReportsItsErrorAndTheNextLoadAsksAgain() {
    List<Object> outcome = new ArrayList<>();
    // the district's server is down for the first load
    Server.call("stop");
    // The finally block restarts the server even if the wait fails, so later tests still reach it.
    try {
      Advertisement.loadAdvertisementsFromServer(new PLUtil.Callback<List<Advertisement>>() {
        @Override
        public void onSuccess(List<Advertisement> ads) {
          outcome.add(ads);
        }

        @Override
        public void onError(Exception e) {
          outcome.add(e);
        }
      }, Advertisement.Location.TOP_STORIES, null);
      waitUntil("the failed load", () -> !outcome.isEmpty());
    } finally {
      Server.call("start");
    }
    // The first outcome must be the Exception passed to onError, not a list.
    assertTrue(outcome.get(0) instanceof Exception);

    // The next load has to ask the server again and get both ads, so the failure was not kept as
    // an empty result.
    assertEquals(List.of(801, 802), ids(load(Advertisement.Location.TOP_STORIES)));
  }

  @Test
  public void adsLoadAndAreStored() throws Exception {
    // Ad 799 is stored first, so the check below shows that a load replaces the stored ads instead
    // of adding to them.
    DatabaseUtil.createOrUpdate(Advertisement.fromJson(new JSONObject("{\"id\": 799, \"title\": \"Old sale\"}")));

    assertEquals(List.of(801, 802), ids(load(Advertisement.Location.TOP_STORIES)));
    // the ended ad 803 and the one no longer served are not kept
    assertEquals(List.of(801, 802), ids(DatabaseUtil.queryForAll(Advertisement.class)));
    // The per-location frequencies arrive with the load: 3 for top stories and 4 for news.
    assertEquals(3, Advertisement.getFrequency(Advertisement.Location.TOP_STORIES));
    assertEquals(4, Advertisement.getFrequency(Advertisement.Location.NEWS));
  }

  /** A marquee on a shown screen, as the app's top stories hold it. */
  private static Marquee shownMarquee() {
    // the device creates the app's content providers at start (Robolectric does not)
    Robolectric.setupContentProvider(PicassoProvider.class);
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    Marquee marquee = new Marquee(host, null);
    ViewFlipper flipper = new ViewFlipper(host);
    // The flipper gets R.id.flipper and becomes the marquee's child, standing in for the layout
    // the app inflates.
    flipper.setId(R.id.flipper);
    marquee.addView(flipper);
    host.setContentView(marquee);
    // the device tells the window it is shown (Robolectric's windows stay hidden)
    host.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
    return marquee;
  }

  @Test
  public void marqueeShowsAnAdAfterItsTicksAndTheServerCountsOneImpression() {
    Marquee marquee = shownMarquee();
    Activity host = (Activity) marquee.getContext();
    for (String story : new String[] {"Science fair winners", "New library hours"}) {
      View item = marquee.createMarqueeItem();
      ((TextView) item.findViewById(R.id.article_title)).setText(story);
      marquee.addItem(item);
    }
    marquee.setAds(load(Advertisement.Location.TOP_STORIES), Advertisement.getFrequency(Advertisement.Location.TOP_STORIES));
    marquee.startFlipping();

    int ticks = 0;
    int shown = 0;
    boolean showing = false;
    // Each pass moves the main looper on five seconds, one tick, for at most 40 ticks. shown
    // counts only the ticks where ad 801 appears after not being shown, so a run of false, true,
    // true, false, true counts two showings.
    while (shown < 2 && ticks++ < 40) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
      // The first tick has to show a story, not an ad.
      assertTrue("the first tick shows a story", ticks > 1 || !marquee.isShowingAd());
      boolean now = marquee.isShowingAd() && marquee.getDisplayedAd().getId() == 801;
      if (now && !showing) {
        shown++;
        // While the ad is displayed, its title is among the host's visible texts.
        assertTrue(texts(host).contains("Back-to-School Book Sale"));
      }
      showing = now;
    }
    assertEquals("ad 801 shown twice", 2, shown);

    // once a tap sent after them has arrived, only one impression was counted
    Api.AdvertisementTrackEvent(Advertisement.Event.TAP, 801);
    // Waiting on the tap count, not on the impression count, keeps the check from passing before a
    // second impression could have arrived.
    waitUntil("the tap", () -> counts(801)[1] == 1);
    assertEquals(1, counts(801)[0]);

    // a shorter list of ads, set after both have rotated, is shown from its first
    marquee.setAds(load(Advertisement.Location.TOP_STORIES).subList(0, 1), Advertisement.getFrequency(Advertisement.Location.TOP_STORIES));
    // Up to 12 more five-second ticks for ad 801 to come round from the one-item list.
    boolean shownAgain = false;
    for (int tick = 0; tick < 12 && !shownAgain; tick++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
      shownAgain = marquee.isShowingAd() && marquee.getDisplayedAd().getId() == 801;
    }
    assertTrue("ad 801 shown again", shownAgain);
  }

  @Test
  public void anAdWithoutAPictureShowsOnlyItsTitleOverItsColour() throws Exception {
    Marquee marquee = shownMarquee();
    View item = marquee.createMarqueeItem();
    marquee.addItem(item);
    // the marquee shows an ad's view before it fills it
    marquee.getViewFlipper().setDisplayedChild(0);
    waitUntil("the banner's layout", () -> item.getWidth() > 0);
    ImageView picture = item.findViewById(R.id.image);
    // The first fill uses a loaded ad that has a picture, so the image view holds a drawable
    // before the ad without a picture is set.
    marquee.populateMarqueeItem(item, load(Advertisement.Location.TOP_STORIES).get(0));
    waitUntil("the picture", () -> picture.getDrawable() != null);

    marquee.populateMarqueeItem(item, Advertisement.fromJson(new JSONObject("{\"id\": 804, \"title\": \"Bake sale\"}")));
    // Filling the same item with an ad that has no image has to clear the earlier drawable rather
    // than keep the previous ad's picture.
    assertNull(picture.getDrawable());
    assertEquals("Bake sale", ((TextView) item.findViewById(R.id.article_title)).getText().toString());
  }

  @Test
  public void openingAnAdCountsATapAndItsButtonAConversionAndOpensTheLink() {
    // The first ad for ALL is expected to be 801, whose counts are checked below.
    Advertisement ad = load(Advertisement.Location.ALL).get(0);
    AdvertisementDetail detail = Screens.launch(AdvertisementDetail.class,
      Advertisement.viewDetailIntent(RuntimeEnvironment.getApplication(), ad));
    assertTrue(texts(detail).containsAll(List.of("Harbor Books & Cafe", "Back-to-School Book Sale",
      "20% off every book for Lakeside families this month.")));
    // Opening the detail screen is enough to send the tap.
    waitUntil("the tap", () -> counts(801)[1] == 1);

    // The button both starts CustomLink with the ad's link and records one conversion.
    detail.findViewById(R.id.advertisement_button).performClick();

    Intent link = Screens.nextStartedActivity();
    assertEquals(CustomLink.class.getName(), link.getComponent().getClassName());
    assertEquals("http://www.harborbooks.example/sale", link.getStringExtra("url"));
    waitUntil("the conversion", () -> counts(801)[2] == 1);
    // Opening the detail screen records no impression.
    assertEquals(0, counts(801)[0]);
  }
}
