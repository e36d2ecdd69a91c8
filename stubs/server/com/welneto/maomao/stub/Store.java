// Stand-in for the MaoMao app's server (not the real one): the in-memory data, the rules of every
// endpoint and the views sent back, named like the fields of the app's model classes.
package com.welneto.maomao.stub;

import com.google.gson.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public class Store {
	/** A refused request: answered with success false and this message. */
	public static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public Fail(String msg) {
			super(msg);
		}
	}

	/** The endpoint needs a user but the request has no known session: answered with HTTP 599. */
	public static class NoSession extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/** A successful REST answer; sessionUser asks the server to open a session for that user. */
	public static class Reply {
		final JsonElement data;
		final int total;
		String msg = "", sessionUser;

		Reply(JsonElement data, int total) {
			this.data = data;
			this.total = total;
		}

		Reply msg(String m) {
			msg = m;
			return this;
		}
	}

	static class User {
		String id, mobile, password, nickname, gender, birthday, desc, avatar, registerDate, lastLoginDate, lastLoginIp,
				lastLoginPlatform, loginType, unid;
		boolean admin;
		int point;
	}

	static class Msg {
		String id, posterId, typeId, content, postedDate, fwMsgId;
		List<String> images = new ArrayList<>();
		LinkedHashMap<String, String> likes = new LinkedHashMap<>(); // liker id -> date, oldest first
		Set<String> collects = new LinkedHashSet<>();
	}

	static class Comment {
		String id, msgId, commenterId, commentOnUserId, content, commentDate;
	}

	static class Pet {
		String id, ownerId, nickname, typeId, breedId, adoptedDate, birthday, avatar;
		int size;
		double weight;
	}

	static class ShopComment {
		String id, psId, userId, content, commentDate;
		float rating;
	}

	static class Order {
		String id, baseId, userId, mobile, orderNumber, orderStatus, startDate, remarks, statusReason, submitDate,
				cancelDate, endDate, psServiceId, petId;
	}

	static class Version {
		int versionCode;
		String versionName, details;
		boolean forceUpdate;
	}

	/** What seed.json holds; types, breeds, shops, services and realInfo stay JSON objects. */
	static class Data {
		Version version;
		List<JsonObject> types, breeds, shops, services, realInfo;
		List<User> users;
		List<String[]> follows; // [follower id, followed id], oldest first
		List<Msg> messages;
		List<Comment> comments;
		List<Pet> pets;
		List<ShopComment> shopComments;
		List<Order> orders;
	}

	private static final Gson GSON = new Gson();
	private static final String MS = "yyyyMMdd HH:mm:ss.SSS", SEC = "yyyyMMdd HH:mm:ss";
	private static final Pattern RESIZED = Pattern.compile("(upload/.+)-(\\d{1,4})-(\\d{1,4})(\\.jpg)");

	private final Data d;
	private final Set<String> drawnImages = new HashSet<>();
	private final Map<String, byte[]> uploads = new HashMap<>();
	private final LinkedHashMap<String, String> codes = new LinkedHashMap<>(); // "mobile|businessType" -> code
	private final List<JsonObject> feedback = new ArrayList<>();
	private final SecureRandom rnd = new SecureRandom();
	private int nextId = 1000;
	private long lastStamp;

	private Store(Data d) {
		this.d = d;
		for (User u : d.users) {
			u.password = md5(u.password);
			drawnImages.add(u.avatar);
		}
		for (JsonObject t : d.types) drawnImages.add(str(t, "imgUri"));
		for (JsonObject s : d.shops) for (JsonElement i : s.getAsJsonArray("images")) drawnImages.add(str(i.getAsJsonObject(), "uri"));
		for (Msg m : d.messages) drawnImages.addAll(m.images);
		for (Pet p : d.pets) drawnImages.add(p.avatar);
	}

	public static Store load(String path) throws IOException {
		return new Store(GSON.fromJson(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), Data.class));
	}

	/** The last SMS code sent to this mobile (any business type) and not used yet, or null. */
	public synchronized String lastAuthCode(String mobile) {
		String code = null;
		for (Map.Entry<String, String> e : codes.entrySet()) if (e.getKey().startsWith(mobile + "|")) code = e.getValue();
		return code;
	}

	public synchronized void setVersion(int versionCode, String versionName, boolean force, String details) {
		d.version.versionCode = versionCode;
		d.version.versionName = versionName;
		d.version.forceUpdate = force;
		d.version.details = details;
	}

	/** Answers a "rest/..." route, or null when there is no such route. viewer: the session's user id or null. */
	public synchronized Reply call(String route, Map<String, String> p, Map<String, byte[]> files, String viewer, String ip) {
		switch (route) {
			case "rest/versioncheck":
				check("android".equals(p.getOrDefault("platform", "android")), "Unsupported platform");
				return one(obj("versionCode", "" + d.version.versionCode, "versionName", d.version.versionName,
						"forceUpdate", "" + d.version.forceUpdate, "updateDetails", d.version.details));
			case "rest/type/getMessageType":
			case "rest/type/getPetType": {
				String cat = route.endsWith("MessageType") ? "message" : "pet";
				return all(filter(d.types, t -> cat.equals(str(t, "category"))), t -> t);
			}
			case "rest/type/getPetBreed": {
				JsonObject t = type(req(p, "petTypeId"));
				check(t != null && "pet".equals(str(t, "category")), "Unknown pet type");
				return all(filter(d.breeds, b -> str(t, "name").equals(str(b, "category"))), b -> b);
			}
			case "rest/login": {
				String mobile = req(p, "loginName"), pw = req(p, "password");
				User u = first(d.users, x -> mobile.equals(x.mobile));
				check(u != null && pw.equalsIgnoreCase(u.password), "Wrong mobile number or password");
				return login(u, p, ip);
			}
			case "rest/thirdPartylogin": {
				String unid = req(p, "unid"), type = req(p, "loginType");
				User u = first(d.users, x -> type.equals(x.loginType) && unid.equals(x.unid));
				if (u == null) {
					String gender = gender(opt(p, "gender"));
					u = newUser(opt(p, "nickName"));
					u.loginType = type;
					u.unid = unid;
					u.gender = gender;
					if (opt(p, "avatarUrl") != null) drawnImages.add(u.avatar = "upload/avatar-" + u.id + ".jpg"); // cannot fetch it: draw one
				}
				return login(u, p, ip);
			}
			case "rest/buildsession": {
				User u = knownUser(req(p, "userId"));
				Reply r = one(userVO(u, u.id));
				r.sessionUser = u.id;
				return r;
			}
			case "rest/authCode/getAuthCode": {
				String mobile = req(p, "mobile"), type = req(p, "businessType");
				check(mobile.matches("1[34578]\\d{9}"), "Invalid mobile number");
				check(type.matches("register|resetmobile|resetpwd"), "Unknown business type");
				boolean known = byMobile(mobile) != null;
				check(!known || type.equals("resetpwd"), "This mobile number is already registered");
				check(known || !type.equals("resetpwd"), "This mobile number is not registered");
				String code = String.format("%06d", rnd.nextInt(1000000));
				codes.remove(mobile + "|" + type);
				codes.put(mobile + "|" + type, code);
				System.out.println("SMS auth code for " + mobile + " (" + type + "): " + code);
				return one(null).msg("Verification code sent");
			}
			case "rest/user/register": {
				String mobile = req(p, "mobile"), pw = password(p);
				check(byMobile(mobile) == null, "This mobile number is already registered");
				useCode(mobile, "register", req(p, "code"));
				User u = newUser("user" + mobile.substring(Math.max(0, mobile.length() - 4)));
				u.mobile = mobile;
				u.password = pw;
				return one(userVO(u, u.id)).msg("Registration successful");
			}
			case "rest/user/resetPassword": {
				String mobile = req(p, "mobile"), pw = password(p);
				User u = byMobile(mobile);
				check(u != null, "This mobile number is not registered");
				useCode(mobile, "resetpwd", req(p, "code"));
				u.password = pw;
				return one(null).msg("Password reset, please log in");
			}
			case "rest/user/modifymobile": {
				User me = me(viewer);
				String mobile = req(p, "newmobile");
				check(me.id.equals(req(p, "userId")), "You can only change your own mobile number");
				check(byMobile(mobile) == null, "This mobile number is already in use");
				useCode(mobile, "resetmobile", req(p, "code"));
				me.mobile = mobile;
				return one(userVO(me, me.id)).msg("Mobile number changed");
			}
			case "rest/user/update": {
				User me = me(viewer);
				JsonObject in = json(p, "userVO");
				String nick = trim(str(in, "nickname")), gender = gender(str(in, "gender"));
				check(!nick.isEmpty(), "Nickname is required");
				check(first(d.users, x -> x != me && nick.equalsIgnoreCase(x.nickname)) == null, "Nickname already taken");
				if (files.containsKey("1")) me.avatar = saveUpload(files.get("1"));
				me.nickname = nick;
				me.gender = gender;
				me.birthday = str(in, "birthday");
				me.desc = str(in, "desc");
				return one(userVO(me, me.id));
			}
			case "rest/user/updateRealInfo": {
				User me = me(viewer);
				JsonObject in = json(p, "realInfoVO");
				JsonObject r = first(d.realInfo, x -> me.id.equals(str(x, "userId")));
				if (r == null) d.realInfo.add(r = obj("id", id(), "userId", me.id, "verified", "false"));
				r.addProperty("realName", str(in, "realName"));
				r.addProperty("idNum", str(in, "idNum"));
			}
			// the reply is the stored real info
			case "rest/user/getRealInfo": {
				User me = me(viewer);
				JsonObject r = first(d.realInfo, x -> me.id.equals(str(x, "userId")));
				return one(r == null ? null : obj("id", r.get("id"), "realName", r.get("realName"), "idNum", r.get("idNum"),
						"verified", r.get("verified")));
			}
			case "rest/user/getUserByNickName": {
				User u = byNick(req(p, "nickName").trim());
				check(u != null, "User does not exist");
				return one(userVO(u, viewer));
			}
			case "rest/user/follow": {
				User me = me(viewer), t = knownUser(req(p, "followId"));
				check(t != me, "You cannot follow yourself");
				boolean on = "true".equals(p.get("isFollow"));
				if (on && !follows(me.id, t.id)) d.follows.add(new String[]{me.id, t.id});
				if (!on) d.follows.removeIf(f -> f[0].equals(me.id) && f[1].equals(t.id));
				return one(userVO(t, me.id)).msg(on ? "Followed" : "Unfollowed");
			}
			case "rest/user/getUserFollowById":
			case "rest/user/getUserFansById": {
				String uid = knownUser(req(p, "userId")).id;
				int side = route.endsWith("FansById") ? 1 : 0;
				List<String> ids = new ArrayList<>();
				for (String[] f : d.follows) if (f[side].equals(uid)) ids.add(0, f[1 - side]);
				return page(ids, p, id -> userVO(user(id), viewer));
			}
			case "rest/user/getUserPics": {
				String uid = knownUser(req(p, "userId")).id;
				List<String> uris = new ArrayList<>();
				for (Msg m : msgs(m -> m.posterId.equals(uid))) uris.addAll(m.images);
				return page(uris, p, JsonPrimitive::new);
			}
			case "rest/user/getMsglikeUsers": {
				List<String> likers = new ArrayList<>(knownMsg(req(p, "msgId")).likes.keySet());
				Collections.reverse(likers);
				return page(likers, p, id -> userVO(user(id), viewer));
			}
			case "rest/user/getLikeMeList": {
				String uid = knownUser(req(p, "userId")).id;
				List<String[]> likes = new ArrayList<>(); // msg id, liker id, date
				for (Msg m : d.messages) {
					if (m.posterId.equals(uid)) for (Map.Entry<String, String> e : m.likes.entrySet()) {
						if (!e.getKey().equals(uid)) likes.add(new String[]{m.id, e.getKey(), e.getValue()});
					}
				}
				return page(newest(likes, x -> true, x -> x[2]), p, x -> obj("id", x[0] + "-" + x[1], "type", "like",
						"user", userVO(user(x[1]), viewer), "message", msgVO(msg(x[0]), viewer), "msgId", x[0], "operateDate", x[2]));
			}
			case "rest/message/getHomeMessageList":
			case "rest/message/getMsgListByUser":
			case "rest/message/getForwardsByMsgId": {
				String start = opt(p, "startDate"), typeId = opt(p, "typeId");
				String poster = route.endsWith("ByUser") ? req(p, "userId") : null, fw = route.endsWith("ByMsgId") ? req(p, "msgId") : null;
				return page(msgs(m -> before(m.postedDate, start) && (typeId == null || typeId.equals(m.typeId))
								&& (poster == null || poster.equals(m.posterId)) && (fw == null || fw.equals(m.fwMsgId))),
						0, num(p, "count", 20), m -> msgVO(m, viewer));
			}
			case "rest/message/getMsgById":
				return one(msgVO(knownMsg(req(p, "msgId")), viewer));
			case "rest/message/getAtUserMessages": {
				String at = "@" + knownUser(req(p, "userId")).nickname;
				return page(msgs(m -> m.content.contains(at)), p, m -> msgVO(m, viewer));
			}
			case "rest/message/add": {
				User me = me(viewer);
				String content = trim(p.get("content")), typeId = opt(p, "typeId");
				check(!content.isEmpty() || !files.isEmpty(), "Please enter some text or add a picture");
				JsonObject t = typeId == null ? first(d.types, x -> "message".equals(str(x, "category"))) : type(typeId);
				check(t != null && "message".equals(str(t, "category")), "Unknown message type");
				List<String> images = new ArrayList<>();
				for (byte[] img : files.values()) images.add(saveUpload(img));
				Msg m = newMsg(me, str(t, "id"), content);
				m.images = images;
				return one(msgVO(m, me.id)).msg("Posted");
			}
			case "rest/message/forward": {
				User me = me(viewer);
				Msg orig = msg(req(p, "fwMsgId"));
				check(orig != null, "The original message has been deleted");
				Msg m = newMsg(me, orig.typeId, trim(p.get("content")));
				m.fwMsgId = orig.id;
				return one(msgVO(m, me.id)).msg("Forwarded");
			}
			case "rest/message/like":
			case "rest/message/collect": {
				User me = me(viewer);
				Msg m = knownMsg(req(p, "msgId"));
				boolean like = route.endsWith("like"), on = "true".equals(p.get(like ? "isLike" : "isCollect"));
				if (like && on) m.likes.putIfAbsent(me.id, now());
				if (like && !on) m.likes.remove(me.id);
				if (!like && on) m.collects.add(me.id);
				if (!like && !on) m.collects.remove(me.id);
				return one(msgVO(m, me.id));
			}
			case "rest/message/delete": {
				User me = me(viewer);
				Msg m = knownMsg(req(p, "msgId"));
				check(m.posterId.equals(me.id) || me.admin, "You can only delete your own messages");
				d.messages.remove(m);
				d.comments.removeIf(c -> c.msgId.equals(m.id));
				return one(null).msg("Deleted");
			}
			case "rest/msgComment/add": {
				User me = me(viewer);
				Comment c = new Comment();
				c.msgId = knownMsg(req(p, "msgId")).id;
				c.content = trim(p.get("content"));
				check(!c.content.isEmpty(), "Comment cannot be empty");
				c.commentOnUserId = opt(p, "commentOnUserId") == null ? null : knownUser(opt(p, "commentOnUserId")).id;
				c.id = id();
				c.commenterId = me.id;
				c.commentDate = now();
				d.comments.add(c);
				return one(commentVO(c, me.id, false)).msg("Commented");
			}
			case "rest/msgComment/getCommentsByMsgId": {
				String msgId = knownMsg(req(p, "msgId")).id, start = opt(p, "startDate");
				return page(newest(d.comments, c -> c.msgId.equals(msgId) && before(c.commentDate, start), c -> c.commentDate),
						0, num(p, "count", 20), c -> commentVO(c, viewer, false));
			}
			case "rest/msgComment/deleteComment": {
				User me = me(viewer);
				String id = req(p, "commentId");
				Comment c = first(d.comments, x -> x.id.equals(id));
				check(c != null, "Comment does not exist");
				check(c.commenterId.equals(me.id) || me.admin, "You can only delete your own comments");
				d.comments.remove(c);
				return one(null).msg("Deleted");
			}
			case "rest/msgComment/getCommentMeList": {
				String uid = knownUser(req(p, "userId")).id;
				return page(newest(d.comments, c -> !c.commenterId.equals(uid) && (uid.equals(c.commentOnUserId)
						|| uid.equals(msg(c.msgId).posterId)), c -> c.commentDate), p, c -> commentVO(c, viewer, true));
			}
			case "rest/pet/getPetsByUser": {
				String owner = req(p, "ownerId");
				return all(filter(d.pets, x -> x.ownerId.equals(owner)), x -> petVO(x, viewer));
			}
			case "rest/pet/add":
			case "rest/pet/update": {
				User me = me(viewer);
				JsonObject in = json(p, "petVO");
				Pet pet = route.endsWith("add") ? new Pet() : knownPet(str(in, "id"), me);
				savePet(pet, me, in, files.get("1"));
				return one(petVO(pet, me.id)).msg("Saved");
			}
			case "rest/pet/delete":
				d.pets.remove(knownPet(req(p, "petId"), me(viewer)));
				return one(null).msg("Deleted");
			case "rest/petshop/getPetShopListByLocation":
				return shops(d.shops, p, viewer);
			case "rest/petshop/getPetShopByCity": {
				String city = req(p, "city").trim();
				return shops(filter(d.shops, s -> city.equalsIgnoreCase(str(s, "city"))), p, viewer);
			}
			case "rest/petshop/getPetShopSerDetail": {
				String psId = knownShop(req(p, "psId")), typeId = req(p, "typeId");
				return all(filter(d.services, s -> psId.equals(str(s, "psId")) && typeId.equals(str(s, "serviceTypeId"))), s -> s);
			}
			case "rest/petshopCom/getComsBypsId": {
				String psId = knownShop(req(p, "psId")), start = opt(p, "startDate");
				return page(newest(d.shopComments, c -> c.psId.equals(psId) && before(c.commentDate, start), c -> c.commentDate),
						0, num(p, "count", 20), c -> shopCommentVO(c, viewer));
			}
			case "rest/petshopCom/add": {
				User me = me(viewer);
				ShopComment c = new ShopComment();
				c.psId = knownShop(req(p, "psId"));
				c.content = trim(p.get("content"));
				check(!c.content.isEmpty(), "Comment cannot be empty");
				c.rating = (float) dbl(req(p, "rating"));
				check(c.rating > 0 && c.rating <= 5, "Rating must be between 0 and 5");
				c.id = id();
				c.userId = me.id;
				c.commentDate = now();
				d.shopComments.add(c);
				return one(shopCommentVO(c, me.id)).msg("Commented");
			}
			case "rest/petshopCom/delete": {
				User me = me(viewer);
				String id = req(p, "psComId");
				ShopComment c = first(d.shopComments, x -> x.id.equals(id));
				check(c != null, "Comment does not exist");
				check(c.userId.equals(me.id) || me.admin, "You can only delete your own comments");
				d.shopComments.remove(c);
				return one(null).msg("Deleted");
			}
			case "rest/order/saveSubmitOrder":
				return submitOrder(me(viewer), json(p, "orderVO"));
			case "rest/order/getOrderByUser": {
				User me = me(viewer);
				String uid = req(p, "userId"), fin = opt(p, "isFinished"), from = opt(p, "fromDate"), end = opt(p, "endDate");
				check(uid.equals(me.id) || me.admin, "You can only view your own orders");
				return page(newest(d.orders, o -> o.userId.equals(uid)
						&& (fin == null || fin.equals("" + o.orderStatus.matches("completed|cancelled|timeout")))
						&& (from == null || o.submitDate.compareTo(from) >= 0) && (end == null || o.submitDate.compareTo(end) <= 0),
						o -> o.submitDate), p, o -> orderVO(o, me.id));
			}
			case "rest/order/confirmOrder":
				return moveOrder(me(viewer), p, "confirmed", "submitted");
			case "rest/order/completeOrder":
				return moveOrder(me(viewer), p, "completed", "confirmed");
			case "rest/order/cancelOrder":
				return moveOrder(me(viewer), p, "cancelled", "submitted|confirmed");
			case "rest/feedback":
				check(!trim(p.get("suggestion")).isEmpty(), "Please enter your suggestion");
				feedback.add(obj("suggestion", p.get("suggestion"), "contact", opt(p, "contact"),
						"feedbackType", opt(p, "feedbackType"), "userId", viewer, "date", now()));
				return one(null).msg("Thank you for your feedback");
			case "rest/search": {
				String kw = req(p, "keyWords").trim().toLowerCase(Locale.ROOT), type = req(p, "searchType");
				Predicate<String> hit = s -> s != null && s.toLowerCase(Locale.ROOT).contains(kw);
				if (type.equals("searchuser")) return page(filter(d.users, u -> hit.test(u.nickname)), p, u -> userVO(u, viewer));
				if (type.equals("searchmessage")) return page(msgs(m -> hit.test(m.content)), p, m -> msgVO(m, viewer));
				check(type.equals("searchpetshop"), "Unknown search type");
				return shops(filter(d.shops, s -> hit.test(str(s, "name")) || hit.test(str(s, "city")) || hit.test(str(s, "street"))), p, viewer);
			}
			default:
				return null;
		}
	}

	/** The bytes of another route: the APK, uploads, drawn seed pictures, resized images; null when none. */
	public synchronized byte[] file(String route) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (route.equals("download/version/app_new.apk")) {
			try (ZipOutputStream zip = new ZipOutputStream(out)) {
				zip.putNextEntry(new ZipEntry("version.txt"));
				zip.write(("versionCode=" + d.version.versionCode + "\nversionName=" + d.version.versionName + "\n").getBytes(StandardCharsets.UTF_8));
			}
			return out.toByteArray();
		}
		if (uploads.containsKey(route)) return uploads.get(route);
		BufferedImage img = drawnImages.contains(route) ? draw(route, 480, 360) : null;
		Matcher m = RESIZED.matcher(route);
		if (img == null && m.matches()) {
			int w = Integer.parseInt(m.group(2)), h = Integer.parseInt(m.group(3));
			String base = m.group(1) + m.group(4);
			BufferedImage src = uploads.containsKey(base) ? ImageIO.read(new ByteArrayInputStream(uploads.get(base)))
					: drawnImages.contains(base) ? draw(base, 1, 1) : null;
			if (src != null && w > 0 && h > 0 && w <= 2000 && h <= 2000) {
				img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(src, 0, 0, w, h, null);
				g.dispose();
			}
		}
		if (img == null) return null;
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** A solid picture whose colour comes from the name. */
	private static BufferedImage draw(String name, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f)));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return img;
	}

	private String saveUpload(byte[] jpeg) {
		try {
			check(ImageIO.read(new ByteArrayInputStream(jpeg)) != null, "Invalid image");
		} catch (IOException e) {
			throw new Fail("Invalid image");
		}
		String uri = "upload/img" + id() + ".jpg";
		uploads.put(uri, jpeg);
		return uri;
	}

	// ---- rules shared by several endpoints ----

	private Reply login(User u, Map<String, String> p, String ip) {
		u.lastLoginDate = new SimpleDateFormat(SEC).format(new Date());
		u.lastLoginIp = ip;
		u.lastLoginPlatform = p.getOrDefault("loginPlatform", "android");
		Reply r = one(userVO(u, u.id)).msg("Login successful");
		r.sessionUser = u.id;
		return r;
	}

	private User newUser(String nickname) {
		String base = nickname == null || nickname.trim().isEmpty() ? "user" : nickname.trim(), nick = base;
		for (int i = 1; byNick(nick) != null; i++) nick = base + i;
		User u = new User();
		u.id = id();
		u.nickname = nick;
		u.registerDate = new SimpleDateFormat(SEC).format(new Date());
		d.users.add(u);
		return u;
	}

	private void useCode(String mobile, String type, String code) {
		check(code.equals(codes.get(mobile + "|" + type)), "Wrong or expired verification code");
		codes.remove(mobile + "|" + type);
	}

	private static String password(Map<String, String> p) {
		String pw = req(p, "password");
		check(pw.matches("[0-9a-fA-F]{32}"), "Invalid password");
		return pw.toLowerCase(Locale.ROOT);
	}

	private static String gender(String g) {
		check(g == null || g.matches("male|female"), "Invalid gender");
		return g;
	}

	private Msg newMsg(User poster, String typeId, String content) {
		Msg m = new Msg();
		m.id = id();
		m.posterId = poster.id;
		m.typeId = typeId;
		m.content = content;
		m.postedDate = now();
		d.messages.add(m);
		return m;
	}

	private void savePet(Pet pet, User owner, JsonObject in, byte[] avatar) {
		String nick = trim(str(in, "nickname"));
		JsonObject type = type(idOf(in, "type")), breed = byId(d.breeds, idOf(in, "breed"));
		double weight = dbl(str(in, "weight")), size = dbl(str(in, "size"));
		check(!nick.isEmpty(), "Please enter the pet's nickname");
		check(type != null && "pet".equals(str(type, "category")), "Please choose the pet type");
		check(breed != null && str(type, "name").equals(str(breed, "category")), "Please choose a breed of this pet type");
		check(weight >= 0 && size >= 0 && size == (int) size, "Invalid size or weight");
		if (avatar != null) pet.avatar = saveUpload(avatar);
		pet.nickname = nick;
		pet.typeId = str(type, "id");
		pet.breedId = str(breed, "id");
		pet.weight = weight;
		pet.size = (int) size;
		pet.birthday = str(in, "birthday");
		pet.adoptedDate = str(in, "adoptedDate");
		if (pet.id == null) {
			pet.id = id();
			pet.ownerId = owner.id;
			d.pets.add(pet);
		}
	}

	private Reply submitOrder(User me, JsonObject in) {
		JsonObject bo = in.get("baseorder") instanceof JsonObject ? in.getAsJsonObject("baseorder") : new JsonObject();
		JsonObject svc = byId(d.services, idOf(in, "psService"));
		check(svc != null, "Unknown service");
		String psId = idOf(in, "petShop"), start = str(bo, "startDate"), mobile = trim(str(bo, "mobile"));
		check(psId == null || psId.equals(str(svc, "psId")), "This pet shop does not offer that service");
		Pet pet = pet(idOf(in, "pet"));
		check(pet != null && pet.ownerId.equals(me.id), "Please choose one of your own pets");
		SimpleDateFormat f = new SimpleDateFormat(MS);
		f.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date date = start == null ? null : f.parse(start, pos);
		check(date != null && pos.getIndex() == start.length(), "Invalid arrival time");
		check(date.after(new Date()), "The arrival time has already passed");
		check(!mobile.isEmpty(), "A contact mobile number is required");
		Order o = new Order();
		o.id = id();
		o.baseId = id();
		o.userId = me.id;
		o.mobile = mobile;
		o.startDate = start;
		o.remarks = str(bo, "remarks");
		o.psServiceId = str(svc, "id");
		o.petId = pet.id;
		o.orderStatus = "submitted";
		o.submitDate = now();
		o.orderNumber = "SO" + o.submitDate.replaceAll("\\D", "").substring(0, 14) + o.baseId;
		d.orders.add(o);
		return one(orderVO(o, me.id)).msg("Order submitted");
	}

	/** Moves an order to state "to" when its state matches fromStates. */
	private Reply moveOrder(User me, Map<String, String> p, String to, String fromStates) {
		String id = req(p, "baseOrderId");
		Order o = first(d.orders, x -> x.baseId.equals(id));
		check(o != null, "Order does not exist");
		check(o.userId.equals(me.id) || me.admin, "You cannot change this order");
		check(o.orderStatus.matches(fromStates), "A " + o.orderStatus + " order cannot be " + to);
		if (to.equals("cancelled")) o.statusReason = req(p, "reason");
		if (to.equals("cancelled")) o.cancelDate = now();
		if (to.equals("completed")) o.endDate = now();
		o.orderStatus = to;
		return one(orderVO(o, me.id)).msg("Order " + to);
	}

	/** A page of shops, nearest first with their distance when the request has a valid point. */
	private Reply shops(List<JsonObject> shops, Map<String, String> p, String viewer) {
		String lat = opt(p, "latitude"), lng = opt(p, "longitude");
		double[] pt = lat == null || lng == null ? null : new double[]{dbl(lat), dbl(lng)};
		if (pt != null && (Math.abs(pt[0]) > 90 || Math.abs(pt[1]) > 180)) pt = null; // the app sends -200 for "unknown"
		final double[] at = pt;
		List<JsonObject> l = new ArrayList<>(shops);
		if (at != null) l.sort(Comparator.comparingDouble(s -> distance(s, at)));
		return page(l, p, s -> shopVO(s, at, viewer));
	}

	/** Great-circle distance in meters. */
	private static double distance(JsonObject shop, double[] pt) {
		double la1 = Math.toRadians(pt[0]), la2 = Math.toRadians(shop.get("latitude").getAsDouble());
		double dLo = Math.toRadians(shop.get("longitude").getAsDouble() - pt[1]);
		double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	// ---- views ----

	private JsonObject userVO(User u, String viewer) {
		int lv = 1 + u.point / 100;
		boolean self = u.id.equals(viewer);
		return obj("id", u.id, "nickname", u.nickname, "gender", u.gender, "birthday", u.birthday, "desc", u.desc,
				"avatar", image(u.id + "-avatar", u.avatar, u.id), "type", first(d.types, t -> "user".equals(str(t, "category"))
						&& (u.admin ? "admin" : "user").equals(str(t, "name"))), "level", obj("id", "" + lv, "name", "Lv." + lv),
				"point", u.point, "registerDate", u.registerDate, "lastLoginDate", u.lastLoginDate,
				"lastLoginPlatform", u.lastLoginPlatform, "mobile", self ? u.mobile : null, "lastLoginIp", self ? u.lastLoginIp : null,
				"messageCount", filter(d.messages, m -> m.posterId.equals(u.id)).size(),
				"followCount", filter(d.follows, f -> f[0].equals(u.id)).size(), "fansCount", filter(d.follows, f -> f[1].equals(u.id)).size(),
				"petCount", filter(d.pets, x -> x.ownerId.equals(u.id)).size(), "isFollowed", "" + (viewer != null && follows(viewer, u.id)));
	}

	private static JsonObject image(String id, String uri, String fkId) {
		return uri == null ? null : obj("id", id, "uri", uri, "fkId", fkId);
	}

	private JsonObject msgVO(Msg m, String viewer) {
		JsonArray images = new JsonArray();
		for (int i = 0; i < m.images.size(); i++) images.add(image(m.id + "-" + (i + 1), m.images.get(i), m.id));
		Msg fw = m.fwMsgId == null ? null : msg(m.fwMsgId);
		return obj("id", m.id, "content", m.content, "postedDate", m.postedDate, "poster", userVO(user(m.posterId), viewer),
				"type", type(m.typeId), "images", images, "likeCount", m.likes.size(), "collectCount", m.collects.size(),
				"commentCount", filter(d.comments, c -> c.msgId.equals(m.id)).size(),
				"forwardCount", filter(d.messages, x -> m.id.equals(x.fwMsgId)).size(),
				"liked", "" + m.likes.containsKey(viewer), "collected", "" + m.collects.contains(viewer),
				"fwMsgId", m.fwMsgId, "fwMsgVO", fw == null ? null : msgVO(fw, viewer));
	}

	private JsonObject commentVO(Comment c, String viewer, boolean withMessage) {
		return obj("id", c.id, "msgId", c.msgId, "content", c.content, "commentDate", c.commentDate,
				"commenter", userVO(user(c.commenterId), viewer),
				"commentOnUser", c.commentOnUserId == null ? null : userVO(user(c.commentOnUserId), viewer),
				"message", withMessage ? msgVO(msg(c.msgId), viewer) : null);
	}

	private JsonObject petVO(Pet p, String viewer) {
		return obj("id", p.id, "nickname", p.nickname, "type", type(p.typeId), "breed", byId(d.breeds, p.breedId),
				"size", p.size, "weight", p.weight, "adoptedDate", p.adoptedDate, "birthday", p.birthday,
				"avatar", image(p.id + "-avatar", p.avatar, p.id), "master", userVO(user(p.ownerId), viewer));
	}

	private JsonObject shopVO(JsonObject s, double[] pt, String viewer) {
		String id = str(s, "id");
		JsonObject o = s.deepCopy();
		User owner = user(str(o.remove("ownerId")));
		JsonArray sers = new JsonArray();
		for (JsonObject svc : d.services) {
			JsonObject t = type(str(svc, "serviceTypeId"));
			if (id.equals(str(svc, "psId")) && !sers.contains(t)) sers.add(t);
		}
		List<ShopComment> cs = filter(d.shopComments, c -> c.psId.equals(id));
		double sum = 0;
		for (ShopComment c : cs) sum += c.rating;
		return merge(o, obj("owner", owner == null ? null : userVO(owner, viewer), "petshopSers", sers, "commentCount", cs.size(),
				"avgRating", cs.isEmpty() ? 0 : Math.round(sum * 10 / cs.size()) / 10f,
				"distance", pt == null ? null : Math.round(distance(s, pt))));
	}

	private JsonObject shopCommentVO(ShopComment c, String viewer) {
		return obj("id", c.id, "petShopId", c.psId, "content", c.content, "rating", c.rating, "commentDate", c.commentDate,
				"user", userVO(user(c.userId), viewer));
	}

	private JsonObject orderVO(Order o, String viewer) {
		JsonObject svc = byId(d.services, o.psServiceId), shop = svc == null ? null : byId(d.shops, str(svc, "psId"));
		Pet pet = pet(o.petId);
		return obj("id", o.id, "baseorder", obj("id", o.baseId, "unid", o.userId, "mobile", o.mobile, "orderNumber", o.orderNumber,
						"orderStatus", o.orderStatus, "startDate", o.startDate, "remarks", o.remarks, "statusReason", o.statusReason,
						"submitDate", o.submitDate, "cancelDate", o.cancelDate, "endDate", o.endDate),
				"psService", svc, "pet", pet == null ? null : petVO(pet, viewer), "petShop", shop == null ? null : shopVO(shop, null, viewer));
	}

	// ---- lookups and helpers ----

	private User me(String viewer) {
		User u = user(viewer);
		if (u == null) throw new NoSession();
		return u;
	}

	private User user(String id) { return first(d.users, u -> u.id.equals(id)); }

	private User byMobile(String mobile) { return first(d.users, u -> mobile.equals(u.mobile)); }

	private User byNick(String nick) { return first(d.users, u -> nick.equalsIgnoreCase(u.nickname)); }

	private User knownUser(String id) {
		User u = user(id);
		check(u != null, "User does not exist");
		return u;
	}

	private Msg msg(String id) { return first(d.messages, m -> m.id.equals(id)); }

	private Msg knownMsg(String id) {
		Msg m = msg(id);
		check(m != null, "The message has been deleted");
		return m;
	}

	private Pet pet(String id) { return first(d.pets, x -> x.id.equals(id)); }

	private Pet knownPet(String id, User owner) {
		Pet pet = pet(id);
		check(pet != null, "Pet does not exist");
		check(pet.ownerId.equals(owner.id), "This is not your pet");
		return pet;
	}

	private String knownShop(String id) {
		check(byId(d.shops, id) != null, "Pet shop does not exist");
		return id;
	}

	private JsonObject type(String id) { return byId(d.types, id); }

	private boolean follows(String follower, String followed) {
		return first(d.follows, f -> f[0].equals(follower) && f[1].equals(followed)) != null;
	}

	private List<Msg> msgs(Predicate<Msg> f) { return newest(d.messages, f, m -> m.postedDate); }

	/** The items passing the filter, latest date first. */
	private static <T> List<T> newest(List<T> l, Predicate<T> f, Function<T, String> date) {
		List<T> r = filter(l, f);
		r.sort(Comparator.comparing(date).reversed());
		return r;
	}

	private static boolean before(String date, String start) { return start == null || date.compareTo(start) < 0; }

	private static JsonObject byId(List<JsonObject> l, String id) { return first(l, o -> o.get("id").getAsString().equals(id)); }

	private static <T> T first(List<T> l, Predicate<T> p) {
		for (T t : l) if (p.test(t)) return t;
		return null;
	}

	private static <T> List<T> filter(List<T> l, Predicate<T> p) { return l.stream().filter(p).collect(Collectors.toList()); }

	private static Reply one(JsonElement data) { return new Reply(data, data == null ? 0 : 1); }

	private static <T> Reply all(List<T> l, Function<T, JsonElement> view) { return page(l, 0, l.size(), view); }

	/** One page by the "index" (page number from 0) and "count" (page size) parameters. */
	private static <T> Reply page(List<T> l, Map<String, String> p, Function<T, JsonElement> view) {
		return page(l, num(p, "index", 0), num(p, "count", 20), view);
	}

	private static <T> Reply page(List<T> l, int index, int count, Function<T, JsonElement> view) {
		JsonArray a = new JsonArray();
		l.stream().skip((long) index * count).limit(count).forEach(x -> a.add(view.apply(x)));
		return new Reply(a, l.size());
	}

	/** A JSON object from name/value pairs; null values are left out. */
	private static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
		return o;
	}

	private static JsonObject merge(JsonObject o, JsonObject more) {
		for (Map.Entry<String, JsonElement> e : more.entrySet()) o.add(e.getKey(), e.getValue());
		return o;
	}

	private String id() { return String.valueOf(nextId++); }

	/** Now as "yyyyMMdd HH:mm:ss.SSS", always later than the stamp given before. */
	private String now() {
		lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
		return new SimpleDateFormat(MS).format(new Date(lastStamp));
	}

	private static void check(boolean ok, String failure) { if (!ok) throw new Fail(failure); }

	private static String opt(Map<String, String> p, String k) {
		String v = p.get(k);
		return v == null || v.trim().isEmpty() || v.equals("null") ? null : v;
	}

	private static String req(Map<String, String> p, String k) {
		String v = opt(p, k);
		check(v != null, "Missing parameter: " + k);
		return v;
	}

	private static int num(Map<String, String> p, String k, int def) {
		double n = opt(p, k) == null ? def : dbl(opt(p, k));
		check(n >= 0 && n == (int) n, "Invalid " + k);
		return (int) n;
	}

	private static double dbl(String s) {
		try {
			return s == null ? 0 : Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			throw new Fail("Invalid number: " + s);
		}
	}

	private static String trim(String s) { return s == null ? "" : s.trim(); }

	private static JsonObject json(Map<String, String> p, String k) {
		try {
			return JsonParser.parseString(req(p, k)).getAsJsonObject();
		} catch (JsonParseException | IllegalStateException e) {
			throw new Fail("Invalid " + k);
		}
	}

	private static String str(JsonElement e) { return e != null && e.isJsonPrimitive() ? e.getAsString() : null; }

	private static String str(JsonObject o, String k) { return o == null ? null : str(o.get(k)); }

	private static String idOf(JsonObject o, String k) {
		return o.get(k) instanceof JsonObject ? str(o.getAsJsonObject(k), "id") : null;
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
