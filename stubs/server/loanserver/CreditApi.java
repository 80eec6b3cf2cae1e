// Stand-in for the credit-bureau service the app calls (captcha, accounts, questions, identity code, report).
package loanserver;

import static loanserver.LoanServer.find;
import static loanserver.LoanServer.i;
import static loanserver.LoanServer.isIdCard;
import static loanserver.LoanServer.isPhone;
import static loanserver.LoanServer.now;
import static loanserver.LoanServer.obj;
import static loanserver.LoanServer.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import loanserver.LoanServer.Fail;
import loanserver.LoanServer.Req;

/**
 * Credit calls take a bare JSON object and answer one: status 1 (success) or 0 with errorMsg,
 * plus the fields of the app's bean (VerificationCode, Questions, Report). A credit account's
 * reportStatus: 0 nothing asked yet, 1 report ready, 2 answers were wrong, 3 answers accepted and
 * identity code sent (in progress).
 */
final class CreditApi {
	private static final String CAPTCHA_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private final LoanServer srv;
	private final JsonArray accounts, persons, banks;
	/** keyID -> captcha text; sTokenKey -> {loginName, answers} of one set of questions */
	private final Map<String, String> captchas = new HashMap<>();
	private final Map<String, JsonObject> questionSets = new HashMap<>();
	String lastCaptcha;

	CreditApi(LoanServer srv) {
		this.srv = srv;
		JsonObject c = srv.db.getAsJsonObject("credit");
		accounts = c.getAsJsonArray("accounts");
		persons = c.getAsJsonArray("persons");
		banks = c.getAsJsonArray("banks");
	}

	JsonObject handle(Req r) {
		JsonObject d = r.body;
		switch (r.seg.length == 2 && r.method.equals("POST") ? r.seg[1] : "") {
			case "verification-code": return captcha();
			case "login": return login(d);
			case "dynamic-code": return dynamicCode(d);
			case "register": return register(d);
			case "questions": return questions(d);
			case "answers": return answers(d);
			case "report-status": {
				JsonObject a = account(d);
				return a == null ? no("用户不存在") : obj("status", i(a, "reportStatus"));
			}
			case "identity-code": return identityCode(d);
			case "report": return report(d);
			default: throw new Fail(404, "没有这个接口");
		}
	}

	private static JsonObject ok() {
		return obj("status", 1);
	}

	private static JsonObject no(String message) {
		return obj("status", 0, "errorMsg", message);
	}

	private JsonObject account(JsonObject d) {
		return find(accounts, "loginName", s(d, "loginName"));
	}

	private JsonObject person(JsonObject account) {
		return find(persons, "identityCard", s(account, "identityCard").toUpperCase());
	}

	private String random(String chars, int n) {
		StringBuilder b = new StringBuilder();
		for (int k = 0; k < n; k++) {
			b.append(chars.charAt(srv.random.nextInt(chars.length())));
		}
		return b.toString();
	}

	// ---- captcha, login, registration ----

	private JsonObject captcha() {
		String text = random(CAPTCHA_CHARS, 4), key = random("0123456789abcdef", 16);
		captchas.put(key, text);
		lastCaptcha = text;
		System.out.println("[loanserver] captcha " + key + ": " + text);
		JsonObject o = ok();
		o.addProperty("imageContent", Base64.getEncoder().encodeToString(Pictures.captcha(text, srv.random)));
		o.addProperty("keyID", key);
		return o;
	}

	/** The typed captcha against the one drawn under keyID (case-insensitive); each is good for one check. */
	private boolean captchaOk(JsonObject d) {
		String text = captchas.remove(s(d, "keyID"));
		return text != null && text.equalsIgnoreCase(s(d, "verificationCode"));
	}

	private JsonObject login(JsonObject d) {
		if (!captchaOk(d)) {
			return no("验证码错误");
		}
		JsonObject a = account(d);
		return a != null && s(a, "password").equals(s(d, "password")) ? ok() : no("登录名或密码错误");
	}

	/** Checks the registration data so far and sends a code to the mobile. */
	private JsonObject dynamicCode(JsonObject d) {
		if (!captchaOk(d)) {
			return no("验证码错误");
		}
		String check = checkRegistration(d);
		if (check != null) {
			return no(check);
		}
		srv.send(srv.digits(6), "credit dynamic code to " + s(d, "mobile"), s(d, "loginName") + "/dynamic",
				s(d, "mobile") + "/dynamic");
		return ok();
	}

