/*
 * Hosts the book store as a tab activity with four tabs. Each tab launches a child activity that
 * receives an "URL" extra built from DocIn.URL_PREFIX. The custom title bar shows the current
 * tab's title and a loading label, plus a search bar on the search tab only. The static BookStore
 * field holds the live instance so child pages can call SetTitle, WebViewStarting, WebViewFinished
 * and toShelf. onCreate sets it, and onDestroy clears it only if it still points at this instance.
 */
package com.pelvetor.mobile;

import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvetor.library.DocIn;
import com.mobclick.android.MobclickAgent;
import com.welrirel.library.L;

import java.net.URLEncoder;

// 图书商城：推荐、热门、分类、搜索四个标签页，标题栏显示当前页标题和加载状态
public class ActivityBookStore extends TabActivity {

	/**
	 * Set in onCreate and read by the static helpers; the title and loading helpers skip their
	 * work while it is null.
	 */
	public static ActivityBookStore BookStore;
	/**
	 * Index of the search tab, matching the fourth addTab call; showTab and the search button rely
	 * on this order.
	 */
	private static final int TAB_SEARCH = 3;
	private TabHost mTabHost;
	private TextView txtTitle, txtLoading;
	private View linearSearchBar;
	private EditText edtSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, and the custom title layout
		// is then set with setFeatureInt.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activitybookstore);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bookstore); //自定义标题
		BookStore = this;

		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtLoading = (TextView) findViewById(R.id.txtLoading);
		linearSearchBar = findViewById(R.id.linearSearchBar);
		edtSearch = (EditText) findViewById(R.id.edtSearch);

		mTabHost = getTabHost();
		// Tabs are added in the order that showTab's switch and TAB_SEARCH assume: 0 recommend, 1
		// hot, 2 category, 3 search.
		addTab("recommend", R.string.BookStore_ReferralBooks, R.drawable.tab_recommend, ActivityBookStoreRecommend.class, "mobile/recommend.do");
		addTab("hot", R.string.BookStore_HotBooks, R.drawable.tab_hot, ActivityBookStoreHot.class, "mobile/hot.do");
		addTab("category", R.string.BookStore_BooksCatalog, R.drawable.tab_category, ActivityBookStoreCategory.class, "mobile/category.do");
		addTab("search", R.string.BookStore_Search, R.drawable.tab_search, ActivityBookStoreSearch.class, "mobile/search.do");
		// Setting the listener does not fire it, so the first tab's title and search bar
		// visibility are applied here explicitly.
		showTab(mTabHost.getCurrentTab());
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				showTab(mTabHost.getCurrentTab());
			}
		});

		// 返回书架
		((Button) findViewById(R.id.btnBookShelf)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ActivityBookStore.this, ActivityBookshelf.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});

		// 搜索：在搜索页打开关键字结果
		((Button) findViewById(R.id.btnSearch)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String keyword = edtSearch.getText().toString().trim();
				if (keyword.length() == 0) {
					Toast.makeText(ActivityBookStore.this, "请输入搜索关键字", Toast.LENGTH_SHORT).show();
					return;
				}
				// The search page's title stack is emptied before the new results load.
				ActivityBookStoreSearch.titleStack.clear();
				// Switching tabs first brings up the search page, then its static webview gets the
				// result URL; for example the keyword "java book" is encoded as "java+book",
				// giving "mobile/search.do?keyword=java+book".
				mTabHost.setCurrentTab(TAB_SEARCH);
				try {
					String url = DocIn.URL_PREFIX + "mobile/search.do?keyword=" + URLEncoder.encode(keyword, "UTF-8");
					L.l("==========search==========" + url);
					ActivityBookStoreSearch.webview.loadUrl(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The tag names the tab, and label and icon are resource ids; the child activity reads its
	 * page address from the "URL" extra, built as DocIn.URL_PREFIX plus path.
	 */
	private void addTab(String tag, int label, int icon, Class<?> cls, String path) {
		Intent intent = new Intent(this, cls);
		intent.putExtra("URL", DocIn.URL_PREFIX + path);
		mTabHost.addTab(mTabHost.newTabSpec(tag)
				.setIndicator(getString(label), getResources().getDrawable(icon))
				.setContent(intent));
	}

	// 切换标签：显示该页标题，搜索栏只在搜索页显示
	private void showTab(int index) {
		// The title stays empty if the tab's title getter throws; any index above 2 is treated as
		// the search tab.
		String title = "";
		try {
			switch (index) {
			case 0: title = ActivityBookStoreRecommend.getRecommendTitle(); break;
			case 1: title = ActivityBookStoreHot.getHotTitle(); break;
			case 2: title = ActivityBookStoreCategory.getCategoryTitle(); break;
			default: title = ActivityBookStoreSearch.getSearchTitle(); break;
			}
		} catch (Exception e) {
		}
		txtTitle.setText(title);
		linearSearchBar.setVisibility(index == TAB_SEARCH ? View.VISIBLE : View.GONE);
	}

	public static void SetTitle(String title) {
		if (BookStore != null) BookStore.txtTitle.setText(title);
	}

	/**
	 * Shows the loading label while a page loads; only a search page also forces the search bar
	 * visible, other pages leave it as it is. isSearch is unboxed, so it must not be null.
	 */
	public static void WebViewStarting(Boolean isSearch) {
		if (BookStore == null) return;
		BookStore.txtLoading.setVisibility(View.VISIBLE);
		if (isSearch) BookStore.linearSearchBar.setVisibility(View.VISIBLE);
	}

	public static void WebViewFinished() {
		if (BookStore != null) BookStore.txtLoading.setVisibility(View.GONE);
	}

	// 回到书架并自动下载链接中的文档，如 "invoiceid=7&type=pdf&docid=1001"
	public static void toShelf(String link) {
		// Starts the bookshelf with the link as ACTION_VIEW data and FLAG_ACTIVITY_CLEAR_TOP, so a
		// running bookshelf comes forward with the activities above it closed; BookStore is used
		// as the context and must be set.
		L.l("==========toShelf==========" + link);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(BookStore, ActivityBookshelf.class);
		BookStore.startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call so the analytics library sees each period this screen is in
		// front.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Clears the static reference only if it still points here, so a newer instance created
		// before this one is destroyed keeps its registration.
		if (BookStore == this) BookStore = null;
		super.onDestroy();
	}
}
