/*
 * Exercises SmopaSqlQuery against the seeded test database. Helper methods insert users, parties,
 * phone numbers, system messages and chat messages through the client DAOs. Where results depend
 * on the current user, each test logs that user in with UserManager, then checks the rows, orders
 * and counts the queries return. The tests cover the customer list, per-user read marks on
 * messages, the user list and PIN login, the lookup lists, the SMS history, and saving a party's
 * phone numbers and email addresses.
 */
package com.zaldedor.cac.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaldedor.cac.messages.SmopaMessagesActivity;
import com.zaldedor.cac.utils.baseactivities.AppTestCase;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.orm.dao.ClientDaoIfc;
import com.zaldedor.cas.orm.entity.ServerEntity;
import com.zaldedor.cas.orm.entity.core.CacSystemMessage;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CacInternalMessageToUser;
import com.zaldedor.cas.orm.entity.internal.CacInternalSystemMessageToUser;
import com.zaldedor.cas.orm.entity.versioned.CacCountry;
import com.zaldedor.cas.orm.entity.versioned.CacCountryTranslation;
import com.zaldedor.cas.orm.entity.versioned.CacEmailaddress;
import com.zaldedor.cas.orm.entity.versioned.CacLocation;
import com.zaldedor.cas.orm.entity.versioned.CacMessage;
import com.zaldedor.cas.orm.entity.versioned.CacParty;
import com.zaldedor.cas.orm.entity.versioned.CacPhonenumber;
import com.zaldedor.cas.orm.entity.versioned.CasDevicetemplates;
import com.zaldedor.cas.orm.entity.versioned.CasStatus;
import com.zaldedor.cas.utils.UserManager;
import com.zaldedor.cas.utils.date.DbDateFormat;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** SmopaSqlQuery's calls as the screens make them, on rows inserted into the seeded database. */
public class SmopaSqlQueryTest extends AppTestCase {

