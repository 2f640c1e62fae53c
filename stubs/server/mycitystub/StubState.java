// Stands in for the app's web server: the in-memory state behind its answers, seeded from seed.xml.
package mycitystub;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Everything the server knows: users, categories with tabs, places, items (shops, personal ads,
 * polls, real estate, files, news), reviews, home groups, notifications, publishers with e-books,
 * notes, tap points and uploaded files. Loaded once from the seed file and changed only by the
 * calls that StubServer handles; callers hold the lock (StubServer synchronizes on this object).
 */
final class StubState {
	static final String[] RESTATE_KEYS = { "a_name", "p_t", "price", "r_cnt", "b_cnt", "g_cnt", "a_d", "stus" };

	/** Tap point kinds (the e_NN elements) and what one action earns. */
	static final int TP_PROFILE = 10, TP_ATTEND = 20, TP_COMMENT = 30, TP_LIKE = 40, TP_WRITE = 50,
			TP_SHARE = 60, TP_ADV = 70, TP_BONUS = 80, TP_POLL = 90, TP_REFERRAL = 100;
	static final int[] TP_KINDS = { TP_PROFILE, TP_ATTEND, TP_COMMENT, TP_LIKE, TP_WRITE, TP_SHARE, TP_ADV, TP_BONUS, TP_POLL, TP_REFERRAL };
	static final Map<Integer, Integer> TP_VALUE = Map.of(TP_PROFILE, 100, TP_ATTEND, 10, TP_COMMENT, 20, TP_LIKE, 5,
			TP_WRITE, 50, TP_SHARE, 10, TP_ADV, 5, TP_POLL, 10, TP_REFERRAL, 500);
	/** Earned points expire this many days after they were earned; the expiry warning looks this many days ahead. */
	static final int TP_LIFE_DAYS = 365, TP_WARN_DAYS = 30;

	static final class Server { int no, status; String cc, country, name, lang, tz, cateVer, adVer, iosVer, minVer, ctList, statusSubject, statusContent; boolean ctListSent; }
	static final class User {
		String id, passwd, email = "", uname = "", fname = "", lname = "", gender = "", loc = "", phone = "", locale = "";
		String rdate, refCode, refRecv = "", picture, lastAttend = "";
	}
	static final class Tab { int id, all, type, add = -1, info, st, dt, dp, cAdd; String name = "", nameLocal = ""; }
	static final class Category {
		int id, type, parent, order, aType, listType, dispLoc;
		String name = "", nameLocal = "", subname = "", website = "";
		boolean canAdd, canNote, rating, review;
		List<Tab> tabs = new ArrayList<>();
		String icon() { return "cate_" + id + ".png"; }
		String icon2x() { return "cate_" + id + "@2x.png"; }
	}
	static final class Place { String cc, state, suburb, post; double lat, lng; }
	static final class Image { int seq, type; String name, title = "", phone = "", email = "", url = ""; }
	static final class Day { int id; boolean closed; String from = "", to = ""; }
	static final class Event { int no; String title = "", detail = "", url = "", sdate = "", edate = ""; }
	static final class Answer { int no; String text = "", img = ""; }
	static final class Review { int id, item, reports; String user, comment = "", date; float rate; }
	static final class Item {
		int id, cate, tab, subcate, storeType = 1, adType = 9, aType, visits;
		String owner = "", name = "", nameLocal = "", title = "", titleLocal = "";
		String phone = "", mobile = "", email = "", website = "", vlink = "";
		String shopNo = "", streetNo = "", street = "", suburb = "", state = "", post = "", country = "", cc = "";
		double lat, lng;
		String cdate;
		List<Image> images = new ArrayList<>();
		int ph;
		List<Day> days;
		List<Event> events = new ArrayList<>();
		String rPrice, sPrice, sdate, edate;
		Map<String, String> restate;
		String fileTitle, fileName;
		int pollType, vsType;
		List<Answer> answers;
		Map<String, Integer> votes = new LinkedHashMap<>();
		Set<String> likes = new LinkedHashSet<>(), collects = new LinkedHashSet<>();
	}
	static final class Group { int id, type, cate; String name = "", nameLocal = ""; List<Integer> items = new ArrayList<>(), cates = new ArrayList<>(); }
	static final class Notif { int item; String date; }
	static final class Ebook { int id; String title = "", cover = "", file = "", date = ""; }
	static final class Publisher { int id, cate, max, adType = 9; String user = "", title = "", cover = "", link = ""; List<Ebook> ebooks = new ArrayList<>(); }
	static final class Note { int id; String from, to, text, date; boolean read, delFrom, delTo; }
	static final class Point { String user, date; int kind, points; }
	static final class Use { int seq, value; String user, title, name, date; }

