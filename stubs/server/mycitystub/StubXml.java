// Stands in for the app's web server: writes the XML answers that the app's CMc*Manager parsers read.
package mycitystub;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * A small XML writer, plus the shapes that several answers share: the result header
 * (r_code and the rm_* messages), one item as an istore/gitem element (CMcShopManager.parseShop),
 * a review (ireview) and a tab (ic_tab).
 */
final class StubXml {
	private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	private final Deque<String> open = new ArrayDeque<>();

	/** An answer with r_code 0. */
	static StubXml ok() {
		return new StubXml().open("response").leaf("r_code", 0);
	}

	/** An answer with a non-zero r_code and the message in every language the app reads. */
	static StubXml error(int code, String message) {
		return new StubXml().open("response").leaf("r_code", code)
				.leaf("rm_local", message).leaf("rm_ko", message)
				.leaf("rm_zhs", message).leaf("rm_zht", message);
	}

	/** Opens an element; attrs are name/value pairs. */
	StubXml open(String name, Object... attrs) {
		sb.append('<').append(name);
		for (int i = 0; i + 1 < attrs.length; i += 2)
			sb.append(' ').append(attrs[i]).append("=\"").append(escape(String.valueOf(attrs[i + 1]))).append('"');
		sb.append('>');
		open.push(name);
		return this;
	}

	StubXml close() {
		sb.append("</").append(open.pop()).append('>');
		return this;
	}

	/** A text-only element; an empty value gives an empty element (the parsers then read ""). */
	StubXml leaf(String name, Object value) {
		String v = value == null ? "" : String.valueOf(value);
		if (v.isEmpty()) {
			sb.append('<').append(name).append("/>");
		} else if (v.indexOf('&') >= 0 || v.indexOf('<') >= 0 || v.indexOf('>') >= 0) {
			// one CDATA node, so the parsers' getFirstChild() sees the whole text
			sb.append('<').append(name).append("><![CDATA[").append(v.replace("]]>", "]] >")).append("]]></").append(name).append('>');
		} else {
			sb.append('<').append(name).append('>').append(v).append("</").append(name).append('>');
		}
		return this;
	}

