// Stand-in for the app's backend: the loan API (accounts, users, applications, my loan, messages, content).
package loanserver;

import static loanserver.LoanServer.find;
import static loanserver.LoanServer.i;
import static loanserver.LoanServer.isIdCard;
import static loanserver.LoanServer.isPhone;
import static loanserver.LoanServer.now;
import static loanserver.LoanServer.obj;
import static loanserver.LoanServer.pick;
import static loanserver.LoanServer.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import loanserver.LoanServer.Fail;
import loanserver.LoanServer.Req;

/** The loan API's routes; each answer is the "data" value of the reply (null = none). */
final class LoanApi {
	private static final String TIME = "yyyy-MM-dd HH:mm:ss";
	private final LoanServer srv;
	private final JsonArray accounts, users, applications, accountings, messages;

	LoanApi(LoanServer srv) {
		this.srv = srv;
		accounts = srv.arr("accounts");
		users = srv.arr("users");
		applications = srv.arr("applications");
		accountings = srv.arr("accountings");
		messages = srv.arr("messages");
		// Image and page addresses in the seed are relative to this server.
		for (String list : new String[] {"banners", "products", "promotions", "news"}) {
			for (JsonElement e : srv.arr(list)) {
				JsonObject o = e.getAsJsonObject();
				for (String k : new String[] {"image", "url"}) {
					if (o.has(k)) {
						o.addProperty(k, srv.abs(s(o, k)));
					}
				}
				if ("5".equals(s(o, "key_type"))) {
					o.addProperty("key", srv.abs(s(o, "key")));
				}
			}
		}
		JsonObject v = srv.db.getAsJsonObject("version");
		v.addProperty("url", srv.abs(s(v, "url")));
	}

	JsonElement handle(Req r) {
		// content
		if (r.is("GET", "banners")) {
			return srv.arr("banners");
		}
		if (r.is("GET", "products")) {
			return srv.arr("products");
		}
		if (r.is("GET", "products/*")) {
			return item("products", r.seg[1]);
		}
		if (r.is("GET", "promotions")) {
			return srv.arr("promotions");
		}
		if (r.is("GET", "promotions/*")) {
			return item("promotions", r.seg[1]);
		}
		if (r.is("GET", "news")) {
			return srv.arr("news");
		}
		if (r.is("GET", "stores/*")) {
			return stores(r.seg[1]);
		}
		if (r.is("GET", "version")) {
			return srv.db.get("version");
		}
		if (r.is("GET", "users/manager")) {
			return account(tokenAccount(r)).get("manager");
		}
		// accounts
		if (r.is("POST", "sms")) {
			return sms(r.data);
		}
		if (r.is("GET", "accounts/login")) {
			return login(r);
		}
		if (r.is("DELETE", "accounts/login")) {
			srv.dropToken(r.token);
			return new JsonObject();
		}
		if (r.is("GET", "accounts")) {
			JsonObject a = find(accounts, "account", r.q("filter[telephone]"));
			return a == null ? null : accountOut(a, null);
		}
		if (r.is("POST", "accounts")) {
			return register(r.data);
		}
		if (r.is("POST", "third-accounts")) {
			return thirdLogin(r.data);
		}
		if (r.is("POST", "accounts/password")) {
			return resetPassword(r.data);
		}
		if (r.is("PATCH", "accounts/*")) {
			return updatePassword(r.seg[1], r.data);
		}
		if (r.is("PATCH", "accounts/*/gesture-pwd")) {
			account(r.seg[1]).addProperty("gesture_pwd", s(r.data, "gesture_pwd"));
			return new JsonObject();
		}
		// users
		if (r.is("GET", "users/*")) {
			return userOut(user(r.seg[1]));
		}
		if (r.is("PATCH", "users/*/contacts")) {
			return updateContacts(user(r.seg[1]), r.data);
		}
		if (r.is("PATCH", "users/*/telephone")) {
			return bindTelephone(user(r.seg[1]), r.data);
		}
		if (r.is("POST", "users-contract-binding")) {
			return bindIdentity(r.data);
		}
		if (r.is("POST", "users-credit-evaluation")) {
			return thirdAuth(r.data);
		}
		// loans
		if (r.is("POST", "applications")) {
			return apply(r.data);
		}
		if (r.is("POST", "myloan")) {
			return myLoan(r.data);
		}
		// messages and feedback
		if (r.is("GET", "messages")) {
			return messageList(tokenAccount(r));
		}
		if (r.is("GET", "messages/count")) {
			int n = 0;
			for (JsonObject m : messagesOf(tokenAccount(r))) {
				n += i(m, "is_read") == 0 ? 1 : 0;
			}
			return obj("count", n);
		}
		if (r.is("PATCH", "messages/*")) {
			message(tokenAccount(r), r.seg[1]).addProperty("is_read", 1);
			return new JsonObject();
		}
		if (r.is("DELETE", "messages/*")) {
			messages.remove(message(tokenAccount(r), r.seg[1]));
			return new JsonObject();
		}
		if (r.is("DELETE", "messages")) {
			final String id = tokenAccount(r);
			messages.asList().removeIf(new Predicate<JsonElement>() {
				@Override
				public boolean test(JsonElement m) {
					return id.equals(s(m.getAsJsonObject(), "account_id"));
				}
			});
			return new JsonObject();
		}
		if (r.is("POST", "feedback")) {
			return feedback(r.data);
		}
		throw new Fail(404, "没有这个接口：" + r.method + " " + String.join("/", r.seg));
	}

