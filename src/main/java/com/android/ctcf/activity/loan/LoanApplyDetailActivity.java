/*
 * Collects the applicant's name, phone, gender and city for the amount and term passed in, plus
 * optional registration fields for users who are not logged in, and submits them as one JSON
 * request. onClick routes every button. City picking goes through CityActivity and returns in
 * onActivityResult, the registration toggle sets needReg, and the submit button validates fields
 * before subApply sends the request. On success, LoanApplySuccesActivity opens and this screen
 * closes. A 409 reply leads, after a confirm dialog and a login if needed, to the loan menu of
 * MainActivity. The SMS countdown is carried between instances through SmsSendListener's static
 * methods.
 */
package com.android.ctcf.activity.loan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.ctcf.MyApplication;
import com.android.ctcf.R;
import com.android.ctcf.activity.CityActivity;
import com.android.ctcf.activity.MainActivity;
import com.android.ctcf.activity.base.BaseActivity;
import com.android.ctcf.dialog.DialogUtils;
import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanRequest;
import com.android.ctcf.util.SmsSendListener;
import com.android.ctcf.util.Util;
import com.android.ctcf.view.MyActionBar;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: LoanApplyDetailActivity 
 * @Description: 申请贷款详情
 */
public class LoanApplyDetailActivity extends BaseActivity implements View.OnClickListener {


    public static final String PRODUCT_ID="productId";
    public static final String APPLY_MONEY="applyMoney";
    public static final String APPLY_MONTH="applyMonth";
    /**
     * Request codes: TO_MY_LOAN comes back from the login started on a 409 reply and TO_CITY from
     * CityActivity. onActivityResult handles both, but only on RESULT_OK.
     */
    public static final int TO_MY_LOAN = 1;
    public static final int TO_LOGIN = 2;
    public static final int TO_CITY = 3;

    private EditText name;
    private EditText phone;
    private EditText smsCode;
    private EditText password;
    private Button subBtn;
    private TextView address;
    private RadioButton male;
    private RadioButton female;
    private EditText inviteCode;
    private ScrollView scrollview;
    private RelativeLayout hidReg;
    private LinearLayout regContent;
    private CheckBox regProtocol;
    private TextView regProtocal;
    private ImageView showPassword;
    private ImageView showAddress;
    private int applyAmount;
    private int applyMonth;
    private String productId;
    private TextView getSmsCodeBtn;
    private Activity context;
    private ImageView regIcon;