	/** The stub's own base URL ("http://localhost:port/"), used for every path it hands out. */
	String base;
	String terms = "";
	final List<Server> servers = new ArrayList<>();
	final Map<String, User> users = new LinkedHashMap<>();
	final List<Category> categories = new ArrayList<>();
	final List<Place> places = new ArrayList<>();
	final Map<Integer, Item> items = new LinkedHashMap<>();
	final List<Review> reviews = new ArrayList<>();
	final List<Group> groups = new ArrayList<>();
	final List<Notif> notifs = new ArrayList<>();
	final List<Publisher> publishers = new ArrayList<>();
	final List<Note> notes = new ArrayList<>();
	final List<Point> points = new ArrayList<>();
	final List<Use> uses = new ArrayList<>();
	/** Uploaded files by served path ("img/x.png", "user_img/u_2.png", "files/af_3.pdf"). */
	final Map<String, byte[]> files = new HashMap<>();
	final Map<String, String> devices = new HashMap<>();
	/** Ad image seqno to {display, click, call, email, url} counts from update_adv_log. */
	final Map<Integer, int[]> advLog = new HashMap<>();
	final List<String[]> reports = new ArrayList<>();
	private int nextId = 1;

	static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()); }
	static String today() { return now().substring(0, 10); }

	/** A seed date: as written, or "-N" / "+N" for N days before / after now (time of day kept). */
	static String date(String v) {
		if (v.matches("[-+]\\d+"))
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + Long.parseLong(v) * 86400000L));
		return v;
	}

	private static String d(Element e, String name) { return e.hasAttribute(name) ? date(e.getAttribute(name)) : now(); }
	private static String day(Element e, String name) { String v = date(e.getAttribute(name)); return v.length() > 10 ? v.substring(0, 10) : v; }

	int newId() { return nextId++; }

	// ---------------------------------------------------------------- seed

	/**
	 * Loads the seed: the given path, else stubs/server/seed.xml (or seed.xml) under the working
	 * directory, else the same found from the folder of the compiled classes upwards.
	 */
	static StubState load(String base, String seedPath) throws Exception {
		List<File> tries = new ArrayList<>();
		for (String p : new String[] { seedPath, System.getProperty("mycitystub.seed"), "stubs/server/seed.xml", "seed.xml" })
			if (p != null)
				tries.add(new File(p));
		try {
			File dir = new File(StubState.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			for (int up = 0; dir != null && up < 4; up++, dir = dir.getParentFile()) {
				tries.add(new File(dir, "stubs/server/seed.xml"));
				tries.add(new File(dir, "seed.xml"));
			}
		} catch (Exception e) {
			// no code source: the working directory must do
		}
		File seed = tries.stream().filter(File::isFile).findFirst()
				.orElseThrow(() -> new IllegalStateException("seed.xml not found (run from the project root or pass its path)"));
		InputStream in = Files.newInputStream(seed.toPath());
		StubState st = new StubState();
		st.base = base;
		try (InputStream is = in) {
			st.read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is));
		}
		return st;
	}

	private static String a(Element e, String name, String def) { return e.hasAttribute(name) ? e.getAttribute(name) : def; }
	private static String a(Element e, String name) { return a(e, name, ""); }
	private static int i(Element e, String name, int def) { return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name).trim()) : def; }
	private static boolean b(Element e, String name) { return "1".equals(e.getAttribute(name)); }

	private static List<Element> kids(Element e, String name) {
		List<Element> out = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(name))
				out.add((Element) n);
		return out;
	}

	private static List<Integer> ints(String csv) {
		return csv.isEmpty() ? new ArrayList<>() : Arrays.stream(csv.split(",")).map(s -> Integer.parseInt(s.trim())).collect(Collectors.toList());
	}

	private void read(Document doc) {
		Element root = doc.getDocumentElement();
		for (Element e : kids(root, "server")) {
			Server s = new Server();
			s.no = i(e, "no", servers.size() + 1); s.cc = a(e, "cc"); s.country = a(e, "country", s.cc); s.name = a(e, "name"); s.lang = a(e, "lang", "ko");
			s.tz = a(e, "tz"); s.cateVer = a(e, "cate_ver", "1.0"); s.adVer = a(e, "ad_ver"); s.iosVer = a(e, "ios_ver");
			s.minVer = a(e, "min_ver"); s.ctList = a(e, "ct_list");
			s.status = i(e, "status", 0); s.statusSubject = a(e, "status_subject"); s.statusContent = a(e, "status_content");
			servers.add(s);
		}
		for (Element e : kids(root, "terms"))
			terms = e.getTextContent().trim();
		for (Element e : kids(root, "user")) {
			User u = new User();
			u.id = a(e, "id"); u.passwd = a(e, "passwd"); u.email = a(e, "email"); u.uname = a(e, "uname", u.id);
			u.fname = a(e, "fname"); u.lname = a(e, "lname"); u.gender = a(e, "gender"); u.loc = a(e, "loc"); u.phone = a(e, "phone");
			u.rdate = d(e, "rdate").substring(0, 10); u.refCode = a(e, "ref_code", "R" + u.id.toUpperCase(Locale.US));
			u.refRecv = a(e, "ref_recv"); u.picture = u.id + ".png";
			users.put(u.id, u);
		}
		for (Element e : kids(root, "place")) {
			Place p = new Place();
			p.cc = a(e, "cc"); p.state = a(e, "state"); p.suburb = a(e, "suburb"); p.post = a(e, "post");
			p.lat = Double.parseDouble(a(e, "lat", "0")); p.lng = Double.parseDouble(a(e, "lng", "0"));
			places.add(p);
		}
		for (Element e : kids(root, "category")) {
			Category c = new Category();
			c.id = i(e, "id", 0); c.type = i(e, "type", 1); c.parent = i(e, "parent", 0); c.order = i(e, "order", categories.size() + 1);
			c.aType = i(e, "a_type", 0); c.listType = i(e, "list_type", 1); c.dispLoc = i(e, "disp_loc", 0);
			c.name = a(e, "name"); c.nameLocal = a(e, "name_local"); c.subname = a(e, "subname"); c.website = a(e, "website");
			c.canAdd = b(e, "can_add"); c.canNote = b(e, "can_note"); c.rating = b(e, "rating"); c.review = b(e, "review");
			for (Element t : kids(e, "tab")) {
				Tab tab = new Tab();
				tab.id = i(t, "id", 0); tab.all = i(t, "all", 0); tab.type = i(t, "type", 0); tab.add = i(t, "add", -1);
				tab.info = i(t, "info", 0); tab.st = i(t, "st", 0); tab.dt = i(t, "dt", 0); tab.dp = i(t, "dp", 0); tab.cAdd = i(t, "c_add", 0);
				tab.name = a(t, "name"); tab.nameLocal = a(t, "name_local");
				c.tabs.add(tab);
			}
			categories.add(c);
		}
		for (Element e : kids(root, "item")) {
			Item it = new Item();
			it.id = i(e, "id", 0);
			it.cate = i(e, "cate", 0); it.tab = i(e, "tab", 0); it.subcate = i(e, "subcate", 0);
			Category c = category(it.cate);
			it.storeType = i(e, "type", c == null ? 1 : c.type); it.adType = i(e, "ad_type", 9); it.aType = i(e, "a_type", 0);
			it.visits = i(e, "visits", 0); it.owner = a(e, "owner");
			it.name = a(e, "name"); it.nameLocal = a(e, "name_local"); it.title = a(e, "title"); it.titleLocal = a(e, "title_local");
			it.phone = a(e, "phone"); it.mobile = a(e, "mobile"); it.email = a(e, "email"); it.website = a(e, "website");
			it.vlink = a(e, "vlink");
			it.streetNo = a(e, "street_no"); it.street = a(e, "street");
			locate(it, a(e, "suburb"), a(e, "state"), a(e, "cc"));
			it.cdate = d(e, "cdate");
			for (String name : a(e, "images").split(","))
				if (!name.trim().isEmpty())
					addImage(it, name.trim(), 0);
			if (e.hasAttribute("ad_image")) {
				Image ad = addImage(it, a(e, "ad_image"), 10);
				ad.phone = a(e, "ad_phone"); ad.email = a(e, "ad_email"); ad.url = a(e, "ad_url");
			}
			if (e.hasAttribute("r_price") || e.hasAttribute("sdate")) {
				it.rPrice = a(e, "r_price"); it.sPrice = a(e, "s_price"); it.sdate = day(e, "sdate"); it.edate = day(e, "edate");
			}
			for (Element h : kids(e, "hours")) {
				it.ph = i(h, "ph", 0);
				it.days = new ArrayList<>();
				for (Element d : kids(h, "day")) {
					Day day = new Day();
					day.id = i(d, "id", 1); day.closed = b(d, "closed"); day.from = a(d, "from"); day.to = a(d, "to");
					it.days.add(day);
				}
			}
			for (Element ev : kids(e, "event")) {
				Event event = new Event();
				event.no = newEventNo(); event.title = a(ev, "title"); event.detail = a(ev, "detail"); event.url = a(ev, "url");
				event.sdate = day(ev, "sdate"); event.edate = day(ev, "edate");
				it.events.add(event);
			}
			for (Element r : kids(e, "restate")) {
				it.restate = new LinkedHashMap<>();
				for (String k : RESTATE_KEYS)
					it.restate.put(k, k.equals("a_d") ? day(r, k) : a(r, k, "0"));
			}
			for (Element f : kids(e, "file")) {
				it.fileTitle = a(f, "title"); it.fileName = a(f, "name");
			}
			if (it.storeType == 600) {
				it.pollType = i(e, "poll_type", 1); it.vsType = i(e, "vs_type", 0);
				it.sdate = day(e, "sdate"); it.edate = day(e, "edate");
				it.answers = new ArrayList<>();
				for (Element an : kids(e, "answer")) {
					Answer ans = new Answer();
					ans.no = newAnswerNo(); ans.text = a(an, "text"); ans.img = a(an, "img");
					it.answers.add(ans);
				}
				for (Element v : kids(e, "vote"))
					it.votes.put(a(v, "user"), it.answers.get(i(v, "answer", 1) - 1).no);
			}
			for (Element l : kids(e, "like"))
				it.likes.add(a(l, "user"));
			for (Element l : kids(e, "collect"))
				it.collects.add(a(l, "user"));
			items.put(it.id, it);
			for (Element r : kids(e, "review")) {
				Review rv = new Review();
				rv.id = newReviewNo(); rv.item = it.id; rv.user = a(r, "user"); rv.rate = Float.parseFloat(a(r, "rate", "0"));
				rv.comment = r.getTextContent().trim(); rv.date = d(r, "date");
				reviews.add(rv);
			}
		}
		for (Element e : kids(root, "group")) {
			Group g = new Group();
			g.id = i(e, "id", 0); g.type = i(e, "type", 700); g.cate = i(e, "cate", 0);
			g.name = a(e, "name"); g.nameLocal = a(e, "name_local");
			g.items = ints(a(e, "items")); g.cates = ints(a(e, "cates"));
			groups.add(g);
		}
		for (Element e : kids(root, "notification")) {
			Notif n = new Notif();
			n.item = i(e, "item", 0); n.date = d(e, "date");
			notifs.add(n);
		}
		for (Element e : kids(root, "publisher")) {
			Publisher p = new Publisher();
			p.id = i(e, "id", 0); p.cate = i(e, "cate", 0); p.max = i(e, "max", 0); p.adType = i(e, "ad_type", 9);
			p.user = a(e, "user"); p.title = a(e, "title"); p.cover = a(e, "cover"); p.link = a(e, "link");
			for (Element b : kids(e, "ebook")) {
				Ebook eb = new Ebook();
				eb.id = i(b, "id", 0); eb.title = a(b, "title"); eb.cover = a(b, "cover"); eb.file = a(b, "file"); eb.date = a(b, "date");
				p.ebooks.add(eb);
			}
			publishers.add(p);
		}
		for (Element e : kids(root, "note")) {
			Note n = new Note();
			n.id = newId(); n.from = a(e, "from"); n.to = a(e, "to"); n.text = e.getTextContent().trim();
			n.date = d(e, "date"); n.read = b(e, "read");
			notes.add(n);
		}
		for (Element e : kids(root, "earn")) {
			Point p = new Point();
			p.user = a(e, "user"); p.kind = i(e, "type", TP_BONUS); p.points = i(e, "points", 0); p.date = d(e, "date").substring(0, 10);
			points.add(p);
		}
		for (Element e : kids(root, "use")) {
			Use u = new Use();
			u.seq = uses.size() + 1; u.user = a(e, "user"); u.title = a(e, "title"); u.name = a(e, "name");
			u.value = i(e, "value", 0); u.date = d(e, "date").substring(0, 10);
			uses.add(u);
		}
		// new items, reviews, notes... get ids above every seeded one
		int max = 0;
		for (int id : items.keySet()) max = Math.max(max, id);
		for (Group g : groups) max = Math.max(max, g.id);
		nextId = Math.max(nextId, max + 1);
	}

	private int eventNo = 1, answerNo = 1, reviewNo = 1;
	int newEventNo() { return eventNo++; }
	int newAnswerNo() { return answerNo++; }
	int newReviewNo() { return reviewNo++; }

	// ---------------------------------------------------------------- queries

	Category category(int id) {
		for (Category c : categories)
			if (c.id == id)
				return c;
		return null;
	}

	/** The top category above id (id itself when it has no parent). */
	int rootOf(int id) {
		Category c = category(id);
		for (int guard = 0; c != null && c.parent != 0 && guard < 10; guard++) {
			Category p = category(c.parent);
			if (p == null)
				break;
			c = p;
		}
		return c == null ? id : c.id;
	}

	/** Whether category id is cate or lies below it. */
	boolean under(int id, int cate) {
		Category c = category(id);
		for (int guard = 0; guard < 10; guard++) {
			if (id == cate)
				return true;
			if (c == null || c.parent == 0)
				return false;
			id = c.parent;
			c = category(id);
		}
		return false;
	}

	List<Category> children(int cate) {
		return categories.stream().filter(c -> c.parent == cate).collect(Collectors.toList());
	}

	List<Review> reviewsOf(int item) {
		return reviews.stream().filter(r -> r.item == item).collect(Collectors.toList());
	}

	/** Average rating of an item's reviews, one decimal. */
	float rating(Item it) {
		List<Review> rs = reviewsOf(it.id);
		if (rs.isEmpty())
			return 0f;
		double sum = 0;
		for (Review r : rs)
			sum += r.rate;
		return Math.round(sum / rs.size() * 10) / 10f;
	}

	int voteCount(Item it, int answerNo) {
		int n = 0;
		for (int v : it.votes.values())
			if (v == answerNo)
				n++;
		return n;
	}

	/** Whether an item belongs to the country cc ("" matches every country). */
	static boolean inCc(Item it, String cc) {
		return cc == null || cc.isEmpty() || it.cc.isEmpty() || it.cc.equalsIgnoreCase(cc);
	}

	/** Reviews of items under cate (every item when cate is 0) in country cc, newest first. */
	List<Review> latestReviews(int cate, String cc) {
		List<Review> out = new ArrayList<>();
		for (Review r : reviews) {
			Item it = items.get(r.item);
			if (it != null && (cate == 0 || under(it.cate, cate)) && inCc(it, cc))
				out.add(r);
		}
		out.sort(Comparator.comparing((Review r) -> r.date).reversed());
		return out;
	}

	/** Members of an item group in country cc: its listed items, or else the newest items of its category. */
	List<Item> groupItems(Group g, String cc) {
		if (!g.items.isEmpty())
			return g.items.stream().map(items::get).filter(x -> x != null && inCc(x, cc)).collect(Collectors.toList());
		return items.values().stream().filter(x -> (g.cate == 0 || under(x.cate, g.cate)) && inCc(x, cc)).sorted(NEWEST).collect(Collectors.toList());
	}

	Group group(int id) {
		for (Group g : groups)
			if (g.id == id)
				return g;
		return null;
	}

	static final Comparator<Item> NEWEST = Comparator.comparing((Item x) -> x.cdate).reversed().thenComparing(x -> -x.id);

	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double r = Math.PI / 180, dLat = (lat2 - lat1) * r, dLng = (lng2 - lng1) * r;
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 12742 * Math.asin(Math.sqrt(h));
	}

	Place place(String suburb, String state) {
		for (Place p : places)
			if (!suburb.isEmpty() && p.suburb.equalsIgnoreCase(suburb))
				return p;
		for (Place p : places)
			if (!state.isEmpty() && p.state.equalsIgnoreCase(state))
				return p;
		return null;
	}

	/** Fills an item's address and coordinates from the places table (the stub's geocoder). */
	void locate(Item it, String suburb, String state, String cc) {
		Place p = place(suburb == null ? "" : suburb, state == null ? "" : state);
		it.suburb = suburb == null || suburb.isEmpty() ? (p == null ? "" : p.suburb) : suburb;
		it.state = p != null && (state == null || state.isEmpty()) ? p.state : (state == null ? "" : state);
		if (p != null) {
			it.post = p.post;
			it.lat = p.lat;
			it.lng = p.lng;
			it.cc = p.cc;
		}
		if (cc != null && !cc.isEmpty())
			it.cc = cc;
		if (it.cc.isEmpty() && !servers.isEmpty())
			it.cc = servers.get(0).cc;
		Server s = server(it.cc);
		it.country = s == null ? it.cc.toUpperCase(Locale.US) : s.country;
	}

	Server server(String cc) {
		for (Server s : servers)
			if (s.cc.equalsIgnoreCase(cc))
				return s;
		return null;
	}

	Image addImage(Item it, String name, int type) {
		Image im = new Image();
		im.seq = newId(); im.name = name; im.type = type;
		it.images.add(im);
		return im;
	}

	/** A user's picture: an SNS picture URL as given, else a file under user_img/. */
	String pictureUrl(User u) { return u.picture.startsWith("http") ? u.picture : base + "user_img/" + u.picture; }

	User auth(String id, String passwd) {
		User u = users.get(id);
		return u != null && u.passwd.equals(passwd) ? u : null;
	}

	User userByRefCode(String code) {
		for (User u : users.values())
			if (u.refCode.equalsIgnoreCase(code))
				return u;
		return null;
	}

	// ---------------------------------------------------------------- tap points

	void earn(User u, int kind) {
		if (u == null)
			return;
		Point p = new Point();
		p.user = u.id; p.kind = kind; p.points = TP_VALUE.getOrDefault(kind, 0); p.date = today();
		points.add(p);
	}

	private static long daysSince(String date) {
		try {
			long t = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date.substring(0, 10)).getTime();
			return (System.currentTimeMillis() - t) / 86400000L;
		} catch (ParseException | RuntimeException e) {
			return 0;
		}
	}

	/** Points of one user, by kind; which = "all", "expired" (older than TP_LIFE_DAYS), "expiring" (within TP_WARN_DAYS of it) or "live". */
	Map<Integer, Integer> pointsByKind(String user, String which) {
		Map<Integer, Integer> out = new LinkedHashMap<>();
		for (int k : TP_KINDS)
			out.put(k, 0);
		for (Point p : points) {
			if (!p.user.equals(user))
				continue;
			long age = daysSince(p.date);
			boolean expired = age >= TP_LIFE_DAYS, expiring = !expired && age >= TP_LIFE_DAYS - TP_WARN_DAYS;
			if (which.equals("all") || (which.equals("expired") && expired) || (which.equals("expiring") && expiring)
					|| (which.equals("live") && !expired))
				out.merge(p.kind, p.points, Integer::sum);
		}
		return out;
	}

	static int sum(Map<Integer, Integer> m) {
		return m.values().stream().mapToInt(Integer::intValue).sum();
	}

	int used(String user) {
		return uses.stream().filter(x -> x.user.equals(user)).mapToInt(x -> x.value).sum();
	}

	/** Points a user can still spend: live earnings less what was used. */
	int available(String user) {
		return Math.max(0, sum(pointsByKind(user, "live")) - used(user));
	}
}
