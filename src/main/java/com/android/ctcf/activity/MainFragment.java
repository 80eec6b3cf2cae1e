/*
 * Shows the home screen: an auto-scrolling banner pager with one indicator dot per banner, a
 * four-entry shortcut grid, a horizontal product list and a share button. The view is inflated
 * once and kept in parent, so later onCreateView calls reuse it and only reload the product list.
 * The handler is the shared timer: message 0 advances the banner every 2000 ms while needBannerRun
 * is true, and message 1 polls for network every 2000 ms until it can call getBanners. onResume
 * starts these loops and onStop clears them. Both requests go through the host activity's queue
 * without a loading dialog.
 */
package com.android.ctcf.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.ctcf.R;
import com.android.ctcf.activity.base.BaseFragment;
import com.android.ctcf.activity.more.AboutUsActivity;
import com.android.ctcf.activity.news.NewsListActivity;
import com.android.ctcf.activity.product.ProductActivity;
import com.android.ctcf.activity.product.ProductListActivity;
import com.android.ctcf.activity.store.StoreListActivity;
import com.android.ctcf.adapter.BannerPagerAdapter;
import com.android.ctcf.adapter.CommonGridViewAdapter;
import com.android.ctcf.adapter.ProductHorListAdapter;
import com.android.ctcf.adapter.entity.CommonGridViewItemBean;
import com.android.ctcf.entity.Banners;
import com.android.ctcf.entity.Product;
import com.android.ctcf.http.HttpUrl;
import com.android.ctcf.http.LoanRequest;
import com.android.ctcf.util.ShareUtil;
import com.android.ctcf.util.Util;
import com.android.ctcf.widget.HorizontalListView;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页的Fragment
 *
 */
public class MainFragment extends BaseFragment {