	// ---- content ----

	private JsonObject item(String list, String id) {
		JsonObject o = find(srv.arr(list), "id", id);
		if (o == null) {
			throw new Fail(404, "没有找到该内容");
		}
		return o;
	}

	private JsonArray stores(String cityId) {
		JsonObject byCity = srv.db.getAsJsonObject("stores");
		return byCity.has(cityId) ? byCity.getAsJsonArray(cityId) : new JsonArray();
	}

	/** The page a news entry's url opens. */
	String newsPage(String id) {
		JsonObject n = item("news", id);
		return "<html><head><meta charset=\"utf-8\"><title>" + s(n, "title") + "</title></head><body><h3>"
				+ s(n, "title") + "</h3><p>" + s(n, "date_created") + "</p><p>" + s(n, "content") + "</p></body></html>";
	}

	// ---- accounts ----

	/** Sends a code of a type ("01" register, "02" password or phone, "03" identity bind) to a phone. */
	private JsonObject sms(JsonObject d) {
		String phone = s(d, "telephone"), type = s(d, "sms_type");
		if (!isPhone(phone) || !type.matches("0[1-3]")) {
			throw new Fail(400, "请填写有效的手机号码");
		}
		srv.send(srv.digits(6), "code " + type + " to " + phone, phone + "/" + type);
		return new JsonObject();
	}

	private JsonObject login(Req r) {
		String name = r.q("filter[account]"), pwd = r.q("filter[id_code]");
		if (name.isEmpty() || pwd.isEmpty()) {
			throw new Fail(400, "请输入账号和密码");
		}
		JsonObject a = find(accounts, "account", name);
		if (a == null || !pwd.equals(s(a, "id_code"))) {
			throw new Fail(401, "账号或密码错误");
		}
		return accountOut(a, srv.newToken(s(a, "id")));
	}

	private JsonObject register(JsonObject d) {
		String phone = s(d, "account"), pwd = s(d, "id_code");
		if (!isPhone(phone)) {
			throw new Fail(400, "请填写有效的手机号码");
		}
		if (find(accounts, "account", phone) != null) {
			throw new Fail(409, "该号码已注册");
		}
		if (pwd.length() < 6) {
			throw new Fail(400, "密码长度至少6位");
		}
		srv.useCode(phone + "/01", s(d, "t_code"), "短信验证码错误");
		return accountOut(newAccount(phone, pwd, phone, phone), null);
	}

	private JsonObject newAccount(String account, String pwd, String nick, String phone) {
		JsonObject u = obj("id", srv.nextId(), "telephone", phone, "name", "", "id_card_no", "", "id_card_type", "1",
				"backup_person_name", "", "backup_person_telephone", "", "credits", new JsonArray());
		users.add(u);
		JsonObject a = obj("id", srv.nextId(), "user_id", s(u, "id"), "account", account, "id_code", pwd, "nick_name", nick);
		accounts.add(a);
		addMessage(s(a, "id"), "注册成功", "欢迎注册，您可以在线申请贷款并查看进度。", "系统消息");
		return a;
	}

	private JsonObject thirdLogin(JsonObject d) {
		String id = s(d, "third_party_id"), type = s(d, "third_party_type"), nick = s(d, "nick_name");
		if (id.isEmpty() || type.isEmpty()) {
			throw new Fail(400, "第三方账号信息不完整");
		}
		JsonObject a = null;
		for (JsonElement e : accounts) {
			JsonObject o = e.getAsJsonObject();
			a = id.equals(s(o, "third_party_id")) && type.equals(s(o, "third_party_type")) ? o : a;
		}
		if (a == null) {
			a = newAccount(nick, "", nick, "");
			a.addProperty("third_party_id", id);
			a.addProperty("third_party_type", type);
		}
		return accountOut(a, srv.newToken(s(a, "id")));
	}