	/** Every query swallows its SQL errors with an "action failed" toast: none may appear. */
	@After
	public void noQueryFailed() {
		// The toast count spans the whole test, so one failed query anywhere fails the test even
		// when its own assertions passed.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/**
	 * Creates the row through the type's client DAO and returns the same object, whose generated
	 * id the tests read afterwards (adams.getId(), ann.getId()).
	 */
	private <T extends ServerEntity> T insert(Class<T> type, T row) throws Exception {
		CASConf.getDbHelper().getClientDao(type).create(row);
		return row;
	}

	/**
	 * Inserts a non-admin user; visible decides whether the user appears in getUserList and
	 * isUserExists, as the hidden user in the login test shows.
	 */
	private CasUser user(String serverId, String lastName, String login, boolean visible) throws Exception {
		CasUser u = new CasUser();
		u.setServerId(serverId);
		u.setLastName(lastName);
		u.setUsername(login);
		u.setIsVisible(visible);
		u.setIsAdmin(false);
		return insert(CasUser.class, u);
	}

	/**
	 * Inserts a party with a fixed birth date and, when a phone is given, one number for it; the
	 * customer list row carries that birth date as stored text.
	 */
	private CacParty party(String first, String last, String phone, boolean isDefault) throws Exception {
		CacParty p = new CacParty();
		p.setFirstName(first);
		p.setLastName(last);
		p.setDateOfBirth(DbDateFormat.parseDateFromDb("1980-02-03 00:00:00"));
		insert(CacParty.class, p);
		// A null phone leaves the party without numbers, and the customer list must still show
		// such a party (baker).
		if (phone != null)
			phone(p, phone, isDefault);
		return p;
	}

	private CacPhonenumber phone(CacParty p, String number, boolean isDefault) throws Exception {
		CacPhonenumber n = new CacPhonenumber();
		n.setParty(p);
		n.setNumber(number);
		n.setIsDefault(isDefault);
		// Country id 44 links the number to the country whose server id is "44", which is where
		// the customer list's "+44" prefix comes from.
		n.setCountryId(44);
		return insert(CacPhonenumber.class, n);
	}

	/**
	 * Joins column 2 of each row (the last name in customer-list rows) with spaces, so one
	 * assertion checks the whole order.
	 */
	private static String ids(List<String[]> rows) {
		StringBuilder s = new StringBuilder();
		for (String[] r : rows)
			s.append(r[2]).append(' ');
		return s.toString().trim();
	}

	@Test
	public void customerListKeepsNamesAscendingWithinALetterAndCarriesTheDefaultNumber() throws Exception {
		CacCountry uk = new CacCountry();
		uk.setServerId("44");
		uk.setPhoneIntPrefix("+44");
		insert(CacCountry.class, uk);
		CacParty adams = party("Anna", "Adams", "5550101", true);
		// A second, non-default number: Adams must still get exactly one row, and that row carries
		// 5550101.
		phone(adams, "7770000", false);
		// Lower-case and without a number, to show that letters compare case-insensitively and
		// that parties without a phone are still listed.
		party("Bert", "baker", null, false);
		party("Carl", "Cole", "5550202", true);
		// Inserted after Adams but sorted before it, because names ascend within the letter A
		// (Abbot before Adams).
		party("Dora", "Abbot", "6660303", true);
		ClientDaoIfc<CacParty> dao = CASConf.getDbHelper().getClientDao(CacParty.class);

		// Letters ascending or descending (case-insensitive), names ascending within a letter in
		// both; one row per party with its default number, prefix and birth date as the list shows them
		List<String[]> rows = SmopaSqlQuery.getCustomerListItemsByLastname(app, dao, "", true);
		assertEquals("Abbot Adams baker Cole", ids(rows));
		// Row layout: id, first name, last name, default number, country prefix, birth date as
		// stored text.
		assertEquals(Arrays.asList(adams.getId().toString(), "Anna", "Adams", "5550101", "+44", "1980-02-03 00:00:00"),
				Arrays.asList(rows.get(1)));
		// Descending reverses only the letters, giving C, B, then A, and within A Abbot still
		// precedes Adams.
		assertEquals("Cole baker Abbot Adams", ids(SmopaSqlQuery.getCustomerListItemsByLastname(app, dao, "", false)));
	}

	/**
	 * Builds a system message in the bracketed field layout the app parses, with field 2 the type
	 * and field 3 the text; a type-1 text that starts with a user's server id and "=" is for that
	 * user only, as the read test shows.
	 */
	private CacSystemMessage system(String type, String text, String sent) throws Exception {
		CacSystemMessage m = new CacSystemMessage();
		m.setMessage("[0]Head office[1]Notice[2]" + type + "[3]" + text);
		m.setSent(DbDateFormat.parseDateFromDb(sent));
		return insert(CacSystemMessage.class, m);
	}

	/**
	 * Inserts a chat message to a user, or the group chat when to is null; a non-null party makes
	 * it an SMS to that customer, and a null sent time leaves it unsent.
	 */
	private CacMessage chat(CasUser to, CacParty party, String text, String sent) throws Exception {
		CacMessage m = new CacMessage();
		m.setUser(to);
		m.setParty(party);
		m.setMessageText(text);
		m.setSenderFname("Office");
		m.setMessageType("sms");
		m.setSentAt(sent == null ? null : DbDateFormat.parseDateFromDb(sent));
		return insert(CacMessage.class, m);
	}

	@Test
	public void readMarksPerUserOfEveryMessageTypeAndSmsKeptOutOfTheInbox() throws Exception {
		CasUser ann = user("501", "Ann", "ann", true);
		CasUser bob = user("502", "Bob", "bob", true);
		// Ann's inbox is five items: this notice (her server id 501), the type-9 and type-10
		// broadcasts, her personal chat and the group chat; the notice for 502 and the SMS are
		// excluded.
		system("1", "501=Call the office", "2024-05-01 10:00:00");
		system("1", "502=Not for Ann", "2024-05-01 11:00:00");
		system("9", "Closed on Friday", "2024-05-02 09:00:00");
		system("10", "New prices", "2024-05-03 09:00:00");
		chat(ann, null, "Hello Ann", "2024-05-04 09:00:00");
		chat(null, null, "Hello all", "2024-05-05 09:00:00");
		chat(ann, party("Anna", "Adams", null, false), "An SMS", "2024-05-06 09:00:00");
		// Counts and read marks below are for the logged-in user.
		UserManager.login(ann.getId());

		// the SMS to a customer is neither counted nor listed
		assertEquals(5, SmopaSqlQuery.getUnreadMessagesCount(app));
		List<String[]> inbox = SmopaSqlQuery.getMessages(app);
		// Same five rows as counted. The next check expects the type-9 text, so the earlier notice
		// to 501 is not what getFirstUnreadSystemMessage(app, true) returns.
		assertEquals(5, inbox.size());
		// the start screen shows the oldest unread broadcast
		assertEquals("Closed on Friday", CacSystemMessage.getMessage(3,
				SmopaMessagesActivity.getMessageContent(SmopaSqlQuery.getFirstUnreadSystemMessage(app, true))));

		// Reading each row as the message dialog does, twice, marks it once for Ann
		for (int twice = 0; twice < 2; twice++) {
			for (String[] item : inbox) {
				// Column 4 is the row's read flag; the dialog sets it to "1" before asking for the
				// mark, and the re-read list later shows "1" on every row.
				item[4] = "1";
				// This runs twice over all five rows, yet the checks below find one mark per
				// message, so repeated reads add no duplicate rows.
				SmopaSqlQuery.makeMessageRead(app, item);
			}
		}
		assertNull(SmopaSqlQuery.getFirstUnreadSystemMessage(app, true));
		for (String[] item : SmopaSqlQuery.getMessages(app))
			assertEquals("1", item[4]);
		// Two per-user system read marks, for the notice to 501 and the type-10 broadcast; the
		// type-9 broadcast is marked for everyone, as Bob's count shows.
		assertEquals(2, CASConf.getDbHelper().getClientDao(CacInternalSystemMessageToUser.class)
				.queryForEq("cas_user_id", ann.getId()).size());
		// Only the group chat gets a per-user read row; Ann's personal chat does not.
		List<CacInternalMessageToUser> groupReads = CASConf.getDbHelper().getClientDao(CacInternalMessageToUser.class).queryForAll();
		assertEquals(1, groupReads.size());
		CacInternalMessageToUser groupRead = groupReads.get(0);
		assertEquals(ann.getId(), groupRead.getUser().getId());
		// The new mark row is created with its changed flag set.
		assertTrue(groupRead.isChanged());

		// Bob: his own personal message, the per-user broadcast and the group chat are still unread;
		// the global broadcast was read for all
		UserManager.login(bob.getId());
		// Bob's three are the notice to 502, the type-10 broadcast and the group chat; Ann's reads
		// of the last two did not count for him.
		assertEquals(3, SmopaSqlQuery.getUnreadMessagesCount(app));
		// The type-9 broadcast is skipped as already read, so the first unread one is the type-10
		// broadcast.
		assertEquals("New prices", SmopaMessagesActivity.getRealMessageText(SmopaSqlQuery.getFirstUnreadSystemMessage(app, true)));
	}

	@Test
	public void usersLastLoginAndPinAgainstPinOrServerPin() throws Exception {
		// The seed: not provisioned, only the admin listed and preselected
		assertFalse(SmopaSqlQuery.isDeviceProvisioned(app));
		// In the seeded state the only user is the admin, and with no login dates
		// getLastLoggedInUserDbId returns the admin id.
		assertEquals(1, SmopaSqlQuery.getUserList(app).size());
		assertEquals(CasUser.ID_ADMIN_USER, SmopaSqlQuery.getLastLoggedInUserDbId(app));
		// Writes setting 12, which isDeviceProvisioned reads.
		provisioned();
		assertTrue(SmopaSqlQuery.isDeviceProvisioned(app));

		CasUser zed = user("7", "Zed", "zed", true);
		CasUser amy = user("8", "Amy", "amy", true);
		CasUser old = user("9", "Old", "old", true);
		// Invisible and holding the newest login date, yet neither the last-login pick nor the
		// list includes this user.
		CasUser hidden = user("10", "Hidden", "hidden", false);
		zed.setLastLoginDate(DbDateFormat.parseDateFromDb("2024-06-01 08:00:00"));
		// Zed and Amy share a login time, and the tie goes to Amy, the later-inserted of the two.
		amy.setLastLoginDate(zed.getLastLoginDate());
		old.setLastLoginDate(DbDateFormat.parseDateFromDb("2023-12-31 23:00:00"));
		hidden.setLastLoginDate(new Date());
		for (CasUser u : new CasUser[] { zed, amy, old, hidden })
			CASConf.getDbHelper().getClientDao(CasUser.class).update(u);
		assertEquals((int) amy.getId(), SmopaSqlQuery.getLastLoggedInUserDbId(app));
		List<Integer> listed = new ArrayList<Integer>();
		for (CasUser u : SmopaSqlQuery.getUserList(app))
			listed.add(u.getId());
		// The admin (id 1) comes first, then Zed before Amy even though Amy sorts first by name,
		// so the list is not ordered by name; the hidden user is missing.
		assertEquals(Arrays.asList(1, zed.getId(), amy.getId(), old.getId()), listed);
		// The username match ignores case, and a hidden user counts as not existing.
		assertTrue(SmopaSqlQuery.isUserExists(app, "ZED"));
		assertFalse(SmopaSqlQuery.isUserExists(app, "hidden"));

		// No local PIN (null or " "): the server's PIN counts; a local PIN replaces it
		zed.setServerPin(SmopaUtils.getEncryptedPassword("12345"));
		// A single blank counts as no local PIN, the same as null.
		zed.setPin(" ");
		CASConf.getDbHelper().getClientDao(CasUser.class).update(zed);
		assertTrue(SmopaSqlQuery.isLoginSuccess(app, zed, "12345"));
		assertFalse(SmopaSqlQuery.isLoginSuccess(app, zed, "54321"));
		// Once a local PIN is set, the server PIN no longer logs in.
		zed.setPin(SmopaUtils.getEncryptedPassword("99999"));
		CASConf.getDbHelper().getClientDao(CasUser.class).update(zed);
		assertTrue(SmopaSqlQuery.isLoginSuccess(app, zed, "99999"));
		assertFalse(SmopaSqlQuery.isLoginSuccess(app, zed, "12345"));
	}

	@Test
	public void templatesCountriesLocationsStatusAndPartySms() throws Exception {
		// Two English templates and one German; only the English ones are listed, ordered by
		// title.
		String[][] templates = { { "Thanks", "en" }, { "Reminder", "en" }, { "Danke", "de" } };
		for (String[] t : templates) {
			CasDevicetemplates d = new CasDevicetemplates();
			d.setTitle(t[0]);
			d.setDescription(t[0] + " text");
			d.setLang(t[1]);
			insert(CasDevicetemplates.class, d);
		}
		List<String[]> shown = SmopaSqlQuery.getDeviceTemplates(app);
		// Column 1 is the title and column 2 the description; Reminder sorts before Thanks
		// although it was inserted second.
		assertEquals("Reminder Thanks", shown.get(0)[1] + " " + shown.get(1)[1]);
		assertEquals(2, shown.size());
		assertEquals("Reminder text", shown.get(0)[2]);

		for (String name : new String[] { "Spain", "Austria" }) {
			// Countries without server ids, named only by their English translation; the list
			// sorts by that name, so Austria, inserted second, comes first.
			CacCountry c = insert(CacCountry.class, new CacCountry());
			CacCountryTranslation t = new CacCountryTranslation();
			t.setCacCountry(c);
			t.setName(name);
			t.setLang("en");
			insert(CacCountryTranslation.class, t);
		}
		assertEquals("Austria", SmopaSqlQuery.getCountries(app).get(0)[1]);
		// Vienna is inserted twice to test how the filtered list handles duplicate names.
		for (String name : new String[] { "Vienna", "Graz", "Vienna" }) {
			CacLocation l = new CacLocation();
			l.setName(name);
			insert(CacLocation.class, l);
		}
		assertEquals("Graz", SmopaSqlQuery.getLocations(app).get(0)[1]);
		// Matches "enn" inside the name and returns the two Vienna rows as one entry; Graz does
		// not match.
		assertEquals(Arrays.asList("Vienna"), SmopaSqlQuery.getLocationList(app, CASConf.getDbHelper().getClientDao(CacLocation.class), "enn"));

		CasStatus sent = new CasStatus();
		sent.setServerId("107");
		insert(CasStatus.class, sent);
		// Maps the server id to the local row id.
		assertEquals((int) sent.getId(), SmopaSqlQuery.getStatusIdByServerId(app, "107"));

		// The SMS screen's history: this operator's SMS to the party, unsent ones last
		CasUser ann = user("501", "Ann", "ann", true);
		CacParty adams = party("Anna", "Adams", null, false);
		// Unsent (no send time) and inserted first, yet listed last.
		chat(ann, adams, "Unsent", null);
		chat(ann, adams, "Second", "2024-05-02 09:00:00");
		chat(ann, adams, "First", "2024-05-01 09:00:00");
		// Rows for another party and another operator, which the history must leave out.
		chat(ann, party("Bert", "Baker", null, false), "Other party", "2024-05-01 09:00:00");
		chat(user("502", "Bob", "bob", true), adams, "Other operator", "2024-05-01 09:00:00");
		UserManager.login(ann.getId());
		List<String[]> history = SmopaSqlQuery.getMessagesList(app, adams);
		// Sent messages ascend by send time, then comes the unsent one, whose column 1 (send time)
		// is null.
		assertEquals("First Second Unsent", history.get(0)[2] + " " + history.get(1)[2] + " " + history.get(2)[2]);
		assertEquals(3, history.size());
		assertNull(history.get(2)[1]);
	}

	@Test
	public void partyPhonesAndEmailsSetDefaultAndDelete() throws Exception {
		CasUser ann = user("501", "Ann", "ann", true);
		// Logged in so that saved changes record Ann as their editor.
		UserManager.login(ann.getId());
		CacParty adams = party("Anna", "Adams", "111", true);
		phone(adams, "222", false);
		List<CacPhonenumber> phones = SmopaSqlQuery.getPartyPhoneNumbers(app, adams.getId());
		// The default number comes first.
		assertEquals("111", phones.get(0).getNumber());

		// The screen's list: a new number first, the old default next, the second one emptied
		CacPhonenumber added = new CacPhonenumber();
		added.setNumber("333");
		// Emptying a number marks it for deletion on save.
		phones.get(1).setNumber("");
		// The list is now 333, 111, empty; the first entry becomes the default on save.
		phones.add(0, added);
		SmopaSqlQuery.savePhoneNumberChanges(app, adams, phones, new ArrayList<CacPhonenumber>());
		phones = SmopaSqlQuery.getPartyPhoneNumbers(app, adams.getId());
		assertEquals(2, phones.size());
		assertEquals("333", phones.get(0).getNumber());
		assertTrue(phones.get(0).getIsDefault());
		assertFalse(phones.get(1).getIsDefault());
		// The former default keeps its row, loses the default flag and records Ann as the user who
		// changed it.
		assertEquals(ann.getId(), phones.get(1).getChangedBy());
		// The emptied number is soft-deleted: its row stays with deleted_at set and no longer
		// comes back from getPartyPhoneNumbers.
		assertEquals(1, CASConf.getDbHelper().getClientDao(CacPhonenumber.class).queryBuilder().where()
				.isNotNull("deleted_at").countOf());

		List<CacEmailaddress> mails = new ArrayList<CacEmailaddress>();
		for (String address : new String[] { "a@example.org", "b@example.org" }) {
			CacEmailaddress e = new CacEmailaddress();
			e.setEmail(address);
			mails.add(e);
		}
		// New addresses without a default; the first saved one is returned first and flagged as
		// changed.
		SmopaSqlQuery.saveEmailAddressChanges(app, adams, mails, new ArrayList<CacEmailaddress>());
		mails = SmopaSqlQuery.getPartyEmailAddresses(app, adams.getId());
		assertEquals("a@example.org", mails.get(0).getEmail());
		assertTrue(mails.get(0).isChanged());
		// Emptying the default address deletes it, and the remaining address becomes the default.
		mails.get(0).setEmail("");
		SmopaSqlQuery.saveEmailAddressChanges(app, adams, mails, new ArrayList<CacEmailaddress>());
		mails = SmopaSqlQuery.getPartyEmailAddresses(app, adams.getId());
		assertEquals(1, mails.size());
		assertEquals("b@example.org", mails.get(0).getEmail());
		assertTrue(mails.get(0).getIsDefault());
	}
}
