package com.android.ctcf.activity.more.credit.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Questions extends Status {
	public ArrayList<Question> persionCreditQuestion;

	/**
	 * A null list yields an empty object; otherwise one array entry per question goes under the
	 * persionCreditQuestion key.
	 */
	public JSONObject toJSON() {
		if (persionCreditQuestion != null) {
			JSONObject obj = new JSONObject();
			JSONArray array = new JSONArray();
			try {
				for (Question question : persionCreditQuestion) {
					JSONObject t = new JSONObject();
					JSONArray arrt = new JSONArray();

					t.put("question", question.question);
					t.put("derivativecode", question.derivativecode);
					t.put("businesstype", question.businesstype);
					t.put("questionno", question.questionno);
					t.put("kbanum", question.kbanum);
					t.put("sTokenKey", question.sTokenKey);
					t.put("sApplicationOption", question.sApplicationOption);
					t.put("sAuthtype", question.sAuthtype);
					t.put("answerresult", question.answerresult);

					// A question whose option list is null throws NullPointerException, which the
					// JSONException catch does not handle.
					for (String option : question.option) {
						arrt.put(option);
					}
					t.put("option", arrt);
					array.put(t);
				}
				obj.put("persionCreditQuestion", array);
			} catch (JSONException e) {
				// A failure inside the loop skips the final put, so the returned object lacks the
				// persionCreditQuestion key.
				e.printStackTrace();
			}
			return obj;
		} else {
			return new JSONObject();
		}
	}

	public class Question {
		public String question;// 问题描述
		public String derivativecode;// 问题编码
		public String businesstype;// 1.大额上交易问题及小额非大额3.大额下期交易问题4.大额历史交易
		public String questionno;// 问题数量 2-4
		public String kbanum;// kba认证回传的键值
		public String sTokenKey;// KBA认证服务器发回UPG策略服务器的唯一流水号
		public int sApplicationOption;// KBA认证服务器返回的当前问题所在的题位号,采用AcceptKbaWithOption调用方式,此参数此字段为必须
		public int sAuthtype;// 0:银行卡/存折,11：ATM副卡/非首次登录的财富密码或卡号密码，3：身份证，12：身份证+口令，13：信用
		public int answerresult;// = 1;正确答案//= 0 错误答案
		public ArrayList<String> option;
	}
}
