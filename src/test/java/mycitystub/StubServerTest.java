/*
 * Starts a new stub server before each test and stops it after, so each test begins with the seed
 * data. get builds the URL from the server's base URL, requires HTTP 200 and parses the body as
 * XML; text reads the first element with a given tag. An r_code of 0 means success, and counts and
 * ids are read from attributes of istores and istore.
 */
package mycitystub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

/** Checks the stand-in web server: what a call stores, a later list returns; a bad login is refused. */
public class StubServerTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Document get(String call) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(server.baseUrl() + call).openConnection();
		// Any status other than 200 fails the test before the body is parsed.
		assertEquals(200, conn.getResponseCode());
		try (InputStream in = conn.getInputStream()) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
	}

	private static String text(Document doc, String tag) {
		// item(0) is null when the tag is missing, so a missing tag fails with a
		// NullPointerException.
		return doc.getElementsByTagName(tag).item(0).getTextContent();
	}

	@Test
	public void collectedItemComesBackInTheCollectionList() throws Exception {
		String user = "userid=tester&passwd=test1234";
		Document list = get("getcollectionlist.php?d_type=android&" + user + "&start_no=0&limit=30&cc=au");
		assertEquals("0", text(list, "r_code"));
		// On a new server the tester's collection starts empty.
		assertEquals("0", list.getElementsByTagName("istores").item(0).getAttributes().getNamedItem("total_count").getNodeValue());

		// Collecting store 1003 (status 1, type s) must succeed before the list is read again.
		assertEquals("0", text(get("update_collect.php?" + user + "&b_seqno=1003&status=1&type=s"), "r_code"));

		list = get("getcollectionlist.php?d_type=android&" + user + "&start_no=0&limit=30&cc=au");
		// After one collect the count is 1 and the only entry is store 1003, with c_st 1.
		assertEquals("1", list.getElementsByTagName("istores").item(0).getAttributes().getNamedItem("total_count").getNodeValue());
		assertEquals("1003", list.getElementsByTagName("istore").item(0).getAttributes().getNamedItem("storeID").getNodeValue());
		assertEquals("1", text(list, "c_st"));
	}

	@Test
	public void wrongPasswordIsRefusedWithAMessage() throws Exception {
		Document bad = get("user_login_user.php?userid=tester&passwd=wrong");
		// Any r_code other than 0 counts as refused, and rm_local must carry a message.
		assertFalse("0".equals(text(bad, "r_code")));
		assertTrue(text(bad, "rm_local").length() > 0);

		Document good = get("user_login_user.php?userid=tester&passwd=test1234");
		assertEquals("0", text(good, "r_code"));
		// The picture URL starts with the stub's base URL, so profile images are fetched from the
		// same server.
		assertTrue(text(good, "picture").startsWith(server.baseUrl()));
	}
}