	@Override
	public String toString() {
		while (!open.isEmpty())
			close();
		return sb.toString();
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String num(double d) {
		return d == (long) d ? String.valueOf((long) d) : String.valueOf(d);
	}

	/** The image base paths every shop list carries before its istores. */
	StubXml paths(String base) {
		return leaf("image_path", base + "img/").leaf("s_image_path", base + "img/").leaf("ad_image_path", base + "adimg/");
	}

	/** One tab of a category (CMcCategoryManager.parseCategory and CMcShopManager.parseTab). */
	StubXml tab(StubState.Tab t) {
		open("ic_tab", "tabID", t.id);
		leaf("t_all", t.all).leaf("t_info", t.info).leaf("t_st", t.st).leaf("t_dt", t.dt).leaf("t_dp", t.dp).leaf("t_add", t.add).leaf("t_tp", t.type);
		leaf("c_add", t.cAdd);
		leaf("t_ko", t.name).leaf("t_local", t.nameLocal);
		return close();
	}

	/**
	 * One item. tag is "istore" (list entry) or "gitem" (member of a group). uid is the asking
	 * user (for like, collect and vote flags), review adds the comment fields of a comment item,
	 * ndate is the date of a notification.
	 */
	StubXml item(StubState st, String tag, StubState.Item it, String uid, StubState.Review review, String ndate) {
		String base = st.base;
		open(tag, "storeID", it.id, "categoryID", it.cate, "tabID", it.tab);
		open("istore_loc").leaf("lat", num(it.lat)).leaf("lng", num(it.lng)).close();
		open("istore_name").leaf("name_ko", it.name).leaf("name_local", it.nameLocal);
		if (review != null) {
			StubState.User ru = st.users.get(review.user);
			leaf("name_ct", review.comment).leaf("r_seqno", review.id).leaf("r_userid", review.user)
					.leaf("name_tt", ru == null ? review.user : ru.uname);
		}
		close();
		open("istore_title").leaf("title_ko", it.title).leaf("title_local", it.titleLocal).close();
		if (it.restate != null) {
			open("restate");
			for (String k : StubState.RESTATE_KEYS)
				leaf(k, it.restate.getOrDefault(k, "0"));
			close();
		}
		if (it.fileName != null)
			open("afinfo").leaf("a_title", it.fileTitle).leaf("a_fp", base + "files/").leaf("a_fn", it.fileName).close();
		if (it.answers != null) {
			int total = it.votes.size();
			open("poll").leaf("sdate", it.sdate).leaf("edate", it.edate).leaf("poll_type", it.pollType).leaf("vs_type", it.vsType)
					.leaf("u_vted", it.votes.containsKey(uid) ? 1 : 0).leaf("t_cnt", total);
			for (StubState.Answer a : it.answers) {
				int n = st.voteCount(it, a.no);
				open("ans").leaf("a_no", a.no).leaf("u_cnt", n).leaf("a_desc", a.text).leaf("a_img", a.img)
						.leaf("a_scr", total == 0 ? 0 : n * 100 / total).close();
			}
			close();
		}
		open("istore_contacts").leaf("userid", it.owner).leaf("phone", it.phone).leaf("mobile", it.mobile)
				.leaf("email", it.email).leaf("website", it.website).leaf("vlink", it.vlink).close();
		open("istore_addr");
		String[][] addr = { { "street_number", it.streetNo }, { "street_name", it.street }, { "locality", it.suburb },
				{ "administrative_area", it.state }, { "postal_code", it.post }, { "country", it.country }, { "country_code", it.cc } };
		for (String[] a : addr)
			open("addr_cp").leaf("type", a[0]).leaf("name_local", a[1]).close();
		close();
		if (!it.events.isEmpty()) {
			StubState.Event e = it.events.get(it.events.size() - 1);
			open("istore_event").leaf("event_no", e.no).leaf("title_ko", e.title).leaf("title_local", e.title)
					.leaf("url_local", e.url).leaf("detail_ko", e.detail).leaf("detail_local", e.detail).close();
		}
		if (it.days != null) {
			open("bh").leaf("ph", it.ph);
			for (StubState.Day d : it.days) {
				open("day").leaf("id", d.id).leaf("cl", d.closed ? 1 : 0);
				if (!d.closed)
					open("h").leaf("hf", d.from).leaf("ht", d.to).close();
				close();
			}
			close();
		}
		open("istore_pts").leaf("r_cid", st.rootOf(it.cate)).leaf("store_type", it.storeType).leaf("ad_type", it.adType)
				.leaf("rating", st.rating(it)).leaf("r_cnt", st.reviewsOf(it.id).size()).leaf("a_type", it.aType)
				.leaf("image_name", it.images.isEmpty() ? "" : it.images.get(0).name).leaf("cdate", it.cdate).leaf("ndate", ndate)
				.leaf("visit_count", it.visits).leaf("locale_code", it.cc).leaf("l_cnt", it.likes.size())
				.leaf("l_st", it.likes.contains(uid) ? 1 : 0).leaf("c_st", it.collects.contains(uid) ? 1 : 0).close();
		open("istore_images").leaf("ad_refresh_rate", 5);
		for (StubState.Image im : it.images)
			open("img_cp").leaf("i_title", im.title).leaf("i_type", im.type).leaf("i_seqno", im.seq).leaf("i_name", im.name)
					.leaf("i_phone", im.phone).leaf("i_email", im.email).leaf("i_url", im.url)
					.leaf("i_width", StubServer.IMAGE_W).leaf("i_height", StubServer.IMAGE_H).close();
		close();
		if (it.answers == null && (it.rPrice != null || it.sdate != null))
			open("main_event").leaf("r_price", it.rPrice).leaf("s_price", it.sPrice).leaf("sdate", it.sdate).leaf("edate", it.edate).close();
		return close();
	}

	/** A group entry of the home feed: an istore whose group element holds the first members (of country cc) as gitems. */
	StubXml group(StubState st, StubState.Group g, String uid, String cc, int shown) {
		open("istore", "storeID", g.id, "categoryID", g.cate, "tabID", 0);
		open("istore_name").leaf("name_ko", g.name).leaf("name_local", g.nameLocal).close();
		open("group");
		int total;
		if (g.type == 720) {
			total = g.cates.size();
			for (int i = 0; i < Math.min(shown, total); i++) {
				StubState.Category c = st.category(g.cates.get(i));
				if (c != null)
					shortcut(st, "gitem", c);
			}
		} else if (g.type == 740) {
			List<StubState.Review> rs = st.latestReviews(g.cate, cc);
			total = rs.size();
			for (int i = 0; i < Math.min(shown, total); i++)
				item(st, "gitem", st.items.get(rs.get(i).item), uid, rs.get(i), "");
		} else {
			List<StubState.Item> members = st.groupItems(g, cc);
			total = members.size();
			for (int i = 0; i < Math.min(shown, total); i++)
				item(st, "gitem", members.get(i), uid, null, "");
		}
		close();
		open("istore_pts").leaf("r_cid", st.rootOf(g.cate)).leaf("store_type", g.type).leaf("ad_type", 9).leaf("a_type", 0)
				.leaf("sl_cnt", total).close();
		return close();
	}

	/** A category shortcut: store type 720 opens the category's screen (CMcDataManager.setDefaultClickListener). */
	StubXml shortcut(StubState st, String tag, StubState.Category c) {
		open(tag, "storeID", c.id, "categoryID", c.id, "tabID", 0);
		open("istore_name").leaf("name_ko", c.name).leaf("name_local", c.nameLocal).close();
		open("istore_pts").leaf("r_cid", st.rootOf(c.id)).leaf("store_type", 720).leaf("ad_type", 9)
				.leaf("a_type", 0).leaf("image_name", c.icon()).close();
		return close();
	}

	/** One review (CMcUserManager.parseReview and CMcDataManager.parseBoardReview). */
	StubXml review(StubState st, StubState.Review r) {
		StubState.Item it = st.items.get(r.item);
		StubState.User u = st.users.get(r.user);
		open("ireview").leaf("u_id", r.user).leaf("u_name", u == null ? r.user : u.uname)
				.leaf("picture", u == null ? "" : st.pictureUrl(u)).leaf("r_seqno", r.id)
				.leaf("r_type", it != null && it.storeType == 1 ? 1 : 2).leaf("r_cnt", st.reviewsOf(r.item).size())
				.leaf("r_status", 0).leaf("r_total", r.reports).leaf("cate_no", it == null ? 0 : it.cate)
				.leaf("b_seqno", r.item).leaf("b_title", it == null ? "" : it.name).leaf("idate", r.date)
				.leaf("rate", r.rate).leaf("comment", r.comment);
		return close();
	}
}
