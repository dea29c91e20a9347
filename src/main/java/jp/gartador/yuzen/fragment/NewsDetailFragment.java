/*
 * In onCreate, reads the news id, date and category from the arguments, finds the matching item in
 * the shared news repository, and reports it read to the host straight away. onCreateView then
 * builds a padded vertical column of date, bold title and linkified body inside the layout's
 * scroll frame. onResume sets the top bar's left button mode and the footer's news tab. The views
 * read newsItem and newsDate, which are filled in onCreate.
 */
package jp.gartador.yuzen.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import app.model.ShopNewsParser;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;

/**
 * お知らせ詳細画面: the news item NEWS_ID of the news list (of the favourite-shop list when
 * NEWS_CATEGORY is 2), with its date NEWS_DATE. Opening it marks the item read.
 */
public class NewsDetailFragment extends AbstractCommonFragment {

	RootActivityImpl activity;
	RelativeLayout rootLayout;
	ShopNewsParser.NewsItem newsItem;
	/**
	 * Empty unless NEWS_DATE is passed, so the date line can be blank.
	 */
	String newsDate = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentTag = "NewsDetailFragment";
		activity = (RootActivityImpl) getActivity();

		// The arguments must be set before the fragment is created. A missing NEWS_ID or
		// NEWS_CATEGORY reads as 0.
		Bundle args = getArguments();
		int newsId = args.getInt("NEWS_ID");
		newsDate = args.getString("NEWS_DATE", "");
		// Any category other than 2, including a missing one, uses the main list.
		ArrayList<ShopNewsParser.NewsItem> list = args.getInt("NEWS_CATEGORY") == 2
				? RootActivityImpl.newsRepository.getFavoriteItems() : RootActivityImpl.newsRepository.getItems();
		for (ShopNewsParser.NewsItem item : list) {
			// The first item with the id wins. With no match, newsItem stays null.
			if (item.getItemId() == newsId) {
				newsItem = item;
				break;
			}
		}
		// 既読にする
		Bundle read = new Bundle();
		read.putInt("NEWS_ID", newsId);
		// Sent even when no item was found, so the id is marked read anyway.
		fragmentListener.onAppEvent(fragmentTag, "news_read", read);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_news_detail, null);
		FrameLayout frame = ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.news_detail_frame);
		// Padding in pixels is getLastTouchX() times 16, on all four sides. For example, 1.5 gives
		// 24 px.
		int padding = (int) (activity.getLastTouchX() * 16);

		LinearLayout column = new LinearLayout(getActivity());
		column.setOrientation(LinearLayout.VERTICAL);
		column.setPadding(padding, padding, padding, padding);
		// an item no longer in the list shows only its date
		TextView dateView = new TextView(getActivity());
		dateView.setText(newsDate);
		dateView.setTextColor(Color.GRAY);
		column.addView(dateView);
		if (newsItem != null) {
			TextView titleView = new TextView(getActivity());
			titleView.setText(newsItem.getTitle());
			titleView.setTypeface(null, Typeface.BOLD);
			titleView.setTextColor(Color.rgb(64, 64, 64));
			// setTextSize(float) takes sp. For example, getScrollY() of 1.25 gives 20 sp.
			titleView.setTextSize(activity.getScrollY() * 16);
			column.addView(titleView);
			TextView contentView = new TextView(getActivity());
			contentView.setText(newsItem.getContent());
			contentView.setTextColor(Color.rgb(64, 64, 64));
			// Web addresses and phone numbers in the body become tappable links.
			contentView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
			column.addView(contentView);
		}
		frame.addView(column);
		return rootLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to this screen, not only the first showing.
		activity.clearPendingFlag();
		if (activity.fragmentV2 != null) {
			activity.fragmentV2.setLeftButtonMode(2);
		}
		if (activity.mainFragment != null) {
			// The footer key is passed exactly as written, including its trailing comma.
			activity.selectFooterItem("NEWS,", null);
			activity.setFragmentVisible(false);
		}
	}
}
