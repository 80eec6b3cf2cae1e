/*
 * Lets the user pick a loan amount and term on two seek bars, shows an estimated monthly payment
 * range, and then passes the choice on to LoanApplyDetailActivity. Product details arrive as
 * intent extras: getExtra turns them into a Product, and initData fills the header and caps the
 * amount bar from it. Both bars share one listener that recomputes the estimate and moves that
 * bar's value label over its thumb. The plus and minus icons step the bars by one. Without a
 * product, the product panel opens ProductListActivity instead.
 */
package com.android.ctcf.activity.loan;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.ctcf.R;
import com.android.ctcf.activity.base.BaseActivity;
import com.android.ctcf.activity.product.ProductListActivity;
import com.android.ctcf.entity.Product;
import com.android.volley.toolbox.NetworkImageView;

import java.text.DecimalFormat;

/**
 * 申请贷款
 */
public class LoanApplyActivity extends BaseActivity implements View.OnClickListener {


	/**
	 * Intent extra keys read by getExtra; PRODUCT_ID must be present for any of the others to be
	 * used.
	 */
	public static String PRODUCT_ID="productId";
	public static String PRODUCT_IMAGE = "productImage";
	public static String PRODUCT_NAME = "productName";
	public static String PRODUCT_AMOUNT_MIN = "productAmountMin";
	public static String PRODUCT_AMOUNT_MAX = "productAmountMax";
	public static String PRODUCT_DES = "productDes";

	private SeekBar money_Skb;
	private SeekBar time_Skb;
	private TextView prodTitle;
	private TextView prodDesc;
	private TextView monthMoney;
	private ImageView moneyMinus;
	private ImageView moneyPlus;
	private ImageView monthMinus;
	private ImageView monthPlus;
	private NetworkImageView prodImage;
	private Button applyBtn;
	private TextView moneyText;
	private TextView monthText;
	private ImageView toRight;
	private LinearLayout prodPannel;
	private TextView maxMoneyText;

	/**
	 * Formats estimates with two decimals and at least one integer digit, so 983.333… becomes
	 * 983.33.
	 */
	private DecimalFormat df = new DecimalFormat("######0.00");
	/**
	 * Built in a field initializer on the main thread, where the activity is constructed, so the
	 * delayed refresh posted in onCreate runs there too.
	 */
	Handler handler = new Handler();

