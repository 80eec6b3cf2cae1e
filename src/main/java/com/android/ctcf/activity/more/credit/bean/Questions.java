/*
 * Holds a list of credit questions with the Status fields and turns that list into JSON. toJSON
 * writes one object per question, copying each field under its own name plus the option list as an
 * array, all under the key persionCreditQuestion.
 */
package com.android.ctcf.activity.more.credit.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Questions extends Status {
	public ArrayList<Question> persionCreditQuestion;

	public JSONObject toJSON() {
		// A null list yields an empty object rather than one with an empty array.
		if (persionCreditQuestion != null) {
			JSONObject obj = new JSONObject();
			JSONArray array = new JSONArray();
			try {
				for (Question question : persionCreditQuestion) {
					JSONObject questionJson = new JSONObject();
					JSONArray optionArray = new JSONArray();

					questionJson.put("question", question.question);
					questionJson.put("derivativecode", question.derivativecode);
					questionJson.put("businesstype", question.businesstype);
					questionJson.put("questionno", question.questionno);
					questionJson.put("kbanum", question.kbanum);
					questionJson.put("sTokenKey", question.sTokenKey);
					questionJson.put("sApplicationOption", question.sApplicationOption);
					questionJson.put("sAuthtype", question.sAuthtype);
					// org.json's put drops the key when the value is null, so null string fields
					// are left out.
					questionJson.put("answerresult", question.answerresult);

					// The option list must be non-null here, since the loop iterates it directly.
					for (String option : question.option) {
						optionArray.put(option);
					}
					questionJson.put("option", optionArray);
					array.put(questionJson);
				}
				obj.put("persionCreditQuestion", array);
			} catch (JSONException e) {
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