	private JsonObject resetPassword(JsonObject d) {
		String phone = s(d, "telephone"), pwd = s(d, "new_id_code");
		JsonObject a = find(accounts, "account", phone);
		if (a == null) {
			throw new Fail(404, "未查询到手机关联账户");
		}
		if (pwd.length() < 6) {
			throw new Fail(400, "请输入6位以上密码");
		}
		srv.useCode(phone + "/02", s(d, "t_code"), "短信验证码错误");
		a.addProperty("id_code", pwd);
		return accountOut(a, null);
	}

	private JsonObject updatePassword(String id, JsonObject d) {
		JsonObject a = account(id);
		if (!s(a, "id_code").equals(s(d, "id_code")) || s(a, "id_code").isEmpty()) {
			throw new Fail(400, "原密码错误");
		}
		if (s(d, "new_id_code").isEmpty()) {
			throw new Fail(400, "请输入新密码");
		}
		a.addProperty("id_code", s(d, "new_id_code"));
		return accountOut(a, null);
	}

	private JsonObject account(String id) {
		JsonObject a = find(accounts, "id", id);
		if (a == null) {
			throw new Fail(404, "账户不存在");
		}
		return a;
	}

	private JsonObject accountOut(JsonObject a, String token) {
		JsonObject o = pick(a, "id", "user_id", "account", "nick_name", "third_party_id", "third_party_type");
		if (token != null) {
			o.addProperty("ssoToken", token);
		}
		o.add("user_info", userOut(user(s(a, "user_id"))));
		return o;
	}

	// ---- users ----

	private JsonObject user(String id) {
		JsonObject u = find(users, "id", id);
		if (u == null) {
			throw new Fail(404, "用户不存在");
		}
		return u;
	}

	/** UserInfo with credit_result, the profile's completeness in percent, worked out from its fields. */
	private JsonObject userOut(JsonObject u) {
		JsonObject o = u.deepCopy();
		int r = 20 + (s(u, "telephone").isEmpty() ? 0 : 20)
				+ (s(u, "name").isEmpty() || s(u, "id_card_no").isEmpty() ? 0 : 30)
				+ (s(u, "backup_person_name").isEmpty() || s(u, "backup_person_telephone").isEmpty() ? 0 : 10)
				+ 10 * u.getAsJsonArray("credits").size();
		o.addProperty("credit_result", String.valueOf(Math.min(r, 100)));
		return o;
	}

	private JsonObject updateContacts(JsonObject u, JsonObject d) {
		String backup = s(d, "backup_person_telephone"), no = s(d, "id_card_no"), phone = s(d, "telephone");
		if (!backup.isEmpty() && !isPhone(backup)) {
			throw new Fail(400, "紧急联系人手机号码无效");
		}
		if (!no.isEmpty() && !isIdCard(no)) {
			throw new Fail(400, "证件号码无效");
		}
		boolean bound = !s(u, "id_card_no").isEmpty();
		if (bound && !no.isEmpty() && !no.equalsIgnoreCase(s(u, "id_card_no"))) {
			throw new Fail(400, "证件信息已绑定，不能修改");
		}
		if (!bound && !no.isEmpty()) {
			checkIdFree(u, no);
			u.addProperty("id_card_no", no);
			u.addProperty("id_card_type", s(d, "id_card_type").isEmpty() ? "1" : s(d, "id_card_type"));
			u.addProperty("name", s(d, "name"));
		}
		if (s(u, "telephone").isEmpty() && isPhone(phone)) {
			u.addProperty("telephone", phone);
		}
		for (String k : new String[] {"backup_person_name", "backup_person_telephone"}) {
			if (d.has(k)) {
				u.addProperty(k, s(d, k));
			}
		}
		return userOut(u);
	}

	private void checkIdFree(JsonObject u, String no) {
		for (JsonElement e : users) {
			if (e != u && no.equalsIgnoreCase(s(e.getAsJsonObject(), "id_card_no"))) {
				throw new Fail(400, "该证件已被其他账户绑定");
			}
		}
	}

