/*
 * Drives the app through one sign-in journey in a Robolectric test. Each step gets the activity
 * the previous tap or click led to through follow, acts on its views, and calls show once the
 * expected text has been looked up. show numbers the screens in call order through screenCount,
 * prints each screen's texts and writes its picture as a PNG, so the files sort in the order the
 * screens were reached.
 */
package net.dorrilin.common;

import static net.dorrilin.common.Screens.follow;
import static net.dorrilin.common.Screens.launch;
import static net.dorrilin.common.Screens.tap;
import static net.dorrilin.common.Screens.texts;
import static net.dorrilin.common.Screens.viewWithText;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device would: launches the launcher activity with the stand-in server up,
 * starts each activity the app asks for, and plays the user's part (a district search, a tap on
 * a school, a sign-in). Prints what each screen shows and saves its picture under
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

  /**
   * Count of screens saved so far; show pre-increments it, so the first file is numbered 01.
   */
  private int screenCount;

  @Test
  public void start() throws Exception {
    // The launch intent carries the MAIN action and the LAUNCHER category, the pair a device's
    // home screen sends.
    show(launch(SplashScreen.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));

    ChooseDistrict choose = follow(ChooseDistrict.class);
    ((EditText) choose.findViewById(R.id.search_field)).setText("lakeside");
    // The district is looked up after typing the query, so the results are asked for before the
    // picture is taken.
    viewWithText(choose, "Lakeside Unified School District");
    show(choose);
    tap(choose, "Lakeside Unified School District");
    viewWithText(choose, "Lakeside Middle School");
    show(choose);
    tap(choose, "Lakeside Middle School");

    Login login = follow(Login.class);
    ((EditText) login.findViewById(R.id.login_input)).setText("dana.rivera");
    ((EditText) login.findViewById(R.id.password)).setText("Lakeside#1001");
    show(login);
    login.findViewById(R.id.login_button).performClick();

    AccountInfo home = follow(AccountInfo.class);
    viewWithText(home, "Dana Rivera");
    show(home);

    // A viewable relationship row opens a second AccountInfo for the relative, which follow
    // returns as the student's screen.
    tap(home, "Sam Rivera");
    AccountInfo student = follow(AccountInfo.class);
    viewWithText(student, "Classes");
    show(student);
    tap(student, "Classes");
    AccountClasses classes = follow(AccountClasses.class);
    viewWithText(classes, "Life Science");
    show(classes);
    tap(classes, "Life Science");
    AccountClass detail = follow(AccountClass.class);
    viewWithText(detail, "Assignments");
    show(detail);
  }

  private void show(Activity activity) throws Exception {
    // For example, the fourth call, made on the Login screen, gives "04-Login".
    String name = String.format("%02d-%s", ++screenCount, activity.getClass().getSimpleName());
    System.out.println("== " + name + ": " + texts(activity));
    View root = activity.getWindow().getDecorView();
    // Bitmap.createBitmap rejects a zero width or height, so a decor view not yet laid out still
    // yields a 1 by 1 picture.
    Bitmap picture = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(picture));
    File dir = new File("target/screens");
    dir.mkdirs();
    try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
      // PNG is lossless, so the quality argument of 100 has no effect on the file.
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
