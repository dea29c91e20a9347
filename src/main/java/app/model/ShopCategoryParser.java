/*
 * Collects shop categories. startElement appends one ShopCategoryParser row per "shop_categories"
 * element, and handleValue sets that row's id and name from the values that follow.
 */
package app.model;

import java.util.ArrayList;

import parser.ElementHandler;

public class ShopCategoryParser extends ElementHandler {
	private String listTag = "ShopCategoryData";
	private boolean hasCategories = false;
	private int categoryId = 0;
	private String categoryName = "";

	private ArrayList<ShopCategoryParser> categories = new ArrayList<ShopCategoryParser>();

	/**
	 * XMLタグの終了を処理する
	 */
	@Override
	protected void endElement(String tag) {
	}

	/**
	 * XMLのタグの要素の間の文字データのdecodeを行う
	 */
	@Override
	protected void handleValue(String tag, String name, String value) {

		if (tag.equals("shop_categories")) {

			// Values that arrive before the first element starts are ignored, and a non-numeric id
			// makes Integer.valueOf throw NumberFormatException.
			if (categories.size() <= 0) return;

			ShopCategoryParser currentCategory = categories.get(categories.size() - 1);

			if (name.equals("id")) {
				currentCategory.categoryId = Integer.valueOf(value);
			} else if (name.equals("name")) {
				currentCategory.categoryName = value;
			}
		}
	}

	/**
	 * XMLタグの開始を処理する
	 */
	@Override
	protected void startElement(String tag) {
		if (tag.equals("shop_categories")) {
			// Each row is a separate parser object with its own empty categories list.
			ShopCategoryParser category = new ShopCategoryParser();
			categories.add(category);
		}
	}

    public ArrayList<ShopCategoryParser> getCategories() {
        return categories;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void clearCategories() {
		if (categories != null && categories.size() != 0) {
			categories.clear();
		}
		categories = new ArrayList<ShopCategoryParser>();
	}

	public void release() {
		// Leaves categories null, so getCategories returns null until clearCategories creates a
		// new list.
		if (categories != null) {
			categories.clear();
			categories = null;
		}
	}
};
