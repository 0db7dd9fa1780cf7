/*
 * Drives two screens the way a user would: a settings list that the test builds in code from
 * sections, a data source and a tap delegate, and the info screen with its version, links and a
 * hidden market switch. The settings test checks which rows show, which list positions taps
 * report, and that a section with a new row type still shows after the first layout.
 */
package net.dorrilin.common;

import static net.dorrilin.common.Screens.launch;
import static net.dorrilin.common.Screens.nextStartedActivity;
import static net.dorrilin.common.Screens.tap;
import static net.dorrilin.common.Screens.texts;
import static net.dorrilin.common.Screens.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.PLSettingsActivity.PLSettingsRow;
import net.dorrilin.common.PLSettingsActivity.PLSettingsSection;
import net.dorrilin.common.widget.PLSettingRow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndInfoTest {

  @Before
  public void freshInstall() {
    Server.freshInstall();
  }

  /**
   * The tall screen qualifier gives the list room to lay out every row at once, so texts sees all
   * of them without scrolling.
   */
  @Test
  @Config(qualifiers = "h1200dp")
  public void aConfiguredSettingsScreenListsVisibleRowsAndReportsTaps() {
    PLSettingsActivity settings = launch(PLSettingsActivity.class, new Intent());
    settings.setDataSource(new PLSettingsActivity.PLSettingsDataSource() {
      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, String rowType) {
        return new RecyclerView.ViewHolder(new PLSettingRow(parent.getContext())) {
        };
      }

      @Override
      public void onBindViewHolder(PLSettingsRow row, int index, RecyclerView.ViewHolder holder) {
        ((PLSettingRow) holder.itemView).setSettingName((String) row.data);
      }
    });
    List<String> tapped = new ArrayList<>();
    // The delegate records rowID@index, where index is the row's position in the shown list with
    // headers counted: Account 0, Name 1, Language 2, About 3, Version 4. So the hidden section
    // and the Passcode row, built with false as its fourth argument, take no positions.
    settings.setDelegate((row, index) -> tapped.add(row.rowID + "@" + index));
    PLSettingsSection developer = new PLSettingsSection("Developer", Arrays.asList(new PLSettingsRow("SETTING", "Server", "server")));
    developer.setVisible(false);
    settings.addSection(developer);
    settings.addSection(new PLSettingsSection("Account", Arrays.asList(new PLSettingsRow("SETTING", "Name", "name"),
      new PLSettingsRow("SETTING", "Passcode", "passcode", false), new PLSettingsRow("SETTING", "Language", "language"))));
    settings.addSection(new PLSettingsSection("About", Arrays.asList(new PLSettingsRow("SETTING", "Version", "version"))));
    settings.reloadAdapter();

    viewWithText(settings, "Version");
    List<String> shown = texts(settings);
    // texts also returns the activity's title, which is not part of the list.
    shown.remove(settings.getTitle().toString());
    assertEquals(Arrays.asList("Account", "Name", "Language", "About", "Version"), shown);
    tap(settings, "Language");
    tap(settings, "Version");
    assertEquals(Arrays.asList("language@2", "version@4"), tapped);

    // A section with a row type new since the first layout, shown with notifyDataSetChanged.
    settings.addSection(new PLSettingsSection("Sync", Arrays.asList(new PLSettingsRow("SWITCH", "Calendar", "calendar"))));
    // notifyDataSetChanged alone must show a section whose row type the adapter has not laid out
    // before.
    settings.notifyDataSetChanged();
    viewWithText(settings, "Calendar");
  }

  @Test
  public void infoShowsTheMarketsLinkAndTheVersion() {
    SettingsManager.setString(Setting.Market, "GOVERNMENT");
    PLInfo info = launch(PLInfo.class, new Intent());
    assertEquals("Version 1.0 (1)", ((TextView) info.findViewById(R.id.version)).getText().toString());
    assertFalse(texts(info).contains("K-12 school communication"));

    tap(info, "Visit Website");
    Intent website = nextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, website.getAction());
    assertEquals("http://portal-beta.example", website.getDataString());
    tap(info, "Terms of Use");
    assertEquals("http://www.portal-alpha.example/terms", nextStartedActivity().getDataString());

    // A background tap leaves the market alone while developer options are off; once the global
    // DEVELOPMENT_SETTINGS_ENABLED flag is 1, the same tap changes it to ASSOCIATION.
    info.backgroundClicked(null);
    assertEquals("GOVERNMENT", PLUtil.getMarket());
    android.provider.Settings.Global.putInt(info.getContentResolver(),
      android.provider.Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
    info.backgroundClicked(null);
    assertEquals("ASSOCIATION", PLUtil.getMarket());
  }
}