    private SmsSendListener smsSendListener;
    /**
     * Set to 1 when the registration section is opened with the toggle and to 0 when it is closed.
     * Submit validation asks for the SMS code, password and agreement only when it is 1.
     */
    private int needReg = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loan_apply_detail);
        // Kept so the anonymous listeners below can start activities and dialogs from this
        // instance.
        this.context = this;
        initExtra();
        initView();
        initListener();

    }
    
    private void initView() {
    	setActionBarTitle("贷款申请");
     	name = (EditText) findViewById(R.id.apply_detail_name);
     	phone = (EditText) findViewById(R.id.apply_detail_phone);
     	TelephonyManager tm = (TelephonyManager)getSystemService(Activity.TELEPHONY_SERVICE);
        // Pre-fills the device's own line number with any "+86" removed; an unknown number leaves
        // the field empty.
        phone.setText(tm.getLine1Number() == null ? "" : tm.getLine1Number().replace("+86", ""));
     	smsCode = (EditText) findViewById(R.id.apply_detail_sms_code);
     	password = (EditText) findViewById(R.id.apply_detail_password);
     	inviteCode = (EditText) findViewById(R.id.apply_detail_invite_code);
     	hidReg = (RelativeLayout) findViewById(R.id.apply_detail_hid_reg);
        showAddress= (ImageView) findViewById(R.id.apply_detail_address_icon);
     	showPassword= (ImageView) findViewById(R.id.apply_detail_show_password);
     	getSmsCodeBtn = (TextView) findViewById(R.id.apply_detail_sms_btn);
        // If SmsSendListener reports remaining countdown time, the SMS button shows it again.
        // onDestroy is where this screen hands over that remaining time.
        if(SmsSendListener.hasRemainTime()){
            SmsSendListener.showCount(SmsSendListener.getRemainTime(),getSmsCodeBtn);
        }
     	subBtn = (Button) findViewById(R.id.apply_detail_sub_btn);
     	male = (RadioButton) findViewById(R.id.apply_detail_male);
        female = (RadioButton) findViewById(R.id.apply_detail_female);
     	regProtocol = (CheckBox) findViewById(R.id.apply_detail_reg_checkbox);
     	regContent = (LinearLayout) findViewById(R.id.apply_detail_reg_content);
     	address= (TextView) findViewById(R.id.apply_detail_address);
        regIcon = (ImageView) findViewById(R.id.apply_detail_reg_icon);
        // A logged-in user needs no registration, so the section starts collapsed with the down
        // arrow.
        if (MyApplication.isLogin(this)){
            regContent.setVisibility(View.GONE);
            regIcon.setImageResource(R.drawable.to_bottom);
        }
     	regProtocal = (TextView) findViewById(R.id.apply_detail_reg_protocal);

        SpannableStringBuilder builder =new SpannableStringBuilder("我已阅读并同意《示例贷注册协议》");
        ForegroundColorSpan blueSpan =new ForegroundColorSpan(Color.BLUE);
        // Colours characters 8 to 14, the agreement title between the brackets, blue. The end
        // index 15 is exclusive, which leaves both brackets in the default colour.
        builder.setSpan(blueSpan, 8, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
    	regProtocal.setText(builder);

     	// Agreement text, shown by tapping the agreement line and hidden again by Back.
     	scrollview = (ScrollView) findViewById(R.id.register_agreement);

    }

    private void initListener() {
    	// For a logged-in user, the toggle's parent row is hidden and no click handler is set, so
    	// needReg cannot become 1.
    	if(MyApplication.isLogin(this)) {
    		((View)hidReg.getParent()).setVisibility(View.GONE);
    	} else {
            hidReg.setOnClickListener(this);
    	}
        showAddress.setOnClickListener(this);
        address.setOnClickListener(this);
        subBtn.setOnClickListener(this);
        getSmsCodeBtn.setOnClickListener(this);
        regProtocal.setOnClickListener(this);
        // ACTION_DOWN on the eye icon unmasks the password and ACTION_UP masks it again; returning
        // false leaves the event unconsumed.
        showPassword.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        break;
                    case MotionEvent.ACTION_UP:
                        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        break;
                    default:
                        break;
                }

                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on every resume, so after logging in elsewhere the login menu and the
        // toggle's click handler are removed.
        if(!MyApplication.isLogin(context)) {
            setActionBarMenu("登录", new MyActionBar.OnActionBarMenuClickListener() {
                @Override
                public void onClick(View v) {
                    MyApplication.checkLogin(context);
                }
            });
        } else {
            hidReg.setOnClickListener(null);
            removeActionBarMenu();

        }
    }

    private void initExtra() {
        Intent intent = getIntent();
        // LoanApplyActivity sends APPLY_MONEY as a count of ten-thousand units; 10000 and 12 apply
        // only when the extras are absent.
        applyAmount = intent.getIntExtra(APPLY_MONEY,10000);
        applyMonth = intent.getIntExtra(APPLY_MONTH, 12);
        productId = intent.getStringExtra(PRODUCT_ID);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            // Both the city text and its icon open the city picker; the chosen name comes back
            // through onActivityResult with TO_CITY.
            case R.id.apply_detail_address_icon:
            case R.id.apply_detail_address:
                Intent cityIntent = new Intent(this,CityActivity.class);
                startActivityForResult(cityIntent,TO_CITY);
                break;
        	// Toggles the registration fields, and needReg, the arrow icon and the submit label
        	// follow the new visibility.
        	case R.id.apply_detail_hid_reg:
        		if(regContent.getVisibility() == View.GONE) {
        			regContent.setVisibility(View.VISIBLE);
                    regIcon.setImageResource(R.drawable.to_up);
        			subBtn.setText("提交申请并注册");
                    needReg = 1;
        		} else {
        			regContent.setVisibility(View.GONE);
                    regIcon.setImageResource(R.drawable.to_bottom);
        			subBtn.setText("提交申请");
                    needReg = 0;
        		}
        		break;
        	case R.id.apply_detail_sms_btn:
                // A new SmsSendListener is built on every tap and kept in the field that onDestroy
                // reads. The code is requested only after the phone passes the same checks as
                // submit.
                smsSendListener = new SmsSendListener(this,"01");
        		String phoneStr = phone.getText().toString().trim();
        		if(phoneStr.length() == 0) {
        			showToast("请填写手机号码");
        		} else if(!Util.isPhoneNumber(phoneStr)) {
        			showToast("请填写有效的手机号码");
        		} else {
        			smsSendListener.setTelephone(phoneStr);
        			smsSendListener.onClick(v);
        		}
        		break;
        	case R.id.apply_detail_sub_btn:
                // Checks run in order: name, phone, phone format, city, then the registration
                // fields when needReg is 1. The first failure shows a toast, and break leaves the
                // switch without submitting.
                if(TextUtils.isEmpty(name.getText().toString().trim())) {
                    showToast("请输入贷款人姓名");
                }else {
                    String phoneContent = phone.getText().toString().trim();
                    if(phoneContent.length() == 0) {
                        showToast("请填写手机号码");
                        break;
                    } else if(!Util.isPhoneNumber(phoneContent)) {
                        showToast("请填写有效的手机号码");
                        break;
                    }

                    if(TextUtils.isEmpty(address.getText().toString().trim())) {
                        showToast("请选择所在城市");
                        break;
                    }
                    if(needReg == 1) {
                        String identifyCode = smsCode.getText().toString().trim();
                        if(identifyCode.length() == 0) {
                            showToast("请填写短信验证码");
                            break;
                        }
                        String passwordStr = password.getText().toString().trim();
                        if(passwordStr.length() == 0) {
                            showToast("请填写登录密码");
                            break;
                        }
                        if(!regProtocol.isChecked()){
                            showToast("请先阅读示例贷注册协议");
                            break;
                        }
                    }
                    subApply();
                }
        		break;
        	case R.id.apply_detail_reg_protocal:
        		scrollview.setVisibility(View.VISIBLE);
        		break;
        }
    }

    /**
     * Builds {"data": {...}} with amount and term as strings. A logged-in user is identified by
     * user_id. Otherwise the SMS code, invite code and password go out as t_code, invitation_code
     * and id_code whether or not the section was opened, so they may be empty.
     */
    private void subApply() {
        JSONObject obj = new JSONObject();
        try {
            JSONObject param = new JSONObject();
            param.put("type","applications");
            param.put("telephone",phone.getText().toString().trim());
            param.put("gender",male.isChecked() ? "M" : "F");
            param.put("expected_loan_amount",applyAmount+"");
            param.put("expected_loan_phase",applyMonth+"");
            param.put("name",name.getText().toString().trim());
            if(MyApplication.isLogin(this)) {
                param.put("user_id",MyApplication.getAccount(this).user_id);
            }else {
                param.put("t_code", smsCode.getText().toString().trim());
                param.put("invitation_code",inviteCode.getText().toString().trim());
                param.put("id_code",password.getText().toString().trim());
            }
            // product_sku is sent only when a product id was passed in.
            if(!TextUtils.isEmpty(productId)) {
            	param.put("product_sku",productId);
            }
            param.put("city",address.getText().toString().trim());
            obj.put("data",param);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRequest(new LoanRequest(this,HttpUrl.SUBMIT_APPLICATIONS,obj,new LoanRequest.LoanListener<Object>() {

            @Override
            public void onResponse(Object obj) {

                // The amount goes on as an int and the month as a string. This screen then
                // finishes, so Back does not return to the filled form.
                Intent intent = new Intent(context,LoanApplySuccesActivity.class);
                intent.putExtra("amount",applyAmount);
                intent.putExtra("month",applyMonth+"");
                intent.putExtra("phone", phone.getText().toString().trim());
                startActivity(intent);
                finish();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A 400 reply shows the server's errors.title as a toast, and a body that fails to
                // parse is ignored. Other statuses apart from 409, and errors with no response,
                // show nothing.
                if (error.networkResponse != null && error.networkResponse.statusCode == 400){
                    String errorMsg = null;
                    try {
                        errorMsg = new JSONObject(new String( error.networkResponse.data)).getJSONObject("errors").getString("title");
                        if (!TextUtils.isEmpty(errorMsg)){
                            showToast(errorMsg);
                        }
                    } catch (Exception e){

                    }

                }
                // Used for 409 unless the server body supplies a non-empty errors.title.
                String defmsg = "该手机已有贷款申请，请在我的贷款里面查看";
                if (error.networkResponse != null && error.networkResponse.statusCode == 409){

                    try {
                        String errorMsg = new JSONObject(new String( error.networkResponse.data)).getJSONObject("errors").getString("title");
                        if (!TextUtils.isEmpty(errorMsg)){
                            defmsg = errorMsg;
                        }
                    } catch (Exception e){

                    }
                    DialogUtils.getCustomConfirm(context, "提示", defmsg, new DialogUtils.YesCallback(){

                        @Override
                        public void callback() {
                            // When not logged in, login is started with TO_MY_LOAN, the request
                            // code that onActivityResult answers with toMyLoan.
                            if(!MyApplication.isLogin(context)) {
                                MyApplication.checkLogin(context,TO_MY_LOAN);
                            } else {
                                toMyLoan();
                            }
                        }

                    });
                }
            }
        }, Object.class), true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled picker, change nothing.
        if(resultCode == RESULT_OK) {
            switch(requestCode) {
                case TO_MY_LOAN:
                    toMyLoan();
                    break;
                case TO_CITY:
                    address.setText(data.getStringExtra("cityName"));
                    break;
            }
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task, closing the activities
     * above it and handing it the intent with the "fragment" extra set to the loan menu.
     */
    private void toMyLoan() {
        Intent intent = new Intent(context,MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("fragment",MainActivity.MENU_LOAN);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the agreement text if it is open; only a second press leaves the
        // screen.
        if (scrollview.getVisibility() == View.VISIBLE){
            scrollview.setVisibility(View.GONE);
        }else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A disabled SMS button means a countdown is still running, so its remaining milliseconds
        // go to SmsSendListener for initView to show on the next visit.
        if(!getSmsCodeBtn.isEnabled() && smsSendListener != null){
            smsSendListener.setLeftTime(smsSendListener.getMillisUntilFinished());
        }

    }
}
