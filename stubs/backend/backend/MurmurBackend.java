package backend;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend, which can't be had here: a small in-memory server on NanoHTTPD
 * that answers the app's HTTP JSON protocol (see README). Run it on its own with
 * "MurmurBackend [port]" (default 8080); tests start it in-process on a free port.
 */
public class MurmurBackend extends NanoHTTPD {
	/** Posts within this many metres of the asker are "nearby". */
	static final double NEARBY_METRES = 5000;
	/** The app's own ding and cai texts, which it expects as the message of a successful vote. */
	static final String DING = "顶", CAI = "踩";

	private final String version;
	private final String downloadUrl;
	private final JSONArray places;
	private final List<Post> posts = new ArrayList<Post>();
	private final List<Msg> msgs = new ArrayList<Msg>();
	private final Map<String, double[]> locations = new HashMap<String, double[]>();
	private final Map<String, Integer> placeViews = new HashMap<String, Integer>();
	private final Map<String, Integer> placeSeen = new HashMap<String, Integer>();
	private int nextCommentId = 1;

	static class Post {
		int id;
		String author, content, city, key, secret;
		boolean encrypted;
		double x, y;
		int initValue;
		byte[] image;
		long time = System.currentTimeMillis();
		Set<String> up = new HashSet<String>(), down = new HashSet<String>(), viewers = new HashSet<String>(),
				reporters = new HashSet<String>();
		List<Comment> comments = new ArrayList<Comment>();
		int newUp, newComment;
	}

	static class Comment {
		int id;
		String author, content;
		Set<String> likes = new LinkedHashSet<String>();
		long time = System.currentTimeMillis();
	}

	static class Msg {
		int id;
		String from, to, postId, content, targetContent;
		double x, y;
		boolean read;
		long time = System.currentTimeMillis();
	}

