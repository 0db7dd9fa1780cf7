package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays the device's part in tests: runs the main looper while the app's worker threads and the
 * stand-in server work, starts the activities the app asks for, and reads what screens show.
 */
final class Screens {

  private Screens() {
  }

  static void waitUntil(String what, BooleanSupplier condition) {
    waitUntil(() -> what, condition);
  }

  /**
   * Polls for up to 20 seconds. Each pass runs main-looper work due within the next 50 ms of
   * looper time, then sleeps 10 ms of real time so worker threads and the server can get ahead.
   * The description is built only on timeout, so it can report the state at that moment.
   */
  static void waitUntil(java.util.function.Supplier<String> what, BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + 20_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        fail("Timed out waiting for " + what.get());
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    // Runs whatever the condition's becoming true posted, so callers see a settled screen.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
    // setup() carries the activity through create, start and resume, so its first layout is done
    // on return.
    return Robolectric.buildActivity(activityClass, intent).setup().get();
  }

  static Intent nextStartedActivity() {
    // Peek leaves the intent queued. The get below then removes it, so the next call sees the
    // following start.
    waitUntil("an activity to start", () ->
      shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    // The intent is removed here, so two calls never return the same start.
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  /** Waits for the app to start the given activity, then starts it as the device would. */
  static <T extends Activity> T follow(Class<T> activityClass) {
    Intent intent = nextStartedActivity();
    assertEquals(activityClass.getName(), intent.getComponent().getClassName());
    return launch(activityClass, intent);
  }

  static List<String> texts(Activity activity) {
    List<String> texts = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), texts);
    return texts;
  }

  /**
   * A hidden view prunes its whole subtree, and empty texts are skipped, so the list holds only
   * what a user could read.
   */
  private static void collect(View view, List<String> texts) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), texts);
      }
    }
  }

  /** The shown view whose text is the given one, waiting for it to appear. */
  static View viewWithText(Activity activity, String text) {
    waitUntil(() -> "'" + text + "' on " + activity.getClass().getSimpleName() + " showing " + texts(activity),
      () -> texts(activity).contains(text));
    // isShown also checks the ancestors, so a hidden copy of the same text is passed over.
    return first(activity.getWindow().getDecorView(), TextView.class, view -> view.isShown() && text.equals(view.getText().toString()));
  }

  /** The first view of the type under the given one, depth first, that matches. */
  static <T extends View> T first(View view, Class<T> type, Predicate<T> match) {
    if (type.isInstance(view) && match.test(type.cast(view))) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = first(((ViewGroup) view).getChildAt(i), type, match);
        if (found != null) {
          return found;
        }
      }
    }
    // null when nothing under the view matches.
    return null;
  }

  /** Taps the row that shows the text (the text's view or the nearest clickable parent). */
  static void tap(Activity activity, String text) {
    View view = viewWithText(activity, text);
    // Climbs to the nearest view with a click listener. With none, the click lands on the
    // outermost view.
    while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
      view = (View) view.getParent();
    }
    view.performClick();
  }

  /** The latest dialog that is showing, other than a progress dialog. */
  static AlertDialog dialog() {
    waitUntil("a dialog", () -> {
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      // ProgressDialog is an AlertDialog too, so without this check a loading spinner would count
      // as the dialog.
      return dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog);
    });
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static String dialogTitle(AlertDialog dialog) {
    // valueOf gives "null" for a dialog without a title instead of throwing.
    return String.valueOf(shadowOf(dialog).getTitle());
  }
}
