// Stands in for the app's web server: answers every .php call of McHttpApi and serves the files it downloads.
package mycitystub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import mycitystub.StubState.Answer;
import mycitystub.StubState.Category;
import mycitystub.StubState.Event;
import mycitystub.StubState.Group;
import mycitystub.StubState.Image;
import mycitystub.StubState.Item;
import mycitystub.StubState.Note;
import mycitystub.StubState.Notif;
import mycitystub.StubState.Place;
import mycitystub.StubState.Publisher;
import mycitystub.StubState.Review;
import mycitystub.StubState.Server;
import mycitystub.StubState.Use;
import mycitystub.StubState.User;

/**
 * The replacement web server. Every call of McHttpApi is one ".php" path (the first path segments
 * are ignored, so INIT_URL, BASE_URL and SECURE_URL may all point here); the answer is the XML that
 * the matching CMc*Manager parser reads, computed from {@link StubState}. Other paths serve the
 * downloaded files: uploaded bytes when there are some, else a generated solid PNG (images) or a
 * small PDF (e-books, attached files).
 *
 * Run: javac -d target/stub $(find stubs/server -name '*.java') && java -cp target/stub mycitystub.StubServer [port] [seed.xml]
 */
public final class StubServer {
	/**
	 * Port that main uses when it is run without arguments; start takes any port instead.
	 */
	public static final int DEFAULT_PORT = 18765;
	static final int IMAGE_W = 320, IMAGE_H = 240;
	/**
	 * The r_code of authErr answers. err always sends 1, so a failed login check stays distinct
	 * from every other error.
	 */
	static final int AUTH_FAILED = 2;
	/** Note list type 1 is the inbox, 2 the sent notes (CMcConstant.RECEIVED_NOTE / SENT_NOTE). */
	private static final int NOTE_RECEIVED = 1;
	/** The app's CMcConstant.CATEGORY_HOME: the home tab's "+" posts there, and the home feed always shows those posts. */
	private static final int HOME_CATEGORY = 3129;
	private static final String AUTH_MSG = "Please log in again.";

	private final HttpServer http;
	private final ExecutorService pool;
	private final StubState state;
	/**
	 * Generated downloads by request path, filled on the first request so later requests for the
	 * same path get the same bytes. file() guards this map with its own lock, not the state lock.
	 */
	private final Map<String, byte[]> generated = new HashMap<>();
	/**
	 * Set only by main; each request's method and path are then printed.
	 */
	private boolean verbose;

