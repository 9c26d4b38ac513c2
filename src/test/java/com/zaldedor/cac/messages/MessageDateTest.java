package com.zaldedor.cac.messages;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.utils.baseactivities.AppTestCase;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.versioned.CacMessage;
import com.zaldedor.cas.utils.UserManager;

import org.junit.Test;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/** Dates as the database stores them and the inbox shows them (the licence dialog of onStart is left open). */
public class MessageDateTest extends AppTestCase {

	@Test
	public void inboxRowsShowTheStoredSendingTime() throws Exception {
		CasUser agent = new CasUser();
		agent.setFirstName("Jane");
		agent.setIsVisible(true);
		agent.setIsAdmin(false);
		CASConf.getDbHelper().getClientDao(CasUser.class).create(agent);
		UserManager.login(agent.getId());
		message(agent, "sent", new GregorianCalendar(2024, 2, 5, 14, 7).getTime());
		message(agent, "unsent", null);

		SmopaMessagesActivity inbox = open(SmopaMessagesActivity.class, null);
		ListView list = (ListView) inbox.findViewById(R.id.list);
		ListAdapter adapter = list.getAdapter();
		Map<String, String> dates = new HashMap<String, String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			dates.put(((TextView) row.findViewById(R.id.text)).getText().toString(),
					((TextView) row.findViewById(R.id.date)).getText().toString());
		}
		assertEquals("3/5/24 2:07 PM", dates.get("sent"));
		assertEquals("", dates.get("unsent"));
	}

	private static void message(CasUser to, String text, Date sent) throws Exception {
		CacMessage m = new CacMessage();
		m.setUser(to);
		m.setMessageText(text);
		m.setSenderFname("Office");
		m.setSentAt(sent);
		CASConf.getDbHelper().getClientDao(CacMessage.class).create(m);
	}
}