	public MurmurBackend(int port, String version, String downloadUrl, File placesFile) throws IOException, JSONException {
		super("localhost", port);
		this.version = version;
		this.downloadUrl = downloadUrl;
		places = new JSONArray(new String(Files.readAllBytes(placesFile.toPath()), StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		MurmurBackend server = new MurmurBackend(port, System.getProperty("backend.version", "1.0"),
				System.getProperty("backend.url", "http://localhost:" + port + "/download"),
				new File(System.getProperty("backend.places", "stubs/backend/places.json")));
		server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
		System.out.println("backend stand-in on http://localhost:" + port + "/");
		Thread.currentThread().join();
	}

	@Override
	public synchronized Response serve(IHTTPSession session) {
		try {
			Map<String, String> files = new HashMap<String, String>();
			if (session.getMethod() == Method.POST) {
				// Form fields are UTF-8 text whether or not the request says so.
				String type = session.getHeaders().get("content-type");
				if (type != null && !type.contains("charset")) {
					session.getHeaders().put("content-type", type + "; charset=UTF-8");
				}
				session.parseBody(files);
			}
			Map<String, String> p = new HashMap<String, String>();
			for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
				String value = e.getValue().isEmpty() ? "" : e.getValue().get(0);
				if (value == null) {
					// NanoHTTPD keeps a typed text part (the app's "text/plain" fields) as a file, or
					// as no file when it is empty.
					String file = files.getOrDefault(e.getKey(), "");
					value = file.isEmpty() ? "" : new String(Files.readAllBytes(new File(file).toPath()),
							StandardCharsets.UTF_8);
				}
				p.put(e.getKey(), value);
			}
			String path = session.getUri().substring(1);
			if (path.startsWith("image/")) {
				Post post = post(path.substring(6));
				if (post == null || post.image == null) {
					return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no image");
				}
				return newFixedLengthResponse(Response.Status.OK, "image/png",
						new ByteArrayInputStream(post.image), post.image.length);
			}
			String base = "http://" + session.getHeaders().get("host") + "/";
			JSONObject answer = answer(path, p, files, base);
			if (answer == null) {
				return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "unknown " + path);
			}
			return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", answer.toString());
		} catch (Exception e) {
			return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e));
		}
	}

	private JSONObject answer(String path, Map<String, String> p, Map<String, String> files, String base)
			throws Exception {
		String udid = p.getOrDefault("udid", "");
		switch (path) {
		case "app_info":
			return new JSONObject().put("version", version).put("url", downloadUrl);
		case "update_user_location":
			locations.put(udid, new double[] {num(p, "gps_x"), num(p, "gps_y")});
			return ok();
		case "create_post":
			return createPost(p, files);
		case "get_mixed_post":
			return feed(p, posts, base);
		case "get_notif_post":
			return mine(p, base);
		case "get_addr_post":
			return feed(p, inPlace(p.get("addr_id"), udid), base);
		case "get_addr_list":
			return addrList(p);
		case "get_single_post": {
			Post post = post(p.get("post_id"));
			return post == null ? fail("no such post") : new JSONObject().put("post", json(post, "", base));
		}
		case "get_unview_list":
			return unviewList(p);
		case "upvote_post":
		case "downvote_post":
			return vote(path.startsWith("up"), post(p.get("postid")), udid);
		case "create_comment":
			return createComment(p);
		case "upvote_comment":
			return likeComment(p);
		case "get_comment":
			return comments(p);
		case "report_post": {
			Post post = post(p.get("postid"));
			if (post == null) {
				return fail("no such post");
			}
			post.reporters.add(udid);
			return ok();
		}
		case "send_msg":
			return sendMsg(p);
		case "get_msg":
			return inbox(p);
		case "view_msg":
			for (Msg m : msgs) {
				if (String.valueOf(m.id).equals(p.get("msg_id")) && m.to.equals(udid)) {
					m.read = true;
				}
			}
			return ok();
		default:
			return null;
		}
	}

	private JSONObject createPost(Map<String, String> p, Map<String, String> files) throws Exception {
		if (p.getOrDefault("content", "").trim().isEmpty()) {
			return fail("empty").put("message", "empty content");
		}
		Post post = new Post();
		post.id = posts.size() + 1;
		post.author = p.getOrDefault("udid", "");
		post.content = p.get("content");
		post.city = p.getOrDefault("cityname", "NULL");
		post.encrypted = "YES".equalsIgnoreCase(p.get("isencrypted"));
		post.key = p.getOrDefault("key", "");
		post.secret = p.getOrDefault("secret", "");
		post.x = num(p, "gps_x");
		post.y = num(p, "gps_y");
		post.initValue = (int) num(p, "initvalue");
		if (files.containsKey("originimage") && !"1_1.png".equals(p.get("originimage"))) {
			post.image = Files.readAllBytes(new File(files.get("originimage")).toPath());
		}
		posts.add(0, post);
		return ok().put("message", "发布成功").put("postid", String.valueOf(post.id));
	}

	/** One page of posts, newest first, after the lastmid cursor when it is given. */
	private JSONObject feed(Map<String, String> p, List<Post> list, String base) throws JSONException {
		String udid = p.getOrDefault("udid", "");
		double[] at = where(p);
		int count = (int) num(p, "count");
		String lastmid = p.getOrDefault("lastmid", "");
		JSONArray page = new JSONArray();
		boolean nearbyExists = false;
		String last = "";
		int skip = lastmid.isEmpty() ? ((int) Math.max(num(p, "page"), 1) - 1) * count : 0;
		for (Post post : list) {
			if (!lastmid.isEmpty() && post.id >= Integer.parseInt(lastmid) || skip-- > 0 || page.length() >= count) {
				continue;
			}
			page.put(json(post, udid, base).put("updatetype", nearby(post, at) ? "nearby" : "suggest"));
			last = String.valueOf(post.id);
		}
		int unviewPost = 0;
		for (Post post : posts) {
			// Whatever list is answered, the flag tells whether any post is near the asker.
			nearbyExists |= nearby(post, at);
			if (post.author.equals(udid) && post.newUp + post.newComment > 0) {
				unviewPost++;
			}
		}
		int unviewMsg = 0;
		for (Msg m : msgs) {
			if (m.to.equals(udid) && !m.read) {
				unviewMsg++;
			}
		}
		return new JSONObject().put("items", page.length()).put("post_list", page).put("lastmid", last)
				.put("lastsuggest_index", "").put("isnearbyexist", nearbyExists ? "YES" : "NO")
				.put("unview", new JSONObject().put("post", unviewPost).put("msg", unviewMsg));
	}

	/** The asker's own posts with what is new on them since the last time, which is then seen. */
	private JSONObject mine(Map<String, String> p, String base) throws JSONException {
		String udid = p.getOrDefault("udid", "");
		List<Post> own = new ArrayList<Post>();
		for (Post post : posts) {
			if (post.author.equals(udid)) {
				own.add(post);
			}
		}
		JSONObject answer = feed(p, own, base);
		JSONArray list = answer.getJSONArray("post_list");
		for (int i = 0; i < list.length(); i++) {
			Post post = post(list.getJSONObject(i).getString("postid"));
			list.getJSONObject(i).put("newupvote", post.newUp).put("newcomment", post.newComment);
			post.newUp = 0;
			post.newComment = 0;
		}
		return answer;
	}

	private List<Post> inPlace(String addrId, String udid) throws JSONException {
		List<Post> list = new ArrayList<Post>();
		JSONObject place = place(addrId);
		if (place == null) {
			return list;
		}
		for (Post post : posts) {
			if (post.x != 0 && distance(post.x, post.y, place.getDouble("gps_x"), place.getDouble("gps_y")) <= place
					.getDouble("radius")) {
				list.add(post);
			}
		}
		placeViews.merge(addrId, 1, Integer::sum);
		placeSeen.put(addrId + "/" + udid, list.isEmpty() ? 0 : list.get(0).id);
		return list;
	}

	private JSONObject place(String addrId) throws JSONException {
		for (int i = 0; i < places.length(); i++) {
			if (String.valueOf(places.getJSONObject(i).getInt("id")).equals(addrId)) {
				return places.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject addrList(Map<String, String> p) throws JSONException {
		String udid = p.getOrDefault("udid", "");
		JSONArray list = new JSONArray();
		for (int i = 0; i < places.length(); i++) {
			JSONObject place = places.getJSONObject(i);
			String id = String.valueOf(place.getInt("id"));
			int seen = placeSeen.getOrDefault(id + "/" + udid, 0), updates = 0;
			for (Post post : posts) {
				if (post.id > seen && post.x != 0
						&& distance(post.x, post.y, place.getDouble("gps_x"), place.getDouble("gps_y")) <= place
								.getDouble("radius")) {
					updates++;
				}
			}
			list.put(new JSONObject().put("id", place.getInt("id")).put("name", place.getString("name"))
					.put("image", place.getString("image")).put("description", place.getString("description"))
					.put("updatecount", updates).put("viewcount", String.valueOf(placeViews.getOrDefault(id, 0))));
		}
		return page(p, list, "addr_list");
	}

	/** Others' posts the asker has not opened yet. */
	private JSONObject unviewList(Map<String, String> p) throws JSONException {
		String udid = p.getOrDefault("udid", "");
		JSONArray list = new JSONArray();
		for (Post post : posts) {
			if (!post.author.equals(udid) && !post.viewers.contains(udid)) {
				list.put(new JSONObject().put("post_id", String.valueOf(post.id)).put("content", post.content)
						.put("timestring", time(post.time)));
			}
		}
		return page(p, list, "unview_list");
	}

	private JSONObject vote(boolean up, Post post, String udid) throws JSONException {
		if (post == null) {
			return fail("no such post");
		}
		JSONObject answer;
		if (post.up.contains(udid) || post.down.contains(udid)) {
			answer = fail("voted").put("message", post.up.contains(udid) ? "你已经顶过了" : "你已经踩过了");
		} else {
			(up ? post.up : post.down).add(udid);
			if (up) {
				post.newUp++;
			}
			answer = ok().put("message", up ? DING : CAI);
		}
		return answer.put("up", post.up.size()).put("down", post.down.size());
	}

	private JSONObject createComment(Map<String, String> p) throws JSONException {
		Post post = post(p.get("postid"));
		String content = p.getOrDefault("content", "").trim();
		if (post == null || content.isEmpty()) {
			return fail(post == null ? "这条Murmur不存在" : "评论不能为空");
		}
		Comment c = new Comment();
		c.id = nextCommentId++;
		c.author = p.getOrDefault("udid", "");
		c.content = content;
		post.comments.add(c);
		post.newComment++;
		return ok();
	}

	private JSONObject likeComment(Map<String, String> p) throws JSONException {
		Post post = post(p.get("postid"));
		for (Comment c : post == null ? new ArrayList<Comment>() : post.comments) {
			if (String.valueOf(c.id).equals(p.get("commentid"))) {
				String udid = p.getOrDefault("udid", "");
				boolean takenBack = c.likes.remove(udid);
				if (!takenBack) {
					c.likes.add(udid);
				}
				return ok().put("message", takenBack ? CAI : DING).put("up", c.likes.size());
			}
		}
		return fail("no such comment");
	}

	/** A page of the post's comments; the asker's first look uses up one of the post's views. */
	private JSONObject comments(Map<String, String> p) throws JSONException {
		Post post = post(p.get("postid"));
		if (post == null) {
			return fail("no such post");
		}
		String udid = p.getOrDefault("udid", "");
		post.viewers.add(udid);
		JSONArray list = new JSONArray();
		for (Comment c : post.comments) {
			list.put(new JSONObject().put("content", c.content).put("postid", String.valueOf(post.id))
					.put("commentid", String.valueOf(c.id)).put("comment_name", name(c.author))
					.put("comment_avatar_index", avatar(c.author)).put("authorudid", c.author)
					.put("upvotecount", c.likes.size()).put("timestring", time(c.time))
					.put("isHost", yes(c.author.equals(post.author))).put("isUpvoted", yes(c.likes.contains(udid))));
		}
		return page(p, list, "comments").put("counter", Math.max(post.initValue - post.viewers.size(), 0));
	}

	private JSONObject sendMsg(Map<String, String> p) throws JSONException {
		String content = p.getOrDefault("content", "").trim();
		String to = p.getOrDefault("receiver_udid", "");
		if (content.isEmpty() || to.isEmpty()) {
			return fail("empty");
		}
		Msg m = new Msg();
		m.id = msgs.size() + 1;
		m.from = p.getOrDefault("udid", "");
		m.to = to;
		m.postId = p.getOrDefault("post_id", "");
		m.content = content;
		m.x = num(p, "gps_x");
		m.y = num(p, "gps_y");
		for (Msg target : msgs) {
			if (String.valueOf(target.id).equals(p.get("target_msg_id"))) {
				m.targetContent = target.content;
			}
		}
		msgs.add(0, m);
		return ok();
	}

	private JSONObject inbox(Map<String, String> p) throws JSONException {
		String udid = p.getOrDefault("udid", "");
		JSONArray list = new JSONArray();
		for (Msg m : msgs) {
			if (m.to.equals(udid)) {
				list.put(new JSONObject().put("msg_id", String.valueOf(m.id)).put("content", m.content)
						.put("name", name(m.from)).put("avatar_index", avatar(m.from)).put("gps_x", m.x)
						.put("gps_y", m.y).put("timestring", time(m.time)).put("isreply", yes(m.targetContent != null))
						.put("target_content", m.targetContent == null ? "" : m.targetContent)
						.put("post_id", m.postId).put("authorudid", m.from));
			}
		}
		return page(p, list, "msg_list");
	}

	private JSONObject json(Post post, String udid, String base) throws JSONException {
		String image = post.image == null ? "NULL" : base + "image/" + post.id;
		return new JSONObject().put("postid", String.valueOf(post.id)).put("content", post.content)
				.put("post_name", name(post.author)).put("authorudid", post.author).put("gps_x", post.x)
				.put("gps_y", post.y).put("post_avatar_index", avatar(post.author))
				.put("isencrypted", yes(post.encrypted)).put("key", post.key).put("secret", post.secret)
				.put("smallimageurl", image).put("midimageurl", image).put("upvotecount", post.up.size())
				.put("downvotecount", post.down.size()).put("commentcount", post.comments.size())
				.put("timestring", time(post.time)).put("cityname", post.city).put("updatetype", "suggest")
				.put("isSystemPost", "NO").put("isUpvoted", yes(post.up.contains(udid)))
				.put("isDownvoted", yes(post.down.contains(udid)));
	}

	private static JSONObject page(Map<String, String> p, JSONArray all, String key) throws JSONException {
		int count = (int) num(p, "count");
		int from = ((int) Math.max(num(p, "page"), 1) - 1) * count;
		JSONArray page = new JSONArray();
		for (int i = from; i < all.length() && page.length() < count; i++) {
			page.put(all.get(i));
		}
		return new JSONObject().put("items", page.length()).put(key, page);
	}

	private Post post(String id) {
		for (Post post : posts) {
			if (String.valueOf(post.id).equals(id)) {
				return post;
			}
		}
		return null;
	}

	/** The asker's location: from the request when it has one, else the last one reported. */
	private double[] where(Map<String, String> p) {
		double x = num(p, "gps_x"), y = num(p, "gps_y");
		return x != 0 && y != 0 ? new double[] {x, y} : locations.get(p.getOrDefault("udid", ""));
	}

	private static boolean nearby(Post post, double[] at) {
		return at != null && post.x != 0 && distance(post.x, post.y, at[0], at[1]) <= NEARBY_METRES;
	}

	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static double num(Map<String, String> p, String key) {
		try {
			return Double.parseDouble(p.get(key));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static String name(String udid) {
		return "路人" + Math.abs(udid.hashCode() % 1000);
	}

	private static int avatar(String udid) {
		return Math.abs(udid.hashCode() % 20);
	}

	private static String time(long millis) {
		return new SimpleDateFormat("MM-dd HH:mm").format(new Date(millis));
	}

	private static String yes(boolean b) {
		return b ? "YES" : "NO";
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("result", "success");
	}

	private static JSONObject fail(String reason) throws JSONException {
		return new JSONObject().put("result", "failure").put("reason", reason);
	}
}