	private JsonObject bindTelephone(JsonObject u, JsonObject d) {
		String phone = s(d, "telephone");
		if (!isPhone(phone)) {
			throw new Fail(400, "请输入有效的手机号码");
		}
		srv.useCode(phone + "/02", s(d, "t_code"), "短信验证码错误");
		u.addProperty("telephone", phone);
		return userOut(u);
	}

	/** Binds a name and ID card to the user and answers the loans found under them (LoanNumbers). */
	private JsonObject bindIdentity(JsonObject d) {
		JsonObject u = user(s(d, "user_id"));
		String name = s(d, "name"), no = s(d, "id_card_no"), phone = s(d, "telephone");
		if (name.isEmpty() || !isIdCard(no)) {
			throw new Fail(400, "请填写姓名和有效的证件号码");
		}
		if (!isPhone(phone)) {
			throw new Fail(400, "请输入正确的手机号码");
		}
		if (!s(u, "id_card_no").isEmpty() && !no.equalsIgnoreCase(s(u, "id_card_no"))) {
			throw new Fail(400, "该账户已绑定其他证件");
		}
		checkIdFree(u, no);
		if (d.has("t_code")) {
			srv.useCode(phone + "/03", s(d, "t_code"), "短信验证码错误");
		}
		u.addProperty("name", name);
		u.addProperty("id_card_no", no);
		u.addProperty("id_card_type", s(d, "id_card_type").isEmpty() ? "1" : s(d, "id_card_type"));
		u.addProperty("telephone", phone);
		JsonArray contracts = new JsonArray(), apps = new JsonArray();
		for (JsonElement e : accountings) {
			if (no.equalsIgnoreCase(s(e.getAsJsonObject(), "id_card_no")) && name.equals(s(e.getAsJsonObject(), "name"))) {
				contracts.add(s(e.getAsJsonObject(), "contract_no"));
			}
		}
		for (JsonElement e : applications) {
			if (phone.equals(s(e.getAsJsonObject(), "telephone"))) {
				apps.add(s(e.getAsJsonObject(), "id"));
			}
		}
		return obj("contract_nos", contracts, "application_ids", apps);
	}

	private JsonObject thirdAuth(JsonObject d) {
		JsonObject u = user(s(d, "user_id"));
		final int type = i(d, "authentication_type");
		if (type == 0 || s(d, "authentication_id").isEmpty()) {
			throw new Fail(400, "认证信息不完整");
		}
		JsonArray credits = u.getAsJsonArray("credits");
		credits.asList().removeIf(new Predicate<JsonElement>() {
			@Override
			public boolean test(JsonElement c) {
				return i(c.getAsJsonObject(), "type") == type;
			}
		});
		credits.add(obj("type", type, "authentication_id", s(d, "authentication_id"),
				"authentication_name", s(d, "authentication_name")));
		return new JsonObject();
	}

	// ---- loans ----

	private JsonObject apply(JsonObject d) {
		String phone = s(d, "telephone"), name = s(d, "name");
		int amount = i(d, "expected_loan_amount"), months = i(d, "expected_loan_phase");
		if (name.isEmpty() || !isPhone(phone) || amount <= 0 || months <= 0 || s(d, "city").isEmpty()) {
			throw new Fail(400, "申请信息不完整");
		}
		if (find(applications, "telephone", phone) != null) {
			throw new Fail(409, "该手机已有贷款申请，请在我的贷款里面查看");
		}
		String userId = s(d, "user_id");
		JsonObject owner = userId.isEmpty() ? find(accounts, "account", phone) : find(accounts, "user_id", userId);
		if (!userId.isEmpty() && owner == null) {
			throw new Fail(400, "用户不存在");
		}
		if (userId.isEmpty() && !s(d, "t_code").isEmpty()) {
			// Not logged in and the registration part was filled in: register the phone as well.
			if (owner != null) {
				throw new Fail(400, "该号码已注册，请先登录");
			}
			if (s(d, "id_code").length() < 6) {
				throw new Fail(400, "密码长度至少6位");
			}
			srv.useCode(phone + "/01", s(d, "t_code"), "短信验证码错误");
			owner = newAccount(phone, s(d, "id_code"), phone, phone);
		}
		JsonObject product = find(srv.arr("products"), "id", s(d, "product_sku"));
		JsonObject a = pick(d, "telephone", "name", "gender", "expected_loan_amount", "expected_loan_phase",
				"product_sku", "city", "invitation_code");
		a.addProperty("id", srv.nextId());
		a.addProperty("user_id", owner == null ? "" : s(owner, "user_id"));
		a.addProperty("product_name", product == null ? "个人贷款" : s(product, "name"));
		a.addProperty("small", product != null && product.has("small") && product.get("small").getAsBoolean());
		a.addProperty("loan_amount", String.valueOf(amount * 10000));
		a.addProperty("loan_phase", String.valueOf(months));
		a.addProperty("flow_date", now(TIME));
		a.addProperty("flow_state", "1");
		a.addProperty("flow_step", "0");
		applications.add(a);
		if (owner != null) {
			addMessage(s(owner, "id"), "贷款申请已提交", "您申请的" + s(a, "product_name") + " " + s(a, "loan_amount")
					+ "元/" + months + "个月已提交，我们会尽快与您联系。", "贷款消息");
		}
		return new JsonObject();
	}