	private Product product;
	/**
	 * Holds the product's maximum amount in units of ten thousand; 14 matches getExtra's default.
	 */
	private int maxMoney = 14;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.loan_apply);
		// Extras must be read before initData, which fills the product header only when getExtra
		// built a Product.
		getExtra(getIntent());

		findViews();
		initData();
		initListener();
		// The listener ignores the progress argument and reads each bar's own progress, so the 0
		// passed here only forces a first estimate and label placement. Posting it after a delay
		// means resetPosition reads the bars' width and position after onCreate has returned,
		// since views report these only once laid out.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				seekBarListner.onProgressChanged(money_Skb, 0, false);
				seekBarListner.onProgressChanged(time_Skb, 0, false);
			}
		}, 20);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Re-reads the product from a new intent delivered to the running activity and refreshes
		// the header and amount range.
		if (intent != null ){
			getExtra(intent);
			initData();
		}
	}

	private void getExtra(Intent intent) {
		String id = intent.getStringExtra(PRODUCT_ID);

		// Without an id, every other extra is ignored and any earlier product stays as it was.
		if (id != null){
			product = new Product();
			product.id = id;
			product.description = intent.getStringExtra(PRODUCT_DES);
			product.name = intent.getStringExtra(PRODUCT_NAME);
			product.image = intent.getStringExtra(PRODUCT_IMAGE);
			product.loan_amoun_min = intent.getIntExtra(PRODUCT_AMOUNT_MIN, 0);
			// Amounts are whole units of ten thousand yuan; 14 is used when the extra is absent.
			product.loan_amoun_max = intent.getIntExtra(PRODUCT_AMOUNT_MAX, 14);
			maxMoney = product.loan_amoun_max;
		}
	}

	private void findViews() {
		setActionBarTitle("我要贷款");

		money_Skb = (SeekBar) findViewById(R.id.loan_apply_money_seekbar);
		time_Skb = (SeekBar) findViewById(R.id.loan_apply_month_seekbar);
		prodTitle = (TextView) findViewById(R.id.apply_prod_title);
		prodDesc = (TextView) findViewById(R.id.apply_prod_desc);
		monthMoney= (TextView) findViewById(R.id.loan_apply_month_money);
		toRight= (ImageView) findViewById(R.id.apply_prod_to_right);
		moneyMinus= (ImageView) findViewById(R.id.loan_apply_money_minus);
		moneyPlus= (ImageView) findViewById(R.id.loan_apply_money_plus);
		monthMinus= (ImageView) findViewById(R.id.loan_apply_month_minus);
		monthPlus= (ImageView) findViewById(R.id.loan_apply_month_plus);
		prodImage= (NetworkImageView) findViewById(R.id.apply_prod_image);
		applyBtn= (Button) findViewById(R.id.loan_apply_btn);
		prodPannel= (LinearLayout) findViewById(R.id.loan_apply_prod_pannel);
		moneyText=(TextView) findViewById(R.id.loan_apply_money_text);
		monthText= (TextView) findViewById(R.id.loan_apply_month_text);
		maxMoneyText= (TextView) findViewById(R.id.loan_apply_money_max);
	}

	private void initData() {
		if (product!=null){
			toRight.setVisibility(View.GONE);
			prodTitle.setText(product.name);
			prodDesc.setText(product.description);
			prodImage.setImageUrl(product.image, getImageLoader());
			// Progress runs from 0 to max-1 and is shown as progress+1, so a product maximum of 20
			// gives a bar max of 19 and a top value of 20万元.
			money_Skb.setMax(product.loan_amoun_max-1);
			maxMoneyText.setText(String.valueOf(product.loan_amoun_max));
		}else {
			prodImage.setDefaultImageResId(R.drawable.prod_list_def);
		}
	}

	private void initListener() {
		toRight.setOnClickListener(this);
		time_Skb.setOnSeekBarChangeListener(seekBarListner);
		money_Skb.setOnSeekBarChangeListener(seekBarListner);
		moneyMinus.setOnClickListener(this);
		moneyPlus.setOnClickListener(this);
		monthPlus.setOnClickListener(this);
		monthMinus.setOnClickListener(this);
		applyBtn.setOnClickListener(this);
		// The panel links to the product list only when no product was given at creation;
		// otherwise the arrow is hidden and the panel does nothing.
		if (product == null){
			prodPannel.setOnClickListener(this);
		}

	}

	/**
	 * Shared by both bars, it picks the label, step multiple and unit by the bar's id. Both
	 * branches recompute the whole estimate because it depends on both bars.
	 */
	SeekBar.OnSeekBarChangeListener seekBarListner= new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			switch (seekBar.getId()) {
				case R.id.loan_apply_money_seekbar:
					calculate();
					resetPosition(money_Skb,moneyText,1,"万元");
					break;
				case R.id.loan_apply_month_seekbar:
					calculate();
					resetPosition(time_Skb,monthText,12,"个月");
				default:
					break;
			}
		}
	};

	/**
	 * Places the value label at x = bar x + progress × track width / max, where track width leaves
	 * out padding. For example, a 500 px track with max 13 and progress 6 gives an offset of about
	 * 230.8 px and the text "7万元". The month bar, with multiple 12, shows "36个月" at progress 2.
	 * The NewApi suppression covers getX/setX and getY/setY.
	 */
	@SuppressLint("NewApi")
	private void resetPosition(SeekBar seekbar, TextView text, int multiple, String ext) {
		int position = seekbar.getProgress();
		float width = seekbar.getWidth() - seekbar.getPaddingLeft() - seekbar.getPaddingRight();
		float startPosition = seekbar.getX();
		float startY = seekbar.getY();
		float offset = (float) position * width / seekbar.getMax();
		float currentPosition = startPosition + offset;
		text.setText((seekbar.getProgress()+1)*multiple + ext);
		text.setX(currentPosition);
		text.setY(startY);
		text.invalidate();
	}

	/**
	 * At the lowest settings, 10000 over 12 months gives 833.33 + 150.00 = 983.33 and 833.33 +
	 * 290.00 = 1123.33, shown as "983.33-1123.33". The term is never below 12, so the division has
	 * a non-zero divisor.
	 */
	private void calculate() {
		int money = getMoney();
		int month = getMonth();
		// 月供估算：本金按月均摊，另加本金的 1.5% 至 2.9%
		double monthPrincipal = (double) money / month;
		double minMonthMoney = monthPrincipal + money * 0.015;
		double maxMonthMoney = monthPrincipal + money * 0.029;
		monthMoney.setText(df.format(minMonthMoney) + "-" + df.format(maxMonthMoney));
	}

	/**
	 * Progress 0 maps to 10000, and each step adds 10000.
	 */
	private int getMoney() {
		return (money_Skb.getProgress() + 1) * 10000;
	}

	/**
	 * Terms come in whole years: progress 0 is 12 months, 1 is 24, and so on.
	 */
	private int getMonth() {
		return (time_Skb.getProgress() + 1) * 12;
	}

	/**
	 * Prints the amount bar's new left edge to standard output on every layout pass; the
	 * layout-change listener API needs Honeycomb, which the target annotation declares.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void addLayoutChangeListener() {
		money_Skb.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
									   int oldRight, int oldBottom) {

				System.out.println(String.valueOf(left));
			}
		});
	}

	@Override
	public void onClick(View v){
		switch (v.getId()) {
			case R.id.loan_apply_prod_pannel:
				Intent toProductList = new Intent(LoanApplyActivity.this,ProductListActivity.class);
				startActivity(toProductList);

				break;
			case R.id.apply_prod_to_right:

				Intent prodIntent = new Intent(this,ProductListActivity.class);
				startActivity(prodIntent);

				break;
			// Minus and plus keep progress within 0..max. Because setProgress fires the shared
			// listener, the estimate and label refresh as well.
			case R.id.loan_apply_money_minus:
				if (money_Skb.getProgress() != 0){
					money_Skb.setProgress((money_Skb.getProgress()-1));
				}
				break;
			case R.id.loan_apply_money_plus:
				if (money_Skb.getProgress()!=money_Skb.getMax()){
					money_Skb.setProgress((money_Skb.getProgress()+1));
				}
				break;
			case R.id.loan_apply_month_minus:
				if (time_Skb.getProgress()!=0){
					time_Skb.setProgress((time_Skb.getProgress()-1));
				}
				break;
			case R.id.loan_apply_month_plus:
				if (time_Skb.getProgress()!=time_Skb.getMax()){
					time_Skb.setProgress((time_Skb.getProgress()+1));
				}
				break;
			case R.id.loan_apply_btn:
				Intent intent = new Intent(LoanApplyActivity.this,LoanApplyDetailActivity.class);
				// The amount is sent as the count of ten-thousand units (progress+1), not
				// getMoney's yuan value, while the term is sent in months. The product id is added
				// only when a product was given.
				intent.putExtra(LoanApplyDetailActivity.APPLY_MONEY,money_Skb.getProgress()+1);
				intent.putExtra(LoanApplyDetailActivity.APPLY_MONTH,getMonth());
				if (product != null){
					intent.putExtra(LoanApplyDetailActivity.PRODUCT_ID,product.id);
				}
				startActivity(intent);
				break;
		}
	}
}
