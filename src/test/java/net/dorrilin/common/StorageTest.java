/*
 * Tests what the app keeps on the device: an account saved from its JSON into the database with
 * its delivery addresses and relationships, organization details kept as settings, and the
 * emptying of the signed-in tables.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.model.Relationship;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

  /**
   * The JSON uses unquoted keys and single quotes, which org.json's parser accepts; it holds one
   * phone, one email and one student relationship.
   */
  private static JSONObject parent() throws Exception {
    return new JSONObject("{id: 7, name: 'Pat Parent', title: 'Parent', organizations: [{id: 3, name: 'North High'}],"
      + " deliveryAddresses: {phones: [{id: 11, addressType: 'PhoneNumber', phoneNumber: '555-0100', permissions: {enable: true, remove: true}}],"
      + "  emails: [{id: 12, addressType: 'EmailAddress', emailAddress: 'pat@mail.example', permissions: {enable: true, remove: false}}]},"
      + " relationships: {Students: [{id: 8, name: 'Sam Student', canViewAccount: true}]}}");
  }

  @Test
  public void savedAccountIsReadBackWithAddressesAndRelationships() throws Exception {
    Account.saveAccount(parent());

    Account account = DatabaseUtil.queryForId(Account.class, 7);
    assertEquals("Pat Parent", account.getName());
    // Two addresses: the phone and the email come from separate arrays but are kept in one
    // collection, told apart by their type.
    assertEquals(2, account.getDeliveryAddresses().size());
    boolean sawPhone = false;
    for (DeliveryAddress address : account.getDeliveryAddresses()) {
      if (address.getType() == DeliveryAddress.Type.PHONE) {
        assertEquals("555-0100", address.getValue());
        sawPhone = true;
      }
    }
    assertTrue(sawPhone);
    // The account has a single relationship, so the first one is the student.
    Relationship student = account.getRelationships().iterator().next();
    assertEquals(8, student.getRelativeAccountID());
    assertEquals(Relationship.Type.STUDENT, student.getType());
    assertTrue(student.isViewable());
  }

  @Test
  public void orgSettingsAreKeptInSettings() throws Exception {
    Data.processOrgAnonInfo(new JSONObject("{orgName: 'North District', market: 'K12', communityAppRequireLogin: true,"
      + " samlEnabledCommunity: true, samlSsoLabel: 'District SSO', orgLabel: 'School', orgLabelPlural: 'Schools'}"));

    assertEquals("North District", PLUtil.getOrgName());
    assertEquals("K12", PLUtil.getMarket());
    assertTrue(SettingsManager.getBoolean(Setting.CommunityAppRequireLogin, false));
    assertEquals("District SSO", SettingsManager.getString(Setting.SamlSsoLabel, null));
    assertEquals("Schools", PLUtil.getOrgLabel(true));
    // Processing the organization info also counts as a fresh fetch of the school info.
    assertFalse(PLUtil.isResourceStale(PLUtil.Resource.SCHOOL_INFO));

    // A response without orgLabel clears the saved label rather than keeping the earlier one.
    Data.processOrgAnonInfo(new JSONObject("{orgName: 'North District'}"));
    assertNull(SettingsManager.getString(Setting.OrgLabel, null));
  }

  @Test
  public void clearLoggedInTablesEmptiesTheSignedInTables() throws Exception {
    Account.saveAccount(parent());
    assertNotNull(DatabaseUtil.queryForId(Account.class, 7));

    // Clearing covers the address and relationship tables too, not only accounts.
    PLApplication.getHelper().clearLoggedInTables();

    assertNull(DatabaseUtil.queryForId(Account.class, 7));
    assertEquals(0, PLApplication.getHelper().getDeliveryAddresses().countOf());
    assertEquals(0, PLApplication.getHelper().getRelationships().countOf());
  }
}