	/** The contract found under the ID card and name, else the application of the phone, else null. */
	private JsonObject myLoan(JsonObject d) {
		String phone = s(d, "telephone"), no = s(d, "id_card_no"), name = s(d, "name");
		if (phone.isEmpty() && (no.isEmpty() || name.isEmpty())) {
			throw new Fail(400, "查询信息不完整");
		}
		for (JsonElement e : accountings) {
			JsonObject c = e.getAsJsonObject();
			if (!no.isEmpty() && no.equalsIgnoreCase(s(c, "id_card_no")) && name.equals(s(c, "name"))) {
				JsonObject o = c.deepCopy();
				o.remove("id_card_no");
				o.addProperty("repay_day", nextDay(i(c, "repay_day_of_month")));
				return obj("type", "accountings", "accounting", o);
			}
		}
		JsonObject app = null;
		for (JsonElement e : applications) {
			app = phone.equals(s(e.getAsJsonObject(), "telephone")) ? e.getAsJsonObject() : app;
		}
		if (app == null) {
			return null;
		}
		JsonObject loan = pick(app, "id", "product_name", "loan_amount", "loan_phase", "flow_date", "flow_state",
				"flow_step", "refuse_reason");
		return "true".equals(s(app, "small")) ? obj("type", "small-applications", "small_application", loan)
				: obj("type", "applications", "application", loan);
	}

	/** The next date (today or later) falling on that day of the month, as yyyy-MM-dd. */
	private static String nextDay(int dayOfMonth) {
		LocalDate today = LocalDate.now(), d = today.withDayOfMonth(Math.min(Math.max(dayOfMonth, 1), today.lengthOfMonth()));
		if (d.isBefore(today)) {
			LocalDate next = today.plusMonths(1);
			d = next.withDayOfMonth(Math.min(dayOfMonth, next.lengthOfMonth()));
		}
		return d.toString();
	}

	// ---- messages and feedback ----

	private String tokenAccount(Req r) {
		String id = srv.accountOfToken(r.token);
		if (id == null) {
			throw new Fail(401, "请先登录");
		}
		return id;
	}

	private List<JsonObject> messagesOf(String accountId) {
		List<JsonObject> mine = new ArrayList<>();
		for (JsonElement e : messages) {
			if (accountId.equals(s(e.getAsJsonObject(), "account_id"))) {
				mine.add(e.getAsJsonObject());
			}
		}
		return mine;
	}

	private JsonArray messageList(String accountId) {
		JsonArray list = new JsonArray();
		for (JsonObject m : messagesOf(accountId)) {
			list.add(pick(m, "id", "about", "text", "date_created", "is_read", "message_type"));
		}
		list.asList().sort(new Comparator<JsonElement>() {
			@Override
			public int compare(JsonElement a, JsonElement b) {
				return s(b.getAsJsonObject(), "date_created").compareTo(s(a.getAsJsonObject(), "date_created"));
			}
		});
		return list;
	}

	private JsonObject message(String accountId, String id) {
		for (JsonObject m : messagesOf(accountId)) {
			if (id.equals(s(m, "id"))) {
				return m;
			}
		}
		throw new Fail(404, "消息不存在");
	}

	private void addMessage(String accountId, String about, String text, String type) {
		messages.add(obj("id", srv.nextId(), "account_id", accountId, "about", about, "text", text,
				"date_created", now(TIME), "is_read", 0, "message_type", type));
	}

	private JsonObject feedback(JsonObject d) {
		String content = s(d, "content");
		if (content.length() < 10 || content.length() > 100) {
			throw new Fail(400, "请输入10-100个字！");
		}
		srv.arr("feedback").add(obj("content", content, "user_id", s(d, "userId"), "date_created", now(TIME)));
		return new JsonObject();
	}
}