	private StubServer(int port, String seedPath) throws Exception {
		// Backlog 0 leaves the queue length to the system. The state's base URL is built from the
		// bound port, so with port 0 every URL the answers hand out names the port actually
		// chosen.
		http = HttpServer.create(new InetSocketAddress(port), 0);
		state = StubState.load("http://localhost:" + http.getAddress().getPort() + "/", seedPath);
		// Exchanges run on at most eight daemon threads, but the state lock in handle still runs
		// the calls one at a time.
		pool = Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "mycitystub");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		// One context serves every path; handle tells calls and downloads apart by the .php
		// ending.
		http.createContext("/", this::handle);
	}

	/** Starts the server on port (0 picks a free one), seeded from stubs/server/seed.xml. */
	public static StubServer start(int port) throws Exception {
		return start(port, null);
	}

	public static StubServer start(int port, String seedPath) throws Exception {
		StubServer s = new StubServer(port, seedPath);
		s.http.start();
		return s;
	}

	/**
	 * Delay 0 stops at once without waiting for exchanges in progress, and shutdownNow interrupts
	 * the pool's threads. A stopped HttpServer cannot be started again.
	 */
	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** "http://localhost:port/": what getinit hands out as BASE_URL and SECURE_URL. */
	public String baseUrl() {
		return state.base;
	}

	public static void main(String[] args) throws Exception {
		// Headless mode lets png() draw with BufferedImage and ImageIO on a machine without a
		// display.
		System.setProperty("java.awt.headless", "true");
		// Arguments are [port] [seed path]; a port that is not a number throws
		// NumberFormatException before anything starts.
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT, args.length > 1 ? args[1] : null);
		s.verbose = true;
		System.out.println("MyCity stub server on " + s.baseUrl() + " (Ctrl-C stops it)");
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		// Status, type and body start as a successful XML answer, and each branch overrides them.
		// Any exception, from parsing or from a call, becomes a 500 plain-text answer carrying the
		// exception's text.
		int status = 200;
		String type = "text/xml; charset=utf-8";
		byte[] body;
		try {
			// Repeated slashes collapse and the leading one goes, so "//img//a.png" becomes
			// "img/a.png", the form of the keys in state.files.
			String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/", "");
			if (verbose)
				System.out.println(ex.getRequestMethod() + " /" + path);
			if (path.endsWith(".php")) {
				// The call name is the last segment without ".php": "x/y/getinit.php" gives
				// "getinit", which is why the leading segments do not matter.
				String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
				Req r = Req.parse(ex);
				String out;
				// Every call runs under the state lock, so calls that change StubState never
				// interleave even though up to eight threads serve requests.
				synchronized (state) {
					out = api(name, r);
				}
				// api answers null for names it does not know; that becomes a 404 whose body is
				// still an XML error with code 1.
				if (out == null) {
					status = 404;
					out = StubXml.error(1, "Unknown call: " + name).toString();
				} else if (name.equals("getterms") || name.startsWith("meditor")) {
					type = "text/html; charset=utf-8";
					status = r.status;
				}
				body = out.getBytes(StandardCharsets.UTF_8);
			} else {
				byte[] stored;
				synchronized (state) {
					// Uploaded bytes stored under this exact path win over any generated file.
					stored = state.files.get(path);
				}
				body = stored != null ? stored : file(path);
				// The type follows the extension even for uploaded bytes, so an upload stored
				// under a .jpg name is sent as image/jpeg.
				type = contentType(path);
				if (body == null) {
					status = 404;
					type = "text/plain";
					body = ("Not found: " + path).getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			type = "text/plain";
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		// The length is always known before the headers go; an empty body (length 0) makes
		// HttpServer fall back to chunked encoding.
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** The parameters of one call: query string, urlencoded form or multipart body. */
	static final class Req {
		/** POST fields that the managers URL-encode themselves, before requestPost encodes every field. */
		private static final Set<String> ENCODED = Set.of("name", "name_local", "title", "subject", "content", "cmt", "detail", "q_title", "q_desc", "answer");
		/**
		 * All values of each parameter in arrival order: query first, then body, so get() returns
		 * the query's value when both carry the key. Lists hold repeated keys such as home's
		 * "cate[]".
		 */
		final Map<String, List<String>> p = new LinkedHashMap<>();
		/**
		 * Multipart parts that carried a filename, by field name; a later part with the same name
		 * replaces an earlier one. fileNames holds their file names under the same key.
		 */
		final Map<String, byte[]> files = new HashMap<>();
		final Map<String, String> fileNames = new HashMap<>();
		/** The HTTP status of a page answer (the editor refuses a wrong user with 403). */
		int status = 200;

		/**
		 * Never null: a missing key or a key with no values gives "", so callers test isEmpty
		 * rather than null.
		 */
		String get(String k) {
			List<String> v = p.get(k);
			return v == null || v.isEmpty() ? "" : v.get(0);
		}

		List<String> all(String k) {
			return p.getOrDefault(k, new ArrayList<>());
		}

		/**
		 * Parses the first value after trimming: "", " 12 " and "12a" give def, 12 and def.
		 */
		int i(String k, int def) {
			try {
				return Integer.parseInt(get(k).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		double d(String k, double def) {
			try {
				return Double.parseDouble(get(k).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		private void put(String k, String v) {
			p.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
		}

		/**
		 * URLDecoder also turns '+' into a space. A malformed escape throws
		 * IllegalArgumentException and the text is kept as it came, so "100%" stays "100%".
		 */
		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
				return s;
			}
		}

		/**
		 * Fields that are decoded a second time: the listed names and the poll answer fields a1,
		 * a2 and so on.
		 */
		private static boolean encoded(String k) {
			return ENCODED.contains(k) || k.matches("a\\d+");
		}

		/**
		 * Splits on '&' and decodes key and value; a pair without '=' gives its key an empty
		 * value. With appForm, encoded fields are decoded twice: title=A%2520B gives "A%20B" and
		 * then "A B". The literal value "null" is stored as "".
		 */
		private void form(String s, boolean appForm) {
			for (String pair : s.split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				String k = decode(eq < 0 ? pair : pair.substring(0, eq)), v = decode(eq < 0 ? "" : pair.substring(eq + 1));
				v = appForm && encoded(k) ? decode(v) : v;
				put(k, v.equals("null") ? "" : v);
			}
		}

		static Req parse(HttpExchange ex) throws IOException {
			Req r = new Req();
			// The raw query goes through form() with appForm false, so query parameters are
			// decoded exactly once.
			String q = ex.getRequestURI().getRawQuery();
			if (q != null)
				r.form(q, false);
			if (ex.getRequestMethod().equalsIgnoreCase("POST")) {
				byte[] body;
				try (InputStream in = ex.getRequestBody()) {
					body = in.readAllBytes();
				}
				// A missing Content-Type header becomes the text "null", which is then parsed as a
				// urlencoded form. For multipart, the boundary is the text after "boundary=" with
				// quotes removed.
				String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
				if (ct.toLowerCase(Locale.US).startsWith("multipart/"))
					r.multipart(body, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "").trim());
				else  // the app's own form encodes its text fields once more than a browser's (the editor's)
					r.form(new String(body, StandardCharsets.UTF_8), !ex.getRequestURI().getPath().endsWith("meditor_save.php"));
			}
			return r;
		}

		/**
		 * The \b keeps NAME from matching the "name=" inside filename="...", so a file part's
		 * field name comes from its own name attribute.
		 */
		private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\""), FILE = Pattern.compile("filename=\"([^\"]*)\"");

		/**
		 * Walks from one "--boundary" delimiter to the next and stops at the closing
		 * "--boundary--" or when no further delimiter follows. Each part's headers end at the
		 * first blank line (CRLF CRLF). Headers are read as ISO-8859-1 so that character offsets
		 * equal byte offsets; text values are read as UTF-8.
		 */
		private void multipart(byte[] body, String boundary) {
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, delim, 0);
			while (pos >= 0) {
				int start = pos + delim.length;
				if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
					break;
				int next = indexOf(body, delim, start);
				if (next < 0)
					break;
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				// A part whose blank line is missing or lies past the next delimiter is skipped.
				if (headEnd > 0 && headEnd < next) {
					String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
					// next - 2 drops the CRLF that precedes the delimiter; Math.max keeps an empty
					// part from giving a negative range.
					int from = headEnd + 4, to = Math.max(from, next - 2);
					byte[] content = java.util.Arrays.copyOfRange(body, from, to);
					Matcher n = NAME.matcher(head), f = FILE.matcher(head);
					// A part with a filename keeps its raw bytes; one without becomes a text
					// parameter, decoded once more when its name is in the encoded set.
					if (n.find()) {
						if (f.find()) {
							files.put(n.group(1), content);
							fileNames.put(n.group(1), f.group(1));
						} else {
							String v = new String(content, StandardCharsets.UTF_8);
							put(n.group(1), encoded(n.group(1)) ? decode(v) : v);
						}
					}
				}
				pos = next;
			}
		}

		/**
		 * Plain byte-by-byte search starting at from; a needle longer than the rest of hay gives
		 * -1 without any comparison.
		 */
		private static int indexOf(byte[] hay, byte[] needle, int from) {
			outer:
			for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
				for (int j = 0; j < needle.length; j++)
					if (hay[i + j] != needle[j])
						continue outer;
				return i;
			}
			return -1;
		}
	}

	// ---------------------------------------------------------------- dispatch

	/** The answer for one call, or null when the path is not one the app uses. */
	private String api(String name, Req r) throws Exception {
		// Each case is one call name of the app. Most delegate to a method below that answers
		// StubXml text; a few one-line calls change state in place and answer ok().
		switch (name) {
		case "getinit": return getInit(r);
		// The device table keeps "userid:status" under the push token; register and login store
		// only the user ID under the same token, and logout removes it.
		case "update_device": state.devices.put(r.get("token"), r.get("userid") + ":" + r.get("status")); return ok();
		case "getcatelist": return categories(r);
		case "getterms": return "<html><body><h3>Terms of use</h3><p>" + state.terms + "</p></body></html>";
		case "meditor": return editor(r);
		case "meditor_save": return saveEditor(r);
		case "getitemlistwfilter": return filterList(r);
		case "getserviceitem": return serviceItem(r);
		case "getsearchlist": return search(r);
		case "gethomelist": return home(r);
		case "cmtitemlist": return cmtList(r);
		case "getgroupitemlist": return groupList(r);
		case "detail_adv": return detailAdv(r);
		case "getnotiflist": return notifList(r, null);
		case "getnotifitemlist": return notifList(r, r.get("date"));
		case "getcollectionlist": return collection(r);
		case "user_get_myboard": return myBoard(r);
		case "getlocation": return locations(r);
		case "getnsplist": return publishers(r);
		case "getnsclist": return ebooks(r);
		case "update_like": return like(r);
		case "update_collect": return collect(r);
		case "checked_in": return checkedIn(r);
		// Share points go to the user that userid names; passwd is not read for this call.
		case "user_action": state.earn(state.users.get(r.get("userid")), StubState.TP_SHARE); return ok();
		case "update_adv_log": return advLog(r);
		case "user_report_item": return report(r);
		// An error answer means the ID is taken; ok means it is free.
		case "user_check_userid": return state.users.containsKey(r.get("userid")) ? err("This user ID is already in use.") : ok();
		case "user_register_user": return register(r);
		case "user_login_user": return login(r);
		case "user_login_sns": return loginSns(r);
		case "user_logout_user": state.devices.remove(r.get("token")); return ok();
		case "user_delete_user": return deleteUser(r);
		case "user_get_mycount": return myCount(r);
		case "user_get_mytappoint": return myTapPoint(r);
		case "user_tpoint": return tapPoint(r);
		case "referral": return referral(r);
		case "user_review": return review(r);
		case "user_get_mynote": return myNotes(r);
		case "user_send_note": return sendNote(r);
		case "user_read_note": return readNote(r);
		case "user_delete_note": return deleteNote(r);
		case "user_update_profile": return updateProfile(r);
		case "user_profile_image": return profileImage(r);
		case "user_update_user": return updateUser(r);
		case "user_reset_user": return resetUser(r);
		case "user_add_shop": return addItem(r, false);
		case "user_add_personal_ad": return addItem(r, true);
		case "user_update_shop": return updateItem(r, false);
		case "user_update_personal_ad": return updateItem(r, true);
		case "user_delete_shop":
		case "user_delete_personal_ad": return deleteItem(r);
		case "user_add_event": return addEvent(r);
		case "user_update_event": return updateEvent(r);
		case "user_delete_photo": return deletePhoto(r);
		case "user_add_shop_image":
		case "user_add_personal_image": return addImage(r);
		case "user_add_archive_file": return addArchive(r);
		case "check_auth_shop": return checkAuth(r);
		case "user_add_poll": return addPoll(r);
		case "user_add_poll_answer": return addPollAnswer(r);
		case "user_poll_result": return vote(r);
		default: return null;
		}
	}

	private static String ok() {
		return StubXml.ok().toString();
	}

	private static String err(String msg) {
		return StubXml.error(1, msg).toString();
	}

	private static String authErr() {
		return StubXml.error(AUTH_FAILED, AUTH_MSG).toString();
	}

	/**
	 * The user when userid and passwd pass state.auth, else null. Callers answer authErr on null,
	 * or refused for the editor pages.
	 */
	private User me(Req r) {
		return state.auth(r.get("userid"), r.get("passwd"));
	}

	/** The item that r names (by key) when the logged-in user owns it, else null. */
	private Item owned(User u, Req r, String key) {
		// A missing or non-numeric key looks up -1. Ownership compares user IDs, so the result is
		// also null when nobody is logged in.
		Item it = state.items.get(r.i(key, -1));
		return it != null && u != null && u.id.equals(it.owner) ? it : null;
	}

	private static boolean sameCc(Item it, Req r) {
		return StubState.inCc(it, r.get("cc"));
	}

	// ---------------------------------------------------------------- init and categories

	private String getInit(Req r) {
		String cc = r.get("cc");
		// The community whose cc matches the request, else the first of state.servers, which must
		// then hold at least one.
		Server mine = state.server(cc) != null ? state.server(cc) : state.servers.get(0);
		StubXml x;
		// Example: app_ver "1.2" against minVer "1.10" compares 2 with 10 and answers r_code 1
		// with the update notice. The community blocks follow either way.
		String ver = r.get("app_ver");
		// only a plain version number is compared (requestGet garbles a parameter sent as null)
		if (ver.matches("\\d+(\\.\\d+)*") && olderThan(ver, mine.minVer))
			x = new StubXml().open("response").leaf("r_code", 1).leaf("r_data", "A newer version of the app is available (" + mine.adVer + ").");
		else
			x = StubXml.ok().leaf("r_data", "");
		// Every community gets a block, not only the matched one. nt_cnt counts the notifications
		// whose item still exists and lies in that community's country, compared ignoring case.
		for (Server s : state.servers) {
			long notifCount = state.notifs.stream().filter(n -> state.items.containsKey(n.item)
					&& state.items.get(n.item).cc.equalsIgnoreCase(s.cc)).count();
			x.open("cmty").leaf("c_no", s.no).leaf("c_name", s.name).leaf("c_lng", s.lang).leaf("c_tz", s.tz).leaf("cc", s.cc);
			x.open("c_pt").leaf("u_ivl", 60).leaf("uw_ivl", 60).leaf("nt_cnt", notifCount).close();
			x.open("ver").leaf("cate", s.cateVer).leaf("ios", s.iosVer).leaf("ad", s.adVer).close();
			x.open("c_url").leaf("url", state.base).leaf("surl", state.base).close();
			x.open("status").leaf("code", s.status).leaf("subject", s.statusSubject).leaf("content", s.statusContent).close();
			// a community's home categories go out once a run, so a user's own choice is not overwritten
			if (s == mine && !s.ctListSent) {
				// ctListSent lives on the Server object in memory, so only the first getinit
				// answer after start carries ct_list, whichever client asks.
				x.leaf("ct_list", s.ctList);
				s.ctListSent = true;
			}
			x.close();
		}
		return x.toString();
	}

	/**
	 * Compares dotted versions number by number, with a missing part counting as 0: "2" against
	 * "2.0.1" is older, "2.1" against "2.0.9" is not. No minimum means never older.
	 */
	private static boolean olderThan(String ver, String min) {
		if (min == null || min.isEmpty())
			return false;
		String[] a = ver.split("\\."), b = min.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? num(a[i]) : 0, y = i < b.length ? num(b[i]) : 0;
			if (x != y)
				return x < y;
		}
		return false;
	}

	/**
	 * Keeps only the digits, and at most the first six so parseInt cannot overflow: "v3" gives 3,
	 * "1,200" gives 1200, "12345678" gives 123456, and no digits give 0.
	 */
	private static int num(String s) {
		String d = s.replaceAll("\\D", "");
		return d.isEmpty() ? 0 : Integer.parseInt(d.length() > 6 ? d.substring(0, 6) : d);
	}

	private String categories(Req r) {
		// The community whose no equals seqno (the last such if several), else the first. It sets
		// only the version attribute, since every category is listed for every community.
		Server s = state.servers.get(0);
		for (Server sv : state.servers)
			if (sv.no == r.i("seqno", -1))
				s = sv;
		StubXml x = StubXml.ok().open("icategories", "version", s.cateVer).leaf("icon_path", state.base + "icons/");
		for (Category c : state.categories) {
			// The phone and tablet icon fields get the same names, and the boolean flags go out as
			// 1 or 0.
			x.open("icategory", "categoryID", c.id).leaf("name_ko", c.name).leaf("name_local", c.nameLocal)
					.leaf("cate_type", c.type).leaf("parent_cid", c.parent)
					.leaf("icon_name", c.icon()).leaf("icon_name2x", c.icon2x()).leaf("icon_name_ipad", c.icon()).leaf("icon_name2x_ipad", c.icon2x())
					.leaf("disp_pt", c.order).leaf("target_country", "all").leaf("disp_country", "all").leaf("disp_loc", c.dispLoc)
					.leaf("subname", c.subname).leaf("website", c.website).leaf("a_type", c.aType)
					.leaf("can_add", c.canAdd ? 1 : 0).leaf("can_note", c.canNote ? 1 : 0).leaf("list_type", c.listType)
					.leaf("rating", c.rating ? 1 : 0).leaf("review", c.review ? 1 : 0);
			if (!c.tabs.isEmpty()) {
				x.open("ic_tabs");
				for (StubState.Tab t : c.tabs)
					x.tab(t);
				x.close();
			}
			x.close();
		}
		return x.toString();
	}

	// ---------------------------------------------------------------- item lists

	/** The page of list that start_no and limit ask for (limit defaults to defLimit). */
	private static <T> List<T> slice(Req r, List<T> list, int defLimit) {
		// start_no is clamped to the list, and a limit of zero, below zero or not a number falls
		// back to defLimit. Example: 30 entries with start_no 25 and limit 10 give entries 25 to
		// 29. The result is a view of list.
		int start = Math.min(Math.max(0, r.i("start_no", 0)), list.size()), limit = r.i("limit", defLimit);
		return list.subList(start, Math.min(start + (limit > 0 ? limit : defLimit), list.size()));
	}

	private static <T> List<T> slice(Req r, List<T> list) {
		return slice(r, list, 30);
	}

	/**
	 * Writes one page (start_no, limit) of entries as istores. An entry is an Item, a Group (home
	 * feed group), a Review (the reviewed item with the comment) or a Category (a shortcut).
	 */
	private String page(Req r, List<?> all, Object... attrs) {
		return page(r, all, null, attrs);
	}

	/** Same, with the category's tabs (ic_tabs) before the istores when tabsOf has some. */
	private String page(Req r, List<?> all, Category tabsOf, Object... attrs) {
		String uid = r.get("userid");
		StubXml x = StubXml.ok().paths(state.base);
		if (tabsOf != null && !tabsOf.tabs.isEmpty()) {
			x.open("ic_tabs");
			for (StubState.Tab t : tabsOf.tabs)
				x.tab(t);
			x.close();
		}
		// total_count, the size of the whole list before paging, comes first, and attrs follow as
		// name/value pairs: attrs ("event_count", 3) over 42 entries give total_count=42
		// event_count=3.
		Object[] a = new Object[attrs.length + 2];
		a[0] = "total_count";
		a[1] = all.size();
		System.arraycopy(attrs, 0, a, 2, attrs.length);
		x.open("istores", a);
		// Entries are told apart by class. Anything that is not a Group, Review or Category is
		// cast to Item, so another type ends as a 500 in handle.
		for (Object o : slice(r, all)) {
			if (o instanceof Group)
				x.group(state, (Group) o, uid, r.get("cc"), 10);
			else if (o instanceof Review)
				x.item(state, "istore", state.items.get(((Review) o).item), uid, (Review) o, "");
			else if (o instanceof Category)
				x.shortcut(state, "istore", (Category) o);
			else
				x.item(state, "istore", (Item) o, uid, null, "");
		}
		return x.toString();
	}

	private void sort(List<Item> list, Req r, boolean byDistance) {
		if (byDistance) {
			// Distance is measured from my_lat and my_lng, both 0 when absent; without byDistance,
			// NEWEST orders the list.
			double lat = r.d("my_lat", 0), lng = r.d("my_lng", 0);
			list.sort(Comparator.comparingDouble(it -> StubState.distance(lat, lng, it.lat, it.lng)));
		} else {
			list.sort(StubState.NEWEST);
		}
	}

	private static boolean contains(String hay, String kw) {
		// Case-insensitive in the root locale. A null field never matches, and an empty keyword
		// matches every non-null field.
		return hay != null && hay.toLowerCase(Locale.ROOT).contains(kw.toLowerCase(Locale.ROOT));
	}

	private String filterList(Req r) {
		// subcate_no narrows cate_no, and when it is given the subcategory is the one whose tabs
		// and type steer the filters below.
		int cate = r.i("cate_no", 0), sub = r.i("subcate_no", 0), tab = r.i("tab_no", 0), reTab = r.i("r_tid", 0);
		Category c = state.category(sub > 0 ? sub : cate);
		// The base set is the items under cate_no (and subcate_no when positive) in the request's
		// country; every filter below only narrows it.
		List<Item> inCate = state.items.values().stream()
				.filter(it -> state.under(it.cate, cate) && (sub <= 0 || state.under(it.cate, sub)) && sameCc(it, r))
				.collect(Collectors.toList());
		// Counted before the tab and field filters, so event_count describes the whole category,
		// not the filtered page.
		long events = inCate.stream().filter(it -> !it.events.isEmpty()).count();
		Predicate<Item> keep = it -> true;
		// tab_no -1 keeps only items with events. A positive tab_no filters by item tab only when
		// the category has that tab with all set to 0; an unknown tab, or one with all set, keeps
		// everything.
		if (tab == -1) {
			keep = it -> !it.events.isEmpty();
		} else if (tab > 0 && c != null) {
			for (StubState.Tab t : c.tabs)
				if (t.id == tab && t.all == 0)
					keep = it -> it.tab == tab;
		}
		if (reTab > 0) keep = keep.and(it -> it.tab == reTab); // the real-estate filter's tab
		String st = r.get("f_st"), sb = r.get("f_sb"), kw = r.get("f_kw").trim();
		if (!st.isEmpty()) keep = keep.and(it -> it.state.equalsIgnoreCase(st));
		if (!sb.isEmpty()) keep = keep.and(it -> it.suburb.equalsIgnoreCase(sb));
		if (!kw.isEmpty()) keep = keep.and(it -> contains(it.name, kw) || contains(it.nameLocal, kw) || contains(it.title, kw));
		// f_pi codes 1, 2, 4 and 8 mean the last 7, 14, 30 and 60 days; any other value sets no
		// period.
		int days = Map.of(1, 7, 2, 14, 4, 30, 8, 60).getOrDefault(r.i("f_pi", 0), 0);
		if (days > 0) {
			String since = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - days * 86400000L));
			// A string comparison, which follows date order as long as cdate starts with the same
			// yyyy-MM-dd form.
			keep = keep.and(it -> it.cdate.compareTo(since) >= 0);
		}
		// real estate: property type, rooms, bathrooms, garages and price bounds
		String pt = r.get("f_pt");
		// f_gg defaults to -1, meaning no garage bound, so f_gg=0 already turns the real-estate
		// filter on. f_rm, f_bath, f_pmin and f_pmax count only when above 0.
		int rooms = r.i("f_rm", 0), baths = r.i("f_bath", 0), garages = r.i("f_gg", -1);
		double pmin = r.d("f_pmin", 0), pmax = r.d("f_pmax", 0);
		if (!pt.isEmpty() && !pt.equals("0") || rooms > 0 || baths > 0 || garages >= 0 || pmin > 0 || pmax > 0) {
			keep = keep.and(it -> {
				// Once any real-estate bound is set, items without real-estate data drop out.
				// Example: f_rm 3 and f_pmax 500 keep an item with r_cnt "4" and price "450" but
				// drop one priced "520".
				if (it.restate == null)
					return false;
				Map<String, String> re = it.restate;
				int price = num(re.get("price"));
				return (pt.isEmpty() || pt.equals("0") || pt.equalsIgnoreCase(re.get("p_t")))
						&& num(re.get("r_cnt")) >= rooms && num(re.get("b_cnt")) >= baths && (garages < 0 || num(re.get("g_cnt")) >= garages)
						&& (pmin <= 0 || price >= pmin) && (pmax <= 0 || price <= pmax);
			});
		}
		List<Item> list = inCate.stream().filter(keep).collect(Collectors.toList());
		int sortType = r.i("f_sort", 0);
		// f_sort 2 sorts by distance, and 0 by distance for category types 1 and 610 but by newest
		// otherwise. f_sort 1 sorts by newest and then by rating, highest first; List.sort is
		// stable, so equal ratings stay newest first. Other values sort by newest.
		sort(list, r, sortType == 2 || (sortType == 0 && c != null && (c.type == 1 || c.type == 610)));
		if (sortType == 1)
			list.sort(Comparator.comparingDouble((Item it) -> state.rating(it)).reversed());
		// st_count is the number of child categories of cate_no, not of the subcategory.
		return page(r, list, c, "event_count", events, "st_count", state.children(cate).size());
	}

	private String serviceItem(Req r) {
		Item it = state.items.get(r.i("item_no", -1));
		if (it == null)
			return err("This item does not exist any more.");
		// A one-entry page, so total_count is 1.
		return page(r, List.of(it));
	}

	/** s_type 2 searches the directory only; s_range 1 the names only, 2 the descriptions too; s_sort 1 name, 2 newest, 3 nearest. */
	private String search(Req r) {
		// An empty shop_name matches nothing, so the answer is an empty page.
		String kw = r.get("shop_name").trim();
		int cate = r.i("cate_no", 0);
		// s_type 1 and s_range 2 are the defaults when the parameters are absent.
		boolean directory = r.i("s_type", 1) == 2, titles = r.i("s_range", 2) == 1;
		List<Item> list = state.items.values().stream()
				.filter(it -> !kw.isEmpty() && (contains(it.name, kw) || contains(it.nameLocal, kw)
						|| !titles && (contains(it.title, kw) || contains(it.titleLocal, kw))))
				.filter(it -> (cate == 0 || state.under(it.cate, cate)) && (!directory || state.under(it.cate, 500)) && sameCc(it, r))
				.collect(Collectors.toList());
		int order = r.i("s_sort", 1);
		// s_sort 1 orders by name as String.compareTo does, so upper case sorts before lower case.
		// Any value other than 1 and 3 orders by newest.
		if (order == 1)
			list.sort(Comparator.comparing((Item it) -> it.name));
		else
			sort(list, r, order == 3);
		return page(r, list);
	}

	private String home(Req r) {
		// Categories come from the repeated cate[] parameter; values without digits, or whose
		// digits are all zero, are dropped. With none left, every item of the country passes;
		// items of HOME_CATEGORY pass whichever categories are chosen.
		List<Integer> cates = r.all("cate[]").stream().map(s -> num(s)).filter(n -> n > 0).collect(Collectors.toList());
		List<Item> items = state.items.values().stream()
				.filter(it -> sameCc(it, r) && (cates.isEmpty() || it.cate == HOME_CATEGORY || cates.stream().anyMatch(c -> state.under(it.cate, c))))
				.sorted(StubState.NEWEST).collect(Collectors.toList());
		// groups first, leaving out those with no member in this country
		String cc = r.get("cc");
		// Group kinds are told apart by type: 720 groups list categories, 740 groups show the
		// latest reviews of their category, and the rest list items. A group is dropped when its
		// list would be empty.
		List<Object> all = state.groups.stream().filter(g -> !(g.type == 720 ? g.cates.isEmpty()
				: g.type == 740 ? state.latestReviews(g.cate, cc).isEmpty() : state.groupItems(g, cc).isEmpty()))
				.collect(Collectors.toList());
		// Groups come before items and paging runs over both, so total_count counts groups too and
		// the first page starts with the groups.
		all.addAll(items);
		return page(r, all);
	}

	private String cmtList(Req r) {
		// One page of the latest reviews of cate_no in the request's country, each written with
		// its reviewed item.
		return page(r, state.latestReviews(r.i("cate_no", 0), r.get("cc")));
	}

	/** Popular items (most visited) of a category in country cc, as the detail screen's ranking group shows them. */
	private List<Item> popular(int cate, int except, String cc) {
		// except leaves out the item being viewed; ties in visits fall back to newest first.
		return state.items.values().stream().filter(it -> it.id != except && state.under(it.cate, cate) && StubState.inCc(it, cc))
				.sorted(Comparator.comparingInt((Item it) -> -it.visits).thenComparing(StubState.NEWEST)).collect(Collectors.toList());
	}

	private String groupList(Req r) {
		// type "d" is the detail screen's ranking: item_no here is a category number, and
		// b_item_no is the item to leave out.
		if (r.get("type").equals("d"))
			return page(r, popular(r.i("item_no", 0), r.i("b_item_no", 0), r.get("cc")));
		Group g = state.group(r.i("item_no", -1));
		if (g == null)
			return err("This group does not exist.");
		if (g.type == 740)
			return page(r, state.latestReviews(g.cate, r.get("cc")));
		if (g.type == 720)
			return page(r, g.cates.stream().map(state::category).filter(c -> c != null).collect(Collectors.toList()));
		return page(r, state.groupItems(g, r.get("cc")));
	}

	private String detailAdv(Req r) {
		Item it = state.items.get(r.i("b_seqno", -1));
		// The viewed item decides category and country; without one, the request's cate_no and cc
		// do.
		int cate = it != null ? it.cate : r.i("cate_no", 0);
		int root = state.rootOf(cate);
		String uid = r.get("userid");
		String cc = it != null ? it.cc : r.get("cc");
		// Sponsored items have adType 2 or 3, lie under the same top category (rootOf) and
		// country, and exclude the viewed item.
		List<Item> sponsored = state.items.values().stream()
				.filter(x -> x != it && (x.adType == 2 || x.adType == 3) && state.rootOf(x.cate) == root && StubState.inCc(x, cc))
				.collect(Collectors.toList());
		List<Item> ranking = popular(cate, it == null ? 0 : it.id, cc);
		StubXml x = StubXml.ok().paths(state.base);
		// total_count is the number of groups written, 0 to 2, not the number of items.
		x.open("istores", "total_count", (sponsored.isEmpty() ? 0 : 1) + (ranking.isEmpty() ? 0 : 1));
		if (!sponsored.isEmpty()) {
			x.open("istore", "storeID", root, "categoryID", root, "tabID", 0);
			x.open("istore_name").leaf("name_ko", "추천 업체").leaf("name_local", "Sponsored").close().open("group");
			for (Item s : sponsored)
				x.item(state, "gitem", s, uid, null, "");
			x.close().open("istore_pts").leaf("ad_type", 2).leaf("store_type", 700).leaf("sl_cnt", sponsored.size()).close().close();
		}
		if (!ranking.isEmpty()) {
			Category c = state.category(cate);
			x.open("istore", "storeID", cate, "categoryID", cate, "tabID", 0);
			x.open("istore_name").leaf("name_ko", "인기 " + (c == null ? "" : c.name)).leaf("name_local", "Popular in " + (c == null ? "" : c.nameLocal)).close().open("group");
			// At most five popular items are written, while sl_cnt reports how many there are in
			// all.
			for (Item s : ranking.subList(0, Math.min(5, ranking.size())))
				x.item(state, "gitem", s, uid, null, "");
			x.close().open("istore_pts").leaf("ad_type", 9).leaf("store_type", 700).leaf("sl_cnt", ranking.size()).close().close();
		}
		return x.toString();
	}

	private String notifList(Req r, String date) {
		String uid = r.get("userid");
		// Notifications of deleted items or of other countries drop out. With a date, only those
		// of the same day (its first ten characters) stay; a date under ten characters filters
		// nothing. Sorted newest first in string order.
		List<Notif> ns = state.notifs.stream()
				.filter(n -> state.items.containsKey(n.item) && sameCc(state.items.get(n.item), r))
				.filter(n -> date == null || date.length() < 10 || n.date.startsWith(date.substring(0, 10)))
				.sorted(Comparator.comparing((Notif n) -> n.date).reversed()).collect(Collectors.toList());
		StubXml x = StubXml.ok().paths(state.base);
		// Only getnotiflist (date null) adds the counters; the note counts follow userid alone,
		// without a password check.
		if (date == null) {
			x.leaf("nt_cnt", ns.size())
					.leaf("snote_cnt", state.notes.stream().filter(n -> n.from.equals(uid) && !n.delFrom).count())
					.leaf("rnote_cnt", state.notes.stream().filter(n -> n.to.equals(uid) && !n.delTo).count())
					.leaf("urnote_cnt", state.notes.stream().filter(n -> n.to.equals(uid) && !n.delTo && !n.read).count());
		}
		x.open("istores", "total_count", ns.size());
		for (Notif n : slice(r, ns))
			x.item(state, "istore", state.items.get(n.item), uid, null, n.date);
		return x.toString();
	}

	private String collection(Req r) {
		User u = me(r);
		if (u == null)
			return authErr();
		return page(r, state.items.values().stream().filter(it -> it.collects.contains(u.id)).collect(Collectors.toList()));
	}

	private String myBoard(Req r) {
		User u = me(r);
		if (u == null)
			return authErr();
		// type "s" lists the user's shops (storeType 1); any other type lists all of the user's
		// other posts.
		boolean stores = r.get("type").equals("s");
		List<Item> list = state.items.values().stream().filter(it -> it.owner.equals(u.id) && (it.storeType == 1) == stores)
				.sorted(StubState.NEWEST).collect(Collectors.toList());
		return page(r, list, "event_count", list.stream().filter(it -> !it.events.isEmpty()).count());
	}

	private String locations(Req r) {
		String cc = r.get("cc"), st = r.get("state");
		// An empty cc takes the places of every country.
		List<Place> ps = state.places.stream().filter(p -> cc.isEmpty() || p.cc.equalsIgnoreCase(cc)).collect(Collectors.toList());
		StubXml x = StubXml.ok().open("ifilter_loc");
		// Without state, one entry per distinct state in first-seen order, carrying that first
		// place's coordinates and an empty suburb and post. With a state, every place in it,
		// ignoring case.
		if (st.isEmpty()) {
			Set<String> seen = new java.util.LinkedHashSet<>();
			for (Place p : ps)
				if (seen.add(p.state))
					x.open("fl_d").leaf("state", p.state).leaf("suburb", "").leaf("post", "").leaf("lat", p.lat).leaf("lng", p.lng).close();
		} else {
			for (Place p : ps)
				if (p.state.equalsIgnoreCase(st))
					x.open("fl_d").leaf("state", p.state).leaf("suburb", p.suburb).leaf("post", p.post).leaf("lat", p.lat).leaf("lng", p.lng).close();
		}
		return x.toString();
	}

	private String publishers(Req r) {
		int cate = r.i("cate_no", 0);
		// When no publisher has this category, every publisher is listed instead, so an unknown
		// cate_no gives an empty list only when there are no publishers at all.
		List<Publisher> ps = state.publishers.stream().filter(p -> p.cate == cate).collect(Collectors.toList());
		if (ps.isEmpty())
			ps = state.publishers;
		StubXml x = StubXml.ok().leaf("eb_path", state.base + "ebook/").leaf("ad_image_path", state.base + "adimg/")
				.open("inss", "total_count", ps.size());
		for (Publisher p : slice(r, ps))
			x.open("ins").leaf("s_no", p.id).leaf("u_id", p.user).leaf("title", p.title).leaf("c_i", p.cover).leaf("w_lk", p.link)
					.leaf("m_cnt", p.max).leaf("t_cnt", p.ebooks.size()).leaf("a_tp", p.adType).close();
		return x.toString();
	}

	private String ebooks(Req r) {
		Publisher pub = null;
		// The last publisher whose id equals ns_no wins; none gives an empty list with total_count
		// 0.
		for (Publisher p : state.publishers)
			if (p.id == r.i("ns_no", -1))
				pub = p;
		List<StubState.Ebook> list = pub == null ? new ArrayList<>() : pub.ebooks;
		StubXml x = StubXml.ok().leaf("eb_path", state.base + "ebook/").leaf("ad_image_path", state.base + "adimg/")
				.open("inss", "total_count", list.size());
		for (StubState.Ebook e : slice(r, list))
			x.open("ins").leaf("s_no", e.id).leaf("title", e.title).leaf("c_i", e.cover).leaf("ct_lk", e.file).leaf("d_u", e.date).close();
		return x.toString();
	}

	// ---------------------------------------------------------------- likes, visits, logs

	private String like(Req r) {
		User u = me(r);
		Item it = state.items.get(r.i("item_no", -1));
		// Both lookups happen first, but a failed login is answered before a missing item.
		if (u == null)
			return authErr();
		if (it == null)
			return err("This item does not exist any more.");
		if (r.i("status", 0) == 1) {
			// Points are earned only when add reports a change, so liking twice earns once;
			// unliking takes no points back.
			if (it.likes.add(u.id))
				state.earn(u, StubState.TP_LIKE);
		} else {
			it.likes.remove(u.id);
		}
		return StubXml.ok().leaf("l_cnt", it.likes.size()).toString();
	}

	private String collect(Req r) {
		User u = me(r);
		Item it = state.items.get(r.i("b_seqno", -1));
		if (u == null)
			return authErr();
		if (it == null)
			return err("This item does not exist any more.");
		// status 1 collects and any other value uncollects; no points are earned.
		if (r.i("status", 0) == 1)
			it.collects.add(u.id);
		else
			it.collects.remove(u.id);
		return ok();
	}

	private String checkedIn(Req r) {
		// No login is needed. visits feeds the popular ranking; an unknown item is ignored and
		// still answers ok.
		Item it = state.items.get(r.i("item_no", -1));
		if (it != null)
			it.visits++;
		return ok();
	}

	private String advLog(Req r) {
		User u = state.users.get(r.get("userid"));
		// Entries are numbered 1 to total: entry i names its ad in seqno_i and its counts in
		// disp_i, click_i, call_i, email_i and url_i, which add to five counters per ad, negatives
		// read as 0. Example: total 1, seqno_1 40, click_1 3 adds 3 to ad 40's click counter and
		// earns TP_ADV once, per entry with clicks, not per click.
		for (int i = 1; i <= r.i("total", 0); i++) {
			int[] c = state.advLog.computeIfAbsent(r.i("seqno_" + i, 0), k -> new int[5]);
			String[] keys = { "disp_", "click_", "call_", "email_", "url_" };
			for (int k = 0; k < keys.length; k++)
				c[k] += Math.max(0, r.i(keys[k] + i, 0));
			if (r.i("click_" + i, 0) > 0)
				state.earn(u, StubState.TP_ADV);
		}
		return ok();
	}

	private String report(Req r) {
		// The report is kept as five strings in this order, and the matching review, if any,
		// counts one more report. No login is checked.
		state.reports.add(new String[] { r.get("userid"), r.get("r_userid"), r.get("item_no"), r.get("r_seqno"), r.get("r_type") });
		for (Review rv : state.reviews)
			if (rv.id == r.i("r_seqno", -1))
				rv.reports++;
		return ok();
	}

	// ---------------------------------------------------------------- users

	private static String safe(String s) {
		// Replaces each character outside letters, digits, '_', '.' and '-' with '_': "a b/c"
		// becomes "a_b_c", so an ID cannot add folders to a file name.
		return s.replaceAll("[^A-Za-z0-9_.-]", "_");
	}

	private StubXml userFields(StubXml x, User u) {
		return x.leaf("rdate", u.rdate).leaf("email", u.email).leaf("picture", state.pictureUrl(u)).leaf("gender", u.gender)
				.leaf("uname", u.uname).leaf("fname", u.fname).leaf("lname", u.lname).leaf("loc", u.loc).leaf("phone", u.phone);
	}

	/** Gives a user the attendance points of the day, once a day. */
	private void attend(User u) {
		// today() strings are compared, so the points come once per calendar day however often the
		// user logs in.
		if (!StubState.today().equals(u.lastAttend)) {
			u.lastAttend = StubState.today();
			state.earn(u, StubState.TP_ATTEND);
		}
	}

	/** Joins newcomer to the referrer owning code; both earn the referral points. */
	private String refer(User newcomer, String code) {
		// Answers null on success, or the failure's message: an unknown code, the newcomer's own
		// code, or a newcomer who already has one. Nothing is earned on failure.
		User owner = state.userByRefCode(code);
		if (owner == null || owner == newcomer)
			return "This referral code is not valid.";
		if (!newcomer.refRecv.isEmpty())
			return "A referral code is already registered.";
		newcomer.refRecv = owner.refCode;
		state.earn(newcomer, StubState.TP_REFERRAL);
		state.earn(owner, StubState.TP_REFERRAL);
		return null;
	}

	private User newUser(String id, String passwd) {
		User u = new User();
		u.id = id;
		u.passwd = passwd;
		u.uname = id;
		u.rdate = StubState.today();
		// six characters, the length MyReferralActivity takes
		u.refCode = String.format(Locale.US, "R%05X", (id + state.users.size()).hashCode() & 0xfffff);
		u.picture = safe(id) + ".png";
		state.users.put(id, u);
		return u;
	}

	private String register(Req r) {
		// The ID is trimmed but the password is not. A bad referral code does not stop the
		// registration, since refer's message is ignored.
		String id = r.get("userid").trim(), pw = r.get("passwd");
		if (id.isEmpty() || pw.isEmpty())
			return err("Enter a user ID and a password.");
		if (state.users.containsKey(id))
			return err("This user ID is already in use.");
		User u = newUser(id, pw);
		u.email = r.get("email");
		if (!r.get("token").isEmpty())
			state.devices.put(r.get("token"), id);
		if (!r.get("ref_code").isEmpty())
			refer(u, r.get("ref_code"));
		return ok();
	}

	private String login(Req r) {
		User u = state.users.get(r.get("userid"));
		// A wrong ID and a wrong password get the same message.
		if (u == null || !u.passwd.equals(r.get("passwd")))
			return err("The user ID or the password is wrong.");
		if (!r.get("token").isEmpty())
			state.devices.put(r.get("token"), u.id);
		attend(u);
		return userFields(StubXml.ok(), u).toString();
	}

	private String loginSns(Req r) {
		String suid = r.get("suid");
		if (suid.isEmpty())
			return err("The sign-in was not completed.");
		// An ID keeps an fb_, tw_ or wb_ prefix and gets fb_ otherwise: suid "12345" becomes
		// "fb_12345".
		String id = suid.matches("(fb|tw|wb)_.*") ? suid : "fb_" + suid;
		User u = state.users.get(id);
		if (u == null) {
			// A first sign-in creates the account with a password derived from the ID, which the
			// answer returns as spwd together with uid. Later sign-ins reuse the account and leave
			// its profile as it is.
			u = newUser(id, "sns" + Integer.toHexString(id.hashCode() & 0xfffffff));
			u.uname = r.get("suname").isEmpty() ? id : r.get("suname");
			u.fname = r.get("fn");
			u.lname = r.get("ln");
			u.loc = r.get("loc");
			u.locale = r.get("locale");
			// Only a picture URL starting with "http" replaces the default picture name.
			if (r.get("pic_url").startsWith("http"))
				u.picture = r.get("pic_url");
			if (!r.get("ref_code").isEmpty())
				refer(u, r.get("ref_code"));
		}
		attend(u);
		return userFields(StubXml.ok().leaf("uid", u.id).leaf("spwd", u.passwd), u).toString();
	}

	private String deleteUser(Req r) {
		User u = me(r);
		if (u == null)
			return authErr();
		// Removes the account, its reviews, likes and collects; its items, notes and device
		// entries stay in the state.
		state.users.remove(u.id);
		state.reviews.removeIf(rv -> rv.user.equals(u.id));
		for (Item it : state.items.values()) {
			it.likes.remove(u.id);
			it.collects.remove(u.id);
		}
		return ok();
	}

	private String myCount(Req r) {
		User u = me(r);
		if (u == null)
			return authErr();
		// t_pt is the number of available points, not the earned total.
		return StubXml.ok().leaf("b_cnt", state.items.values().stream().filter(it -> it.owner.equals(u.id)).count())
				.leaf("r_cnt", state.reviews.stream().filter(rv -> rv.user.equals(u.id)).count())
				.leaf("urnote_cnt", state.notes.stream().filter(n -> n.to.equals(u.id) && !n.delTo && !n.read).count())
				.leaf("c_cnt", state.items.values().stream().filter(it -> it.collects.contains(u.id)).count())
				.leaf("t_pt", state.available(u.id)).leaf("rdate", u.rdate).toString();
	}

	private static StubXml kinds(StubXml x, Map<Integer, Integer> byKind) {
		// One e_<kind> leaf per entry, in the map's iteration order: {3=20} writes e_3 with 20.
		for (Map.Entry<Integer, Integer> e : byKind.entrySet())
			x.leaf("e_" + e.getKey(), e.getValue());
		return x;
	}

	private String myTapPoint(Req r) {
		User u = me(r);
		if (u == null)
			return authErr();
		return kinds(StubXml.ok(), state.pointsByKind(u.id, "all")).toString();
	}

	private String tapPoint(Req r) {
		User u = me(r);
		if (u == null)
			return authErr();
		String cmd = r.get("cmd_type");
		// Computed once for tp_info and tp_exp; the other commands do not use them.
		int expired = StubState.sum(state.pointsByKind(u.id, "expired")), expiring = StubState.sum(state.pointsByKind(u.id, "expiring"));
		StubXml x = StubXml.ok();
		switch (cmd) {
		case "tp_info":
			x.open("tp_info").leaf("i_earn", StubState.sum(state.pointsByKind(u.id, "all"))).leaf("i_use", state.used(u.id))
					.leaf("i_expd", expired).leaf("i_exp", expiring).close();
			break;
		case "tp_earn":
			kinds(x.open("tp_earn"), state.pointsByKind(u.id, "all")).leaf("e_use", state.used(u.id)).close();
			break;
		case "tp_use": {
			// Uses are listed newest first, eight per page by default; count is the page's size
			// and total_count the number of all uses.
			List<Use> us = state.uses.stream().filter(x2 -> x2.user.equals(u.id)).sorted(Comparator.comparing((Use x2) -> x2.date).reversed())
					.collect(Collectors.toList());
			List<Use> pageList = slice(r, us, 8);
			x.open("tp_use", "count", pageList.size(), "total_count", us.size(), "total_sum", state.used(u.id));
			for (Use e : pageList)
				x.open("tp_ui").leaf("u_seqno", e.seq).leaf("u_title", e.title).leaf("u_name", e.name).leaf("u_date", e.date)
						.leaf("u_value", e.value).close();
			x.close();
			break;
		}
		case "tp_exp": {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			// e_exp_d is today plus TP_WARN_DAYS days, the end of the window that expiring points
			// are counted over.
			x.open("tp_exp").leaf("i_expd", expired).leaf("i_exp", expiring).leaf("i_exp_d", StubState.TP_WARN_DAYS)
					.leaf("e_expd_d", StubState.today())
					.leaf("e_exp_d", f.format(new Date(System.currentTimeMillis() + StubState.TP_WARN_DAYS * 86400000L)));
			kinds(x.open("e_expd_l"), state.pointsByKind(u.id, "expired")).close();
			kinds(x.open("e_exp_l"), state.pointsByKind(u.id, "expiring")).close();
			x.close();
			break;
		}
		case "tp_avail":
			kinds(x.open("tp_avail").leaf("i_avail", state.available(u.id)).leaf("a_dt", StubState.today()),
					state.pointsByKind(u.id, "live")).close();
			break;
		default:
			return err("Unknown tap point request.");
		}
		return x.toString();
	}

	private String referral(Req r) {
		User u = me(r);
		if (u == null)
			return authErr();
		// cmd_type "r" registers the code in ref_rcode for this user; anything else answers the
		// user's own code, link and received code.
		if (r.get("cmd_type").equals("r")) {
			String problem = refer(u, r.get("ref_rcode"));
			return problem == null ? ok() : err(problem);
		}
		// ref_pt: what each friend signing up with the code earns (MyReferralActivity's info line)
		return StubXml.ok().leaf("ref_code", u.refCode).leaf("ref_link", state.base + "r/" + u.refCode)
				.leaf("ref_pt", StubState.TP_VALUE.get(StubState.TP_REFERRAL)).leaf("ref_rcode", u.refRecv).toString();
	}

	private String review(Req r) {
		String cmd = r.get("cmd_type");
		// "gb" lists an item's reviews without a login; every other command needs one.
		if (cmd.equals("gb")) {
			int item = r.i("b_seqno", -1);
			// latestReviews(0, "") is asked for every review and then filtered by item; count is
			// the full number, before slicing.
			List<Review> rs = state.latestReviews(0, "").stream().filter(rv -> rv.item == item).collect(Collectors.toList());
			StubXml x = StubXml.ok().open("ireviews", "count", rs.size());
			for (Review rv : slice(r, rs))
				x.review(state, rv);
			return x.toString();
		}
		User u = me(r);
		if (u == null)
			return authErr();
		if (cmd.equals("gm")) {
			List<Review> rs = state.latestReviews(0, "").stream().filter(rv -> rv.user.equals(u.id)).collect(Collectors.toList());
			StubXml x = StubXml.ok().open("ireviews", "count", rs.size());
			for (Review rv : slice(r, rs))
				x.review(state, rv);
			return x.toString();
		}
		Item it = state.items.get(r.i("b_seqno", -1));
		Review rv = null;
		// "w" writes a new review and earns points. Otherwise r_seqno must name one of this user's
		// reviews: "d" deletes it, "u" updates it, and any other command fails.
		if (cmd.equals("w")) {
			if (it == null)
				return err("This item does not exist any more.");
			rv = new Review();
			rv.id = state.newReviewNo();
			rv.item = it.id;
			rv.user = u.id;
			rv.date = StubState.now();
			state.reviews.add(rv);
			state.earn(u, StubState.TP_COMMENT);
		} else {
			for (Review x : state.reviews)
				if (x.id == r.i("r_seqno", -1))
					rv = x;
			if (rv == null || !rv.user.equals(u.id))
				return err("This review is not yours or does not exist.");
			it = state.items.get(rv.item);
			if (cmd.equals("d"))
				state.reviews.remove(rv);
			else if (!cmd.equals("u"))
				return err("Unknown review request.");
		}
		if (!cmd.equals("d")) {
			// A missing or non-numeric rating keeps the current rate, while the comment is
			// replaced even by an empty cmt.
			rv.rate = (float) r.d("rating", rv.rate);
			rv.comment = r.get("cmt");
		}
		// The answer is the item's review count and rating after the change, or 0 and 0 when the
		// item is gone.
		return StubXml.ok().leaf("r_cnt", it == null ? 0 : state.reviewsOf(it.id).size()).leaf("value", it == null ? 0 : state.rating(it)).toString();
	}

	private String myNotes(Req r) {
		User u = me(r);
		if (u == null)
			return authErr();
		// type 1, the default, lists the inbox and any other value lists sent notes; notes the
		// user deleted on that side are left out.
		boolean received = r.i("type", 1) == NOTE_RECEIVED;
		List<Note> ns = state.notes.stream().filter(n -> received ? n.to.equals(u.id) && !n.delTo : n.from.equals(u.id) && !n.delFrom)
				.sorted(Comparator.comparing((Note n) -> n.date).reversed()).collect(Collectors.toList());
		StubXml x = StubXml.ok().open("inotes", "count", ns.size());
		for (Note n : slice(r, ns)) {
			User other = state.users.get(received ? n.from : n.to);
			String otherId = received ? n.from : n.to;
			// A deleted correspondent shows by ID without a picture. The title is the first 20
			// characters, with an ellipsis when the note is longer.
			x.open("inote").leaf("u_id", otherId).leaf("n_seqno", n.id).leaf("u_name", other == null ? otherId : other.uname)
					.leaf("picture", other == null ? "" : state.pictureUrl(other))
					.leaf("title", n.text.length() > 20 ? n.text.substring(0, 20) + "…" : n.text).leaf("note", n.text)
					.leaf("idate", n.date).leaf("rread", n.read ? "y" : "n").close();
		}
		return x.toString();
	}

	private String sendNote(Req r) {
		User u = me(r);
		if (u == null)
			return authErr();
		if (!state.users.containsKey(r.get("r_userid")))
			return err("There is no such user.");
		if (r.get("note").trim().isEmpty())
			return err("The note is empty.");
		Note n = new Note();
		// Note IDs come from the same newId counter as items and images.
		n.id = state.newId();
		n.from = u.id;
		n.to = r.get("r_userid");
		n.text = r.get("note");
		n.date = StubState.now();
		state.notes.add(n);
		return ok();
	}

	private Note note(Req r) {
		for (Note n : state.notes)
			if (n.id == r.i("seqno", -1))
				return n;
		return null;
	}

	private String readNote(Req r) {
		User u = me(r);
		if (u == null)
			return authErr();
		Note n = note(r);
		if (n == null || !n.to.equals(u.id))
			return err("This note does not exist.");
		n.read = true;
		return ok();
	}

	private String deleteNote(Req r) {
		User u = me(r);
		if (u == null)
			return authErr();
		Note n = note(r);
		if (n == null || !(n.to.equals(u.id) || n.from.equals(u.id)))
			return err("This note does not exist.");
		// Deletion only sets a flag for one side, and the note stays for the other. The recipient
		// deleting with type 1 hides it from the inbox; every other case sets delFrom.
		if (r.i("type", 1) == NOTE_RECEIVED && n.to.equals(u.id))
			n.delTo = true;
		else
			n.delFrom = true;
		return ok();
	}

	/** Stores an uploaded profile picture under a new name and returns that name. */
	private String storePicture(User u, byte[] bytes) {
		int n = 1;
		// Takes the first free number, so user u7's pictures go to user_img/u7_1.png, u7_2.png and
		// so on; earlier uploads stay stored and served.
		while (state.files.containsKey("user_img/" + safe(u.id) + "_" + n + ".png"))
			n++;
		u.picture = safe(u.id) + "_" + n + ".png";
		state.files.put("user_img/" + u.picture, bytes);
		return u.picture;
	}

	private String updateProfile(Req r) {
		User u = me(r);
		if (u == null)
			return authErr();
		// Every field is overwritten, so a field the request leaves out becomes "". Profile points
		// are earned on every update.
		u.uname = r.get("uname");
		u.fname = r.get("fn");
		u.lname = r.get("ln");
		u.gender = r.get("gender");
		u.loc = r.get("loc");
		u.email = r.get("email");
		u.phone = r.get("phone");
		u.locale = r.get("locale");
		String pic = r.files.containsKey("image") ? storePicture(u, r.files.get("image")) : "";
		state.earn(u, StubState.TP_PROFILE);
		return StubXml.ok().leaf("r_data", pic).toString();
	}

	private String profileImage(Req r) {
		User u = me(r);
		if (u == null)
			return authErr();
		if (!r.files.containsKey("image"))
			return err("No image was sent.");
		return StubXml.ok().leaf("r_data", storePicture(u, r.files.get("image"))).toString();
	}

	private String updateUser(Req r) {
		// Checks the current password itself instead of through me(), to answer its own message.
		// Password and e-mail change only when sent non-empty.
		User u = state.users.get(r.get("userid"));
		if (u == null || !u.passwd.equals(r.get("passwd")))
			return err("The current password is wrong.");
		if (!r.get("new_passwd").isEmpty())
			u.passwd = r.get("new_passwd");
		if (!r.get("email").isEmpty())
			u.email = r.get("email");
		return ok();
	}

	private String resetUser(Req r) {
		String id = r.get("userid"), email = r.get("email");
		// type 1 finds the ID by e-mail (the first match, ignoring case), 2 sets a temporary
		// password when ID and e-mail match, and 3 answers an activation notice.
		switch (r.i("type", 0)) {
		case 1:
			for (User u : state.users.values())
				if (!email.isEmpty() && u.email.equalsIgnoreCase(email))
					return StubXml.ok().leaf("r_data", u.id).toString();
			return err("No account uses this e-mail address.");
		case 2: {
			User u = state.users.get(id);
			if (u == null || !u.email.equalsIgnoreCase(email))
				return err("The user ID and the e-mail address do not match.");
			// the temporary password goes out by e-mail; the answer names the account (ResetUserActivity)
			u.passwd = "tmp" + Integer.toHexString((id + StubState.now()).hashCode() & 0xffffff);
			return StubXml.ok().leaf("r_data", u.id).toString();
		}
		case 3: {
			User u = state.users.get(id);
			if (u == null)
				return err("There is no such user.");
			return StubXml.ok().leaf("r_data", "The activation e-mail was sent to " + u.email).toString();
		}
		default:
			return err("Unknown reset request.");
		}
	}

	// ---------------------------------------------------------------- contributions

	/** Copies the fields that add/update shop and personal ad send onto an item. */
	private void fill(Item it, Req r, boolean personal) {
		// Personal ads carry subject and content where shops carry name and title. ad_type,
		// cate_no and tab_no change only when sent, and the price and date fields are replaced
		// together when o_price or sdate is present.
		if (personal) {
			it.name = r.get("subject");
			it.title = r.get("content");
			if (r.p.containsKey("ad_type"))
				it.adType = r.i("ad_type", 9);
			if (r.p.containsKey("o_price") || r.p.containsKey("sdate")) {
				it.rPrice = r.get("o_price");
				it.sPrice = r.get("s_price");
				it.sdate = r.get("sdate");
				it.edate = r.get("edate");
			}
		} else {
			it.name = r.get("name");
			it.nameLocal = r.get("name_local").isEmpty() ? r.get("name") : r.get("name_local");
			it.title = r.get("title");
		}
		if (r.p.containsKey("cate_no"))
			it.cate = r.i("cate_no", it.cate);
		if (r.p.containsKey("tab_no"))
			it.tab = r.i("tab_no", 0);
		// Contact and address fields are always overwritten, so leaving one out clears it.
		it.phone = r.get("phone");
		it.mobile = r.get("mobile");
		it.email = r.get("email");
		it.website = r.get("website");
		it.shopNo = r.get("shop_no");
		it.streetNo = r.get("street_no");
		it.street = r.get("street");
		state.locate(it, r.get("suburb"), r.get("state"), r.get("cc"));
		// post and country take the request's value only when it is sent non-empty.
		if (!r.get("post").isEmpty())
			it.post = r.get("post");
		if (!r.get("country").isEmpty())
			it.country = r.get("country");
	}

	private String addItem(Req r, boolean personal) {
		User u = me(r);
		if (u == null)
			return authErr();
		// The category must exist. Personal ads take the category's type as store type and shops
		// always take 1, the type myBoard's "s" list selects.
		Category c = state.category(r.i("cate_no", -1));
		if (c == null)
			return err("Choose a category.");
		Item it = new Item();
		it.id = state.newId();
		it.owner = u.id;
		it.cdate = StubState.now();
		it.subcate = r.i("subcate_no", 0);
		it.storeType = personal ? c.type : 1;
		fill(it, r, personal);
		state.items.put(it.id, it);
		state.earn(u, StubState.TP_WRITE);
		return StubXml.ok().leaf("r_data", it.id).toString();
	}

	private String updateItem(Req r, boolean personal) {
		User u = me(r);
		if (u == null)
			return authErr();
		Item it = owned(u, r, "shop_seq_no");
		if (it == null)
			return err("You can change only your own posts.");
		fill(it, r, personal);
		StubXml x = StubXml.ok();
		// Personal ads answer the coordinates that locate gave them.
		if (personal)
			x.leaf("lat", it.lat).leaf("lng", it.lng);
		return x.toString();
	}

	private String deleteItem(Req r) {
		User u = me(r);
		if (u == null)
			return authErr();
		Item it = owned(u, r, "shop_seq_no");
		if (it == null)
			return err("You can delete only your own posts.");
		// Reviews and notifications of the item go with it; its uploaded files stay in
		// state.files.
		state.items.remove(it.id);
		state.reviews.removeIf(rv -> rv.item == it.id);
		state.notifs.removeIf(n -> n.item == it.id);
		return ok();
	}

	private String addEvent(Req r) {
		User u = me(r);
		if (u == null)
			return authErr();
		Item it = owned(u, r, "shop_seq_no");
		if (it == null)
			return err("You can add events only to your own shop.");
		Event e = new Event();
		e.no = state.newEventNo();
		e.title = r.get("title");
		e.detail = r.get("detail");
		e.sdate = r.get("sdate");
		e.edate = r.get("edate");
		it.events.add(e);
		state.earn(u, StubState.TP_WRITE);
		return StubXml.ok().leaf("r_data", e.no).toString();
	}

	private String updateEvent(Req r) {
		User u = me(r);
		if (u == null)
			return authErr();
		Item it = owned(u, r, "shop_seq_no");
		if (it == null)
			return err("You can change events only of your own shop.");
		// Only title and detail change; the event's dates stay as they were.
		for (Event e : it.events) {
			if (e.no == r.i("event_no", -1)) {
				e.title = r.get("title");
				e.detail = r.get("detail");
				return ok();
			}
		}
		return err("This event does not exist.");
	}

	private String deletePhoto(Req r) {
		User u = me(r);
		if (u == null)
			return authErr();
		Item it = owned(u, r, "shop_seq_no");
		if (it == null)
			return err("You can change only your own posts.");
		String name = r.get("file_name");
		// file_name may be a whole path: "img/item_7_9.jpg" also matches the stored
		// "item_7_9.jpg". Only the item's list changes; the stored bytes stay.
		String shortName = name.substring(name.lastIndexOf('/') + 1);
		if (!it.images.removeIf(im -> im.name.equals(name) || im.name.equals(shortName)))
			return err("This photo does not exist.");
		return ok();
	}

	private static String extension(String fileName, String def) {
		String f = fileName == null ? "" : fileName;
		int dot = f.lastIndexOf('.');
		// The lower-cased part from the last dot, kept only when it is one to five letters or
		// digits: "Photo.JPEG" gives ".jpeg", "a.tar.gz" gives ".gz", and "scan", "x." or null
		// give def.
		String ext = dot < 0 ? "" : f.substring(dot).toLowerCase(Locale.US);
		return ext.matches("\\.[a-z0-9]{1,5}") ? ext : def;
	}

	private String addImage(Req r) {
		User u = me(r);
		if (u == null)
			return authErr();
		Item it = owned(u, r, "shop_seq_no");
		if (it == null)
			return err("You can add photos only to your own posts.");
		if (!r.files.containsKey("image"))
			return err("No image was sent.");
		Image im = new Image();
		im.seq = state.newId();
		// Named item_<item>_<seq><ext> and stored under img/, the path from which handle later
		// serves the bytes.
		im.name = "item_" + it.id + "_" + im.seq + extension(r.fileNames.get("image"), ".jpg");
		it.images.add(im);
		state.files.put("img/" + im.name, r.files.get("image"));
		return StubXml.ok().leaf("r_data", im.name).toString();
	}

	private String addArchive(Req r) {
		User u = me(r);
		if (u == null)
			return authErr();
		Item it = owned(u, r, "shop_seq_no");
		if (it == null)
			return err("You can attach files only to your own posts.");
		if (!r.files.containsKey("file"))
			return err("No file was sent.");
		// The title is fname when sent, else the uploaded file's name. A new upload replaces the
		// item's single attached file, whose old bytes stay stored.
		String title = r.get("fname").isEmpty() ? r.fileNames.get("file") : r.get("fname");
		it.fileTitle = title;
		it.fileName = "af_" + it.id + "_" + state.newId() + extension(title, ".bin");
		state.files.put("files/" + it.fileName, r.files.get("file"));
		return StubXml.ok().leaf("r_data", it.fileName).toString();
	}

	private String checkAuth(Req r) {
		User u = me(r);
		if (u == null)
			return authErr();
		// A missing item and an item of another user get different messages.
		if (!state.items.containsKey(r.i("shop_seq_no", -1)))
			return err("This item does not exist any more.");
		return owned(u, r, "shop_seq_no") != null ? ok() : err("Only the owner can change this item.");
	}

	private String addPoll(Req r) {
		User u = me(r);
		if (u == null)
			return authErr();
		if (r.get("q_title").trim().isEmpty())
			return err("Enter the question.");
		Item it = new Item();
		it.id = state.newId();
		it.owner = u.id;
		it.cdate = StubState.now();
		it.cate = r.i("cate_no", 0);
		// Polls are items with storeType 600, and only they get a non-null answers list, which
		// vote and addPollAnswer rely on.
		it.storeType = 600;
		it.adType = r.i("ad_type", 9);
		it.name = r.get("q_title");
		it.title = r.get("q_desc");
		it.pollType = r.i("poll_type", 1);
		it.vsType = r.i("vs_type", 0);
		it.sdate = r.get("sdate");
		it.edate = r.get("edate");
		it.answers = new ArrayList<>();
		// Answers are read from a1, a2 and on until the first missing number, so a1, a2 and a4
		// give two answers.
		for (int i = 1; r.p.containsKey("a" + i); i++) {
			Answer a = new Answer();
			a.no = state.newAnswerNo();
			a.text = r.get("a" + i);
			it.answers.add(a);
		}
		state.locate(it, "", "", r.get("cc"));
		state.items.put(it.id, it);
		state.earn(u, StubState.TP_WRITE);
		return StubXml.ok().leaf("r_data", it.id).toString();
	}

	private String addPollAnswer(Req r) {
		User u = me(r);
		if (u == null)
			return authErr();
		Item it = owned(u, r, "pad_seqno");
		if (it == null || it.answers == null)
			return err("You can change only your own polls.");
		if (!r.files.containsKey("image"))
			return err("No image was sent.");
		// the index counts only answers with images, so the answer is found by its text first
		Answer target = null;
		// The first answer whose text equals the sent answer wins; only without a match is index
		// tried, and a photo-only answer is created only when no text was sent. A text that
		// matches nothing, with an index out of range, fails.
		for (Answer a : it.answers)
			if (!r.get("answer").isEmpty() && a.text.equals(r.get("answer")) && target == null)
				target = a;
		int index = r.i("index", -1);
		if (target == null && index >= 0 && index < it.answers.size())
			target = it.answers.get(index);
		// a photo-only answer (a photo "A vs B" poll sends no answer texts) is made by its upload
		if (target == null && r.get("answer").isEmpty()) {
			target = new Answer();
			target.no = state.newAnswerNo();
			it.answers.add(target);
		}
		if (target == null)
			return err("This answer does not exist.");
		// The image name ends with the answer's number, so a second upload for the same answer is
		// stored under the same name and replaces the first.
		target.img = "poll_" + it.id + "_" + target.no + extension(r.fileNames.get("image"), ".jpg");
		state.files.put("img/" + target.img, r.files.get("image"));
		return StubXml.ok().leaf("r_data", target.img).toString();
	}

	private String vote(Req r) {
		User u = me(r);
		if (u == null)
			return authErr();
		int answer = r.i("seqno", -1);
		// seqno is an answer number: the poll is the item holding that answer. Each user may vote
		// once per poll and earns points on that vote.
		for (Item it : state.items.values()) {
			if (it.answers == null || it.answers.stream().noneMatch(a -> a.no == answer))
				continue;
			if (it.votes.containsKey(u.id))
				return err("You have already joined this poll.");
			it.votes.put(u.id, answer);
			state.earn(u, StubState.TP_POLL);
			return ok();
		}
		return err("This poll does not exist any more.");
	}

	// ---------------------------------------------------------------- content editor

	/**
	 * The page RegisterContentActivity's WebView opens: title and text fields (the text is
	 * "htmlcontent", which the app's back button checks), the query's ids in hidden fields. It
	 * shows the item_no's post of this user for an update.
	 */
	private String editor(Req r) {
		User u = me(r);
		// Without a valid login the page is answered with 403.
		if (u == null)
			return refused(r);
		// An item_no that is absent or not the user's own gives null and an empty form for a new
		// post.
		Item it = owned(u, r, "item_no");
		StringBuilder h = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>")
				.append("<form method=\"post\" action=\"meditor_save.php\" onsubmit=\"android_messageHandlers.postMessage(JSON.stringify({code: 'submit_start'}))\">");
		// These query values go back as hidden fields, password included, so meditor_save receives
		// the same ids and checks the login again.
		for (String k : new String[] {"userid", "passwd", "cate_no", "tab_no", "item_no", "suburb", "state", "cc"})
			h.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(StubXml.escape(r.get(k))).append("\">");
		return h.append("<p><input name=\"title\" placeholder=\"Title\" value=\"").append(StubXml.escape(it == null ? "" : it.name)).append("\"></p>")
				.append("<p><textarea id=\"htmlcontent\" name=\"content\" rows=\"10\" placeholder=\"Text\">").append(StubXml.escape(it == null ? "" : it.title))
				.append("</textarea></p><p><input type=\"submit\" value=\"Save\"></p></form></body></html>").toString();
	}

	/** Stores the editor's post as an item of its category and tab by the user (or updates item_no) and tells the app. */
	private String saveEditor(Req r) {
		User u = me(r);
		if (u == null)
			return refused(r);
		Category c = state.category(r.i("cate_no", -1));
		// item_no above 0 updates an owned item (null when not owned); otherwise a fresh Item is
		// made, whose id 0 marks it as new below.
		Item it = r.i("item_no", 0) > 0 ? owned(u, r, "item_no") : new Item();
		String title = r.get("title").trim();
		// Failures answer a page with a submit_error message rather than an HTTP error.
		if (c == null || it == null || title.isEmpty())
			return message("{\"code\": \"submit_error\"}");
		if (it.id == 0) {
			it.id = state.newId();
			it.owner = u.id;
			it.cdate = StubState.now();
			it.storeType = c.type;
			state.items.put(it.id, it);
			state.earn(u, StubState.TP_WRITE);
		}
		it.cate = c.id;
		it.tab = r.i("tab_no", 0);
		// The title fills both name fields, and content becomes the item's text.
		it.name = it.nameLocal = title;
		it.title = r.get("content");
		state.locate(it, r.get("suburb"), r.get("state"), r.get("cc"));
		// cateno and tabno go out as strings; icon is the first image's name or "", and content is
		// escaped by StubXml before it is quoted as JSON.
		return message(String.format("{\"code\": \"submit_success\", \"cateno\": \"%d\", \"tabno\": \"%d\", \"title\": %s, \"icon\": %s, \"content\": %s}",
				it.cate, it.tab, json(it.name), json(it.images.isEmpty() ? "" : it.images.get(0).name), json(StubXml.escape(it.title))));
	}

	/** A page whose script hands the JSON message to the app's android_messageHandlers. */
	private static String message(String json) {
		// Replacing "</" with "<\/" keeps a "</script>" inside the JSON from closing the script
		// element; JavaScript reads the escaped form as the same text.
		return "<html><body><script>var message = " + json.replace("</", "<\\/")
				+ ";\nandroid_messageHandlers.postMessage(JSON.stringify(message));</script></body></html>";
	}

	private static String refused(Req r) {
		// handle copies this status only for meditor and getterms pages, which covers both editor
		// calls.
		r.status = 403;
		return "<html><body><p>" + AUTH_MSG + "</p></body></html>";
	}

	private static String json(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char ch : s.toCharArray())
			b.append(ch == '"' || ch == '\\' ? "\\" + ch : ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
		return b.append('"').toString();
	}

	// ---------------------------------------------------------------- files

	private static String contentType(String path) {
		String p = path.toLowerCase(Locale.US);
		if (p.endsWith(".pdf")) return "application/pdf";
		if (p.endsWith(".png")) return "image/png";
		if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
		if (p.endsWith(".gif")) return "image/gif";
		return "application/octet-stream";
	}

	/** A generated download: a PDF for .pdf names, a solid PNG for image names, text for other attached files. */
	private byte[] file(String path) throws IOException {
		String name = path.substring(path.lastIndexOf('/') + 1), lower = name.toLowerCase(Locale.US);
		// A path ending in '/' has no name and gives 404.
		if (name.isEmpty())
			return null;
		// The state lock is taken only inside the generated lock, and handle releases the state
		// lock before calling file(), so the two are never taken in the other order.
		synchronized (generated) {
			byte[] b = generated.get(path);
			if (b != null)
				return b;
			if (lower.endsWith(".pdf")) {
				String title = name;
				synchronized (state) {
					// The last e-book whose file name equals this name gives the PDF's title;
					// otherwise the name itself is shown.
					for (Publisher p : state.publishers)
						for (StubState.Ebook e : p.ebooks)
							if (e.file.equals(name))
								title = e.title;
				}
				b = pdf(title);
			} else if (lower.matches(".*\\.(png|jpe?g|gif)")) {
				b = png(name);
			} else if (path.startsWith("files/")) {
				b = ("Attached file " + name + "\n").getBytes(StandardCharsets.UTF_8);
			} else {
				return null;
			}
			generated.put(path, b);
			return b;
		}
	}

	/** A solid PNG whose colour follows the name, so different images look different. */
	static byte[] png(String name) throws IOException {
		BufferedImage img = new BufferedImage(IMAGE_W, IMAGE_H, BufferedImage.TYPE_INT_RGB);
		// The hue is the low eight bits of String.hashCode over 255, one of 256 hues, with fixed
		// saturation and brightness. String.hashCode is fixed by the language, so a name gets the
		// same colour in every run.
		int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
		int[] row = new int[IMAGE_W * IMAGE_H];
		java.util.Arrays.fill(row, rgb);
		img.setRGB(0, 0, IMAGE_W, IMAGE_H, row, 0, IMAGE_W);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** A one-page PDF showing the title (non-ASCII letters as '?'). */
	static byte[] pdf(String title) {
		// Characters outside printable ASCII become '?', and then backslash and parentheses are
		// escaped for a PDF literal string: "a(b)" becomes "a\(b\)".
		String text = title.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
		// The text is pure ASCII, so stream.length() in /Length is also the stream's byte count.
		String stream = "BT /F1 18 Tf 30 150 Td (MyCity e-book) Tj 0 -30 Td (" + text + ") Tj ET";
		String[] objs = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 400 240] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		// Each object's offset is recorded just before it is written, for the cross-reference
		// table. Offsets count characters, which equal bytes under ISO-8859-1; "%PDF-1.4\n" is
		// nine characters, so object 1 starts at 9.
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objs.length];
		for (int i = 0; i < objs.length; i++) {
			offsets[i] = sb.length();
			sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int xref = sb.length();
		// The table has the free entry for object 0 plus one entry per object, each exactly 20
		// bytes long, and startxref points at the table's own offset.
		sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
		for (int off : offsets)
			sb.append(String.format("%010d 00000 n \n", off));
		sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}