	private String checkRegistration(JsonObject d) {
		String id = s(d, "identityCard").toUpperCase(), name = s(d, "userName"), login = s(d, "loginName");
		if (name.isEmpty() || !isIdCard(id)) {
			return "请输入姓名和有效的证件号码";
		}
		JsonObject p = find(persons, "identityCard", id);
		if (p != null && !name.equals(s(p, "name"))) {
			return "姓名与证件号码不符";
		}
		if (login.length() < 6) {
			return "登录名至少为6位";
		}
		if (find(accounts, "loginName", login) != null) {
			return "该登录名已被注册";
		}
		return isPhone(s(d, "mobile")) ? null : "请输入有效的手机号";
	}

	private JsonObject register(JsonObject d) {
		String check = checkRegistration(d);
		if (check != null) {
			return no(check);
		}
		if (s(d, "password").length() < 6) {
			return no("密码长度至少为6位");
		}
		try {
			srv.useCode(s(d, "mobile") + "/dynamic", s(d, "dynamicCodeOfMobile"), "动态码错误");
		} catch (Fail f) {
			return no(f.getMessage());
		}
		String id = s(d, "identityCard").toUpperCase();
		accounts.add(obj("loginName", s(d, "loginName"), "password", s(d, "password"), "identityCard", id,
				"mobile", s(d, "mobile"), "reportStatus", 0));
		if (find(persons, "identityCard", id) == null) {
			persons.add(obj("name", s(d, "userName"), "identityCard", id, "mobile", s(d, "mobile"), "isWedding", 3,
					"cards", new JsonArray(), "loans", new JsonArray(), "guarantees", 0));
		}
		return ok();
	}

	// ---- questions and answers ----

	/** Questions drawn from the person's record; the right option's number is kept under sTokenKey. */
	private JsonObject questions(JsonObject d) {
		JsonObject a = account(d);
		if (a == null) {
			return no("用户不存在");
		}
		JsonObject p = person(a);
		List<String> titles = new ArrayList<>();
		List<List<String>> options = new ArrayList<>();
		List<String> rights = new ArrayList<>();
		String card = "", house = "";
		for (JsonElement e : p.getAsJsonArray("cards")) {
			card = card.isEmpty() ? s(e.getAsJsonObject(), "organizationOfIssueCard") : card;
		}
		for (JsonElement e : p.getAsJsonArray("loans")) {
			house = house.isEmpty() && i(e.getAsJsonObject(), "type") == 2 ? s(e.getAsJsonObject(), "organization") : house;
		}
		bankQuestion("以下哪家机构向您发放过信用卡？", card, p, titles, options, rights);
		bankQuestion("您的住房贷款是由哪家机构发放的？", house, p, titles, options, rights);
		String last4 = s(a, "mobile").substring(7);
		List<String> tails = new ArrayList<>();
		for (int k = 0; k < 4; k++) {
			tails.add(String.format("%04d", (Integer.parseInt(last4) + 1111 * k) % 10000));
		}
		Collections.sort(tails);
		titles.add("您登记的手机号码后四位是？");
		options.add(tails);
		rights.add(last4);
		int wedding = i(p, "isWedding");
		if (wedding >= 0 && wedding <= 2) {
			titles.add("您的婚姻状况是？");
			options.add(List.of("未婚", "已婚", "离婚", "丧偶"));
			rights.add(options.get(options.size() - 1).get(wedding));
		}
		String token = random("0123456789abcdef", 20);
		JsonArray list = new JsonArray(), answers = new JsonArray();
		for (int k = 0; k < titles.size(); k++) {
			JsonArray opts = new JsonArray();
			for (String option : options.get(k)) {
				opts.add(option);
			}
			answers.add(options.get(k).indexOf(rights.get(k)) + 1);
			list.add(obj("question", titles.get(k), "derivativecode", "Q" + (k + 1), "businesstype", "1",
					"questionno", String.valueOf(titles.size()), "kbanum", "KBA" + token.substring(0, 6) + k,
					"sTokenKey", token, "sApplicationOption", k + 1, "sAuthtype", 13, "answerresult", 0, "option", opts));
		}
		questionSets.put(token, obj("loginName", s(a, "loginName"), "answers", answers));
		JsonObject o = ok();
		o.add("persionCreditQuestion", list);
		return o;
	}

	/** Options: the right organisation (or "以上都不是" when there is none) among banks not in the record. */
	private void bankQuestion(String title, String right, JsonObject p, List<String> titles, List<List<String>> options,
			List<String> rights) {
		String record = p.toString();
		List<String> opts = new ArrayList<>();
		for (JsonElement b : banks) {
			if (opts.size() < (right.isEmpty() ? 3 : 2) && !record.contains(b.getAsString())) {
				opts.add(b.getAsString());
			}
		}
		if (!right.isEmpty()) {
			opts.add(right);
		}
		Collections.sort(opts);
		opts.add("以上都不是");
		titles.add(title);
		options.add(opts);
		rights.add(right.isEmpty() ? "以上都不是" : right);
	}

