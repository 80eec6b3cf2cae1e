/*
 * Shows one loan product's details, fetched from PRODUCT_DETAIL by the id passed under PROD_ID,
 * and offers an apply bar that opens LoanApplyActivity. initData closes the activity when no id is
 * given and otherwise requests the product; setProduct fills the text views and keeps the product
 * for the apply bar. A gesture detector hides the bar while the detail view scrolls. After the
 * finger lifts, a Handler checks the scroll position every 50 ms and shows the bar again once two
 * readings match. Until a product has loaded, the apply bar opens LoanApplyActivity with no
 * product extras.
 */
package com.android.ctcf.activity.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.ctcf.R;
import com.android.ctcf.activity.base.BaseActivity;
import com.android.ctcf.activity.loan.LoanApplyActivity;
import com.android.ctcf.entity.Product;
import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanRequest;
import com.android.volley.VolleyError;

/**
 * 产品详情页
 * 
 */
public class ProductActivity extends BaseActivity {
	/**
	 * Intent extra key for the product id; initData closes the activity when it is null or empty.
	 */
	public static final String PROD_ID = "prodId";

	private String prodId;

	private Context context;

	private TextView prodName, prodAmount, prodPhase, prodDes, prodQual,
			prodDoc, prodCase;

	private ScrollView prodDetail;
	private RelativeLayout applyLayout;

	/**
	 * Set only by setProduct after a non-null response and stays null if the request fails, which
	 * the apply click checks.
	 */
	private Product product;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_detail);
		context = this;
		initView();
		initListener();
		initData();
	}

	private void initView() {
		prodName = (TextView) findViewById(R.id.prod_detail_name);
		prodAmount = (TextView) findViewById(R.id.prod_detail_amount);
		prodPhase = (TextView) findViewById(R.id.prod_detail_phase);
		prodDes = (TextView) findViewById(R.id.prod_detail_des);
		prodQual = (TextView) findViewById(R.id.prod_detail_qual);
		prodDoc = (TextView) findViewById(R.id.prod_detail_doc);
		prodCase = (TextView) findViewById(R.id.prod_detail_case);
		prodDetail = (ScrollView) findViewById(R.id.prod_detail_content);
		applyLayout = (RelativeLayout) findViewById(R.id.apply_layout);

		setActionBarTitle("贷款详情");
	}

	/**
	 * Created in initListener and fed each touch event on the scroll view except ACTION_UP.
	 */
	GestureDetector detector;
	GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Any scroll hides the apply bar; these callbacks return false, so the touch listener
			// returns false and the ScrollView still gets the events and scrolls.
			applyLayout.setVisibility(View.GONE);
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
	};

	private void initListener() {
		detector = new GestureDetector(this, gestureListener);
		prodDetail.setOnTouchListener(new View.OnTouchListener() {
			// Scroll offset from the previous check, compared with the current one to tell whether
			// scrolling, such as a fling, has stopped.
			private int lastY = 0;
			// Code that tags this handler's polling messages; handleMessage ignores messages with
			// any other what.
			private int touchEventId = -9983761;
			// polls the scroll position until scrolling stops, then shows the apply button again
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					View scroller = (View) msg.obj;
					if (msg.what == touchEventId) {
						// Example: the finger lifts during a fling at scrollY 300; lastY is 0, so
						// a new check is queued and lastY becomes 300; if scrollY still reads 300
						// fifty milliseconds later, the bar reappears.
						if (lastY == scroller.getScrollY()) {
							applyLayout.setVisibility(View.VISIBLE);
						} else {
							handler.sendMessageDelayed(
									handler.obtainMessage(touchEventId, scroller),
									50);
							lastY = scroller.getScrollY();
						}
					}
				}

			};

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// ACTION_UP skips the detector and starts the polling loop with the touched view
				// as the message object; returning false lets the ScrollView still handle the
				// lift.
				case MotionEvent.ACTION_UP:
					handler.sendMessageDelayed(
							handler.obtainMessage(touchEventId, v), 50);
					break;
				default:
					return detector.onTouchEvent(event);
				}
				return false;
			}
		});

		applyLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, LoanApplyActivity.class);
				// With no loaded product the form opens without extras.
				if (product == null) {
					startActivity(intent);
				} else {
					intent.putExtra(LoanApplyActivity.PRODUCT_ID, product.id);
					intent.putExtra(LoanApplyActivity.PRODUCT_NAME, product.name);
					intent.putExtra(LoanApplyActivity.PRODUCT_DES,
							product.description);
					intent.putExtra(LoanApplyActivity.PRODUCT_AMOUNT_MIN,
							product.loan_amoun_min);
					intent.putExtra(LoanApplyActivity.PRODUCT_AMOUNT_MAX,
							product.loan_amoun_max);
					intent.putExtra(LoanApplyActivity.PRODUCT_IMAGE,
							product.image);
					// If LoanApplyActivity already runs in this task, the activities above it are
					// closed instead of another copy being stacked on top.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		});
	}

	private void initData() {
		prodId = getIntent().getStringExtra(PROD_ID);
		if (TextUtils.isEmpty(prodId)) {
			showToast("没有产品id");
			// With no id there is nothing to load, so the activity closes after the toast.
			finish();
		} else {
			// The id is appended straight to the PRODUCT_DETAIL url.
			sendRequest(
					new LoanRequest<Product>(ProductActivity.this,
							HttpUrl.PRODUCT_DETAIL.url + prodId,
							HttpUrl.PRODUCT_DETAIL.method,
							new LoanRequest.LoanListener<Product>() {

								@Override
								public void onResponse(Product prod) {
									setProduct(prod);
								}

								@Override
								public void onErrorResponse(VolleyError error) {
									showToast("查询失败");
								}
							}, Product.class), true);
		}
	}

	private void setProduct(Product prod) {
		// A null product leaves the views and the product field unchanged.
		if (prod != null) {
			prodName.setText(prod.name);
			// Example: min 1, max 50 and unit "k" give "1~50k".
			prodAmount
					.setText(prod.loan_amoun_min + "~" + prod.loan_amoun_max
							+ prod.unit);
			prodPhase.setText(prod.phase);
			// Each \r becomes \n, so "a\rb" shows on two lines; a null field shows as empty text.
			prodDes.setText(prod.description == null ? "" : prod.description
					.replace("\r", "\n"));
			prodQual.setText(prod.qualification == null ? ""
					: prod.qualification.replace("\r", "\n"));
			prodDoc.setText(prod.application_document == null ? ""
					: prod.application_document.replace("\r", "\n"));
			prodCase.setText(prod.product_case == null ? "" : prod.product_case
					.replace("\r", "\n"));

			// Stored after the views are filled, for the apply bar's extras.
			product = prod;
		}
	}
}