    /**
     * Root view kept across onCreateView calls, so the child views and their adapters are built
     * only once.
     */
    private View parent;
    private ViewPager viewPager;
    private LinearLayout llContainer;
    private GridView gridView;
    private HorizontalListView productListView;
    /**
     * Read by the handler before it re-posts message 0; onStop sets it false and onResume sets it
     * true again.
     */
    private boolean needBannerRun = true;
    /**
     * Checked once in onCreate and not refreshed; onResume uses it to decide whether to start
     * network polling.
     */
    private boolean hasNetWork;
    /**
     * Index of the dot that is currently enabled; onPageSelected disables this child before
     * enabling the new one.
     */
    private int currentBannerIndex;
    private ProductHorListAdapter productApdapter;
    private ImageView share;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasNetWork = Util.isNetworkAvailable(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        needBannerRun = true;
        if (viewPager != null) {
            // Clearing pending scroll and network messages first keeps repeated resumes from
            // starting several loops at once, which would make the banner advance several times per
            // interval.
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessageDelayed(0, 2000);
            // Polling starts only when no banner adapter has been set and there was no network at
            // creation; message 1 keeps re-posting itself until getBanners can be called.
            if (viewPager.getAdapter() == null && !hasNetWork) {
                handler.sendEmptyMessageDelayed(1, 2000);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing this flag also stops a tick that is already running, because message 0 re-posts
        // itself only while the flag is true.
        needBannerRun = false;
        // Both the scroll message and a pending network check (message 1) are cleared here;
        // onResume starts them again.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Views, banners and grid are set up only on the first call; when the view is created
        // again the cached tree is returned.
        if (parent == null) {
            parent = inflater.inflate(R.layout.fragment_main, container, false);
            viewPager = (ViewPager) parent.findViewById(R.id.main_viewpager);
            llContainer = (LinearLayout) parent.findViewById(R.id.main_ll_container);
            gridView = (GridView) parent.findViewById(R.id.main_gridView);
            productListView = (HorizontalListView) parent.findViewById(R.id.main_product_list);
            share = (ImageView) parent.findViewById(R.id.main_share);
            getBanners();
            initViews();
        }
        // Runs on every view creation, so the product list is fetched again each time the
        // fragment's view comes back.
        getProductList();
        return parent;
    }

    @Override
    public void onDestroyView() {
        ((ViewGroup) parent.getParent()).removeView(parent);
        super.onDestroyView();
    }

    // 初始化GridView中的数据
    private void initViews() {
        List<CommonGridViewItemBean> data = new ArrayList<CommonGridViewItemBean>();
        String[] titles = { "我要贷款", "门店查询", "企业简介", "最新动态" };
        int[] imgsId = { R.drawable.request_loan, R.drawable.location, R.drawable.about_us,
                R.drawable.new_update };
        Resources res = getActivity().getResources();
        // titles and imgsId are parallel arrays, and the loop uses titles.length, so both must
        // stay the same length and in the same order.
        for (int i = 0; i < titles.length; i++) {
            CommonGridViewItemBean bean = new CommonGridViewItemBean(titles[i],
                    BitmapFactory.decodeResource(res, imgsId[i]));
            data.add(bean);
        }
        CommonGridViewAdapter adapter = new CommonGridViewAdapter(getActivity(), data);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position is the index in titles, so the constants 0 to 3 must match
                // that order: loan, stores, about us, news.
                switch (position) {
                    case APPLY_LOAN:
                        startActivity(new Intent(getActivity(), ProductListActivity.class));
                        // Besides opening the product list, the loan entry broadcasts the
                        // "com.android.ctcf.catch" action with a "tag" extra of 4.
                        Intent intent = new Intent("com.android.ctcf.catch");
                        intent.putExtra("tag", 4);
                        getActivity().sendBroadcast(intent);
                        break;
                    case STORE:
                        startActivity(new Intent(getActivity(), StoreListActivity.class));
                        break;
                    case ABOUT_US:
                        startActivity(new Intent(getActivity(), AboutUsActivity.class));
                        break;
                    case NEWS:
                        startActivity(new Intent(getActivity(), NewsListActivity.class));
                        break;
                    default:
                        break;
                }
            }
        });
        productApdapter = new ProductHorListAdapter(getActivity(), getImageLoader());
        productListView.setAdapter(productApdapter);
        productListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the id from the adapter's current list at the clicked position and passes
                // it to ProductActivity as the "prodId" extra.
                String prodId = productApdapter.getProductList().get(position).id;
                Intent intent = new Intent(getActivity(), ProductActivity.class);
                intent.putExtra("prodId", prodId);
                startActivity(intent);
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ShareUtil.getInstance(getActivity()).showShare();
            }
        });
    }

    // 常用功能得到Key值
    private static final int APPLY_LOAN = 0;
    /**
     * These values are grid positions, matched in the item click switch.
     */
    private static final int STORE = 1;
    private static final int ABOUT_US = 2;
    private static final int NEWS = 3;

    /**
     * 获取广告页面
     */
    private void getBanners() {
        // Loads the banners as a JSON array. On success it sets a new pager adapter, rebuilds the
        // dots and attaches the page listener; errors are ignored.
        sendRequest(new LoanRequest<Banners>(getActivity(),
                HttpUrl.BANNERS,
                new LoanRequest.LoanListener<Banners>() {

                    @Override
                    public void onResponse(final Banners response) {
                        // A null or empty response leaves the pager as it is, with no adapter if
                        // none was set before.
                        if (response == null || response.data.isEmpty()) {
                            return;
                        }
                        // Each successful call replaces the adapter, so the dots and listener
                        // below are rebuilt to match the new list.
                        viewPager.setAdapter(new BannerPagerAdapter(parent.getContext(), response.data));
                        // 将当前页面设为中间的
                        viewPager.setCurrentItem(response.data.size() * 1000);
                        // Clears the old dots so that a second successful call does not add a
                        // second row of them.
                        llContainer.removeAllViews();
                        for (int i = 0; i < response.data.size(); i++) {
                            ImageView point = new ImageView(parent.getContext());
                            point.setBackgroundResource(R.drawable.point_bg);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.rightMargin = 16;
                            point.setLayoutParams(params);
                            // Dot 0 starts enabled because the start item set above is a multiple
                            // of the list size, which maps to banner 0.
                            if (i == 0) {
                                point.setEnabled(true);
                                currentBannerIndex = 0;
                            } else {
                                point.setEnabled(false);
                            }
                            llContainer.addView(point);
                        }
                        // The listener is attached after setCurrentItem, so that first jump does
                        // not change the dots; the loop above has already enabled dot 0.
                        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                            @Override
                            public void onPageSelected(int position) {
                                // Maps the pager position to a banner index. With 3 banners the
                                // start item is 3000, and 3000 % 3 = 0; one tick later 3001 % 3 =
                                // 1.
                                int dotIndex = position % response.data.size();
                                llContainer.getChildAt(currentBannerIndex).setEnabled(false);
                                currentBannerIndex = dotIndex;
                                llContainer.getChildAt(currentBannerIndex).setEnabled(true);
                            }

                            @Override
                            public void onPageScrolled(int arg0, float arg1, int arg2) {
                            }

                            @Override
                            public void onPageScrollStateChanged(int arg0) {
                            }
                        });
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                },
                    Banners.class).setResponseType(LoanRequest.RESPONSE_TYPE_JSON_ARRAY), false);
    }

    /**
     * 得到产品列表
     */
    private void getProductList() {
        // Fetches the product list as a JSON array and hands it to the horizontal list's adapter;
        // errors are ignored.
        sendRequest(new LoanRequest<Product.ProductList>(getActivity(),
                HttpUrl.PRODUCT_LIST.url, HttpUrl.PRODUCT_DETAIL.method,
                new LoanRequest.LoanListener<Product.ProductList>() {
            @Override
            public void onResponse(Product.ProductList prodList) {
            	// The click listener reads ids from this same list, so positions in the view match
            	// entries in prodList.data.
            	productApdapter.setProductList(prodList.data); 
            	productApdapter.notifyDataSetChanged();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, Product.ProductList.class, LoanRequest.RESPONSE_TYPE_JSON_ARRAY), false);
    }

    /**
     * Runs on the main thread, so it can update the pager and start requests directly.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Advances one page. The next tick is scheduled only while needBannerRun is true,
                // which gives one page every 2000 ms.
                case 0: {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    if (needBannerRun) {
                        sendEmptyMessageDelayed(0, 2000);
                    }
                    break;
                }
                // Requests the banners once the network is available; until then it checks again
                // every 2000 ms.
                case 1: {
                    if (Util.isNetworkAvailable(getActivity())) {
                        getBanners();
                    } else {
                        handler.sendEmptyMessageDelayed(1, 2000);
                    }
                    break;
                }
            }
        };
    };

}