	/** All answers right: the identity code is sent to the account's mobile and the report is in progress. */
	private JsonObject answers(JsonObject d) {
		JsonArray given = d.has("persionCreditQuestion") ? d.getAsJsonArray("persionCreditQuestion") : new JsonArray();
		JsonObject set = given.size() == 0 ? null : questionSets.remove(s(given.get(0).getAsJsonObject(), "sTokenKey"));
		if (set == null) {
			return no("问题已失效，请重新获取");
		}
		JsonObject a = find(accounts, "loginName", s(set, "loginName"));
		if (!s(set, "loginName").equals(s(d, "loginName"))) {
			return no("登录名与问题不符");
		}
		JsonArray right = set.getAsJsonArray("answers");
		boolean all = given.size() == right.size();
		for (int k = 0; all && k < given.size(); k++) {
			all = i(given.get(k).getAsJsonObject(), "answerresult") == right.get(k).getAsInt();
		}
		if (!all) {
			a.addProperty("reportStatus", 2);
			return no("问题回答错误，请重新验证");
		}
		a.addProperty("reportStatus", 3);
		srv.send(random(CAPTCHA_CHARS, 6), "credit identity code to " + s(a, "mobile"), s(a, "loginName") + "/identity",
				s(a, "mobile") + "/identity");
		return ok();
	}

	// ---- identity code and report ----

	private JsonObject identityCode(JsonObject d) {
		if (!captchaOk(d)) {
			return no("验证码错误");
		}
		JsonObject a = account(d);
		if (a == null) {
			return no("用户不存在");
		}
		if (!s(a, "identityCard").equalsIgnoreCase(s(d, "identityCard"))) {
			return no("证件号码与注册信息不符");
		}
		int status = i(a, "reportStatus");
		if (status != 3 && status != 1) {
			return no("请先完成问题验证");
		}
		try {
			srv.useCode(s(a, "loginName") + "/identity", s(d, "identityCode"), "身份验证码错误");
		} catch (Fail f) {
			return no(f.getMessage());
		}
		a.addProperty("reportStatus", 1);
		a.addProperty("reportTime", now("yyyy.MM.dd HH:mm:ss"));
		a.addProperty("reportNumber", now("yyyyMMddHHmmss") + srv.digits(4));
		return ok();
	}

	/** The report, assembled from the person's record. */
	private JsonObject report(JsonObject d) {
		JsonObject a = account(d);
		if (a == null || i(a, "reportStatus") != 1) {
			return no("信用报告尚未生成");
		}
		JsonObject p = person(a);
		JsonObject o = ok();
		o.add("baseInfo", obj("queryTime", now("yyyy.MM.dd HH:mm:ss"), "name", s(p, "name"), "certificateType", "身份证",
				"certificateNumber", s(p, "identityCard"), "reportTime", s(a, "reportTime"),
				"reportNumber", s(a, "reportNumber"), "isWedding", i(p, "isWedding")));
		JsonArray cards = p.getAsJsonArray("cards"), digest = new JsonArray(), detail = new JsonArray();
		int[] loansOfType = new int[4];
		for (int type = 1; type <= 3; type++) {
			int count = 0, open = 0, overdue = 0, over90 = 0;
			JsonArray items = new JsonArray();
			for (JsonElement e : type == 1 ? cards : p.getAsJsonArray("loans")) {
				JsonObject x = e.getAsJsonObject();
				if (type > 1 && i(x, "type") != type) {
					continue;
				}
				count++;
				open += "结清".equals(s(x, "status")) || "销户".equals(s(x, "status")) ? 0 : 1;
				overdue += i(x, type == 1 ? "dueAmountFiveyear" : "overdue") > 0 ? 1 : 0;
				over90 += i(x, type == 1 ? "dueAmountNinetyday" : "over90") > 0 ? 1 : 0;
				JsonArray kv = new JsonArray();
				for (String k : x.keySet()) {
					kv.add(obj("key", k, "value", s(x, k)));
				}
				items.add(obj("desc", type == 1 ? s(x, "organizationOfIssueCard") + s(x, "typeOfCard") : s(x, "desc"),
						"persionCreditReportItem", kv));
			}
			loansOfType[type] = count;
			digest.add(obj("type", type, "accountNumber", count, "guaranteesnumber", type == 3 ? i(p, "guarantees") : 0,
					"notSettleNumber", open, "overdueNumber", overdue, "over90daysOverdueNumber", over90));
			detail.add(obj("type", type, "detail", items));
		}
		o.add("analysisData", obj("creditReportLoanDetail", "信用卡" + loansOfType[1] + "张，住房贷款" + loansOfType[2]
				+ "笔，其他贷款" + loansOfType[3] + "笔", "creditReportCard", cards.deepCopy()));
		o.add("messageDigest", digest);
		o.add("messageDetail", detail);
		return o;
	}
}
